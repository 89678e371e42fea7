package kd.bos.entity.property;

/** Stand-in for the host platform's PKFieldProp: the primary key field; zero counts as empty. */
public class PKFieldProp extends FieldProp {
    public PKFieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    @Override
    public boolean isPrimaryKey() {
        return true;
    }

    @Override
    protected boolean isEmptyValue(Object value) {
        return super.isEmptyValue(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
    }
}
