/*
 * A static initializer registers all metadata for the sample bill. This covers a base data type
 * holding two stored organisations; the bill entity with its status, main organisation, audit,
 * modifier and entry fields; seven operations; and a bill form config. It also switches the shared
 * list form to the list model. The public helpers then drive pages through the current session:
 * openList shows the list for this bill, and openBill shows a bill page from a given view and
 * fetches it by page id. fill writes a number, an organisation and one entry row through the
 * model, and shown turns a page's client actions into strings for printing and assertions.
 */
package demo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.ModifierIdProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

/**
 * The host's part for a sample bill "demo_bill": its entity, operations and forms, two stored
 * organisations, and its list and bill pages.
 */
public class SampleBill {
    /**
     * A compile-time constant, so reading BILL alone does not run the static initializer; calling
     * any method or reading orgA or orgB does.
     */
    public static final String BILL = "demo_bill";
    /**
     * The pk that ORM.save returned for the first stored organisation. It is set once in the
     * static initializer and read by callers as a valid main organisation value.
     */
    public static Object orgA;
    public static Object orgB;

    static {
        BasedataEntityType org = new BasedataEntityType("bos_org");
        org.addProperty(new PKFieldProp("id", Long.class));
        org.addProperty(new FieldProp("name", String.class));
        EntityMetadataCache.register(org);
        // Each call saves one record that has only its name set and keeps the pk that comes back.
        orgA = storeOrg(org, "总部");
        orgB = storeOrg(org, "分部");

        BillEntityType bill = new BillEntityType(BILL);
        // The bill number and main organisation are named by key here, before the properties with
        // those keys are added below.
        bill.setBillNo("billno");
        bill.setMainOrg("org");
        bill.addProperty(new PKFieldProp("id", Long.class));
        bill.addProperty(new FieldProp("billno", String.class)).setDisplayName(new LocaleString("单据编号"));
        BillStatusProp status = bill.addProperty(new BillStatusProp("billstatus"));
        // Status A and status B name no extra fields. Status C names the auditor and auditdate
        // fields added below, and AuditTest expects both to be filled by audit.
        status.getStatusItems().add(new BillStatusProp.StatusItemPro("A", null, null));
        status.getStatusItems().add(new BillStatusProp.StatusItemPro("B", null, null));
        status.getStatusItems().add(new BillStatusProp.StatusItemPro("C", "auditor", "auditdate"));
        bill.addProperty(new MainOrgProp("org", org)).setDisplayName(new LocaleString("主组织"));
        bill.addProperty(new FieldProp("auditor", Long.class));
        bill.addProperty(new DateTimeProp("auditdate"));
        // addProperty returns the property it adds. The modifier name field is therefore
        // registered first and then handed straight to the modifier id field.
        bill.addProperty(new ModifierIdProp("modifier", bill.addProperty(new FieldProp("modifiername", String.class))));
        bill.addProperty(new ModifyDateProp("modifytime"));
        EntryType entry = new EntryType("entryentity");
        entry.addProperty(new FieldProp("material", String.class));
        entry.addProperty(new DecimalProp("qty"));
        // Entry rows live under the key entryentity, which is the same key fill passes to
        // getEntryEntity.
        bill.addProperty(new DynamicCollectionProperty("entryentity", entry));
        EntityMetadataCache.register(bill);

        // Key and type are equal for every default operation. Only submit, audit and unaudit carry
        // a status parameter, which writes B, C and A respectively.
        operation("new", "new", "新增", null);
        operation("refresh", "refresh", "刷新", null);
        operation("save", "save", "保存", null);
        operation("submit", "submit", "提交", status("B"));
        operation("audit", "audit", "审核", status("C"));
        operation("unaudit", "unaudit", "反审核", status("A"));
        operation("delete", "delete", "删除", null);

        FormConfig form = new FormConfig(BILL);
        form.setCaption(new LocaleString("示例单据"));
        form.setEntityTypeId(BILL);
        form.setModelType("bill");
        FormMetadataCache.register(form);
        // The shared bos_list form is fetched from the cache and set to the list model. openList
        // shows this form with this bill as its bill form.
        FormMetadataCache.getFormConfig("bos_list").setModelType("list");
    }

    /**
     * Saves one organisation of the given type with only its name set, and returns the pk produced
     * by ORM.save.
     */
    private static Object storeOrg(BasedataEntityType org, String name) {
        DynamicObject record = new DynamicObject(org);
        record.set("name", name);
        return ORM.save(record);
    }

    /**
     * Builds the parameter of a status-changing operation. statusProp names the status field and
     * value gives the code to write; for example, status("B") means set billstatus to B.
     */
    private static Map<String, Object> status(String value) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("statusProp", "billstatus");
        parameter.put("value", value);
        return parameter;
    }

    /** Registers (or replaces) an operation of the sample bill and returns its metadata. */
    public static Map<String, Object> operation(String key, String type, String name, Map<String, Object> parameter) {
        // The metadata holds key, type, a name map with one zh_CN entry, and parameter. Tests put
        // successMsg or uniqueGroups on the returned map.
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("key", key);
        opMeta.put("type", type);
        Map<String, Object> names = new HashMap<>();
        names.put("zh_CN", name);
        opMeta.put("name", names);
        // A null parameter becomes an empty map, so parameter is never null in the registered
        // metadata.
        opMeta.put("parameter", parameter == null ? new HashMap<>() : parameter);
        EntityMetadataCache.registerOperation(BILL, opMeta);
        return opMeta;
    }

    public static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(BILL);
        // The cast requires that showing the list form in the current session yields a ListView.
        return (ListView) SessionManager.getCurrent().show(parameter);
    }

    /** Opens a bill from the list, new when pk is null. */
    public static BillView openBill(IFormView list, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        parameter.setPkId(pk);
        // The page id is read from the parameter after showForm. The page is then looked up in the
        // current session rather than taken from the return value.
        list.showForm(parameter);
        return (BillView) SessionManager.getCurrent().getView(parameter.getPageId());
    }

    /** Fills a new bill: number, organisation and one entry row. */
    public static void fill(IFormView bill, String billNo, Object org) {
        // Values go through the model. org may be null, which is how Example produces a bill
        // without a main organisation.
        bill.getModel().setValue("billno", billNo);
        bill.getModel().setValue("org", org);
        DynamicObject row = bill.getModel().getEntryEntity("entryentity").addNew();
        // For bill number DEMO-001 the row gets material M-DEMO-001 and quantity 1.
        row.set("material", "M-" + billNo);
        row.set("qty", java.math.BigDecimal.ONE);
    }

    /** What the page showed: "action: param" for each client action. */
    public static List<String> shown(IFormView view) {
        List<String> shown = new ArrayList<>();
        for (Object action : view.getActionResult()) {
            // Every action must be a map, or the cast throws. A missing action or param entry
            // prints as the text null.
            Map<?, ?> map = (Map<?, ?>) action;
            shown.add(map.get("action") + ": " + map.get("param"));
        }
        return shown;
    }

    /**
     * A fixed-size list of the arguments, which tests use as the expected value of shown in
     * assertEquals.
     */
    public static List<String> list(String... values) {
        return Arrays.asList(values);
    }
}
