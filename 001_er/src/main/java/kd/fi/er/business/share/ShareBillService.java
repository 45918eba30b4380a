/*
 * Splits each pending ("wait") expense row of an expense share bill into completed rows, one for
 * each allocation rule row that applies to it, and checks whether a bill already has a share bill
 * downstream. buildDoneEntry first calls handThisShareAmount, which works out how much of each
 * wait row is shared this time and writes it to the wait row's this_e_* fields together with the
 * bill's sumsharerate. Then, for each wait row, handlDoneEntry reads those this_e_* figures,
 * copies matching fields from the rule row and the wait row into a new completed row, and computes
 * its amounts by the average, rate or amount method. The last completed row of each wait row takes
 * the remaining balance, and one tail-difference pass runs after the final wait row.
 * checkHasBeforeShareBill is independent and only reads link data.
 */
package kd.fi.er.business.share;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static methods; every method works only on the DynamicObject bills and ids
 * it is given.
 */
public class ShareBillService {
    /**
     * The call order matters: handThisShareAmount must run before handlDoneEntry, because
     * handlDoneEntry reads the this_e_* fields it writes. Completed rows are appended to
     * expenseentryentity with addNew; this method never removes rows that are already there.
     */
    public static void buildDoneEntry(DynamicObject shareBill) {
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        Object shareMethod = shareBill.get("sharemethod");
        Object shareRule = shareBill.get("sharerule");
        handThisShareAmount(shareBill);
        DynamicObjectCollection waitEntrys = shareBill.getDynamicObjectCollection("expenseentryentity_wait");
        DataEntityPropertyCollection waitEntryProps = waitEntrys.getDynamicObjectType().getProperties();
        DynamicObjectCollection ruleEntrys = shareBill.getDynamicObjectCollection("expenseentryentity_rule");
        DataEntityPropertyCollection ruleEntryProps = ruleEntrys.getDynamicObjectType().getProperties();
        DynamicObjectCollection doneEntrys = shareBill.getDynamicObjectCollection("expenseentryentity");
        DataEntityPropertyCollection doneEntryProps = doneEntrys.getDynamicObjectType().getProperties();

        // default to give the generated sharebill entry to get a new id.
        int size = waitEntrys.size();
        // One id is generated per wait row in a single batch, by position. Only rows whose primary
        // key is null or zero take the id at the same index; the rest of the batch is left unused.
        long[] waitEntryIds = ORM.create().genLongIds("er_expensesharebill", size);
        // loop complete data
        for (int j = 0; j < size; j++) {
            DynamicObject waitEntry = waitEntrys.get(j);
            // The id must exist before the rule filter below compares this primary key with each
            // rule row's sharewaitid_comrule, and before handlDoneEntry copies it into
            // lkwaitentryid.
            if (waitEntry.getPkValue() == null || ((Long) waitEntry.getPkValue()).compareTo(Long.valueOf(0)) == 0) {
                long waitEntryId = waitEntryIds[j];
                waitEntry.set("id", waitEntryId);
            }

            // Each wait row gets its own rule list. With the amount method or the expense-item
            // rule, only the rule rows whose sharewaitid_comrule equals this wait row's id are
            // kept. With any other combination every rule row is passed on.
            DynamicObjectCollection newRuleEntrys = (DynamicObjectCollection) ruleEntrys.clone();
            // handle the wait data for mapping rule entry.
            if (("amount".equalsIgnoreCase(shareMethod.toString()))
                    || "expenseitemrule".equalsIgnoreCase(shareRule.toString())) {
                newRuleEntrys.clear();
                newRuleEntrys.addAll((Collection) ruleEntrys.stream()
                        .filter(ruleEntry -> ((Long) waitEntry.getPkValue())
                                .compareTo(ruleEntry.getLong("sharewaitid_comrule")) == 0).collect(Collectors.toList()));

                // If no rule row belongs to this wait row, one blank row is added so that
                // handlDoneEntry still runs its loop once. Being both the first and the last row,
                // it receives the wait row's whole this_e_* balance.
                if (newRuleEntrys == null || newRuleEntrys.size() < 1) {
                    newRuleEntrys.addNew();
                }
            }
            // handle done entry property data
            handlDoneEntry(shareBill, approveTaxFormulaType, waitEntry, waitEntryProps, newRuleEntrys, ruleEntryProps,
                    doneEntrys, doneEntryProps);
            // The tail-difference step runs only once, after every wait row has produced its
            // completed rows, and it is given the last wait row.
            if (j == size - 1) {
                ERHandleBeforeShareService.dealAmountTailDifference(doneEntrys, waitEntry, false);
            }
        }
    }


