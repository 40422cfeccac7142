package kd.bos.dataentity.utils;

/**
 * Stand-in of the host platform's string helper: null or blank text.
 */
public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
