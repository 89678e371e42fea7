/*
 * Tests the rule action that copies one field into another: a date into text using the user's date
 * format, a decimal into text, a decimal into another decimal only where the target is empty, and
 * a rule whose source field does not exist. Each rule fires on a change of its listed field,
 * either on the header or per entry row.
 */
package kd.bos.entity.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class SetEqutionActionTest {

    /**
     * Builds one action with a single source-target pair; with onlyEmptyRow true, a target that
     * already holds a value is kept.
     */
    private static BRAction copy(String src, String target, boolean onlyEmptyRow) {
        SetEqutionAction action = new SetEqutionAction();
        action.setParameter(RuleForms.map("expression", Arrays.asList(RuleForms.map("srcField", src, "targetField", target)),
                "onlyEmptyRow", onlyEmptyRow));
        return action;
    }

    @Test
    public void theTargetTakesTheSourceOnEachRowAsTextWhereItIsTextAndAnUnknownSourceIsRefused() throws Exception {
        MainEntityType type = RuleForms.entity(new MainEntityType("rule_eq"));
        type.addProperty(new DateProp("billdate"));
        type.addProperty(new FieldProp("datetext", String.class));
        EntryType entry = new EntryType("rule_eq_e");
        entry.setDisplayName(new LocaleString("明细"));
        entry.addProperty(new DecimalProp("price"));
        entry.addProperty(new FieldProp("pricetext", String.class));
        entry.addProperty(new DecimalProp("amount"));
        entry.addProperty(new DecimalProp("qty"));
        type.addProperty(new DynamicCollectionProperty("rule_eq_e", entry));
        RuleForms.form("rule_eq", "rule_eq",
                RuleForms.rule("rule_eq", copy("billdate", "datetext", false), "billdate"),
                RuleForms.rule("rule_eq_e", copy("price", "pricetext", false), "price"),
                RuleForms.rule("rule_eq_e", copy("price", "amount", true), "price"),
                RuleForms.rule("rule_eq_e", copy("nosuch", "pricetext", false), "qty"));
        // The user format dd/MM/yyyy is what turns the date into text, so 5 March 2024 becomes
        // 05/03/2024.
        InteServiceHelper.setUserFormat(RequestContext.get().getCurrUserId(), new FormatObject("dd/MM/yyyy", "dd/MM/yyyy HH:mm"));

        IDataModel model = RuleForms.open("rule_eq", null).getModel();
        model.setValue("billdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
        assertEquals("05/03/2024", model.getValue("datetext"));
        model.getEntryEntity("rule_eq_e").addNew();
        // Row 0 is left empty and row 1 starts with amount 7, so only row 0's amount should take
        // the price.
        model.getEntryEntity("rule_eq_e").addNew().set("amount", new BigDecimal("7"));
        model.setValue("price", new BigDecimal("1E+3"), 0);
        model.setValue("price", new BigDecimal("2.50"), 1);
        // Text output uses plain notation: 1E+3 becomes 1000, while 2.50 keeps its scale.
        assertEquals(Arrays.asList("1000", "2.50"), Arrays.asList(model.getValue("pricetext", 0), model.getValue("pricetext", 1)));
        // Row 0's amount takes the source value 1E+3 as it is, and row 1 keeps its 7 because
        // onlyEmptyRow is set.
        assertEquals(Arrays.asList(new BigDecimal("1E+3"), new BigDecimal("7")), Arrays.asList(model.getValue("amount", 0), model.getValue("amount", 1)));

        try {
            // Changing qty fires the rule with the unknown source nosuch, which must throw a
            // KDBizException that names the entry by its display name.
            model.setValue("qty", BigDecimal.ONE, 0);
            fail();
        } catch (KDBizException e) {
            assertEquals("“明细”的实体上没找到规则引用字段：“nosuch”", e.getMessage());
        }
    }
}
