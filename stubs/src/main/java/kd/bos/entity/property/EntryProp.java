package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in of the host platform's table field: its value is the rows, of the row type it names.
 */
public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
