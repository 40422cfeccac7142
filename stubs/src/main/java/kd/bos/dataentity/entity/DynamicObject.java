package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in of the host platform's data record. The pk is the value of "id" (0L when unset). For a
 * reference property x, x holds the referenced record and "x_id" reads (0L when empty) or writes
 * its id; setting x or x_id to an id makes x reference that id.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection(((EntryProp) property).getItemType()));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    public Object get(String name) {
        String refKey = refKey(name);
        if (refKey == null) {
            return values.get(name);
        }
        DynamicObject ref = (DynamicObject) values.get(refKey);
        return ref == null ? 0L : ref.getPkValue();
    }

    public void set(String name, Object value) {
        String refKey = refKey(name);
        String key = refKey == null ? name : refKey;
        DynamicProperty property = type.getProperty(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            long id = Long.parseLong(value.toString());
            DynamicObject ref = null;
            if (id != 0L) {
                ref = new DynamicObject(EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()));
                ref.set("id", id);
            }
            value = ref;
        }
        values.put(key, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property.getName());
    }

    /** The reference property that "x_id" names, or null. */
    private String refKey(String name) {
        String key = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        return key != null && type.getProperty(key) instanceof BasedataProp ? key : null;
    }
}
