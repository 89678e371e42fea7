/*
 * Covers workflow steps that interrupt an operation and later resume it: a sensitive-field page
 * and a next-assignee page. The operation first fails while the page records its operateKey, and
 * sometimes option variables, in its page cache; closing the workflow page runs the stored
 * operation again, which then changes the bill status or completes the save. Process bindings are
 * global, so each test clears them in finally.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WorkflowServiceImpl;

public class WorkflowTest {

    /** The page the view opened last with this form id. */
    private static AbstractFormView opened(IFormView view, String formId) {
        for (Object action : view.getActionResult()) {
            Map<?, ?> map = (Map<?, ?>) action;
            if ("showForm".equals(map.get("action")) && formId.equals(((Map<?, ?>) map.get("param")).get("formId"))) {
                return (AbstractFormView) SessionManager.getCurrent().getView((String) ((Map<?, ?>) map.get("param")).get("pageId"));
            }
        }
        return null;
    }

    /**
     * Saves a new filled bill from the list and returns its key, giving the tests a stored record
     * in status A to submit.
     */
    private static Object saved(ListView list, String billNo) {
        BillView bill = SampleBill.openBill(list, null);
        SampleBill.fill(bill, billNo, SampleBill.orgA);
        assertTrue(bill.invokeOperation("save").isSuccess());
        return bill.getModel().getDataEntity().getPkValue();
    }

    @Test
    public void sensitiveFieldPageOpensOnPcAndMobileAndItsCloseFinishesTheOperation() {
        FormConfig mobile = new FormConfig("demo_bill_mob");
        mobile.setEntityTypeId(SampleBill.BILL);
        mobile.setModelType("mobilebill");
        FormMetadataCache.register(mobile);
        ListView list = SampleBill.openList();
        Object pcPk = saved(list, "WF-001");
        Object mobilePk = saved(list, "WF-002");
        // Binding submit to the sensitive process makes submit stop and open the sensitive-field
        // page instead of completing.
        WorkflowServiceImpl.bindProcess(SampleBill.BILL, "submit", WorkflowServiceImpl.SENSITIVE);
        try {
            BillView pc = SampleBill.openBill(list, pcPk);
            assertFalse(pc.invokeOperation("submit").isSuccess());
            AbstractFormView page = opened(pc, "wf_sensitivfiledchange");
            assertEquals("submit", pc.getPageCache().get("operateKey"));
            // The cached option variables are JSON text that flags the sensitive page as opened.
            assertTrue(pc.getPageCache().get("optionVariables").contains("\"openSensitiveFieldPage\":\"true\""));
            assertEquals("A", ORM.load(SampleBill.BILL, pcPk).getString("billstatus"));
            // Closing the page resumes the stored submit, which moves the status from A to B and
            // shows the submit success notification.
            page.close();
            assertEquals("B", ORM.load(SampleBill.BILL, pcPk).getString("billstatus"));
            assertTrue(SampleBill.shown(pc).contains("showSuccessNotification: 提交成功。"));

            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("demo_bill_mob");
            parameter.setPkId(mobilePk);
            list.showForm(parameter);
            // The mobile page opened by showForm is found through the page id that the parameter
            // received.
            IFormView mobileBill = SessionManager.getCurrent().getView(parameter.getPageId());
            // The result is not checked here; the point is that the mobile variant of the
            // sensitive page opens.
            mobileBill.invokeOperation("submit");
            AbstractFormView mobilePage = opened(mobileBill, "wf_sensitivfiledmobile");
            FormShowParameter shown = mobilePage.getFormShowParameter();
            assertTrue(shown instanceof MobileFormShowParameter);
            // The mobile page is expected to open as a centered inline box, 260 by 180 pixels.
            assertEquals("260px", shown.getOpenStyle().getInlineStyleCss().getWidth());
            assertEquals("180px", shown.getOpenStyle().getInlineStyleCss().getHeight());
            assertEquals("center", shown.getOpenStyle().getCustParam().get("position"));
            mobilePage.close();
            assertEquals("B", ORM.load(SampleBill.BILL, mobilePk).getString("billstatus"));

            SampleBill.operation("wfsensaveandnew", "saveandnew", "保存并新增", null);
            // Binding save as well lets save-and-new be interrupted; after the close the bill is
            // saved and the page is reset, so billno is null.
            WorkflowServiceImpl.bindProcess(SampleBill.BILL, "save", WorkflowServiceImpl.SENSITIVE);
            BillView bill = SampleBill.openBill(list, null);
            SampleBill.fill(bill, "WF-003", SampleBill.orgA);
            assertFalse(bill.invokeOperation("wfsensaveandnew").isSuccess());
            assertEquals("wfsensaveandnew", bill.getPageCache().get("operateKey"));
            opened(bill, "wf_sensitivfiledchange").close();
            assertTrue(SampleBill.shown(bill).contains("showSuccessNotification: 保存成功。"));
            assertNull(bill.getModel().getValue("billno"));
        } finally {
            // Unbinding with null in finally keeps these bindings from reaching other tests.
            WorkflowServiceImpl.bindProcess(SampleBill.BILL, "submit", null);
            WorkflowServiceImpl.bindProcess(SampleBill.BILL, "save", null);
        }
    }

    @Test
    public void nextAssigneePageKeepsTheStartedOperationAndReRunsItWithThePerson() {
        ListView list = SampleBill.openList();
        Object first = saved(list, "WF-101");
        Object second = saved(list, "WF-102");
        SampleBill.operation("wfsaveandnew", "saveandnew", "保存并新增", null);
        // Both submit and save are bound to the assignee process, so the list submit and the bill
        // save-and-new both stop at the assignee page.
        WorkflowServiceImpl.bindProcess(SampleBill.BILL, "submit", WorkflowServiceImpl.ASSIGN);
        WorkflowServiceImpl.bindProcess(SampleBill.BILL, "save", WorkflowServiceImpl.ASSIGN);
        try {
            list.select(first, second);
            // With two records selected, the submit stops before either record is changed.
            assertFalse(list.invokeOperation("submit").isSuccess());
            AbstractFormView assign = opened(list, "wf_assignnextperson");
            assertEquals("submit", list.getPageCache().get("operateKey"));
            // The pending task key is usertask_ followed by the first selected record's key.
            assertEquals("usertask_" + first, list.getPageCache().get("taskdefinitionkey"));
            assertEquals("A", ORM.load(SampleBill.BILL, first).getString("billstatus"));
            // Returning a person id to the list before the close lets the stored submit run again,
            // this time for both selected records.
            assign.returnDataToParent(42L);
            assign.close();
            assertEquals("B", ORM.load(SampleBill.BILL, first).getString("billstatus"));
            assertEquals("B", ORM.load(SampleBill.BILL, second).getString("billstatus"));

            BillView bill = SampleBill.openBill(list, null);
            SampleBill.fill(bill, "WF-103", SampleBill.orgA);
            assertFalse(bill.invokeOperation("wfsaveandnew").isSuccess());
            // The interrupted save-and-new has stored nothing yet, so the bill still has no key.
            assertNull(bill.getModel().getDataEntity().getPkValue());
            assertEquals("wfsaveandnew", bill.getPageCache().get("operateKey"));
            AbstractFormView assignOnBill = opened(bill, "wf_assignnextperson");
            assignOnBill.returnDataToParent(42L);
            assignOnBill.close();
            assertTrue(SampleBill.shown(bill).contains("showSuccessNotification: 保存成功。"));
            assertNull(bill.getModel().getValue("billno"));
            // After the reset the page still holds a data entity, a new empty bill rather than
            // none.
            assertNotNull(bill.getModel().getDataEntity());
        } finally {
            WorkflowServiceImpl.bindProcess(SampleBill.BILL, "submit", null);
            WorkflowServiceImpl.bindProcess(SampleBill.BILL, "save", null);
        }
    }
}
