package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in of the host platform's reference field: its value is a record of the form it names.
 */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
