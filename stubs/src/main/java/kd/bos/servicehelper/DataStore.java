package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the host platform's database: the stored records of each form by pk, kept as
 * copies, so a record changed in memory changes nothing stored until it is saved.
 */
public final class DataStore {

    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    public static Map<Long, DynamicObject> table(String formId) {
        return tables.computeIfAbsent(formId, k -> new LinkedHashMap<>());
    }

    /** The stored records as they stand; stored copies are never changed, only replaced. */
    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> snapshot = new HashMap<>();
        tables.forEach((formId, table) -> snapshot.put(formId, new LinkedHashMap<>(table)));
        return snapshot;
    }

    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static DynamicObject copy(DynamicObject dataEntity) {
        DynamicObject copy = new DynamicObject(dataEntity.getDynamicObjectType());
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            Object value = dataEntity.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy.getDynamicObjectCollection(property).add(copy(row));
                }
            } else {
                copy.set(property.getName(), value);
            }
        }
        return copy;
    }
}
