/*
 * Covers the sample bill's default operations from the list and from a bill page. Submit and
 * unaudit run over a list selection that includes a missing pk. Unaudit and a submit-then-close
 * operation run on an open bill, and submit is refused on an unsaved bill. The file also checks
 * how unique-check failures are reported for each grouping of fields, and checks the
 * save-and-submit and save-and-new user options.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

public class DefaultEntityOperateTest {

    /**
     * Reads the stored record rather than any page model, so each check sees what was saved.
     */
    private static String status(Object pk) {
        return ORM.load(SampleBill.BILL, pk).getString("billstatus");
    }

    @Test
    public void submitRunsOnListSelectionOrOnTheBillAndClosesWhenConfigured() {
        ListView list = SampleBill.openList();
        Object pk1 = AuditTest.savedPk(list, "E-001");
        Object pk2 = AuditTest.savedPk(list, "E-002");
        list.select(pk1, pk2);
        // Both selected records move from A to B, and a single success tip appears on the list.
        assertTrue(list.invokeOperation("submit").isSuccess());
        assertEquals("B", status(pk1));
        assertEquals("B", status(pk2));
        assertTrue(SampleBill.shown(list).contains("showSuccessNotification: 提交成功。"));

        // -1 matches no record, so the operation reports failure, yet pk1 is still unaudited from
        // B back to A; the result form names -1.
        list.select(pk1, -1L);
        assertFalse(list.invokeOperation("unaudit").isSuccess());
        assertEquals("A", status(pk1));
        assertTrue(SampleBill.shown(list).stream().anyMatch(s -> s.startsWith("showOperationResult: ") && s.contains("数据不存在或已被删除：-1")));

        BillView bill = SampleBill.openBill(list, pk2);
        // Unaudit on an open bill updates both the stored status and the page model.
        assertTrue(bill.invokeOperation("unaudit").isSuccess());
        assertEquals("A", status(pk2));
        assertEquals("A", bill.getModel().getValue("billstatus"));
        assertTrue(SampleBill.shown(bill).contains("showSuccessNotification: 反审核成功。"));

        // Adds afterOperation close to an ordinary status change. The success message put on the
        // returned metadata appears on the list, because the bill page is gone.
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("statusProp", "billstatus");
        parameter.put("value", "B");
        parameter.put("afterOperation", "close");
        SampleBill.operation("submit_close", "submitclose", "提交并关闭", parameter).put("successMsg", "已提交，单据已关闭。");
        assertTrue(bill.invokeOperation("submit_close").isSuccess());
        assertEquals("B", status(pk2));
        // Closing removes the page from the session, so looking it up by id gives null.
        assertNull(SessionManager.getCurrent().getView(bill.getPageId()));
        assertTrue(SampleBill.shown(list).contains("showSuccessNotification: 已提交，单据已关闭。"));

        BillView unsaved = SampleBill.openBill(list, null);
        SampleBill.fill(unsaved, "E-003", SampleBill.orgA);
        assertFalse(unsaved.invokeOperation("submit").isSuccess());
        // Submit on a bill never saved is refused, and the ask-to-save tip is the page's only
        // action.
        assertEquals(SampleBill.list("showTipNotification: 请先保存单据。"), SampleBill.shown(unsaved));
    }

    @Test
    public void uniqueErrorsShowAsFieldTipsThenMergedOrInTheResultForm() {
        ListView list = SampleBill.openList();
        // U-001 is stored with orgA, so each fill below repeats both billno and org.
        AuditTest.savedPk(list, "U-001");
        // The three groupings are billno alone; billno and org as two groups; and one two-field
        // group listed twice in both orders.
        List<List<List<String>>> cases = Arrays.asList(Arrays.asList(Arrays.asList("billno")),
                Arrays.asList(Arrays.asList("billno"), Arrays.asList("org")),
                Arrays.asList(Arrays.asList("billno", "org"), Arrays.asList("org", "billno")));
        for (List<List<String>> groups : cases) {
            // save_unique is re-registered each round, and the current groups are put on its
            // metadata.
            SampleBill.operation("save_unique", "save", "保存", null).put("uniqueGroups", groups);
            BillView bill = SampleBill.openBill(list, null);
            SampleBill.fill(bill, "U-001", SampleBill.orgA);
            assertFalse(bill.invokeOperation("save_unique").isSuccess());
            assertNull(bill.getModel().getDataEntity().getPkValue());
            List<String> shown = SampleBill.shown(bill);
            // Every case tips the billno field, and the three branches differ only in the summary.
            assertTrue(shown.contains("showFieldTip: {tip=数据已存在, key=billno}"));
            if (groups.size() == 1) {
                // A single group: the last action carries a message naming the display name 单据编号.
                assertTrue(shown.get(shown.size() - 1).contains("唯一性校验:“单据编号”值已存在。"));
            } else if (groups.get(0).size() == 1) {
                // Two single-field groups: both fields are tipped, and one merged notification
                // names both display names.
                assertTrue(shown.contains("showFieldTip: {tip=数据已存在, key=org}"));
                assertTrue(shown.contains("showTipNotification: “单据编号”、“主组织”均已存在。\n"));
            } else {
                // Groups of several fields: a result form is shown instead of a merged tip.
                assertTrue(shown.stream().anyMatch(s -> s.startsWith("showForm: ") && s.contains("formId=bos_uniquevalidaresult")));
            }
        }
    }

    @Test
    public void saveOptionsChainSubmitOrNew() {
        ListView list = SampleBill.openList();
        try {
            AuditTest.setUserOptions("saveandsubmit");
            BillView bill = AuditTest.saved(list, "O-001");
            // With saveandsubmit on, save also submits, so both the stored status and the page
            // status read B.
            assertEquals("B", status(bill.getModel().getDataEntity().getPkValue()));
            assertEquals("B", bill.getModel().getValue("billstatus"));

            AuditTest.setUserOptions("saveandnew");
            // Counting first means exactly one new record shows O-002 was stored, while saveandnew
            // turned the page into a new bill.
            int stored = ORM.pks(SampleBill.BILL).size();
            bill = AuditTest.saved(list, "O-002");
            assertEquals(stored + 1, ORM.pks(SampleBill.BILL).size());
            assertNull(bill.getModel().getDataEntity().getPkValue());
        } finally {
            AuditTest.setUserOptions();
        }
    }
}
