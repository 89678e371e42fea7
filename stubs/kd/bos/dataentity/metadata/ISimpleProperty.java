package kd.bos.dataentity.metadata;

/** Stand-in for the host platform's ISimpleProperty: a property holding one plain value. */
public interface ISimpleProperty extends IDataEntityProperty {
}
