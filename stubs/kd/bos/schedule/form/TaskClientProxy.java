package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/** Stand-in for the host platform's TaskClientProxy: the user's task notice: tasks added, their progress feedback, deletion, and clicks. */
public class TaskClientProxy {
    private static final Map<String, JobFormInfo> tasks = new ConcurrentHashMap<>();
    private static final Map<String, List<Map<String, Object>>> feedbacks = new ConcurrentHashMap<>();
    private static final Map<String, AbstractTaskClick> clicks = new ConcurrentHashMap<>();

    public static boolean isExistTask(String taskId) {
        return tasks.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        tasks.put(taskInfo.getId(), jobFormInfo);
        view.getService(IClientViewProxy.class).addAction("addTask", taskInfo.getId());
    }

    /** The task ended: the notice keeps the status and the actions to replay on the list. */
    public static void feedbackProgress(JobFormInfo jobFormInfo, TaskInfo taskInfo, List<Map<String, Object>> actions) {
        feedbacks.put(jobFormInfo.getJobInfo().getTaskId(), actions == null ? new ArrayList<>() : actions);
    }

    public static void delTask(IFormView view, String taskId) {
        tasks.remove(taskId);
        feedbacks.remove(taskId);
        clicks.remove(taskId);
        view.getService(IClientViewProxy.class).addAction("delTask", taskId);
    }

    /** Host side: the feedback the task sent, or null. */
    public static List<Map<String, Object>> getFeedback(String taskId) {
        return feedbacks.get(taskId);
    }

    /** Host side: the user clicks the task in the notice shown on the main page; the job's click class handles it. */
    public static AbstractTaskClick click(IFormView mainView, String taskId) throws ReflectiveOperationException {
        JobFormInfo jobFormInfo = tasks.get(taskId);
        AbstractTaskClick click = clicks.computeIfAbsent(taskId, k -> newClick(jobFormInfo));
        click.click(new ClickEventArgs(mainView, jobFormInfo, taskId));
        return click;
    }

    /** Host side: the user removes the task from the notice; it goes only when its click class releases it. */
    public static boolean release(IFormView mainView, String taskId) {
        JobFormInfo jobFormInfo = tasks.get(taskId);
        AbstractTaskClick click = clicks.computeIfAbsent(taskId, k -> newClick(jobFormInfo));
        click.setArgs(new ClickEventArgs(mainView, jobFormInfo, taskId));
        if (!click.release()) {
            return false;
        }
        delTask(mainView, taskId);
        return true;
    }

    private static AbstractTaskClick newClick(JobFormInfo jobFormInfo) {
        try {
            return (AbstractTaskClick) Class.forName(jobFormInfo.getClickClassName()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
