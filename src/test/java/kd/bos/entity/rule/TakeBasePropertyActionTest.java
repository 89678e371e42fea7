/*
 * Tests the rule action that copies properties of base data references into other fields. The
 * names behind a multi-base-data field are joined into one text, and on each entry row the
 * material's name and unit reference are copied. The test stores units, materials and a bill
 * through ORM, then opens the stored bill and reads back what the rules set on the loaded data.
 */
package kd.bos.entity.rule;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;

public class TakeBasePropertyActionTest {

    /**
     * Takes source and target names in pairs; an odd trailing name is dropped by the integer
     * division.
     */
    static BRAction take(String... srcAndTargets) {
        TakeBasePropertyAction action = new TakeBasePropertyAction();
        Object[] expression = new Object[srcAndTargets.length / 2];
        for (int i = 0; i < expression.length; i++) {
            expression[i] = RuleForms.map("srcField", srcAndTargets[2 * i], "targetField", srcAndTargets[2 * i + 1]);
        }
        action.setParameter(RuleForms.map("expression", Arrays.asList(expression), "onlyEmptyRow", false));
        return action;
    }

    /**
     * Stores a base data record with its name and, when one is given, a unit reference, and
     * returns the record so its key can be compared later.
     */
    private static DynamicObject store(BasedataEntityType type, String name, Object unit) {
        DynamicObject record = new DynamicObject(type);
        record.set("name", name);
        if (unit != null) {
            record.set("unit", unit);
        }
        ORM.save(record);
        return record;
    }

    @Test
    public void aBaseDataPropertyIsCarriedToEachRowAndMultiBaseDataIsJoined() {
        BasedataEntityType unit = RuleForms.entity(new BasedataEntityType("rule_unit"));
        unit.addProperty(new FieldProp("name", String.class));
        BasedataEntityType material = RuleForms.entity(new BasedataEntityType("rule_material"));
        material.addProperty(new FieldProp("name", String.class));
        material.addProperty(new BasedataProp("unit", unit));
        MainEntityType type = RuleForms.entity(new MainEntityType("rule_take"));
        // The multi-base-data field keeps its references in rows of this type, each held in
        // fbasedataid.
        DynamicObjectType tag = new DynamicObjectType("rule_take_tag");
        tag.addProperty(new BasedataProp("fbasedataid", material));
        type.addProperty(new MulBasedataProp("tags", tag));
        type.addProperty(new FieldProp("tagnames", String.class));
        EntryType entry = new EntryType("rule_take_e");
        entry.addProperty(new BasedataProp("material", material));
        entry.addProperty(new FieldProp("materialname", String.class));
        entry.addProperty(new BasedataProp("unit", unit));
        type.addProperty(new DynamicCollectionProperty("rule_take_e", entry));
        // A source without ".property" is passed over.
        RuleForms.form("rule_take", "rule_take",
                RuleForms.rule("rule_take", take("tags.name", "tagnames"), "tags"),
                RuleForms.rule("rule_take_e", take("material", "materialname", "material.name", "materialname", "material.unit", "unit"), "material"));

        DynamicObject kg = store(unit, "kg", null);
        DynamicObject m = store(unit, "m", null);
        // The bracketed name checks that the joined text keeps names exactly as they are.
        DynamicObject[] materials = { store(material, "Steel [Q235]", kg), store(material, "Wood", m) };
        DynamicObject bill = new DynamicObject(type);
        for (DynamicObject item : materials) {
            // Each material goes both into the tags collection and into its own entry row, so the
            // rules see two tags and two rows.
            bill.getDynamicObjectCollection("tags").addNew().set("fbasedataid", item);
            bill.getDynamicObjectCollection("rule_take_e").addNew().set("material", item);
        }
        Object pk = ORM.save(bill);

        // No field is changed in this test, so the expected values come from the rules firing as
        // the stored bill is loaded.
        IDataModel model = RuleForms.open("rule_take", pk).getModel();
        // Names are joined in tag order, separated by a comma and a space.
        assertEquals("Steel [Q235], Wood", model.getValue("tagnames"));
        assertEquals(Arrays.asList("Steel [Q235]", "Wood"), Arrays.asList(model.getValue("materialname", 0), model.getValue("materialname", 1)));
        for (int row = 0; row < 2; row++) {
            // The unit carried onto a row is the material's own unit record, compared by key and
            // name: kg for row 0 and m for row 1.
            DynamicObject carried = (DynamicObject) model.getValue("unit", row);
            assertEquals(Arrays.asList((row == 0 ? kg : m).getPkValue(), row == 0 ? "kg" : "m"), Arrays.asList(carried.getPkValue(), carried.get("name")));
        }
    }
}
