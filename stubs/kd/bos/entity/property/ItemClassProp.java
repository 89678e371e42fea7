package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform's ItemClassProp: a base data field whose type another field picks. */
public class ItemClassProp extends BasedataProp {
    public ItemClassProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
