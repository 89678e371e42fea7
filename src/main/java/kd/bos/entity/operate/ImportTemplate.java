/*
 * Opens the import-template form as a modal dialog, without requiring selected rows. The form's
 * bindEntityId is the list's bill form id on a list page, or the view's entity id on a bill page.
 * A missing view throws a KDException. Any other view type gets an error notification instead.
 * Every path that does not throw returns null.
 */
package kd.bos.entity.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;

public class ImportTemplate extends FormOperate {
    @Override
    public boolean needSelectData() {
        return false;
    }

    @Override
    public OperationResult invokeOperation() {
        IFormView view = getView();
        boolean isListView = false;
        if (view == null) {
            // A null view cannot show a form or a notification, so the only way to report it is to
            // throw.
            throw new KDException(BosErrorCode.otherUnknow, new Object[]{String.format("Error:%s", ResManager.loadKDString("Formview为null", "ImportTemplate_0", "bos-entity-business", new Object[0]))});
        } else if (view instanceof IListView) {
            isListView = true;
        }
        if (isListView || (view instanceof IBillView)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("bos_importtemplate");
            // A list page binds the form of the bills it lists, and a bill page binds its own
            // entity.
            parameter.setCustomParam("bindEntityId", isListView ? ((IListView) view).getBillFormId() : view.getEntityId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
            return null;
        }
        view.showErrorNotification(ResManager.loadKDString("不支持的导入的表单类型。", "ImportTemplate_1", "bos-entity-business", new Object[0]));
        return null;
    }
}
