// Stand-in for the host platform: the business-flow link records between source and target bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

/** The stand-in keeps no link records: no bill has a source or a target. */
public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return new HashMap<>();
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return new HashMap<>();
    }

    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        return new HashMap<>();
    }

    public static List<BFRow> loadTargetRowIds(String entityNumber, Long[] billIds, OperateOption option) {
        return new ArrayList<>();
    }

    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        return new ArrayList<>();
    }

    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, Long[] billIds, Long[] entryIds) {
        return new ArrayList<>();
    }

    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, Long[] entryIds) {
        return new ArrayList<>();
    }

    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirtLink) {
        return new HashMap<>();
    }

    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirtLink) {
        return new HashMap<>();
    }
}
