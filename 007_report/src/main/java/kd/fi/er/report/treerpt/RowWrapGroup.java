/*
 * Collects detail rows through addRowWrap, and on get builds one summary node per organisation,
 * links nodes and rows through their pid columns, and returns them depth-first. All rows must be
 * added before get, since each summary sums over the whole list at that moment. get rewrites pid
 * and isgroupnode on the stored rows every time it is called.
 */
package kd.fi.er.report.treerpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按组织分级组装树形报表行。
 * <p>
 * 每个出现的组织生成一个分组节点（isgroupnode 为 true，rowid 为 "org" + 组织 id），其金额列为本组织及下级组织
 * （长编码以本组织长编码开头）全部明细行的合计；分组节点挂在上级组织的分组节点下（无上级节点时 pid 为 "0"），
 * 明细行挂在本组织的分组节点下。结果按组织先序排列，每个分组节点后是其下级分组与本组织明细行。
 */
public class RowWrapGroup {

    /**
     * Separator between the segments of a long number.
     */
    private static final String LONG_NUMBER_SPLIT = "!";

    private final List<RowWrap> rows = new ArrayList<>();

    public void addRowWrap(RowWrap rowWrap) {
        rows.add(rowWrap);
    }

    public List<RowWrap> get() {
        // 每个组织一个分组节点，按首次出现的顺序
        Map<Long, RowWrap> groups = new LinkedHashMap<>();
        for (RowWrap row : rows) {
            // The first row seen for an organisation supplies that summary's organisation columns.
            if (!groups.containsKey(row.getOrgId())) {
                groups.put(row.getOrgId(), groupNode(row));
            }
        }
        for (RowWrap group : groups.values()) {
            // Only organisations that have rows can be parents; a node whose parent organisation
            // has no rows becomes a root.
            RowWrap parent = groups.get(group.getParentOrgId());
            // A node naming itself as parent is also made a root, so it never becomes its own
            // child.
            group.set("pid", parent == null || parent == group ? "0" : parent.getRowId());
        }
        for (RowWrap row : rows) {
            // E.g. a row of organisation 12 gets the pid "org12".
            row.set("pid", groups.get(row.getOrgId()).getRowId());
            row.set("isgroupnode", Boolean.FALSE);
        }
        List<RowWrap> result = new ArrayList<>(groups.size() + rows.size());
        for (RowWrap group : groups.values()) {
            if ("0".equals(group.get("pid"))) {
                appendTree(group, groups, result);
            }
        }
        return result;
    }

    private void appendTree(RowWrap group, Map<Long, RowWrap> groups, List<RowWrap> result) {
        result.add(group);
        // Child nodes follow in first-appearance order; each level scans all nodes and rows, so
        // the work grows with the square of their number.
        for (RowWrap child : groups.values()) {
            if (child != group && group.getRowId().equals(child.get("pid"))) {
                appendTree(child, groups, result);
            }
        }
        for (RowWrap row : rows) {
            if (group.getRowId().equals(row.get("pid"))) {
                result.add(row);
            }
        }
    }

    /** 组织的分组节点：组织列取自首行，金额列为该组织及下级组织明细行的合计，其余列为空。 */
    private RowWrap groupNode(RowWrap first) {
        Object[] data = new Object[first.getRowData().length];
        // E.g. organisation 12 gives "org12".
        String rowId = "org" + first.getOrgId();
        RowWrap group = new RowWrap(data, first.getRowMeta(), first.getIsLeaf(), rowId, first.getOrgId(),
                first.getParentOrgId(), first.getLongNumber(), first.getParentNumber(), first.getNumber());
        group.set("costcompany", first.get("costcompany"));
        group.set("currency", first.get("currency"));
        group.set("rowid", rowId);
        group.set("isgroupnode", Boolean.TRUE);
        for (RowWrap row : rows) {
            if (!isSelfOrSubordinate(row, first)) {
                continue;
            }
            Object[] values = row.getRowData();
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof BigDecimal) {
                    // Only BigDecimal cells are summed, and the first one found seeds the total:
                    // rows of 100 and 50 give 150, while a column with no BigDecimal stays null.
                    data[i] = data[i] instanceof BigDecimal ? ((BigDecimal) data[i]).add((BigDecimal) values[i]) : values[i];
                }
            }
        }
        return group;
    }

    private static boolean isSelfOrSubordinate(RowWrap row, RowWrap org) {
        if (row.getOrgId() != null && row.getOrgId().equals(org.getOrgId())) {
            return true;
        }
        String longNumber = org.getLongNumber();
        // The separator keeps sibling codes apart: for 01!02, a row at 01!02!03 counts but one at
        // 01!020 does not.
        return longNumber != null && row.getLongNumber() != null && row.getLongNumber().startsWith(longNumber + LONG_NUMBER_SPLIT);
    }
}
