package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.RefEntityType;

/** Stand-in for the host platform's BasedataProp: a field referencing a base data record. */
public class BasedataProp extends FieldProp {
    private final DynamicObjectType complexType;

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    /** Converts a pk to the type of the referenced entity's primary key. */
    public Object convertPKValueType(RefEntityType type, Object pkValue) {
        if (pkValue == null || type.getPrimaryKey().getPropertyType() != Long.class) {
            return pkValue;
        }
        return Long.valueOf(pkValue.toString());
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        return super.isEmptyValue(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
    }
}
