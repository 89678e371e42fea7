package kd.bos.entity.property.org;

/** Stand-in for the host platform's OrgRelationItemOrg: the org field a relation names, by number. */
public class OrgRelationItemOrg {
    private final String number;

    public OrgRelationItemOrg(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
