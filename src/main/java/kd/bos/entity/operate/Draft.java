/*
 * Runs the bill page's draft operation locally on the model's data entity. Empty rows are cleared
 * from the model first. After at least one pk succeeds, the operation fields are updated and list
 * views are notified. Once the refresh step sees a successful operation on a bill page, the page's
 * temporary attachments are saved against the record's pk.
 */
package kd.bos.entity.operate;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.OperationServiceImpl;

@Deprecated
public class Draft extends DefaultEntityOperate {
    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {
        boolean result = super.beforeInvokeOperation(opResult);
        if (result) {
            // Empty rows are cleared only after the base checks pass, so a refused draft leaves
            // the model unchanged.
            getView().getModel().clearNoDataRow();
        }
        return result;
    }

    @Override
    protected OperationResult callBillOperationService() {
        // The model's table option is set before the data entity is read and handed to the
        // service.
        setModelTableOption();
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult opResult = operationService.localInvokeOperation(getOperateKey(), new DynamicObject[]{dataEntity}, getOption());
        if (!(opResult == null || opResult.getSuccessPkIds().isEmpty())) {
            updateOperationFields(opResult);
            notifyListViewChanged();
        }
        return opResult;
    }

    @Override
    protected void afterOperationRefresh(OperationResult opResult) {
        if (opResult != null && opResult.isSuccess() && (getView() instanceof IBillView)) {
            // Runs before the base refresh, using the pk the successful draft left on the data
            // entity.
            ServiceFactory.getService(IAttachmentModelProxy.class).saveTempAttachments(getPageId(), getView().getModel().getDataEntity().getPkValue());
        }
        super.afterOperationRefresh(opResult);
    }
}
