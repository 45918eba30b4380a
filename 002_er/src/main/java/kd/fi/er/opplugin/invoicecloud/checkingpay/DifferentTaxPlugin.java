/*
 * Before the operation's transaction, computes each bill's differenttax: the deductible tax on
 * invoices minus the tax on counted entry rows. It is set only when the configured-type invoice
 * total equals the counted actual amount. The bill's operationtype decides which invoices and rows
 * count, and a comma-separated setting lists the invoice types.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.OperateUtils;

public class DifferentTaxPlugin extends AbstractOperationServicePlugIn {
    private final static String ENTRYENTITY = "entryentity";

    private final static String INVOICEENTRY = "invoiceentry";


    /**
     * Operation types 1, 3 and 5 count every entry row, while types 2, 4 and 6 count only
     * configured invoices and service rows.
     */
    private final static String OPERATIONTYPE = "operationtype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Hands the field list, entity type and operation metadata to OperateUtils.addAllFields;
        // the loops below read invoice and entry columns.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject d : e.getDataEntities()) {
            // The setting is read inside the loop, and when it is empty the method returns at
            // once, leaving this bill and all later ones in the batch without a new differenttax.
            String paramStr = TripSyncConfigUtil.getTripsyncSettingByKey("invoice_deductibleTax_difference");
            if (StringUtils.isEmpty(paramStr)) {
                //未配置发票类型时不计算差额
                return;
            }
            // split does not trim, so a setting of "A, B" yields the type " B", and an invoice
            // typed "B" will not match.
            List<String> invoiceTypes = Arrays.asList(paramStr.split(","));
            BigDecimal differenttax = BigDecimal.ZERO;
            DynamicObjectCollection invoiceentry = d.getDynamicObjectCollection(INVOICEENTRY);
            DynamicObjectCollection entryentity = d.getDynamicObjectCollection(ENTRYENTITY);
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal offsetamount = BigDecimal.ZERO;
            BigDecimal actentryamount = BigDecimal.ZERO;
            BigDecimal taxamount = BigDecimal.ZERO;
            //按操作类型汇总配置的发票类型的价税合计及可抵扣税额
            for (DynamicObject invoice : invoiceentry) {
                if (Arrays.asList("1", "5", "3").contains(d.getString(OPERATIONTYPE))) {
                    if (invoiceTypes.contains(invoice.getString("invoicetype"))){
                        totalAmount=totalAmount.add(invoice.getBigDecimal("totalamount"));
                    }
                    // For types 1, 3 and 5, offsetamount sums over every invoice, while
                    // totalAmount sums only configured types.
                    offsetamount = offsetamount.add(invoice.getBigDecimal("offsetamount"));
                }
                if (Arrays.asList("2", "4", "6").contains(d.getString(OPERATIONTYPE))) {
                    if (invoiceTypes.contains(invoice.getString("invoicetype"))){
                        totalAmount=totalAmount.add(invoice.getBigDecimal("totalamount"));
                        offsetamount = offsetamount.add(invoice.getBigDecimal("offsetamount"));
                    }
                }
            }
            //按操作类型汇总分录的实际金额及税额
            for (DynamicObject entry : entryentity) {
                if (Arrays.asList("1", "5", "3").contains(d.getString(OPERATIONTYPE))) {
                    actentryamount = actentryamount.add(entry.getBigDecimal("actentryamount"));
                    taxamount = taxamount.add(entry.getBigDecimal("taxamount"));
                }
                if (Arrays.asList("2", "4", "6").contains(d.getString(OPERATIONTYPE))) {
                    // For types 2, 4 and 6, only rows whose serviceitem is "SERVICE" count. For
                    // any other operationtype all four sums stay zero, the totals match and
                    // differenttax is zero.
                    if("SERVICE".equals(entry.getString("serviceitem"))){
                        //服务费
                        actentryamount = actentryamount.add(entry.getBigDecimal("actentryamount"));
                        taxamount = taxamount.add(entry.getBigDecimal("taxamount"));
                    }
                }
            }
            // Example, type 1 with setting "X": an X invoice of 106 with offset 6, a Y invoice
            // with offset 3, and one entry of 106 with tax 5 give 106 = 106, so differenttax = 9 -
            // 5 = 4. Unequal totals leave it at zero.
            if (totalAmount.compareTo(actentryamount) == 0){
                //发票价税合计=实际金额
                differenttax = offsetamount.subtract(taxamount);
            }
            d.set("differenttax",differenttax);
        }
    }

    /**
     * Sums the field over the named entry collection, skipping null values; an empty collection
     * gives zero.
     */
    private BigDecimal getSumAmount(DynamicObject d, String entryName, String field) {
        return d.getDynamicObjectCollection(entryName).stream()
                .filter(m -> m.getBigDecimal(field) != null)
                .map(n -> n.getBigDecimal(field))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Same sum over a caller-supplied stream, which this call consumes.
     */
    private BigDecimal getSumAmount(Stream<DynamicObject> stream, String field) {
        return stream.filter(m -> m.getBigDecimal(field) != null)
                .map(n -> n.getBigDecimal(field))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
