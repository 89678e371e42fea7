package kd.bos.bill;

/** Stand-in for the host platform's OperationStatus: the status a form is opened in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
