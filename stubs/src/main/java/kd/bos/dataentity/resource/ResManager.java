package kd.bos.dataentity.resource;

/**
 * Stand-in of the host platform's resource manager: gives the text itself.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String resource) {
        return text;
    }
}
