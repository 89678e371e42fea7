package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform's MainOrgProp: the main organisation field of a bill. */
public class MainOrgProp extends OrgProp {
    public MainOrgProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }
}
