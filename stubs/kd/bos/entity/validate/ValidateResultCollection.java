package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's ValidateResultCollection: the validators' results of an operation. */
public class ValidateResultCollection {
    private List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void setValidateErrors(List<ValidateResult> validateErrors) {
        this.validateErrors = validateErrors;
    }
}
