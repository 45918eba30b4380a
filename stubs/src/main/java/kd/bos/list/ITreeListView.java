// Stand-in for the host platform: the view of a list with a tree of groups beside it.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    void refreshTreeNode(String nodeId);
}
