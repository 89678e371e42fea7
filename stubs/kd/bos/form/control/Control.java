package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/** Stand-in for the host platform's Control: a control of a form; what it changes is recorded as a client action. */
public class Control {
    private String key;
    private IFormView view;
    private boolean invisible;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** Records {"key": key, "value": value} under the action name on the view's client proxy. */
    protected void record(String action, Object value) {
        if (view != null) {
            Map<String, Object> param = new HashMap<>();
            param.put("key", key);
            param.put("value", value);
            view.getService(IClientViewProxy.class).addAction(action, param);
        }
    }
}
