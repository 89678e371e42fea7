package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Stand-in for the host platform's ListSelectedRowCollection: the selected rows of a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < size(); i++) {
            values[i] = get(i).getPrimaryKeyValue();
        }
        return values;
    }
}
