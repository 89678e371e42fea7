package kd.bos.bill;

/** Stand-in for the host platform's BillOperationStatus: the status a bill is opened in. */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
