// Stand-in for the host platform: the view of a tree list.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.mvc.FormDataModel;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeListModel treeModel = new TreeListModel();

    public TreeListView(FormShowParameter parameter, FormDataModel model) {
        super(parameter, model);
        setControlType("treeview", TreeView.class);
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public void refreshTreeNode(String nodeId) {
        getTreeView().getState().put("refreshed", nodeId);
    }
}
