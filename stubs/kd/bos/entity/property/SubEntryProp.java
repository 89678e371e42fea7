package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.SubEntryType;

/** Stand-in for the host platform's SubEntryProp: a sub-entry inside an entry row. */
public class SubEntryProp extends DynamicCollectionProperty {
    public SubEntryProp(String name, SubEntryType itemType) {
        super(name, itemType);
    }
}
