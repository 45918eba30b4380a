/*
 * Deprecated invoice helper whose public methods ignore their arguments and return fixed results:
 * an empty list, an invoice built from an empty builder, or zero. No state is shared and nothing
 * is read from the raw maps.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.model.Invoice;
import kd.fi.er.business.invoicecloud.model.InvoiceItem;

/**
 * 发票工具类
 */
@Deprecated
public class InvoiceHelper {

    private static Log logger = LogFactory.getLog(InvoiceHelper.class);

    /**
     * 解析发票原始数据，当前固定返回空列表
     *
     * @param rawInvoiceLst 发票原始json Map
     * @return 空的发票列表
     */
    public static List<Invoice> convertToInvoiceLst(List<Map> rawInvoiceLst) {
        return new ArrayList<>();
    }

    /**
     * 处理没有明细的发票，当前为空实现
     *
     * @param invoiceLst 发票列表
     */
    public static void handleNoItem(List<Invoice> invoiceLst) {

    }

    /**
     * 合并多张发票，当前只返回一张空发票
     *
     * @param invoices 发票列表
     * @return 空发票
     */
    public static Invoice merge(List<Invoice> invoices) {
        Invoice.Builder builder = new Invoice.Builder();

        return builder.build();
    }

    /**
     * Returns BigDecimal.ZERO for any list and any property function; propFn is never applied.
     */
    public static BigDecimal sum(List<Invoice> invoices, Function<Invoice, BigDecimal> propFn) {
        return BigDecimal.ZERO;
    }

    private static Invoice rawToInvoice(MapWrapper rawInvoice) {
        Invoice.Builder builder = new Invoice.Builder();
        return builder.build();
    }

    private static InvoiceItem.Builder rawToInvoiceItem(Map rawInvoiceItem) {
        return new InvoiceItem.Builder();
    }
}
