package kd.bos.form.fieldtip;

import java.util.List;

/** Stand-in for the host platform's DeleteRule: when a field tip disappears. */
public class DeleteRule {
    private String action;
    private List<String> fields;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
