/*
 * Verifies the form data version check: when the stored record changes after a page has loaded it,
 * an operation with checkFormDataVersion fails without touching the store, and the page offers a
 * refresh. On a PC bill the refresh goes through a separate feedback form; on a mobile bill it is
 * a confirm whose Yes reloads the data. Each of the two loop passes runs one operation of the pair
 * on the PC page and the other on the mobile page.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

public class SaveValidatorTest {
    private static final String DETAIL = "当前页面有数据更新，请点击下方按钮加载最新数据";

    /**
     * Registers an operation with the version check turned on; when status is non-null, it also
     * passes billstatus as statusProp together with the given value.
     */
    private static void checked(String key, String type, String name, String status) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("checkFormDataVersion", true);
        if (status != null) {
            parameter.put("statusProp", "billstatus");
            parameter.put("value", status);
        }
        SampleBill.operation(key, type, name, parameter);
    }

    /** Another user runs an operation on the stored record. */
    private static void changeStored(ListView list, Object pk, String opKey) {
        list.select(pk);
        assertTrue(list.invokeOperation(opKey).isSuccess());
    }

    @Test
    public void staleBillOpensTheFeedbackFormWhoseRefreshReloadsTheStoredData() {
        checked("save_checked", "save", "保存", null);
        // The audit operation carries billstatus "C", while the save operation gets no status.
        checked("audit_checked", "audit", "审核", "C");
        FormConfig mobile = new FormConfig("demo_bill_mobile");
        mobile.setEntityTypeId(SampleBill.BILL);
        mobile.setModelType("mobilebill");
        FormMetadataCache.register(mobile);
        String[] ops = {"save_checked", "audit_checked"};
        String[] names = {"保存", "审核"};
        ListView list = SampleBill.openList();
        for (int i = 0; i < 2; i++) {
            Object pk = AuditTest.savedPk(list, "V-00" + i);
            BillView bill = SampleBill.openBill(list, pk);
            // Submitting through the list changes the stored record after the bill page loaded it,
            // which makes the page's copy stale.
            changeStored(list, pk, "submit");
            assertFalse(bill.invokeOperation(ops[i]).isSuccess());
            // Status "B" is the value the list submit stored; the failed operation leaves it
            // unchanged.
            assertEquals("B", ORM.load(SampleBill.BILL, pk).getString("billstatus"));
            List<String> shown = SampleBill.shown(bill);
            // The last action shown is the opening of the feedback form, and its page id is cut
            // out of that text with a regex.
            String feedbackPage = shown.get(shown.size() - 1).replaceAll(".*pageId=(\\w+).*", "$1");
            FormView feedback = (FormView) SessionManager.getCurrent().getView(feedbackPage);
            assertTrue(SampleBill.shown(feedback).contains("setText: {value=" + names[i] + "失败, key=title}"));
            assertTrue(SampleBill.shown(feedback).contains("setText: {value=" + DETAIL + ", key=detail}"));

            feedback.click("btnrefresh");
            // Clicking refresh closes the feedback page and returns opType refresh to the bill,
            // which then holds the stored status, so the same operation succeeds on the retry.
            assertNull(SessionManager.getCurrent().getView(feedbackPage));
            assertEquals("refresh", ((Map<?, ?>) feedback.getReturnData()).get("opType"));
            assertEquals("B", bill.getModel().getValue("billstatus"));
            assertTrue(bill.invokeOperation(ops[i]).isSuccess());

            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("demo_bill_mobile");
            parameter.setPkId(pk);
            list.showForm(parameter);
            MobileBillView mobileBill = (MobileBillView) SessionManager.getCurrent().getView(parameter.getPageId());
            // Unaudit through the list makes the mobile page stale as well; ops[1 - i] then picks
            // audit on the first pass and save on the second.
            changeStored(list, pk, "unaudit");
            assertFalse(mobileBill.invokeOperation(ops[1 - i]).isSuccess());
            assertEquals(SampleBill.list("showConfirm: " + names[1 - i] + "失败\n" + DETAIL + "\n[刷新]"), SampleBill.shown(mobileBill));
            mobileBill.answerConfirm(MessageBoxResult.Yes);
            // Answering Yes reloads the record, whose stored status after the unaudit is "A".
            assertEquals("A", mobileBill.getModel().getValue("billstatus"));
        }
    }
}
