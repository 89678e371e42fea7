/*
 * Handles clicks on a scheduled batch-operation task and its release. A click opens the progress
 * form while the task runs, or the result form once it has ended. Either form opens on the parent
 * view, or the main view when there is no parent, and receives the job's parameters plus the
 * scheduling task id as "schtaskid". Release clears the executor cache for an ended or missing
 * task; otherwise it requests cancellation and refuses.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class OpBatchTaskClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		super.click(e);

		// 根据任务状态打开进度条界面或执行结果界面
		TaskInfo taskInfo = this.queryTask();
		if (taskInfo == null) {
			return;
		}
		IFormView view = this.getParentView();
		if (view == null) {
			view = this.getMainView();
		}

		if (!taskInfo.isTaskEnd()) {
			// 打开还未结束的任务的进度条界面
			if (this.isExistProgressForm()) {
				return;
			}

			JobFormInfo jobFormInfo = this.getJobFormInfo();
			// Missing job info ends with a message on the main view instead of a form.
			if (view == null || jobFormInfo == null) {
				this.getMainView().showMessage(ResManager.loadKDString("启动导出任务的列表界面已关闭，无法再打开导出进度界面。", "OpBatchTaskClick_0",
						"bos-entity-business", new Object[0]));
				return;
			}

			// 打开进度条界面
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_opbatchprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The job parameters include opexecutortaskid, which the progress and result forms
			// read.
			showParameter.getCustomParams().putAll(jobFormInfo.getParams());
			showParameter.getCustomParams().put("schtaskid", taskInfo.getId());
			view.showForm(showParameter);
			// 保存显示进度界面的pageId
			this.setProgressPageId(showParameter.getPageId());

			// 页面刷新等动作发送到父界面
			this.getMainView().sendFormAction(view);
		} else {
			JobFormInfo jobFormInfo = this.getJobFormInfo();
			if (view == null || jobFormInfo == null) {
				this.getMainView().showMessage(ResManager.loadKDString("启动导出任务的列表界面已关闭，无法再打开执行结果界面。", "OpBatchTaskClick_1",
						"bos-entity-business", new Object[0]));
				return;
			}

			// 打开执行结果界面
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_opbatchresult");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getCustomParams().putAll(jobFormInfo.getParams());
			showParameter.getCustomParams().put("schtaskid", taskInfo.getId());

			view.showForm(showParameter);

			this.getMainView().sendFormAction(view);
		}
	}

	@Override
	public boolean release() {
		TaskInfo taskInfo = this.queryTask();
		JobFormInfo jobFormInfo = this.getJobFormInfo();
		// executorTaskId is null when there is no job info, and it is still passed on below in
		// that case.
		String executorTaskId = jobFormInfo == null ? null : (String) jobFormInfo.getParams().get("opexecutortaskid");

		// Returning true allows the release; false is returned while the task still runs, after
		// its executor has been told to cancel.
		if (taskInfo == null || taskInfo.isTaskEnd()) {
			// 任务不存在或已结束时清理缓存
			OpBatchExecuter.clearCache(executorTaskId);
		} else {
			// 当任务没有结束不释放，通知结束执行
			OpBatchExecuter.setCancel(executorTaskId, true);
			return false;
		}
		return true;
	}
}
