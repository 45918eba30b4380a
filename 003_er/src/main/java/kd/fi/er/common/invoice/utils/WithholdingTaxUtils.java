/*
 * Fetches tax codes and tax amounts for a bill from the taxc bdtaxr services and sums withholding
 * tax from the bill's entries into its header fields. calTaxCode and calTaxAmount each make one
 * dispatched service call, parse the returned JSON string into a list of line objects and log that
 * list. calHeadWithholdingTax reads and writes only the form's data model. Every read and write is
 * guarded by a property-existence check, so one routine serves bill layouts that lack some entries
 * or fields.
 */
package kd.fi.er.common.invoice.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;

public class WithholdingTaxUtils {
    private static final Log log = LogFactory.getLog(WithholdingTaxUtils.class);

    /**
     * Passes the entity name twice, the primary key, the entry key twice and the whole object to
     * BillTaxService.service, which works per entry line.
     */
    public static List<TaxMaterialLineVo> calTaxCode(WhDetailType whDetailType, DynamicObject dataEntity) {
        String entityName = dataEntity.getDataEntityType().getName();
        // The service result is cast to String, so any other return type throws
        // ClassCastException.
        String result = (String) DispatchServiceHelper.invokeBizService("taxc",
                "bdtaxr",
                "BillTaxService",
                "service",
                new Object[]{entityName, entityName, dataEntity.getPkValue(), whDetailType.getEntryKey(), whDetailType.getEntryKey(), dataEntity});

        List<TaxMaterialLineVo> taxMaterialLineVos = JSON.parseArray(result, TaxMaterialLineVo.class);
        log.info("【计税】税码信息:" + SerializationUtils.toJsonString(taxMaterialLineVos));
        return taxMaterialLineVos;
    }

    /**
     * Whole-bill amount calculation: only the entity name and the object are sent to
     * BillTaxLineService.wholeService.
     */
    public static List<TaxAmountMaterialLineVo> calTaxAmount(WhDetailType whDetailType, DynamicObject dataEntity) {
        String entityName = dataEntity.getDataEntityType().getName();
        String result = (String) DispatchServiceHelper.invokeBizService("taxc",
                "bdtaxr",
                "BillTaxLineService",
                "wholeService",
                new Object[]{entityName, dataEntity});

        List<TaxAmountMaterialLineVo> taxAmountLineVos = JSON.parseArray(result, TaxAmountMaterialLineVo.class);
        log.info("【计税】税额信息:" + SerializationUtils.toJsonString(taxAmountLineVos));
        return taxAmountLineVos;
    }

    /**
     * 计算费用分录和发票分录的代扣代缴税额合计
     */
    public static void calHeadWithholdingTax(IFormView view) {
        // 总单据
        BigDecimal totalCurWithholdingTax_exp = BigDecimal.ZERO; // 代扣代缴税额(本位币)
        // All four totals start at zero, so a missing entry or field still writes zero to the
        // header rather than leaving an old value.
        BigDecimal totalWithholdingTax_exp = BigDecimal.ZERO; // 代扣代缴税额
        BigDecimal totalCurWithholdingTax_inv = BigDecimal.ZERO; // 代扣代缴税额(本位币)
        BigDecimal totalWithholdingTax_inv = BigDecimal.ZERO; // 代扣代缴税额
        IDataModel model = view.getModel();
        // 费用分录
        if (model.getProperty("expenseentryentity") != null) {
            DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
            // The field check comes before summing because an entry type without the property has
            // nothing to read; the total then stays zero.
            if (expenseEntry.getDynamicObjectType().getProperty("withholdingtaxamount") != null) { // 代扣代缴税额
                totalWithholdingTax_exp = getEntryAmount(expenseEntry, "withholdingtaxamount");
            }
            if (expenseEntry.getDynamicObjectType().getProperty("curwithholdingtaxamount") != null) { // 代扣代缴税额（本位币）
                totalCurWithholdingTax_exp = getEntryAmount(expenseEntry, "curwithholdingtaxamount");
            }
        }
        // 发票
        if (model.getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            if (invoiceEntry.getDynamicObjectType().getProperty("invwithholdingtax") != null) { // 代扣代缴税额
                totalWithholdingTax_inv = getEntryAmount(invoiceEntry, "invwithholdingtax");
            }
            if (invoiceEntry.getDynamicObjectType().getProperty("invcurwithholdingtax") != null) { // 代扣代缴税额（本位币）
                totalCurWithholdingTax_inv = getEntryAmount(invoiceEntry, "invcurwithholdingtax");
            }
        }
        // Expense totals go to totalwhtaxamount and totalcurwhtaxamount and invoice totals to the
        // two totalinv fields, e.g. expense rows of 10.00 and 5.50 give totalwhtaxamount 15.50.
        if (model.getProperty("totalwhtaxamount") != null) {
            model.setValue("totalwhtaxamount",totalWithholdingTax_exp);
        }
        if (model.getProperty("totalcurwhtaxamount") != null) {
            model.setValue("totalcurwhtaxamount",totalCurWithholdingTax_exp);
        }
        if (model.getProperty("totalinvwhtaxamount") != null) {
            model.setValue("totalinvwhtaxamount",totalWithholdingTax_inv);
        }
        if (model.getProperty("totalcurinvwhtaxamount") != null) {
            model.setValue("totalcurinvwhtaxamount",totalCurWithholdingTax_inv);
        }
    }

    /**
     * Adds the named BigDecimal field over every row; a null or empty collection returns zero
     * without touching the stream.
     */
    private static BigDecimal getEntryAmount(DynamicObjectCollection entrys, String amountPropName) {
        if (entrys == null || entrys.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // With one row reduce returns that row's value itself; with three rows of 1, 2 and 3 it
        // returns 6.
        return entrys.stream().map(v -> v.getBigDecimal(amountPropName))
                .reduce((b1, b2) -> b1.add(b2)).orElse(BigDecimal.ZERO);
    }
}
