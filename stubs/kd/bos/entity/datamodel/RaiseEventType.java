package kd.bos.entity.datamodel;

/** Stand-in for the host platform's RaiseEventType: why form rules are raised. */
public enum RaiseEventType {
    Initialized,
    FieldChanged
}