    /**
     * Computes, for each wait row, the part shared in this run and stores it in the wait row's
     * this_e_* fields. The rate is taken per wait row for the rate method with the expense-item
     * rule, and as one bill-level rate otherwise. The avg and amount methods, and companies
     * flagged as share-all, keep the full wait amounts.
     */
    private static void handThisShareAmount(final DynamicObject bill) {
        final boolean isAllShare = SystemParamterUtil.isAllShare(ErCommonUtils.getPk(bill.getDynamicObject("company")));
        final DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
        // Sums sharerate_comrule over all rule rows, or returns zero if there are none. For
        // example, rows of 30 and 50 give a sumsharerate of 80.
        final BigDecimal totalShareRate = ruleEntrys.stream().map(v -> v.getBigDecimal("sharerate_comrule"))
                .reduce((b1, b2) -> b1.add(b2)).orElse(BigDecimal.ZERO);
        bill.set("sumsharerate", totalShareRate);
        int scale =
                bill.getBigDecimal("sumsharerate") == null ? 4 : bill.getBigDecimal("sumsharerate").scale();
        // Converts the percentage to a fraction with two more decimals than it carries. For
        // example, 80.00 at scale 2 divided by 100 at scale 4 gives 0.8000.
        BigDecimal shareRate =
                bill.getBigDecimal("sumsharerate").divide(BigDecimal.valueOf(100), scale + 2, RoundingMode.HALF_EVEN);
        String shareMethod = bill.getString("sharemethod");
        String shareRule = bill.getString("sharerule");
        int precision = bill.getDynamicObject("currency").getInt("amtprecision");
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity_wait");
        int size = waitEntrys.size();
        List<BigDecimal> rateList = Lists.newArrayListWithExpectedSize(size);
        for (int j = 0; j < size; j++) {
            DynamicObject waitEntry = waitEntrys.get(j);
            int entryPrecision = waitEntry.getDynamicObject("entrycurrency_wait").getInt("amtprecision");
            BigDecimal waitAmount = waitEntry.getBigDecimal("expenseamount_wait");
            BigDecimal waitAmountCurr = waitEntry.getBigDecimal("currexpenseamount_wait");
            BigDecimal waitApproveAmount = waitEntry.getBigDecimal("expeapproveamount_wait");
            BigDecimal waitApproveAmountCurr = waitEntry.getBigDecimal("expeapprovecurramount_w");
            BigDecimal waitTaxAmount = waitEntry.getBigDecimal("taxamount_wait");
            final BigDecimal waitNoTaxAmount = waitEntry.getBigDecimal("orientryamount_wait");
            BigDecimal waitApproveTax = waitEntry.getBigDecimal("approvetax_wait");
            BigDecimal waitDeTaxAmount = waitEntry.getBigDecimal("deductibletax_wait");
            final BigDecimal waitApproveNoTaxAmount = waitEntry.getBigDecimal("price_wait");
            final BigDecimal waitApproveCurrNoTaxAmount = waitEntry.getBigDecimal("curprice_wait");
            final BigDecimal waitItemInoutAmount = waitEntry.getBigDecimal("iteminoutamount_wait");
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal amountCurr = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;
            BigDecimal noTaxAmount = BigDecimal.ZERO;
            BigDecimal approveTax = BigDecimal.ZERO;
            BigDecimal approveAmount = BigDecimal.ZERO;
            BigDecimal approveAmountCurr = BigDecimal.ZERO;
            BigDecimal deTaxAmount = BigDecimal.ZERO;
            BigDecimal approveNoTaxAmount = BigDecimal.ZERO;
            BigDecimal approveCurrNoTaxAmount = BigDecimal.ZERO;
            BigDecimal itemInoutAmount = BigDecimal.ZERO;
            // The whole wait amount counts as this share here, so nothing is scaled. The nested
            // rate check can be reached only through isAllShare. In that case it records the
            // per-row percentage for sumsharerate but leaves the amounts unscaled.
            if ("avg".equalsIgnoreCase(shareMethod) || "amount".equalsIgnoreCase(shareMethod) || isAllShare) {
                amount = waitAmount;
                amountCurr = waitAmountCurr;
                approveAmount = waitApproveAmount;
                approveAmountCurr = waitApproveAmountCurr;
                taxAmount = waitTaxAmount;
                noTaxAmount = waitNoTaxAmount;
                approveTax = waitApproveTax;
                deTaxAmount = waitDeTaxAmount;
                approveNoTaxAmount = waitApproveNoTaxAmount;
                approveCurrNoTaxAmount = waitApproveCurrNoTaxAmount;
                itemInoutAmount = waitItemInoutAmount;
                if ("rate".equalsIgnoreCase(shareMethod) && "expenseitemrule".equalsIgnoreCase(shareRule)) {
                    // Groups the rule rates by the wait row they point to. For example, two rows
                    // for one wait id at 20 and 30 sum to 50, which gives a rate of 0.50 at the
                    // bill's scale plus two. A wait row with no rule rows falls back to a rate of
                    // 1, meaning 100%.
                    Map<Long, BigDecimal> ruleEntryRateMap = ruleEntrys.stream().collect(Collectors.groupingBy(ruleEntry -> ruleEntry.getLong("sharewaitid_comrule"),
                            CollectorsUtil.summingBigDecimal(ruleEntry -> ruleEntry.getBigDecimal("sharerate_comrule"))));
                    Long expenEntryId = ErCommonUtils.getPk(waitEntry.getPkValue());
                    if (ruleEntryRateMap.get(expenEntryId) != null) {
                        shareRate = ruleEntryRateMap.get(expenEntryId).divide(BigDecimal.valueOf(100), scale + 2, RoundingMode.HALF_EVEN);
                    }else {
                        shareRate = BigDecimal.valueOf(100).divide(BigDecimal.valueOf(100), scale + 2, RoundingMode.HALF_EVEN);
                    }
                    // The percentage form, such as 50 or 100, is kept so that the largest value
                    // can become sumsharerate after the loop.
                    rateList.add(shareRate.multiply(BigDecimal.valueOf(100)));
                }
            } else if ("rate".equalsIgnoreCase(shareMethod) && "expenseitemrule".equalsIgnoreCase(shareRule)) {
                // Same per-wait-row rate as above, but here the amounts are actually scaled by it.
                // The map is rebuilt on each pass of the loop.
                Map<Long, BigDecimal> ruleEntryRateMap = ruleEntrys.stream().collect(Collectors.groupingBy(ruleEntry -> ruleEntry.getLong("sharewaitid_comrule"),
                            CollectorsUtil.summingBigDecimal(ruleEntry -> ruleEntry.getBigDecimal("sharerate_comrule"))));
                Long expenEntryId = ErCommonUtils.getPk(waitEntry.getPkValue());
                if (ruleEntryRateMap.get(expenEntryId) != null) {
                    shareRate = ruleEntryRateMap.get(expenEntryId).divide(BigDecimal.valueOf(100), scale + 2, RoundingMode.HALF_EVEN);
                }else {
                    shareRate = BigDecimal.valueOf(100).divide(BigDecimal.valueOf(100), scale + 2, RoundingMode.HALF_EVEN);
                }
                rateList.add(shareRate.multiply(BigDecimal.valueOf(100)));
                // Entry-currency figures round to the wait row's currency precision, and the local
                // (curr) figures round to the bill currency precision. For example, 1000.00 ×
                // 0.5000 = 500.000000, which rounds to 500.00 at precision 2. The no-tax figures
                // are not scaled here; they are derived further below.
                amount = waitAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                itemInoutAmount = waitItemInoutAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
            } else {
                // Every wait row is scaled by the same bill-level rate. For example, with
                // sumsharerate 80, a wait amount of 1000.00 gives 800.00 for this share.
                amount = waitAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                itemInoutAmount = waitItemInoutAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
            }
            waitEntry.set("this_e_applyamount", amount);
            waitEntry.set("this_e_currapplyamount", amountCurr);
            waitEntry.set("this_e_approveamount", approveAmount);
            waitEntry.set("this_e_approvecurramount", approveAmountCurr);
            waitEntry.set("this_e_tax", taxAmount);
            waitEntry.set("this_e_approvetax", approveTax);
            // The deductible tax for this share is stored under this_e_apporvetax, the field name
            // as it stands, and handlDoneEntry reads it back from there.
            waitEntry.set("this_e_apporvetax", deTaxAmount);
            waitEntry.set("this_e_iteminoutamount", itemInoutAmount);
            // When the amounts were copied in full, the stored no-tax figures are copied too.
            // Otherwise they are derived from the scaled amounts, so that they stay consistent
            // with the scaled tax.
            if ("avg".equalsIgnoreCase(shareMethod) || "amount".equalsIgnoreCase(shareMethod) || isAllShare) {
                waitEntry.set("this_e_notax", noTaxAmount);
                waitEntry.set("this_e_approvenotax", approveNoTaxAmount);
                waitEntry.set("this_e_curprice", approveCurrNoTaxAmount);
            } else {
                waitEntry.set("this_e_notax", amount.subtract(taxAmount));
                BigDecimal price;
                // Formula type "1" subtracts the deductible tax; any other value subtracts the
                // approved tax. For example, with an approved amount of 500, a deductible tax of
                // 30 and an approved tax of 50, type "1" gives 470 and any other type gives 450.
                if (StringUtils.equals(approveTaxFormulaType, "1")) {
                    price = approveAmount.subtract(deTaxAmount);
                } else {
                    price = approveAmount.subtract(approveTax);
                }
                waitEntry.set("this_e_approvenotax", price);
                BigDecimal waitChangeRate = waitEntry.getBigDecimal("exchangerate_wait");
                // A missing quote type defaults to "0" here, while the amount branch of
                // handlDoneEntry defaults a blank one to "1".
                final String detailQuoteType =
                        ObjectUtils.defaultIfNull(waitEntry.getString("expquotetype_wait"), "0");
                // Converts the approved no-tax amount into the bill currency through the wait
                // row's exchange rate and quote type, rounded to the bill currency precision.
                BigDecimal curprice= AmountUtils.getCurrencyAmount(price, waitChangeRate, precision, detailQuoteType);
                waitEntry.set("this_e_curprice", curprice);
            }
        }
        // For the rate method with the expense-item rule, sumsharerate is overwritten with the
        // largest per-row percentage, not the sum. For example, rows at 50 and 100 leave 100.
        if ("rate".equalsIgnoreCase(shareMethod) && "expenseitemrule".equalsIgnoreCase(shareRule) && !rateList.isEmpty()) {
            BigDecimal maxRate = Collections.max(rateList);
            bill.set("sumsharerate", maxRate);
        }

    }


