/*
 * Exercises the bill save operation in several settings: plain saves of new bills that each carry
 * a temporary upload, a save refused for a missing main organisation, a second page on the same
 * record refused under the intent lock, and a mobile bill whose two flex fields each get one
 * stored flex record. Each test builds its pages through SampleBill or by registering metadata,
 * invokes save, and then checks the stored data through ORM and the notifications the view sent.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.flex.FlexService;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.mservice.svc.attach.AttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;

public class SaveTest {

    @Test
    public void saveStoresEachNewBillWithItsUploadedFileAndRefusesOneWithoutMainOrg() {
        // The proxy is cast to the concrete class so the test can call uploadTemp.
        AttachmentModelProxy attachments = (AttachmentModelProxy) ServiceFactory.getService(IAttachmentModelProxy.class);
        ListView list = SampleBill.openList();
        Object[] pks = new Object[2];
        for (int i = 0; i < 2; i++) {
            BillView bill = SampleBill.openBill(list, null);
            SampleBill.fill(bill, "S-00" + i, SampleBill.orgA);
            // The file is uploaded against the page id rather than a record key, because the bill
            // has no key until it is saved; the assertion after the save expects the file to be
            // listed under the stored key.
            attachments.uploadTemp(bill.getPageId(), SampleBill.BILL, "S-00" + i + ".doc");
            OperationResult result = bill.invokeOperation("save");

            assertTrue(result.isSuccess());
            pks[i] = bill.getModel().getDataEntity().getPkValue();
            assertEquals("S-00" + i, ORM.load(SampleBill.BILL, pks[i]).getString("billno"));
            assertEquals(SampleBill.list("S-00" + i + ".doc"), attachments.getAttachments(SampleBill.BILL, pks[i]));
            // After a successful save the page switches from new to edit status, in both the form
            // status and the bill status.
            assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());
            assertEquals(BillOperationStatus.EDIT, ((BillShowParameter) bill.getFormShowParameter()).getBillStatus());
            assertTrue(SampleBill.shown(bill).contains("showSuccessNotification: 保存成功。"));
        }
        assertNotEquals(pks[0], pks[1]);
        // Saving a bill opened from the list marks the list's page cache with listdatachanged set
        // to "1".
        assertEquals("1", list.getPageCache().get("listdatachanged"));

        int stored = ORM.pks(SampleBill.BILL).size();
        BillView refused = SampleBill.openBill(list, null);
        // A null organisation leaves the required main organisation empty, so save must fail with
        // a field tip on org plus a tip notification, and must store nothing.
        SampleBill.fill(refused, "S-009", null);
        assertFalse(refused.invokeOperation("save").isSuccess());
        assertEquals(SampleBill.list("showFieldTip: {tip=请先录入主组织, key=org}", "showTipNotification: 请按要求填写“主组织”。"),
                SampleBill.shown(refused));
        assertEquals(stored, ORM.pks(SampleBill.BILL).size());
    }

    @Test
    public void aReopenedBillHoldsItsIntentLockAndSavesWhileASecondPageIsAskedToRefresh() {
        // The intent lock is switched on through a system property for this test only; the finally
        // block clears it so later tests run without it.
        System.setProperty("mutex.intentlock", "true");
        try {
            ListView list = SampleBill.openList();
            Object pk = AuditTest.savedPk(list, "S-010");
            BillView bill = SampleBill.openBill(list, pk);
            // Two pages are opened on the same stored record; the first save succeeds, and the
            // second page is told the data changed and asked to refresh.
            BillView second = SampleBill.openBill(list, pk);
            assertTrue(bill.invokeOperation("save").isSuccess());
            assertFalse(second.invokeOperation("save").isSuccess());
            assertEquals(SampleBill.list("showConfirm: 数据已被修改，请刷新后再操作。"), SampleBill.shown(second));
        } finally {
            System.clearProperty("mutex.intentlock");
        }
    }

    @Test
    public void aMobileBillSavesEachOfItsHeaderFlexFieldsOnce() {
        // Both flex fields point at a basedata type that has only a key; each flex property is
        // paired with a Long field with an _id suffix, which the test reads back after the save.
        BasedataEntityType flexType = new BasedataEntityType("demo_flex");
        flexType.addProperty(new PKFieldProp("id", Long.class));
        BillEntityType type = new BillEntityType("demo_flexbill");
        type.addProperty(new PKFieldProp("id", Long.class));
        for (String flex : new String[] {"flexa", "flexb"}) {
            type.addProperty(new FlexProp(flex, flexType, flexType));
            type.addProperty(new FieldProp(flex + "_id", Long.class));
        }
        EntityMetadataCache.register(type);
        Map<String, Object> save = new HashMap<>();
        save.put("key", "save");
        save.put("type", "save");
        save.put("name", Collections.singletonMap("zh_CN", "保存"));
        save.put("parameter", new HashMap<>());
        // The save operation is registered as raw metadata: a key, a type, a localized name map
        // and an empty parameter map.
        EntityMetadataCache.registerOperation("demo_flexbill", save);
        FormConfig form = new FormConfig("demo_flexbill");
        form.setEntityTypeId("demo_flexbill");
        // The mobilebill model type is what makes this a mobile bill page.
        form.setModelType("mobilebill");
        FormMetadataCache.register(form);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("demo_flexbill");
        BillView bill = (BillView) SessionManager.getCurrent().show(parameter);

        int stored = FlexService.count();
        assertTrue(bill.invokeOperation("save").isSuccess());
        // Two flex fields must give exactly two new flex records, so the count grows by two when
        // each field is saved once.
        assertEquals(stored + 2, FlexService.count());
        Object pk = bill.getModel().getDataEntity().getPkValue();
        long flexA = (Long) ORM.load("demo_flexbill", pk).get("flexa_id");
        // flexb_id is expected to be exactly flexa_id + 1, so the two fields are saved one after
        // the other in declaration order.
        assertEquals(flexA + 1, ORM.load("demo_flexbill", pk).get("flexb_id"));
    }
}
