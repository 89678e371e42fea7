package kd.bos.entity.rule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;

/** The host's part for the rule tests: entities, forms with their rules, bill pages. */
final class RuleForms {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private RuleForms() {
    }

    /** Key-value pairs as a map, as metadata gives them. */
    static Map<String, Object> map(Object... pairs) {
        // Arguments alternate key and value. An odd count throws at pairs[i + 1], a non-String key
        // throws ClassCastException, and a repeated key keeps the last value.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static <T extends MainEntityType> T entity(T type) {
        // Every entity gets a Long "id" pk before registration; the tests add their own fields
        // after this returns.
        type.addProperty(new PKFieldProp("id", Long.class));
        EntityMetadataCache.register(type);
        return type;
    }

    /** A rule of the form: the action runs on rows of the entity, on new data and when one of the fields changes. */
    static Map<String, Object> rule(String entity, BRAction action, String... fields) {
        // The trigger fields keep the order they are given in.
        return map("entity", entity, "fields", Arrays.asList(fields), "action", action);
    }

    /**
     * The rules are appended in argument order, and every form uses the "bill" model type.
     */
    @SafeVarargs
    static FormConfig form(String formId, String entityId, Map<String, Object>... rules) {
        FormConfig form = new FormConfig(formId);
        form.setEntityTypeId(entityId);
        form.setModelType("bill");
        form.getRules().addAll(Arrays.asList(rules));
        FormMetadataCache.register(form);
        return form;
    }

    /** Opens the bill page, new when pk is null. */
    static BillView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        // The cast holds because form() registers the "bill" model type.
        return (BillView) SessionManager.getCurrent().show(parameter);
    }
}
