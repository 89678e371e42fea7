/*
 * Tests the must-input rule actions, which mark the editors of a field as required or not required
 * when a dependency field changes. A header field is marked on its editor, here a date range
 * editor holding two fields; an entry field is marked per row and on the whole column; a header
 * rule conditioned on an entry field only produces a tip. A second form checks the not-must-input
 * action on a field bound to two editors.
 */
package kd.bos.entity.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormConfig;
import kd.bos.mvc.bill.BillView;

public class SetMustInputActionTest {

    /**
     * The dependency set holds one field name; the rule's trigger fields are passed separately to
     * RuleForms.rule.
     */
    private static BRAction action(MustInputAction action, String field, String dependency) {
        action.setParameter(RuleForms.map("propertyname", field, "dependencyFields", new HashSet<>(Arrays.asList(dependency))));
        return action;
    }

    @Test
    public void editorsOfTheFieldAreMarkedWholeOrPerRowAndAHeaderConditionOnAnEntryFieldGetsTheTip() {
        MainEntityType type = RuleForms.entity(new MainEntityType("rule_must"));
        type.addProperty(new DecimalProp("amount"));
        // begindate is already required in metadata and enddate is not, yet the test later expects
        // enddate to be required as well.
        type.addProperty(new DateTimeProp("begindate")).setMustInput(true);
        FieldProp end = type.addProperty(new DateTimeProp("enddate"));
        type.addProperty(new FieldProp("remark", String.class)).setDisplayName(new LocaleString("备注"));
        EntryType entry = new EntryType("rule_must_e");
        entry.addProperty(new DecimalProp("qty"));
        entry.addProperty(new FieldProp("note", String.class));
        type.addProperty(new DynamicCollectionProperty("rule_must_e", entry));

        FormConfig form = RuleForms.form("rule_must", "rule_must",
                RuleForms.rule("rule_must", action(new SetMustInputAction(), "begindate", "amount"), "amount"),
                RuleForms.rule("rule_must_e", action(new SetMustInputAction(), "note", "qty"), "qty"),
                RuleForms.rule("rule_must", action(new SetMustInputAction(), "remark", "qty"), "amount"));
        // The begin and end dates share one DateRangeEdit control, so marking begindate is
        // expected to appear as setMustInput on daterange.
        form.getControls().addAll(Arrays.asList(RuleForms.map("key", "amount", "type", "FieldEdit"),
                RuleForms.map("key", "daterange", "type", "DateRangeEdit", "startKey", "begindate", "endKey", "enddate"),
                RuleForms.map("key", "remark", "type", "FieldEdit"),
                RuleForms.map("key", "rule_must_e", "type", "Container", "items", Arrays.asList(
                        RuleForms.map("key", "qty", "type", "FieldEdit"), RuleForms.map("key", "note", "type", "FieldEdit")))));
        BillView view = RuleForms.open("rule_must", null);
        for (int row = 0; row < 2; row++) {
            view.getModel().getEntryEntity("rule_must_e").addNew();
            // Setting qty on each of two rows fires the entry rule once per row, and each firing
            // gives a grid mark for that row plus a column mark for note.
            view.getModel().setValue("qty", BigDecimal.ONE, row);
        }
        // The expected order is the header mark and the tip first, then the pair of marks for row
        // 0, then the pair for row 1.
        assertEquals(SampleBill.list("setMustInput: {value=true, key=daterange}",
                "showTipNotification: 单据头字段备注(remark)的必录条件表达式仅支持配置单据头字段，请移除非单据头字段。",
                "setGridMustInput: {value={mustInput=true, row=0}, key=note}", "setMustInput: {value=true, key=note}",
                "setGridMustInput: {value={mustInput=true, row=1}, key=note}", "setMustInput: {value=true, key=note}"),
                SampleBill.shown(view));
        assertTrue(end.isMustInput());

        // With a binder map every editor bound to the field is marked.
        form = RuleForms.form("rule_must_bound", "rule_must",
                RuleForms.rule("rule_must", action(new SetNotMustInputAction(), "amount", "remark"), "remark"));
        // The binder map ties the field amount to two editors, amount and amount2; the second
        // editor also names amount as its fieldKey.
        form.setBinderMap(RuleForms.map("amount", Arrays.asList("amount", "amount2")));
        form.getControls().addAll(Arrays.asList(RuleForms.map("key", "amount", "type", "FieldEdit"),
                RuleForms.map("key", "amount2", "type", "FieldEdit", "fieldKey", "amount")));
        view = RuleForms.open("rule_must_bound", null);
        view.getModel().setValue("remark", "x");
        // Compared as sets, so the order of the two editors does not matter; the separate size
        // check of four pins the total count, which the set comparison alone would not.
        assertEquals(new HashSet<>(SampleBill.list("setMustInput: {value=false, key=amount}", "setMustInput: {value=false, key=amount2}")),
                new HashSet<>(SampleBill.shown(view)));
        assertEquals(4, SampleBill.shown(view).size());
    }
}
