package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform's FlexProp: a flex field with its flex data type. */
public class FlexProp extends BasedataProp {
    private final DynamicObjectType flexDataType;

    public FlexProp(String name, DynamicObjectType complexType, DynamicObjectType flexDataType) {
        super(name, complexType);
        this.flexDataType = flexDataType;
    }

    public DynamicObjectType getFlexDataType() {
        return flexDataType;
    }
}
