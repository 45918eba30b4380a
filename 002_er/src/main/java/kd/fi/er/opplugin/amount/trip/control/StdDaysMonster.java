/*
 * Groups the expense rows of one trip by user name and dimension key, then checks groups of
 * repeated rows against that trip's standard. append is called for each row first, and
 * checkStdDays then examines every group with more than one row whose expense item falls in the
 * days-controlled attributes. Messages collect in errorMsg, read through getErrorMsg, which stays
 * null when no limit is exceeded. If every row in a group has the standard day count and the same
 * control amount, the summed amounts are tested against that amount; otherwise the summed day
 * counts are tested against the standard days.
 */
package kd.fi.er.opplugin.amount.trip.control;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.tripstd.v2.ITripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.ErCommonUtils;

public class StdDaysMonster {

    /**
     * Maps user name to a multimap from dimension key to 0-based indexes into the trip's
     * "entryentity". It is created lazily in append, so null means no row was added.
     */
    private Map<String, ArrayListMultimap<String, Integer>> userMap;

    private List<String> errorMsg = null;

    private DynamicObject tripEntry;

    public StdDaysMonster(DynamicObject tripEntry) {
        this.tripEntry = tripEntry;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }

    /**
     * rowIndex must index tripEntry's "entryentity", because checkStdDays reads rows by it.
     * Repeated keys for the same user keep every index in call order.
     */
    public void append(String username, String dimensionKey, Integer rowIndex) {
        if (userMap == null) userMap = Maps.newHashMapWithExpectedSize(4);
        ArrayListMultimap<String, Integer> multimap = userMap.get(username);
        if (multimap == null) {
            multimap = ArrayListMultimap.create();
            userMap.put(username, multimap);
        }
        multimap.put(dimensionKey, rowIndex);
    }

