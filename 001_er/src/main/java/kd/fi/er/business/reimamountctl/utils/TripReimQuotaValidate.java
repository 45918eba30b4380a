/*
 * Validates the travel rows of a reimbursement bill against employee and department quotas. The
 * check also takes in the other batch bills that share the bill's quota control company. Trip
 * entries and their nested travel rows are flattened in one pass, alongside a parallel list of
 * position codes used in error messages. Rows are then grouped by expense item, currency and
 * employee or department, and each group is checked by a control mode taken from a factory.
 * Missing-data errors stop the run before any quota is checked. The quota outcome is written back
 * to the bill as over-quota flags, and the sorted messages are returned.
 */
package kd.fi.er.business.reimamountctl.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemCurrencyReimerBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class TripReimQuotaValidate {
    public static void genQuotaAmount(QuotaAmountBO quotaAmountBO, DynamicObject expItem) {
    }

    public static void genExpenseQuotaAmount(Long companyId, DynamicObject expenseDO) {
    }

    /**
     * 按员工、部门额度校验差旅明细，返回超额或校验失败的提示信息
     */
    public static List<String> validTripReimQuota(DynamicObject dataEntity, ExtendedDataEntity[] dataEntities) {
        // Collects every message; an empty list means the rows passed or were not subject to
        // control.
        List<String> result = Lists.newArrayListWithExpectedSize(0);
        // Keeps only the batch bills whose reimburse control company primary key equals the
        // current bill's; rows from all of them are checked together below.
        List<DynamicObject> longSet = Arrays.stream(dataEntities).map(ite->ite.getDataEntity()).filter(entity ->{
            return ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(dataEntity)).equals(ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(entity)));
        }).collect(Collectors.toList());
        // The current bill's id, later passed to every quota query through setNotInIds.
        Long curBillId = (Long) dataEntity.getPkValue();
        // 校验配额控制公司是否有效
        DynamicObject quotaCtrlCompany = ReimburseControlUtils.getReimburseControlCompany(dataEntity);
        // No control company means there is nothing to check, so an empty list is returned.
        if (quotaCtrlCompany == null) {
            return result;
        }
        // Company id set on every quota query below.
        Long quotaCtrlCompanyId = ErCommonUtils.getPk(quotaCtrlCompany);
        // Control currency parameters are read for the parameter-setting company, while the quota
        // queries use quotaCtrlCompanyId.
        DynamicObject company = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
        Long companyId = ErCommonUtils.getPk(company);
        Long baseCurrencyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));
        // "0" selects the entry's original currency and amount; any other value, including null,
        // selects the bill currency and the base amount.
        String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
        // 行程分录序号（行程序号 * 100000 + 差旅明细行号）
        ArrayList<Integer> tripSeg = new ArrayList<>();

        // 差旅分录集合
        DynamicObjectCollection travelList = new DynamicObjectCollection();
        // Trip entries of all kept bills, grouped by expense item further down.
        DynamicObjectCollection tripEntries = new DynamicObjectCollection();
        // 依次填充行程分录、差旅分录
        for (DynamicObject item : longSet) {
            // 行程分录
            DynamicObjectCollection tripEntry = item.getDynamicObjectCollection("tripentry");
            tripEntries.addAll(tripEntry);
            // Trip numbering restarts at 1 for each bill, so position codes from different bills
            // can coincide.
            int tripSegIdx = 1;
            for (DynamicObject trip : tripEntry) {
                // 差旅分录
                DynamicObjectCollection travelEntries = trip.getDynamicObjectCollection("entryentity");
                int finalTripSegIdx = tripSegIdx;
                IntStream.rangeClosed(1, travelEntries.size()).forEach(ind -> {
                    // Encodes trip and row number, e.g. the 3rd travel row of the 2nd trip becomes
                    // 200003; tripSeg keeps the same order as travelList because both are appended
                    // in this loop.
                    tripSeg.add(finalTripSegIdx * 100000 + ind);
                });
                travelList.addAll(travelEntries);
                tripSegIdx++;
                //费用项目是否为空
                if (ErEntityTypeUtils.isTripReimburseBill(item.getDynamicObjectType().getName()) && trip.getDynamicObject("tripexpenseitem") == null) {
                    result.add(ResManager.loadKDString("费用项目不能为空。", "TripReimQuotaValidate_0", "fi-er-business"));
                }

            }
        }
        // 存在校验错误，不继续执行
        if (result.size() > 0) return result;
        // 没有明细，直接返回
        if (travelList.isEmpty()) {
            // Returns null here, not an empty list, when the kept bills have no travel rows.
            return null;
        }
        // 费用项目 + 币别 + 主体 ==> 消费金额、消费日期
        Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> empExpItemAmount = new HashMap<>(travelList.size());
        // Each map groups dated amounts by expense item, currency and employee or department; the
        // key also carries the group size computed in the loop.
        Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> deptExpItemAmount = new HashMap<>(travelList.size());
        // 按费用项目分组的行程分录
        Map<Object, List<DynamicObject>> collect = tripEntries.stream().filter(m -> m.getDynamicObject("tripexpenseitem") != null).collect(
                Collectors.groupingBy(new Function<DynamicObject, Object>() {
                    @Override
                    public Object apply(DynamicObject dynamicObject) {
                        // Entries without an expense item were filtered out just above, so the
                        // null branch is not reached.
                        return (dynamicObject.getDynamicObject("tripexpenseitem") != null ? dynamicObject.getDynamicObject("tripexpenseitem").getPkValue() : null);
                    }
                })
                );

        // 控制方式为 B 的行程分录，按费用项目 + 年 + 月分组
        Map<Object, List<DynamicObject>> second = tripEntries.stream().filter(ite->ite.getDynamicObject("tripexpenseitem")!=null &&
                "B".equals(ite.getDynamicObject("tripexpenseitem").get("reimburseamountctlmethod"))).collect(
                Collectors.groupingBy(new Function<DynamicObject, Object>() {
                    @Override
                    public Object apply(DynamicObject dynamicObject) {
                        // Key is the item id, year and month concatenated without separators; a
                        // missing date leaves only the item id, a key the travel-row lookups never
                        // build because they require a date.
                        Date date = dynamicObject.getDate("triphappendate");
                        LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(date);
                        StringBuilder builder = new StringBuilder();
                        builder.append(dynamicObject.getDynamicObject("tripexpenseitem").getPkValue());
                        builder.append(happenDate!=null?happenDate.getYear():"");
                        builder.append(happenDate!=null?happenDate.getMonth().getValue():"");
                       return builder.toString();
                    }
                })
        );
        // With a single trip entry, position codes become plain row numbers 1..n; the message then
        // turns a code such as 4 into trip 1, row 4 through Math.max(4 / 100000, 1) and 4 %
        // 100000.
        if (tripEntries.size() < 2) {
            tripSeg.clear();
            IntStream.rangeClosed(1, travelList.size()).forEach(ind -> {
                tripSeg.add(ind);
            });
        }
        // index points into tripSeg and advances exactly once per travel row in every branch,
        // which keeps each code aligned with its row.
        int index = 0;
        for (DynamicObject travel : travelList) {
            // 费用项目
            DynamicObject travelexpenseitem = travel.getDynamicObject("travelexpenseitem");
            // Rows without an expense item are skipped but still consume a position code.
            if (travelexpenseitem == null) {
                index++;
                continue;
            }
            // 费用项目Id
            Long expItemId = (Long) travelexpenseitem.getPkValue();
            // 原币币别id
            Long oriCurrency = (Long) travel.getDynamicObject("entrycurrency").getPkValue();
            // 行程日期
            LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(travel.getDate("travelhappendate"));
            // 是否受控
            String ctrlMode = travelexpenseitem.getString("isreimburseamountctl");
            // 受控人员
            if ("1".equals(ctrlMode)) {
                Long currencyId;
                BigDecimal reimedAmount;
                // 控制币别：0 为原币，否则为本位币
                if ("0".equals(personCtrlCurrency)) {
                    currencyId = oriCurrency;
                    // 发生金额，原币
                    reimedAmount = travel.getBigDecimal("orientryappamount");
                } else {
                    currencyId = baseCurrencyId;
                    // 发生金额，本位币
                    reimedAmount = travel.getBigDecimal("entryappamount");
                }
                // Only the first traveler's id is used as the employee key; a row without
                // travelers leaves it empty.
                DynamicObjectCollection travelers = travel.getDynamicObjectCollection("trip2travelers");
                Long travelerId = travelers.isEmpty() ? null : (Long) travelers.get(0).get("fbasedataid.id");
                // A missing traveler is reported with the row's trip and row numbers, but the row
                // is still grouped, so the loop continues and every empty row gets its own
                // message.
                if (travelerId == null) {
                    Integer integer = tripSeg.get(index);
                    result.add(ResManager.loadKDString("费用项目为员工额度控制时，差旅明细行出差人必填，第%1$s个行程第%2$s行差旅明细中出差人为空，请重新维护。", "TripReimQuotaValidate_1", "fi-er-business", Math.max(integer / 100000, 1), (integer % 100000)));
                }
                // size starts as the number of trip entries with this expense item; if method-B
                // entries of the same item fall in this row's year and month, their count replaces
                // it. E.g. three trip entries share the item and two of them are method B in this
                // month, so size becomes 2.
                Integer size = 1;
                if (travel.getDynamicObject("travelexpenseitem") != null && collect.get(travel.getDynamicObject("travelexpenseitem").getPkValue()) != null) {
                    size = collect.get(travel.getDynamicObject("travelexpenseitem").getPkValue()).size();
                }
                if (travel.getDynamicObject("travelexpenseitem") != null && happenDate != null) {
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    StringBuilder builder = new StringBuilder();
                    builder.append(travel.getDynamicObject("travelexpenseitem").getPkValue());
                    builder.append(year);
                    builder.append(month);
                    if (second.get(builder.toString())!=null) {
                        size = second.get(builder.toString()).size();
                    }
                }
                // 费用项目 + 币别 + 员工
                ExpItemCurrencyReimerBO empKey = new ExpItemCurrencyReimerBO(expItemId, currencyId, travelerId, size);
                // Rows with equal keys share one list of dated amounts that the control mode
                // evaluates together.
                if (!empExpItemAmount.containsKey(empKey)) {
                    empExpItemAmount.put(empKey, new ArrayList<>());
                }
                List<ExpItemAmountBO> reimburseAmountBOs = empExpItemAmount.get(empKey);
                // Records date, amount, currency and the row's position code, then moves index on.
                reimburseAmountBOs.add(new ExpItemAmountBO(happenDate, reimedAmount, currencyId, tripSeg.get(index++)));

            } else if ("2".equals(ctrlMode)) {
                Long currencyId;
                BigDecimal reimedAmount;
                // 控制币别：0 为原币，否则为本位币
                if ("0".equals(deptCtrlCurrency)) {
                    currencyId = oriCurrency;
                    // 发生金额，原币
                    reimedAmount = travel.getBigDecimal("orientryappamount");
                } else {
                    currencyId = baseCurrencyId;
                    // 发生金额，本位币
                    reimedAmount = travel.getBigDecimal("entryappamount");
                }
                // The department key comes from the row's quota control department, not from the
                // traveler.
                Long deptId = (Long) travel.getDynamicObject("travelquotactldept").getPkValue();
                // Same size rule as the employee branch: item count first, replaced by the
                // same-month method-B count when one exists.
                Integer size = 1;
                if (travel.getDynamicObject("travelexpenseitem") != null && collect.get(travel.getDynamicObject("travelexpenseitem").getPkValue()) != null) {
                    size = collect.get(travel.getDynamicObject("travelexpenseitem").getPkValue()).size();
                }
                if (travel.getDynamicObject("travelexpenseitem") != null && happenDate != null) {
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    StringBuilder builder = new StringBuilder();
                    builder.append(travel.getDynamicObject("travelexpenseitem").getPkValue());
                    builder.append(year);
                    builder.append(month);
                    if (second.get(builder.toString())!=null) {
                        size = second.get(builder.toString()).size();
                    }
                }
                // 费用项目 + 币别 + 部门
                ExpItemCurrencyReimerBO deptKey = new ExpItemCurrencyReimerBO(expItemId, currencyId, deptId, size);
                if (!deptExpItemAmount.containsKey(deptKey)) {
                    deptExpItemAmount.put(deptKey, new ArrayList<>());
                }
                List<ExpItemAmountBO> deptReimburseAmountBOs = deptExpItemAmount.get(deptKey);
                deptReimburseAmountBOs.add(new ExpItemAmountBO(happenDate, reimedAmount, currencyId, tripSeg.get(index++)));
            } else {
                // Uncontrolled rows only advance the position index.
                index++;
            }
        }
        // 存在校验错误，不继续执行
        if (result.size() > 0) return result;
        // 获取员工配额控制单据
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        // 获取部门配额控制单据
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);

        // 1. 判断员工配额，当前配额单据是否受控，受控则进行校验
        AtomicBoolean isHaveEmpQuota = new AtomicBoolean(false);
        AtomicBoolean isOverEmpQuota = new AtomicBoolean(false);
        // Employee checks run only when this bill type is in the employee control bill list;
        // otherwise abovequotaemp is left unchanged.
        if (ReimburseControlUtils.enableQuota(dataEntity.getDynamicObjectType().getName(), empCltList)) {
            empExpItemAmount.forEach((expItemCurrencyReimerBO, expItemAmountBOs) -> {
                // AtomicBoolean flags are used because a lambda cannot reassign local variables.
                isHaveEmpQuota.set(true);
                QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
                quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
                quotaAmountBO.setEmpCtlBill(empCltList);
                quotaAmountBO.setDeptCtlBill(deptCltList);
                // The current bill id is passed as the only entry of the not-in id list for the
                // quota query.
                quotaAmountBO.setNotInIds(Lists.newArrayList(curBillId));
                quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
                // 生成费用项目
                QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expItemCurrencyReimerBO.getExpItemId());
                // 生成币别
                QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, personCtrlCurrency, expItemCurrencyReimerBO.getCurrencyId(), expItemCurrencyReimerBO.getCurrencyId());
                // The factory picks the control mode from the prepared quota data; validate
                // receives the group's amounts and its stored size.
                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
                ReimburseAmountControlResultBO res = quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO, expItemCurrencyReimerBO.getExpItemSize());
                if (res.isOver()) {
                    isOverEmpQuota.set(true);
                    // A custom message takes priority over the generic over-quota description.
                    if (StringUtils.isNotEmpty(res.getSelfMsg())) {
                        result.add(res.getSelfMsg());
                    } else {
                        result.add(res.getOverDesc());
                    }
                }
            });

            if (!isHaveEmpQuota.get()) {
                // abovequotaemp: "0" no controlled group, "1" at least one group over quota, "2"
                // every group within quota.
                dataEntity.set("abovequotaemp", "0");
            } else {
                if (isOverEmpQuota.get()) {
                    dataEntity.set("abovequotaemp", "1");
                } else {
                    dataEntity.set("abovequotaemp", "2");
                }
            }
        }

        // 2. 判断部门配额，当前配额单据是否受控，受控则进行校验
        AtomicBoolean isHaveDeptQuota = new AtomicBoolean(false);
        AtomicBoolean isOverDeptQuota = new AtomicBoolean(false);
        // Department checks follow the employee flow but use department groups and the department
        // currency mode; both checks can add messages in one run.
        if (ReimburseControlUtils.enableQuota(dataEntity.getDynamicObjectType().getName(), deptCltList)) {
            deptExpItemAmount.forEach((expItemCurrencyReimerBO, expItemAmountBOs) -> {
                isHaveDeptQuota.set(true);
                QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
                quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
                quotaAmountBO.setEmpCtlBill(empCltList);
                quotaAmountBO.setDeptCtlBill(deptCltList);
                quotaAmountBO.setNotInIds(Lists.newArrayList(curBillId));
                quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
                // 生成费用项目
                QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expItemCurrencyReimerBO.getExpItemId());
                // 生成币别
                QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, deptCtrlCurrency, expItemCurrencyReimerBO.getCurrencyId(), expItemCurrencyReimerBO.getCurrencyId());
                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
                ReimburseAmountControlResultBO res = quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO, expItemCurrencyReimerBO.getExpItemSize());
                if (res.isOver()) {
                    isOverDeptQuota.set(true);
                    if (StringUtils.isNotEmpty(res.getSelfMsg())) {
                        result.add(res.getSelfMsg());
                    } else {
                        result.add(res.getOverDesc());
                    }
                }
            });

            // abovequotadept uses the same "0", "1", "2" meaning as the employee flag.
            if (!isHaveDeptQuota.get()) {
                dataEntity.set("abovequotadept", "0");
            } else {
                if (isOverDeptQuota.get()) {
                    dataEntity.set("abovequotadept", "1");
                } else {
                    dataEntity.set("abovequotadept", "2");
                }
            }
        }

        if (null!=result&&result.size()>0){
          // Messages come back in natural string order rather than row order; result is never null
          // at this point.
          return result.stream().sorted().collect(Collectors.toList());
        } else return result;
    }
}
