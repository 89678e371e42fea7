package kd.bos.entity.validate;

/** Stand-in for the host platform's IValidatorHanlder: a field that can tell an empty value. */
public interface IValidatorHanlder {
    IValueComparator getValueComparator();

    /** Answers whether a value counts as empty for the field. */
    interface IValueComparator {
        boolean compareValue(Object value);
    }
}
