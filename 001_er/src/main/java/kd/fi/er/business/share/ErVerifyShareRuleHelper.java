/*
 * Checks a bill's expense-sharing setup and returns the first problem found as a localized
 * message, or an empty string when every check passes. getVerifyShareRuleMsg runs three checks in
 * a fixed order: the common rate and amount checks, then the org-rule check, then the month-rule
 * check. It stops at the first non-blank message. All checks read the same header fields,
 * "sharerule" and "sharemethod", and the "expenseentryentity_rule" rows. isAllShare decides
 * whether rate totals must equal 100 or may fall below it.
 */
package kd.fi.er.business.share;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and keeps no state, so checks on different bills never affect each
 * other.
 */
public class ErVerifyShareRuleHelper {
    /**
     * 检验分摊信息和分摊规则的通用逻辑
     * 
     * @param bill
     *            单据实体
     * @return result 返回提醒信息
     */
    public static String getVerifyShareRuleMsg(DynamicObject bill) {
        // verifyCommonRule runs first because it rejects a missing rule or empty rule rows. The
        // later checks loop over the rule rows without a null check and rely on this.
        String msg = verifyCommonRule(bill);
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        msg = verifyOrgRule(bill);
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        msg = verifyMonthRule(bill);
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }
        // Reaching here means verifyMonthRule returned a blank message, so the caller gets the
        // empty string as its success value.
        return msg;
    }

    // 分摊比例、分摊金额和金额之间的通用校验逻辑
    private static String verifyCommonRule(DynamicObject bill) {
        // Stays empty on success. Each failing branch replaces it with one message and returns at
        // once, so only the first problem is reported.
        String msg = "";
        Object shareRule = bill.get("sharerule");
        if (shareRule == null) {
            msg = ResManager.loadKDString("请填写分摊规则。", "ErVerifyShareRuleHelper_1", "fi-er-business",
                    new Object[0]);
            return msg;
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
        if (null == entrys || entrys.isEmpty()) {
            msg = ResManager.loadKDString("分摊明细为空，请填写分摊明细。", "ErVerifyShareRuleHelper_16", "fi-er-business",
                    new Object[0]);
            return msg;
        }
        // 平均分摊且分摊规则不是费用项目时，无需继续校验
        if ("avg".equalsIgnoreCase(bill.getString("sharemethod"))
                && !StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
            return msg;
        }

        // 分摊規则按比例时，'分摊比例(按规则)'字段不能为空且不能为零
        if ("rate".equalsIgnoreCase(bill.getString("sharemethod"))
                && !StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
            // 分摊比例合计
            BigDecimal sumShareRate = BigDecimal.ZERO;
            // Holds the 1-based row number for the message. It advances only past valid rows, and
            // the loop returns at the first bad row, so it equals that row's position.
            int index = 1;
            for (DynamicObject obj : entrys) {
                BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");
                // A rate of zero counts as missing, so a row with 0% is rejected the same way as
                // an empty one.
                if (null == doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO) == 0) {
                    msg = String.format(ResManager.loadKDString("请填写“分摊明细”第%s行“分摊比例”字段。",
                            "ErVerifyShareRuleHelper_31", "fi-er-business", new Object[0]), index);
                    return msg;
                } else {
                    sumShareRate = sumShareRate.add(doing_shareRate);
                    index += 1;
                }
            }
            // Rates are percentages, so 100 means the full amount, and compareTo ignores scale, so
            // 100.00 matches. Example: rows of 60 and 40 pass in every case. Rows of 60 and 30
            // fail when full sharing is required but pass when partial sharing is allowed.
            BigDecimal shareRate = new BigDecimal(100);
            // 全额分摊：合计必须等于100%
            if (isAllShare(bill) && sumShareRate.compareTo(shareRate) != 0) {
                msg = ResManager.loadKDString("分摊比例合计不等于100%，请先修改分摊比例。", "ErVerifyShareRuleHelper_20",
                        "fi-er-business", new Object[0]);
                return msg;
            }
            // 非全额分摊：合计不超过100%
            else if (!isAllShare(bill) && sumShareRate.compareTo(shareRate) > 0) {
                msg = ResManager.loadKDString("分摊比例合计超过100%，请先修改分摊比例。", "ErVerifyShareRuleHelper_21",
                        "fi-er-business", new Object[0]);
                return msg;
            }
        }
        // 按金额，判断分摊信息费用金额 是否等于分摊明细分摊金额 合计
        if ("amount".equalsIgnoreCase(bill.getString("sharemethod"))) {
            // 单据标识，判断是否为差旅报销单
            String entityTeye = bill.getDataEntityType().getName();
            // Non-trip bills are matched expense row by expense row, while trip reimbursements are
            // matched on a single grand total.
            if (!ErEntityTypeUtils.isTripReimburseBill(entityTeye)) {
                DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
                int index = 1;

                // Each rule row needs a nonzero share amount and a nonzero approved amount, and
                // the share amount is checked first. Because of this, the sums built below never
                // add a null or zero row.
                for (DynamicObject obj : ruleEntrys) {
                    BigDecimal shareAmountComRule = obj.getBigDecimal("shareamount_comrule");//分摊明细：申请金额
                    BigDecimal shareAppamountComrule = obj.getBigDecimal("shareappamount_comrule");//分摊明细：核定金额
                    if (null == shareAmountComRule || shareAmountComRule.compareTo(BigDecimal.ZERO) == 0) {
                        // 分摊金额 为空或0时
                        msg = String.format(ResManager.loadKDString("请录入第%s行“分摊金额”。", "ErVerifyShareRuleHelper_32",
                                "fi-er-business", new Object[0]), index);
                        return msg;
                    } else if (null == shareAppamountComrule
                            || shareAppamountComrule.compareTo(BigDecimal.ZERO) == 0) {
                        //核定金额 为空或0时
                        msg = String.format(ResManager.loadKDString("请填写第%s行“核定金额”。", "ErVerifyShareRuleHelper_33",
                                "fi-er-business", new Object[0]), index);
                        return msg;
                    } else {
                        index += 1;
                    }
                }

                // 规则分录的分摊申请金额和核定金额汇总
                Map<Long, BigDecimal> ruleEntryAmountMap = ruleEntrys.stream().collect(
                        Collectors.groupingBy(ruleEntry -> ruleEntry.getLong("sharewaitid_comrule"),
                                CollectorsUtil.summingBigDecimal(
                                        ruleEntry -> ruleEntry.getBigDecimal("shareamount_comrule"))));
                Map<Long, BigDecimal> ruleEntryApproveAmountMap = ruleEntrys.stream().collect(
                        Collectors.groupingBy(ruleEntry -> ruleEntry.getLong("sharewaitid_comrule"),
                                CollectorsUtil.summingBigDecimal(
                                        ruleEntry -> ruleEntry.getBigDecimal("shareappamount_comrule"))));
                // 单据头的费用明细
                DynamicObjectCollection expenEntrys = new DynamicObjectCollection();
                String amountProp = StringUtils.EMPTY;
                String approveAmountProp = StringUtils.EMPTY;
                // Share bills keep their expense rows in the wait entry with "_wait" field names,
                // while other bills use the plain expense entry.
                if (ErEntityTypeUtils.isShareBill(entityTeye)) {
                    expenEntrys = bill.getDynamicObjectCollection("expenseentryentity_wait");

                    amountProp = "expenseamount_wait";
                    approveAmountProp = "expeapproveamount_wait";
                } else {
                    expenEntrys = bill.getDynamicObjectCollection("expenseentryentity");

                    amountProp = "expenseamount";
                    approveAmountProp = "expeapproveamount";
                }
                // Rows are compared in display order, so the i + 1 in the messages is the expense
                // row's position, not its key.
                for (int i = 0; i < expenEntrys.size(); i++) {
                    DynamicObject expenEntry = expenEntrys.get(i);
                    Long expenEntryId = ErCommonUtils.getPk(expenEntry.getPkValue());
                    BigDecimal amount = expenEntry.getBigDecimal(amountProp);

                    // An expense row with no matching rule rows gets null from the map and is
                    // skipped. The share amount total is compared before the approved amount
                    // total.
                    if (ruleEntryAmountMap.get(expenEntryId) != null
                            && ruleEntryAmountMap.get(expenEntryId).compareTo(amount) != 0) {
                        msg = String.format(ResManager.loadKDString("第%d行费用金额不等于分摊信息分摊金额合计，请修改。",
                                        "ErVerifyShareRuleHelper_9", "fi-er-business", new Object[0]),
                                i + 1);
                        return msg;
                    } else {
                        BigDecimal appAmount = expenEntry.getBigDecimal(approveAmountProp);
                        if (ruleEntryApproveAmountMap.get(expenEntryId) != null
                                && ruleEntryApproveAmountMap.get(expenEntryId).compareTo(appAmount) != 0) {

                            msg = String
                                    .format(ResManager.loadKDString("第%d行费用金额不等于分摊信息核定金额合计，请修改。",
                                                    "ErVerifyShareRuleHelper_10", "fi-er-business",
                                                    new Object[0]),
                                            i + 1);
                            return msg;
                        }
                    }
                }
            } else {// 差旅报销单，按金额，分摊信息金额 是否等于费用核定金额 合计
                DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
                BigDecimal totalshareAmountComRule = BigDecimal.ZERO;// 分摊规则的分摊金额之和
                int index = 1;
                // Trip bills need only a nonzero share amount per row, since their rule rows are
                // not checked for an approved amount.
                for (DynamicObject ruleEntry : ruleEntrys) {
                    BigDecimal shareAmountComRule = ruleEntry.getBigDecimal("shareamount_comrule");
                    if (null != shareAmountComRule && shareAmountComRule.compareTo(BigDecimal.ZERO) != 0) {
                        totalshareAmountComRule = totalshareAmountComRule.add(shareAmountComRule);
                        index += 1;
                    } else {
                        msg = String.format(ResManager.loadKDString(
                                        "请录入第%s行“分摊金额”。", "ErVerifyShareRuleHelper_32", "fi-er-business",
                                        new Object[0]),
                                index);
                        return msg;
                    }
                }
                // 差旅报销单-费用核定金额
                BigDecimal totalexpenseAmount = BigDecimal.ZERO;
                // Sums the approved amount of every detail row under every trip. A trip with no
                // detail rows adds nothing. Example: trips with details of 200 + 300 and 500 give
                // 1000.
                DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("tripentry");// 行程分录
                if (!expenseEntrys.isEmpty()) {
                    for (DynamicObject expenseEntry : expenseEntrys) {
                        DynamicObjectCollection tripDetailEntrys = expenseEntry.getDynamicObjectCollection("entryentity");// 行程下的费用明细行
                        if (!tripDetailEntrys.isEmpty()) {// 如果存在明细行
                            for (DynamicObject tripDetailEntry : tripDetailEntrys) {
                                totalexpenseAmount = totalexpenseAmount.add(tripDetailEntry.getBigDecimal("entryappamount"));
                            }
                        }
                    }
                }
                // The rule rows' share total must equal the whole approved total exactly. Using
                // compareTo means 1000.00 and 1000 count as equal.
                if (totalshareAmountComRule.compareTo(totalexpenseAmount) != 0) {
                    msg = ResManager.loadKDString("费用核定总金额不等于分摊信息分摊金额合计，请修改。",
                            "ErVerifyShareRuleHelper_25", "fi-er-business", new Object[0]);
                    return msg;
                }
            }
        }
        // 费用项目分摊
        if ("expenseitemrule".equalsIgnoreCase(shareRule.toString())) {
            DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
            int index = 1;
            for (DynamicObject obj : ruleEntrys) {
                DynamicObject entryExpenseItem = null;
                // Trip reimbursements keep the expense item in a different rule-row field from
                // other bills.
                if (ErEntityTypeUtils.isTripReimburseBill(bill.getDataEntityType().getName())) {
                    entryExpenseItem = obj.getDynamicObject("entrytravelexpenseitem");
                } else {
                    entryExpenseItem = obj.getDynamicObject("entryexpenseitem");
                }
                DynamicObject entrycostcompany = obj.getDynamicObject("entrycostcompany_orgrule");
                DynamicObject entrycostdept = obj.getDynamicObject("entrycostdept_orgrule");
                BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");
                // Fields are checked in this order: company, department, item, then rate. The rate
                // is required only when the method is "rate".
                if (null == entrycostcompany) {
                    msg = String.format(ResManager.loadKDString("请填写“分摊明细”第%s行“费用承担公司”。",
                                    "ErVerifyShareRuleHelper_34", "fi-er-business", new Object[0]),
                            index);
                    return msg;
                } else if (null == entrycostdept) {
                    msg = String.format(ResManager.loadKDString("请填写“分摊明细”第%s行“费用承担部门”。",
                            "ErVerifyShareRuleHelper_35", "fi-er-business", new Object[0]), index);
                    return msg;
                } else if (null == entryExpenseItem) {
                    msg = String.format(ResManager.loadKDString("请填写“分摊明细”第%s行“费用项目”。",
                            "ErVerifyShareRuleHelper_36", "fi-er-business", new Object[0]), index);
                    return msg;
                } else if ("rate".equalsIgnoreCase(bill.getString("sharemethod"))
                        && (null == doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO) == 0)) {
                    msg = String.format(ResManager.loadKDString("请填写“分摊明细”第%s行“分摊比例”。",
                            "ErVerifyShareRuleHelper_37", "fi-er-business", new Object[0]), index);
                    return msg;
                } else {
                    index += 1;
                }
            }

            // 组装规则分录，按照待分摊行id为key，汇总每一个待摊分录对应的规则分录的分摊比例之和
            Map<Long, BigDecimal> ruleEntryRateMap = ruleEntrys.stream()
                    .collect(Collectors.groupingBy(
                            ruleEntry -> ruleEntry.getLong("sharewaitid_comrule"),
                            CollectorsUtil.summingBigDecimal(ruleEntry -> ruleEntry.getBigDecimal("sharerate_comrule"))));

            // 单据头的费用明细
            DynamicObjectCollection expenEntrys = new DynamicObjectCollection();
            // The 100% limit for each expense row, compared with compareTo so that the scale does
            // not matter.
            BigDecimal shareRate = new BigDecimal(100);
            String entityTeye = bill.getDataEntityType().getName();
            if (ErEntityTypeUtils.isShareBill(entityTeye)) {
                expenEntrys = bill.getDynamicObjectCollection("expenseentryentity_wait");
            } else {
                expenEntrys = bill.getDynamicObjectCollection("expenseentryentity");
            }

            for (int i = 0; i < expenEntrys.size(); i++) {
                DynamicObject expenEntry = expenEntrys.get(i);
                Long expenEntryId = ErCommonUtils.getPk(expenEntry.getPkValue());

                // Under any other method the per-row rate totals are not checked here.
                if ("rate".equalsIgnoreCase(bill.getString("sharemethod"))) {
                    // For each expense row, full sharing requires a total of exactly 100, while
                    // partial sharing only forbids going over 100. Rows without rule rows are
                    // skipped. The doubled %% prints a literal percent sign through String.format.
                    if (ruleEntryRateMap.get(expenEntryId) != null && isAllShare(bill)
                            && ruleEntryRateMap.get(expenEntryId).compareTo(shareRate) != 0) {
                        msg = String.format(
                                ResManager.loadKDString(
                                        "“待摊行号”为%s的行分摊比例合计不等于100%%，请先修改分摊比例。",
                                        "ErVerifyShareRuleHelper_38", "fi-er-business", new Object[0]),
                                i + 1);
                        return msg;
                    } else if (ruleEntryRateMap.get(expenEntryId) != null && !isAllShare(bill)
                            && ruleEntryRateMap.get(expenEntryId).compareTo(shareRate) > 0) {
                        msg = String.format(
                                ResManager.loadKDString(
                                        "“待摊行号”为%s的行分摊比例合计超过100%%，请先修改分摊比例。",
                                        "ErVerifyShareRuleHelper_39", "fi-er-business", new Object[0]),
                                i + 1);
                        return msg;
                    }
                }
            }
        }
        return msg;
    }

    // 判断单据是否需全额分摊
    private static boolean isAllShare(DynamicObject bill) {
        String entityTeye = bill.getDataEntityType().getName();
        if (!ErEntityTypeUtils.isShareBill(entityTeye)) {// 非分摊单据始终全额分摊
            return true;
        }
        // The company on the header decides the full-sharing setting for share bills.
        DynamicObject company = (DynamicObject) bill.get("company");
        // Without a company, a share bill is treated as partial sharing, so rate totals below 100
        // are accepted.
        if (company == null)
            return false;
        Long companyId = (Long) company.getPkValue();
        // Reads the per-company system parameter, so two share bills with the same rows can pass
        // or fail differently depending on their company.
        return SystemParamterUtil.isAllShare(companyId);
    }

    // 根据分摊规则-费用承担组织补充判断逻辑
    private static String verifyOrgRule(DynamicObject bill) {
        String msg = "";
        Object shareRule = bill.get("sharerule");
        // String.valueOf turns a null rule into "null", which never matches. In practice
        // verifyCommonRule has already rejected a null rule.
        if (!StringUtils.equals("orgrule", String.valueOf(shareRule))) {
            return msg;
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
        int index = 1;
        for (DynamicObject obj : entrys) {
            DynamicObject entryCostCompany = obj.getDynamicObject("entrycostcompany_orgrule");
            DynamicObject entryCostDept = obj.getDynamicObject("entrycostdept_orgrule");
            // Here the department is checked before the company, the reverse of the expense-item
            // check. A row missing both therefore reports a different field under each rule.
            if (null == entryCostDept) {
                msg = String.format(ResManager.loadKDString("请填写“分摊明细”第%s行“费用承担部门”。",
                        "ErVerifyShareRuleHelper_35", "fi-er-business", new Object[0]), index);
                return msg;
            }
            if (null == entryCostCompany) {
                msg = String.format(ResManager.loadKDString("请填写“分摊明细”第%s行“费用承担公司”。",
                        "ErVerifyShareRuleHelper_34", "fi-er-business", new Object[0]), index);
                return msg;
            }
            index += 1;
        }
        return msg;
    }

    // 根据分摊规则-分摊月份补充判断逻辑
    private static String verifyMonthRule(DynamicObject bill) {
        String msg = "";
        Object shareRule = bill.get("sharerule");
        // Only the month rule needs a month on each rule row. Other rules return the empty message
        // untouched.
        if (!StringUtils.equals("monthrule", String.valueOf(shareRule))) {
            return msg;
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
        int index = 1;
        for (DynamicObject obj : entrys) {
            // Only the presence of a month is checked here: its value and any duplicates across
            // rows are not examined.
            Date entryMonth = obj.getDate("entrymonth_monthrule");
            if (null == entryMonth) {
                msg = String.format(ResManager.loadKDString("请填写“分摊明细”第%s行“月份”。",
                        "ErVerifyShareRuleHelper_40", "fi-er-business", new Object[0]), index);
                return msg;
            }
            index += 1;
        }
        return msg;
    }

}
