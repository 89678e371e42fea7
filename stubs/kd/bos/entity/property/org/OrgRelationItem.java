package kd.bos.entity.property.org;

/** Stand-in for the host platform's OrgRelationItem: one relation of an org field to another org field. */
public class OrgRelationItem {
    private final OrgRelationItemOrg org;

    public OrgRelationItem(OrgRelationItemOrg org) {
        this.org = org;
    }

    public OrgRelationItemOrg getOrg() {
        return org;
    }
}
