package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Stand-in for the host platform's DynamicObjectType: an entity type built in code. */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private IDataEntityProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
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

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Host side: adds a property to this type; a primary-key property becomes the type's key. */
    public <P extends DynamicProperty> P addProperty(P property) {
        property.setParent(this);
        properties.add(property);
        if (property.isPrimaryKey()) {
            primaryKey = property;
        }
        if (property instanceof DynamicCollectionProperty) {
            ((DynamicObjectType) ((DynamicCollectionProperty) property).getItemType()).setParent(this);
        }
        return property;
    }
}
