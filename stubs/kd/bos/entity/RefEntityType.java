package kd.bos.entity;

/** Stand-in for the host platform's RefEntityType: an entity type that other entities reference. */
public class RefEntityType extends MainEntityType {
    public RefEntityType(String name) {
        super(name);
    }
}
