package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host platform's property of a data entity.
 */
public interface IDataEntityProperty {

    String getName();

    String getDisplayName();

    void setValue(DynamicObject dataEntity, Object value);
}
