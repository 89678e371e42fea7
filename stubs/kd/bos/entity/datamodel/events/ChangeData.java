package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's ChangeData: a changed row with its old and new value. */
public class ChangeData {
    private final int rowIndex;
    private int parentRowIndex = -1;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
        // A sub-entry row's parent is an entry row; its index in the header's entry is the parent row index.
        if (dataEntity != null && dataEntity.getParent() instanceof DynamicObject) {
            DynamicObject entryRow = (DynamicObject) dataEntity.getParent();
            if (entryRow.getParent() instanceof DynamicObject) {
                parentRowIndex = ((DynamicObject) entryRow.getParent())
                        .getDynamicObjectCollection(entryRow.getDynamicObjectType().getName()).indexOf(entryRow);
            }
        }
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
