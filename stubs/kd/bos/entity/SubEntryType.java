package kd.bos.entity;

/** Stand-in for the host platform's SubEntryType: the row type of an entry inside an entry row. */
public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
