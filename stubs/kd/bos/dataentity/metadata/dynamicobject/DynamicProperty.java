package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in for the host platform's DynamicProperty: a named, typed property of a DynamicObjectType. */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    private LocaleString displayName;
    private String alias;
    private IDataEntityType parent;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
        this.displayName = new LocaleString(name);
        this.alias = "f" + name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public boolean isPrimaryKey() {
        return false;
    }

    /** The value a new object holds before it is set; collections give a new empty collection. */
    public Object createDefaultValue(DynamicObject owner) {
        return null;
    }

    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }
}
