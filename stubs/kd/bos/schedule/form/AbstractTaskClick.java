package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** Stand-in for the host platform's AbstractTaskClick: handles a click on a task of the notice. */
public abstract class AbstractTaskClick {
    private ClickEventArgs args;
    private String progressPageId;

    public void click(ClickEventArgs e) {
        this.args = e;
    }

    /** Host side: the notice names the task before it asks for a release. */
    void setArgs(ClickEventArgs e) {
        this.args = e;
    }

    public boolean release() {
        return true;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(args.getTaskId());
    }

    public JobFormInfo getJobFormInfo() {
        return args.getJobFormInfo();
    }

    public IFormView getParentView() {
        return getJobFormInfo() == null ? null : SessionManager.getCurrent().getView(getJobFormInfo().getParentPageId());
    }

    public IFormView getMainView() {
        return args.getMainView();
    }

    public boolean isExistProgressForm() {
        return SessionManager.getCurrent().getView(progressPageId) != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
