package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** Stand-in for the host platform's IFormView: an open form page, its model, controls, services and what it shows. */
public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showErrMessage(String message, String detail);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showFieldTip(FieldTip fieldTip);

    void showFieldTips(List<FieldTip> fieldTips);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operateName);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void close();

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);

    List<Object> getActionResult();
}
