// Stand-in for the host platform: a tree control; it keeps its nodes, the checked and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> checked = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
        record("nodes", nodes.size());
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
        record("nodes", 0);
    }

    public void checkNodes(List<TreeNode> toCheck) {
        for (TreeNode n : toCheck) {
            if (!checked.contains(n.getId())) {
                checked.add(n.getId());
            }
        }
        record("checked", new ArrayList<>(checked));
    }

    public void uncheckNode(String nodeId) {
        checked.remove(nodeId);
        record("checked", new ArrayList<>(checked));
    }

    public void expand(String nodeId) {
        record("expanded", nodeId);
    }

    public void focusNode(TreeNode node) {
        record("focused", node == null ? null : node.getId());
    }

    public TreeState getTreeState() {
        List<Map<String, Object>> checkedNodes = new ArrayList<>();
        for (String id : checked) {
            TreeNode n = find(id);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("text", n == null ? null : n.getText());
            m.put("parentid", n == null ? null : n.getParentid());
            m.put("data", n == null ? null : n.getData());
            m.put("isParent", n != null && n.getChildren() != null && !n.getChildren().isEmpty());
            checkedNodes.add(m);
        }
        return new TreeState(new ArrayList<>(checked), checkedNodes);
    }

    private TreeNode find(String id) {
        for (TreeNode n : nodes) {
            TreeNode f = n.getTreeNode(id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Which nodes are checked. */
    public static class TreeState {
        private final List<String> checkedNodeIds;
        private final List<Map<String, Object>> checkedNodes;

        public TreeState(List<String> checkedNodeIds, List<Map<String, Object>> checkedNodes) {
            this.checkedNodeIds = checkedNodeIds;
            this.checkedNodes = checkedNodes;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return checkedNodes;
        }
    }
}
