/*
 * Checks the expense entries of a reimbursement bill against personal and department reimbursement
 * quotas, returns the over-quota messages, and records the outcome in the bill's "abovequota"
 * field. Entries are taken from the current bill, or from every bill in the batch that shares its
 * quota control company. Entries are bucketed by expense item, currency and either the reimburser
 * or the control department. For each bucket, a QuotaAmountBO is built and validated by the mode
 * that QuotaCtrlModeFactory selects for it. Per-item counts by year, month or quarter are worked
 * out first and carried in each bucket key.
 */
package kd.fi.er.business.reimamountctl.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemCurrencyReimerBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class DailyReimQuotaValidate{

    /**
     * Returns the over-quota messages sorted in natural string order, or an empty list when
     * nothing is over the quota or no check applies. It also sets "abovequota" on dataEntity as a
     * side effect, except on the early returns, which leave it untouched.
     */
    public static List<String> validDailyReimQuota(DynamicObject dataEntity, String billEntityType, ExtendedDataEntity[] dataEntities) {
        List<String> result = Lists.newArrayListWithExpectedSize(0);
        // bills sharing the quota control company of the current bill
        List<DynamicObject> longSet=Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).filter(entity -> ErCommonUtils
                .getPk(ReimburseControlUtils.getReimburseControlCompany(dataEntity)).equals(ErCommonUtils
                        .getPk(ReimburseControlUtils.getReimburseControlCompany(entity)))).collect(Collectors.toList());
        DynamicObjectCollection expenseEntrys;
        // Maps each merged entry to the bill that owns it. It is keyed by object identity, so an
        // entry is found only by the same instance taken from its bill. It stays empty on the
        // single-bill path, so later lookups fall back to dataEntity.
        Map<DynamicObject, DynamicObject> entryBills = new IdentityHashMap<>();
        // Entries from other bills are merged only when at least two bills in the batch share the
        // control company. Those bills' entries then count against the same quota buckets as the
        // current bill's entries.
        if (longSet.size()>1){
            expenseEntrys=new DynamicObjectCollection() ;
            for (DynamicObject item :longSet ){
                expenseEntrys.addAll(item.getDynamicObjectCollection("expenseentryentity"));
                for (DynamicObject entry : item.getDynamicObjectCollection("expenseentryentity")) {
                    entryBills.put(entry, item);
                }
            }
        }else {
            expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
        // When there are no entries, the method returns before any parameters are read and before
        // "abovequota" is set.
        if (expenseEntrys == null || expenseEntrys.isEmpty()) return result;
        Long currBillId = (Long)dataEntity.getPkValue();
        DynamicObject quotaCtrlCompany = ReimburseControlUtils.getReimburseControlCompany(dataEntity);
        if (quotaCtrlCompany == null) return result;
        Long quotaCtrlCompanyId = ErCommonUtils.getPk(quotaCtrlCompany);
        DynamicObject company = dataEntity.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        Long baseCurrencyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));
        // These company parameters decide the currency for each check: "0" uses the entry's own
        // currency and approved amount. Any other value uses the bill currency and the converted
        // approved amount.
        String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId.longValue(), "personctlcurrency");
        String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId.longValue(), "deptctlcurrency");


        Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> empExpItemAmount = new HashMap<>(expenseEntrys.size());
        Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> deptExpItemAmount = new HashMap<>(expenseEntrys.size());

        // When the config value is "2", the bill's bizdate replaces each entry's happendate. This
        // applies to both the grouping keys and the amounts, so every entry of a bill falls in the
        // same period.
        boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
        // Counts entries per expense item and year, with a key of the form "itemPk-year". For
        // example, item 100 on dates in 2023 gives "100-2023". Entries with no item or no date
        // still get a key, with empty parts.
        Map<Object, List<DynamicObject>> collect = expenseEntrys.stream().collect(Collectors.groupingBy(new Function<DynamicObject, Object>() {
            @Override
            public Object apply(DynamicObject dynamicObject) {
                Date happenDate1 = dynamicObject.getDate("happendate");
                if(bizDateQuotaDate){
                    happenDate1 = dataEntity.getDate("bizdate");
                }
                LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(happenDate1);
                StringBuilder builder = new StringBuilder();
                builder.append(dynamicObject.getDynamicObject("expenseitem")!=null?dynamicObject.getDynamicObject("expenseitem").getPkValue():"").append("-").append(happenDate!=null?happenDate.getYear():"");
                return builder.toString();
            }
        }));
        // Only items whose reimburseamountctlmethod is "B" are grouped again, by item, year and
        // month. The key has no separators, so item 100 in March 2023 gives "10020233".
        Map<Object, List<DynamicObject>> second = expenseEntrys.stream().filter(entry->entry.getDynamicObject("expenseitem")!=null&&"B".equals(entry.getDynamicObject("expenseitem").get("reimburseamountctlmethod"))).collect(Collectors.groupingBy(new Function<DynamicObject, Object>() {
            @Override
            public Object apply(DynamicObject dynamicObject) {
                Date happenDate1 = dynamicObject.getDate("happendate");
                if(bizDateQuotaDate){
                    happenDate1 = dataEntity.getDate("bizdate");
                }
                LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(happenDate1);
                StringBuilder builder = new StringBuilder();
                builder.append(dynamicObject.getDynamicObject("expenseitem").getPkValue()).append(happenDate!=null?happenDate.getYear():"").append(happenDate!=null?happenDate.getMonth().getValue():"");
                return builder.toString();
            }
        }));
        // Only items with method "E" are grouped by item, year and quarter. The quarter index is
        // (month-1)/3, running 0 to 3, so item 100 in August 2023 gives "10020232".
        Map<Object, List<DynamicObject>> secondOnd = expenseEntrys.stream().filter(entry->entry.getDynamicObject("expenseitem")!=null&&"E".equals(entry.getDynamicObject("expenseitem").get("reimburseamountctlmethod"))).collect(Collectors.groupingBy(new Function<DynamicObject, Object>() {
            @Override
            public Object apply(DynamicObject dynamicObject) {
                Date happenDate1 = dynamicObject.getDate("happendate");
                if(bizDateQuotaDate){
                    happenDate1 = dataEntity.getDate("bizdate");
                }
                LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(happenDate1);
                StringBuilder builder = new StringBuilder();
                builder.append(dynamicObject.getDynamicObject("expenseitem").getPkValue()).append(happenDate!=null?happenDate.getYear():"").append(happenDate!=null?(happenDate.getMonth().getValue()-1)/3:"");
                return builder.toString();
            }
        }));
        // A running sequence number for each bucketed entry. It starts at 1 and is shared by the
        // personal and department branches, so no two entries get the same number.
        int index = 1;
        Date bizDate = dataEntity.getDate("bizdate");
        for (DynamicObject expenseEntry : expenseEntrys) {
            DynamicObject entryExpenseitem = expenseEntry.getDynamicObject("expenseitem");
            if(entryExpenseitem==null){
                continue;
            }
            Long expItemId = (Long)entryExpenseitem.getPkValue();
            Long oriCurrency = (Long)expenseEntry.getDynamicObject("entrycurrency").getPkValue();
            Date kdReimburseHappenDate1 = expenseEntry.getDate("happendate");
            if(bizDateQuotaDate){
                kdReimburseHappenDate1 = bizDate;
            }
            LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(kdReimburseHappenDate1);

            // Only "1" (personal quota) and "2" (department quota) are bucketed. Entries with any
            // other value are not checked at all.
            String ctrlMode = entryExpenseitem.getString("isreimburseamountctl");
            if ("1".equals(ctrlMode)) {
                Long currencyId;
                BigDecimal reimedAmount;
                if ("0".equals(personCtrlCurrency)) {
                    currencyId = oriCurrency;
                    reimedAmount = expenseEntry.getBigDecimal("expeapproveamount");
                } else {
                    currencyId = baseCurrencyId;
                    reimedAmount = expenseEntry.getBigDecimal("expeapprovecurramount");
                }
                Long travelerId;
                // On public reimburse bills the entry's pubreimburser is used when the property
                // exists and is set, otherwise the applier of the entry's own bill.
                if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType)) {
                    if(expenseEntry.containsProperty("pubreimburser") && expenseEntry.getDynamicObject("pubreimburser")!=null){
                        travelerId = (Long)expenseEntry.getDynamicObject("pubreimburser").getPkValue();
                    }else{
                        travelerId = (Long)entryBills.getOrDefault(expenseEntry, dataEntity).getDynamicObject("applier").getPkValue();
                    }
                } else {
                    travelerId = (Long)expenseEntry.getDynamicObject("reimburser").getPkValue();
                }
                // Size starts as the item/year count. It is then replaced by the month count for
                // "B" items, or by the quarter count for "E" items. For example, for a "B" item
                // with entries on 2023-03-05, 2023-03-20 and 2023-07-01, the year count is 3, but
                // each March entry ends with size 2. With no date, the size stays 1.
                Integer size =1;
                if(expenseEntry.getDynamicObject("expenseitem")!=null &&happenDate!=null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue()).append("-").append(happenDate.getYear());
                    size = collect.get(builder.toString()).size();
                }

                if(expenseEntry.getDynamicObject("expenseitem")!=null&&happenDate!=null){
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue()).append(year).append(month);
                    if(second.get(builder.toString())!=null){
                        size = second.get(builder.toString()).size();
                    }
                }

                if(expenseEntry.getDynamicObject("expenseitem")!=null&&happenDate!=null){
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue()).append(year).append((month-1)/3);
                    if(secondOnd.get(builder.toString())!=null){
                        size = secondOnd.get(builder.toString()).size();
                    }
                }
                // The count is part of the key, so size is passed on as the bucket's expItemSize
                // when it is validated.
                ExpItemCurrencyReimerBO empKey = new ExpItemCurrencyReimerBO(expItemId, currencyId, travelerId,size);

                if (!empExpItemAmount.containsKey(empKey)) {
                    empExpItemAmount.put(empKey, new ArrayList<>());
                }
                List<ExpItemAmountBO> reimburseAmountBOs = empExpItemAmount.get(empKey);
                // Each entry is added to its bucket's list with its date, the amount in the chosen
                // currency and its sequence number.
                reimburseAmountBOs.add(new ExpItemAmountBO(happenDate, reimedAmount, currencyId,index++));
            } else if ("2".equals(ctrlMode)) {
                Long currencyId;
                BigDecimal reimedAmount;
                if ("0".equals(deptCtrlCurrency)) {
                    currencyId = oriCurrency;
                    reimedAmount = expenseEntry.getBigDecimal("expeapproveamount");
                } else {
                    currencyId = baseCurrencyId;
                    reimedAmount = expenseEntry.getBigDecimal("expeapprovecurramount");
                }
                // Department buckets are keyed by the entry's reimctldept in place of a person.
                // They follow the same currency and size rules as personal buckets, but use
                // deptctlcurrency.
                Long deptId = (Long)expenseEntry.getDynamicObject("reimctldept").getPkValue();
                Integer size = 1;
                if(expenseEntry.getDynamicObject("expenseitem")!=null &&happenDate!=null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue()).append("-").append(happenDate.getYear());
                    size = collect.get(builder.toString()).size();
                }

                if(expenseEntry.getDynamicObject("expenseitem")!=null &&happenDate!=null){
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue()).append(year).append(month);
                    if(second.get(builder.toString())!=null){
                        size = second.get(builder.toString()).size();
                    }
                }

                if(expenseEntry.getDynamicObject("expenseitem")!=null &&happenDate!=null){
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue()).append(year).append((month-1)/3);
                    if(secondOnd.get(builder.toString())!=null){
                        size = secondOnd.get(builder.toString()).size();
                    }
                }
                ExpItemCurrencyReimerBO deptKey = new ExpItemCurrencyReimerBO(expItemId, currencyId, deptId,size);

                if (!deptExpItemAmount.containsKey(deptKey)) {
                     deptExpItemAmount.put(deptKey, new ArrayList<>());
                }
                List<ExpItemAmountBO> deptReimburseAmountBOs = deptExpItemAmount.get(deptKey);
                deptReimburseAmountBOs
                        .add(new ExpItemAmountBO(happenDate, reimedAmount, currencyId,index++));
            }
        }



        // These lists of bill-type codes, read per company, decide which quota checks run. Code
        // "1" enables checking daily reimburse bills and "3" enables checking public reimburse
        // bills.
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);

        // Atomic flags are used because the forEach lambdas below can only capture effectively
        // final variables. They record whether any bucket was checked and whether any went over.
        AtomicBoolean isHaveQuota = new AtomicBoolean(false);
        AtomicBoolean isOverQuota = new AtomicBoolean(false);

        if ((empCltList.contains("1") && ErEntityTypeUtils.isDailyReimburseBill(billEntityType))
                || (empCltList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType))) {
            // Each personal bucket is validated on its own, so one bill can produce several
            // messages.
            empExpItemAmount.forEach((expItemCurrencyReimerBO, expItemAmountBOs) -> {
                isHaveQuota.set(true);
                QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
                quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
                quotaAmountBO.setEmpCtlBill(empCltList);
                quotaAmountBO.setDeptCtlBill(deptCltList);
                // The current bill's id is passed as an id to leave out. Only this bill's id is
                // passed, even when entries from other bills were merged.
                quotaAmountBO.setNotInIds( Lists.newArrayList(currBillId));
                quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
                QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO,  expItemCurrencyReimerBO.getExpItemId());
                // The bucket's currency is passed as both currency arguments. The company
                // parameter decides how they are applied.
                QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, personCtrlCurrency, expItemCurrencyReimerBO.getCurrencyId(),expItemCurrencyReimerBO.getCurrencyId());
                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
                ReimburseAmountControlResultBO res = quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO,expItemCurrencyReimerBO.getExpItemSize());
                if (res.isOver()) {
                    isOverQuota.set(true);
                    // A custom message is preferred when it is present. Otherwise the generic
                    // over-quota description is added.
                    if (StringUtils.isNotEmpty(res.getSelfMsg())) {
                        result.add(res.getSelfMsg());
                    } else {
                        result.add(res.getOverDesc());
                    }
                }
            });
        }

        if ((deptCltList.contains("1") && ErEntityTypeUtils.isDailyReimburseBill(billEntityType))
                || (deptCltList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType))) {
            deptExpItemAmount.forEach((expItemCurrencyReimerBO, expItemAmountBOs) -> {
                isHaveQuota.set(true);

                QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
                quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
                quotaAmountBO.setEmpCtlBill(empCltList);
                quotaAmountBO.setDeptCtlBill(deptCltList);
                quotaAmountBO.setNotInIds( Lists.newArrayList(currBillId));
                quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());

                QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expItemCurrencyReimerBO.getExpItemId());
                QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, deptCtrlCurrency, expItemCurrencyReimerBO.getCurrencyId(),expItemCurrencyReimerBO.getCurrencyId());

                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
                ReimburseAmountControlResultBO res = quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO,expItemCurrencyReimerBO.getExpItemSize());
                if (res.isOver()) {
                    isOverQuota.set(true);
                    if (StringUtils.isNotEmpty(res.getSelfMsg())) {
                    	result.add(res.getSelfMsg());
					} else {
						result.add(res.getOverDesc());
					}
                }
            });
        }

        // The field is set to "0" when no bucket was checked, whether because the checks are
        // disabled or the buckets are empty. It is "1" when any bucket went over and "2" when all
        // checked buckets stayed within quota.
        if (!isHaveQuota.get()) {
            dataEntity.set("abovequota", "0");
        } else {
            if (isOverQuota.get()) {
                dataEntity.set("abovequota", "1");
            } else {
                dataEntity.set("abovequota", "2");
            }
        }
        // Messages from the personal and department loops are sorted together into one list.
        if(null!=result&&result.size()>0)
        	return result.stream().sorted().collect(Collectors.toList());
        else
        	return result;
    }

}
