package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.id.ID;

/**
 * Stand-in of the host platform's primary key field.
 */
public class PKFieldProp extends DynamicProperty {

    public Object genPKValue() {
        return ID.genLongId();
    }
}
