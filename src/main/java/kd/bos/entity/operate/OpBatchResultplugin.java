/*
 * Result form opened after a batch operation run by OpBatchExecuter, either from the progress form
 * or from the task list. On binding it hides its panels and picks a path from the executor state.
 * A completed result goes back to the list page, or to the parent view if the list page is gone,
 * and the form closes itself. An error shows the panels with the error message, and a missing
 * monitor record shows an expiry tip and closes. Closing always clears the executor cache and
 * deletes the scheduling task.
 */
package kd.bos.entity.operate;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;

public class OpBatchResultplugin extends AbstractFormPlugin {

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 关闭结果页面时，清理执行器缓存并删除调度任务

		String opTaskId = this.getOpBatchExecutorTaskId();
		JobFormInfo jobFormInfo = OpBatchExecuter.getMonitorJobFormInfo(opTaskId);
		String schTaskId;
		// Without a monitor record the scheduling task id comes from the "schtaskid" custom
		// parameter; with one it is taken from the record's job info. Both branches clear the
		// executor cache before the task is deleted.
		if (jobFormInfo == null) {
			// 先重置缓存，再删调度任务
			OpBatchExecuter.clearCache(opTaskId);
			schTaskId = (String) this.getView().getFormShowParameter().getCustomParam("schtaskid");
		} else {
			schTaskId = jobFormInfo.getJobInfo().getTaskId();
			OpBatchExecuter.clearCache(opTaskId);
		}

		TaskClientProxy.delTask(this.getView(), schTaskId);
	}

	@Override
	public void afterBindData(EventObject e) {
		String opTaskId = this.getOpBatchExecutorTaskId();
		boolean completed = OpBatchExecuter.isCompleted(opTaskId);
		boolean finished = OpBatchExecuter.isFinished(opTaskId);
		boolean isError = OpBatchExecuter.isError(opTaskId);
		// Only the error branch shows these panels again, so a task that is finished but not
		// completed leaves both panels hidden and the form open.
		this.getView().setVisible(false, "bodypanel", "btnpanel");

		if (completed) {
			// 列表页面已关闭时只提示，否则在列表页面上执行操作结果处理
			String listPageId = this.getListPageId();
			IFormView listView = SessionManager.getCurrent().getView(listPageId);

			String opResultStr = OpBatchExecuter.getOperationResult(opTaskId);
			// With the list page gone, the serialized OperationResult is rebuilt here and shown on
			// the parent view together with a tip.
			if (listView == null) {
				OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(
						opResultStr, OrmUtils.getDataEntityType(OperationResult.class));

				IFormView parentView = this.getView().getParentView();
				parentView.showTipNotification(ResManager.loadKDString("列表页面已关闭，返回结果可能不精准。",
						"OpBatchResultplugin_0", "bos-entity-business", new Object[0]));
				parentView.showOperationResult(operationResult);
				this.getView().sendFormAction(parentView);
			} else {
				// Re-invokes the operation named by "opkey" on the list page, passing the
				// serialized result in batchop_result and "true" in batchop_completed alongside
				// the original options.
				OperateOption option = this.getOption();
				option.setVariableValue("batchop_result", opResultStr);
				option.setVariableValue("batchop_completed", String.valueOf(true));

				listView.invokeOperation(this.getOperateKey(), option);
				// 页面刷新等动作发送到列表界面
				this.getView().sendFormAction(listView);
			}
			// Closing runs beforeClosed, which clears the cache and deletes the scheduling task.
			this.getView().close();
		} else if (!finished) {
			// 当任务失败时，显示失败原因
			if (isError) {
				// 获取错误信息
				this.getView().setVisible(true, "bodypanel", "btnpanel");
				Label label = (Label) getView().getControl("ftitle");
				label.setText(ResManager.loadKDString("失败", "OpBatchResultplugin_1", "bos-entity-business", new Object[0]));
				Html html=(Html)getView().getControl("fcontent");
				html.setConent(OpBatchExecuter.getErrorMessage(opTaskId));
			} else {
				JobFormInfo jobFormInfo = OpBatchExecuter.getMonitorJobFormInfo(opTaskId);
				// No monitor record and no error means the result can no longer be found, so the
				// parent gets a tip and this form closes.
				if (jobFormInfo == null) {
					IFormView parentView = this.getView().getParentView();
					parentView.showTipNotification(ResManager.loadKDString("任务已过期，未找到执行结果。", "OpBatchResultplugin_2",
							"bos-entity-business", new Object[0]));
					this.getView().sendFormAction(parentView);
					this.getView().close();
					return;
				}
			}
		}
	}

	private String getOpBatchExecutorTaskId() {
		return (String) this.getView().getFormShowParameter().getCustomParam("opexecutortaskid");
	}

	private String getListPageId() {
		return (String) this.getView().getFormShowParameter().getCustomParam("listpageid");
	}

	private String getOperateKey() {
		return (String) this.getView().getFormShowParameter().getCustomParam("opkey");
	}

	/**
	 * Rebuilds the options from the "operateoption" custom parameter, read here as a map of
	 * strings, then sets permissionentityid from the custom parameter of that name, overwriting
	 * any value the map supplied.
	 */
	private OperateOption getOption() {
		// 操作选项以Map形式存放在自定义参数中
		Map<String, String> vars = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam("operateoption");
		OperateOption option = OperateOption.create();
		if (vars != null) {
			for (Map.Entry<String, String> entry : vars.entrySet()) {
				option.setVariableValue(entry.getKey(), entry.getValue());
			}
		}
		// 权限实体
		option.setVariableValue("permissionentityid", this.getPermEntityId());
		return option;
	}

	private String getPermEntityId() {
		return (String) this.getView().getFormShowParameter()
				.getCustomParam("permissionentityid");
	}
}
