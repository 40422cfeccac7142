package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in of the host platform's delete service.
 */
public class DeleteServiceHelper {

    public static void delete(DynamicObjectType type, Object[] pks) {
        DataStore.table(type.getName()).keySet().removeAll(Arrays.asList(pks));
    }
}
