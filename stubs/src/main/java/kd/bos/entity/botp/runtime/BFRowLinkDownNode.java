// Stand-in for the host platform: a row with the rows pushed from it (targets), as a tree.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkDownNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();
    private final Map<BFRowId, BFRowLinkDownNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }

    public Map<BFRowId, BFRowLinkDownNode> getSNodes() {
        return sNodes;
    }

    /** The target rows, at any depth, whose main table is the given table. */
    public List<BFRowLinkDownNode> findTargetNodes(Long tableId) {
        List<BFRowLinkDownNode> result = new ArrayList<>();
        for (BFRowLinkDownNode target : tNodes.values()) {
            if (tableId != null && tableId.equals(target.getRowId().getMainTableId())) {
                result.add(target);
            }
            result.addAll(target.findTargetNodes(tableId));
        }
        return result;
    }

    /** Every node below this one, depth first. */
    public List<BFRowLinkDownNode> findAllChildNodes() {
        List<BFRowLinkDownNode> result = new ArrayList<>();
        for (BFRowLinkDownNode child : tNodes.values()) {
            result.add(child);
            result.addAll(child.findAllChildNodes());
        }
        return result;
    }
}
