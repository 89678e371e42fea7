package kd.bos.form;

/** Stand-in for the host platform's ConfirmTypes: the kind of a confirm. */
public enum ConfirmTypes {
    Default, Delete
}
