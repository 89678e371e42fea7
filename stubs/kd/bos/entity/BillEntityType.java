package kd.bos.entity;

/** Stand-in for the host platform's BillEntityType: a bill's header type with its bill-number field. */
public class BillEntityType extends MainEntityType {
    private String billNo;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
