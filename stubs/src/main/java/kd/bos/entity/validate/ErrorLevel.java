package kd.bos.entity.validate;

/**
 * Stand-in of the host platform's error levels.
 */
public enum ErrorLevel {
    Error
}
