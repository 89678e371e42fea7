/*
 * Starts a batched submit of five bills with batch size 2 and holds the first batch on the ORM
 * monitor. It then moves the run to the background, which adds a schedule task and closes the
 * progress form. Clicking the task from the list opens a progress form while it runs; after it
 * ends, a click requests the result form. By the time the monitor is released, the operation is
 * flagged cancelled, so only the first batch applies. The click handler reports an ended task it
 * cannot reopen and releases it.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class OpBatchMonitorTaskTest {

    @Test
    public void backgroundBatchIsMonitoredAndTheNoticeOpensProgressThenResult() throws Exception {
        ListView list = SampleBill.openList();
        Object[] ids = {store(), store(), store(), store(), store()};
        list.select(ids);
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchop_batchsize", "2");
        list.invokeOperation("submit", option);
        AbstractFormView form = opened(list, "bos_opbatchexecute");
        ProgressBar bar = form.getControl("progressbarap");

        String taskId;
        String opTaskId;
        synchronized (ORM.class) {
            bar.tick();
            opTaskId = form.getPageCache().get("taskid");
            until(() -> waitsForStore("OpBatchExecuter"));
            form.click("tobackground");
            // The schedule task id is the text after the "addTask: " prefix.
            taskId = last(form, "addTask").substring("addTask: ".length());
            assertNull(SessionManager.getCurrent().getView(form.getPageId()));
            assertEquals("showTipNotification: 任务已后台运行，请勿关闭列表。", last(list, "showTipNotification"));

            TaskClientProxy.click(list, taskId);
            AbstractFormView progress = opened(list, "bos_opbatchprogress");
            assertEquals(0, ((ProgressBar) progress.getControl("progressbarap")).tick());
            progress.click("tobackground");
            // The task cannot be released while the held batch is still running.
            assertFalse(TaskClientProxy.release(list, taskId));
            assertTrue(OpBatchExecuter.isCancel(opTaskId));
        }
        // The wait comes after the synchronized block so that the held batch can reach the store
        // and the task can end.
        until(() -> ScheduleServiceHelper.queryTask(taskId).isTaskEnd());
        assertEquals("showTipNotification: 任务已结束，请查看结果。", last(list, "showTipNotification"));
        assertTrue(TaskClientProxy.getFeedback(taskId) != null);

        TaskClientProxy.click(list, taskId);
        assertTrue(last(list, "showForm").contains("formId=bos_opbatchresult"));
        // The result form is requested through showForm, but no page for it remains in the
        // session.
        assertNull(opened(list, "bos_opbatchresult"));
        assertEquals("B", status(ids[1]));
        assertEquals("A", status(ids[2]));
        assertTrue(last(list, "showOperationResult").contains("errors=[OB-" + ids[2] + "被取消操作, OB-" + ids[3] + "被取消操作, OB-" + ids[4] + "被取消操作]"));
        // After the result has been shown, both the schedule task and the operation's started
        // state are gone.
        assertFalse(TaskClientProxy.isExistTask(taskId));
        assertFalse(OpBatchExecuter.isTaskStarted(opTaskId));

        // A click handler that finds no job form info for the ended task says so and releases it.
        OpBatchTaskClick lost = new OpBatchTaskClick();
        lost.click(new ClickEventArgs(list, null, taskId));
        assertEquals("showMessage: 启动导出任务的列表界面已关闭，无法再打开执行结果界面。", last(list, "showMessage"));
        // For the lost task, release succeeds.
        assertTrue(lost.release());
    }
}
