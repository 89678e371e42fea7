/*
 * Tests a list submit split into batches that run on the "OpBatchExecuter" thread pool behind a
 * "bos_opbatchexecute" progress form. Ticking the progress bar drives the form. To pause a batch,
 * the test holds the ORM class monitor and waits until waitsForStore sees a pool thread blocked in
 * ORM. It then checks the statuses and the merged result the list shows. The static helpers store,
 * status, opened, last, until and waitsForStore are also used by the other batch tests.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.param.ParameterReader;

public class OpBatchExecutePluginTest {

    @Test
    public void batchesRunInThePoolAndTheListShowsTheMergedResultOrTheCancelledOnes() throws Exception {
        ListView list = SampleBill.openList();
        // This type has no billstatus, so a record saved through it makes submit throw the
        // IllegalArgumentException quoted below.
        MainEntityType older = new MainEntityType(SampleBill.BILL); // the bill before it had a status: submit throws on it
        older.addProperty(new PKFieldProp("id", Long.class));
        older.addProperty(new FieldProp("billno", String.class));
        DynamicObject old = new DynamicObject(older);
        old.set("billno", "OLD-1");
        // Eight ids, batch size 2, give the batches {0,1}, {2,3}, {4,5} and {6,7}. Ids 2 and 3
        // were never stored and report missing. Id 7 throws, so its whole batch fails and id 6
        // stays "A". Ids 0, 1, 4 and 5 become "B".
        Object[] ids = {store(), store(), 9000001L, 9000002L, store(), store(), store(), ORM.save(old)};
        list.select(ids);
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchop_batchsize", "2");
        list.invokeOperation("submit", option);
        // The status is still "A" right after the call, because the batches have not run yet.
        assertEquals("A", status(ids[0]));
        AbstractFormView form = opened(list, "bos_opbatchexecute");
        ProgressBar bar = form.getControl("progressbarap");

        String taskId;
        synchronized (ORM.class) {
            // The first tick starts the task, whose id the page cache then holds. The test waits
            // until a pool thread is blocked in ORM, and a tick then reports 0.
            bar.tick();
            taskId = form.getPageCache().get("taskid");
            until(() -> waitsForStore("OpBatchExecuter"));
            assertEquals(0, bar.tick());
        }
        // Once the monitor is released, ticks continue until the form has closed its own page.
        until(() -> bar.tick() >= 0 && SessionManager.getCurrent().getView(form.getPageId()) == null);
        // The old-type record is removed so it does not stay among the sample bills.
        ORM.delete(SampleBill.BILL, ids[7]);
        List<String> shown = SampleBill.shown(form);
        for (String text : shown) {
            // Every setText is either the starting text or the per-batch progress text for batches
            // of 2.
            assertTrue(text, !text.startsWith("setText") || text.contains("正在分批") || text.contains("操作分批处理中，每批2张，已完成 "));
        }
        assertTrue(shown.contains("setPercent: {value=0, key=progressbarap}"));
        assertTrue(shown.contains("close: " + form.getPageId()));
        for (int i : new int[] {0, 1, 4, 5}) {
            assertEquals("B", status(ids[i]));
        }
        assertEquals("A", status(ids[6]));
        String thrown = "操作遇到未知错误: java.lang.IllegalArgumentException: demo_bill has no property billstatus";
        // The errors follow batch order: the two missing ids, then each bill of the thrown batch
        // with the exception text after its number.
        assertEquals("showOperationResult: {success=false, message=数据量超 2条自动分批处理，同批次内发生错误则整批失败, errors=[数据不存在或已被删除：9000001, "
                + "数据不存在或已被删除：9000002, OB-" + ids[6] + thrown + ", OLD-1" + thrown + "]}", last(list, "showOperationResult"));
        // Once the list has shown the result, the executer no longer holds a result for the task
        // id.
        assertNull(OpBatchExecuter.getOperationResult(taskId));

        // a batch that throws is a failure even when every other batch succeeds
        DynamicObject old2 = new DynamicObject(older);
        old2.set("billno", "OLD-2");
        list.select(store(), store(), ORM.save(old2));
        list.invokeOperation("submit", option);
        AbstractFormView thrownForm = opened(list, "bos_opbatchexecute");
        ProgressBar thrownBar = thrownForm.getControl("progressbarap");
        until(() -> thrownBar.tick() >= 0 && SessionManager.getCurrent().getView(thrownForm.getPageId()) == null);
        assertTrue(last(list, "showOperationResult").startsWith("showOperationResult: {success=false"));
        ORM.delete(SampleBill.BILL, old2.getPkValue());

        // cancel while the first batch waits for the store: later batches are not run
        Object[] more = {store(), store(), store(), store(), store()};
        list.select(more);
        list.invokeOperation("submit", option);
        AbstractFormView cancelled = opened(list, "bos_opbatchexecute");
        ProgressBar cancelBar = cancelled.getControl("progressbarap");
        synchronized (ORM.class) {
            cancelBar.tick();
            until(() -> waitsForStore("OpBatchExecuter"));
            cancelled.click("cancelop");
            // While the first batch is still blocked, the cancel click leaves the progress page
            // open.
            assertTrue(SessionManager.getCurrent().getView(cancelled.getPageId()) != null);
        }
        until(() -> cancelBar.tick() >= 0 && SessionManager.getCurrent().getView(cancelled.getPageId()) == null);
        assertEquals("B", status(more[1]));
        assertEquals("A", status(more[2]));
        assertTrue(last(list, "showOperationResult"), last(list, "showOperationResult").contains("errors=[OB-" + more[2] + "被取消操作, OB-"
                + more[3] + "被取消操作, OB-" + more[4] + "被取消操作]"));
    }

    @Test
    public void theBillParameterSetsTheBatchSizeAndWithoutAValueAHundredIdsRunAtOnce() throws Exception {
        // The batch size comes from the opbatchcount bill parameter, with no option variable.
        // Three ids then run in batches behind a progress form and stay "A" right after the call.
        DynamicObjectType type = new DynamicObjectType("bos_billparameter");
        type.addProperty(new FieldProp("opbatchcount", Integer.class));
        DynamicObject parameter = new DynamicObject(type);
        parameter.set("opbatchcount", 2);
        ParameterReader.setBillParameter(SampleBill.BILL, parameter);
        ListView list = SampleBill.openList();
        Object[] ids = {store(), store(), store()};
        try {
            list.select(ids);
            list.invokeOperation("submit");
            assertEquals("A", status(ids[0]));
            AbstractFormView form = opened(list, "bos_opbatchexecute");
            ProgressBar bar = form.getControl("progressbarap");
            until(() -> bar.tick() >= 0 && SessionManager.getCurrent().getView(form.getPageId()) == null);
            assertEquals("B", status(ids[2]));

            // With no value, the unaudit of the same three ids has finished when invokeOperation
            // returns.
            parameter.set("opbatchcount", null);
            list.select(ids);
            list.invokeOperation("unaudit");
            assertEquals("A", status(ids[2]));
        } finally {
            // Runs even on failure, so later tests see an empty parameter.
            ParameterReader.setBillParameter(SampleBill.BILL, new DynamicObject(type));
        }
    }

    /**
     * The first save yields the pk, and the second writes billno "OB-<pk>", the text that error
     * messages quote. The value of the second save is returned.
     */
    static Object store() {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(SampleBill.BILL));
        bill.set("billstatus", "A");
        Object pk = ORM.save(bill);
        bill.set("billno", "OB-" + pk);
        return ORM.save(bill);
    }

    static String status(Object pk) {
        return ORM.load(SampleBill.BILL, pk).getString("billstatus");
    }

    /** The page the parent opened last with this form id. */
    static AbstractFormView opened(IFormView parent, String formId) {
        String pageId = null;
        // The last matching action wins. If none matches, the view is looked up with a null page
        // id.
        for (Object action : parent.getActionResult()) {
            Object param = ((Map<?, ?>) action).get("param");
            if (param instanceof Map && formId.equals(((Map<?, ?>) param).get("formId"))) {
                pageId = (String) ((Map<?, ?>) param).get("pageId");
            }
        }
        return (AbstractFormView) SessionManager.getCurrent().getView(pageId);
    }

    static String last(IFormView view, String action) {
        String found = null;
        for (String text : SampleBill.shown(view)) {
            // Keeps the last text that starts with the action name and a colon; the result is null
            // if none does.
            found = text.startsWith(action + ":") ? text : found;
        }
        return found;
    }

    /** A thread of this pool waits for the store that the test holds. */
    static boolean waitsForStore(String pool) {
        // A thread qualifies when it is named after the pool, is BLOCKED, and has a top stack
        // frame in the ORM class, that is, when it is waiting on the monitor the test holds.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getName().equals(pool)
                && t.getKey().getState() == Thread.State.BLOCKED
                && t.getValue().length > 0 && t.getValue()[0].getClassName().equals(ORM.class.getName()));
    }

    /**
     * Polls every 20 ms and fails the test once 10 seconds pass.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
