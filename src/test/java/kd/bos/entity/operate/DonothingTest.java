/*
 * Checks a "donothing" operation registered on the sample bill under three keys. It reports the
 * selected ids as succeeded and shows a notification only when one is configured. A list with a
 * selection, an opened bill and a list with no selection each invoke it, and each view's shown
 * notifications accumulate across the calls on it.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

public class DonothingTest {

    @Test
    public void donothingCallsTheServiceOnTheIdsAndStaysSilentUnlessConfigured() {
        SampleBill.operation("donothing", "donothing", "自定义", null);
        // The returned operation map receives a successMsg, so only the "donothing_msg" key shows
        // a success notification.
        SampleBill.operation("donothing_msg", "donothing", "自定义", null).put("successMsg", "已处理。");
        Map<String, Object> noData = new HashMap<>();
        // With cannodata set, the "donothing_nodata" key is expected to succeed even when nothing
        // is selected.
        noData.put("cannodata", true);
        SampleBill.operation("donothing_nodata", "donothing", "自定义", noData);
        ListView bills = SampleBill.openList();
        Object pk1 = AuditTest.savedPk(bills, "N-001");
        Object pk2 = AuditTest.savedPk(bills, "N-002");
        ListView list = SampleBill.openList();

        list.select(pk1, pk2);
        OperationResult result = list.invokeOperation("donothing");
        assertTrue(result.isSuccess());
        // The success ids come back in selection order, pk1 then pk2; comparing string forms
        // avoids depending on the list's element type.
        assertEquals(Arrays.asList(pk1, pk2).toString(), result.getSuccessPkIds().toString());
        assertTrue(SampleBill.shown(list).isEmpty());
        assertTrue(list.invokeOperation("donothing_msg").isSuccess());
        assertEquals(SampleBill.list("showSuccessNotification: 已处理。"), SampleBill.shown(list));

        BillView open = SampleBill.openBill(bills, pk2);
        // From a bill view, the operation acts on the open bill's pk alone.
        assertEquals(Arrays.asList(pk2).toString(), open.invokeOperation("donothing").getSuccessPkIds().toString());
        assertTrue(SampleBill.shown(open).isEmpty());

        ListView empty = SampleBill.openList();
        assertFalse(empty.invokeOperation("donothing").isSuccess());
        assertEquals(SampleBill.list("showTipNotification: 请选择要执行的数据。"), SampleBill.shown(empty));
        // After the failed plain call, the no-data key succeeds and adds nothing, so the view
        // still shows exactly one message.
        assertTrue(empty.invokeOperation("donothing_nodata").isSuccess());
        assertEquals(1, SampleBill.shown(empty).size());

        // No bill is stored under -2, so the call fails; its message is index 1, after the earlier
        // tip at index 0.
        empty.select(-2L);
        assertFalse(empty.invokeOperation("donothing").isSuccess());
        assertTrue(SampleBill.shown(empty).get(1).contains("数据不存在或已被删除：-2"));
    }
}
