package kd.bos.form.field;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.control.Control;

/** Stand-in for the host platform's FieldEdit: the editor of a field, locked in some bill statuses; must-input changes are client actions. */
public class FieldEdit extends Control {
    private String fieldKey;
    private boolean mustInput;
    private boolean fireEvtUp;
    private int gridMustInputIndex = -1;
    private final Set<BillOperationStatus> locks = EnumSet.noneOf(BillOperationStatus.class);

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IDataEntityProperty getProperty() {
        return getView() == null ? null : getView().getModel().getProperty(fieldKey);
    }

    public String getEntryKey() {
        IDataEntityProperty property = getProperty();
        return property != null && property.getParent() instanceof EntryType ? property.getParent().getName() : null;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        record("setMustInput", mustInput);
    }

    public void setGridMustInputIndex(int rowIndex) {
        this.gridMustInputIndex = rowIndex;
    }

    public void setGridMustInput(boolean mustInput) {
        Map<String, Object> value = new HashMap<>();
        value.put("row", gridMustInputIndex);
        value.put("mustInput", mustInput);
        record("setGridMustInput", value);
    }

    /** The bill statuses in which the field is locked, as the form's metadata sets them. */
    public Set<BillOperationStatus> getLocks() {
        return locks;
    }

    public void setFireEvtUp(boolean fireEvtUp) {
        this.fireEvtUp = fireEvtUp;
    }
}
