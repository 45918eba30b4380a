/*
 * Recomputes tax, deductible tax and base-currency amounts for each expense row of an expense
 * bill. For each row that has an expense item, it first derives the tax rate, forcing it to zero
 * when the taxpayer is not deductible. If the row has no rate yet, it splits the tax out of the
 * amount. It then decides offset from the taxpayer flag, the item's offset flag, and either the
 * company system parameter or the linked invoices. Finally it writes price and curprice. The
 * company-level flags are read once before the loop, and the per-row steps must keep their order
 * because price reads deductibletax or approvetax written earlier in the same pass.
 */
package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 对冲发票税率信息
 */
public class OffsetAndTaxRateUtils {


    /**
     * 是否可抵扣
     * 抵扣需要根据发票信息判断
     * Set the Offset Tax and Rate
     */
    public static void setOffsetAndTaxRate(DynamicObject targetBill) {
        // company drives the system-parameter lookup below; costcompany is only passed on to
        // AmountChangeUtil.updateInOutAmount.
        DynamicObject company = targetBill.getDynamicObject("company");
        // 报销主体
        DynamicObject costcompany = targetBill.getDynamicObject("costcompany");
        // 计算组织是否配置为抵扣
        boolean configOffset = false;

        // Read once for the whole bill; when false, every row's rate is treated as zero, so no tax
        // split happens and offset stays false.
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);

        if (company != null) {
            // Without a company, configOffset stays false, so rows without linked invoices are
            // never offset.
            Long companyId = (Long) company.getPkValue();
            configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        }
        DynamicObjectCollection expenseentryentity = targetBill.getDynamicObjectCollection("expenseentryentity");
        for(DynamicObject expenseEntry : expenseentryentity) {
            DynamicObject expenseitem = expenseEntry.getDynamicObject("expenseitem");
            // Rows without an expense item are skipped entirely, leaving all their amounts
            // untouched.
            if(expenseitem == null) {
                continue;
            }
            BigDecimal expenseTaxrate = expenseitem.getBigDecimal("taxrate");
            if(!isOrgOffset) {
                expenseTaxrate = BigDecimal.ZERO;
            }
            // Converts the percentage to a fraction with four decimals, e.g. 13 becomes 0.1300.
            BigDecimal computeTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            boolean expenseOffset = expenseitem.getBoolean("offset");

            BigDecimal expeapproveAmount = (BigDecimal) expenseEntry.get("expeapproveamount");
            DynamicObject expenseCurrencyDO = expenseEntry.getDynamicObject("entrycurrency");
            // Every amount rounded in this row uses the row currency's precision, including the
            // base-currency conversion at the end.
            int precision = expenseCurrencyDO.getInt("amtprecision");

            BigDecimal exchangeRate = expenseEntry.getBigDecimal("exchangerate");

            // 计算Entry级别的价税分离信息（仅当分录尚无税率时）
            if(expenseTaxrate.compareTo(BigDecimal.ZERO) != 0
                    && (expenseEntry.getBigDecimal("taxrate") == null
                    || expenseEntry.getBigDecimal("taxrate").compareTo(BigDecimal.ZERO) == 0)) {

                // Only reached when the item rate is non-zero and the row has no rate of its own,
                // so a rate already on the row is never overwritten here.
                BigDecimal expenseAmount = expenseEntry.getBigDecimal("expenseamount");

                BigDecimal airportConstructionAmount = expenseEntry.getBigDecimal("airportconstructionfee");

                // Tax is taken from the amount less the airport construction fee: with
                // expenseamount 113, fee 0 and rate 0.13, tax = 113 × 0.13 / 1.13 = 13.00 at
                // precision 2.
                BigDecimal taxAmount = expenseAmount.subtract(airportConstructionAmount)
                        .multiply(computeTaxrate)
                        .divide(BigDecimal.ONE.add(computeTaxrate), precision, RoundingMode.HALF_EVEN);

                // Only the tax is subtracted, so any airport fee stays in the untaxed amount: 113
                // − 13.00 = 100.00.
                BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);

                expenseEntry.set("taxamount", taxAmount);
                expenseEntry.set("taxrate", expenseTaxrate);
                expenseEntry.set("orientryamount", noTaxAmount);

                // The same split is applied to the approved amount; approvetax feeds price when
                // the formula type is not "1".
                BigDecimal approveTax = expeapproveAmount.subtract(airportConstructionAmount)
                        .multiply(computeTaxrate)
                        .divide(BigDecimal.ONE.add(computeTaxrate), precision, RoundingMode.HALF_EVEN);
                expenseEntry.set("approvetax", approveTax);
            }

