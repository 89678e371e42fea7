package kd.bos.form;

/** Stand-in for the host platform's MessageBoxOptions: the buttons of a confirm. */
public enum MessageBoxOptions {
    OK, YesNo, YesNoCancel
}
