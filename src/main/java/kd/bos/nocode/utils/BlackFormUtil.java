package kd.bos.nocode.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 表单类型工具.
 */
public class BlackFormUtil {

    /**
     * @param formId 表单Id
     * @return true for a form of the platform itself: none of its fields is a no-code field type
     */
    public static boolean isCosmicForm(String formId) {
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            if (property.getClass().getName().startsWith("kd.bos.nocode.")) {
                return false;
            }
        }
        return true;
    }
}
