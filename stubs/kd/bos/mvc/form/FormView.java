package kd.bos.mvc.form;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;

/** Stand-in for the host platform's dynamic form view: a plain form, with the entity its config names, if any. */
public class FormView extends AbstractFormView {
    public FormView(FormShowParameter showParameter) {
        super(showParameter, showParameter.getFormConfig().getEntityTypeId());
    }
}
