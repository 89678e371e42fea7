/*
 * Nothing reaches a client in this stub: each show call only appends a map of action name and
 * parameter to an in-memory list, which getActionResult copies out in order, and confirms stack up
 * until the host answers the latest one.
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.mvc.SessionManager;

/**
 * Stand-in for the host platform's form view: builds controls and plug-ins from the form's
 * metadata, opens, runs operations and closes in the host's order, and records everything it
 * shows as client actions. Host-side members: open, click, answerConfirm, getReturnData.
 */
public abstract class AbstractFormView implements IFormView {
    private static Properties operationTypes;
    private final FormShowParameter showParameter;
    private final IDataModel model;
    private final FormRoot root;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private Object returnData;

    protected AbstractFormView(FormShowParameter showParameter, String entityId) {
        this.showParameter = showParameter;
        FormConfig config = showParameter.getFormConfig();
        MainEntityType type = entityId == null ? new MainEntityType(showParameter.getFormId()) : EntityMetadataCache.getDataEntityType(entityId);
        this.model = new DataModel(type, this);
        services.put(IPageCache.class, pageCache);
        services.put(IClientViewProxy.class, clientProxy);
        services.put(FormViewPluginProxy.class, pluginProxy);
        services.put(RuleContainer.class, new RuleContainer<FormRuleExecuteContext>(config.getRules()));
        root = FormMetadataCache.getRootControl(showParameter.getFormId());
        bind(root);
        for (String className : config.getPlugins()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(className);
            plugin.setView(this);
            pluginProxy.getPlugins().add(plugin);
        }
    }

