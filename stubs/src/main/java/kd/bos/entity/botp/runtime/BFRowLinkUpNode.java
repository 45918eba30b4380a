// Stand-in for the host platform: a row with the rows it was pushed from (sources), as a tree.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();
    private final Map<BFRowId, BFRowLinkUpNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }

    public Map<BFRowId, BFRowLinkUpNode> getTNodes() {
        return tNodes;
    }

    /** The source rows, at any depth, whose main table is the given table. */
    public java.util.List<BFRowLinkUpNode> findSourceNodes(Long tableId) {
        java.util.List<BFRowLinkUpNode> result = new java.util.ArrayList<>();
        for (BFRowLinkUpNode source : sNodes.values()) {
            if (tableId != null && tableId.equals(source.getRowId().getMainTableId())) {
                result.add(source);
            }
            result.addAll(source.findSourceNodes(tableId));
        }
        return result;
    }
}
