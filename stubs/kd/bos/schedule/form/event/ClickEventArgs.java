package kd.bos.schedule.form.event;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;

/** Stand-in for the host platform's ClickEventArgs: a click on a task of the notice, from the main page. */
public class ClickEventArgs {
    private final IFormView mainView;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public ClickEventArgs(IFormView mainView, JobFormInfo jobFormInfo, String taskId) {
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }
}
