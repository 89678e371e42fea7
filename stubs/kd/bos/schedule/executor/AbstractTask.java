package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

/** Stand-in for the host platform's AbstractTask: a task class the scheduler runs; it may report its progress. */
public abstract class AbstractTask {
    private TaskInfo taskInfo;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress) {
        taskInfo.setProgress(progress);
    }
}
