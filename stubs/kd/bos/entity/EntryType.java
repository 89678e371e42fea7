package kd.bos.entity;

/** Stand-in for the host platform's EntryType: the row type of an entry. */
public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
