package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in of the host platform's save service: stores copies; a record with pk 0 gets a new id.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if ((Long) dataEntity.getPkValue() == 0L) {
                dataEntity.set("id", ID.genLongId());
            }
            DataStore.table(dataEntity.getDynamicObjectType().getName()).put((Long) dataEntity.getPkValue(), DataStore.copy(dataEntity));
        }
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
