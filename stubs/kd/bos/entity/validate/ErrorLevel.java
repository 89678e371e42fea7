package kd.bos.entity.validate;

/** Stand-in for the host platform's ErrorLevel: how severe an operation message is. */
public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
