/*
 * Runs the audit operation on a bill's data entity. beforeInvokeOperation checks the auditop
 * intent lock and then the parent checks. callBillOperationService invokes the operation service
 * locally on the current entity. afterInvokeOperation either releases the mutex or re-requests a
 * "modify" lock. invokeNextOperation may chain into the form's single "new" operation based on
 * user options, and confirmCallBack handles refresh prompts. The MUTEX_* page-cache keys and the
 * source_operate_type custom parameter are shared state between these steps.
 */
package kd.bos.entity.operate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.OperateUtils;
import kd.bos.list.IListView;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * 审核操作处理类
 */
public class Audit extends DefaultEntityOperate implements IConfirmCallBack {

	private static final String AUDITOP = "auditop";

	@Override
	protected boolean needCheckDBDataVersion() {
		// Defaults to false when absent. A non-Boolean value is parsed from its string, so "TRUE"
		// enables the check while "1" does not.
		Object enable = getParameter().getOrDefault("checkFormDataVersion", false);
		return enable instanceof Boolean ? (Boolean) enable : Boolean.parseBoolean(enable.toString());
	}

	@Override
	protected OperationResult callBillOperationService() {
		// These options are set first so that getOption() carries them into the service call.
		setTempAttachmentOption();
		setModelTableOption();

		DynamicObject dataEntity = getView().getModel().getDataEntity(true);

		OperationServiceImpl operationService = new OperationServiceImpl();
		OperationResult opResult = operationService.localInvokeOperation(getOperateKey(),
				new DynamicObject[] { dataEntity }, getOption());

		// The follow-up steps run only when at least one primary key succeeded; a null or
		// all-failed result leaves the caches and list untouched.
		if (opResult != null && !opResult.getSuccessPkIds().isEmpty()) {
			clearAttsCache();
			updateOperationFields(opResult);
			notifyListViewChanged();
		}

		return opResult;
	}

	@Override
	protected void afterInvokeOperation(OperationResult opResult) {
		// 加锁操作成功后释放锁
		if (opResult == null || opResult.getSuccessPkIds().isEmpty()) {
			super.afterInvokeOperation(opResult);
			return;
		}
		IClientViewProxy service = getView().getService(IClientViewProxy.class);
		FormRoot rootControl = (FormRoot) getView().getRootControl();
		// When every field that requires a lock under AUDIT status passes this check, the current
		// lock is released. Otherwise a "modify" lock is ensured.
		if (MutexHelper.allFieldWithRequiredLock(service, rootControl.getItems(), BillOperationStatus.AUDIT,
				getView().getModel().getDataEntityType())) {
			MutexHelper.release(getView());// 发起语义锁并校验全字段的核心语义锁为空时，直接释放当前锁
		} else {
			IPageCache pageCache = getView().getPageCache();
			String mutexEntityKey = pageCache.get("MUTEX_ENTITY_KEY");
			String mutexOperationKey = pageCache.get("MUTEX_OPER_KEY");
			String mutexObjId = pageCache.get("MUTEX_OBJ_ID");
			// For example, with entity key and object id cached but operation key "audit",
			// "modify" is requested again; a blank id or entity key also triggers the request.
			if (StringUtils.isBlank(mutexObjId) || StringUtils.isBlank(mutexEntityKey)
					|| !StringUtils.equals("modify", mutexOperationKey)) {
				requestMutex("modify");
			}
		}
		// The parent runs on both lock paths, after the lock handling.
		super.afterInvokeOperation(opResult);
	}

	@Override
	protected void afterOperationClose(OperationResult result) {
		super.afterOperationClose(result);
		// The intent is released and re-applied only when intent locks are enabled; the fresh
		// StringBuilder is not read afterwards.
		if (MutexHelper.isOpenIntentLocks()) {
			MutexHelper.releaseAndApplyIntent(getView(), new StringBuilder());
		}
	}

	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		// With intent locks on, a missing auditop intent aborts before the parent checks run and
		// writes no log line.
		if (MutexHelper.isOpenIntentLocks() && !checkIntentExist(AUDITOP)) {
			return false;
		}
		if (!super.beforeInvokeOperation(result)) {
			getOperateLog().info(
					"Audit.beforeInvokeOperation：super.beforeInvokeOperation return false");
			return false;
		}
		return true;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// For the auditop callback, only a Yes answer refreshes. The save-validator callback is
		// turned into a closed-callback event carrying opType "refresh" and delegated to
		// SaveValidatorCloseCallBack.
		if (StringUtils.equals(e.getCallBackId(), AUDITOP)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				getView().invokeOperation("refresh");
			}
		} else if(StringUtils.equals(e.getCallBackId(), SaveValidatorCloseCallBack.REFRESHCALLBACKID)) {
			SaveValidatorCloseCallBack cb = new SaveValidatorCloseCallBack();
			Map<String, Object> data = new HashMap<>(1);
			data.put("opType", "refresh");
			ClosedCallBackEvent event = new ClosedCallBackEvent(getView(), SaveValidatorCloseCallBack.REFRESHCALLBACKID, data);
			event.setView(getView());
			cb.closedCallBack(event);
		}
	}

	@Override
	protected void invokeNextOperation(OperationResult opResult) {
		String nextOp = "";
		// List views skip user options, so nextOp stays empty and control falls to the parent.
		if (!(getView() instanceof IListView)) {
			// 获取操作选项的值
			DynamicObject opDyObj = ParameterHelper.getUserOption(RequestContext.get().getCurrUserId(),
					getEntityId());
			if (opDyObj != null) {
				// Each option must be present as a boolean, because the casts unbox the stored
				// values.
				boolean submitAndAudit = (boolean) opDyObj.get("submitandaudit");
				boolean submitAndNew = (boolean) opDyObj.get("submitandnew");
				boolean saveAndSubmit = (boolean) opDyObj.get("saveandsubmit");
				boolean saveAndNew = (boolean) opDyObj.get("saveandnew");
				Map<String, List<String>> allOperates = OperateUtils.getAllOperate(getEntityId());
				List<String> newOperate = allOperates.get("new");
				Object sourceOperateType = getView().getFormShowParameter().getCustomParam("source_operate_type");
				// For example, submitAndAudit and submitAndNew with source "submit" qualify
				// whatever the other flags are. The "new" operation is chosen only when exactly
				// one is defined; zero or several leave nextOp empty.
				if ((saveAndSubmit && submitAndNew && submitAndAudit && "save".equals(sourceOperateType))
						|| (submitAndAudit && submitAndNew && "submit".equals(sourceOperateType))
						|| (submitAndAudit && saveAndSubmit && saveAndNew && "save".equals(sourceOperateType))) {
					// 暂存-提交-审核-新增,提交-审核-新增，暂存-提交-新增-审核这三种情况下是先提交后审核的数据之后再新增
					if (newOperate != null && newOperate.size() == 1) {
						nextOp = newOperate.get(0);
					}
				}
			}
		}
		if (StringUtils.isNotBlank(nextOp)) {
			getView().invokeOperation(nextOp);
		} else {
			super.invokeNextOperation(opResult);
		}
		// The source type is cleared after every call on either branch, so a later audit does not
		// reuse the previous save or submit origin.
		getView().getFormShowParameter().setCustomParam("source_operate_type", null);
	}
}
