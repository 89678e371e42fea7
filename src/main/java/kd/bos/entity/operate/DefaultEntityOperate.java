/*
 * Runs a form or list operation through the operation service and carries its outcome back into
 * the page. callEntityOperate copies page-cached parameters and view context into the operate
 * option. With remote invocation it sends the list's selected keys to the service; otherwise
 * invokeBillOperation runs the service locally on the bill shown in the view, then reloads the
 * changed fields from the database and redraws their controls, entry grids, attachment panels and
 * flex edits. Option variables hold the state shared across steps: batch flags, workflow flags and
 * the result's custom data are written and read there, and the page cache hands operation keys to
 * workflow callbacks. afterOperationClose then handles interactions, shows success or merged
 * uniqueness messages and may close the view.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.TableModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.entity.wf.WfAssignNextPersonCloseCallBack;
import kd.bos.entity.wf.WfSensitiveCloseCallBack;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.flex.FlexService;
import kd.bos.form.AbstractFormView;
import kd.bos.form.BinderMap;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ControlTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.flex.FlexEditData;
import kd.bos.form.operate.DuplicateSubmitHelper;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.ICombinOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.interaction.InteractionHandler;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.bill.BillView;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.service.operation.validate.DataVersionChangeValidator;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.api.IWorkflowService;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体操作默认实现。<br/>
 * 通过{@link #callEntityOperate()}在远程或本地调用操作服务，操作完成后同步数据、刷新视图并提示操作结果。
 */
@SdkPublic
public class DefaultEntityOperate extends EntityOperate {

	/**
	 * 资源标识。
	 */
	protected static final String BOS_ENTITY_BUSINESS = "bos-entity-business";

	/**
	 * 常量，跟踪标识。
	 */
	private static final String SPAN_TYPE_OPERATE = "operate";

	/**
	 * Property key looked up on the entity's bill parameter object in getBatchSize. It is only
	 * used when the parameter's type declares this property and its value is non-null.
	 */
	private static final String BILLPARAM_OPBATCHCOUNT = "opbatchcount";

	/**
	 * 操作成功消息
	 */
	private LocaleString successMsg;

	/**
	 * 刷新字段集合
	 */
	private List<Map<String, Object>> refreshFields = new ArrayList<Map<String, Object>>();

	/**
	 * 操作字段集合.
	 */
	private Set<String> opFields = null;

	/**
	 * 实体类型与字段映射集合。其中Map的key为实体类型，Value为该实体下的字段标识集合。
	 */
	private Map<IDataEntityType, Set<String>> opEntityFields = null;

	/**
	 * Lazy cache for isAllUserApp. Null means not yet computed; once set, the value is kept for
	 * the life of this operate object.
	 */
	private Boolean allUserApp = null;

	/**
	 * The constant logger.
	 */
	private static Log logger = LogFactory.getLog(DefaultEntityOperate.class);

	/**
	 * 初始化方法。DefaultEntityOperate会用opMeta初始化对象的成员变量。目前包括：<br/>
	 * {@code refreshFields} - 刷新字段集合 <br/>
	 * {@code successMsg}  - 操作成功消息
	 * @param opMeta - 要初始化的实体操作元数据。
	 */
	@Override
	public void initialize(Map<String, Object> opMeta) {
		// The base class reads its metadata first; this class then reads its own two keys from the
		// same map.
		super.initialize(opMeta);
		// Entries are appended to the existing list rather than replacing it, so the list keeps
		// whatever it already held.
		Object object = opMeta.get("refreshFields");
		if (object != null) {
			// Each element is expected to be a map with an "id" entry holding a field or control
			// key, which getOperationFields reads as a String.
			@SuppressWarnings("unchecked") List<Map<String, Object>> fields = (List<Map<String, Object>>) object;
			refreshFields.addAll(fields);
		}
		// successMsg may stay null when the metadata has no such entry; getShowSuccessMsg then
		// falls back to a generic message built from the operation name.
		successMsg = LocaleFromOpMeta(opMeta, "successMsg");
	}


    /**
	 * 获取操作成功消息。
	 * @return the SuccessMsg
	 */
	public LocaleString getSuccessMsg() {
		return successMsg;
	}


	/**
	 * 获取刷新字段集合。
	 * @return the RefreshFields
	 */
	public List<Map<String, Object>> getRefreshFields() {
		// Returns the live list, so changes made by a caller take effect only if they happen
		// before getOperationFields first builds and caches its set.
		return refreshFields;
	}


	/**
	 * 获取要刷新的字段本地集合。
	 * @return
	 */
	protected Set<String> getOperationFields() {
		// Computed once and cached; later changes to refreshFields or to the operation parameters
		// are not picked up by this instance.
		if (opFields != null) { return opFields; }

		opFields = new HashSet<String>();
		// Only refresh-field ids that have a control on the current view are kept. For example,
		// with ids "a" and "b" and only "a" present as a control, the set starts as {a}.
		for (Map<String, Object> field : refreshFields) {
			if (getView().getControl((String) field.get("id")) != null) {
				opFields.add((String) field.get("id"));
			}
		}

		// The operation parameters may name a status property and the status value this operation
		// moves the bill to; both are optional.
		String statusPropName = (String) getParameter().get("statusProp");
		String statusValue = (String) getParameter().get("value");
		// When a status property is configured, the status field itself is refreshed, plus the
		// operator and operation-date fields of the matching status item and the modify-time
		// field.
		if (StringUtils.isNotBlank(statusPropName)) {
			opFields.add(statusPropName);

			MainEntityType mainEntityType = getView().getModel().getDataEntityType();
			IDataEntityProperty prop = mainEntityType.findProperty(statusPropName);
			// Only a BillStatusProp carries status items; for any other property type just the
			// status field and the modify-time field are added.
			if (prop instanceof BillStatusProp) {
				BillStatusProp statusProp = (BillStatusProp) prop;
				if (StringUtils.isNotBlank(statusValue)) {
					BillStatusProp.StatusItemPro statusItem = statusProp.getStatusItem(statusValue);
					if (statusItem != null) {
						// Blank keys are skipped so that no empty field key enters the set.
						if (StringUtils.isNotBlank(statusItem.getOperationerKey())) {
							opFields.add(statusItem.getOperationerKey());
						}
						if (StringUtils.isNotBlank(statusItem.getOperationDateKey())) {
							opFields.add(statusItem.getOperationDateKey());
						}
					}
				}
			}
			// 修改时间字段也需要刷新
			if(mainEntityType.getModifyTimeProperty() != null) {
				// This addition sits inside the status-property branch, so an operation without
				// statusProp does not add the modify-time field here.
				opFields.add(mainEntityType.getModifyTimeProperty().getName());
			}
		}

		// The joined field list is only built when operate logging is switched on.
		if (getOperateLog().isWriteLog()) {
			getOperateLog().info(String.format("getOperationFields: %s", StringUtils.join(opFields.toArray(), ",")));
		}
		return opFields;
	}


	/**
	 * 获取要刷新的实体字段集合。
	 * @return
	 */
	protected Map<IDataEntityType, Set<String>> getOperationEntityFields() {
		// Cached like opFields; because the Save reload below lives inside the first call, it
		// happens at most once per instance.
		if (opEntityFields != null) { return opEntityFields; }

		opEntityFields = new HashMap<IDataEntityType, Set<String>>();
		Set<String> refreshFldKeys = getOperationFields();
		// No refresh fields gives an empty map; updateOperationFields then redraws no fields or
		// grids, only attachment panels and flex edits.
		if (refreshFldKeys.isEmpty()) {
			return opEntityFields;
		}

		// 保存操作先从数据库同步刷新字段
		if (this instanceof Save && getView().getModel() instanceof IBillModel) {
			IBillModel model = ((IBillModel) getView().getModel());
			// beginInit and endInit bracket the reload on the data entity so the values pulled
			// from the database are applied as initialization rather than as edits.
			model.getDataEntity().beginInit();
			model.syncDataFromDB(refreshFldKeys);
			model.getDataEntity().endInit();
			// Cleared after the reload so values read from the database do not leave the model
			// flagged as changed.
			getView().getModel().setDataChanged(false);
		}

		MainEntityType mainType = getView().getModel().getDataEntityType();
		// Each key is resolved against the main entity type first; if that fails, through the
		// property of the FieldEdit control bound to that key. Keys resolvable neither way are
		// skipped and never redrawn.
		for (String key : refreshFldKeys) {
			IDataEntityProperty property = mainType.findProperty(key);
			if (property == null) {
				Control control = getView().getControl(key);
				if (!(control instanceof FieldEdit)) {
					continue;
				}
				property = ((FieldEdit) control).getProperty();
				if (property == null) {
					continue;
				}
			}

			// Keys are grouped by the entity type that owns the property, so a head field and an
			// entry field end up under two different map keys, and a second field of the same
			// entry joins the existing set.
			if (!opEntityFields.containsKey(property.getParent())) {
				opEntityFields.put(property.getParent(), new HashSet<String>());
			}
			opEntityFields.get(property.getParent()).add(key);
		}

		return opEntityFields;
	}

	/**
	 * Gets operate ids.
	 *
	 * @return 获取要执行操作的主键值集合。默认实现直接获取列表中选中的主键集合。
	 */
	protected Set<Object> getOperateIds() {
		// A LinkedHashSet keeps the selection order and drops duplicate keys; selected rows with
		// keys 5, 3, 5 give [5, 3].
		Set<Object> ids = new LinkedHashSet<Object>();
		ListSelectedRowCollection listSelectedRowCollection = getListSelectedData();
		// An empty set means nothing is selected; callBillOperationService then falls back to the
		// current bill's own primary key.
		if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
			return ids;
		}

