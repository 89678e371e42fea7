package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform's EntityType: finds fields on this type and its entries. */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** Every field of this type and of its entries, by name; entries themselves are left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof ICollectionProperty) {
                fields.putAll(((EntityType) ((ICollectionProperty) property).getItemType()).getAllFields());
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** A field or entry of this type or of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperties().get(name);
        if (property != null) {
            return property;
        }
        for (ICollectionProperty entry : getProperties().getCollectionProperties(true)) {
            property = ((EntityType) entry.getItemType()).findProperty(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }
}
