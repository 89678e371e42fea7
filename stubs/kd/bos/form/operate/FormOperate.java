package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.list.IListView;

/**
 * Stand-in for the host platform's FormOperate: one operation run on a view with its metadata and
 * option. execute() runs the hooks in the host's order: right check (list views through
 * checkRightInListForm), select-data check, beforeInvokeOperation, invokeOperation,
 * afterInvokeOperation.
 */
public abstract class FormOperate {
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private Map<String, Object> opMeta = new HashMap<>();
    private final OperateLog operateLog = new OperateLog();
    private ConfirmTypes confirmTypes = ConfirmTypes.Default;
    private boolean cancelRefresh;

    public void initialize(Map<String, Object> opMeta) {
        this.opMeta = opMeta;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getOperateKey() {
        return (String) opMeta.get("key");
    }

    public String getType() {
        return (String) opMeta.get("type");
    }

    public LocaleString getOperateName() {
        return LocaleFromOpMeta(opMeta, "name");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getParameter() {
        Object parameter = opMeta.get("parameter");
        return parameter == null ? new HashMap<>() : (Map<String, Object>) parameter;
    }

    public String getEntityId() {
        return view.getEntityId();
    }

    public String getPageId() {
        return view.getPageId();
    }

    public String getPermissionItemId() {
        return (String) opMeta.get("permission");
    }

    public String getPermissionEntityId() {
        return option.getVariableValue("permissionentityid", getEntityId());
    }

    public OperateLog getOperateLog() {
        return operateLog;
    }

    public void setConfirmTypes(ConfirmTypes confirmTypes) {
        this.confirmTypes = confirmTypes;
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }

    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    /** A text of the metadata: a map of languages or a plain text. */
    @SuppressWarnings("unchecked")
    protected LocaleString LocaleFromOpMeta(Map<String, Object> opMeta, String key) {
        Object value = opMeta.get(key);
        if (value instanceof Map) {
            return LocaleString.fromMap((Map<String, Object>) value);
        }
        return value == null ? null : new LocaleString(value.toString());
    }

    public boolean needSelectData() {
        return true;
    }

    public boolean isRemoteInvoke() {
        return view instanceof IListView;
    }

    /** The ticked rows of a list; with none ticked, the focused row. */
    public ListSelectedRowCollection getListSelectedData() {
        if (!(view instanceof IListView)) {
            return new ListSelectedRowCollection();
        }
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        if (rows.isEmpty() && getListFocusRow().getPrimaryKeyValue() != null) {
            rows = new ListSelectedRowCollection();
            rows.add(getListFocusRow());
        }
        return rows;
    }

    public ListSelectedRow getListFocusRow() {
        return ((IListView) view).getCurrentSelectedRowInfo();
    }

    protected String getScene(IFormView view) {
        return view instanceof IMobileView || "mobile".equals(RequestContext.get().getClient()) ? "mobile" : "pc";
    }

    /** The stand-in host grants every permission item. */
    protected void doPermission(OperationResult result, String permissionItemId, Object pkValue) {
    }

    protected int hasRight(OperationResult result) {
        doPermission(result, getPermissionItemId(), 0L);
        return result.isSuccess() ? 1 : 0;
    }

    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
        return hasRight(result);
    }

    public OperationResult execute() {
        OperationResult result = new OperationResult();
        int right = view instanceof IListView ? checkRightInListForm(view.getModel().getDataEntityType(), result) : hasRight(result);
        if (right == 0 || !result.isSuccess()) {
            result.setSuccess(false);
            view.showOperationResult(result);
            return result;
        }
        if (view instanceof IListView && needSelectData() && getListSelectedData().isEmpty()) {
            result.setSuccess(false);
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FormOperate_0", "bos-form-core"));
            return result;
        }
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        OperationResult opResult = invokeOperation();
        afterInvokeOperation(opResult);
        return opResult;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    public OperationResult invokeOperation() {
        return new OperationResult();
    }

    protected void afterInvokeOperation(OperationResult result) {
    }
}
