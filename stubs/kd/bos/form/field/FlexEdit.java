package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;

/** Stand-in for the host platform's FlexEdit: a flex field editor (mobile forms only); its own model is the view's. */
public class FlexEdit extends FieldEdit {
    private Integer flexTypeId = 0;

    public IDataModel getFlexModel(int rowIndex) {
        return getView().getModel();
    }

    public Integer getFlexTypeId() {
        return flexTypeId;
    }

    public void splitUnlock(BindingContext context) {
        record("splitUnlock", context.getRowIndex());
    }
}
