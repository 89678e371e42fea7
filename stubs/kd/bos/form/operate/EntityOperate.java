package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListView;

/** Stand-in for the host platform's EntityOperate: an operation on entity data; after it runs, the list refreshes and the result is shown. */
public abstract class EntityOperate extends FormOperate {
    @Override
    public OperationResult invokeOperation() {
        return callEntityOperate();
    }

    public OperationResult callEntityOperate() {
        return new OperationResult();
    }

    @Override
    protected void afterInvokeOperation(OperationResult result) {
        afterOperationRefresh(result);
        afterOperationClose(result);
    }

    /** A list reloads its rows after a successful operation, unless the operation cancels the refresh. */
    protected void afterOperationRefresh(OperationResult result) {
        if (getView() instanceof IListView && result != null && result.isSuccess() && !isCancelRefresh()) {
            getView().updateView(getView().getPageId());
        }
    }

    protected void afterOperationClose(OperationResult result) {
    }
}
