package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** Stand-in for the host platform's BackgroundTaskSubscriber: follows a dispatched task until it ends, then tells the notice. */
public class BackgroundTaskSubscriber implements Runnable {
    private final RequestContext context;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.context = context;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(context);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        while (taskInfo != null && !taskInfo.isTaskEnd()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (taskInfo != null && TaskClientProxy.isExistTask(taskId) && TaskClientProxy.getFeedback(taskId) == null) {
            TaskClientProxy.feedbackProgress(jobFormInfo, taskInfo, null);
        }
    }
}
