package kd.bos.list;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the host platform's ITreeModel: the group field of a tree list. */
public interface ITreeModel {
    IDataEntityProperty getGroupProp();
}
