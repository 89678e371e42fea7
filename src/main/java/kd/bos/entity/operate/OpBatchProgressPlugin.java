/*
 * Shows a modal progress form for a batch operation that OpBatchExecuter runs under the id held in
 * the "opexecutortaskid" custom parameter. Each progress-bar callback polls the executor. While
 * the task runs, the bar shows its progress capped at 99 and a stall check runs against the page
 * cache. Once the task is completed, finished or in error, the bar stops and the result form takes
 * over. The canClose flag decides what closing means: after the background button or the handoff
 * to the result form the task keeps running, while any other close, including the cancel button,
 * marks the executor task as cancelled.
 */
package kd.bos.entity.operate;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.form.TaskClientProxy;

public class OpBatchProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
	private static final String KEY_PROGRESSBAR = "progressbarap";
	private static final String KEY_LBLPROGRESS = "lblprogress";
	private static final String BTN_CANCELOP = "cancelop";
	private static final String BTN_TOBACKGROUND = "tobackground";
	private static final String CACHEKEY_LASTPROGRESS = "lastprogress";
	private static final String CACHEKEY_PROGRESS_LASTUPDATETIME = "lastupdatetime";

	/**
	 * Stays false until the user sends the task to the background or the result form is opened;
	 * while it is false, beforeClosed asks the executor to cancel.
	 */
	private boolean canClose = false;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
		bar.addProgressListener(this);
		this.addClickListeners(BTN_CANCELOP, BTN_TOBACKGROUND);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getOpBatchExecutorTaskId();

		ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
		bar.start();
		this.setProgressTip(
				ResManager.loadKDString("正在读取任务进度，请稍候。", "OpBatchProgressPlugin_0", "bos-entity-business", new Object[0]));
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		String taskId = this.getOpBatchExecutorTaskId();
		// With no executor entry there is nothing left to poll, so the page shows a tip and
		// deletes the scheduling task named by the "schtaskid" custom parameter; the bar is not
		// stopped here.
		if (!OpBatchExecuter.isTaskStarted(taskId)) { // 平台将缓存重置之后，判断任务不存在
			// 任务进度已不存在时，提示关闭页面并删除调度任务
			this.setProgressTip(ResManager.loadKDString("任务进度已被其它页面释放，请关闭当前页面。", "OpBatchProgressPlugin_2",
					"bos-entity-business", new Object[0]));
			TaskClientProxy.delTask(getView(), (String) getView().getFormShowParameter().getCustomParam("schtaskid"));
			return;
		}

		boolean timeout = false;
		boolean completed = OpBatchExecuter.isCompleted(taskId);
		boolean finished = OpBatchExecuter.isFinished(taskId);
		boolean isError = OpBatchExecuter.isError(taskId);

		ProgressBar bar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
		// Any of the three end states hands over to the result form, and this is the only place
		// the bar is set to 100.
		if (completed || isError || finished) {
			bar.stop();
			this.showResultPage();
			evt.setProgress(100);
		} else {
			// 进度限制最大99%，当任务结束时再置为100%
			int progress = OpBatchExecuter.getProgress(taskId);
			// For example, a reported 100 is shown as 99, so the bar can only reach 100 through
			// the end-state branch above.
			progress = progress >= 100 ? 99 : progress;
			evt.setProgress(progress);
			// Only the running branch can time out; the end-state branch leaves timeout false.
			timeout = this.checkResponseTimeout(progress);
		}

		if (timeout) {
			this.setProgressTip(ResManager.loadKDString("任务进度长时间没有进展，请前往调度运行日志查看。", "OpBatchProgressPlugin_1",
					"bos-entity-business", new Object[0]));
		} else {
			// 显示任务的进度提示
			String tip = OpBatchExecuter.getProgressTip(taskId);
			// A blank tip keeps the label's previous text.
			if (StringUtils.isNotBlank(tip)) {
				this.setProgressTip(tip);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		if (evt.getSource() instanceof Button) {
			Button btn = (Button) evt.getSource();
			switch (btn.getKey()) {
			// There is no break here: after setting canClose this case falls through to close the
			// view, so both buttons close the form and only tobackground avoids cancelling the
			// executor.
			case BTN_TOBACKGROUND:
				this.canClose = true;
			case BTN_CANCELOP:
				this.getView().close();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The close itself is never cancelled here; the flag only decides whether the executor is
		// told to cancel.
		if (this.canClose) {
			return;
		}
		// 通知执行器
		OpBatchExecuter.setCancel(this.getOpBatchExecutorTaskId(), true);
	}

	private void showResultPage() {
		// 打开执行结果界面
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_opbatchresult");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Copying every custom parameter passes opexecutortaskid and schtaskid on to the result
		// form, which reads them to fetch the result and delete the scheduling task.
		showParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
		// Set before the close below so that beforeClosed does not cancel a task that has already
		// ended.
		this.canClose = true;

		IFormView parentView = this.getView().getParentView();
		parentView.showForm(showParameter);

		// 页面刷新等动作发送到父界面
		this.getView().sendFormAction(parentView);
		// 关闭和通知由ResultPage处理
		this.getView().close();
	}

	private void setProgressTip(String tip) {
		Label lblTip = (Label) this.getControl(KEY_LBLPROGRESS);
		lblTip.setText(tip);
	}

	private String getOpBatchExecutorTaskId() {
		return (String) this.getView().getFormShowParameter().getCustomParam("opexecutortaskid");
	}

	/**
	 * Returns true when the same progress value has been seen for more than 30 minutes. Across
	 * callbacks it tracks the last value under "lastprogress" and the time of its last change
	 * under "lastupdatetime" in the page cache. Example: progress 40 first seen at 10000 ms stores
	 * that time; if 40 is still reported at 1810001 ms, the gap of 1800001 exceeds 1800000 and the
	 * result is true.
	 */
	private boolean checkResponseTimeout(int currentProgress) {
		// 超时控制（当任务进度超过30分钟没有变化，可认为调度任务阻塞或工作线程执行的命令出现未知异常卡住）
		String oldProgress = this.getView().getPageCache().get(CACHEKEY_LASTPROGRESS);
		boolean timeout = false;
		if (String.valueOf(currentProgress).equals(oldProgress)) {
			// 进度没有变化，需要判断时间超时
			String lastTimeStr = this.getView().getPageCache().get(CACHEKEY_PROGRESS_LASTUPDATETIME);
			long lastTime = 0;
			if (StringUtils.isBlank(lastTimeStr)) {
				// No change time has been recorded yet, so now is used and this call cannot time
				// out.
				lastTime = System.currentTimeMillis();
			} else {
				lastTime = Long.parseLong(lastTimeStr);
			}

			timeout = System.currentTimeMillis() - lastTime > 30 * 60 * 1000;
		} else {
			// 记录上一次进度发生变化的时间
			this.getView().getPageCache().put(CACHEKEY_PROGRESS_LASTUPDATETIME,
					String.valueOf(System.currentTimeMillis()));
		}
		// Stored on every call so the next call compares against this one.
		this.getView().getPageCache().put(CACHEKEY_LASTPROGRESS, String.valueOf(currentProgress));
		return timeout;
	}
}
