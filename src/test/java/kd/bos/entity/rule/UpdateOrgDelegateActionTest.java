/*
 * Checks that UpdateOrgDelegateAction copies a bill's main org into the org fields tied to it by
 * an org relation, using bill forms built in memory through RuleForms. Each test registers a base
 * data type for org units and a bill type whose main org is org, and marks the following fields
 * with the delegate helper. It then wires rules to the form and saves records through ORM before
 * opening a view. The first test follows one bill through load, a main org change, a user's edit
 * and a submit. The second checks that rules listed after the action still run when the action's
 * own writes fire other rules.
 */
package kd.bos.entity.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;

public class UpdateOrgDelegateActionTest {

    /**
     * Adds an org relation naming the field org to the given prop, which is what makes these props
     * follow the main org in the assertions below.
     */
    private static OrgProp delegate(OrgProp prop) {
        prop.getOrgRelation().add(new OrgRelationItem(new OrgRelationItemOrg("org")));
        return prop;
    }

    /**
     * The field must hold a record: an empty one makes getPkValue throw NullPointerException, so
     * the assertions also prove that each read field was filled.
     */
    private static Object pk(IDataModel model, String field, int row) {
        return ((DynamicObject) model.getValue(field, row)).getPkValue();
    }

    @Test
    public void delegateOrgsDefaultWhenEmptyOnLoadAllOnOrgChangeAndAUsersChoiceSurvivesTheNextRedraw() {
        BasedataEntityType org = RuleForms.entity(new BasedataEntityType("rule_orgunit"));
        org.addProperty(new FieldProp("name", String.class));
        BillEntityType type = RuleForms.entity(new BillEntityType("rule_org"));
        type.setMainOrg("org");
        BillStatusProp status = type.addProperty(new BillStatusProp("billstatus"));
        status.getStatusItems().add(new BillStatusProp.StatusItemPro("A", null, null));
        status.getStatusItems().add(new BillStatusProp.StatusItemPro("B", null, null));
        type.addProperty(new MainOrgProp("org", org));
        type.addProperty(delegate(new OrgProp("settleorg", org)));
        EntryType entry = new EntryType("rule_org_e");
        entry.addProperty(delegate(new OrgProp("entryorg", org)));
        type.addProperty(new DynamicCollectionProperty("rule_org_e", entry));
        EntityMetadataCache.registerOperation("rule_org", RuleForms.map("key", "submit", "type", "submit", "name", RuleForms.map("zh_CN", "提交"),
                "parameter", RuleForms.map("statusProp", "billstatus", "value", "B")));
        UpdateOrgDelegateAction action = new UpdateOrgDelegateAction();
        // orgField names the main org field whose value is copied; the rule below fires on changes
        // to that same field.
        action.setParameter(RuleForms.map("orgField", "org"));
        // The second rule lacks its orgField and does nothing.
        RuleForms.form("rule_org", "rule_org", RuleForms.rule("rule_org", action, "org"),
                RuleForms.rule("rule_org", new UpdateOrgDelegateAction(), "org"));

        // Two saved org units: a becomes the bill's main org and b the one preset on the first
        // entry row.
        Object a = ORM.save(new DynamicObject(org));
        Object b = ORM.save(new DynamicObject(org));
        DynamicObject bill = new DynamicObject(type);
        bill.set("billstatus", "A");
        bill.set("org", ORM.load("rule_orgunit", a));
        bill.getDynamicObjectCollection("rule_org_e").addNew().set("entryorg", ORM.load("rule_orgunit", b));
        // The second row has no entryorg, which is the empty case that loading must fill.
        bill.getDynamicObjectCollection("rule_org_e").addNew();
        BillView view = RuleForms.open("rule_org", ORM.save(bill));
        IDataModel model = view.getModel();
        // On load only empty delegates are filled: settleorg and row 1 get a from org, while row 0
        // keeps its b, giving a, b, a.
        assertEquals(Arrays.asList(a, b, a), Arrays.asList(pk(model, "settleorg", -1), pk(model, "entryorg", 0), pk(model, "entryorg", 1)));

        // A main org change overwrites every delegate, set or not: settleorg and row 1 go from a
        // to b, and row 0 stays b, giving b, b, b.
        model.setValue("org", b);
        assertEquals(Arrays.asList(b, b, b), Arrays.asList(pk(model, "settleorg", -1), pk(model, "entryorg", 0), pk(model, "entryorg", 1)));

        // A user's own choice that differs from org b; the submit must not reset it back to org.
        model.setValue("settleorg", a);
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("B", model.getValue("billstatus"));
        assertEquals(a, pk(model, "settleorg", -1));
    }

    @Test
    public void rulesAfterTheDelegateActionStillRunWhenItsWritesRaiseRulesOfTheirOwn() {
        BasedataEntityType org = RuleForms.entity(new BasedataEntityType("rule_orgunit2"));
        org.addProperty(new FieldProp("name", String.class));
        BillEntityType type = RuleForms.entity(new BillEntityType("rule_org2"));
        type.setMainOrg("org");
        type.addProperty(new MainOrgProp("org", org));
        type.addProperty(delegate(new OrgProp("settleorg", org)));
        type.addProperty(new FieldProp("settlename", String.class));
        type.addProperty(new FieldProp("orgname", String.class));
        UpdateOrgDelegateAction action = new UpdateOrgDelegateAction();
        action.setParameter(RuleForms.map("orgField", "org"));
        RuleForms.form("rule_org2", "rule_org2", RuleForms.rule("rule_org2", action, "org"),
                RuleForms.rule("rule_org2", TakeBasePropertyActionTest.take("settleorg.name", "settlename"), "settleorg"),
                RuleForms.rule("rule_org2", TakeBasePropertyActionTest.take("org.name", "orgname"), "org"));
        DynamicObject unit = new DynamicObject(org);
        unit.set("name", "North");

        // Opens a new bill, as there is no pk to load.
        IDataModel model = RuleForms.open("rule_org2", null).getModel();
        // The action's write to settleorg fires the settleorg rule, which fills settlename, and
        // the org rule listed after it must still fill orgname.
        model.setValue("org", ORM.save(unit));
        assertEquals(Arrays.asList("North", "North"), Arrays.asList(model.getValue("settlename"), model.getValue("orgname")));
    }
}
