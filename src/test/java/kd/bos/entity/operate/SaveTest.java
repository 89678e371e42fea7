package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

public class SaveTest {

    @Test
    public void saveStoresEachNewBillAndRefusesOneWithoutMainOrg() {
        ListView list = SampleBill.openList();
        Object[] pks = new Object[2];
        for (int i = 0; i < 2; i++) {
            BillView bill = SampleBill.openBill(list, null);
            SampleBill.fill(bill, "S-00" + i, SampleBill.orgA);
            OperationResult result = bill.invokeOperation("save");

            assertTrue(result.isSuccess());
            pks[i] = bill.getModel().getDataEntity().getPkValue();
            assertEquals("S-00" + i, ORM.load(SampleBill.BILL, pks[i]).getString("billno"));
            assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());
            assertEquals(BillOperationStatus.EDIT, ((BillShowParameter) bill.getFormShowParameter()).getBillStatus());
            assertTrue(SampleBill.shown(bill).contains("showSuccessNotification: 保存成功。"));
        }
        assertNotEquals(pks[0], pks[1]);
        assertEquals("1", list.getPageCache().get("listdatachanged"));

        int stored = ORM.pks(SampleBill.BILL).size();
        BillView refused = SampleBill.openBill(list, null);
        SampleBill.fill(refused, "S-009", null);
        assertFalse(refused.invokeOperation("save").isSuccess());
        assertEquals(SampleBill.list("showFieldTip: {tip=请先录入主组织, key=org}", "showTipNotification: 请按要求填写“主组织”。"),
                SampleBill.shown(refused));
        assertEquals(stored, ORM.pks(SampleBill.BILL).size());
    }
}
