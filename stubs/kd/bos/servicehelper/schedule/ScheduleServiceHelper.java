/*
 * dispatch returns the task id at once; the task runs on its own thread as the run-by user, and
 * any exception marks it FAILED.
 */
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;

/** Stand-in for the host platform's ScheduleServiceHelper: dispatch runs the job's task class in a thread and tracks its TaskInfo. */
public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(DBServiceHelper.genStringId());
        jobInfo.setTaskId(taskInfo.getId());
        tasks.put(taskInfo.getId(), taskInfo);
        RequestContext context = RequestContext.get();
        ThreadPools.executeOnce("schedule-" + jobInfo.getName(), () -> {
            RequestContext taskContext = RequestContext.copyAndSet(context);
            taskContext.setCurrUserId(jobInfo.getRunByUserId());
            try {
                AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).newInstance();
                task.setTaskInfo(taskInfo);
                task.execute(taskContext, jobInfo.getParams());
                taskInfo.setStatus("COMPLETED");
            } catch (Exception e) {
                taskInfo.setStatus("FAILED");
            }
        });
        return taskInfo.getId();
    }

    public static TaskInfo queryTask(String taskId) {
        return tasks.get(taskId);
    }
}
