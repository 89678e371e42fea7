package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's GroupFieldsUniqueValidateResult: a group of fields whose values are already stored. */
public class GroupFieldsUniqueValidateResult extends ValidateResult {
    private List<String> fieldKeys = new ArrayList<>();
    private List<String> fieldCaptions = new ArrayList<>();
    private boolean showUniqueResult = true;

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<String> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public boolean isShowUniqueResult() {
        return showUniqueResult;
    }

    public void setShowUniqueResult(boolean showUniqueResult) {
        this.showUniqueResult = showUniqueResult;
    }
}