		for (ListSelectedRow listSelectedRowValue : listSelectedRowCollection) {
			ids.add(listSelectedRowValue.getPrimaryKeyValue());
		}

		return ids;
	}


	/**
	 * 是否获取需要判断数据是否已更改的主键集合。
	 * @return
	 */
	@Deprecated
    protected boolean isNeedCheckChanged() {
		// Always false here; subclasses may override it.
		return false;
	}

	/**
	 * 当前应用是否为全员应用
	 *
	 * @return
	 */
	protected Boolean isAllUserApp() {
		// Computed on first call: a blank app id, or an app id with no entry in the app metadata
		// cache, gives false; otherwise the app's own flag is used.
		if (allUserApp == null) {
			String appId = getView().getFormShowParameter().getAppId();
			if (StringUtils.isBlank(appId)) {
				allUserApp = false;
			} else {
				AppInfo app = AppMetadataCache.getAppInfo(appId);
				if (app != null) {
					allUserApp = app.isAllUserApp();
				} else {
					allUserApp = Boolean.FALSE;
				}
			}
		}
		return allUserApp;
	}

	/**
	 * 在调用后台逻辑功能前调用。默认实现可满足一般需求。
	 * @param result - 操作结果对象。
	 * @return
	 */
	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		// The base checks run first; if they fail, the version check and batch splitting are not
		// reached.
		if (!super.beforeInvokeOperation(result)) {
			getOperateLog().info("DefaultEntityOperate.beforeInvokeOperation：super.beforeInvokeOperation return false");
			return false;
		}

        //校验数据库中的数据版本
        if (needCheckDBDataVersion() && !checkDBDataVersion()) {
            // A stale database version ends the operation here; checkDBDataVersion has already
            // shown the refresh prompt to the user.
            getOperateLog().info("DefaultEntityOperate.beforeInvokeOperation：super.beforeInvokeOperation return false");
            return false;
        }

		//设置当前业务相关上下文
		getOption().setVariableValue("appnumber", getView().getFormShowParameter().getAppId());

		// After a batch run completes the option carries the completed flag, so the operation is
		// not split a second time and callEntityOperate returns the stored batch result instead.
		boolean batchFinish = isBatchFinish();

		if (!batchFinish && needSplitBatch()){
			getOperateLog().info("DefaultEntityOperate.beforeInvokeOperation: needSplitBatch");
			// Hands the operation to the batch execution form, which runs it in parts; returning
			// false stops the normal single call.
			OpBatchExecutePlugin.showOpBatchForm(this);
			return false;
		}

		//设置锁运行时超时时间
		long maxLockTime = Long.getLong("mutex.maxsessiontimeout_s", 600L);
		getOption().setVariableValue("autoclearlostlock", "true");
		getOption().setVariableValue("maxlocktime_s", Long.toString(maxLockTime));

		getOperateLog().info("DefaultEntityOperate.beforeInvokeOperation：return true");
		return true;
	}

	/**
	 * 检查列表态的操作权限。<br/>
	 * 需要选择数据时，先校验功能权限和数据规则，数据权限留到操作服务中校验；否则使用父类的默认实现。
	 *
	 * @param mainEntityType - 业务对象数据实体类。
	 * @param result         - 操作结果对象。
	 * @return the int
	 * @see EntityOperate#checkRightInListForm(MainEntityType, OperationResult)
	 */
	@Override
	protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
		// Without the need for selected data, the base class's list permission check applies
		// unchanged.
		if (!needSelectData()) {
			getOperateLog().info("DefaultEntityOperate.checkRightInListForm: needSelectData");
			return super.checkRightInListForm(mainEntityType, result);
		}

		// Function permission is checked first; a failed result ends the method with 0, while
		// passing all checks returns 1.
		doPermission(result, getPermissionItemId(), 0L);
		if (!result.isSuccess()) {
			getOperateLog().info("DefaultEntityOperate.checkRightInListForm: no right, return");
			return 0;
		}

		// Plugins may cancel here through the data-rule event; the cancellation shows up as a
		// failed result.
		doDataRuleCheckInList(result);
		if (!result.isSuccess()) {
			getOperateLog().info("DefaultEntityOperate.checkRightInListForm: no right, return");
			return 0;
		}

		// The ishasright variable is dropped and the business app id is passed, so data permission
		// for the selected rows is decided inside the operation service.
		getOption().removeVariable("ishasright");
		getOption().setVariableValue("currbizappid", ShowFormHelper.getBizAppId(getView().getFormShowParameter()));
		getOperateLog().info("DefaultEntityOperate.checkRightInListForm: need check data right in operation mservice, pass");
		return 1;
	}

	/**
	 * 列表中选中数据的数据规则校验，允许插件取消操作或跳过数据权限校验。
	 *
	 * @param result the result
	 */
	private void doDataRuleCheckInList(OperationResult result) {
		//启用旧的数据规则模型时不校验
		if (hasEnableOldDataRule() || getListSelectedData().isEmpty()) {
			// No plugin event is raised when the old data-rule model is active or the list
			// selection is empty.
			return;
		}

		final FormViewPluginProxy formViewPluginProxy = getView().getService(FormViewPluginProxy.class);
		final BeforeDoCheckDataPermissionArgs checkArgs = new BeforeDoCheckDataPermissionArgs(this);
		checkArgs.setListSelectedData(getListSelectedData());
		// Plugins receive the selected rows and may cancel or ask to skip the data permission
		// check; the two flags are handled independently, so a cancelled check can still set the
		// skip flag.
		formViewPluginProxy.fireBeforeCheckDataPermission(checkArgs);

		if (checkArgs.isCancel()) {
			ValidateResult validateResult = new ValidateResult();
			// A cancellation becomes a validation error carrying the plugin's message, grouped
			// under "permission", which makes the result fail and checkRightInListForm return 0.
			ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "", checkArgs.getCancelMessage(), ErrorLevel.Error);
			validateResult.addErrorInfo(info);
			result.setSuccess(false);
			result.getValidateResult().addValidateError("permission", validateResult);
		}

		if (checkArgs.isSkipCheckDataPermission()) {
			// The flag is written directly into the option variables map, where the operation
			// service can read it.
			getOption().getVariables().put("skipCheckDataPermission", "true");
		}
	}

	private static boolean hasEnableOldDataRule() {
		// Reads the switch record with the fixed key 1 through the business data cache.
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("perm_olddataruleenable");
		Map<Object, DynamicObject> rets = BusinessDataReader.loadFromCache(new Object[]{1L}, type);
		DynamicObject dObj = rets.get(1L);
		// A missing switch record is treated as the old model being enabled, so the list data-rule
		// check is skipped.
		if (dObj == null) {
			return true;
		}
		return dObj.getBoolean("enable_olddatarule");
	}

	/**
	 * 执行实体操作。<br/>
	 * 分批执行已完成时直接返回分批结果；否则远程或本地调用操作服务，并处理工作流敏感字段和指定参与人的交互。
	 * @return OperationResult 操作结果对象。
	 */
	public OperationResult callEntityOperate() {

		getOperateLog().info("DefaultEntityOperate.callEntityOperate: begin");

		//设置自定义参数到Option
		Map<String, String> customParams=new HashMap<>();
		// Custom data-rule parameters cached on the page as a JSON map are copied into option
		// variables so they travel with the operation call.
		String customParamStr = getView().getPageCache().get("datarule_customparams");
		if (StringUtils.isNotBlank(customParamStr)) {
			customParams = SerializationUtils.fromJsonString(customParamStr, Map.class);
		}
		if(!customParams.isEmpty()) {
			for(Map.Entry<String,String> entry:customParams.entrySet()) {
				getOption().setVariableValue(entry.getKey(), entry.getValue());
			}
		}

		// After a batch run, the combined result is stored serialized under batchop_result and is
		// rebuilt here rather than calling the service again.
		boolean batchFinish = isBatchFinish();
		if (batchFinish){
			getOperateLog().info("DefaultEntityOperate.callEntityOperate: batchFinish");
			String resultString = getOption().getVariableValue("batchop_result", "");

			return (OperationResult) DataEntitySerializer.deSerializerFromString(resultString, OrmUtils.getDataEntityType(OperationResult.class));
		}

		// The permission entity id is passed only when one is set.
		if (StringUtils.isNotBlank(getPermissionEntityId())) {
			getOption().setVariableValue("permissionentityid", getPermissionEntityId());
		}

        // The model type and the display scene are stored in the option for the workflow side; the
        // scene also decides between the PC and mobile sensitive-field pages below.
        String modelTypeForWf = getView().getFormShowParameter().getFormConfig().getModelType();
        getOption().setVariableValue("modeltypeforwf", modelTypeForWf);
        String modelType = getView().getFormShowParameter().getFormConfig().getModelType();
        String scene = getScene(getView());
		getOption().setVariableValue("showscene", scene);

		OperationResult operationResult;
		IWorkflowService workFlowService = ServiceFactory.getService(IWorkflowService.class);
		// The remote path sends the ids selected in the list; the local path works on the bill
		// held by the view.
		if (isRemoteInvoke()) {
			// 默认调用后台执行业务。
			Object[] ids = getOperateIds().toArray();
			if (getOperateLog().isWriteLog()) {
				// The log shows at most three ids and then the total; five ids log as "a,b,c...
				// total 5", while two ids are simply joined.
				String info = String.format("DefaultEntityOperate.callEntityOperate: call OperationServiceHelper.executeOperate(%s, %s, [%s], option)",
                        getOperateKey(), getEntityId(), (ids.length < 3) ? StringUtils.join(ids, ",") : (ids[0] + "," + ids[1] + "," + ids[2] + "... total " + String.valueOf(ids.length)));
				getOperateLog().info(info);
			}

			operationResult = remoteInvokeOperation(ids);
			getOperateLog().info("DefaultEntityOperate.callEntityOperate: OperationServiceHelper.executeOperate() return");
		} else {
			getOperateLog().info("DefaultEntityOperate.callEntityOperate: call invokeBillOperation()");
			operationResult = invokeBillOperation();
		}

        //将操作结果中的自定义数据写入操作选项
		Map<String, String> opResultMap = operationResult.getCustomData();
        logger.info("callEntityOperate operationResult.getCustomData():"+opResultMap);
        if (null != opResultMap && !opResultMap.isEmpty()) {
            for (Map.Entry<String, String> item: opResultMap.entrySet()) {
				getOption().setVariableValue(item.getKey(), item.getValue());
			}
        }
		logger.info("callEntityOperate getOption().getVariables():"+getOption().getVariables());
        // WfSensitiveCallBackFlag marks a rerun started from the sensitive-field callback; on such
        // a rerun the sensitive-field page is not opened again.
        Object callBackFlag = getOption().getVariables().get("WfSensitiveCallBackFlag");
        boolean isCallBack = Boolean.parseBoolean(callBackFlag == null ? "false" :callBackFlag.toString());
        // When the sensitive-field page is opened, the service's result is discarded and a failed
        // result flagged as needing workflow assignees is returned instead.
        if (!isCallBack && "true".equals(getOption().getVariables().get("openSensitiveFieldPage"))) {
            openSensitiveFieldPage(scene);
			OperationResult result = new OperationResult();
			result.setSuccess(false);
			result.setNeedWfAssignPersons(true);
			return  result;
        }
        // The assignee dialog opens only when the service failed asking for assignees,
        // wfAssignCallbackFlag does not parse as true, and a non-empty process definition id is
        // present.
        if (operationResult != null && !operationResult.isSuccess() && operationResult.isNeedWfAssignPersons() && !Boolean.parseBoolean(getOption().getVariables().get("wfAssignCallbackFlag"))) {
            String val = getOption().getVariables().get("procdefid");
            if (val != null && val.length() > 0) {
                DynamicObject dataEntity = getView().getModel().getDataEntity();
                //列表页面场景特殊点、取第一笔数据设置到dataEntity
                if (("mobileform".equalsIgnoreCase(modelType) || "list".equalsIgnoreCase(modelType)) && getListSelectedData() != null && getListSelectedData().size() > 0 && getListSelectedData().get(0) != null) {
                    Object pk = getListSelectedData().get(0).getPrimaryKeyValue();
                    DynamicObjectType type = EntityMetadataCache.getDataEntityType(getEntityId());
                    dataEntity = BusinessDataReader.loadSingle(pk, type);
                }
                // Records this page id so the assignee dialog's callback can find the page that
                // started the operation.
                getOption().setVariableValue("parentPageId", getPageId());
                FormShowParameter para = workFlowService.getAllowPersonParameter(getOption().getVariables(), dataEntity, new CloseCallBack(WfAssignNextPersonCloseCallBack.class.getName(), "wfAssignNextAllowPerson"), scene);
                if (para != null) {
                    getView().showForm(para);
                    // The operation key (the original key for a combined operation), all option
                    // variables as JSON and the task definition key are cached for
                    // WfAssignNextPersonCloseCallBack to rerun the operation.
                    String opKey = this instanceof ICombinOperate ? ((ICombinOperate) this).getOriOperateKey() : getOperateKey();
                    IPageCache cache = getView().getService(IPageCache.class);
					cache.put("operateKey", opKey);
					Map<String, String> optionVariables = getOption().getVariables();
					if (optionVariables != null) {
						cache.put("optionVariables", SerializationUtils.toJsonString(optionVariables));
					}
					Object taskdefinitionkey = para.getCustomParam("taskdefinitionkey");
					// A missing task definition key is stored as an empty string, so the cache
					// entry is always written.
					cache.put("taskdefinitionkey", null != taskdefinitionkey ? taskdefinitionkey.toString() : "");
                }
            }
        }
		getOperateLog().info("DefaultEntityOperate.callEntityOperate: retrun");
		return operationResult;
	}

    protected OperationResult remoteInvokeOperation(Object[] ids) {
		// Passes the operate key, entity id, ids and the current option to the operation service
		// helper and returns its result unchanged.
		return OperationServiceHelper.executeOperate(getOperateKey(), getEntityId(), ids, getOption());
	}

	protected OperationResult localInvokeOperation(Set<Object> ids) {
		// Runs the service in this process and uses the model's entity type name rather than
		// getEntityId.
		OperationServiceImpl operationService = new OperationServiceImpl();
		return operationService.localInvokeOperation(getOperateKey(), getView().getModel().getDataEntityType().getName(), ids.toArray(),
				getOption());
	}

    private void openSensitiveFieldPage(String scene) {
		// The sensitive-field details come from the result's custom data copied into the option
		// earlier in callEntityOperate.
		String sensitiveFieldInfosStr = getOption().getVariables().get("sensitiveFieldInfos");
        IPageCache cache = getView().getService(IPageCache.class);
		// The operation key (a combined operation's original key) and option variables are cached
		// for WfSensitiveCloseCallBack to re-run the operation.
		cache.put("operateKey", this instanceof ICombinOperate ? ((ICombinOperate) this).getOriOperateKey() : getOperateKey());
		cache.put("optionVariables", SerializationUtils.toJsonString(getOption().getVariables()));
        CloseCallBack closeCallback = new CloseCallBack(WfSensitiveCloseCallBack.class.getName(), "wfSensitiveCloseCallBack");
        // The "pc" scene gets a modal PC form; every other scene gets a modal mobile form centred
        // at 260 by 180 pixels, both with the same close callback and field details.
        if ("pc".equals(scene)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("wf_sensitivfiledchange");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(closeCallback);
            formShowParameter.setCustomParam("sensitivefieldinfo", sensitiveFieldInfosStr);
            getView().showForm(formShowParameter);
        } else {
            MobileFormShowParameter mFormShowParameter = new MobileFormShowParameter();
            mFormShowParameter.setFormId("wf_sensitivfiledmobile");
            mFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss sc = new StyleCss();
            sc.setHeight("180px");
            sc.setWidth("260px");
            mFormShowParameter.getOpenStyle().setInlineStyleCss(sc);
            Map<String, String> m = new HashMap<String, String>(1);
            m.put("position", "center");
            mFormShowParameter.getOpenStyle().setCustParam(m);
            mFormShowParameter.setCloseCallBack(closeCallback);
            mFormShowParameter.setCustomParam("sensitivefieldinfo", sensitiveFieldInfosStr);
            getView().showForm(mFormShowParameter);
        }
    }


    /**
	 * 执行单据的操作。默认实现可满足一般需求。
	 * @return  OperationResult 操作结果对象。
	 */
	protected OperationResult invokeBillOperation() {
		// Subclasses override this to change how a bill operation is run; the default goes to
		// callBillOperationService.
		return callBillOperationService();
	}

	/**
	 * 调用插件处理方法。
	 * @return
	 */
	protected OperationResult callBillOperationService() {
		getOperateLog().info("DefaultEntityOperate.callBillOperationService: begin");
		Set<Object> ids = getOperateIds();
		// An empty selection means a bill page, so the bill's own primary key is used instead of
		// list ids.
		if (ids.isEmpty()) {
			// 没有选中行时取当前单据主键，单据未保存则提示
			Object pkValue = getView().getModel().getDataEntity().getPkValue();
			PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
			// When the comparator reports the key as unset the bill has not been saved: a tip is
			// shown and a failed result without message display is returned, and the service is
			// never called.
			if (pkProp.getValueComparator().compareValue(pkValue)) {
				OperationResult errResult = new OperationResult();
				errResult.setSuccess(false);
				errResult.setShowMessage(false);
				getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "DefaultEntityOperate_0", BOS_ENTITY_BUSINESS));
				return errResult;
			}

			// The set comes freshly built from getOperateIds, so adding the key here affects only
			// this call.
			ids.add(pkValue);
		}

		// 调用插件处理方法。
		if (getOperateLog().isWriteLog()) {
			String info = String.format("DefaultEntityOperate.callBillOperationService: operationService.localInvokeOperation(%s, %s, [%s], option)",
					getOperateKey(), getEntityId(), StringUtils.join(ids.toArray(), ","));
			getOperateLog().info(info);
		}

		OperationResult opResult = localInvokeOperation(ids);
		getOperateLog().info("DefaultEntityOperate.callBillOperationService: operationService.localInvokeOperation return");
		// The model is reloaded and the parent list flagged only when at least one record
		// succeeded.
		if (opResult != null && !opResult.getSuccessPkIds().isEmpty()) {
			syncDataFromDB(opResult);

			notifyListViewChanged();
		}
		return opResult;
	}

	/**
	 * 通知父列表视图数据已变更
	 */
	protected void notifyListViewChanged() {
        // The parent view is fetched without plugins; only a list parent gets the listdatachanged
        // flag in its page cache.
        IFormView pView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (pView instanceof IListView) {
            IPageCache pageCache = pView.getService(IPageCache.class);
			pageCache.put("listdatachanged", "1");
        }
	}


	/**
	 * 后台执行操作后，将结果同步回当前表单数据模型，并更新视图。
	 * @param opResult - 操作结果对象。
	 */
	protected void syncDataFromDB(OperationResult opResult) {
		// Try-with-resources closes the trace span on the early return and on exceptions as well.
		try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "DefaultEntityOperate.syncDataFromDB")) {
			getOperateLog().info("DefaultEntityOperate.syncDataFromDB: begin");

			// 没有要刷新的字段时不同步
			Set<String> loadKeys = getOperationFields();
			// With nothing to reload, updateOperationFields is skipped too, so no panels or flex
			// edits are redrawn on this path.
			if (loadKeys.isEmpty()) {
				return;
			}

			// Casts the model to IBillModel; beginInit and endInit bracket the reload as in
			// getOperationEntityFields.
			IBillModel model = (IBillModel) getView().getModel();
			model.beginInit();
			model.syncDataFromDB(loadKeys);
			model.endInit();
			getView().getModel().setDataChanged(false);
			getOperateLog().info("DefaultEntityOperate.syncDataFromDB: end");

			// Redraws only after the reload so controls show the new values.
			updateOperationFields(opResult);
		}
	}


	/**
	 * 同步完数据后，更新当前表单数据模型对应的视图。
	 * @param opResult - 操作结果对象。
	 */
	protected void updateOperationFields(OperationResult opResult) {
		getOperateLog().info("DefaultEntityOperate.updateOperationFields: begin");
		// The grouping decides how things are redrawn: head fields control by control, entry and
		// subentry grids as whole controls.
		Map<IDataEntityType, Set<String>> updateFields = getOperationEntityFields();
		Set<String> entryKeys = new HashSet<String>();
		Set<String> subEntryKeys = new HashSet<String>();

		MainEntityType mainType = getView().getModel().getDataEntityType();
		for (Map.Entry<IDataEntityType, Set<String>> entityItem : updateFields.entrySet()) {
			// A subentry type only records its grid key; an entry type also adds every subentry
			// property it contains, so a refreshed entry redraws its nested grids as well.
			if (entityItem.getKey() instanceof SubEntryType) {
				subEntryKeys.add(entityItem.getKey().getName());
				continue;
			} else if (entityItem.getKey() instanceof EntryType) {
				entryKeys.add(entityItem.getKey().getName());

				EntityType entity = (EntityType) entityItem.getKey();
				for (IDataEntityProperty property : entity.getProperties()) {
					if (property instanceof SubEntryProp) {
						subEntryKeys.add(property.getName());
					}
				}
				continue;
			} else {
				// Head fields with a control are redrawn one by one, then form rules are raised as
				// Initialized for row 0 holding the head data, so rules are evaluated against the
				// reloaded values.
				if (entityItem.getKey() instanceof MainEntityType) {
					for (String key : entityItem.getValue()) {
						if (getView().getControl(key) != null) {
							getView().updateView(key);
						}
					}

					RuleContainer<FormRuleExecuteContext> ruleContainer = (RuleContainer<FormRuleExecuteContext>) getView()
							.getService(RuleContainer.class);
					List<RowDataEntity> list = new ArrayList<>();
					list.add(new RowDataEntity(0, getView().getModel().getDataEntity()));
					RaiseEventSource source = new RaiseEventSource(RaiseEventType.Initialized, list, mainType);
					ruleContainer.raise(source, new FormRuleExecuteContext(getView()));
				}
			}
		}

		for (String entryKey : entryKeys) {
			if (getView().getControl(entryKey) != null) {
				// The current row index is read before the grid is redrawn and written back after,
				// so the selected row is kept.
				int rowIndex = getView().getModel().getEntryCurrentRowIndex(entryKey);
				getView().updateView(entryKey);
				getView().getModel().setEntryCurrentRowIndex(entryKey, rowIndex);
			}
		}

		for (String subEntryKey : subEntryKeys) {
			if (getView().getControl(subEntryKey) != null) {
				int rowIndex = getView().getModel().getEntryCurrentRowIndex(subEntryKey);
				getView().updateView(subEntryKey);
				getView().getModel().setEntryCurrentRowIndex(subEntryKey, rowIndex);
			}
		}

		//刷新表单上的附件面板
		String formId = getView().getFormShowParameter().getFormId();
		// The root items of the form's cached metadata are walked recursively for attachment
		// panels and flex edits.
		List<Control> controls = FormMetadataCache.getRootControl(formId).getItems();
		List<String> attachmentPanelKeys = new ArrayList<String>();
		getAttachmentPanelKeys(controls, attachmentPanelKeys);
		for (String attachmentPanelKey : attachmentPanelKeys) {
			getView().updateView(attachmentPanelKey);
		}

		//flexEdit批量保存后，重新进行拆分锁定
		List<String> flexEditKeys = new ArrayList<String>();
		getFlexEdits(controls, flexEditKeys);
		// One binding context without a data entity is shared by every splitUnlock call below.
		BindingContext bindingContext = new BindingContext(null, -1);
		for (String flexEditKey : flexEditKeys) {
			// Assumes each flex edit key found in the metadata resolves to a FlexEdit control on
			// the view.
			FlexEdit flexEdit = (FlexEdit) getView().getControl(flexEditKey);
			flexEdit.splitUnlock(bindingContext);
		}

		getOperateLog().info("DefaultEntityOperate.updateOperationFields: end");
	}

	/**
	 * Depth-first: attachment panels are collected and not searched into, other containers are
	 * recursed, so panels at any depth are found in metadata order.
	 */
	private void getAttachmentPanelKeys(List<Control> controls, List<String> panelKeys) {
		for (Control control : controls) {
			if (control instanceof IAttachmentPanel) {
				panelKeys.add(control.getKey());
				continue;
			} else {
				if (control instanceof Container) {
					controls = ((Container) control).getItems();
					getAttachmentPanelKeys(controls, panelKeys);
				}
			}
		}
	}

	/**
	 * Same walk as getAttachmentPanelKeys but collecting FlexEdit keys; a FlexEdit is not searched
	 * into.
	 */
	private void getFlexEdits(List<Control> controls, List<String> flexEditKeys) {
		for (Control control : controls) {
			if (control instanceof FlexEdit) {
				flexEditKeys.add(control.getKey());
				continue;
			} else {
				if (control instanceof Container) {
					controls = ((Container) control).getItems();
					getFlexEdits(controls, flexEditKeys);
				}
			}
		}
	}

	/**
	 *
	 * 后台批量保存后前端实体模型的附件IAttachmentProp字段不能回显,需要手动回填数据
	 *
	 */
	protected void updateAttachment() {

		try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "DefaultEntityOperate.updateAttachment")) {

			// Every field of the entity is visited; each attachment-typed property gets its stored
			// ids rebound by updateAttachmentProp.
			Map<String, IDataEntityProperty> propCollections = getView().getModel().getDataEntityType().getAllFields();
			for (Map.Entry<String, IDataEntityProperty> propMap : propCollections.entrySet()) {
				if (propMap.getValue() instanceof IAttachmentProp) {
					String attachmentKey = propMap.getValue().getName();
					updateAttachmentProp(attachmentKey);
				}
			}
		}
	}

	private void updateAttachmentProp(String attachmentKey){
		MainEntityType mainType = getView().getModel().getDataEntityType();
		IDataEntityProperty property = mainType.findProperty(attachmentKey);
		// A head attachment field is handled once; an entry attachment field is handled row by row
		// with the row index.
		if (property.getParent() instanceof MainEntityType) {
			DynamicObjectCollection attEntryRows = (DynamicObjectCollection) getView().getModel().getValue(attachmentKey);
			List<Long> attPKIds = new ArrayList<Long>();
			// 当前新增或修改的附件不用后台返回值，保持当前状态
			// 容器中bizchanged状态可能不一致，所以逐一保持，同时还原父容器状态
			// 需要先存下原有变更状态
			List<Boolean> bizChangeBak = new ArrayList<Boolean>(attEntryRows.size());
			boolean parentBizChanged = false;
			DynamicObject parentDynamicObject = null;
			for (int j = 0; j < attEntryRows.size(); j++) {
				DynamicObject row = attEntryRows.get(j);
				boolean bizChanged = row.getDataEntityState().isBizChanged();
				bizChangeBak.add(bizChanged);
				Long attPKId = row.getLong("fbasedataid_id");
				// Rows whose id is null or 0 are left out; rows with ids 12, 0 and 30 give [12,
				// 30].
				if (attPKId != null && Long.compare(0L, attPKId) != 0) {
					attPKIds.add(attPKId);
				}
				// 父容器状态也需要存一下
				if (j == 0 && row.getParent() instanceof DynamicObject) {
					parentDynamicObject = (DynamicObject) row.getParent();
					parentBizChanged = parentDynamicObject.getDataEntityState().isBizChanged();
				}
			}
			// 强制更新附件标识
			getView().getModel().setValue(attachmentKey, attPKIds.toArray(new Long[attPKIds.size()]));
			// 还原原有状态
			for (int j = 0; j < attEntryRows.size(); j++) {
				DynamicObject row = attEntryRows.get(j);
				row.getDataEntityState().setBizChanged(bizChangeBak.get(j));
			}
			// 更新父容器状态
			if (parentDynamicObject != null) {
				parentDynamicObject.getDataEntityState().setBizChanged(parentBizChanged);
			}

			// Every FieldEdit control bound to this attachment field is redrawn.
			for (String attCtlKey : getAttCtlKeys(attachmentKey)) {
				getView().updateView(attCtlKey);
			}
		} else if (property.getParent() instanceof EntryType) {
			List<Long> attPKIds = new ArrayList<Long>();
			// An entry with no collection in the model leaves nothing to update.
			DynamicObjectCollection entryEntityCollection = getView().getModel().getEntryEntity(property.getParent().getName());
			if (entryEntityCollection == null) {
				return;
			}

			for (int i = 0; i < entryEntityCollection.size(); i++) {
				DynamicObject entryrow = entryEntityCollection.get(i);
				// 分录中有字段为空
				DynamicObjectCollection attEntryRows = (DynamicObjectCollection) entryrow.get(attachmentKey);
				// Rows where the field's value is null are skipped; the id list is cleared and
				// reused for each row.
				if (attEntryRows != null) {
					attPKIds.clear();
					// 当前新增或修改的附件不用后台返回值，保持当前状态
					// 容器中bizchanged状态可能不一致，所以逐一保持
					// 需要先存下原有变更状态
					List<Boolean> bizChangeBak = new ArrayList<Boolean>(attEntryRows.size());
					for (DynamicObject row : attEntryRows) {
						boolean bizChanged = row.getDataEntityState().isBizChanged();
						bizChangeBak.add(bizChanged);
						Long attPKId = row.getLong("fbasedataid_id");
						if (attPKId != null && Long.compare(0L, attPKId) != 0) {
							attPKIds.add(attPKId);
						}
					}

					// 强制更新附件标识，分录的附件字段需要分录序号
					getView().getModel().setValue(attachmentKey, attPKIds.toArray(new Long[attPKIds.size()]), i);
					// 还原原有状态
					for (int j = 0; j < attEntryRows.size(); j++) {
						DynamicObject row = attEntryRows.get(j);
						row.getDataEntityState().setBizChanged(bizChangeBak.get(j));
					}

					for (String attCtlKey : getAttCtlKeys(attachmentKey)) {
						getView().updateView(attCtlKey, i);
					}
				}
			}
		}
	}

	/**
	 * 服务器操作后关闭页面。默认实现可满足一般需求。
	 * @param result - 操作结果对象。
	 */
	protected void afterOperationClose(OperationResult result) {
		getOperateLog().info("DefaultEntityOperate.afterOperationClose: begin");

		// 处理支持容错的错误或警告交互
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("validationwarn", this);
		// Warning and confirmation interactions from the result are handled first; the
		// "validationwarn" callback key routes the user's answer back to this operate.
		InteractionHandler.doInteraction(getView(), result, getOption(), confirmCallBacks);

		if (isShowMessage(result)) {
			// 如果操作成功并且没有其它消息，则默认显示操作成功，否则显示操作结果
			if (result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty() && StringUtils.isBlank(result.getMessage())) {
				showSuccessMessage();
			} else {
				if (!uniqueValidatorResult(result)) {//唯一性校验结果已单独提示时，不再显示操作结果
					getView().showOperationResult(result, getOperateName().toString());
				}
			}
		}

		// The follow-up step, such as closing the view, only runs after a successful result.
		if (result.isSuccess()) {
			try(EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, this.getClass().getSimpleName() + ".invokeNextOperation")) {
				invokeNextOperation(result);
			}
		}
	}

	/**
	 * Sorts keys into entry and non-entry sets that are shared across calls, so each key is
	 * classified once; returns true if any key belongs to an entry or subentry. Keys [head a,
	 * entry b] return true, adding a to otherTypeKeys and b to entryTypeKeys.
	 */
	private boolean containsEntryType(List<String> fieldKeys,Set<String> entryTypeKeys,Set<String> otherTypeKeys){
		Objects.requireNonNull(entryTypeKeys);
		Objects.requireNonNull(otherTypeKeys);
		Objects.requireNonNull(fieldKeys);
		boolean result = false;
		for (String key : fieldKeys){
			if(otherTypeKeys.contains(key)) {
				continue;
			}
			if (entryTypeKeys.contains(key)){
				result = true;
				continue;
			}
			// An unclassified key is resolved through the model and its owning type decides the
			// set it joins.
			IDataEntityProperty prop = getView().getModel().getProperty(key);
			if (prop.getParent() instanceof EntryType || prop.getParent() instanceof SubEntryType) {
				result = true;
				entryTypeKeys.add(key);
			}else{
				otherTypeKeys.add(key);
			}
		}
		return result;
	}

	private List<String> getAttCtlKeys(String attPropKey) {
		MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
		// Loads the form's binder map from runtime metadata; its keys are lower-cased field keys
		// mapping to lists of control keys.
		String ctlStr = metadataService.loadFormRuntimeMeta(getView().getFormShowParameter().getFormId(), RuntimeMetaType.Control.getValue(), "_bindermap_");
		BinderMap binderMap = StringUtils.isBlank(ctlStr) ? null : (BinderMap) ControlTypes.fromJsonString(ctlStr);
		List<String> relatedKeys = new ArrayList<String>();
		List<String> ctlKeys = null;
		if (binderMap != null) {
			ctlKeys = (List<String>) (binderMap.getMap().get(attPropKey.toLowerCase()));
		}
		if (ctlKeys == null) {
			ctlKeys = new ArrayList<String>(10);
		}

		// The field key itself is also tried as a control key.
		ctlKeys.add(attPropKey);
		Control ctl;
		for (String key : ctlKeys) {
			ctl = getView().getControl(key);
			// Only FieldEdit controls whose field key equals the attachment key, ignoring case,
			// are kept.
			if (ctl instanceof FieldEdit && StringUtils.equalsIgnoreCase(((FieldEdit) ctl).getFieldKey(), attPropKey)) {
				relatedKeys.add(key);
			}
		}

		return relatedKeys;
	}
	/**
	 * 处理唯一性校验返回结果
	 * @param result
	 */
	private boolean uniqueValidatorResult(OperationResult result) {

		// Two jobs: outside mobile views, head fields named in displayed uniqueness results get
		// field tips; then, for a single record with several errors, uniqueness messages are
		// merged into one.
		List<ValidateResult> resultErrors = result.getValidateResult().getValidateErrors();
		if (!(getView() instanceof IMobileView)) {
			Set<String> entryTypeKeys = new HashSet<>();
			Set<String> otherTypeKeys = new HashSet<>();
			Map<String, List<String>> map = new HashMap<>();
			for (ValidateResult res : resultErrors) {
				if (res instanceof GroupFieldsUniqueValidateResult
						&& ((GroupFieldsUniqueValidateResult) res).isShowUniqueResult()) {
					GroupFieldsUniqueValidateResult validateResult = (GroupFieldsUniqueValidateResult) res;
					List<String> fieldKeys = validateResult.getFieldKeys();
					// A uniqueness group that involves any entry or subentry field is skipped
					// entirely.
					if (containsEntryType(fieldKeys, entryTypeKeys, otherTypeKeys)) {
						continue;
					}
					// Each key maps to every key of the groups it appears in; groups [a,b] and
					// [a,c] give a→[a,b,a,c], later deduplicated to [a,b,c].
					fieldKeys.forEach(key -> {
						map.putIfAbsent(key, new ArrayList<>());
						map.get(key).addAll(fieldKeys);
					});
				}
			}
			List<FieldTip> fieldTips = map.entrySet()
					.stream()
					.map(mapper -> {
						IDataEntityProperty prop = getView().getModel().getProperty(mapper.getKey());
						// Entry fields yield null here and are filtered out before the tips are
						// shown.
						if (prop.getParent() instanceof EntryType || prop.getParent() instanceof SubEntryType ) {
							//分录字段不显示字段提示
							return null;
						}
						FieldTip fieldTip = new FieldTip();
						fieldTip.setFieldKey(mapper.getKey());
						fieldTip.setLevel(FieldTip.FieldTipsLevel.Info);
						fieldTip.setSuccess(false);
						fieldTip.setTipsType(FieldTip.FieldTipsTypes.others);
						fieldTip.setTip(ResManager.loadKDString("数据已存在", "DefaultEntityOperate_6", BOS_ENTITY_BUSINESS));
						DeleteRule deleteRule = new DeleteRule();
						deleteRule.setAction("isChange");
						// The delete rule lists the distinct fields of the key's groups with the
						// isChange action.
						deleteRule.setFields(mapper.getValue().stream().distinct().collect(Collectors.toList()));
						fieldTip.setDeleteRule(deleteRule);
						return fieldTip;
					}).filter(Objects::nonNull)
					.collect(Collectors.toList());
			getView().showFieldTips(fieldTips);

		}
		//只有单条数据且存在多个校验错误时，合并唯一性校验的提示信息
		if (getOperateIds().size() > 1 || resultErrors.size() < 2) {
			return false;
		}
		List<GroupFieldsUniqueValidateResult> uniqueResults = new ArrayList<>();
		List<GroupFieldsUniqueValidateResult> singleUniqueResults = new ArrayList<>();
		boolean hasErrorLevel = false;
		for (ValidateResult res :resultErrors) {
			if (res instanceof GroupFieldsUniqueValidateResult) {
				//多字段唯一性
				if (((GroupFieldsUniqueValidateResult) res).getFieldCaptions().size() > 1) {
					uniqueResults.add((GroupFieldsUniqueValidateResult) res);
					//单字段唯一性
				} else {
					singleUniqueResults.add((GroupFieldsUniqueValidateResult) res);
				}
			}
			List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
			if (errorInfos != null) {
				for (OperateErrorInfo info : errorInfos) {
					//存在致命错误
					if (info.getLevel() == ErrorLevel.FatalError) {
						hasErrorLevel = true;
					}
				}
			}
		}
		// At least two uniqueness results are needed, and exactly one multi-field plus one
		// single-field result is not merged; two single-field results merge, as do two multi-field
		// ones.
		if (uniqueResults.size() + singleUniqueResults.size() < 2 || (uniqueResults.size() == 1 && singleUniqueResults.size() == 1)) {
			return false;
		}
		StringBuilder validateMsg = new StringBuilder();
		//多组字段唯一性
		if (uniqueResults.size() > 1) {
			// Several multi-field groups give a count followed by each group's captions, quoted
			// and joined with 、, ending with a request to change at least one item per group.
			String msg = String.format(ResManager.loadKDString("%1$s组字段已存在%2$s", "DefaultEntityOperate_1", BOS_ENTITY_BUSINESS), uniqueResults.size(), "（");
			validateMsg.append(msg);
			for (int i = 0; i < uniqueResults.size(); i++) {
				if (i != uniqueResults.size() - 1) {
					validateMsg.append(uniqueResults.get(i).getFieldCaptions().stream().map(name -> "“" + name + "”").collect(Collectors.joining("、")));
					validateMsg.append(ResManager.loadKDString("为一组；", "DefaultEntityOperate_2", BOS_ENTITY_BUSINESS));
				} else {
					validateMsg.append(uniqueResults.get(i).getFieldCaptions().stream().map(name -> "“" + name + "”").collect(Collectors.joining("、")));
					validateMsg.append(ResManager.loadKDString("为一组）" + "，请每组至少修改一项。", "DefaultEntityOperate_3", BOS_ENTITY_BUSINESS));
				}
			}

		} else if (uniqueResults.size() == 1) {
			//只有一组多字段唯一性
			String message = uniqueResults.get(0).getAllErrorInfo().get(0).getMessage();
			if (message.contains(":")) {
				message = message.substring(message.indexOf(':') + 1);
			}
			validateMsg = new StringBuilder(message);
		}
		StringBuilder singleValidateMsg = new StringBuilder();
		//单字段名称
		if (singleUniqueResults.size() > 1) {
			for (int i = 0; i < singleUniqueResults.size(); i++) {
				if (i != singleUniqueResults.size() - 1) {
					singleValidateMsg.append('“').append(singleUniqueResults.get(i).getFieldCaptions().get(0)).append('”').append('、');
				} else {
					singleValidateMsg.append('“').append(singleUniqueResults.get(i).getFieldCaptions().get(0)).append('”');
				}
			}
			String message = String.format(ResManager.loadKDString("%s均已存在。", "DefaultEntityOperate_4", BOS_ENTITY_BUSINESS), singleValidateMsg.toString());
			singleValidateMsg = new StringBuilder(message);
		} else if (singleUniqueResults.size() == 1) {
			String message = singleUniqueResults.get(0).getAllErrorInfo().get(0).getMessage();
			if (message.contains(":")) {
				message = message.substring(message.indexOf(':') + 1);
			}
			singleValidateMsg = new StringBuilder(message);
		}
		// Builds single-field part, newline, multi-field part; when one part is empty the text
		// starts or ends with the newline.
		String msg = singleValidateMsg.append('\n').append(validateMsg).toString();
		//只有一类唯一性信息且较短时，直接提示，不弹窗
		if ((msg.startsWith("\n") || msg.endsWith("\n")) && msg.length() < 40) {
			if (hasErrorLevel) {
				getView().showErrorNotification(msg);
			} else {
				getView().showTipNotification(msg);
			}
			if (getView() instanceof AbstractFormView) {
				((AbstractFormView) getView()).showOperationAllFieldLoc(result);
			}
			return true;
		}
		// Web means the request client is not "mobile" and the view is not a mobile view.
		boolean isWeb = !"mobile".equals((RequestContext.get()).getClient()) && !(getView() instanceof IMobileView);
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(isWeb ? ShowType.Modal : ShowType.Floating);
		parameters.setFormId(isWeb ? "bos_uniquevalidaresult" : "bos_mobuniquevalidaresult");
		parameters.setCustomParam("validteMsg", msg);
		getView().showForm(parameters);
		if (getView() instanceof AbstractFormView) {
			((AbstractFormView) getView()).showOperationAllFieldLoc(result);
		}
		return true;
	}

	/**
	 * 调用下一个操作。默认实现可满足一般需求。
	 * @param opResult - 操作结果对象。
	 */
	protected void invokeNextOperation(OperationResult opResult) {
		// The view closes only when afterOperation is "close" and the view is not a list.
		if (needInvokeNextCloseOperation()) {
			getView().close();
		}
	}


	/**
	 * 是否需要关闭操作。
	 * @return
	 */
	private boolean needInvokeNextCloseOperation() {
	    String nextOperationKey = (String) getParameter().get("afterOperation");
		getOperateLog().info(String.format("invokeNextOperation: %s", nextOperationKey));
		return !(getView() instanceof IListView) && StringUtils.equalsIgnoreCase("close", nextOperationKey);
	}

	/**
	 * 是否显示成功消息或操作结果。
	 * @param operationResult - 操作结果对象。
	 * @return
	 */
	protected boolean isShowMessage(OperationResult operationResult) {
		// An explicit false on the result wins; otherwise the isshowmessage option decides; with
		// neither, messages are shown. A null result passes the first check.
		if (operationResult != null && !operationResult.isShowMessage()) {
			return false;
		}

		RefObject<String> opValue = new RefObject<String>();
		if (getOption().tryGetVariableValue("isshowmessage", opValue)) {
			return Boolean.parseBoolean(opValue.getValue());
		}

		return true;
	}


	/**
	 * 显示操作成功消息。默认在当前视图中显示操作成功消息。
	 */
	protected void showSuccessMessage() {
		IFormView view = getView();
		boolean showInParentView = false;
		// When this view is about to close, the success tip goes to the parent page so it is shown
		// after the close; a missing parent falls back to this view.
		if (needInvokeNextCloseOperation() && StringUtils.isNotBlank(getView().getFormShowParameter().getParentPageId())) {
			view = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
			showInParentView = true;
			if (view == null) {
				view = getView();
				showInParentView = false;
			}
		}

		String msg = getShowSuccessMsg();
		view.showSuccessNotification(msg);
		if (showInParentView) {
			// The parent view is passed to sendFormAction so its notification is delivered through
			// this view's response.
			getView().sendFormAction(view);
		}
	}


	/**
	 * 获取显示的成功消息。优先显示元数据中的成功消息，如无则显示包含操作名的常规的成功消息。
	 * @return
	 */
	protected String getShowSuccessMsg() {
		// A null or blank metadata message yields "%s成功。" filled with the operation name.
		if (getSuccessMsg() == null || StringUtils.isBlank(getSuccessMsg().toString())) {
			String str = ResManager.loadKDString("%s成功。", "DefaultEntityOperate_5", BOS_ENTITY_BUSINESS);
			return String.format(str, getOperateName().toString());
		}
		return getSuccessMsg().toString();
	}

	/**
	 * 申请单据锁。
	 * @param operationKey - 操作标识。
	 */
	protected void requestMutex(String operationKey) {
		// No lock is requested for a bill whose key is null or "0".
		Object pkValue = getView().getModel().getDataEntity().getPkValue();
		if (pkValue == null || "0".equals(String.valueOf(pkValue))) {
			return;
		}

		String objId = String.valueOf(pkValue);
		boolean isStrict = true;
		// The lock is strict unless the option holds an isStrict variable that does not parse as
		// true.
		if (getOption() != null && getOption().containsVariable("isStrict")) {
			isStrict = Boolean.parseBoolean(getOption().getVariableValue("isStrict"));
		}

		StringBuilder errMsg = new StringBuilder();
		String billNo = null;
		MainEntityType dataEntityType = getView().getModel().getDataEntityType();
		// The bill number labels the lock when the entity has a bill-number field with a value;
		// otherwise the key string is used.
		if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
			billNo = getView().getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
		}

		if (StringUtils.isBlank(billNo)) {
			billNo = objId;
		}

		MutexLockInfo lockInfo = new MutexLockInfo(objId, billNo, null, getEntityId(), operationKey, isStrict, "default");
		// A failed lock only shows the helper's error message; no exception is raised and the
		// method returns normally.
		boolean isMutexLocked = MutexHelper.require(getView(), lockInfo, errMsg);
		getOperateLog().info(String.format("requestMutex: %s", isMutexLocked));
		if (!isMutexLocked) {
			getView().showErrorNotification(errMsg.toString());
		}
	}

	/**
	 * get size of batch which a batch op processes.
	 *
	 * @return
	 * @deprecated
	 */
	@Deprecated
    protected int getBatchCount() {
		// Delegates to getBatchSize.
		return getBatchSize();
	}

	protected int getBatchSize() {
		// Batch size comes from the batchop_batchsize option, then the bill parameter, then
		// OpBatchExecuter's default; a non-numeric option value makes parseInt throw
		// NumberFormatException.
		String variableValue = getOption().getVariableValue("batchop_batchsize", null);
		if (StringUtils.isNotBlank(variableValue)) {
			return Integer.parseInt(variableValue);
		}

		DynamicObject billParamObj = ParameterReader.getBillParameter(getEntityId());
		// The parameter's type must declare the property and its value must be non-null before it
		// is cast to int.
		if (billParamObj != null && billParamObj.getDataEntityType().getProperties().containsKey(BILLPARAM_OPBATCHCOUNT) && billParamObj.get(BILLPARAM_OPBATCHCOUNT) != null) {
			return (int) billParamObj.get(BILLPARAM_OPBATCHCOUNT);
		}
		return OpBatchExecuter.DEFAULT_BATCH_COUNT;
	}

	protected boolean needSplitBatch() {
		// Local calls are never split.
		if (!isRemoteInvoke()) {
			return false;
		}

		int batchCount = getBatchCount();
		// Zero or negative disables splitting, and splitting needs more ids than the batch size:
		// 100 with 250 ids splits, 250 with 100 ids does not.
		if (batchCount <= 0 || batchCount >= getOperateIds().size()) {
			return false;
		}

		// The bos_skip_op_batch option can switch splitting off for this call.
		boolean opSkipBatch = Boolean.parseBoolean(getOption().getVariableValue("bos_skip_op_batch", "false"));
		if (opSkipBatch) {
			return false;
		}

		// 树形列表按上级基础资料分组时不分批
		IFormView view = getView();
		// Each link of the tree list chain is checked for null before the group property is read.
		if (view instanceof IListView && ((IListView) view).getTreeListView() != null && ((IListView) view).getTreeListView().getTreeModel() != null
				&& ((IListView) view).getTreeListView().getTreeModel().getGroupProp() != null) {
			GroupProp prop = (GroupProp) ((IListView) view).getTreeListView().getTreeModel().getGroupProp();
			if (prop instanceof ParentBasedataProp) {
				return false;
			}
		}

		return true;
	}

	protected boolean isBatchFinish() {
		// Defaults to false when batchop_completed is absent.
		return Boolean.parseBoolean(getOption().getVariableValue("batchop_completed", String.valueOf(false)));
	}


	/**
	 * 清除附件缓存。
	 */
	protected void clearAttsCache() {
		IPageCache cache = getView().getService(IPageCache.class);
		// The cache key is per page id, the same key setTempAttachmentOption reads.
		cache.remove("TampAttCache" + getView().getPageId());
	}

    /**
     * 设置暂存附件的option
     */
    protected void setTempAttachmentOption() {
        //获取当前实体类型
        MainEntityType dataEntityType = getView().getModel().getDataEntityType();
        String formId = dataEntityType.getName();
        String pageId = getView().getPageId();
        // The bill number stays empty unless the entity is a bill type with a bill-number field.
        String billno = "";
        if (dataEntityType instanceof BillEntityType
                && StringUtils.isNotBlank(((BillEntityType) dataEntityType)
                .getBillNo())) {
            billno = getView().getModel().getDataEntity()
                    .getString(((BillEntityType) dataEntityType).getBillNo());
        }
        IPageCache cache = getView().getService(IPageCache.class);
        String cacheJsonString = cache.get("TampAttCache" + getView().getPageId());
        // Cached temporary attachment info, keyed by panel, becomes the AttachmentPanel option
        // together with app id, key, form id and bill number; share info is added only when some
        // panel has a cached entity id.
        if (!StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentPanel = new HashMap<String,Object>();
            String appId = getView().getFormShowParameter().getFormConfig().getAppId();
            Object pkId = getView().getModel().getDataEntity().getPkValue();
            Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            attachmentPanel.put("AppId", appId);
            attachmentPanel.put("PkId", pkId);
            attachmentPanel.put("FormId", formId);
            attachmentPanel.put("BillNo", billno);
            attachmentPanel.put("AttachmentInfo", attachmentInfo);
            Map<String, Object> shareAttsMsg = getShareAttsMsg(cache, attachmentInfo);
            if (shareAttsMsg.size() > 0) {
                attachmentPanel.put("ShareAttsMsg", shareAttsMsg);
            }
            getOption().setVariableValue("AttachmentPanel", SerializationUtils.toJsonString(attachmentPanel));
        }
        IAttachmentFieldModelProxy attachmentFieldModel =  ServiceFactory.getService(IAttachmentFieldModelProxy.class);
        // The AttachmentField option is set only when the form has attachment fields.
        if (attachmentFieldModel.checkIfHasAttProp(formId)) {
            Map<String, Object> attachmentField = new HashMap<String,Object>();
            Object pkId = getView().getModel().getDataEntity().getPkValue();
            attachmentField.put("PkId", pkId);
            attachmentField.put("PageId", pageId);
            attachmentField.put("BillNo", billno);
            getOption().setVariableValue("AttachmentField", SerializationUtils.toJsonString(attachmentField));
        }
    }

    /**
     * 设置移除图片的Option
     */
    protected void setRemoveImageOption() {
        String formId = getView().getModel().getDataEntityType().getName();
        String appId = getView().getFormShowParameter().getFormConfig().getAppId();
        Object pkId = getView().getModel().getDataEntity().getPkValue();
        Map<String, Object> imageOption = new HashMap<String, Object>();
        imageOption.put("AppId", appId);
        imageOption.put("PkId", pkId);
        imageOption.put("FormId", formId);
		// 是否PC，不是的话就是移动端
		boolean isWeb = !"mobile".equals(RequestContext.get().getClient())&& !(getView() instanceof IMobileView);
        imageOption.put("isWeb", isWeb);
        String billno = "";
        MainEntityType dataEntityType = getView().getModel().getDataEntityType();
        if (dataEntityType instanceof BillEntityType
                && StringUtils.isNotBlank(((BillEntityType) dataEntityType)
                .getBillNo())) {
            billno = getView().getModel().getDataEntity()
                    .getString(((BillEntityType) dataEntityType).getBillNo());
        }
        imageOption.put("billno", billno);
        IPageCache pageCache = getView().getPageCache();
        String removeKey = "TempRemoveCache" + getView().getPageId();
        String removeStr = pageCache.get(removeKey);
        if (StringUtils.isNotBlank(removeStr)) {
            // The removal list is cached per page; entries whose url no longer exists in the image
            // file service are dropped, and the option is set only if any remain.
            List<HashMap<String, Object>> cacheList = SerializationUtils.fromJsonString(removeStr, List.class);

            // 校验要删除的图片是否存在，不存在的从列表移除
            Iterator<HashMap<String,Object>> iterator = cacheList.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> next = iterator.next();
                String url = String.valueOf(next.get("url"));
                if (!FileServiceFactory.getImageFileService().exists(url)) {
                    iterator.remove();
                }
            }

            if (!CollectionUtils.isEmpty(cacheList)) {
                imageOption.put("remove", cacheList);
                getOption().setVariableValue("RemoveImage", SerializationUtils.toJsonString(imageOption));
            }
        }
    }

    /**
     * @param cache
     * @param attachmentInfo
     * @return 获取引用附件的信息，将引用附件的id以及对应附件面板的id进行存储
     */
    protected Map<String,Object> getShareAttsMsg(IPageCache cache, Map<String, Object> attachmentInfo) {
        Map<String, Object> shareAttsMsg = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : attachmentInfo.entrySet()) {
            String attPanelKey = entry.getKey();
            // A panel counts as shared when the cache holds "AttEntityId" plus its key with a
            // non-empty value.
            String entityId = cache.get("AttEntityId" + attPanelKey);
            if (!StringUtils.isEmpty(entityId)) {
                shareAttsMsg.put(attPanelKey, entityId);
            }
        }
        return shareAttsMsg;
    }

    /**
     * 判断是否有还在上传中的文件
     */
    protected boolean hasAttachmentUploading() {
        IPageCache cache = getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get("UploadingAtt" + getView().getPageId());
        // Any non-blank cached value counts as an upload in progress.
        return StringUtils.isNotBlank(uploadingAttJson);
    }

	/**
	 * 判断是否有图片在上传中
	 *
	 * @return
	 */
	protected boolean hasImgUploading() {
		IPageCache cache = getView().getService(IPageCache.class);
		// Uses a colon in the key, unlike the attachment upload key.
		String uploadingAttJson = cache.get("UploadingImg:" + getView().getPageId());
		return StringUtils.isNotBlank(uploadingAttJson);
	}

    protected boolean hasImgListUploading() {
        IPageCache cache = getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get("ImageList_UploadingImg:" + getView().getPageId());
        return StringUtils.isNotBlank(uploadingAttJson);
    }

    /**
     * 校验意向锁未丢失。
     * @param callBackId - 回调id
     */
    protected boolean checkIntentExist(String callBackId){
		// Lists and bills not loaded from the database pass without a lock.
		if (this.getView() instanceof IListView) {
			return true;
		}
        boolean isFromDB = this.getView().getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!isFromDB) {//直接新增保存的单据无锁
            return true;
        }
        boolean intent = MutexHelper.checkIntent(this.getView());
        // Without the intent lock a Yes/No confirm is shown with callBackId as its callback key,
        // and false is returned.
        if (!intent) {//如果没有锁，弹窗询问
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(ResManager.loadKDString("数据已被修改，请刷新后再操作。", "DefaultEntityOperate_7", BOS_ENTITY_BUSINESS), MessageBoxOptions.YesNo, confirmCallBacks);
            return false;
        }
        return true;
    }

	protected boolean requestIntentLock(Object pkId, StringBuilder errMsg) {
		boolean isSuccess = true;
		String entityId = getView().getEntityId();
		// Both entity id and key must be non-blank; a blank intent key from requireIntent means
		// failure, with the message left to the helper.
		if (StringUtils.isNotBlank(entityId) && StringUtils.isNotBlank(pkId)) {
			String intentKey = MutexHelper.requireIntent(getView(), entityId, String.valueOf(pkId), errMsg);
			if (StringUtils.isBlank(intentKey)) {
				return false;
			}

		} else {
			// Without an entity id or key, a generic failure message is appended.
			errMsg.append("apply intent lock for ").append(pkId).append(" failed");
			isSuccess = false;
		}
		return isSuccess;
	}

	protected boolean applyILockAfterOperate() {
		OperationStatus status = getView().getFormShowParameter().getStatus();
		// A freshly added bill on a form applies a new intent lock on its saved key; every other
		// case releases and reapplies the lock.
		if (!(getView() instanceof IListView) && status == OperationStatus.ADDNEW) {//新增保存后申请意向锁
			StringBuilder errMsg = new StringBuilder();
			Object pkValue = getView().getModel().getDataEntity().getPkValue();
			return requestIntentLock(String.valueOf(pkValue), errMsg);
		}

		//其他情况释放并重新申请意向锁
		return MutexHelper.releaseAndApplyIntent(getView(), new StringBuilder());
	}

	protected boolean isOpenIntentLocks() {
		return MutexHelper.isOpenIntentLocks();
	}

	protected void flexSave(DynamicObject dataEntity) {
		String modelType = getView().getFormShowParameter().getFormConfig().getModelType();
		// Flex data is only saved here for mobile model types.
		if ("mobilebase".equalsIgnoreCase(modelType) || "mobilebill".equalsIgnoreCase(modelType) || "mobileform".equalsIgnoreCase(modelType)) {
			MainEntityType met = getView().getModel().getDataEntityType();
			Map<String, List<FlexEdit>> entryFlexEdits = new HashMap<String, List<FlexEdit>>();
			for (IDataEntityProperty prop : met.getAllFields().values()) {
				if (prop instanceof FlexProp) {
					// Flex edits found on the view are grouped by entry key, with head fields
					// grouped under "head".
					FlexEdit fe = (FlexEdit) getView().getControl(prop.getName());
					if (fe != null) {
						String entryKey = fe.getEntryKey();
						if (StringUtils.isBlank(entryKey)) {
							entryKey = "head";
						}

						List<FlexEdit> flexEditList = entryFlexEdits.get(entryKey);
						if (flexEditList == null) {
							flexEditList = new ArrayList<FlexEdit>();
							entryFlexEdits.put(entryKey, flexEditList);
						}
						flexEditList.add(fe);
					}
				}
			}

			Map<Integer, List<FlexEditData>> flexEditDataMap = new HashMap<>(16);
			for (Map.Entry<String, List<FlexEdit>> entry : entryFlexEdits.entrySet()) {
				// Head flex data is extracted once with row -1; entry flex data once per entry
				// row.
				if ("head".equals(entry.getKey())) {
					extractFlexData(entryFlexEdits, flexEditDataMap, entry.getKey(), -1);
				} else {
					DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get(entry.getKey());
					for (int i = 0; i < entries.size(); i++) {
						extractFlexData(entryFlexEdits, flexEditDataMap, entry.getKey(), i);
					}
				}
			}

			//按弹性域类型批量保存弹性域数据
			for (Map.Entry<Integer, List<FlexEditData>> entry : flexEditDataMap.entrySet()) {
				List<FlexEntireData> list = new ArrayList<FlexEntireData>(10);
				for (FlexEditData flexEditData : entry.getValue()) {
					list.add(flexEditData.getFlexEntireData());
				}

				FlexService.batchSaveFlexData(entry.getKey(), list);
			}
			// Saved ids are written back: head fields set the key plus "_id" on the data entity;
			// entry rows set it on their row and, when the concatenated value is non-blank, also a
			// flex data object holding it.
			for (List<FlexEditData> list : flexEditDataMap.values()) {
				for (FlexEditData flexEditData : list) {
					if ("head".equals(flexEditData.getEntryKey())) {
						dataEntity.set(flexEditData.getFlexEdit().getKey() + "_id", flexEditData.getFlexEntireData().getId());
					} else {
						DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get(flexEditData.getEntryKey());
						if (StringUtils.isNotBlank(flexEditData.getFlexEntireData().concatFlexData())) {
							DynamicObjectType dt = ((FlexProp) flexEditData.getFlexEdit().getProperty()).getFlexDataType();
							DynamicObject flexData = new DynamicObject(dt);
							flexData.set("value", flexEditData.getFlexEntireData().concatFlexData());
							entries.get(flexEditData.getRow()).set(flexEditData.getFlexEdit().getKey(), flexData);
						}
						entries.get(flexEditData.getRow()).set(flexEditData.getFlexEdit().getKey() + "_id", flexEditData.getFlexEntireData().getId());
					}
				}
			}
		}
	}

	protected boolean checkDuplicateSubmit() {
		// Delegates to DuplicateSubmitHelper with this view.
		return DuplicateSubmitHelper.check(getView());
	}

	protected void clearDuplicateSubmit() {
		DuplicateSubmitHelper.clean(getView());
	}

	protected void setModelTableOption(){
		// The model is cast to IRefrencedataProvider and paired with its entity type and page id;
		// the cache then receives the current option.
		TableModelCache cache = new TableModelCache((IRefrencedataProvider)getView().getModel(),getView().getModel().getDataEntityType(),getView().getPageId());
		cache.setSaveOption(getOption());
	}

	private void extractFlexData(Map<String, List<FlexEdit>> entryFlexEdits, Map<Integer, List<FlexEditData>> flexEditDataMap, String entryKey, int i) {
		// Each flex edit of the entry captures its flex model at row i into a FlexEntireData,
		// which is grouped by flex type id in the shared map.
		for (FlexEdit fe : entryFlexEdits.get(entryKey)) {
			IDataModel fm = fe.getFlexModel(i);

			FlexEntireData flexEntireData = new FlexEntireData();
			flexEntireData.setFlexData(fm.getDataEntityType(), fm.getDataEntity());

			Integer flexTypeId = fe.getFlexTypeId();
			FlexEditData flexEditData = new FlexEditData(fe, flexEntireData, entryKey, i);
			List<FlexEditData> flexEditDataList = flexEditDataMap.get(flexTypeId);
			if (flexEditDataList == null) {
				flexEditDataList = new ArrayList<FlexEditData>();
				flexEditDataMap.put(flexTypeId, flexEditDataList);
			}

			flexEditDataList.add(flexEditData);
		}
	}

	protected boolean needCheckDBDataVersion() {
		// False by default, so beforeInvokeOperation skips the version check unless a subclass
		// overrides this.
		return false;
	}

    /**
     * 校验单据数据是否已经被修改过。
     * 参数配置中"bos_checkFormDataVersion"控制该校验的开关
     *
     * @return 校验结果（true是校验成功）
     */
    protected boolean checkDBDataVersion() {

        // Runs only for a BillView and when bos_checkFormDataVersion is not set to false; its
        // default is "true".
        if (this.getView() instanceof BillView
                && Boolean.parseBoolean(getOption().getVariableValue("bos_checkFormDataVersion", "true"))) {
            // The validator's result is cast to boolean; false triggers the refresh prompt before
            // returning.
            boolean result = (boolean) DataVersionChangeValidator.getBillStatusValidator().apply(getView().getModel().getDataEntity(true));

            if (!result) {
                showBillChangeValidationPage();
            }

            return result;

        }
        return true;
    }

	private void showBillChangeValidationPage() {
		// The title fills "%s失败" with the operation name.
		String title = String.format(ResManager.loadKDString("%s失败", "DefaultEntityOperate_8", BOS_ENTITY_BUSINESS), getOperateName());
		String detail = ResManager.loadKDString("当前页面有数据更新，请点击下方按钮加载最新数据", "DefaultEntityOperate_10", BOS_ENTITY_BUSINESS);
		// Mobile views get an OK confirm whose button label is replaced with a refresh label,
		// answered through the refresh callback id.
		if (this.getView() instanceof IMobileView) {
			Map<Integer, String> btnNames = new HashMap<>();
			btnNames.put(2, ResManager.loadKDString("刷新", "DefaultEntityOperate_11", BOS_ENTITY_BUSINESS));
			ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(SaveValidatorCloseCallBack.REFRESHCALLBACKID, this);
			getView().showConfirm(title, detail, MessageBoxOptions.OK, ConfirmTypes.Default, confirmListener, btnNames);
		} else {
			CloseCallBack closeCallback = new CloseCallBack(SaveValidatorCloseCallBack.class.getName(), SaveValidatorCloseCallBack.REFRESHCALLBACKID);

			FormShowParameter formShowParameter = new FormShowParameter();
			if (this.getView() instanceof IMobileView) {
				formShowParameter = new MobileFormShowParameter();
			}
			formShowParameter.setFormId("bos_savefailedfeedback");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(closeCallback);
			formShowParameter.setShowTitle(false);
			String appId = this.getView().getFormShowParameter().getAppId();
			// The app id is passed on unless it is blank or "bos".
			if (StringUtils.isNotBlank(appId) && !"bos".equals(appId)) {
				formShowParameter.setAppId(this.getView().getFormShowParameter().getAppId());
			}
			formShowParameter.setCustomParam(SaveValidationResultPlugin.PARAM_TITLE, title);
			formShowParameter.setCustomParam(SaveValidationResultPlugin.PARAM_DETAIL, detail);
			this.getView().showForm(formShowParameter);
		}
	}
}
