/*
 * Registers an "importtemplate" operation on the attachment bill and on a plain form. A list and a
 * bill opened from it must each open "bos_importtemplate" modally, with bindEntityId set to the
 * bill entity, and return null from the call. The plain form instead gets an error notification.
 * The opened helper finds the shown form through the last action result's page id.
 */
package kd.bos.entity.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import demo.SampleBill;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;

public class ImportTemplateTest {
    static {
        // This first call into ListOpData runs its static block, which registers the bill entity
        // before this operation is added to it.
        ListOpData.operation(ListOpData.BILL, "importtemplate", "importtemplate", "引入模板");
        // This form config is never given an entity type id, and the error at the end is expected
        // for it.
        FormConfig form = new FormConfig("demo_importform");
        FormMetadataCache.register(form);
        ListOpData.operation("demo_importform", "importtemplate", "importtemplate", "引入模板");
    }

    /** The form the view opened last. */
    private static FormShowParameter opened(IFormView view) {
        // The last action is taken to be the open-form action; with no actions, get(-1) throws.
        List<Object> actions = view.getActionResult();
        Map<?, ?> param = (Map<?, ?>) ((Map<?, ?>) actions.get(actions.size() - 1)).get("param");
        return SessionManager.getCurrent().getView((String) param.get("pageId")).getFormShowParameter();
    }

    @Test
    public void listAndBillOpenTheImportTemplateBoundToTheirEntity() {
        IFormView list = ListOpData.openList("bos_list", ListOpData.BILL);
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(ListOpData.BILL);
        // showForm assigns the bill's page id, which the loop uses to find the bill view in the
        // session.
        list.showForm(bill);
        for (IFormView view : new IFormView[] {list, SessionManager.getCurrent().getView(bill.getPageId())}) {
            assertNull(view.invokeOperation("importtemplate"));
            FormShowParameter template = opened(view);
            assertEquals("bos_importtemplate", template.getFormId());
            assertEquals(ListOpData.BILL, template.getCustomParam("bindEntityId"));
            assertEquals(ShowType.Modal, template.getOpenStyle().getShowType());
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("demo_importform");
        AbstractFormView form = (AbstractFormView) SessionManager.getCurrent().show(parameter);
        // The call returns null and opens no template; its only output is the error notification.
        assertNull(form.invokeOperation("importtemplate"));
        assertEquals(SampleBill.list("showErrorNotification: 不支持的导入的表单类型。"), SampleBill.shown(form));
    }
}
