package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform's GroupProp: the group field a tree list groups by. */
public class GroupProp extends BasedataProp {
    public GroupProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
