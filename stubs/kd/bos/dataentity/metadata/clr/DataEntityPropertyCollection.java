package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** Stand-in for the host platform's DataEntityPropertyCollection: the ordered properties of a type, found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public List<ISimpleProperty> getSimpleProperties(boolean includeAll) {
        List<ISimpleProperty> list = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ISimpleProperty) {
                list.add((ISimpleProperty) property);
            }
        }
        return list;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean includeAll) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ICollectionProperty) {
                list.add((ICollectionProperty) property);
            }
        }
        return list;
    }
}
