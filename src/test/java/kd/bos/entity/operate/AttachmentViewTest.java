/*
 * Checks the attachment preview list operation against four selections. Two ticked attachments
 * each open the preview URL. A ticked attachment created with false yields a no-file tip. No ticks
 * with only a focused row yields the select-data tip. Eleven ticked ids yield the ten-attachment
 * limit tip. The list's client actions accumulate across the four calls, so one assertEquals
 * checks the whole sequence in order.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.PreviewService;
import kd.bos.mvc.list.ListView;

public class AttachmentViewTest {
    @Test
    public void previewOpensTheServiceUrlOfEachSelectedAttachment() throws Exception {
        ListOpData.register(EntityMetadataCache.getDataEntityType("bos_attachment"), "list");
        ListOpData.operation("bos_attachment", "attachmentview", "attachmentview", "预览");
        Object a = ListOpData.attachment("files/preview-a.txt", true);
        Object b = ListOpData.attachment("files/preview-b.txt", true);
        Object missing = ListOpData.attachment("files/preview-c.txt", false);
        // The service is started before the list opens and stopped in finally, so it shuts down
        // even when the assertion fails.
        PreviewService service = PreviewService.start();
        try {
            // The expected URL prefix; the path is URL-encoded, so files/ appears as files%2F and
            // only the a.txt or b.txt ending differs.
            String view = System.getProperty("attachment.baseurl") + "/attachment/view.do?path=files%2Fpreview-";
            ListView list = ListOpData.openList("bos_list", "bos_attachment");
            list.select(a, b);
            list.invokeOperation("attachmentview");
            list.select(missing);
            list.invokeOperation("attachmentview");
            list.select();
            list.focus(a); // passes the host's check; the plug-in reads the ticked rows itself
            list.invokeOperation("attachmentview");
            List<Object> eleven = new ArrayList<>();
            // Ids 1 to 11; the expected output shows the size tip alone for this call, with no
            // per-row message.
            for (long i = 1; i <= 11; i++) {
                eleven.add(i);
            }
            list.select(eleven.toArray());
            list.invokeOperation("attachmentview");
            assertEquals(SampleBill.list("openUrl: " + view + "a.txt", "openUrl: " + view + "b.txt",
                    "showTipNotification: No file to preview: files/preview-c.txt", "showTipNotification: 请选择要执行的数据。",
                    "showTipNotification: 预览最多支持选择10个附件。"), SampleBill.shown(list));
        } finally {
            service.stop();
        }
    }
}
