/*
 * Checks the save-and-new operation from both page kinds: on a bill page it stores the filled bill
 * as one new record and then resets the page to an empty new bill, and on a list page it is
 * refused with a tip. The loop runs twice, so the second pass proves that the reset page can be
 * filled and saved again.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

public class SaveAndNewTest {

    @Test
    public void savesWithTheSaveOperationThenOpensANewBillAndRefusesOnAList() {
        // The operation must be registered on the sample bill before it is invoked below; its key
        // and type are both saveandnew, and it has no parameters.
        SampleBill.operation("saveandnew", "saveandnew", "保存并新增", null);
        ListView list = SampleBill.openList();
        BillView bill = SampleBill.openBill(list, null);
        for (int i = 0; i < 2; i++) {
            SampleBill.fill(bill, "SN-00" + i, SampleBill.orgA);
            // Stored keys are counted before the save so the new record can be found at index
            // stored, given keys listed in insertion order; on the first pass stored is 0 and the
            // new key is at index 0.
            int stored = ORM.pks(SampleBill.BILL).size();
            assertTrue(bill.invokeOperation("saveandnew").isSuccess());

            assertEquals(stored + 1, ORM.pks(SampleBill.BILL).size());
            Object pk = ORM.pks(SampleBill.BILL).get(stored);
            assertEquals("SN-00" + i, ORM.load(SampleBill.BILL, pk).getString("billno"));
            assertTrue(SampleBill.shown(bill).contains("showSuccessNotification: 保存成功。"));
            // A null key, an empty bill number and zero entry rows show that the page now holds a
            // fresh unsaved bill, not the one just stored.
            assertNull(bill.getModel().getDataEntity().getPkValue());
            assertNull(bill.getModel().getValue("billno"));
            assertEquals(0, bill.getModel().getEntryRowCount("entryentity"));
            assertEquals(OperationStatus.ADDNEW, bill.getFormShowParameter().getStatus());
        }

        // Any stored key will do, because the refusal comes from running on a list and not from
        // the selected record.
        list.select(ORM.pks(SampleBill.BILL).get(0));
        assertFalse(list.invokeOperation("saveandnew").isSuccess());
        assertTrue(SampleBill.shown(list).contains("showTipNotification: 本操作不能在列表上执行！"));
    }
}
