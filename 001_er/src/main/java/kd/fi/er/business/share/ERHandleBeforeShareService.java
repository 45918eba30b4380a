/*
 * Splits a bill's amount-bearing entry rows across its share rule rows and produces share-detail
 * rows, either on the bill's sharedetailentry collection or on a detached preview collection.
 * buildAndGetDoneEntrys is the entry point. It first flattens the bill's entries, or a travel
 * bill's detail rows, into wait rows through packageWaitEntry. It then calls handlDoneEntry with
 * one wait row at a time, which appends one done row per rule row. For non-application bill types
 * it finally runs the tail-difference pass on the last wait row's results. Amounts are split
 * evenly, by percentage, or by rule amounts, and the last rule row normally takes the remaining
 * balance so that the parts add back to the source. Values move between wait, rule and done rows
 * by name containment, with a leading "sd" stripped from done-row names.
 */
package kd.fi.er.business.share;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 进行分摊 ，分摊引入分摊页面||分摊动态表单
 *
 */
public class ERHandleBeforeShareService {
    /**
     * Logs the elapsed time of each share run and the intermediate rates of the travel amount
     * split.
     */
    private static final Log logger = LogFactory.getLog(ERHandleBeforeShareService.class);

    /**
     * 按单据的分摊规则构建分摊明细行
     *
     * @param bill   单据
     * @param isView 是否为分摊预览
     * @return 分摊明细行
     */
    @SdkDeprecated
    public static DynamicObjectCollection buildAndGetDoneEntrys(DynamicObject bill, Boolean isView) {
        //执行前记录系统时间
        Long starttime = System.currentTimeMillis();
        // When sharing is disabled this detached empty collection is returned, and the bill is
        // left unchanged.
        DynamicObjectCollection doneEntrys = new DynamicObjectCollection();
        //判断是否启用分摊
        Boolean isShare = bill.getBoolean("isbeforeshare");
        // The bill's isbeforeshare flag gates everything below; isshared is only set once this
        // check passes.
        if (!isShare) {
            return doneEntrys;
        }
        // The flag is set before the entry check, so a bill with sharing enabled but no entries is
        // still marked as shared.
        bill.set("isshared", true);
        IDataEntityType entityType = bill.getDataEntityType();
        String entityId = entityType.getName();
        boolean isTripBill = ErEntityTypeUtils.isTripReimburseBill(entityId);
        // Travel reimbursement bills share their tripentry rows (and, in packageWaitEntry, the
        // nested detail rows); every other type shares expenseentryentity rows.
        DynamicObjectCollection waitEntrys = isTripBill ?
                bill.getDynamicObjectCollection("tripentry") : bill.getDynamicObjectCollection("expenseentryentity");
        // With no entries to share, the empty detached collection is returned, not the bill's
        // sharedetailentry.
        if (waitEntrys == null || waitEntrys.size() < 1) {
            return doneEntrys;
        }
        // The bill currency's precision is used for base-currency amounts; handlDoneEntry rounds
        // original-currency amounts with each wait row's own currency precision.
        int precision = bill.getDynamicObject("currency").getInt("amtprecision");
        Object shareRule = bill.get("sharerule");
        Object shareMethod = bill.get("sharemethod");
        DynamicObject company = (DynamicObject) bill.get("company");
        // companyId stays null when the bill has no company, and it is passed to the
        // system-parameter lookup as is.
        Long companyId = null;
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }
        // 转出税额是否取批准税额
        boolean amountToDeductibletax = SystemParamterUtil.isAmountToDeductibletax(companyId);
        //税额分摊方式
        String taxshareway = "1";
        // taxshareway defaults to "1" when the bill type lacks the property; only the value "2"
        // forces proportional tax splitting in the rule-amount branch.
        if (bill.containsProperty("taxshareway")) {
            taxshareway = bill.getString("taxshareway");
        }
        // 分摊预览使用单据格式
        if (isView) {
            // A preview writes into a throwaway er_sharedetailview object, so the bill's own share
            // detail is not touched.
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_sharedetailview");
            DynamicObject shareObject = new DynamicObject(type);
            doneEntrys = shareObject.getDynamicObjectCollection("expenseentryentity");
        } else {
            // 分摊明细
            doneEntrys = bill.getDynamicObjectCollection("sharedetailentry");
        }
        // Existing share rows are cleared, so repeated calls rebuild the detail rather than
        // appending a second copy.
        if (doneEntrys != null && doneEntrys.size() > 0) {
            doneEntrys.clear();
        }
        // 待分摊行数据
        if (!(ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId))) {
            // All entries are flattened into wait rows up front; each wait row's sourceentryid
            // ties it back to its source row.
            DynamicObjectCollection newWaitEntrys = packageWaitEntry(isTripBill, waitEntrys);
            // 规则行
            DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
            // This one-element collection is reused for every wait row, so handlDoneEntry always
            // receives exactly one wait row per call.
            DynamicObjectCollection packagetEntrys = new DynamicObjectCollection();
            for (int j = 0; j < newWaitEntrys.size(); j++) {
                DynamicObject waitEntry = newWaitEntrys.get(j);
                if (packagetEntrys != null && packagetEntrys.size() > 0) {
                    packagetEntrys.clear();
                }
                //区分处理行数据，添加当前处理对象
                packagetEntrys.add(waitEntry);
                //复制一份配置行数据
                DynamicObjectCollection newRuleEntrys = (DynamicObjectCollection) ruleEntrys.clone();
                //如果按照费用项目分摊，获取对应的分摊配置行
                if (!isTripBill && ("amount".equalsIgnoreCase(shareMethod.toString()) || "expenseitemrule".equalsIgnoreCase(shareRule.toString()))) {
                    // For non-travel bills split by amount or by expense-item rule, only the rule
                    // rows whose sharewaitid_comrule equals this wait row's sourceentryid are
                    // kept. For example, with wait source id 1001 and rule rows tagged 1001, 1001
                    // and 1002, two done rows are produced.
                    newRuleEntrys.clear();
                    newRuleEntrys.addAll(ruleEntrys.stream().filter(ruleEntry -> (Long.valueOf(waitEntry.getString("sourceentryid")).compareTo(Long.valueOf(ruleEntry.getLong("sharewaitid_comrule"))) == 0)).collect(Collectors.toList()));
                    //如果没有配置规则将增加一个进入下面的执行逻辑
                    if (newRuleEntrys == null || newRuleEntrys.size() < 1) {
                        // With no matching rule row, a blank one is added so the wait row still
                        // yields a done row; as the only and therefore last rule row, it takes the
                        // whole balance outside preview.
                        newRuleEntrys.addNew();
                    }
                }
                // 行处理
                handlDoneEntry(entityId, isView, precision, shareRule, shareMethod, packagetEntrys, newRuleEntrys, doneEntrys, amountToDeductibletax, taxshareway);
            }
            //处理分摊最后一笔尾差
            if (newWaitEntrys != null && newWaitEntrys.size() > 0) {
                // The tail-difference pass runs once over all done rows and checks only the last
                // wait row's sign. Application-type bills take the other branch and skip this
                // pass.
                dealAmountTailDifference(doneEntrys, newWaitEntrys.get(newWaitEntrys.size() - 1), true);
            }
        } else {
            //申请类单据逐行按行内规则分摊
            for (int i = 0; i < waitEntrys.size(); i++) {
                // Application-type bills keep their rule rows nested inside each entry, so each
                // entry is wrapped alone and split by its own rules.
                DynamicObject expenEntry = waitEntrys.get(i);
                DynamicObjectCollection packagetEntrys = new DynamicObjectCollection();
                packagetEntrys.add(expenEntry);
                // 待分摊行数据
                DynamicObjectCollection newWaitEntrys = packageWaitEntry(false, packagetEntrys);
                // 规则行
                DynamicObjectCollection ruleEntrys = expenEntry.getDynamicObjectCollection("expenseentryentity_rule");
                // isTripBill was passed as false above, so these entries are always read through
                // their expenseamount field.
                handlDoneEntry(entityId, isView, precision, shareRule, shareMethod, newWaitEntrys, ruleEntrys, doneEntrys, amountToDeductibletax, taxshareway);
            }
        }
        //结束后记录系统时间，计算执行花费时长
        Long endtime = System.currentTimeMillis();
        // The duration is integer-divided by 1000, so a run shorter than one second logs as 0s.
        logger.info("分摊结束，此次分摊共计花费时长>>>>>>>>>>>>>>>>>>>>>" + (endtime.longValue() - starttime.longValue()) / 1000 + "s");
        return doneEntrys;
    }

    /**
     * Builds one wait row per non-zero source amount in a fresh er_sharedetailview object. Travel
     * bills contribute one row per nested detail row, other bills one row per entry. Each row is
     * stamped with sourceentryid so later rule filtering and done rows can refer back to it.
     */
    private static DynamicObjectCollection packageWaitEntry(Boolean isTripBill, DynamicObjectCollection expEntrys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_sharedetailview");
        DynamicObject shareObject = new DynamicObject(type);
        DynamicObjectCollection waitEntrys = shareObject.getDynamicObjectCollection("expenseentryentity_wait");
        DataEntityPropertyCollection waitEntryProps = waitEntrys.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection expEntryProps = expEntrys.getDynamicObjectType().getProperties();
        // Ids are reserved for every travel detail row up front, including ones skipped below for
        // a zero amount; the result is null for non-travel input.
        long[] ids = getTripEntryDetailNums(expEntrys, isTripBill);
        // Index of the next unused reserved id; it advances only when a detail row with id 0 is
        // met.
        int count = 0;
        for (int i = 0; i < expEntrys.size(); i++) {
            DynamicObject expEntry = expEntrys.get(i);
            // 差旅和费用的分摊金额字段不同
            if (isTripBill) {
                DynamicObjectCollection tripDetailEntrys = expEntry
                        .getDynamicObjectCollection("entryentity");
                // A travel entry with no detail rows contributes no wait rows.
                if (tripDetailEntrys == null || tripDetailEntrys.size() == 0) {
                    continue;
                }
                DataEntityPropertyCollection tripDetailEntryProps = tripDetailEntrys.getDynamicObjectType().getProperties();
                for (int m = 0; m < tripDetailEntrys.size(); m++) {
                    //跳过金额为空或为零的差旅明细
                    DynamicObject tripDetailEntry = tripDetailEntrys.get(m);
                    BigDecimal oriEntryAmount = tripDetailEntry.getBigDecimal("orientryamount");
                    // Detail rows with a null or zero original amount are not shared at all.
                    if (oriEntryAmount == null || oriEntryAmount.compareTo(BigDecimal.ZERO) == 0)
                        continue;
                    // Each detail row gets exactly one wait row, filled first by name matching and
                    // then by the explicit field mappings below.
                    DynamicObject waitEntry = waitEntrys.addNew();
                    tripDetailEntryProps.forEach(tripDetailEntryProp -> {
                        String tripDetailEntryPropName = tripDetailEntryProp.getName();
                        waitEntryProps.forEach(waitEntryProp -> {
                            String waitEntryPropName = waitEntryProp.getName();
                            // A wait property takes a detail value when its name contains the
                            // detail name, as "taxamount" feeds "taxamount_wait". Names containing
                            // "id", the wait seq and id, and expenseitem and isallowedittaxtaxrate
                            // are excluded; expenseitem is mapped explicitly below instead.
                            if (waitEntryPropName.contains(tripDetailEntryPropName)
                                    && !tripDetailEntryPropName.contains("id")
                                    && !waitEntryPropName.equalsIgnoreCase("seq")
                                    && !waitEntryPropName.equalsIgnoreCase("id")
                                    && !tripDetailEntryPropName.equalsIgnoreCase("expenseitem")
                                    && !tripDetailEntryPropName.equalsIgnoreCase("isallowedittaxtaxrate")) {
                                waitEntry.set(waitEntryPropName, tripDetailEntry.get(tripDetailEntryPropName));
                            }
                        });
                    });
                    // 差旅项目
                    waitEntry.set("tripitem_wait", tripDetailEntry.get("expenseitem"));
                    // 报销金额
                    waitEntry.set("expenseamount_wait", tripDetailEntry.getBigDecimal("orientryamount"));
                    //报销金额本位币
                    waitEntry.set("currexpenseamount_wait", tripDetailEntry.getBigDecimal("entryamount"));
                    // 批准金额
                    waitEntry.set("expeapproveamount_wait", tripDetailEntry.getBigDecimal("orientryappamount"));
                    //批准金额本位币
                    waitEntry.set("expeapprovecurramount_w", tripDetailEntry.getBigDecimal("entryappamount"));
                    // 报价类型
                    waitEntry.set("expquotetype_wait", tripDetailEntry.getBigDecimal("detailquotetype"));
                    //成本承担公司
                    waitEntry.set("entrycostcompany_wait", tripDetailEntry.get("travelcostcompany"));
                    //成本承担部门
                    waitEntry.set("entrycostdept_wait", tripDetailEntry.get("travelcostdept"));
                    //费用项目
                    waitEntry.set("expenseitem_wait", tripDetailEntry.get("travelexpenseitem"));
                    //成本中心
                    waitEntry.set("std_entrycostcenter_wait", tripDetailEntry.get("travelcostcenter"));
                    //项目
                    if (expEntry.get("std_project") != null) {
                        // The project comes from the parent travel entry, not from the detail row,
                        // and is copied only when set.
                        waitEntry.set("std_project_wait", expEntry.get("std_project"));
                    }
                    // 行id
                    Long entryId = (Long) tripDetailEntry.getPkValue();
                    // An unsaved detail row (primary key 0) receives the next reserved id, written
                    // back onto the detail itself, so sourceentryid below is non-zero and matches
                    // rule rows keyed to it.
                    if (Objects.equals(entryId, Long.valueOf(0L)) && ids != null && ids.length > 0) {
                        tripDetailEntry.set("id", ids[count++]);
                    }
                    // This link is what the expense-item rule filter in buildAndGetDoneEntrys and
                    // the per-row comparisons in handlDoneEntry compare against.
                    waitEntry.set("sourceentryid", tripDetailEntry.getPkValue());
                }
            } else {
                // Non-travel entries are shared by expenseamount; a null or zero value skips the
                // entry.
                BigDecimal waitAmount = expEntry.getBigDecimal("expenseamount");
                if (waitAmount == null || waitAmount.compareTo(BigDecimal.ZERO) == 0)
                    continue;
                DynamicObject waitEntry = waitEntrys.addNew();
                expEntryProps.forEach(expEntryProp -> {
                    String expEntryPropName = expEntryProp.getName();
                    waitEntryProps.forEach(waitEntryProp -> {
                        String waitEntryPropName = waitEntryProp.getName();
                        // The same name-containment copy as for travel details, without the
                        // travel-specific exclusions.
                        if (waitEntryPropName.contains(expEntryPropName)
                                && !expEntryPropName.contains("id")
                                && !waitEntryPropName.equalsIgnoreCase("seq")
                                && !waitEntryPropName.equalsIgnoreCase("id")) {
                            waitEntry.set(waitEntryPropName, expEntry.get(expEntryPropName));
                        }
                    });
                });
                // 行id
                waitEntry.set("sourceentryid", expEntry.getPkValue());
            }
        }
        // The returned collection belongs to a detached object, so adding wait rows never changes
        // the bill.
        return waitEntrys;

    }


    /**
     * 行数据处理
     *
     * @param waitEntrys 待分摊行
     * @param ruleEntrys 分摊配置行
     * @param doneEntrys 已分摊行
     */
    private static void handlDoneEntry(String entityId, Boolean isShareDetailView, int precision, Object shareRule, Object shareMethod,
                                       DynamicObjectCollection waitEntrys, DynamicObjectCollection ruleEntrys, DynamicObjectCollection doneEntrys, boolean isAmountToDeductibletax, String taxShareWay) {
        // Property lists are read once and reused by the nested name-matching loops for every rule
        // row.
        DataEntityPropertyCollection waitEntryProps = waitEntrys.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection ruleEntryProps = ruleEntrys.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection doneEntryProps = doneEntrys.getDynamicObjectType().getProperties();
        // A year rule is handled as a month rule, so the month-rule columns of the rule rows are
        // the ones matched and copied.
        if (StringUtils.equals(shareRule.toString(), "yearrule"))
            shareRule = "monthrule";
        // Effectively-final copy so the lambdas below can read the adjusted rule name.
        final Object shareRuleNew = shareRule;
        // These totals span the whole call; since both callers pass at most one wait row, they
        // effectively cover that wait row's rule rows.
        BigDecimal totalShareRate = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalRulesAmount = BigDecimal.ZERO;
        // A travel bill split by amount first sums the rule amounts so that each rule row can be
        // turned into a share of that sum.
        if ("amount".equalsIgnoreCase(shareMethod.toString()) && ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            //差旅按金额分摊时先汇总规则金额
            List<BigDecimal> totalRulesAmountList = ruleEntrys.stream().map(v -> v.getBigDecimal("shareamount_comrule")).collect(Collectors.toList());
            if (!totalRulesAmountList.isEmpty()) {
                for (BigDecimal amount : totalRulesAmountList) {
                    // Each partial sum is rounded to bill precision; for example, rules of 30.004
                    // and 69.996 at precision 2 sum to 100.00.
                    totalRulesAmount = totalRulesAmount.add(amount).setScale(precision, RoundingMode.HALF_UP);
                }
            }
        }
        // Read once per call; it selects whether the tax-exclusive price subtracts the deductible
        // tax or the approved tax.
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        int size = waitEntrys.size();
        for (int j = 0; j < size; j++) {
            DynamicObject waitEntry = waitEntrys.get(j);
            // Original-currency amounts round to this wait row's currency precision, while
            // base-currency amounts use the bill precision.
            int entryPrecision = waitEntry.getDynamicObject("entrycurrency_wait").getInt("amtprecision");
            /**  待分摊行金额 -原币  */
            BigDecimal waitAmount = waitEntry.getBigDecimal("expenseamount_wait");
            BigDecimal waitAmountCurr = waitEntry
                    .getBigDecimal("currexpenseamount_wait");
            BigDecimal waitApproveAmount = waitEntry
                    .getBigDecimal("expeapproveamount_wait");
            BigDecimal waitApproveAmountCurr = waitEntry
                    .getBigDecimal("expeapprovecurramount_w");
            BigDecimal waitTaxAmount = waitEntry
                    .getBigDecimal("taxamount_wait");
            BigDecimal waitApproveTax = waitEntry
                    .getBigDecimal("approvetax_wait");
            BigDecimal waitDeTaxAmount = waitEntry.getBigDecimal("deductibletax_wait");//转出税额
            BigDecimal waitItemInoutAmount = waitEntry.getBigDecimal("iteminoutamount_wait");//进项成本金额
            BigDecimal waitCurprice = waitEntry.getBigDecimal("curprice_wait");//不含税金额本位币

            // Balances start at the full wait amounts and shrink with each rule row, so the row
            // that takes the balance absorbs every rounding difference.
            BigDecimal balanceWaitAmount = waitAmount;
            BigDecimal balanceWaitAmountCurr = waitAmountCurr;
            BigDecimal balanceWaitApproveAmount = waitApproveAmount;
            BigDecimal balanceWaitApproveAmountCurr = waitApproveAmountCurr;
            BigDecimal balanceWaitTaxAmount = waitTaxAmount;
            BigDecimal balanceWaitApproveTax = waitApproveTax;
            BigDecimal balanceWaitDeTaxAmount = waitDeTaxAmount;
            BigDecimal balanceWaitItemInoutAmount = waitItemInoutAmount;
            BigDecimal balanceWaitCurprice = waitCurprice;

            int ruleEntrySize = ruleEntrys.size();
            // The count of rule rows is the divisor of the even split.
            BigDecimal shareNum = new BigDecimal(ruleEntrySize);
            for (int i = 0; i < ruleEntrySize; i++) {
                //初始化行数据分摊金额信息
                DynamicObject ruleEntry = ruleEntrys.get(i);
                // One done row is added per rule row, so a wait row with three rules yields three
                // share rows.
                DynamicObject doneEntry = doneEntrys.addNew();
                //行列复制
                List<String> currentRuleProps = new ArrayList<>();
                // Rule values are copied first. A rule property qualifies when its name includes
                // comrule, the current rule name, remark, or the cost center, cost department,
                // cost company or expense-item names, and contains the done name minus "sd"; for
                // example, "entrycostdept_orgrule" feeds "sdentrycostdept". Null rule values are
                // skipped so the wait row can fill them.
                ruleEntryProps.forEach(ruleEntryProp -> {
                    String ruleEntryPropName = ruleEntryProp.getName();
                    doneEntryProps.forEach(doneEntryProp -> {
                        String doneEntryPropName = doneEntryProp.getName();
                        String doneEntryPropNameNew = handleColName(doneEntryPropName);
                        if ((ruleEntryPropName.contains("comrule") ||
                                ruleEntryPropName.contains(shareRuleNew.toString()) ||
                                ruleEntryPropName.contains("remark") ||
                                ruleEntryPropName.contains("std_entrycostcenter_crule") ||
                                ruleEntryPropName.contains("entrycostdept_orgrule") ||
                                ruleEntryPropName.contains("entrycostcompany_orgrule") ||
                                ruleEntryPropName.contains("entryexpenseitem")) &&
                                ruleEntryPropName.contains(doneEntryPropNameNew) &&
                                !ruleEntryPropName.contains("id") &&
                                !doneEntryPropNameNew.equalsIgnoreCase("seq") &&
                                !doneEntryPropNameNew.equalsIgnoreCase("id") &&
                                ruleEntry.get(ruleEntryPropName) != null) {
                            // Multi-value base data is rebuilt as new items carrying only
                            // fbasedataid, rather than reusing the rule row's item objects.
                            if (doneEntryProp instanceof MulBasedataProp) {
                                DynamicObjectCollection mulbasedata = (DynamicObjectCollection) ruleEntry.get(ruleEntryPropName);
                                DynamicObjectCollection bases = new DynamicObjectCollection(((MulBasedataProp) doneEntryProp).getDynamicCollectionItemPropertyType(), null);
                                for (DynamicObject bdObj : mulbasedata) {
                                    DynamicObject base = new DynamicObject(((MulBasedataProp) doneEntryProp).getDynamicCollectionItemPropertyType());
                                    base.set("fbasedataid", bdObj.get("fbasedataid"));
                                    bases.add(base);
                                }
                                doneEntry.set(doneEntryPropName, bases);
                            } else
                                doneEntry.set(doneEntryPropName, ruleEntry.get(ruleEntryPropName));
                            // Properties filled from the rule row are recorded so the wait-row
                            // copy below leaves them alone.
                            currentRuleProps.add(doneEntryPropName);
                        }
                    });
                });
                //待处理行赋值
                waitEntryProps.forEach(waitEntryProp -> {
                    // Wait values fill every matching done property that the rule row did not
                    // already supply.
                    String waitEntryPropName = waitEntryProp.getName();
                    doneEntryProps.forEach(doneEntryProp -> {
                        String doneEntryPropName = doneEntryProp.getName();
                        String doneEntryPropNameNew = handleColName(doneEntryPropName);
                        // Matching uses the same "sd"-stripped containment; for example,
                        // "sdtaxrate" matches "taxrate_wait".
                        if (!currentRuleProps.contains(doneEntryPropName) &&
                                waitEntryPropName.contains(doneEntryPropNameNew) &&
                                !waitEntryPropName.contains("id") &&
                                !doneEntryPropNameNew.equalsIgnoreCase("seq") &&
                                !doneEntryPropNameNew.equalsIgnoreCase("id")) {
                            if (doneEntryProp instanceof MulBasedataProp) {
                                DynamicObjectCollection mulbasedata = (DynamicObjectCollection) waitEntry.get(waitEntryPropName);
                                DynamicObjectCollection bases = new DynamicObjectCollection(((MulBasedataProp) doneEntryProp).getDynamicCollectionItemPropertyType(), null);
                                for (DynamicObject bdObj : mulbasedata) {
                                    DynamicObject base = new DynamicObject(((MulBasedataProp) doneEntryProp).getDynamicCollectionItemPropertyType());
                                    base.set("fbasedataid", bdObj.get("fbasedataid"));
                                    bases.add(base);
                                }
                                doneEntry.set(doneEntryPropName, bases);
                            } else
                                doneEntry.set(doneEntryPropName, waitEntry.get(waitEntryPropName));
                        }
                    });
                });
                //校正费用项目字段预规则逻辑，换成配置行
                if (StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
                    // Under the expense-item rule, a rule row belonging to this wait row supplies
                    // the expense item and the cost company and department; otherwise the wait
                    // row's own values are kept.
                    if (Long.valueOf(waitEntry.getString("sourceentryid")).compareTo(Long.valueOf(ruleEntry.getLong("sharewaitid_comrule"))) == 0) {
                        doneEntry.set("sdexpenseitem", ruleEntry.get("entryexpenseitem"));
                    } else {
                        doneEntry.set("sdexpenseitem", waitEntry.get("expenseitem_wait"));
                    }
                    //校正成本承担公司和部门字段预规则逻辑，换成配置行
                    if (Long.valueOf(waitEntry.getString("sourceentryid")).compareTo(Long.valueOf(ruleEntry.getLong("sharewaitid_comrule"))) == 0) {
                        doneEntry.set("sdentrycostcompany", ruleEntry.get("entrycostcompany_orgrule"));
                        doneEntry.set("sdentrycostdept", ruleEntry.get("entrycostdept_orgrule"));
                    } else {
                        doneEntry.set("sdentrycostcompany", waitEntry.get("entrycostcompany_wait"));
                        doneEntry.set("sdentrycostdept", waitEntry.get("entrycostdept_wait"));
                    }
                }
                //带出源头行id
                doneEntry.set("lkwaitentryid", waitEntry.get("sourceentryid"));
                // Each branch below assigns these split values; the last rule row may replace them
                // with the remaining balances.
                BigDecimal amount;
                BigDecimal amountCurr;
                BigDecimal taxAmount;
                BigDecimal approveTax;
                // Deductible tax, input-cost amount and base-currency price start at zero because
                // the rule-amount branch can leave them unassigned.
                BigDecimal deTaxAmount = BigDecimal.ZERO;
                BigDecimal itemInoutAmount = BigDecimal.ZERO;
                BigDecimal approveAmount;
                BigDecimal approveAmountCurr;
                BigDecimal curprice = BigDecimal.ZERO;
                // Even split: for example, 100.00 over three rules gives 33.33 and 33.33; outside
                // preview the last row takes the remaining 33.34.
                if ("avg".equalsIgnoreCase(shareMethod.toString())) {
                    amount = waitAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    amountCurr = waitAmountCurr.divide(shareNum, precision, RoundingMode.HALF_UP);
                    approveAmount = waitApproveAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    approveAmountCurr = waitApproveAmountCurr.divide(shareNum, precision, RoundingMode.HALF_UP);
                    taxAmount = waitTaxAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    approveTax = waitApproveTax.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    deTaxAmount = waitDeTaxAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    itemInoutAmount = waitItemInoutAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                    curprice = waitCurprice.divide(shareNum, precision, RoundingMode.HALF_UP);
                } else if ("rate".equalsIgnoreCase(shareMethod.toString())) {
                    // The entered rate is a percentage, so dividing by 100 adds two digits of
                    // scale; 33.33 becomes 0.3333 and, applied to 200.00, gives 66.67.
                    int scale = doneEntry.getBigDecimal("sdsharerate").scale();
                    //前端页面的输入的是百分数
                    BigDecimal shareRate = doneEntry.getBigDecimal("sdsharerate").divide(BigDecimal.valueOf(100), scale + 2, RoundingMode.HALF_EVEN);
                    amount = waitAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                    approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                    taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);// 转出税额 同金额处理
                    itemInoutAmount = waitItemInoutAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);// 进项成本金额
                    curprice = waitCurprice.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);// 本位币金额
                    // The accumulated fraction is later compared with 1 to decide whether a
                    // preview's last row takes the balance.
                    totalShareRate = totalShareRate.add(shareRate);
                } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    // 按照金额分摊
                    if (totalRulesAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        // A non-positive rule total ends the whole call, so no further rule rows
                        // of this wait row are processed.
                        return;
                    } else {
                        //按规则金额占比分摊，最后一行按剩余比例
                        int scale = 20;
                        // Each rule amount becomes a share of the rule total; for rules of 30 and
                        // 70, the first rate is 0.3 and the last becomes 1 − 0.3 = 0.7, so a wait
                        // amount of 250 splits into 75 and 175.
                        amount = ruleEntry.getBigDecimal("shareamount_comrule").setScale(precision, RoundingMode.HALF_UP);
                        BigDecimal shareRate = amount.divide(totalRulesAmount, scale, RoundingMode.HALF_EVEN);
                        logger.info("----amount----" + amount + "----totalRulesAmount----" + totalRulesAmount + "----shareRate----" + shareRate);
                        // The last row's rate is replaced by whatever is left of 1, so the rates
                        // sum to exactly 1 whatever rounding the division produced.
                        if (i == ruleEntrys.size() - 1) {
                            shareRate = BigDecimal.ONE.subtract(totalShareRate);
                        }
                        amount = waitAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                        amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                        approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                        approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                        taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                        approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                        deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);// 转出税额 同金额处理
                        itemInoutAmount = waitItemInoutAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);// 进项成本金额
                        curprice = waitCurprice.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);// 本位币金额
                        totalShareRate = totalShareRate.add(shareRate);
                        // The derived rate is stored back as a percentage, the same unit the rate
                        // method reads from sdsharerate.
                        logger.info("----shareRate multiply 100----" + shareRate.multiply(BigDecimal.valueOf(100)));
                        //页面字段是百分数
                        doneEntry.set("sdsharerate", shareRate.multiply(BigDecimal.valueOf(100)));
                    }
                } else {
                    // 按照金额分摊
                    BigDecimal waitExchangedRate = waitEntry.getBigDecimal("exchangerate_wait");
                    // A missing or blank quote type is treated as "1" for the currency conversion.
                    String waitQuoteType = waitEntry.getString("expquotetype_wait");
                    if (waitQuoteType == null || StringUtils.isBlank(waitQuoteType)) {
                        waitQuoteType = "1";
                    }
                    //按照金额分摊，直接按规则的金额，本位币按规则原币*汇率
                    amount = ruleEntry.getBigDecimal("shareamount_comrule").setScale(entryPrecision, RoundingMode.HALF_UP);
                    //本位币金额按汇率折算
                    amountCurr = AmountUtils.getCurrencyAmount(amount, waitExchangedRate, precision, waitQuoteType);
                    //批准金额
                    approveAmount = ruleEntry.getBigDecimal("shareappamount_comrule").setScale(entryPrecision, RoundingMode.HALF_UP);
                    //批准金额同金额处理
                    approveAmountCurr = AmountUtils.getCurrencyAmount(approveAmount, waitExchangedRate, precision, waitQuoteType);
                    //获取待处理的税率
                    BigDecimal waitTaxRate = waitEntry.getBigDecimal("taxrate_wait");
                    //按比例折算税额（如果是含税金额，则是先求理论上的不含税金额再求税额）
                    if (waitTaxRate.compareTo(BigDecimal.ZERO) != 0 && !("2".equals(taxShareWay))) {
                        //转换为税率计算
                        waitTaxRate = waitTaxRate.divide(BigDecimal.valueOf(100), entryPrecision + 4, RoundingMode.HALF_UP);
                        //按这个金额算算税额
                        taxAmount = amount.multiply(waitTaxRate)
                                .divide(BigDecimal.ONE.add(waitTaxRate), entryPrecision + 4, RoundingMode.HALF_UP)
                                .setScale(entryPrecision, RoundingMode.HALF_UP);
                        //批准税额
                        approveTax = approveAmount.multiply(waitTaxRate)
                                .divide(BigDecimal.ONE.add(waitTaxRate), entryPrecision + 4, RoundingMode.HALF_UP)
                                .setScale(entryPrecision, RoundingMode.HALF_UP);
                        // 获取转出税额
                        Boolean waitoffset = waitEntry.getBoolean("offset_wait");
                        // Only offset rows get a deductible tax; it follows the company parameter,
                        // taking approved tax when set and plain tax otherwise, and it stays zero
                        // when the row is not an offset.
                        if (waitoffset) {
                            deTaxAmount = isAmountToDeductibletax ? approveTax : taxAmount;
                        }
                        // 进项成本金额
                        String formulaType = ErStdConfig.get("transferouttax.formula");
                        // Configuration value "1" derives the input-cost amount from the plain
                        // tax; any other value uses the approved tax.
                        if (StringUtils.equalsIgnoreCase(formulaType, "1")) {
                            // 进项成本金额 = 税额 - 转出税额
                            itemInoutAmount = taxAmount.subtract(deTaxAmount);
                        } else {
                            // 进项成本金额 = 批准税额 - 转出税额
                            itemInoutAmount = approveTax.subtract(deTaxAmount);
                        }
                    } else {
                        //计算待处理行的分摊比例
                        waitTaxRate = amount.divide(waitAmount, entryPrecision + 4,
                                RoundingMode.HALF_UP);
                        //计算批准金额的分摊比例
                        BigDecimal waitApproveTaxRate = approveAmount.divide(waitApproveAmount, entryPrecision + 4,
                                RoundingMode.HALF_UP);
                        //这时候的税额都是按比例折算得到
                        taxAmount = waitTaxAmount.multiply(waitTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                        // Proportional branch, used for a zero tax rate or tax share way "2": tax
                        // follows the ratio of the rule amount to the wait amount, while approved
                        // tax, deductible tax and input cost follow the approved-amount ratio. For
                        // example, approving 50 of 200 gives 0.25 of each.
                        approveTax = waitApproveTax.multiply(waitApproveTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                        deTaxAmount = waitDeTaxAmount.multiply(waitApproveTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);// 转出税额 同金额处理
                        itemInoutAmount = waitItemInoutAmount.multiply(waitApproveTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);// 进项成本金额
                    }
                    // Only this branch adds to totalAmount, so for every other method it stays
                    // zero.
                    totalAmount = totalAmount.add(amount);
                }
                // 最后一行取剩余金额，消除尾差
                if (i == ruleEntrys.size() - 1) {
                    // Decides whether this last rule row takes the remaining balances instead of
                    // its computed split.
                    Boolean isLast = false;
                    if (isShareDetailView) {
                        // In preview the balance is taken when the rates reach 1, for the even
                        // split, or when the rule amounts total the wait amount or zero. Because
                        // totalAmount stays zero outside the non-travel amount branch, only that
                        // branch with rule amounts totaling neither zero nor the wait amount keeps
                        // its computed values.
                        if (totalShareRate.compareTo(BigDecimal.ONE) == 0 || "avg".equalsIgnoreCase(shareMethod.toString()) || totalAmount.compareTo(waitAmount) == 0 || totalAmount.compareTo(BigDecimal.ZERO) == 0) {
                            isLast = true;
                        }
                    } else {
                        // Outside preview the last row always takes the balance, so the done rows
                        // always add up to the wait amounts.
                        isLast = true;
                    }
                    if (isLast) {
                        // Example: the balances left after 33.33 and 33.33 are taken from 100.00,
                        // which is 33.34.
                        amount = balanceWaitAmount;
                        amountCurr = balanceWaitAmountCurr;
                        taxAmount = balanceWaitTaxAmount;
                        approveTax = balanceWaitApproveTax;
                        approveAmount = balanceWaitApproveAmount;
                        approveAmountCurr = balanceWaitApproveAmountCurr;
                        deTaxAmount = balanceWaitDeTaxAmount;
                        itemInoutAmount = balanceWaitItemInoutAmount;
                        curprice = balanceWaitCurprice;
                    }
                }
                // 待处理行扣减
                balanceWaitAmount = balanceWaitAmount.subtract(amount);
                balanceWaitAmountCurr = balanceWaitAmountCurr
                        .subtract(amountCurr);
                balanceWaitTaxAmount = balanceWaitTaxAmount.subtract(taxAmount);
                balanceWaitApproveTax = balanceWaitApproveTax
                        .subtract(approveTax);
                balanceWaitApproveAmount = balanceWaitApproveAmount
                        .subtract(approveAmount);
                balanceWaitApproveAmountCurr = balanceWaitApproveAmountCurr
                        .subtract(approveAmountCurr);
                balanceWaitDeTaxAmount = balanceWaitDeTaxAmount
                        .subtract(deTaxAmount);
                balanceWaitItemInoutAmount = balanceWaitItemInoutAmount
                        .subtract(itemInoutAmount);
                balanceWaitCurprice = balanceWaitCurprice
                        .subtract(curprice);
                // 分摊明细填充
                doneEntry.set("sdexpenseamount", amount);
                // The original and base-currency amounts are stored per row, each already rounded
                // to its own precision.
                doneEntry.set("sdcurrexpenseamount", amountCurr);
                doneEntry.set("sdexpeapproveamount", approveAmount);
                doneEntry.set("sdexpeapprovecurramount", approveAmountCurr);
                doneEntry.set("sdtaxamount", taxAmount);
                // The stored original entry amount is the split amount minus the split tax.
                doneEntry.set("sdorientryamount", amount.subtract(taxAmount));
                doneEntry.set("sdapprovetax", approveTax);
                // 申请类单据不设置转出税额
                if (!(ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId))) {
                    // Application-type bills leave sddeductibletax unset.
                    doneEntry.set("sddeductibletax", deTaxAmount);
                }
                // 申请单据处理转出税额
                if (ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId)) {
                    // For application-type bills the price below subtracts the approved tax,
                    // whatever the formula type.
                    deTaxAmount = approveTax;
                }
                BigDecimal price;
                // Formula type "1" derives the price as approved amount minus deductible tax; any
                // other value uses approved amount minus approved tax.
                if (StringUtils.equals(approveTaxFormulaType, "1")) {
                    // 价税分离，批准含税金额 - 转出税额 = 不含税金额
                    price = approveAmount.subtract(deTaxAmount);
                } else {
                    // 批准含税金额 - 批准税额 = 不含税金额
                    price = approveAmount.subtract(approveTax);
                }
                // The tax-exclusive price is derived from the split values after any last-row
                // balance has been applied.
                doneEntry.set("sdprice", price);
                // 按金额分摊时，按汇率折算不含税金额本位币
                if ("amount".equalsIgnoreCase(shareMethod.toString()) && !ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    // In the non-travel amount split, each row except the last converts its own
                    // price at the row's exchange rate and quote type, with the quote type
                    // defaulting to "0"; the last row keeps the value it received from the
                    // balance.
                    if (i < ruleEntrys.size() - 1) {
                        BigDecimal changeRate = doneEntry.getBigDecimal("sdexchangerate");
                        // 报价类型
                        String detailQuoteType = ObjectUtils.defaultIfNull(doneEntry
                                .getString("sdquotetype"), "0");
                        curprice = AmountUtils.getCurrencyAmount(price, changeRate, precision, detailQuoteType);
                    }
                    balanceWaitCurprice = balanceWaitCurprice.subtract(curprice);
                }
                // For the even, rate and travel amount splits this is the proportional or balance
                // value computed above.
                doneEntry.set("sdcurprice", curprice);
                // 带出发生日期
                if (doneEntry.getDate("sdentrymonth") != null) {
                    // The occurrence date copies the entry month whenever one was filled from the
                    // rule or wait row.
                    doneEntry.set("sdhappendate", doneEntry.getDate("sdentrymonth"));
                }
                // 带出进项金额
                if (doneEntry.containsProperty("sditeminoutamount")) {
                    // The input-cost amount is written only when the done row type defines that
                    // field.
                    doneEntry.set("sditeminoutamount", itemInoutAmount);
                }
            }
        }
    }

    /**
     * Strips a leading "sd" so that done-row names can be matched against rule and wait names;
     * "sdtaxamount" becomes "taxamount", while "seq" is unchanged.
     */
    private static String handleColName(String doneEntryPropName) {
        String doneEntryPropNameNew = "";
        if (doneEntryPropName.startsWith("sd")) {
            doneEntryPropNameNew = doneEntryPropName.substring(2);
        } else {
            doneEntryPropNameNew = doneEntryPropName;
        }
        return doneEntryPropNameNew;
    }

    /***
     * 处理分摊尾差
     * @param currentDoneEntrys  最后分摊结果
     */
    @Deprecated
    public static void dealAmountTailDifference(DynamicObjectCollection currentDoneEntrys, Boolean isbefore) {
        // Prefixed done-row names are chosen when isbefore is true, bill-entry names otherwise.
        // This list omits the input-cost field, and because no wait row is passed, the
        // negative-amount skip never applies.
        List<String> propArr = Lists.newArrayListWithCapacity(10);
        if (isbefore) {
            propArr.addAll(Arrays.asList("sdexpenseamount", "sdcurrexpenseamount", "sdexpeapproveamount", "sdexpeapprovecurramount", "sdtaxamount", "sdapprovetax", "sddeductibletax", "sdorientryamount", "sdprice", "sdcurprice"));
        } else {
            propArr.addAll(Arrays.asList("expenseamount", "currexpenseamount", "expeapproveamount", "expeapprovecurramount", "taxamount", "approvetax", "deductibletax", "orientryamount", "price", "curprice"));
        }

        for (String prop : propArr) {
            dealAmountPropTailDifference(currentDoneEntrys, null, prop);
        }
    }

    private static void dealAmountPropTailDifference(DynamicObjectCollection currentDoneEntrys, DynamicObject waitEntry,
                                                     String propName) {
        // A null or empty collection leaves nothing to adjust.
        if (currentDoneEntrys == null || currentDoneEntrys.isEmpty()) {
            return;
        }

        int size = currentDoneEntrys.size();
        // Only the last row is checked, because it is the one that received the remaining balance.
        DynamicObject lastEntry = currentDoneEntrys.get(size - 1);
        boolean handleTailDifference = Boolean.TRUE;
        //负值待分摊行不处理尾差
        if (waitEntry != null) {
            // When the wait row's amount is negative, negative shares are expected, so the last
            // row is left as it is.
            if (
                    (waitEntry.getBigDecimal("expenseamount_wait") != null)
                            &&
                            (waitEntry.getBigDecimal("expenseamount_wait")
                                    .compareTo(BigDecimal.ZERO) < 0)
                    ) {
                handleTailDifference = Boolean.FALSE;
            }
        }
        if (handleTailDifference && lastEntry.containsProperty(propName)) {
            BigDecimal lastAmountValue = lastEntry.getBigDecimal(propName);
            //即产生了尾差舍得情况
            if (lastAmountValue.compareTo(BigDecimal.ZERO) < 0) {
                lastEntry.set(propName, BigDecimal.ZERO);
                List<BigDecimal> amountCurrList = currentDoneEntrys.stream().map(v -> v.getBigDecimal(propName) != null ? v.getBigDecimal(propName) : BigDecimal.ZERO).collect(Collectors.toList());
                BigDecimal maxAmountCurr = Collections.max(amountCurrList);
                int maxIndex = amountCurrList.indexOf(maxAmountCurr);
                //把负数尾差并入金额最大的分摊行
                DynamicObject maxEntry = currentDoneEntrys.get(maxIndex);
                maxEntry.set(propName, maxAmountCurr.add(lastAmountValue));
            }
        }
    }

    /**
     * 已废弃
     *
     * @return null
     */
    @Deprecated
    public static DynamicObjectCollection packageWaitEntry(Boolean isTripBill, DynamicObjectCollection expEntrys, DynamicObject parentBill, Boolean isShareDetailView) {
        // Always returns null.
        return null;
    }

    /**
     * 已废弃，不做任何处理
     *
     * @param waitEntrys   待分摊对象
     * @param ruleEntrys   分摊配置对象
     * @param doneEntrys   已分摊行
     */
    @Deprecated
    public static void handlDoneEntry(DynamicObjectCollection waitEntrys,
                                      DynamicObjectCollection ruleEntrys, DynamicObjectCollection doneEntrys,
                                      int precision, Object shareRule, Object shareMethod, Boolean isShareDetailView, String entityId) {

    }

    /**
     * Counts every travel detail row under the given entries and reserves that many new ids for
     * the reimbursement entry table through DB.genLongIds. Returns null when the input is empty or
     * not a travel bill.
     */
    private static long[] getTripEntryDetailNums(DynamicObjectCollection expEntrys, boolean isTripBill) {
        int count = 0;
        long[] ids = null;
        if (!expEntrys.isEmpty() && isTripBill) {
            for (int i = 0; i < expEntrys.size(); i++) {
                DynamicObjectCollection tripDetailEntrys = (
                        expEntrys.get(i)
                ).getDynamicObjectCollection("entryentity");
                if (!tripDetailEntrys.isEmpty()) {
                    count += tripDetailEntrys.size();
                }
            }
            ids = DB.genLongIds("t_er_reimburseentry", count);
        }
        return ids;
    }

    /**
     * Runs the negative-tail adjustment for each amount field, including the input-cost field,
     * passing the wait row so that a negative wait amount can skip it. isbefore selects the
     * "sd"-prefixed share-detail names or the bill-entry names.
     */
    public static void dealAmountTailDifference(DynamicObjectCollection currentDoneEntrys, DynamicObject waitEntry, Boolean isbefore) {
        List<String> propArr = Lists.newArrayListWithCapacity(10);
        if (isbefore) {
            propArr.addAll(Arrays.asList("sdexpenseamount", "sdcurrexpenseamount", "sdexpeapproveamount", "sdexpeapprovecurramount", "sdtaxamount", "sdapprovetax", "sddeductibletax", "sdorientryamount", "sdprice", "sdcurprice", "sditeminoutamount"));
        } else {
            propArr.addAll(Arrays.asList("expenseamount", "currexpenseamount", "expeapproveamount", "expeapprovecurramount", "taxamount", "approvetax", "deductibletax", "orientryamount", "price", "curprice", "iteminoutamount"));
        }

        for (String prop : propArr) {
            dealAmountPropTailDifference(currentDoneEntrys, waitEntry, prop);
        }
    }

}
