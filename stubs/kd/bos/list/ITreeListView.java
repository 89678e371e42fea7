package kd.bos.list;

/** Stand-in for the host platform's ITreeListView: the tree part of a list. */
public interface ITreeListView {
    ITreeModel getTreeModel();
}