    /**
     * handle completable property data
     *
     * @param shareBill          share bill
     * @param approveTaxFormulaType     system param,Provides the basis for handling tax calculations when bills are completed
     * @param waitEntry          wait entry data
     * @param waitEntryProps     wait entry property
     * @param ruleEntrys         rule entry data
     * @param ruleEntryProps     rule entry property
     * @param doneEntrys         complete data entity
     * @param doneEntryProps     complete data entity property
     */
    private static void handlDoneEntry(DynamicObject shareBill, String approveTaxFormulaType, DynamicObject waitEntry, DataEntityPropertyCollection waitEntryProps, DynamicObjectCollection ruleEntrys, DataEntityPropertyCollection ruleEntryProps, DynamicObjectCollection doneEntrys, DataEntityPropertyCollection doneEntryProps) {
        // Creates one completed row for each row in ruleEntrys, all linked to this single wait
        // row. The rows are computed so that they add up exactly to the wait row's this_e_*
        // figures.
        int precision = AmountUtils.getCurrencyPrecision(shareBill, "currency");
        Object shareRule = shareBill.get("sharerule");
        Object shareMethod = shareBill.get("sharemethod");
        // The tax share way defaults to "1" when the bill has no such property. Only the value "2"
        // matters below: in the amount method it stops tax from being recomputed from the tax
        // rate.
        String taxshareway = "1";
        if (shareBill.containsProperty("taxshareway")) {
            taxshareway = shareBill.getString("taxshareway");
        }
        // rule entry record number
        int ruleEntrySize = ruleEntrys.size();
        // The rule-row count is the divisor for the avg method. With zero rule rows the loop does
        // not run, so no division takes place.
        BigDecimal shareNum = new BigDecimal(ruleEntrySize);
        // wait share amount
        int entryPrecision = waitEntry.getDynamicObject("entrycurrency_wait").getInt("amtprecision");
        BigDecimal waitAmount = waitEntry.getBigDecimal("expenseamount_wait");
        BigDecimal waitAmountCurr = waitEntry.getBigDecimal("currexpenseamount_wait");
        BigDecimal waitApproveAmount = waitEntry.getBigDecimal("expeapproveamount_wait");
        BigDecimal waitApproveAmountCurr = waitEntry.getBigDecimal("expeapprovecurramount_w");
        BigDecimal waitTaxAmount = waitEntry.getBigDecimal("taxamount_wait");
        BigDecimal waitApproveTax = waitEntry.getBigDecimal("approvetax_wait");
        BigDecimal waitDeTaxAmount = waitEntry.getBigDecimal("deductibletax_wait");
        BigDecimal waitItemInOutAmount = waitEntry.getBigDecimal("iteminoutamount_wait");
        BigDecimal waitCurprice = waitEntry.getBigDecimal("curprice_wait");
        // this amount
        BigDecimal this_waitAmount = waitEntry.getBigDecimal("this_e_applyamount");
        BigDecimal this_balanceWaitAmount = this_waitAmount;
        BigDecimal this_waitAmountCurr = waitEntry.getBigDecimal("this_e_currapplyamount");
        BigDecimal this_balanceWaitAmountCurr = this_waitAmountCurr;
        BigDecimal this_waitApproveAmount = waitEntry.getBigDecimal("this_e_approveamount");
        BigDecimal this_balanceWaitApproveAmount = this_waitApproveAmount;
        BigDecimal this_waitApproveAmountCurr = waitEntry.getBigDecimal("this_e_approvecurramount");
        BigDecimal this_balanceWaitApproveAmountCurr = this_waitApproveAmountCurr;
        BigDecimal this_waitTaxAmount = waitEntry.getBigDecimal("this_e_tax");
        BigDecimal this_balanceWaitTaxAmount = this_waitTaxAmount;
        BigDecimal this_waitApproveTax = waitEntry.getBigDecimal("this_e_approvetax");
        BigDecimal this_balanceWaitApproveTax = this_waitApproveTax;
        BigDecimal this_waitDeTaxAmount = waitEntry.getBigDecimal("this_e_apporvetax");
        BigDecimal this_balanceWaitDeTaxAmount = this_waitDeTaxAmount;
        BigDecimal this_waitItemInOutAmount = waitEntry.getBigDecimal("this_e_iteminoutamount");
        BigDecimal this_balanceWaitItemInOutAmount = this_waitItemInOutAmount;
        BigDecimal this_waitCurprice = waitEntry.getBigDecimal("this_e_curprice");
        BigDecimal this_balanceWaitCurprice = this_waitCurprice;
        // loop complete data per waitEntry
        for (int i = 0; i < ruleEntrys.size(); i++) {
            DynamicObject ruleEntry = ruleEntrys.get(i);
            DynamicObject doneEntry = doneEntrys.addNew();
            // record share rule property name
            List<String> currentRuleProps = new ArrayList<>();
            // rule mapping complete data to make up the completed data
            ruleEntryProps.forEach(ruleEntryProp -> {
                String ruleEntryPropName = ruleEntryProp.getName();
                doneEntryProps.forEach(doneEntryProp -> {
                    String doneEntryPropName = doneEntryProp.getName();
                    if ((ruleEntryPropName.contains("comrule") || ruleEntryPropName.contains(shareRule.toString()) || ruleEntryPropName.contains("entrycostdept_orgrule")
                            || ruleEntryPropName.contains("entrycostcompany_orgrule") || ruleEntryPropName.contains("entryexpenseitem"))
                            && ruleEntryPropName.contains(doneEntryPropName) && !ruleEntryPropName.contains("id")
                            && !doneEntryPropName.equalsIgnoreCase("seq") && !doneEntryPropName.equalsIgnoreCase("id") && ruleEntry.get(ruleEntryPropName) != null) {
                        doneEntry.set(doneEntryPropName, ruleEntry.get(ruleEntryPropName));
                        currentRuleProps.add(doneEntryPropName);
                    }
                });
            });
            // wait data mapping complete data
            waitEntryProps.forEach(waitEntryProp -> {
                String waitEntryPropName = waitEntryProp.getName();
                doneEntryProps.forEach(doneEntryProp -> {
                    String doneEntryPropName = doneEntryProp.getName();
                    if (!currentRuleProps.contains(doneEntryPropName) && waitEntryPropName.contains(doneEntryPropName)
                            && !waitEntryPropName.contains("id") && !doneEntryPropName.equalsIgnoreCase("seq") && !doneEntryPropName.equalsIgnoreCase("id")) {
                        doneEntry.set(doneEntryPropName, waitEntry.get(waitEntryPropName));
                    }
                });
            });
            // map expense item or can use common
            if (StringUtils.equals("expenseitemrule", String.valueOf(shareRule))) {
                if (((Long) waitEntry.getPkValue()).compareTo(Long.valueOf(ruleEntry.getLong("sharewaitid_comrule"))) == 0) {
                    doneEntry.set("expenseitem", ruleEntry.get("entryexpenseitem"));
                    doneEntry.set("entrycostcompany", ruleEntry.get("entrycostcompany_orgrule"));
                    doneEntry.set("entrycostdept", ruleEntry.get("entrycostdept_orgrule"));
                } else {
                    doneEntry.set("expenseitem", waitEntry.get("expenseitem_wait"));
                    doneEntry.set("entrycostcompany", waitEntry.get("entrycostcompany_wait"));
                    doneEntry.set("entrycostdept", waitEntry.get("entrycostdept_wait"));
                }
            }
            // The rule row's cost center takes priority, and the wait row's cost center is used
            // only when the rule row has none.
            doneEntry.set("sdstd_entrycostcenter", ruleEntry.get("std_entrycostcenter_crule") != null ? ruleEntry.get("std_entrycostcenter_crule")
                    : waitEntry.get("std_entrycostcenter_wait"));
            // Links the completed row to its source wait row through the id that buildDoneEntry
            // ensured is set.
            doneEntry.set("lkwaitentryid", waitEntry.getPkValue());
            doneEntry.set("remark", null);
            // Handle completed amounts
            BigDecimal deTaxAmount = BigDecimal.ZERO;
            BigDecimal itemInOutAmount =
                    BigDecimal.ZERO;
            BigDecimal curprice =
                    BigDecimal.ZERO;
            BigDecimal amount;
            BigDecimal amountCurr;
            BigDecimal approveAmount;
            BigDecimal approveAmountCurr;
            BigDecimal taxAmount;
            BigDecimal approveTax;
            // The avg method divides the full wait amounts by the number of rule rows. For
            // example, 100.00 over 3 rows gives 33.33 per row, and the last row is later replaced
            // by the balance.
            if ("avg".equalsIgnoreCase(shareMethod.toString())) {
                amount = waitAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                amountCurr = waitAmountCurr.divide(shareNum, precision, RoundingMode.HALF_UP);
                approveAmount = waitApproveAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                approveAmountCurr = waitApproveAmountCurr.divide(shareNum, precision, RoundingMode.HALF_UP);
                taxAmount = waitTaxAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                approveTax = waitApproveTax.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                deTaxAmount = waitDeTaxAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                itemInOutAmount = waitItemInOutAmount.divide(shareNum, entryPrecision, RoundingMode.HALF_UP);
                curprice = waitCurprice.divide(shareNum, precision, RoundingMode.HALF_UP);
            } else if ("rate".equalsIgnoreCase(shareMethod.toString())) {
                // Uses the sharerate copied from the rule row by the mapping above. For example,
                // 25.00 at scale 2 becomes 0.2500, so a wait amount of 400.00 gives 100.00.
                int scale = doneEntry.getBigDecimal("sharerate").scale();
                BigDecimal shareRate =
                        doneEntry.getBigDecimal("sharerate").divide(BigDecimal.valueOf(100), scale + 2, RoundingMode.HALF_EVEN);
                amount = waitAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                amountCurr = waitAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                approveAmount = waitApproveAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                approveAmountCurr = waitApproveAmountCurr.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
                taxAmount = waitTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                approveTax = waitApproveTax.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                deTaxAmount = waitDeTaxAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                itemInOutAmount = waitItemInOutAmount.multiply(shareRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                curprice = waitCurprice.multiply(shareRate).setScale(precision, RoundingMode.HALF_UP);
            } else {
                // The amount method takes the rule row's share amount and approved share amount
                // directly. Their local-currency values come from the wait row's exchange rate,
                // with a blank quote type treated as "1".
                BigDecimal waitExchangedRate = waitEntry.getBigDecimal("exchangerate_wait");
                String waitQuoteType = waitEntry.getString("expquotetype_wait");
                if (waitQuoteType == null || StringUtils.isBlank(waitQuoteType))
                    waitQuoteType = "1";
                amount = ruleEntry.getBigDecimal("shareamount_comrule").setScale(entryPrecision,
                        RoundingMode.HALF_UP);
                amountCurr = AmountUtils.getCurrencyAmount(amount, waitExchangedRate, precision, waitQuoteType);
                approveAmount = ruleEntry.getBigDecimal("shareappamount_comrule").setScale(
                        entryPrecision, RoundingMode.HALF_UP);
                approveAmountCurr = AmountUtils.getCurrencyAmount(approveAmount, waitExchangedRate, precision,
                        waitQuoteType);
                BigDecimal waitTaxRate = waitEntry.getBigDecimal("taxrate_wait");
                // Tax is extracted from a tax-inclusive amount as amount × r / (1 + r). For
                // example, 113.00 at a 13% rate gives r = 0.130000 at entry precision 2, so 113.00
                // × 0.13 / 1.13 = 13.00.
                if (waitTaxRate.compareTo(BigDecimal.ZERO) != 0 && !"2".equals(taxshareway)) {
                    waitTaxRate = waitTaxRate.divide(BigDecimal.valueOf(100), entryPrecision + 4, RoundingMode.HALF_UP);
                    taxAmount = amount.multiply(waitTaxRate)
                            .divide(BigDecimal.ONE.add(waitTaxRate), entryPrecision + 4, RoundingMode.HALF_UP)
                            .setScale(entryPrecision, RoundingMode.HALF_UP);
                    approveTax = approveAmount.multiply(waitTaxRate)
                            .divide(BigDecimal.ONE.add(waitTaxRate), entryPrecision + 4, RoundingMode.HALF_UP)
                            .setScale(entryPrecision, RoundingMode.HALF_UP);
                    DynamicObject company = shareBill.getDynamicObject("company");
                    Long companyId = null;
                    if (company != null) 
                        companyId = (Long) company.getPkValue();
                    // Deductible tax is set only when the wait row is marked offset. The company
                    // parameter then decides whether it equals the approved tax or the plain tax.
                    Boolean waitoffset = waitEntry.getBoolean("offset_wait");
                    if (waitoffset) {
                        if (SystemParamterUtil.isAmountToDeductibletax(companyId)) 
                            deTaxAmount = approveTax;
                        else 
                            deTaxAmount = taxAmount;
                    }
                    // Formula "1" computes the transfer-out amount as tax minus deductible tax;
                    // any other setting uses approved tax minus deductible tax.
                    String formulaType = ErStdConfig.get("transferouttax.formula");
                    if (StringUtils.equalsIgnoreCase(formulaType, "1")) {
                        itemInOutAmount = taxAmount.subtract(deTaxAmount);
                    } else {
                        itemInOutAmount = approveTax.subtract(deTaxAmount);
                    }
                } else {
                    // Without a tax rate, or when taxshareway is "2", each tax figure is prorated
                    // by the row's share of the wait amount. A zero wait amount gives a zero
                    // ratio, so no division by zero occurs. For example, 40 of 100 gives 0.400000,
                    // and a tax of 13.00 becomes 5.20. The approved ratio is used for the approved
                    // tax, the deductible tax and the item in/out amount.
                    waitTaxRate = waitAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                            : amount.divide(waitAmount, entryPrecision + 4, RoundingMode.HALF_UP);
                    BigDecimal waitApproveTaxRate = waitApproveAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                            : approveAmount.divide(waitApproveAmount, entryPrecision + 4, RoundingMode.HALF_UP);
                    taxAmount = waitTaxAmount.multiply(waitTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    approveTax = waitApproveTax.multiply(waitApproveTaxRate).setScale(entryPrecision, RoundingMode.HALF_UP);
                    deTaxAmount = waitDeTaxAmount.multiply(waitApproveTaxRate)
                            .setScale(entryPrecision, RoundingMode.HALF_UP);
                    itemInOutAmount = waitItemInOutAmount.multiply(waitApproveTaxRate)
                            .setScale(entryPrecision, RoundingMode.HALF_UP);
                }
            }
            // The last row ignores its computed figures and takes the remaining balances. This
            // absorbs every rounding difference, so the rows sum exactly to the this_e_* totals.
            if (i == ruleEntrys.size() - 1) {
                amount = this_balanceWaitAmount;
                amountCurr = this_balanceWaitAmountCurr;
                approveAmount = this_balanceWaitApproveAmount;
                approveAmountCurr = this_balanceWaitApproveAmountCurr;
                taxAmount = this_balanceWaitTaxAmount;
                approveTax = this_balanceWaitApproveTax;
                deTaxAmount = this_balanceWaitDeTaxAmount;
                itemInOutAmount = this_balanceWaitItemInOutAmount;
                curprice = this_balanceWaitCurprice;
            }
            // Each balance is reduced after the last-row override, so after the final row every
            // balance reaches zero.
            this_balanceWaitAmount = this_balanceWaitAmount.subtract(amount);
            this_balanceWaitAmountCurr = this_balanceWaitAmountCurr.subtract(amountCurr);
            this_balanceWaitApproveAmount = this_balanceWaitApproveAmount.subtract(approveAmount);
            this_balanceWaitApproveAmountCurr = this_balanceWaitApproveAmountCurr.subtract(approveAmountCurr);
            this_balanceWaitTaxAmount = this_balanceWaitTaxAmount.subtract(taxAmount);
            this_balanceWaitApproveTax = this_balanceWaitApproveTax.subtract(approveTax);
            this_balanceWaitDeTaxAmount = this_balanceWaitDeTaxAmount.subtract(deTaxAmount);
            this_balanceWaitItemInOutAmount = this_balanceWaitItemInOutAmount.subtract(itemInOutAmount);
            this_balanceWaitCurprice = this_balanceWaitCurprice.subtract(curprice);
            doneEntry.set("expenseamount", amount);
            doneEntry.set("currexpenseamount", amountCurr);
            doneEntry.set("expeapproveamount", approveAmount);
            doneEntry.set("expeapprovecurramount", approveAmountCurr);
            doneEntry.set("taxamount", taxAmount);
            // The original amount is always derived as amount minus tax, never copied from the
            // wait row.
            doneEntry.set("orientryamount", amount.subtract(taxAmount));
            doneEntry.set("approvetax", approveTax);
            doneEntry.set("deductibletax", deTaxAmount);
            BigDecimal price;
            // Uses the same formula-type choice as in handThisShareAmount: type "1" subtracts the
            // deductible tax, any other type subtracts the approved tax.
            if (StringUtils.equals(approveTaxFormulaType, "1")) {
                price = approveAmount.subtract(deTaxAmount);
            } else {
                price = approveAmount.subtract(approveTax);
            }
            doneEntry.set("price", price);
            doneEntry.set("iteminoutamount", itemInOutAmount);
            // In the amount method, curprice is still zero when the balances are first reduced
            // above. This second subtraction is what actually lowers the curprice balance.
            // Non-last rows convert price through the completed row's own exchange rate. The last
            // row keeps the remaining balance, which brings the balance to zero.
            if ("amount".equalsIgnoreCase(shareMethod.toString())) {
                if (i < ruleEntrys.size() - 1) {
                    BigDecimal changeRate = doneEntry.getBigDecimal("exchangerate");
                    final String detailQuoteType =
                            ObjectUtils.defaultIfNull(doneEntry.getString("expquotetype"), "0");
                    curprice = AmountUtils.getCurrencyAmount(price, changeRate, precision, detailQuoteType);
                }
                this_balanceWaitCurprice = this_balanceWaitCurprice.subtract(curprice);
            }
            doneEntry.set("curprice", curprice);
            // The happen date follows the entry month only when the completed row received one
            // from the mapping.
            if (doneEntry.getDate("entrymonth") != null) 
                doneEntry.set("happendate", doneEntry.getDate("entrymonth"));

        }
    }

    /**
     * Judging whether there are pre-share billRecordData
     *
     * @param entityName pre-share bill number
     * @param billIds    pre-share bill ids
     * @return expense share bill exists:true ; no exits:false
     */
    public static boolean checkHasBeforeShareBill(String entityName, Long[] billIds) {
        // share bill tableId
        Long shareBillTableId =
                EntityMetadataCache.loadTableDefine("er_expensesharebill", "er_expensesharebill").getTableId();
        // loads the link data of the source bill
        Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes = BFTrackerServiceHelper.loadBillLinkDownNodes(entityName, billIds, true);
        for (Map.Entry<Long, BFRowLinkDownNode> mapEntry : loadBillLinkDownNodes.entrySet()) {
            // every one sourceData
            BFRowLinkDownNode downNode = mapEntry.getValue();
            // target bill set
            Map<BFRowId, BFRowLinkDownNode> tNodes = downNode.getTNodes();
            // Determine whether the expense share bill is in it
            for (Map.Entry<BFRowId, BFRowLinkDownNode> targetEntry : tNodes.entrySet()) {
                Long targetTableId = targetEntry.getKey().getMainTableId();
                // Table ids are compared with equals, and the search stops at the first match
                // without examining the remaining links.
                if (targetTableId.equals(shareBillTableId)) 
                    return true;
            }
        }
        return false;
    }
}
