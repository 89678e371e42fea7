/*
 * Saves two new sample bills through the "draft" operation and reloads each from the ORM. The
 * reload checks the bill number, an entry collection of one row, and that the temporary attachment
 * uploaded under the page id is now listed under the saved pk. The bill also shows a success
 * notification.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.svc.attach.AttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;

public class DraftTest {

    @Test
    public void draftDropsEmptyRowsStoresTheBillAndBindsItsTemporaryAttachments() {
        SampleBill.operation("draft", "draft", "暂存", null);
        AttachmentModelProxy attachments = (AttachmentModelProxy) ServiceFactory.getService(IAttachmentModelProxy.class);
        ListView list = SampleBill.openList();
        // Two passes, each with its own page and file, check that one bill does not pick up the
        // other's attachment.
        for (int i = 0; i < 2; i++) {
            BillView bill = SampleBill.openBill(list, null);
            SampleBill.fill(bill, "D-00" + i, null);
            // This blank row is added to the entry; the stored collection is still expected to
            // hold exactly one row.
            bill.getModel().getEntryEntity("entryentity").addNew();
            // The upload is keyed by page id because the bill has no pk yet; after the draft, the
            // file is looked up by entity and pk.
            attachments.uploadTemp(bill.getPageId(), SampleBill.BILL, "file-" + i + ".txt");
            assertTrue(bill.invokeOperation("draft").isSuccess());

            Object pk = bill.getModel().getDataEntity().getPkValue();
            DynamicObject stored = ORM.load(SampleBill.BILL, pk);
            assertEquals("D-00" + i, stored.getString("billno"));
            assertEquals(1, stored.getDynamicObjectCollection("entryentity").size());
            assertEquals(SampleBill.list("file-" + i + ".txt"), attachments.getAttachments(SampleBill.BILL, pk));
            assertTrue(SampleBill.shown(bill).contains("showSuccessNotification: 暂存成功。"));
        }
    }
}
