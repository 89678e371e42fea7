package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;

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
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    /** Host side: the user focuses this row. */
    public void focus(Object pk) {
        focusRow = new ListSelectedRow(pk);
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
