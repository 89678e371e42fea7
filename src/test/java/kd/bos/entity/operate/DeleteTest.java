/*
 * Tests deletion of records of the ListOpData bill, from the list and from an open bill page, and
 * the soft deletion of its base data. Each test bill gets a stored record plus an attachment
 * uploaded as <number>.doc and saved against its pk. gone holds only when the record, its
 * attachment rows and the file files/<number>.txt are all absent.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.bill.BillShowParameter;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.svc.attach.AttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.SoftDeleteHandler;

public class DeleteTest {
    private static final String BILL = ListOpData.BILL;

    /** A stored bill with a file in its attachment field and a record attachment. */
    private static Object bill(String number) {
        // The upload is made under the temp key upload-<number>, and saveTempAttachments then
        // binds it to the new pk.
        Object pk = ListOpData.record(BILL, number);
        AttachmentModelProxy attachments = (AttachmentModelProxy) ServiceFactory.getService(IAttachmentModelProxy.class);
        attachments.uploadTemp("upload-" + number, BILL, number + ".doc");
        attachments.saveTempAttachments("upload-" + number, pk);
        return pk;
    }

    private static boolean gone(Object pk, String number) {
        AttachmentModelProxy attachments = (AttachmentModelProxy) ServiceFactory.getService(IAttachmentModelProxy.class);
        // Any leftover record, attachment row or file makes this false.
        return ORM.load(BILL, pk) == null && attachments.getAttachments(BILL, pk).isEmpty()
                && !FileServiceFactory.getAttachmentFileService().exists("files/" + number + ".txt");
    }

    @Test
    public void deleteFromListRemovesRecordsAttachmentsAndFiles() {
        Object a = bill("D-1");
        Object b = bill("D-2");
        Object c = bill("D-3");
        ListView list = ListOpData.openList("bos_list", BILL);
        // A freshly opened list has nothing ticked, so delete fails and shows only the select-data
        // tip.
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertEquals(SampleBill.list("showTipNotification: 请选择要执行的数据。"), SampleBill.shown(list));

        list.select(a, b);
        // Deleting a and b leaves c untouched and clears the list's ticks.
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertTrue(gone(a, "D-1") && gone(b, "D-2"));
        assertFalse(gone(c, "D-3"));
        assertTrue(list.getSelectedRows().isEmpty());
        assertTrue(SampleBill.shown(list).contains("showSuccessNotification: 删除成功。"));

        Object d = bill("D-4");
        list.select(c);
        list.focus(d);
        // delete_focus removes the focused d even though c is ticked, so c's file is still there.
        assertTrue(list.invokeOperation("delete_focus").isSuccess());
        assertTrue(gone(d, "D-4"));
        assertTrue(FileServiceFactory.getAttachmentFileService().exists("files/D-3.txt"));
        // nothing ticked: the focused row is deleted
        list.focus(c);
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertTrue(gone(c, "D-3"));
    }

    private static BillView open(ListView list, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        parameter.setPkId(pk);
        list.showForm(parameter);
        return (BillView) SessionManager.getCurrent().getView(parameter.getPageId());
    }

    @Test
    public void deleteOnBillMovesToNextOrPreviousThenClosesOrOpensNew() {
        // Clears every stored record of the bill first, so the three below are the only ones the
        // page can move between.
        ORM.pks(BILL).forEach(pk -> ORM.delete(BILL, pk));
        ListView list = ListOpData.openList("bos_list", BILL);
        Object[] pks = {bill("B-1"), bill("B-2"), bill("B-3")};
        BillView view = open(list, pks[1]);

        // Deleting B-2 moves the page on to the next record, B-3.
        assertTrue(view.invokeOperation("delete").isSuccess());
        assertTrue(gone(pks[1], "B-2"));
        assertEquals(pks[2], view.getModel().getDataEntity().getPkValue());
        // B-3 is the last record, so deleting it moves the page back to B-1.
        assertTrue(view.invokeOperation("delete").isSuccess());
        assertEquals(pks[0], view.getModel().getDataEntity().getPkValue());
        // Deleting the only remaining record closes the page.
        assertTrue(view.invokeOperation("delete").isSuccess());
        assertTrue(gone(pks[0], "B-1") && gone(pks[2], "B-3"));
        assertNull(SessionManager.getCurrent().getView(view.getPageId()));

        Object pk = bill("B-4");
        BillView other = open(list, pk);
        // delete_new keeps the page open on a new, unsaved bill.
        assertTrue(other.invokeOperation("delete_new").isSuccess());
        assertTrue(gone(pk, "B-4"));
        assertNull(other.getModel().getDataEntity().getPkValue());
        assertNotNull(SessionManager.getCurrent().getView(other.getPageId()));

        Object focusPk = bill("B-5");
        // delete_focus on a bill page deletes that page's own record.
        assertTrue(open(list, focusPk).invokeOperation("delete_focus").isSuccess());
        assertTrue(gone(focusPk, "B-5"));
    }

    @Test
    public void softDeleteOnlyMarksBaseDataPendingDeletion() {
        Object a = ListOpData.record(ListOpData.BASE, "S-1");
        Object b = ListOpData.record(ListOpData.BASE, "S-2");
        ListView list = ListOpData.openList("bos_list", ListOpData.BASE);
        list.select(a, b);
        // For base data, delete reports success with the generic tip, but both records stay
        // loadable and are only listed as soft-delete records.
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertNotNull(ORM.load(ListOpData.BASE, a));
        assertNotNull(ORM.load(ListOpData.BASE, b));
        assertTrue(SoftDeleteHandler.getSoftDeleteRecords(ListOpData.BASE).containsAll(Arrays.asList(a, b)));
        assertTrue(SampleBill.shown(list).contains("showSuccessNotification: 操作成功。"));
    }
}
