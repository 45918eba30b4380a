// Stand-in for the host platform: the tree model of a tree list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ITreeModel;
import kd.bos.orm.query.QFilter;

/**
 * Keeps a tree list's state in plain fields: an empty root node, the group property, the current
 * node, query parameters and filters.
 */
public class TreeListModel implements ITreeModel {
    private final TreeNode root = new TreeNode("", "", "");
    private Object groupProp;
    private Object currentNodeId;
    private final Map<String, Object> queryParas = new HashMap<>();
    private final List<QFilter> treeFilter = new ArrayList<>();

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getGroupProp() {
        return groupProp;
    }

    public void setGroupProp(Object groupProp) {
        this.groupProp = groupProp;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
