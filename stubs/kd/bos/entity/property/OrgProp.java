package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.org.OrgRelationItem;

/** Stand-in for the host platform's OrgProp: an organisation field with its org relations. */
public class OrgProp extends BasedataProp {
    private final List<OrgRelationItem> orgRelation = new ArrayList<>();

    public OrgProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }

    public List<OrgRelationItem> getOrgRelation() {
        return orgRelation;
    }
}
