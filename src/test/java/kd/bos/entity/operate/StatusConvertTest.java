/*
 * Checks that disable and enable write "0" and "1" into the enable field of the selected base
 * records. After record a is deleted, disabling it still works, but enabling it alone is refused
 * with an error, while enabling both records still changes b.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

public class StatusConvertTest {
    private static final String BASE = ListOpData.BASE;

    @Test
    public void disableAndEnableSetStatusButNotOnRecordsPendingDeletion() {
        Object a = ListOpData.record(BASE, "E-1");
        Object b = ListOpData.record(BASE, "E-2");
        ListView list = ListOpData.openList("bos_list", BASE);
        list.select(a, b);
        assertTrue(list.invokeOperation("disable").isSuccess());
        assertEquals("0", ORM.load(BASE, a).getString("enable"));
        assertEquals("0", ORM.load(BASE, b).getString("enable"));
        list.select(a, b);
        assertTrue(list.invokeOperation("enable").isSuccess());
        assertEquals("1", ORM.load(BASE, a).getString("enable"));

        list.select(a);
        // Deleting puts record a into a pending-deletion state, but it stays loadable, as the
        // later reads of its enable value show.
        assertTrue(list.invokeOperation("delete").isSuccess());
        list.select(a, b);
        assertTrue(list.invokeOperation("disable").isSuccess());
        list.select(a);
        // Notifications are counted first so that only the ones added by the refused enable are
        // compared.
        int before = SampleBill.shown(list).size();
        assertFalse(list.invokeOperation("enable").isSuccess());
        assertEquals("0", ORM.load(BASE, a).getString("enable"));
        assertEquals(SampleBill.list("showOperationResult: {success=false, message=null, errors=[数据删除中，不允许改变状态。]}"),
                SampleBill.shown(list).subList(before, SampleBill.shown(list).size()));
        list.select(a, b);
        // With both records selected the enable still succeeds overall, and record b is enabled.
        assertTrue(list.invokeOperation("enable").isSuccess());
        assertEquals("1", ORM.load(BASE, b).getString("enable"));
    }
}
