/*
 * Runs an operation that changes no data of its own, configured through its parameters. The
 * cannodata parameter lets it run without selected rows. A remote call that is not a finished
 * batch and has no ids returns an empty result at once. On a bill page, the operation key runs
 * locally against the page's data entity. A message is shown only on failure or when a success
 * message is configured.
 */
package kd.bos.entity.operate;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class Donothing extends DefaultEntityOperate {
    /**
     * False unless the cannodata parameter is present, in which case it holds that parameter's
     * value.
     */
    private boolean canNoData;

    @Override
    public void initialize(Map<String, Object> ctx) {
        super.initialize(ctx);
        if (getParameter() != null && getParameter().containsKey("cannodata")) {
            // The parameter value is cast directly, so it must be stored as a Boolean.
            this.canNoData = ((Boolean) getParameter().get("cannodata")).booleanValue();
        }
        setCancelRefresh(true);
    }

    @Override
    public boolean needSelectData() {
        return !this.canNoData;
    }

    @Override
    public OperationResult callEntityOperate() {
        // Local calls and finished batches go straight to the base path.
        if (!isRemoteInvoke() || isBatchFinish()) {
            return super.callEntityOperate();
        }
        Set<Object> operateIds = getOperateIds();
        if (operateIds == null || operateIds.isEmpty()) {
            return new OperationResult();
        }
        return super.callEntityOperate();
    }

    @Override
    protected OperationResult callBillOperationService() {
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult opResult = operationService.localInvokeOperation(getOperateKey(), new DynamicObject[]{dataEntity}, getOption());
        // Operation fields are updated only when at least one pk succeeded.
        if (!(opResult == null || opResult.getSuccessPkIds().isEmpty())) {
            updateOperationFields(opResult);
        }
        return opResult;
    }

    @Override
    protected boolean isShowMessage(OperationResult operationResult) {
        if (!super.isShowMessage(operationResult)) {
            return false;
        }
        if (operationResult == null) {
            return false;
        }
        if (!operationResult.isSuccess()) {
            return true;
        }
        // Success stays silent unless a non-blank success message is configured.
        if (getSuccessMsg() == null || StringUtils.isBlank(getSuccessMsg().toString())) {
            return false;
        }
        return true;
    }
}
