// Stand-in for the host platform: the tree model of a tree list: its root node, grouping and current node.
package kd.bos.list;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    Object getGroupProp();

    void setCurrentNodeId(Object nodeId);

    Object getCurrentNodeId();

    Map<String, Object> getQueryParas();

    List<QFilter> getTreeFilter();
}
