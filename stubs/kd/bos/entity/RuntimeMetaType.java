package kd.bos.entity;

/** Stand-in for the host platform's RuntimeMetaType: kinds of runtime form metadata. */
public enum RuntimeMetaType {
    Control;

    public int getValue() {
        return ordinal();
    }
}
