/*
 * Opens "bos_bigdataopexecuter" over a list, giving it the entity number, the operation key and an
 * operation option. The operation runs on the "OpBigDataExecuter" pool against the list's
 * selection. When it finishes, the page closes itself and sends the operation's client actions to
 * the list page. An unknown key ends with an error notification on the list, and no actions are
 * sent.
 */
package kd.bos.entity.operate;

import static kd.bos.entity.operate.OpBatchExecutePluginTest.last;
import static kd.bos.entity.operate.OpBatchExecutePluginTest.opened;
import static kd.bos.entity.operate.OpBatchExecutePluginTest.status;
import static kd.bos.entity.operate.OpBatchExecutePluginTest.store;
import static kd.bos.entity.operate.OpBatchExecutePluginTest.until;
import static kd.bos.entity.operate.OpBatchExecutePluginTest.waitsForStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

public class OpBigDataExecutePluginTest {

    @Test
    public void operationRunsOnTheParentInThePoolAndItsActionsOrErrorReachTheParent() throws Exception {
        ListView list = SampleBill.openList();
        Object[] ids = {store(), store()};
        list.select(ids);
        AbstractFormView page = open(list, "submit");
        ProgressBar bar = page.getControl("progressbarap");
        String taskId;
        synchronized (ORM.class) {
            bar.tick();
            taskId = page.getPageCache().get("taskid");
            until(() -> waitsForStore("OpBigDataExecuter"));
            // While the pool thread is held, successive ticks return rising values, first 2 and
            // then 3.
            assertEquals(2, bar.tick());
            assertEquals(3, bar.tick());
            // A close request during the run leaves the page open.
            page.close();
            assertNotNull(SessionManager.getCurrent().getView(page.getPageId()));
        }
        until(() -> bar.tick() >= 0 && SessionManager.getCurrent().getView(page.getPageId()) == null);
        assertEquals("B", status(ids[0]));
        assertEquals("B", status(ids[1]));
        // The page itself shows only its running text; the success notification travels to the
        // list inside the sent actions.
        assertTrue(SampleBill.shown(page).contains("setText: {value=操作执行中..., key=lblprogress}"));
        String sent = last(page, "sendDynamicFormAction");
        assertTrue(sent, sent.startsWith("sendDynamicFormAction: [{pageId=" + list.getPageId() + ", actions=[")
                && sent.contains("showSuccessNotification") && sent.contains("提交成功。"));
        // The progress cache does not report this task as finished after the page has closed.
        assertFalse(OperateProgressCache.isFinished(taskId));

        AbstractFormView wrongKey = open(list, "nosuchop");
        until(() -> ((ProgressBar) wrongKey.getControl("progressbarap")).tick() >= 0
                && SessionManager.getCurrent().getView(wrongKey.getPageId()) == null);
        assertEquals("showErrorNotification: demo_bill has no operation nosuchop", last(list, "showErrorNotification"));
        // For the failed key, the page sends nothing to the parent.
        assertNull(last(wrongKey, "sendDynamicFormAction"));
    }

    /**
     * The option is passed as JSON text. The returned page is the last one the parent opened with
     * this form id.
     */
    private static AbstractFormView open(IFormView parent, String opKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_bigdataopexecuter");
        parameter.getCustomParams().put("entitynumber", SampleBill.BILL);
        parameter.getCustomParams().put("opkey", opKey);
        parameter.getCustomParams().put("operateoption", "{\"bos_skip_op_batch\":\"true\"}");
        parent.showForm(parameter);
        return opened(parent, "bos_bigdataopexecuter");
    }
}
