package kd.bos.dataentity.metadata;

/** Stand-in for the host platform's ICollectionProperty: a property holding rows of an item type. */
public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
