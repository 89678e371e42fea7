/*
 * Tests audit on the sample bill through extra forms bound to the same entity. The first test
 * checks the stored status and auditor, the success tip, that a business rule fires, who holds the
 * modify lock, and the page moving on to a new bill when the user options chain after a submit.
 * The second test checks that a form locking its fields in audit status releases the modify lock.
 * The helpers build saved bills from the list and are reused by other tests.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import demo.SampleBill;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.rule.BRAction;
import kd.bos.entity.rule.BRExecuteContext;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

public class AuditTest {

    /** The user's options of the sample bill, those named on. */
    static void setUserOptions(String... on) {
        // Builds an entity type with four boolean options on the fly. Keys not named in on stay
        // unset, and tests call it with no arguments in finally.
        MainEntityType type = new MainEntityType("demo_useroption");
        for (String key : new String[] {"saveandsubmit", "saveandnew", "submitandaudit", "submitandnew"}) {
            type.addProperty(new FieldProp(key, Boolean.class));
        }
        DynamicObject option = new DynamicObject(type);
        for (String key : on) {
            option.set(key, true);
        }
        // Stored under the current user id and the sample bill, so options set while the id is
        // 4711 belong to that user.
        ParameterHelper.setUserOption(RequestContext.get().getCurrUserId(), SampleBill.BILL, option);
    }

    /** Saves a new sample bill from the list; the page stays open. */
    static BillView saved(ListView list, String billNo) {
        BillView bill = SampleBill.openBill(list, null);
        SampleBill.fill(bill, billNo, SampleBill.orgA);
        // The save result is not checked here.
        bill.invokeOperation("save");
        return bill;
    }

    /** Saves a new sample bill from the list, closes its page and returns its pk. */
    static Object savedPk(ListView list, String billNo) {
        BillView bill = saved(list, billNo);
        // The pk is read after close, from the model that the closed view still holds.
        bill.close();
        return bill.getModel().getDataEntity().getPkValue();
    }

    @Test
    public void auditSetsTheStatusRefreshesTheViewLocksAndChainsNew() {
        // Counts rule action runs. The empty fields list means no field change ever triggers this
        // rule, so the count grows only on other events raised during audit.
        AtomicInteger raised = new AtomicInteger();
        // A separate form id on the same entity, so the rule is added without touching the
        // demo_bill form.
        FormConfig form = new FormConfig("demo_bill_ruled");
        form.setEntityTypeId(SampleBill.BILL);
        form.setModelType("bill");
        Map<String, Object> rule = new HashMap<>();
        rule.put("entity", SampleBill.BILL);
        rule.put("fields", new ArrayList<String>());
        rule.put("action", new BRAction() {
            public void execute(BRExecuteContext context) {
                raised.incrementAndGet();
            }
        });
        form.getRules().add(rule);
        FormMetadataCache.register(form);
        ListView list = SampleBill.openList();
        // A non-zero user id lets the stored auditor be compared with it; finally resets it to 0.
        RequestContext.get().setCurrUserId(4711L);
        try {
            // Round 0 audits a reopened bill in place. Round 1 sets submit-and-audit and
            // submit-and-new and marks the page as coming from submit. Round 2 leaves the saving
            // page open so that page keeps the lock.
            for (int i = 0; i < 3; i++) {
                BillView saving = saved(list, "A-00" + i);
                Object pk = saving.getModel().getDataEntity().getPkValue();
                // In rounds 0 and 1 the saving page is closed, and the assertions below expect the
                // page opened next from the list to hold the lock.
                if (i < 2) {
                    saving.close();
                }
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("demo_bill_ruled");
                parameter.setPkId(pk);
                list.showForm(parameter);
                BillView bill = (BillView) SessionManager.getCurrent().getView(parameter.getPageId());
                if (i == 1) {
                    setUserOptions("submitandaudit", "submitandnew");
                    bill.getFormShowParameter().setCustomParam("source_operate_type", "submit");
                }
                // A snapshot, so the check below shows that this audit itself ran the rule.
                int before = raised.get();
                assertTrue(bill.invokeOperation("audit").isSuccess());

                DynamicObject stored = ORM.load(SampleBill.BILL, pk);
                assertEquals("C", stored.getString("billstatus"));
                // The current user id (4711) lands in auditor, the field named by status item C.
                assertEquals(RequestContext.get().getCurrUserId(), stored.getLong("auditor"));
                assertTrue(SampleBill.shown(bill).contains("showSuccessNotification: 审核成功。"));
                assertTrue(raised.get() > before);
                String holder = MutexHelper.getLockHolder(SampleBill.BILL, String.valueOf(pk));
                if (i == 0) {
                    // Round 0: the reopened page holds the lock, and both its model and its view
                    // were refreshed with status C and the stored audit date.
                    assertEquals(bill.getPageId(), holder);
                    assertEquals("C", bill.getModel().getValue("billstatus"));
                    assertEquals(stored.get("auditdate"), bill.getModel().getValue("auditdate"));
                    assertTrue(SampleBill.shown(bill).stream().anyMatch(s -> s.startsWith("updateView: ") && s.contains("value=C")));
                } else if (i == 1) {
                    assertEquals(bill.getPageId(), holder);
                    // Round 1: the page has moved on to a new, unsaved bill, yet it still holds
                    // the lock on the audited pk.
                    assertNull(bill.getModel().getDataEntity().getPkValue());
                } else {
                    // Round 2: the saving page keeps the lock, but audit still reports success and
                    // shows the lock error as a tip.
                    assertEquals(saving.getPageId(), holder);
                    assertTrue(SampleBill.shown(bill).contains("showErrorNotification: A-002 已被其他用户锁定。"));
                }
            }
        } finally {
            // Clears the options and resets the user, because later tests read the same user
            // option store.
            setUserOptions();
            RequestContext.get().setCurrUserId(0L);
        }
    }

    @Test
    public void auditReleasesTheModifyLockWhenTheFormLocksAllFieldsInAuditStatus() {
        // billno and org are both locked in submit and audit status, and the test expects this to
        // release the lock on audit.
        FormConfig form = new FormConfig("demo_bill_locked");
        form.setEntityTypeId(SampleBill.BILL);
        form.setModelType("bill");
        for (String key : new String[] {"billno", "org"}) {
            form.getControls().add(JSON.parseObject("{type: 'FieldEdit', lock: 'submit,audit', key: '" + key + "'}"));
        }
        FormMetadataCache.register(form);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("demo_bill_locked");
        SampleBill.openList().showForm(parameter);
        BillView bill = (BillView) SessionManager.getCurrent().getView(parameter.getPageId());
        SampleBill.fill(bill, "A-010", SampleBill.orgA);
        bill.invokeOperation("save");
        Object pk = bill.getModel().getDataEntity().getPkValue();
        // Saving from the page takes the modify lock for that page's id.
        assertEquals(bill.getPageId(), MutexHelper.getLockHolder(SampleBill.BILL, String.valueOf(pk)));

        assertTrue(bill.invokeOperation("audit").isSuccess());
        assertNull(MutexHelper.getLockHolder(SampleBill.BILL, String.valueOf(pk)));
    }
}
