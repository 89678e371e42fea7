package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.validate.IValidatorHanlder;

/** Stand-in for the host platform's FieldProp: a form field with its must-input setting. */
public class FieldProp extends DynamicProperty implements ISimpleProperty, IValidatorHanlder {
    private boolean mustInput;
    private String mustInputCondition;

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getMustInputCondition() {
        return mustInputCondition;
    }

    public void setMustInputCondition(String mustInputCondition) {
        this.mustInputCondition = mustInputCondition;
    }

    /** A yes/no field starts as false, others as null. */
    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return getPropertyType() == Boolean.class ? Boolean.FALSE : null;
    }

    /** Null, blank text and empty collections are empty. */
    protected boolean isEmptyValue(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }

    public IValueComparator getValueComparator() {
        return this::isEmptyValue;
    }
}
