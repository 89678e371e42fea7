/*
 * Runs one operation on a parent page as a background task. The constructor captures the
 * submitting thread's request context; run installs a copy of it, sets a progress tip, invokes the
 * operation on the parent view found in the current session, and stores only the client actions
 * that the operation added. A runtime exception is logged and recorded as the task's error with
 * its message. Either way, finally marks the task finished, so a poller always sees an end state.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

/**
 * 大数据量操作执行器：在调用方的请求上下文中，于父页面执行操作，
 * 并按任务记录是否结束、错误信息及操作产生的前端动作。
 */
public class OpBigDataExecuter implements Runnable {

    private static final Log log = LogFactory.getLog(OpBigDataExecuter.class);

    private final RequestContext rc;

    private final String taskId;

    private final String appId;

    private final String parentPageId;

    private final String opKey;

    private final OperateOption option;

    public OpBigDataExecuter(String taskId, String appId, String parentPageId, String opKey, OperateOption option) {
        // Captured at construction on the caller's thread, because run may execute on a different
        // thread.
        this.rc = RequestContext.get();
        this.taskId = taskId;
        this.appId = appId;
        this.parentPageId = parentPageId;
        this.opKey = opKey;
        this.option = option;
    }

    @Override
    public void run() {
        // Run installs a copy of the captured context before any lookup, since the session and the
        // cache calls below read the current context.
        RequestContext.copyAndSet(this.rc);
        log.info(String.format("OpBigDataExecuter: taskid: %s, appid: %s, opkey: %s", this.taskId, this.appId, this.opKey));
        try {
            OperateProgressCache.setProgressTip(this.taskId, ResManager.loadKDString("操作执行中...", "OpBigDataExecuter_0", "bos-entity-business"));
            IFormView parentView = SessionManager.getCurrent().getView(this.parentPageId);
            // Counting first lets subList start at the first new action. For example, 3 actions
            // before the operation and 5 after store only the last 2.
            int actionCount = parentView.getActionResult().size();
            parentView.invokeOperation(this.opKey, this.option);
            List<Object> actions = parentView.getActionResult();
            // subList is a view of the page's list, so it is copied into a new list before being
            // serialised.
            OperateProgressCache.setFormActions(this.taskId, new ArrayList<>(actions.subList(actionCount, actions.size())));
        } catch (RuntimeException e) {
            log.error(e);
            OperateProgressCache.setError(this.taskId, true);
            OperateProgressCache.setErrorMsg(this.taskId, e.getMessage());
        } finally {
            OperateProgressCache.setFinished(this.taskId, true);
        }
    }
}