    /**
     * 校验行程标准天数
     */
    public boolean checkStdDays() {
        // The method returns false on every path, so callers learn the outcome from getErrorMsg.
        if (userMap == null) return false;
        Set<Map.Entry<String, ArrayListMultimap<String, Integer>>> entries = userMap.entrySet();

        for (Map.Entry<String, ArrayListMultimap<String, Integer>> entry : entries) {
            // 维度key--行索引
            ArrayListMultimap<String, Integer> value = entry.getValue();
            for (String dimensionKey : value.keySet()) {
                List<Integer> rowIndexes = value.get(dimensionKey);
                // A key with a single row is not a repeat and is skipped.
                if (rowIndexes != null && rowIndexes.size() > 1) {
                    //其中一个符合特定费用项目，那么所有的费用项目都符合特定逻辑
                    DynamicObjectCollection expesneEntries = tripEntry.getDynamicObjectCollection("entryentity");
                    // The first row's expense item decides, for the whole group, whether days are
                    // controlled and which day rule applies.
                    DynamicObject tripExpenseItem = expesneEntries.get(rowIndexes.get(0)).getDynamicObject("expenseitem");
                    if (tripExpenseItem != null) {
                        String attribute = tripExpenseItem.getString("attribute");
                        // 判断行程费用项目是否符合天数控制范围
                        if (TripStandControlServiceFactory.daysControlAttibute.contains(attribute)) {
                            // 分录信息
                            List<DynamicObject> curExpenseEntries = rowIndexes.stream().map(index -> {
                                return expesneEntries.get(index);
                            }).collect(Collectors.toList());
                            double stdDays = 0;
                            // 补助类费用项目按补助天数计算，其余按行程天数计算
                            if (TripStandControlServiceFactory.subsidyAttibute.contains(attribute)) {
                                stdDays = TripStandControlUtils.calculateSubsidyDays(tripEntry.getDate("startdate"),
                                        tripEntry.getDate("enddate"),
                                        ErCommonUtils.getPk(((DynamicObject) tripEntry.getParent()).get("company")));
                            } else {
                                stdDays = TripStandControlUtils.calculateTripDays(tripEntry.getDate("startdate"),
                                        tripEntry.getDate("enddate"));
                            }
                            //对于重复行，将各个分录的标准天数相加
                            BigDecimal sumStdDays = BigDecimal.ZERO;
                            BigDecimal tripStdDays = BigDecimal.valueOf(stdDays);
                            // 对于重复行，判断各分录天数是否均等于标准天数
                            boolean allDaysMatch = curExpenseEntries.stream().allMatch(item -> tripStdDays.compareTo(item.getBigDecimal("caldaycount")) == 0);
                            // 天数都一致才进行校验【差旅补助】是否超标
                            ITripOverStdFormula instance = TripOverStdFormula.getInstance();
                            // Trailing zeros are stripped before distinct so that 100 and 100.00
                            // count as one amount; a count of exactly 1 means every row shares the
                            // control amount.
                            boolean allControlAmtMatch =
                                    curExpenseEntries.stream().map(item -> item.getBigDecimal(instance.controlAmtKey()).stripTrailingZeros()).distinct().count() == 1;
                            // With a 3-day standard, two rows of 3 days each, a control amount of
                            // 300 and amounts 200 and 150, the total of 350 exceeds 300 and an
                            // error is added for rows [1, 2].
                            if (allDaysMatch && allControlAmtMatch) {
                                // 均来自【明细】分录,当天数全相等,一次性累加报销金额进行判断
                                BigDecimal totalReimAmt = curExpenseEntries.stream().map(item -> item.getBigDecimal(instance.amountKey()))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                BigDecimal controlAmt = curExpenseEntries.get(0).getBigDecimal(instance.controlAmtKey());
                                if (totalReimAmt.compareTo(controlAmt) > 0) {
                                    String username = entry.getKey();
                                    if (errorMsg == null) errorMsg = Lists.newArrayListWithCapacity(4);
                                    List<Integer> rowSeqList = Lists.newArrayListWithExpectedSize(rowIndexes.size());
                                    for (Integer rowIndex : rowIndexes) {
                                        // 行号和序号是不一样的概念
                                        rowSeqList.add(rowIndex.intValue() + 1);
                                    }
                                    errorMsg.add(ResManager.loadKDString("第%1s行维度重复，%2s的汇总金额（%3s）超过%4s的金额（%s）。",
                                            "FeeStandardControlOp_dupentrytips",
                                            "fi-er-opplugin",
                                            new Object[] {rowSeqList, username, totalReimAmt.stripTrailingZeros().toPlainString(),
                                                    BillSettingRuleUtil.getDisplayName(curExpenseEntries.get(0), instance.controlAmtKey()),
                                                    controlAmt.stripTrailingZeros().toPlainString()}));
                                }
                            } else {
                                // 天数或控制金额不都一致时，累加各分录天数与标准天数比较
                                for (Integer rowIndex : rowIndexes) {
                                    // With a 3-day standard and two rows of 2 days each, the sum
                                    // of 4 exceeds 3 and the message cites the trip's seq, the row
                                    // numbers and both day totals.
                                    BigDecimal caldaycount = expesneEntries.get(rowIndex).getBigDecimal("caldaycount");
                                    sumStdDays = sumStdDays.add(caldaycount);
                                }
                                if (sumStdDays.compareTo(tripStdDays) > 0) {
                                    // 用户名
                                    String username = entry.getKey();
                                    if (errorMsg == null) errorMsg = Lists.newArrayListWithCapacity(4);
                                    List<Integer> rowSeqList = Lists.newArrayListWithExpectedSize(rowIndexes.size());
                                    for (Integer rowIndex : rowIndexes) {
                                        // 行号和序号是不一样的概念
                                        rowSeqList.add(rowIndex.intValue() + 1);
                                    }
                                    errorMsg.add(ResManager.loadKDString(
                                            "行程%1$s的第%2$s行维度重复，%3$s的标准天数累计%4$s天，超过了实际标准天数%5$s天。",
                                            "TripStandControlOp_checkdup",
                                            "fi-er-opplugin", new Object[] {tripEntry.get("seq"), rowSeqList, username, sumStdDays.stripTrailingZeros(),
                                                    tripStdDays.stripTrailingZeros()}));
                                }
                            }
                        }
                    }
                }
            }

        }
        return false;
    }
}
