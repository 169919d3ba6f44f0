package kd.bos.entity.validate;

/**
 * Stand-in for the host platform: how serious a validation message is.
 */
public enum ErrorLevel {
    Warning, Error, FatalError
}
