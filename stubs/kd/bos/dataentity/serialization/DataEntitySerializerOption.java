package kd.bos.dataentity.serialization;

/** Stand-in for the host platform's DataEntitySerializerOption: whether nested objects are written too. */
public class DataEntitySerializerOption {
    private boolean includeComplexProperty;

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