            // 对冲条件：组织可抵扣、费用对冲、系统参数配置
            Boolean offset = isOrgOffset && expenseOffset && configOffset;

            // 判断是否有对应发票对冲
            Long expenseId = (Long) expenseEntry.getPkValue();
            // Rows without a primary key (null or 0), and bills whose type has no invoiceentry
            // property, keep the offset decided from the system parameter.
            if(expenseId != null
                    && expenseId != 0L
                    && targetBill.getDynamicObjectType().getProperties().get("invoiceentry") != null) {
                // 对应发票 map
                Set<Long> invoiceIds = InvoiceUtils.mapInvoiceSet(targetBill, expenseId);

                // When invoices are linked, the invoice flag replaces the system parameter in the
                // rule, and one invoice marked offset_invoice is enough.
                if(!invoiceIds.isEmpty()) {
                    // 对应发票 list
                    List<DynamicObject> invoiceList = targetBill.getDynamicObjectCollection("invoiceentry")
                            .stream()
                            .filter(invoiceItem -> invoiceIds.contains(invoiceItem.getPkValue()))
                            .collect(Collectors.toList());

                    boolean isInvoiceOffset = invoiceList.stream().anyMatch(invoiceItem -> invoiceItem.getBoolean("offset_invoice"));

                    offset = isOrgOffset && expenseOffset && isInvoiceOffset;
                }
            }

            // deductibletax copies taxamount, which is either the value computed above or one
            // already on the row.
            if (offset) {
                expenseEntry.set("offset", true);
                // 可抵扣税额赋值为价税分离后的税额
                BigDecimal deductibletaxAmount = (BigDecimal) expenseEntry.get("taxamount");
                expenseEntry.set("deductibletax", deductibletaxAmount);
            } else {
                expenseEntry.set("offset", false);
                expenseEntry.set("deductibletax", BigDecimal.ZERO);
            }

            // Called after offset and deductibletax are final for this row and before price is
            // derived.
            AmountChangeUtil.updateInOutAmount(expenseEntry, costcompany, company, ChangeField.All);

            // Read inside the loop, so each row uses the value current when it is processed.
            String formulaType = ErStdConfig.getApproveTaxFormulaType();
            // 单位本位币金额 = 核准金额 - 税额
            BigDecimal price ;
            // With type "1" price deducts only deductible tax: for approved 113 and tax 13, price
            // is 100 when offset and 113 when not. Otherwise approvetax is deducted whether or not
            // the row is offset.
            if (StringUtils.equals(formulaType, "1")) {
                BigDecimal deductibleTax = expenseEntry.getBigDecimal("deductibletax");
                price = expeapproveAmount.subtract(deductibleTax);
            }
            else {
                BigDecimal approveTax = expenseEntry.getBigDecimal("approvetax");
                price = expeapproveAmount.subtract(approveTax);
            }
            //单位本位币金额
            expenseEntry.set("price", price);

            // A missing quote type counts as "0", which takes the multiply branch.
            String quoteType = ObjectUtils.defaultIfNull(expenseEntry.getString("expquotetype"), "0");

            BigDecimal curPrice;
            // Quote type "1" divides by the rate (price 70, rate 7 gives 10.00); any other value
            // multiplies (price 100, rate 0.1 gives 10.00); both are rounded HALF_UP to the row
            // currency precision.
            if (StringUtils.equals("1", quoteType)) {
                // 直接标价法
                // 10 CNY = 1USD
                // 等于10
                curPrice = price.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            }
            else {
                // 间接标价法
                // 1CNY = 0.1USD
                // 等于0.1
                curPrice = price.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            }
            // 本位币金额
            expenseEntry.set("curprice", curPrice);

        }

    }
}
