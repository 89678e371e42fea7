/*
 * Checks that a list plug-in on "demo_rightlist" can cancel a delete of the selected rows through
 * beforeDoCheckDataPermission, and that its message is the only error. While the
 * perm_olddataruleenable switch is on, the plug-in is not called. When it does not refuse, the
 * delete goes through. The static fields pass state between the test and the plug-in instance that
 * the list creates.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

public class ListRightCheckTest {
    /**
     * Holds one entry per plug-in call, the count of selected pks. It is static and never cleared,
     * so the expected lists assume this test runs alone.
     */
    static final List<Object> asked = new ArrayList<>();
    static String refusal;

    /** A list plug-in that sees the rows to check and refuses them while refusal is set. */
    public static class RefusingPlugin extends AbstractFormPlugin {
        @Override
        public void beforeDoCheckDataPermission(BeforeDoCheckDataPermissionArgs e) {
            asked.add(e.getListSelectedData().getPrimaryKeyValues().length);
            // Cancels exactly while refusal is set. The message is copied either way and is null
            // when not refusing.
            e.setCancel(refusal != null);
            e.setCancelMessage(refusal);
        }
    }

    private static void oldDataRule(boolean enabled) {
        // Always writes id 1, so each call overwrites the same switch; the finally block deletes
        // it.
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("perm_olddataruleenable"));
        record.set("id", 1L);
        record.set("enable_olddatarule", enabled);
        ORM.save(record);
    }

    @Test
    public void listPluginsMayRefuseTheSelectedRowsUnlessTheOldRuleModelIsOn() {
        FormConfig form = new FormConfig("demo_rightlist");
        form.getPlugins().add(RefusingPlugin.class.getName());
        FormMetadataCache.register(form);
        Object a = ListOpData.record(ListOpData.BILL, "R-1");
        Object b = ListOpData.record(ListOpData.BILL, "R-2");
        ListView list = ListOpData.openList("demo_rightlist", ListOpData.BILL);
        try {
            oldDataRule(false);
            refusal = "无权删除所选数据。";
            list.select(a, b);
            assertFalse(list.invokeOperation("delete").isSuccess());
            assertEquals(SampleBill.list("showOperationResult: {success=false, message=null, errors=[无权删除所选数据。]}"), SampleBill.shown(list));
            assertNotNull(ORM.load(ListOpData.BILL, a));

            oldDataRule(true);
            // With the old rule on, the delete of a succeeds without calling the plug-in. asked
            // therefore still holds only the first call's count, 2.
            list.select(a);
            assertTrue(list.invokeOperation("delete").isSuccess());
            assertNull(ORM.load(ListOpData.BILL, a));
            assertEquals(Arrays.asList(2), asked);
            assertNotNull(ORM.load(ListOpData.BILL, b));

            oldDataRule(false);
            refusal = null;
            // With the rule off and no refusal, the plug-in is called again and sees one row,
            // giving [2, 1].
            list.select(b);
            assertTrue(list.invokeOperation("delete").isSuccess());
            assertNull(ORM.load(ListOpData.BILL, b));
            assertEquals(Arrays.asList(2, 1), asked);
        } finally {
            ORM.delete("perm_olddataruleenable", 1L);
        }
    }
}
