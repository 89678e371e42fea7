package kd.bos.form;

/** Stand-in for the host platform's MessageBoxResult: the answer to a confirm. */
public enum MessageBoxResult {
    Yes, No, Cancel
}
