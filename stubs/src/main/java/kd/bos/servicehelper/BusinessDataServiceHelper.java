package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's loader: copies of stored records (whole records, whatever
 * fields are selected).
 */
public class BusinessDataServiceHelper {

    /** Each stored record once however often its pk repeats; unknown pks are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).distinct().map(DataStore.table(type.getName())::get)
            .filter(Objects::nonNull).map(DataStore::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] objs = load(new Object[]{pk}, type);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject[] load(String formId, String selectFields, QFilter[] filters) {
        return DataStore.table(formId).values().stream()
            .filter(obj -> Arrays.stream(filters).allMatch(filter -> filter.match(obj)))
            .map(DataStore::copy).toArray(DynamicObject[]::new);
    }
}
