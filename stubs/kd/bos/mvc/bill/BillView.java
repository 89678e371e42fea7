package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.NavigationCache;

/**
 * Stand-in for the host platform's BillView: shows one bill, new or loaded by pk (asking for its
 * intent lock when intent locks are on), and moves along the page's navigation list.
 */
public class BillView extends AbstractFormView implements IBillView {
    public BillView(FormShowParameter showParameter) {
        super(showParameter, showParameter.getFormConfig().getEntityTypeId());
    }

    @Override
    protected void loadData() {
        Object pkId = showParameter().getPkId();
        if (pkId == null) {
            createNewData();
            return;
        }
        getModel().load(pkId);
        if (MutexHelper.isOpenIntentLocks()) {
            MutexHelper.releaseAndApplyIntent(this, new StringBuilder());
        }
        showParameter().setStatus(OperationStatus.EDIT);
        showParameter().setBillStatus(BillOperationStatus.EDIT);
        raiseInitialized();
    }

    private BillShowParameter showParameter() {
        return (BillShowParameter) getFormShowParameter();
    }

    @Override
    protected OperationResult newData() {
        showParameter().setPkId(null);
        showParameter().setStatus(OperationStatus.ADDNEW);
        showParameter().setBillStatus(BillOperationStatus.ADDNEW);
        return super.newData();
    }

    /** Reloads the bill from the store. */
    @Override
    protected OperationResult refresh() {
        getModel().load(getModel().getDataEntity().getPkValue());
        raiseInitialized();
        return super.refresh();
    }

    /** Loads the next (or previous) pk of the page's navigation list; fails at either end. */
    @Override
    protected OperationResult move(int step) {
        List<Object> pks = NavigationCache.getPKValues(this);
        int index = pks.indexOf(getModel().getDataEntity().getPkValue()) + step;
        if (index < 0 || index >= pks.size() || pks.indexOf(getModel().getDataEntity().getPkValue()) < 0) {
            return super.move(step);
        }
        showParameter().setPkId(pks.get(index));
        loadData();
        return super.refresh();
    }
}