    private void bind(Control control) {
        control.setView(this);
        controls.put(control.getKey().toLowerCase(), control);
        if (control instanceof Container) {
            ((Container) control).getItems().forEach(this::bind);
        }
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Host side: the plug-ins register, the data is created or loaded, then bound. */
    public void open() {
        pluginProxy.fireRegisterListener(new EventObject(this));
        loadData();
        pluginProxy.fireAfterBindData(new EventObject(this));
    }

    /** New data, the plug-ins' afterCreateNewData, then the form rules on the new data. */
    protected void loadData() {
        createNewData();
    }

    protected void createNewData() {
        model.createNewData();
        pluginProxy.fireAfterCreateNewData(new EventObject(this));
        raiseInitialized();
    }

    /** The form rules on the header, then on the rows of each entry. */
    protected void raiseInitialized() {
        List<RowDataEntity> rows = new ArrayList<>();
        rows.add(new RowDataEntity(0, model.getDataEntity()));
        ((DataModel) model).raise(new RaiseEventSource(RaiseEventType.Initialized, rows, model.getDataEntityType()));
        for (ICollectionProperty entry : model.getDataEntityType().getProperties().getCollectionProperties(true)) {
            rows = new ArrayList<>();
            for (DynamicObject row : model.getEntryEntity(entry.getName())) {
                rows.add(new RowDataEntity(rows.size(), row));
            }
            ((DataModel) model).raise(new RaiseEventSource(RaiseEventType.Initialized, rows, entry.getItemType()));
        }
    }

    /** Host side: the user clicks a button or other control. */
    public void click(String key) {
        pluginProxy.fireClick(getControl(key));
    }

    /** Host side: the user answers the latest open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(confirms.size() - 1);
        if (listener.getTarget() instanceof IConfirmCallBack) {
            ((IConfirmCallBack) listener.getTarget()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    public Object getReturnData() {
        return returnData;
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return key == null ? null : (T) controls.get(key.toLowerCase());
    }

    public Control getRootControl() {
        return root;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public String getPageId() {
        return showParameter.getPageId();
    }

    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    public IFormView getParentView() {
        return getViewNoPlugin(showParameter.getParentPageId());
    }

    private void show(String action, Object param) {
        clientProxy.addAction(action, param);
    }

    /** Opens a child form; its custom parameters pass through JSON as they do between host and client. */
    @SuppressWarnings("unchecked")
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setRootPageId(showParameter.getRootPageId() == null ? getPageId() : showParameter.getRootPageId());
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams()), Map.class));
        SessionManager.getCurrent().show(parameter);
        Map<String, Object> param = new HashMap<>();
        param.put("formId", parameter.getFormId());
        param.put("pageId", parameter.getPageId());
        show("showForm", param);
    }

    public void showMessage(String message) {
        show("showMessage", message);
    }

    public void showErrMessage(String message, String detail) {
        show("showErrMessage", message + detail);
    }

    public void showTipNotification(String message) {
        show("showTipNotification", message);
    }

    public void showErrorNotification(String message) {
        show("showErrorNotification", message);
    }

    public void showSuccessNotification(String message) {
        show("showSuccessNotification", message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(listener);
        show("showConfirm", message);
    }

    public void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        confirms.add(listener);
        show("showConfirm", title + "\n" + detail + "\n" + buttonNames.values());
    }

    public void showFieldTip(FieldTip fieldTip) {
        Map<String, Object> param = new HashMap<>();
        param.put("key", fieldTip.getFieldKey());
        param.put("tip", fieldTip.getTip());
        show("showFieldTip", param);
    }

    public void showFieldTips(List<FieldTip> fieldTips) {
        fieldTips.forEach(this::showFieldTip);
    }

    public void showOperationResult(OperationResult result) {
        showOperationResult(result, "");
    }

    public void showOperationResult(OperationResult result, String operateName) {
        List<String> errors = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            errors.add(info.getMessage());
        }
        Map<String, Object> param = new HashMap<>();
        param.put("success", result.isSuccess());
        param.put("message", result.getMessage());
        param.put("errors", errors);
        show("showOperationResult", param);
    }

    public void showOperationAllFieldLoc(OperationResult result) {
        show("showOperationAllFieldLoc", result.getValidateResult().getValidateErrors().size());
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs the entity's operation by key: the host's own types here, the others by the class the type map names. */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        Map<String, Object> opMeta = EntityMetadataCache.getOperations(getEntityId()).get(operateKey);
        String type = opMeta == null ? operateKey : (String) opMeta.get("type");
        switch (type) {
            case "new":
                return newData();
            case "refresh":
                return refresh();
            case "next":
            case "previous":
                return move("next".equals(type) ? 1 : -1);
            default:
                break;
        }
        if (opMeta == null) {
            throw new IllegalArgumentException(getEntityId() + " has no operation " + operateKey);
        }
        FormOperate operate = (FormOperate) newInstance(operationClass(type));
        operate.setView(this);
        operate.setOption(option == null ? OperateOption.create() : option);
        operate.initialize(opMeta);
        return operate.execute();
    }

    private static synchronized String operationClass(String type) {
        if (operationTypes == null) {
            operationTypes = new Properties();
            try (InputStream in = AbstractFormView.class.getClassLoader().getResourceAsStream("operationtypes.properties")) {
                operationTypes.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return operationTypes.getProperty(type, operationTypes.getProperty("*"));
    }

    protected OperationResult newData() {
        createNewData();
        show("updateView", null);
        return new OperationResult();
    }

    protected OperationResult refresh() {
        show("updateView", null);
        return new OperationResult();
    }

    /**
     * In this stub, next and previous never move to another record: they always return an
     * unsuccessful result and leave the data as it is.
     */
    protected OperationResult move(int step) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        return result;
    }

    public void updateView(String key) {
        updateView(key, -1);
    }

    public void updateView(String key, int rowIndex) {
        Map<String, Object> param = new HashMap<>();
        param.put("key", key);
        Control control = getControl(key);
        if (control instanceof FieldEdit && ((FieldEdit) control).getProperty() != null) {
            Object value = model.getValue(((FieldEdit) control).getFieldKey(), rowIndex);
            param.put("value", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).size() : value);
        }
        show("updateView", param);
    }

    /** Asks the plug-ins; unless one cancels, the page closes (releasing its locks) and the parent runs the close callback with the returned data. */
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        pluginProxy.fireBeforeClosed(event);
        if (event.isCancel()) {
            return;
        }
        SessionManager.getCurrent().remove(getPageId());
        MutexHelper.release(this);
        MutexHelper.releaseIntents(this);
        show("close", getPageId());
        CloseCallBack callBack = showParameter.getCloseCallBack();
        IFormView parent = getParentView();
        if (callBack != null && callBack.getClassName() != null && parent != null) {
            ClosedCallBackEvent closed = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            closed.setView(parent);
            ((ICloseCallBack) newInstance(callBack.getClassName())).closedCallBack(closed);
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void sendFormAction(IFormView view) {
        show("sendFormAction", view.getPageId());
    }

    /** The show parameter is this object in the stand-in, so there is no copy to update. */
    public void cacheFormShowParameter() {
    }

    public void openUrl(String url) {
        show("openUrl", url);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.setInvisible(!visible);
            }
            Map<String, Object> param = new HashMap<>();
            param.put("key", key);
            param.put("value", visible);
            show("setVisible", param);
        }
    }

    public List<Object> getActionResult() {
        return new ArrayList<>(clientProxy.getActions());
    }

    /** The page cache: string values of this page. */
    private static class PageCache implements IPageCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        public String get(String key) {
            return values.get(key);
        }

        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        public void remove(String key) {
            values.remove(key);
        }
    }

    /** The client proxy: every action the page sends, in order. */
    private static class ClientViewProxy implements IClientViewProxy {
        private final List<Map<String, Object>> actions = new CopyOnWriteArrayList<>();

        public void addAction(String action, Object param) {
            Map<String, Object> map = new HashMap<>();
            map.put("action", action);
            map.put("param", param);
            actions.add(map);
        }

        public List<Map<String, Object>> getActions() {
            return Collections.unmodifiableList(actions);
        }
    }
}
