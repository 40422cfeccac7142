package kd.bos.dataentity.trace;

/**
 * Stand-in of the host platform's trace span: throwException throws the exception on, wrapped
 * when checked.
 */
public class EntityTraceSpan implements AutoCloseable {

    public void throwException(Exception exc) {
        if (exc instanceof RuntimeException) {
            throw (RuntimeException) exc;
        }
        throw new RuntimeException(exc);
    }

    @Override
    public void close() {
    }
}
