/*
 * Scheduled job that watches an OpBatchExecuter, identified by its task id, after the batch form
 * has moved to the background. execute polls the executer's shared flags every five seconds until
 * one of these happens: completed or error, which notifies the list page and sends results to the
 * task center; finished, which clears the executer's cache; or the optional timeout. An
 * interaction flag fails the job, because no one can answer it. An exception marks the executer
 * task as errored, and so does a loop exit while no end flag was read as set, so readers of that
 * task id see the failure.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;

public class OpBatchMonitorTask extends AbstractTask {

    private final static Log log = LogFactory.getLog(OpBatchMonitorTask.class);

    public static final String PARAM_LISTPAGEID = "listpageid";

    public static final String PARAM_ENTITY_NUMBER = "entitynumber";

    public static final String PARAM_OPKEY = "opkey";

    public static final String PARAM_OPERATEOPTION = "operateoption";

    public static final String PARAM_PERMISSIONENTITYID = "permissionentityid";

    /**
     * The timeout is in seconds, and a missing param means -1, which disables the limit.
     */
    public static final String PARAM_TIMEOUT_S = "timeout";

    public static final String PARAM_OPEXECUTORTASKID = "opexecutortaskid";

    public static final String PARAM_OPNAME = "opname";

    public static final String PARAM_SCHTASKID = "schtaskid";

    public static final String PROJECTNAME = "bos-entity-business";

    /**
     * The params of the current run are set at the start of execute and read by the private
     * getters.
     */
    private Map<String/*paramName*/, Object/*paramValue*/> opBatchcontext = null;

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {

        this.opBatchcontext = params;
        String opTaskId = getOpExecutorTaskId();

        if (StringUtils.isBlank(opTaskId)) {
            throw new KDException("OpBatchAsyncMonitorTask err,opTaskId is empty");
        }

        boolean completed = false;
        boolean finished = false;
        boolean isInteraction = false;
        boolean isError = false;

        // Example: a timeout of 60 keeps looping while elapsed time is at most 60000 ms, which
        // with 5 s sleeps is about 13 polls.
        long timeout = getTimeout();
        try {
            long start = System.currentTimeMillis();
            long current = start;

            while (timeout == -1 || current - start <= timeout * 1000L) {
                // Finished is read first: the executer sets completed before finished.
                finished = OpBatchExecuter.isFinished(opTaskId);
                completed = OpBatchExecuter.isCompleted(opTaskId);
                isInteraction = OpBatchExecuter.isInteraction(opTaskId);
                isError = OpBatchExecuter.isError(opTaskId);

                boolean end = false;
                // Completed and error both end through doEnd, so the list is told the task ended
                // in either case.
                if (completed || isError) {
                    doEnd();
                    end = true;
                } else if (isInteraction) {
                    // The thrown exception reaches the catch below, which marks the executer task
                    // as errored with this message.
                    throw new KDException(ResManager.loadKDString("当前操作有交互信息，后台执行失败。", "OpBatchMonitorTask_2", PROJECTNAME, new Object[]{}));
                } else if (finished) {
                    doFinished();
                    end = true;
                }

                if (end) {
                    return;
                }

                // Progress is sent on every pass that does not end the loop.
                int progress = OpBatchExecuter.getProgress(opTaskId);
                feedbackProgress(progress);

                try {
                    Thread.sleep(5000);
                    current = System.currentTimeMillis();
                } catch (InterruptedException e) {
                    log.error(e);
                    throw new RuntimeException(e);
                }

            }
        } catch (Exception e) {
            // The error is recorded on the executer's shared state before rethrowing, so other
            // pollers of this task id see it.
            OpBatchExecuter.setError(opTaskId, true);
            OpBatchExecuter.setErrorMessage(opTaskId, e.getMessage());
            log.error(e);
            throw e;
        } finally {
            //任务异常终止
            if (!completed && !isError && !finished && !isInteraction) {
                // This is reached on timeout, and also on an exception thrown while every flag was
                // last read as false; the instance-id message then replaces any message set in the
                // catch.
                log.error(String.format("OpBatchMonitorTask is abnormal suspend , taskId is %s", opTaskId));
                OpBatchExecuter.setError(opTaskId, true);
                OpBatchExecuter.setErrorMessage(opTaskId, String.format(ResManager.loadKDString("后台监听任务异常终止，请检查服务是否正常 instanceId=%s。", "OpBatchMonitorTask_0", PROJECTNAME, new Object[]{}), Instance.getInstanceId()));
            }
        }
    }

    private String getOpExecutorTaskId() {
        return (String) this.opBatchcontext.get(PARAM_OPEXECUTORTASKID);
    }

    private void doEnd() {
        String listPageId = getListPageId();
        // The list view is looked up in the current session; if it is gone, no tip and no task
        // feedback are sent.
        IFormView listView = SessionManager.getCurrent().getView(listPageId);
        if (listView == null) {
            return;
        }

        // A new TaskInfo with COMPLETED status is sent, and only the Map entries of the list's
        // action results are forwarded.
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setStatus("COMPLETED");
        listView.showTipNotification(ResManager.loadKDString("任务已结束，请查看结果。", "OpBatchMonitorTask_1", PROJECTNAME, new Object[]{}));
        JobFormInfo jobFormInfo = OpBatchExecuter.getMonitorJobFormInfo(getOpExecutorTaskId());
        List<Object> res = listView.getActionResult();
        List<Map<String, Object>> actionResult = new ArrayList<>();
        res.forEach(t -> {
            if (t instanceof Map) {
                actionResult.add((Map<String, Object>) t);

            }
        });
        TaskClientProxy.feedbackProgress(jobFormInfo, taskInfo, actionResult);
    }

    private void doFinished() {
        OpBatchExecuter.clearCache(getOpExecutorTaskId());
    }

    private String getListPageId() {
        return (String) this.opBatchcontext.get(PARAM_LISTPAGEID);
    }

    private long getTimeout() {
        // String.valueOf before parsing accepts both numeric and text values, so 300 and "300"
        // both give 300.
        return Long.parseLong(String.valueOf(this.opBatchcontext.getOrDefault(PARAM_TIMEOUT_S, "-1")));
    }
}
