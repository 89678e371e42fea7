/*
 * Runs one operation on a background thread while a modal form shows a looping progress bar. The
 * first progress callback creates a task id, marks it unfinished in the progress cache, submits an
 * OpBigDataExecuter for the parent page, operation key and options, and keeps the id in the page
 * cache. Later callbacks poll the progress cache until the task is finished. On finish, an error
 * is shown on the parent view, or the operation's collected client actions are replayed on the
 * parent page, and the form closes. Closing is refused while the task is unfinished.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class OpBigDataExecutePlugin extends AbstractFormPlugin implements ProgresssListener {
	private static final String FORMID_OPBIGDATAEXECUTER = "bos_bigdataopexecuter";

	private static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";
	private static final String CUSTPARAM_OPKEY = "opkey";
	private static final String CUSTPARAM_OPERATEOPTION = "operateoption";
	private static final String KEY_PROGRESSBAR = "progressbarap";
	private static final String KEY_LBLPROGRESS = "lblprogress";
	private static final String CACHEKEY_TASKID = "taskid";
	private static final String CACHEKEY_PROGRESS = "progress";
	/**
	 * Static, so one pool, created with a size of 1, is shared by every instance of this plugin.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("OpBigDataExecuter", 1);
	/**
	 * Both fields are set to the private implementations below, which forward to the pool and to
	 * OperateProgressCache.
	 */
	private IThreadExecuer threadExecuer = new ThreadExecuerImpl();
	private ITaskProgress taskProgress = new TaskProgressImpl();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
		bar.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 启动前端进度条
		this.start();
	}

	@Override
	public void onProgress(ProgressEvent e) {
		// 判断任务是否还在执行
		String taskId = this.getTaskId();
		// A blank id means no task has been started for this page yet; caching the new id is what
		// keeps later callbacks from starting another.
		if (StringUtils.isBlank(taskId)) {
			// 首次进度回调时启动执行线程
			taskId = DBServiceHelper.genStringId();
			String parentPageId = this.getView().getFormShowParameter().getParentPageId();
			// The service app id comes from the parent page's show parameter, read through a view
			// obtained without its plugins.
			String appId = this.getView().getViewNoPlugin(parentPageId).getFormShowParameter().getServiceAppId();
			this.taskProgress.setFinished(taskId, false);
			OpBigDataExecuter executer = new OpBigDataExecuter(taskId, appId, parentPageId, this.getOpKey(),
					this.getOption());
			this.threadExecuer.executeThreadPool(executer);

			// 缓存任务id
			this.setTaskId(taskId);
			
			return;
		}

		boolean finished = this.taskProgress.isFinished(taskId);
		ProgressBar bar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
		if (finished) {
			this.complete();
			bar.stop();
		} else {
			// The bar shows no real progress: the cached counter steps by one per callback and
			// wraps. For example, 1 (from an empty cache) becomes 2, and 99 becomes 100, which is
			// reset to 1.
			int progress = this.getProgress();
			progress++;
			progress = progress >= 100 ? 1 : progress;
			this.setProgress(progress);
			String tip = this.taskProgress.getProgressTip(taskId);
			e.setProgress(progress);
			if (StringUtils.isNotBlank(tip)) {
				this.setProgressTip(tip);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String taskId = this.getTaskId();
		if (StringUtils.isBlank(taskId)) {
			return;
		}

		// A finished task's entry is cleared through OpBatchExecuter under the same id; nothing
		// happens when no task was ever started.
		boolean finished = this.taskProgress.isFinished(taskId);
		if (finished) {
			OpBatchExecuter.clearCache(taskId);
		} else {
			// 任务未结束时不允许关闭
			e.setCancel(true);
		}
	}

	private void start() {
		String entityNumber = this.getEntityNumber();
		// Without an "entitynumber" custom parameter the bar is not started and no tip is set.
		if (StringUtils.isBlank(entityNumber)) {
			return;
		}
		ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
		bar.start();

		this.setProgressTip(
				ResManager.loadKDString("当前操作可能会比较耗时，请耐心等候...", "OpBigDataExecutePlugin_3", "bos-entity-business", new Object[0]));
	}

	private void complete() {
		String taskId = this.getTaskId();
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();

		boolean error = this.taskProgress.isError(taskId);
		// An error falls back to a generic message when none was recorded, is shown on the parent
		// page's view, and then the form closes.
		if (error) {
			String errMsg = this.taskProgress.getErrorMsg(taskId);
			if (StringUtils.isBlank(errMsg)) {
				errMsg = ResManager.loadKDString("操作遇到了未知错误，中断执行！", "OpBigDataExecutePlugin_2", "bos-entity-business",
						new Object[0]);
			}
			IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
			parentView.showErrorNotification(errMsg);
			this.getView().sendFormAction(parentView);
			// 自动关闭
			this.getView().close();
		} else {
			// 无错，将操作产生的前端动作发送到父界面
			List<Object> opFormActions = this.taskProgress.getFormActions(taskId);
			// Actions go out as a sendDynamicFormAction client call whose single argument maps
			// pageId to the parent page and actions to the collected list; nothing is sent when
			// the list is empty.
			if (!opFormActions.isEmpty()) {
				Map<String, Object> arg = new HashMap<String, Object>();
				arg.put("pageId", parentPageId);
				arg.put("actions", opFormActions);

				List<Object> paras = new ArrayList<Object>();
				paras.add(arg);

				IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
				clientViewProxy.addAction("sendDynamicFormAction", paras);
			}
			// 自动关闭
			this.getView().close();
		}
	}

	private String getTaskId() {
		return this.getPageCache().get(CACHEKEY_TASKID);
	}

	private void setTaskId(String taskId) {
		this.getPageCache().put(CACHEKEY_TASKID, taskId);
	}

	private int getProgress() {
		String str = this.getPageCache().get(CACHEKEY_PROGRESS);
		if (StringUtils.isBlank(str)) {
			// An empty cache counts as 1, so the first value shown is 2.
			return 1;
		}
		return Integer.parseInt(str);
	}

	private void setProgress(int progress) {
		this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(progress));
	}

	private String getEntityNumber() {
		return (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNUMBER);
	}

	private String getOpKey() {
		return (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_OPKEY);
	}

	private OperateOption getOption() {
		OperateOption option = OperateOption.create();
		// 操作选项是JSON序列化的字符串
		String str = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_OPERATEOPTION);
		// A blank parameter yields an empty map; otherwise the JSON is read as a string map, and
		// each entry is copied into a fresh option.
		@SuppressWarnings("unchecked")
		Map<String, String> vars = StringUtils.isBlank(str) ? new HashMap<String, String>()
				: (Map<String, String>) SerializationUtils.fromJsonString(
						str, Map.class);

		if (vars != null) {
			for (Map.Entry<String, String> entry : vars.entrySet()) {
				option.setVariableValue(entry.getKey(), entry.getValue());
			}
		}

		return option;
	}

	private void setProgressTip(String tip) {
		Label lblTip = (Label) this.getControl(KEY_LBLPROGRESS);
		lblTip.setText(tip);
	}
	
	/**
	 * Submission hook whose default does nothing; ThreadExecuerImpl is the implementation this
	 * plugin uses.
	 */
	public interface IThreadExecuer {
		default void executeThreadPool(OpBigDataExecuter executer) {
			
		}
	}

	/**
	 * Progress reads and writes by task id; the defaults report unfinished and no error, return
	 * null text and actions, and store nothing.
	 */
	public interface ITaskProgress {
		default boolean isFinished(String taskId) {
			return false;
		}
		
		default void setFinished(String taskId, boolean finished) {
		}
		
		default String getProgressTip(String taskId) {
			return null;
		}
		
		default boolean isError(String taskId) {
			return false;
		}

		default String getErrorMsg(String taskId) {
			return null;
		}

		default List<Object> getFormActions(String taskId) {
			return null;
		}
	}
	
	/**
	 * Hands the executer to the shared static pool.
	 */
	private static class ThreadExecuerImpl implements IThreadExecuer {

		@Override
		public void executeThreadPool(OpBigDataExecuter executer) {
			threadPool.execute(executer);	
		}
		
	}

	/**
	 * Forwards every call to the static method of the same name on OperateProgressCache.
	 */
	private static class TaskProgressImpl implements ITaskProgress {

		@Override
		public boolean isFinished(String taskId) {
			return OperateProgressCache.isFinished(taskId);
		}

		@Override
		public void setFinished(String taskId, boolean finished) {
			OperateProgressCache.setFinished(taskId, finished);
		}
		
		@Override
		public String getProgressTip(String taskId) {
			return OperateProgressCache.getProgressTip(taskId);
		}

		@Override
		public boolean isError(String taskId) {
			return OperateProgressCache.isError(taskId);
		}
		
		@Override
		public String getErrorMsg(String taskId) {
			return OperateProgressCache.getErrorMsg(taskId);
		}

		@Override
		public List<Object> getFormActions(String taskId) {
			return OperateProgressCache.getFormActions(taskId);
		}

	}
}
