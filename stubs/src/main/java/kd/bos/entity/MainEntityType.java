package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the host platform's form type.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }
}
