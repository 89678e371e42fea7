package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform's FormConfig: a form's metadata as the host registers it: caption,
 * entity, model type, plug-in classes, control definitions ({key, type, fieldKey, startKey, endKey,
 * items}), binder map and rules.
 */
public class FormConfig {
    private final String formId;
    private LocaleString caption;
    private String entityTypeId;
    private String appId;
    private String modelType = "dynamicform";
    private Map<String, Object> binderMap;
    private final List<String> plugins = new ArrayList<>();
    private final List<Map<String, Object>> controls = new ArrayList<>();
    private final List<Map<String, Object>> rules = new ArrayList<>();

    public FormConfig(String formId) {
        this.formId = formId;
        this.caption = new LocaleString(formId);
    }

    public String getFormId() {
        return formId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public boolean isHasBinderMap() {
        return binderMap != null;
    }

    public Map<String, Object> getBinderMap() {
        return binderMap;
    }

    public void setBinderMap(Map<String, Object> binderMap) {
        this.binderMap = binderMap;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<Map<String, Object>> getControls() {
        return controls;
    }

    /** The rules: {"entity": entity whose rows raise it, "fields": fields whose change raises it, "action": a BRAction}. */
    public List<Map<String, Object>> getRules() {
        return rules;
    }
}
