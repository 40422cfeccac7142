package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the host platform's field of an entity type; named when added to a type.
 */
public class DynamicProperty implements IDataEntityProperty {

    String name;

    String displayName;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }

    public void setDTValueFast(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }
}
