/*
 * Drives the sample bill from start to end. It opens the list page and opens two new bills from
 * it. Each bill is filled with a number, organisation orgA and one entry row, then saved, and the
 * code prints the result, the pk, the page status and the page's client actions. It then prints
 * the list page's listdatachanged cache entry, saves a third bill with no organisation, and prints
 * the pks now stored for demo_bill.
 */
package demo;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

/** Runs the sample bill through the stand-in host: a list, two bills saved from it, one refused. */
public class Example {
    public static void main(String[] args) {
        ListView list = SampleBill.openList();
        for (String billNo : new String[] {"DEMO-001", "DEMO-002"}) {
            // A null pk opens a new, unsaved bill from the list.
            BillView bill = SampleBill.openBill(list, null);
            SampleBill.fill(bill, billNo, SampleBill.orgA);
            OperationResult result = bill.invokeOperation("save");
            System.out.println("save " + billNo + ": success=" + result.isSuccess() + ", pk=" + bill.getModel().getDataEntity().getPkValue()
                    + ", status=" + bill.getFormShowParameter().getStatus());
            System.out.println("  bill page showed: " + SampleBill.shown(bill));
        }
        System.out.println("list page cache listdatachanged=" + list.getPageCache().get("listdatachanged"));

        BillView refused = SampleBill.openBill(list, null);
        // With a null organisation the main organisation field stays empty, so the printout shows
        // how save answers and what the page showed.
        SampleBill.fill(refused, "DEMO-003", null);
        OperationResult result = refused.invokeOperation("save");
        System.out.println("save DEMO-003 without main org: success=" + result.isSuccess());
        System.out.println("  bill page showed: " + SampleBill.shown(refused));
        // ORM.pks lists every stored record of the entity, so records saved by earlier runs of the
        // same store would also appear.
        System.out.println("stored demo_bill records: " + ORM.pks(SampleBill.BILL));
    }
}
