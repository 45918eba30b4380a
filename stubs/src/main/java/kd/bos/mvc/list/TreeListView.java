// Stand-in for the host platform: the view of a tree list: a list with a tree of the list's groups beside it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeListModel treeModel = new TreeListModel();
    private String groupEntity;

    public TreeListView(FormShowParameter parameter, FormDataModel model) {
        super(parameter, model);
        setControlType("treeview", TreeView.class);
    }

    /** The entity of the list's groups (the list entity's group field, from the form's declaration). */
    public void setGroupEntity(String groupEntity) {
        this.groupEntity = groupEntity;
        treeModel.setGroupProp(groupEntity);
    }

    /** As the host makes the tree: initializeTree, then the tree's toolbar (initTreeToolbar). */
    @Override
    protected void afterInitialize() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).initializeTree(e);
            }
        }
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).initTreeToolbar(e);
            }
        }
    }

    /** The tree binds: under its root, one node per stored group that passes the tree's filter, in the tree's order. */
    @Override
    protected void bindControls() {
        if (groupEntity == null) {
            return;
        }
        java.util.List<DynamicObject> groups = MemoryStore.find(groupEntity, treeModel.getTreeFilter().toArray(new QFilter[0]));
        Object order = treeModel.getQueryParas().get("order");
        if (order != null) {
            groups.sort(java.util.Comparator.comparing(g -> String.valueOf(g.get(order.toString()))));
        }
        TreeNode root = treeModel.getRoot();
        for (DynamicObject g : groups) {
            root.addChild(new TreeNode(root.getId(), String.valueOf(g.getPkValue()),
                    g.containsProperty("name") ? String.valueOf(g.get("name")) : null));
        }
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
