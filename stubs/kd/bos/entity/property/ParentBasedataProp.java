package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform's ParentBasedataProp: the parent field of tree base data. */
public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
