package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the host platform's metadata cache: the forms registered by the caller.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String formId) {
        return TYPES.get(formId);
    }

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
