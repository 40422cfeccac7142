package kd.bos.servicehelper;

/**
 * Stand-in of the host platform's query service.
 */
public class QueryServiceHelper {

    public static boolean exists(String formId, Object pk) {
        return DataStore.table(formId).containsKey(pk);
    }
}
