/*
 * Fixture metadata for the list operation tests. The static block registers a bill with an
 * attachment field and base data with a two-value enable status, each with a form of model type
 * "bill". It also registers their operations and a bill parameter that turns softdelete on for the
 * base data. Helpers open a list over a bill form and store attachments or records through the
 * ORM. BILL and BASE are compile-time constants, so reading them alone does not run the static
 * block; calling any method of the class does.
 */
package kd.bos.entity.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.param.ParameterReader;

/**
 * The host's part for the list operation tests: a bill "demo_attbill" with an attachment field,
 * base data "demo_material" with an enable status and soft delete on, their operations and forms.
 */
class ListOpData {
    static final String BILL = "demo_attbill";
    static final String BASE = "demo_material";

    static {
        BillEntityType bill = new BillEntityType(BILL);
        bill.addProperty(new PKFieldProp("id", Long.class));
        bill.addProperty(new FieldProp("number", String.class));
        bill.addProperty(new AttachmentProp("attachmentfield"));
        register(bill, "bill");
        operation(BILL, "delete", "delete", "删除", null);
        // Same delete type, keyed apart, with listDelScope=focus; the next key sets
        // afterOperation=new.
        operation(BILL, "delete_focus", "delete", "删除", "listDelScope", "focus");
        operation(BILL, "delete_new", "delete", "删除", "afterOperation", "new");

        BasedataEntityType base = new BasedataEntityType(BASE);
        base.addProperty(new PKFieldProp("id", Long.class));
        base.addProperty(new FieldProp("number", String.class));
        BillStatusProp enable = base.addProperty(new BillStatusProp("enable"));
        // The status values "0" and "1" are the values the disable and enable operations below
        // write.
        enable.getStatusItems().add(new BillStatusProp.StatusItemPro("0", null, null));
        enable.getStatusItems().add(new BillStatusProp.StatusItemPro("1", null, null));
        register(base, "bill");
        operation(BASE, "delete", "delete", "删除", null);
        operation(BASE, "enable", "statusconvert", "启用", "statusProp", "enable", "value", "1");
        operation(BASE, "disable", "statusconvert", "禁用", "statusProp", "enable", "value", "0");
        // The parameter type is built here with only the softdelete field.
        DynamicObjectType parameterType = new DynamicObjectType("bos_billparameter");
        parameterType.addProperty(new FieldProp("softdelete", Boolean.class));
        DynamicObject parameter = new DynamicObject(parameterType);
        parameter.set("softdelete", true);
        ParameterReader.setBillParameter(BASE, parameter);
    }

    /**
     * The form is registered under the entity's name with the entity type id set, so opening that
     * form id resolves to this entity.
     */
    static void register(MainEntityType type, String modelType) {
        EntityMetadataCache.register(type);
        FormConfig form = new FormConfig(type.getName());
        form.setEntityTypeId(type.getName());
        form.setModelType(modelType);
        FormMetadataCache.register(form);
    }

    /** Registers an operation; the pairs are its parameter. */
    static void operation(String entity, String key, String type, String name, String... pairs) {
        Map<String, Object> opMeta = new HashMap<>();
        Map<String, Object> parameter = new HashMap<>();
        // Pairs are read as key then value, so the count must be even. An explicit null, as in the
        // first delete registrations, skips the loop and leaves the parameter empty. For example,
        // ("value", "1") gives {value=1}.
        for (int i = 0; pairs != null && i < pairs.length; i += 2) {
            parameter.put(pairs[i], pairs[i + 1]);
        }
        Map<String, Object> names = new HashMap<>();
        // The display name is stored for the zh_CN locale only.
        names.put("zh_CN", name);
        opMeta.put("key", key);
        opMeta.put("type", type);
        opMeta.put("name", names);
        opMeta.put("parameter", parameter);
        EntityMetadataCache.registerOperation(entity, opMeta);
    }

    static ListView openList(String listFormId, String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listFormId);
        parameter.setBillFormId(billFormId);
        return (ListView) SessionManager.getCurrent().show(parameter);
    }

    /** A stored bos_attachment record whose file is in the attachment file store when stored is true. */
    static Object attachment(String fileId, boolean stored) {
        // The record is saved whether or not its file was uploaded. With stored false, the file id
        // points at nothing in the store.
        DynamicObject attachment = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
        attachment.set("ffileid", fileId);
        attachment.set("fbilltype", BILL);
        if (stored) {
            // The file content is the bytes of its own id, for example "files/R-1.txt".
            FileServiceFactory.getAttachmentFileService().upload(fileId, fileId.getBytes());
        }
        return ORM.save(attachment);
    }

    /** A stored record of the entity; a bill gets one attachment in its attachment field. */
    static Object record(String entity, String number) {
        // For BILL, one attachment row is added, pointing at a stored attachment whose file is
        // "files/<number>.txt". Any other entity gets enable "1" instead. The value of the final
        // save is returned.
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        record.set("number", number);
        if (BILL.equals(entity)) {
            DynamicObject row = record.getDynamicObjectCollection("attachmentfield").addNew();
            row.set("fbasedataid_id", attachment("files/" + number + ".txt", true));
        } else {
            record.set("enable", "1");
        }
        return ORM.save(record);
    }
}
