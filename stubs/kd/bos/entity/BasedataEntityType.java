package kd.bos.entity;

/** Stand-in for the host platform's BasedataEntityType: the header type of base data. */
public class BasedataEntityType extends RefEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
