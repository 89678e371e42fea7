package kd.bos.form.rule;

import kd.bos.entity.rule.BRExecuteContext;
import kd.bos.form.IFormView;

/** Stand-in for the host platform's FormRuleExecuteContext: the context of rules run on a form, with its view and model. */
public class FormRuleExecuteContext extends BRExecuteContext {
    private final IFormView view;

    public FormRuleExecuteContext(IFormView view) {
        super(view.getModel());
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
