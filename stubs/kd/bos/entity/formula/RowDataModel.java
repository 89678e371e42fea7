package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/** Stand-in for the host platform's RowDataModel: reads dotted field paths from a row, or from the model where the row lacks the field. */
public class RowDataModel {
    private final String entityKey;
    private final IDataModel model;
    private DynamicObject rowContext;

    public RowDataModel(String entityKey, IDataModel model) {
        this.entityKey = entityKey;
        this.model = model;
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    /** "field.property.more": each step reads the property of the record the step before gave. */
    public Object getValue(String path) {
        String[] parts = path.split("\\.");
        Object value = rowContext != null && rowContext.containsProperty(parts[0]) ? rowContext.get(parts[0]) : model.getValue(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(parts[i]);
        }
        return value;
    }
}
