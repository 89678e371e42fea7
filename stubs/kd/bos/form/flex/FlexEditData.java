package kd.bos.form.flex;

import kd.bos.entity.flex.FlexEntireData;
import kd.bos.form.field.FlexEdit;

/** Stand-in for the host platform's FlexEditData: a flex editor's data at an entry row. */
public class FlexEditData {
    private final FlexEdit flexEdit;
    private final FlexEntireData flexEntireData;
    private final String entryKey;
    private final int row;

    public FlexEditData(FlexEdit flexEdit, FlexEntireData flexEntireData, String entryKey, int row) {
        this.flexEdit = flexEdit;
        this.flexEntireData = flexEntireData;
        this.entryKey = entryKey;
        this.row = row;
    }

    public FlexEdit getFlexEdit() {
        return flexEdit;
    }

    public FlexEntireData getFlexEntireData() {
        return flexEntireData;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getRow() {
        return row;
    }
}
