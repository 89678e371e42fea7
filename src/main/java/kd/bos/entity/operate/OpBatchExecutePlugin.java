/*
 * Runs one large list operation on a background thread pool while a modal form shows its progress.
 * showOpBatchForm packs the operation's entity, key, ids, serialized selected rows, option
 * variables, batch size and permission entity into custom params. afterBindData starts the
 * progress bar. The first onProgress tick creates a task id, submits an OpBatchExecuter and stores
 * the id in the page cache. Later ticks poll that executer's per-task flags by id and then return
 * the result to the parent list, report an error, resume after an interaction, or update the bar.
 * The "to background" button dispatches an OpBatchMonitorTask job and sets a page-cache flag, and
 * that flag makes later ticks and closing leave the executer running.
 */
package kd.bos.entity.operate;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 后台多线程分批执行，单据列表全选并大数据量情景的优化方案
 */
public class OpBatchExecutePlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log log = LogFactory.getLog(OpBatchExecutePlugin.class);

    private static final String FORMID_OPBATCHEXECUTE = "bos_opbatchexecute";

    /**
     * 单据标识
     */
    private final static String ENTITY_NUMBER = "entitynumber";
    /**
     * 操作标识Key
     */
    private final static String OP_KEY = "opkey";
    /**
     * 操作对应的id列表
     */
    private final static String PK_IDS = "pkids";

    /**
     * 操作对应的列表选中行数据
     */
    private final static String LIST_SELECTED_ROWS = "listselectedrows";
    /**
     * 操作选项
     */
    private final static String OPERATE_OPTION = "operateoption";
    /**
     * 批量操作请求的批数据量
     */
    private final static String BATCH_SIZE = "batchsize";
    /**
     * 权限实体Id
     */
    private final static String PERMISSION_ENTITYID = "permissionentityid";
    /**
     * 操作名称
     */
    private final static String OP_NAME = "opname";
    /**
     * 执行中的进度控件
     */
    private final static String KEY_PROGRESSBAR = "progressbarap";
    /**
     * 执行中进度显示label
     */
    private final static String KEY_LBLPROGRESS = "lblprogress";
    /**
     * 缓存后台任务ID标识
     */
    private final static String CACHEKEY_TASKID = "taskid";
    /**
     * 取消操作按钮
     */
    private final static String BTN_CANCELOP = "cancelop";
    /**
     * 转后台按钮
     */
    private final static String BTN_TOBACKGROUND = "tobackground";
    /**
     * 监听任务表单信息缓存标识
     */
    private final static String CACHEKEY_JOBFORMINFO = "cachekey_jobforminfo";

    /**
     * One fixed pool of five threads is static, so every open batch form submits its executers to
     * the same five threads.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("OpBatchExecuter", 5);


    /**
     * 批量单据打开表单
     */
    public static void showOpBatchForm(DefaultEntityOperate op) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_OPBATCHEXECUTE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put(ENTITY_NUMBER, op.getEntityId());
        showParameter.getCustomParams().put(OP_KEY, op.getOperateKey());
        // Ids are passed as an array, but getPKIds reads this param back as a List and widens any
        // Integer entries to Long.
        showParameter.getCustomParams().put(PK_IDS, op.getOperateIds().toArray());
        // Selected rows travel as a JSON string, and getListSelectedRows rebuilds them, giving an
        // empty collection when the string is blank.
        showParameter.getCustomParams().put(LIST_SELECTED_ROWS, SerializationUtils.toJsonString(op.getListSelectedData()));
        showParameter.getCustomParams().put(OPERATE_OPTION, op.getOption().getVariables());
        showParameter.getCustomParams().put(BATCH_SIZE, op.getBatchSize());
        showParameter.getCustomParams().put(PERMISSION_ENTITYID, op.getPermissionEntityId());
        // String.valueOf turns a null name into the text "null" instead of a null param, so
        // buildMonitorJobFormInfo always has a string to format.
        showParameter.getCustomParams().put(OP_NAME, String.valueOf(op.getOperateName()));
        String appId = op.getView().getFormShowParameter().getServiceAppId();
        // The caller's service app id is carried over only when it is non-blank and not "bos" (any
        // case); otherwise the form keeps its default app.
        if (StringUtils.isNotBlank(appId) && !StringUtils.equalsIgnoreCase("bos", appId)) {
            showParameter.setAppId(appId);
        }

        op.getView().showForm(showParameter);
    }

    /**
     * 注册事件监听，这里是进度条的回调控制
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        // Registering here makes the bar call onProgress on each tick once start() has started it.
        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        bar.addProgressListener(this);

        this.addClickListeners(BTN_CANCELOP, BTN_TOBACKGROUND);
    }

    /**
     * 表单数据加载后，这里启动进度条
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        /**
         * 启动进度条
         */
        start();
    }

    /**
     * 首次回调时生成批量任务处理器，并将处理器放入线程池执行；之后每次回调返回执行进度。
     */
    @Override
    public void onProgress(ProgressEvent event) {

        // The id lives in the page cache, so it persists across separate progress requests; a
        // blank id means this is the first tick.
        String taskId = getTaskId();
        /**
         * 生成批量任务执行器taskId
         */
        if (StringUtils.isBlank(taskId)) {
            // First tick only: the executer is built from the form params and submitted, and the
            // id is cached afterwards; no progress is reported on this tick.
            taskId = DBServiceHelper.genStringId();
            OpBatchExecuter executer = new OpBatchExecuter(taskId, getEntityNumber(), getOpKey(), getPKIds(), getOption(), getBatchSize());
            executer.setListSelectedRows(getListSelectedRows());
            executeTask(executer);
            setTaskId(taskId);
            return;
        }

        // All flags are read before branching, finished before completed: the executer sets
        // completed first, so a task read as finished is also read as completed when it completed.
        // The precedence is completed, then error, then interaction, then finished, then plain
        // progress.
        boolean finished = OpBatchExecuter.isFinished(taskId);
        boolean completed = OpBatchExecuter.isCompleted(taskId);
        boolean isInteraction = OpBatchExecuter.isInteraction(taskId);
        boolean isError = OpBatchExecuter.isError(taskId);
        ProgressBar bar = getControl(KEY_PROGRESSBAR);

        /**
         * 转后台模式下，列表页开启了监听任务。此处直接返回
         */
        if (Boolean.parseBoolean(getPageCache().get("startAsyncMonitorTask"))) {
            // After the switch to background this form is closing and the monitor job does the
            // polling, so nothing is reported here.
            return;
        }

        // Completed takes priority, so a task that has both the completed and error flags set is
        // treated as a success.
        if (completed) {//执行完成
            complete();
            bar.stop();

        } else if (isError) {

            // The error is shown on the parent list page, and sendFormAction sends the parent's
            // pending actions back with this form's response.
            IFormView parentView = getParentView();
            parentView.showErrMessage(OpBatchExecuter.getErrorMessage(taskId), "");
            getView().sendFormAction(parentView);
            getView().close();

            bar.stop();

        } else if (isInteraction) {//继续执行交互操作信息时

            /**
             * 前台的逻辑在this.interaction()中，交互结果在this.continueExecute()中携带！
             */
            OpBatchExecuter.setFinished(taskId, false);
            // Both flags are cleared before resuming, so the next tick does not re-enter this
            // branch or fall into the finished branch while the new executer runs.
            OpBatchExecuter.setInteraction(taskId, false);
            interaction();

        } else if (finished) {//任务已结束但未完成

            // Finished without completed ends quietly; this close goes through beforeClosed, which
            // clears the task's cache.
            getView().close();
            bar.stop();

        } else {

            int progress = OpBatchExecuter.getProgress(taskId);
            String tip = OpBatchExecuter.getProgressTip(taskId);

            // The bar never shows 100 before the completed branch runs; for example, a reported
            // 100 with completed not yet set is shown as 99.
            if (progress >= 100) {//进度未完成前不上报100
                progress = 99;
            }

            event.setProgress(progress);
            if (StringUtils.isNotBlank(tip)) {
                // A blank tip keeps the label's previous text.
                setProgressTip(tip);
            }
        }
    }

    /**
     * 关闭表单时设置取消标识
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        super.beforeClosed(e);

        // No task was created yet, so there is nothing to cancel and the close proceeds.
        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {//还未生成taskid

            return;
        }

        /**
         * 当转后台，在关闭视图后，优化掉cancel的设置, 让服务端持续运行
         */
        if (Boolean.parseBoolean(getPageCache().get("startAsyncMonitorTask"))) {
            // In background mode the cache and cancel flag are left untouched, so the executer
            // keeps running and the monitor job can still read its state.
            log.info("已转后台执行");
            return;
        }

        boolean finished = OpBatchExecuter.isFinished(taskId);
        if (finished) {
            // Once the task is finished, its shared per-task state is cleared as the form closes.
            OpBatchExecuter.clearCache(taskId);
        } else {
            // A running task is only flagged to cancel, and this close is vetoed, so the form
            // stays open while the executer handles the flag.
            OpBatchExecuter.setCancel(taskId, true);
            e.setCancel(true);
        }
    }

    /**
     * 转后台，启动列表页的监听任务，并关闭单据
     */
    private void startMonitorTask() {
        String opExecutorTaskId = getTaskId();
        //获取不到执行任务标识，或执行任务还未被启动，不允许开启后台监听任务
        if (StringUtils.isBlank(opExecutorTaskId) || !OpBatchExecuter.isTaskStarted(opExecutorTaskId)) {
            getView().showTipNotification(ResManager.loadKDString("任务尚未启动，请稍后重试。", "OpBatchExecutePlugin_1", "bos-entity-business", new Object[]{}));
            return;
        }
        Map<String, Object> params = new HashMap<>(10);
        Map<String, Object> formshowParams = getView().getFormShowParameter().getCustomParams();
        // The monitor uses the list page id to find the list view through the session and notify
        // it when the task ends.
        params.put(OpBatchMonitorTask.PARAM_LISTPAGEID, getView().getFormShowParameter().getParentPageId());

        //需要携带的参数
        params.put(OpBatchMonitorTask.PARAM_OPEXECUTORTASKID, opExecutorTaskId);
        params.put(OpBatchMonitorTask.PARAM_ENTITY_NUMBER, formshowParams.get(ENTITY_NUMBER));
        params.put(OpBatchMonitorTask.PARAM_OPKEY, formshowParams.get(OP_KEY));
        params.put(OpBatchMonitorTask.PARAM_OPERATEOPTION, formshowParams.get(OPERATE_OPTION));
        params.put(OpBatchMonitorTask.PARAM_PERMISSIONENTITYID, formshowParams.get(PERMISSION_ENTITYID));
        params.put(OpBatchMonitorTask.PARAM_OPNAME, formshowParams.get(OP_NAME));
        JobFormInfo jobFormInfo = buildMonitorJobFormInfo(params);

        // The job form info is stored under the executer's task id so that the monitor's doEnd can
        // fetch it with getMonitorJobFormInfo.
        String monitorTaskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        OpBatchExecuter.setMonitorJobFormInfo(opExecutorTaskId, jobFormInfo);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(monitorTaskId);
        //前端添加到通知中心
        if (!TaskClientProxy.isExistTask(monitorTaskId)) {
            TaskClientProxy.addTask(getView(), jobFormInfo, taskInfo);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, monitorTaskId);
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }
        IFormView parentView = getParentView();
        // The flag is set before closing, so beforeClosed skips the cancel and any later
        // onProgress tick returns early.
        getPageCache().put("startAsyncMonitorTask", "true");
        parentView.showTipNotification((ResManager.loadKDString("任务已后台运行，请勿关闭列表。", "OpBatchExecutePlugin_2", "bos-entity-business", new Object[]{})));
        getView().sendFormAction(parentView);
        getView().close();
        ProgressBar bar = getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * 各函数按钮的响应处理函数
     */
    public void click(EventObject evt) {
        // Only Button sources are handled; other click sources and other button keys are ignored.
        if (evt.getSource() instanceof Button) {
            Button btn = (Button) evt.getSource();

            switch (btn.getKey()) {

                /**
                 * 取消操作
                 */
                case BTN_CANCELOP:

                    // Closing goes through beforeClosed, which flags a running executer to cancel.
                    getView().close();
                    break;

                /**
                 * 转后台处理
                 */
                case BTN_TOBACKGROUND:

                    // This may only show a tip if the executer has not started yet.
                    startMonitorTask();
                    break;
            }
        }
    }

    private JobFormInfo buildMonitorJobFormInfo(Map<String, Object> customParams) {

        // The job is named "<parent caption>-<operation name>", runs as a realtime job for the
        // current user and language, and executes OpBatchMonitorTask.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(String.format("%s-%s", getParentView().getFormShowParameter().getCaption(), getOperateName()));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setTaskClassname(OpBatchMonitorTask.class.getName());
        jobInfo.setParams(customParams);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        // The same params go on both the job and the form info; OpBatchTaskClick is registered as
        // the click handler of the task entry.
        jobFormInfo.getParams().putAll(customParams);
        jobFormInfo.setClickClassName(OpBatchTaskClick.class.getName());
        return jobFormInfo;
    }

    /**
     * 进度启动
     */
    private void start() {

        String entityNumber = getEntityNumber();
        // With no entity number the bar is never started, so onProgress never fires and no
        // executer is created.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }

        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        bar.start();

        setProgressTip(ResManager.loadKDString("待处理的数据比较多，正在分批...", "OpBatchExecutePlugin_0", "bos-entity-business", new Object[]{}));
    }

    /**
     * 线程池执行任务，子类可以重写任务的执行方式
     */
    protected void executeTask(OpBatchExecuter executer) {
        // Overriding this changes how executers run, for both the first submission and each resume
        // after an interaction.
        threadPool.execute(executer);
    }

    /**
     * 执行交互操作
     */
    private void interaction() {

        /**
         * 不弹出交互窗口，按用户已确认继续执行
         */
        continueExecute("sponsor", MessageBoxResult.Yes.toString());
    }

    /**
     * 继续执行
     */
    private void continueExecute(String sponsor, String interactionResult) {

        // The same task id is reused, so the new executer shares the flags and progress of the
        // first one.
        String taskId = getTaskId();
        OpBatchExecuter executer = new OpBatchExecuter(taskId, getEntityNumber(), getOpKey(), getPKIds(), getOption(), getBatchSize());
        executer.setListSelectedRows(getListSelectedRows());
        OperateOption option = getOption().copy();
        // The option copy carries the sponsor variable with MessageBoxResult.Yes as text, which
        // answers the interaction as confirmed.
        option.setVariableValue(sponsor, interactionResult);
        executer.setInteractionOption(option);
        executeTask(executer);
    }

    /**
     * 完成后需要后置处理
     */
    private void complete() {

        /**
         * 我们将后台监听到的结果回填，传给list继续后续的处理。
         */
        String taskId = getTaskId();
        // A blank result only closes the form; otherwise the same operation runs again on the
        // parent with batchop_result and batchop_completed=true, so the list's operation receives
        // the background result.
        String result = OpBatchExecuter.getOperationResult(taskId);
        if (StringUtils.isNotBlank(result)) {
            OperateOption option = getOption();
            option.setVariableValue("batchop_result", result);
            /**
             * 标记批量操作已完结
             */
            option.setVariableValue("batchop_completed", String.valueOf(true));
            IFormView parentView = getParentView();
            parentView.invokeOperation(getOpKey(), option);
            getView().sendFormAction(parentView);
        }
        getView().close();
    }

    /**
     * 获取父视图
     */
    protected IFormView getParentView() {
        return getView().getParentView();
    }

    /**
     * 获取taskId
     */
    private String getTaskId() {
        return getPageCache().get(CACHEKEY_TASKID);
    }

    /**
     * 设置taskId
     */
    private void setTaskId(String taskId) {
        getPageCache().put(CACHEKEY_TASKID, taskId);
    }

    /**
     * 取得单据标识
     */
    private String getEntityNumber() {
        return (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
    }

    /**
     * 取得操作标识
     */
    private String getOpKey() {
        return (String) getView().getFormShowParameter().getCustomParam(OP_KEY);
    }

    /**
     * 取得操作名称
     */
    private String getOperateName() {
        return (String) getView().getFormShowParameter().getCustomParam(OP_NAME);
    }

    /**
     * 获取单据主键
     */
    private Set<Object> getPKIds() {

        // A LinkedHashSet keeps the selection order, widens Integer to Long and drops duplicates;
        // for example, [Integer 1, Long 1, "a"] gives {1L, "a"}.
        List<Object> ids = (List<Object>) getView().getFormShowParameter().getCustomParam(PK_IDS);

        Set<Object> set = new LinkedHashSet<>(16);
        for (Object id : ids) {
            if (id instanceof Integer) {
                set.add(((Integer) id).longValue());
            } else {
                set.add(id);
            }
        }
        return set;
    }

    /**
     * 获取列表的选中行，基于实体上下文操作时必要的数据
     */
    private ListSelectedRowCollection getListSelectedRows() {

        String str = (String) getView().getFormShowParameter().getCustomParam(LIST_SELECTED_ROWS);
        // A blank or missing param yields an empty collection instead of a parse.
        if (StringUtils.isBlank(str)) {
            return new ListSelectedRowCollection();
        }
        return SerializationUtils.fromJsonString(str, ListSelectedRowCollection.class);
    }

    /**
     * 根据表单参数构建操作选项
     */
    private OperateOption getOption() {

        // A fresh option is built on each call, so variables set on one returned instance never
        // reach another.
        OperateOption option = OperateOption.create();
        Map<String, String> vars = (Map<String, String>) getView().getFormShowParameter().getCustomParam(OPERATE_OPTION);
        if (vars != null) {
            for (Map.Entry<String, String> entry : vars.entrySet()) {
                option.setVariableValue(entry.getKey(), entry.getValue());
            }
        }
        // The permission entity id is written last and overrides any same-named variable taken
        // from the passed option variables.
        option.setVariableValue(PERMISSION_ENTITYID, (String) getView().getFormShowParameter().getCustomParam(PERMISSION_ENTITYID));
        return option;
    }

    /**
     * 获取批量提交数
     */
    private int getBatchSize() {
        return (int) getView().getFormShowParameter().getCustomParam(BATCH_SIZE);
    }

    /**
     * 设置提示
     */
    private void setProgressTip(String tip) {

        Label lblTip = getControl(KEY_LBLPROGRESS);
        lblTip.setText(tip);
    }
}
