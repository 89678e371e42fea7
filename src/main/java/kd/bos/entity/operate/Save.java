/*
 * Runs a form's save operation. Before saving, it stops when the intent lock check fails, when
 * attachments or images are still uploading, or when a new bill has no main organisation, and then
 * it drops rows that hold no data. It widens the set of fields the operation loads and saves the
 * view's single data entity through a local operation service call. After a successful save it
 * updates attachments, navigation, bill status and the list view. It may then chain a submit or
 * new operation from the user's options, and it requests a lock afterwards. The addNew field
 * carries the new-record state from callBillOperationService to afterInvokeOperation, so both must
 * run in that order on the same instance.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.ModifierIdProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FieldTip;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.NavigationCache;
import kd.bos.form.operate.OperateUtils;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class Save extends DefaultEntityOperate implements IConfirmCallBack {
    /**
     * Callback id used in two places: beforeInvokeOperation passes it to the intent lock check,
     * and confirmCallBack uses it to recognise the matching confirm box answer.
     */
    private static final String SAVEOP = "saveop";

    /**
     * Resource project name passed to every localized string lookup in this class.
     */
    private static final String BOS_ENTITY_BUSINESS = "bos-entity-business";
    /**
     * 是否新增
     */
    private boolean addNew = false;

    /**
     * 获取无功能权限提示信息
     *
     * @param permItem 权限项标识
     * @param formId   表单标识
     * @return 提示信息
     */
    private static String getPermForbidMessage(String permItem, String formId) {
        LocaleString formName = FormMetadataCache.getFormConfig(formId).getCaption();
        // Stays empty when permItem matches neither recognised id, so callers then get an empty
        // string instead of a message.
        String permForbid = "";
        // The first id selects the add-permission text and the second the modify-permission text;
        // the form caption fills the %1$s placeholder.
        if ("47156aff000000ac".equals(permItem)) {
            permForbid = String.format(
                    ResManager.loadKDString("无“%1$s”的“新增”权限，请联系管理员。", "Save_15", BOS_ENTITY_BUSINESS, new Object[0]),
                    formName);
        } else if ("4715a0df000000ac".equals(permItem)) {
            permForbid = String.format(
                    ResManager.loadKDString("无“%1$s”的“修改”权限，请联系管理员。", "Save_16", BOS_ENTITY_BUSINESS, new Object[0]),
                    formName);
        }
        return permForbid;
    }

    /**
     * 获取无数据规则权限提示信息
     *
     * @param permItem 权限项标识
     * @param formId   表单标识
     * @return 提示信息
     */
    private static String getDataPermForbidMessage(String permItem, String formId) {
        LocaleString formName = FormMetadataCache.getFormConfig(formId).getCaption();
        // Unlike getPermForbidMessage, an unrecognised permItem still produces the full message,
        // with an empty operation name in the first placeholder and the form caption in the
        // second.
        String operateName = "";
        if ("47156aff000000ac".equals(permItem)) {
            operateName = ResManager.loadKDString("新增", "Save_17", BOS_ENTITY_BUSINESS, new Object[0]);
        } else if ("4715a0df000000ac".equals(permItem)) {
            operateName = ResManager.loadKDString("修改", "Save_18", BOS_ENTITY_BUSINESS, new Object[0]);
        }
        return String.format(
                ResManager.loadKDString("很抱歉。您没有[%1$s][%2$s]的数据规则权限，请联系管理员。", "Save_19", BOS_ENTITY_BUSINESS,
                        new Object[0]),
                operateName, formName);
    }

    /**
     * Adds to the base field set: the bill number, plus the visible modifier, modify-date and
     * (when the option enables it) multilingual text fields of the header and of every collection
     * item type.
     */
    @Override
    protected Set<String> getOperationFields() {
        Set<String> loadFieldKeys = super.getOperationFields();

        // The model's entity type decides which properties are scanned; the bill number is added
        // only for bill entities that define one.
        MainEntityType mainType = getView().getModel().getDataEntityType();

        if (mainType instanceof BillEntityType
                && StringUtils.isNotBlank(((BillEntityType) mainType).getBillNo())) {
            loadFieldKeys.add(((BillEntityType) mainType).getBillNo());
        }
        // The multilingual fill switch is read from the option variable
        // mulilangtext.emptyfill.enable; a missing option or any value other than "true"
        // (case-insensitive) leaves it off.
        OperateOption ops = getOption();
        RefObject<String> opValue = new RefObject<>();
        boolean addMuli = false;
        if (ops != null) {
            getOption().tryGetVariableValue("mulilangtext.emptyfill.enable", opValue);
            addMuli = Boolean.parseBoolean(opValue.getValue());
        }

        DataEntityPropertyCollection props = mainType.getProperties();
        List<ISimpleProperty> simpleProps = props.getSimpleProperties(true);
        for (ISimpleProperty simpleProperty : simpleProps) {
            // A property counts only if a control with its name exists on the view and is visible;
            // hidden or unbound properties add nothing.
            Control ctl = getView().getControl(simpleProperty.getName());
            if (ctl != null && !ctl.isInvisible()) {
                // For a modifier id property, the key added is the name of its related modifier
                // property, not the id property's own name.
                if (simpleProperty instanceof ModifierIdProp) {
                    loadFieldKeys.add(((ModifierIdProp) simpleProperty).getModifierProp().getName());
                }

                if (simpleProperty instanceof ModifyDateProp) {
                    loadFieldKeys.add(simpleProperty.getName());
                }

                if (addMuli && simpleProperty instanceof MuliLangTextProp) {
                    loadFieldKeys.add(simpleProperty.getName());
                }
            }
        }

        List<ICollectionProperty> entryProps = props.getCollectionProperties(true);

        // Each collection property's item type is scanned with the same visibility rules as the
        // header.
        for (ICollectionProperty entryProp : entryProps) {
            addMulilangTextFieldKey(entryProp.getItemType(), loadFieldKeys, addMuli);
        }
        return loadFieldKeys;
    }

    /**
     * 收集分录中可见的修改人、修改时间及多语文本字段
     */
    private void addMulilangTextFieldKey(IDataEntityType dt, Set<String> loadFieldKeys, boolean addMuli) {
        // Same rules as the header scan: the control is looked up on the view by property name, so
        // fields without a matching visible control are skipped.
        List<ISimpleProperty> simpleProps = dt.getProperties().getSimpleProperties(true);
        for (ISimpleProperty prop : simpleProps) {
            Control ctl = getView().getControl(prop.getName());
            if (ctl != null && !ctl.isInvisible()) {
                if (prop instanceof ModifierIdProp) {
                    loadFieldKeys.add(((ModifierIdProp) prop).getModifierProp().getName());
                }

                if (prop instanceof ModifyDateProp) {
                    loadFieldKeys.add(prop.getName());
                }

                if (addMuli && prop instanceof MuliLangTextProp) {
                    loadFieldKeys.add(prop.getName());
                }
            }
        }
    }

    /**
     * 操作执行前
     *
     * @param opResult 操作结果
     * @return 是否继续执行
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        // The checks run in this order and the first failure returns false without touching the
        // result: intent lock, attachment upload, image upload, then main organisation.
        if (this.isOpenIntentLocks() && !this.checkIntentExist(SAVEOP)) {
            return false;
        }
        if (hasAttachmentUploading()) {
            getView().showTipNotification(
                    ResManager.loadKDString("附件上传中，请稍后再试。", "Save_8", BOS_ENTITY_BUSINESS, new Object[0]));
            return false;
        }
        if (hasImgUploading() || hasImgListUploading()) {
            getView().showTipNotification(
                    ResManager.loadKDString("图片上传中，请稍后再试。", "Save_14", BOS_ENTITY_BUSINESS, new Object[0]));
            return false;
        }
        if (!checkMainOrg()) {
            return false;
        }
        // Rows without data are cleared only after the base checks pass, so a blocked save leaves
        // the entries as they were.
        boolean result = super.beforeInvokeOperation(opResult);
        if (result) {
            // 删除无数据行
            getView().getModel().clearNoDataRow();
        }
        return result;
    }

    /**
     * 根据操作参数 checkFormDataVersion 判断是否需要校验界面数据与数据库数据的版本是否一致
     *
     * @return 是否需要校验，参数缺省时为 false
     */
    @Override
    protected boolean needCheckDBDataVersion() {
        // The parameter may be a Boolean or text; for example the string "true" gives true, while
        // "yes" or "1" give false through Boolean.parseBoolean.
        Object enable = getParameter().getOrDefault("checkFormDataVersion", Boolean.FALSE);
        return (enable instanceof Boolean) ? ((Boolean) enable).booleanValue()
                : Boolean.parseBoolean(enable.toString());
    }

    @Override
    protected void invokeNextOperation(OperationResult opResult) {
        // An empty value means nothing is chained, and the base follow-up runs instead.
        String nextOp = "";
        // List views never chain; on other views, the current user's saved options for this entity
        // decide.
        if (!(getView() instanceof IListView)) {
            DynamicObject opDyObj = ParameterHelper.getUserOption(RequestContext.get().getCurrUserId(),
                    getEntityId());
            if (opDyObj != null) {
                boolean saveAndSubmit = (Boolean) opDyObj.get("saveandsubmit");
                Map<String, List<String>> allOperates = null;
                // Save-and-submit takes priority over save-and-new. It applies only when exactly
                // one submit-type operation exists; otherwise it is switched off so that
                // save-and-new can still apply.
                if (saveAndSubmit) {
                    allOperates = OperateUtils.getAllOperate(getEntityId());
                    List<String> submitOperate = allOperates.get("submit");
                    if (submitOperate != null && submitOperate.size() == 1) {
                        nextOp = submitOperate.get(0);
                    } else {
                        saveAndSubmit = false;
                    }
                }
                if (!saveAndSubmit && (Boolean) opDyObj.get("saveandnew")) {
                    // Reuses the map from the submit lookup, if there was one, rather than
                    // fetching it again.
                    allOperates = allOperates == null ? OperateUtils.getAllOperate(getEntityId()) : allOperates;
                    List<String> newOperate = allOperates.get("new");
                    // With zero or several new-type operations, nothing is chained.
                    if (newOperate != null && newOperate.size() == 1) {
                        nextOp = newOperate.get(0);
                    }
                }
            }
        }

        if (StringUtils.isNotBlank(nextOp)) {
            // 记录来源操作类型，供后续操作使用
            Object sourceOperateType = getView().getFormShowParameter().getCustomParam("source_operate_type");
            // An existing source type is kept, so a chain of operations records the first one that
            // started it.
            if (sourceOperateType == null) {
                getView().getFormShowParameter().setCustomParam("source_operate_type", getType());
            }
            getView().invokeOperation(nextOp);
        } else {
            super.invokeNextOperation(opResult);
        }
        // Cleared on every path, including when nothing was chained, so the marker does not carry
        // over into later operations on this view.
        getView().getFormShowParameter().setCustomParam("source_operate_type", null);
    }

    /**
     * For a list parameter, the entity comes from the bill form's config, falling back to the
     * list's own form id when the bill form id is blank. Bill and mobile parameters use their own
     * form config's entity type, and any other parameter uses its form id directly.
     */
    private String getEntityTypeId(FormShowParameter showParameter) {
        String entityTypeId = null;
        if (showParameter instanceof ListShowParameter) {
            String formId = ((ListShowParameter) showParameter).getBillFormId();
            if (StringUtils.isBlank(formId)) {
                entityTypeId = showParameter.getFormId();
            } else {
                entityTypeId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            }
        } else if (!(showParameter instanceof BillShowParameter)
                && !(showParameter instanceof MobileFormShowParameter)) {
            entityTypeId = showParameter.getFormId();
        } else {
            entityTypeId = showParameter.getFormConfig().getEntityTypeId();
        }
        return entityTypeId;
    }

    @Override
    protected OperationResult callBillOperationService() {
        // Attachment and image options are placed on the operate option before the service call
        // reads it.
        setTempAttachmentOption();
        this.setRemoveImageOption();

        DynamicObject dataEntity = getView().getModel().getDataEntity(true);

        OperationResult opResult = new OperationResult();

        // An entity that was not loaded from the database counts as new; only new records go
        // through the duplicate-submit guard.
        addNew = !dataEntity.getDataEntityState().getFromDatabase();
        // When the duplicate-submit check fails, a failed result with a message is returned before
        // the service is called.
        if (this.addNew && !this.checkDuplicateSubmit()) {
            opResult.setSuccess(false);
            opResult.setMessage(ResManager.loadKDString("请勿重复提交。", "Save_20", BOS_ENTITY_BUSINESS, new Object[0]));
            return opResult;
        }

        this.setModelTableOption();

        flexSave(dataEntity);

        OperationServiceImpl operationService = new OperationServiceImpl();
        try {

            // Saves exactly one entity, the view's data entity, using this operation's key and
            // option.
            opResult = operationService.localInvokeOperation(getOperateKey(),
                    new DynamicObject[]{dataEntity}, getOption());
        } catch (Exception e) {

            // On an exception, the duplicate-submit mark for a new record is released before
            // rethrowing, so a later save of that record can pass the check again.
            if (this.addNew) {
                this.clearDuplicateSubmit();
            }

            throw e;
        }

        // The mark is also released when the service reports failure without throwing; a
        // successful save keeps it.
        if (this.addNew && opResult != null && !opResult.isSuccess()) {
            this.clearDuplicateSubmit();
        }

        // Post-save work runs only when at least one primary key was saved, not merely when the
        // result reports success.
        if (opResult != null && !opResult.getSuccessPkIds().isEmpty()) {
            this.clearAttsCache();
            this.updateAttachment();
            this.updateOperationFields(opResult);
            NavigationCache.addPKValue(getView(), dataEntity.getPkValue());
            FormShowParameter showParameter = getView().getFormShowParameter();
            // A bill opened in add-new status is switched to edit status and the show parameter is
            // re-cached, so later operations see a saved bill. addNew is also forced true here so
            // that afterInvokeOperation requests the modify lock.
            if (showParameter instanceof BillShowParameter
                    && (((BillShowParameter) showParameter).getBillStatus() == BillOperationStatus.ADDNEW)) {
                addNew = true;
                showParameter.setStatus(OperationStatus.EDIT);
                ((BillShowParameter) showParameter).setBillStatus(BillOperationStatus.EDIT);
                getView().cacheFormShowParameter();
            }

            this.notifyListViewChanged();
            // Clears the dirty flag so the view no longer reports unsaved changes after the save.
            getView().getModel().setDataChanged(false);
        }
        return opResult;
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        // Locks are requested only after a successful save on a bill view. With intent locks on,
        // the fixed lock is applied; otherwise a modify mutex is requested only for a record that
        // was new in this save and whose form is not in view status.
        if (opResult != null && opResult.isSuccess() && getView() instanceof IBillView) {
            // 新增完成后申请修改锁
            if (MutexHelper.isOpenIntentLocks()) {
                // 申请固化锁
                applyILockAfterOperate();
            } else if (addNew && getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
                requestMutex("modify");
            }
        }
    }

    /**
     * 检查单据主组织是否录入
     *
     * @return 是否校验成功
     */
    private boolean checkMainOrg() {
        // Returns true, meaning no block, for non-bill views, entities with no main organisation,
        // a missing property or a record already in the database. Only a new bill with an empty
        // main organisation fails.
        if (!(getView() instanceof IBillView)) {
            return true;
        }
        if (StringUtils.isBlank(getView().getModel().getDataEntityType().getMainOrg())) {
            return true;
        }
        MainOrgProp orgProp = (MainOrgProp) getView().getModel()
                .getProperty(getView().getModel().getDataEntityType().getMainOrg());
        if (orgProp == null) {
            return true;
        }
        if (getView().getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            return true;
        }
        Object orgValue = getView().getModel().getValue(orgProp.getName());
        // Only null counts as empty here; any non-null value lets the save continue.
        if (orgValue == null) {
            FieldTip orgTip = new FieldTip();
            orgTip.setFieldKey(orgProp.getName());
            orgTip.setLevel(FieldTip.FieldTipsLevel.Info);
            orgTip.setSuccess(false);
            orgTip.setTipsType(FieldTip.FieldTipsTypes.others);
            orgTip.setTip(String.format(ResManager.loadKDString("请先录入%s", "Save_9", BOS_ENTITY_BUSINESS, new Object[0]),
                    orgProp.getDisplayName().toString()));

            // The isChange delete rule on the org field removes the tip once that field changes.
            DeleteRule deleteRule = new DeleteRule();
            deleteRule.setAction("isChange");
            List<String> fields = new ArrayList<>(1);
            fields.add(orgProp.getName());
            deleteRule.setFields(fields);
            orgTip.setDeleteRule(deleteRule);

            // The user sees both a tip on the field and a notification, and the save stops.
            getView().showFieldTip(orgTip);
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("请按要求填写“%s”。", "Save_10", BOS_ENTITY_BUSINESS, new Object[0]),
                    orgProp.getDisplayName().toString()));
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // A Yes on the saveop confirm box runs refresh; any other answer does nothing.
        if (StringUtils.equals(e.getCallBackId(), SAVEOP)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                getView().invokeOperation("refresh");
            }
        } else if (StringUtils.equals(e.getCallBackId(), SaveValidatorCloseCallBack.REFRESHCALLBACKID)) {
            // For the validator callback id, a closed event carrying opType refresh is built and
            // passed to SaveValidatorCloseCallBack, which applies its own BillView and
            // refresh-operation checks.
            SaveValidatorCloseCallBack cb = new SaveValidatorCloseCallBack();
            Map<String, Object> data = new HashMap<>(1);
            data.put("opType", "refresh");
            ClosedCallBackEvent event = new ClosedCallBackEvent(getView(),
                    SaveValidatorCloseCallBack.REFRESHCALLBACKID, data);
            event.setView(getView());
            cb.closedCallBack(event);
        }
    }
}
