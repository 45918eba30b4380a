// Stand-in for the host platform: the business-flow link records between source and target bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

/**
 * The link records between source and target bills that a test, the runner's input or a conversion added with
 * {@link #addLink}; none otherwise, and then no bill has a source or a target. A link is bill to bill, or an entry row
 * to an entry row (with its bills).
 */
public class BFTrackerServiceHelper {
    private static final List<String[]> LINKS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Records that the target bill was pushed from the source bill. */
    public static void addLink(String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        addLink(sourceEntity, sourceId, null, null, targetEntity, targetId, null, null);
    }

    /** Records that the target entry row (of the target bill) was pushed from the source entry row (of the source bill). */
    public static void addLink(String sourceEntity, Long sourceId, String sourceEntry, Long sourceRowId, String targetEntity,
            Long targetId, String targetEntry, Long targetRowId) {
        LINKS.add(new String[] { sourceEntity, String.valueOf(sourceId), targetEntity, String.valueOf(targetId), sourceEntry,
                String.valueOf(sourceRowId), targetEntry, String.valueOf(targetRowId) });
    }

    /** The link's target (or source) bill, or with entry rows its entry row in the entry's table. */
    private static BFRowId linkRowId(String[] l, boolean target, boolean rows) {
        int at = target ? 2 : 0;
        return !rows ? rowId(l[at], Long.valueOf(l[at + 1]))
                : new BFRowId(kd.bos.entity.EntityMetadataCache.loadTableDefine(l[at], l[at + 4]).getTableId(),
                        Long.valueOf(l[at + 5]), Long.valueOf(l[at + 1]));
    }

    /** The target bills linked from the given source bills, or (with an entry key) the rows from the given entry rows. */
    private static List<BFRow> targetRows(String entityNumber, String entryKey, Long[] ids) {
        Map<String, BFRow> rows = new java.util.LinkedHashMap<>();
        for (String[] l : LINKS) {
            String id = entryKey == null ? l[1] : l[5];
            if (l[0].equals(entityNumber) && (entryKey == null || entryKey.equals(l[4]))
                    && java.util.Arrays.asList(ids).contains(Long.valueOf(id))) {
                BFRow row = new BFRow(linkRowId(l, true, entryKey != null), linkRowId(l, false, entryKey != null));
                rows.putIfAbsent(row.getSId().getBillId() + "/" + row.getSId().getEntryId() + ">" + row.getId().getTableId()
                        + "/" + row.getId().getBillId() + "/" + row.getId().getEntryId(), row);
            }
        }
        return new ArrayList<>(rows.values());
    }

    public static void clearLinks() {
        LINKS.clear();
    }

    /** The bills linked to the given bill: up (its sources) or down (its targets), as {entity, id}. */
    private static List<String[]> linked(String entityNumber, Long billId, boolean up) {
        List<String[]> result = new ArrayList<>();
        for (String[] l : LINKS) {
            int self = up ? 2 : 0;
            int other = up ? 0 : 2;
            if (l[self].equals(entityNumber) && l[self + 1].equals(String.valueOf(billId))) {
                result.add(new String[] { l[other], l[other + 1] });
            }
        }
        return result;
    }

    private static Map<String, HashSet<Long>> linkedBills(String entityNumber, Long[] billIds, boolean up) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (Long id : billIds) {
            for (String[] l : linked(entityNumber, id, up)) {
                result.computeIfAbsent(l[0], k -> new HashSet<>()).add(Long.valueOf(l[1]));
            }
        }
        return result;
    }

    private static BFRowId rowId(String entityNumber, Long billId) {
        return new BFRowId(kd.bos.entity.EntityMetadataCache.loadMainTableDefine(entityNumber).getTableId(), null, billId);
    }

    private static BFRowLinkDownNode downNode(String entityNumber, Long billId, boolean deep, int depth) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(rowId(entityNumber, billId));
        for (String[] l : linked(entityNumber, billId, false)) {
            BFRowLinkDownNode child = deep && depth < 10 ? downNode(l[0], Long.valueOf(l[1]), true, depth + 1)
                    : new BFRowLinkDownNode(rowId(l[0], Long.valueOf(l[1])));
            node.getTNodes().put(child.getRowId(), child);
        }
        return node;
    }

    private static BFRowLinkUpNode upNode(String entityNumber, Long billId, boolean deep, int depth) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(rowId(entityNumber, billId));
        for (String[] l : linked(entityNumber, billId, true)) {
            BFRowLinkUpNode parent = deep && depth < 10 ? upNode(l[0], Long.valueOf(l[1]), true, depth + 1)
                    : new BFRowLinkUpNode(rowId(l[0], Long.valueOf(l[1])));
            node.getSNodes().put(parent.getRowId(), parent);
        }
        return node;
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return linkedBills(entityNumber, billIds, true);
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return linkedBills(entityNumber, billIds, false);
    }

    /** The direct target rows of each bill that has any. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (BFRow row : targetRows(entityNumber, null, billIds)) {
            result.computeIfAbsent(row.getSId().getBillId(), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    public static List<BFRow> loadTargetRowIds(String entityNumber, Long[] billIds, OperateOption option) {
        return targetRows(entityNumber, null, billIds);
    }

    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        return targetRows(entityNumber, entryKey, entryIds);
    }

    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, Long[] billIds, Long[] entryIds) {
        return new ArrayList<>();
    }

    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, Long[] entryIds) {
        return new ArrayList<>();
    }

    /** The bills with targets, each with its target tree (direct targets only when onlyDirtLink). */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirtLink) {
        Map<Long, BFRowLinkDownNode> result = new HashMap<>();
        for (Long id : billIds) {
            if (!linked(entityNumber, id, false).isEmpty()) {
                result.put(id, downNode(entityNumber, id, !onlyDirtLink, 0));
            }
        }
        return result;
    }

    /** The bills with sources, each with its source tree (direct sources only when onlyDirtLink). */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirtLink) {
        Map<Long, BFRowLinkUpNode> result = new HashMap<>();
        for (Long id : billIds) {
            if (!linked(entityNumber, id, true).isEmpty()) {
                result.put(id, upNode(entityNumber, id, !onlyDirtLink, 0));
            }
        }
        return result;
    }
}
