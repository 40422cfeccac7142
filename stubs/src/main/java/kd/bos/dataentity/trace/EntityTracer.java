package kd.bos.dataentity.trace;

/**
 * Stand-in of the host platform's tracer.
 */
public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
