package kd.bos.mvc.list;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.NavigationCache;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;

/** Stand-in for the host platform's ListView: the list of a bill form, with the rows the user selected and focused. */
public class ListView extends AbstractFormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    public ListView(ListShowParameter showParameter) {
        super(showParameter, FormMetadataCache.getFormConfig(showParameter.getBillFormId()).getEntityTypeId());
    }

    /** Host side: the user selects these rows. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(row(pk));
        }
    }

    /** Host side: the user focuses this row. */
    public void focus(Object pk) {
        focusRow = row(pk);
    }

    /** A row of the list: its pk and, for a bill, the bill number the list shows. */
    private ListSelectedRow row(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        MainEntityType type = getModel().getDataEntityType();
        String billNo = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
        DynamicObject record = billNo == null ? null : ORM.load(type.getName(), pk);
        row.setBillNo(record == null ? null : record.getString(billNo));
        return row;
    }

    /** A bill page the list opens can move along the list's rows. */
    @Override
    public void showForm(FormShowParameter parameter) {
        super.showForm(parameter);
        if (parameter instanceof BillShowParameter) {
            IFormView bill = SessionManager.getCurrent().getView(parameter.getPageId());
            ORM.pks(getModel().getDataEntityType().getName()).forEach(pk -> NavigationCache.addPKValue(bill, pk));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow == null ? new ListSelectedRow() : focusRow;
    }

    public void clearSelection() {
        selectedRows.clear();
        getService(kd.bos.form.IClientViewProxy.class).addAction("clearSelection", getPageId());
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The stand-in's lists are flat. */
    public ITreeListView getTreeListView() {
        return null;
    }
}
