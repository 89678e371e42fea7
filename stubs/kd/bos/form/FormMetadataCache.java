package kd.bos.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TimeRangeEdit;

/**
 * Stand-in for the host platform's FormMetadataCache: form configs the host registers, or reads
 * from forms/FORMID.json on the class path. A form without metadata opens empty. A form bound to
 * an entity and given no controls gets a field editor per field (a flex editor for a flex field) and
 * a container per entry. A field editor's "lock" names the bill statuses it is locked in, e.g.
 * "submit,audit".
 */
public class FormMetadataCache {
    private static final Map<String, FormConfig> forms = new ConcurrentHashMap<>();

    public static void register(FormConfig config) {
        forms.put(config.getFormId(), config);
    }

    public static FormConfig getFormConfig(String formId) {
        return forms.computeIfAbsent(formId, FormMetadataCache::read);
    }

    @SuppressWarnings("unchecked")
    private static FormConfig read(String formId) {
        FormConfig config = new FormConfig(formId);
        try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return config;
            }
            JSONObject json = JSON.parseObject(text(in));
            config.setCaption(new LocaleString(json.getString("caption")));
            for (Object plugin : json.getJSONArray("plugins")) {
                config.getPlugins().add((String) plugin);
            }
            for (Object control : json.getJSONArray("controls")) {
                config.getControls().add((Map<String, Object>) control);
            }
            return config;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new, unbound control tree of the form. */
    public static FormRoot getRootControl(String formId) {
        FormConfig config = getFormConfig(formId);
        FormRoot root = new FormRoot();
        root.setKey(formId);
        if (config.getControls().isEmpty() && config.getEntityTypeId() != null) {
            addFieldEdits(root, EntityMetadataCache.getDataEntityType(config.getEntityTypeId()));
        } else {
            addControls(root, config.getControls());
        }
        return root;
    }

    private static void addFieldEdits(Container container, IDataEntityType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty) {
                Container entry = new Container();
                entry.setKey(property.getName());
                container.getItems().add(entry);
                addFieldEdits(entry, ((ICollectionProperty) property).getItemType());
            } else {
                FieldEdit edit = property instanceof FlexProp ? new FlexEdit() : new FieldEdit();
                edit.setKey(property.getName());
                edit.setFieldKey(property.getName());
                container.getItems().add(edit);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void addControls(Container container, List<Map<String, Object>> definitions) {
        for (Map<String, Object> definition : definitions) {
            Control control = create((String) definition.get("type"));
            control.setKey((String) definition.get("key"));
            if (control instanceof FieldEdit) {
                Object fieldKey = definition.getOrDefault("fieldKey", definition.get("startKey"));
                ((FieldEdit) control).setFieldKey((String) (fieldKey == null ? definition.get("key") : fieldKey));
                for (String status : String.valueOf(definition.getOrDefault("lock", "")).split(",")) {
                    if (!status.isEmpty()) {
                        ((FieldEdit) control).getLocks().add(BillOperationStatus.valueOf(status.trim().toUpperCase()));
                    }
                }
            }
            if (control instanceof DateRangeEdit) {
                ((DateRangeEdit) control).setStartDateFieldKey((String) definition.get("startKey"));
                ((DateRangeEdit) control).setEndDateFieldKey((String) definition.get("endKey"));
            }
            if (control instanceof Container) {
                addControls((Container) control, (List<Map<String, Object>>) definition.getOrDefault("items", new ArrayList<>()));
            }
            container.getItems().add(control);
        }
    }

    private static Control create(String type) {
        switch (type) {
            case "Button": return new Button();
            case "Label": return new Label();
            case "Html": return new Html();
            case "ProgressBar": return new ProgressBar();
            case "FieldEdit": return new FieldEdit();
            case "DateRangeEdit": return new DateRangeEdit();
            case "TimeRangeEdit": return new TimeRangeEdit();
            case "Container": return new Container();
            default: throw new IllegalArgumentException("unknown control type " + type);
        }
    }

    public static BinderMap getBinderMap(String formId) {
        BinderMap binderMap = new BinderMap();
        binderMap.setMap(getFormConfig(formId).getBinderMap());
        return binderMap;
    }

    private static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
