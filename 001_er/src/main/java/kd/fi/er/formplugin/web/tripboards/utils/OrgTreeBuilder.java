/*
 * Builds an organization tree from (id, parent id, name) tuples. Callers must first register every
 * org with addOrg, which fills the node and tuple maps. buildTree then finds the platform's root
 * org and links children level by level, breadth first. Orgs whose parent chain does not reach the
 * root are left out of the result.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.formplugin.web.tripboards.model.TreeNode;

public class OrgTreeBuilder {
    /**
     * Holds one node per org id. A repeated addOrg for the same id replaces the node, and
     * buildTreeBFS links the latest one.
     */
    private final Map<Long, TreeNode> nodeMap = new HashMap<>();
    private final Map<Long, ThreeTuple<Long, Long, String>> orgMap = new HashMap<>();

    public void addOrg(ThreeTuple<Long, Long, String> org) {
        nodeMap.put(org.item1, new TreeNode(org.item1, org.item3));
        orgMap.put(org.item1, org);
    }

    public TreeNode buildTree(List<ThreeTuple<Long, Long, String>> orgs) {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // The list passed in is only used to find the root tuple. Children come solely from orgs
        // that were added with addOrg. If the root was never added, rootNode is null and the loop
        // below fails with a NullPointerException.
        ThreeTuple<Long, Long, String> rootOrg = orgs.stream().filter(org -> org.item1 == rootOrgId)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Root organization not found"));
        return buildTreeBFS(rootOrg);
    }

    private TreeNode buildTreeBFS(ThreeTuple<Long, Long, String> rootOrg) {
        TreeNode rootNode = nodeMap.get(rootOrg.item1);
        Queue<TreeNode> queue = new LinkedList<>();
        Set<Long> visited = new HashSet<>();
        queue.add(rootNode);
        visited.add(rootOrg.item1);

        while (!queue.isEmpty()) {
            TreeNode currentNode = queue.poll();
            // Each call scans every registered org, so n orgs cost about n × n comparisons.
            List<TreeNode> children = getChildren(currentNode.getId(), visited);
            currentNode.getChildren().addAll(children);
            queue.addAll(children);
        }

        return rootNode;
    }

    private List<TreeNode> getChildren(Long parentId, Set<Long> visited) {
        List<TreeNode> children = new ArrayList<>();
        for (ThreeTuple<Long, Long, String> org : orgMap.values()) {
            if (org.item2.equals(parentId)) {
                TreeNode childNode = nodeMap.get(org.item1);
                // Visited ids are never attached twice, so a cycle or repeated parent link cannot
                // loop forever or duplicate a node.
                if (!visited.contains(org.item1)) {
                    children.add(childNode);
                    visited.add(org.item1);
                }
            }
        }
        return children;
    }
}
