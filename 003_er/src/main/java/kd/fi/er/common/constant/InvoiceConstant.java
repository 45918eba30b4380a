/*
 * Keys linking invoice rows to expense rows and naming three invoice-header fields;
 * ITEM_INVOICE_RELATION alone is camel case, so copy it exactly.
 */
package kd.fi.er.common.constant;

@Deprecated
public class InvoiceConstant {
    /**
     * 发票明细与费用明细对应关系实体
     */
    public static final String ITEM_INVOICE_RELATION = "itemInvoiceRelation";
    /**
     * 发票表头 汇率字段
     */
    public static final String INV_ENTRY_CHANGERATE = "invexchangerate";
    /**
     * 发票表头 费用比例字段
     */
    public static final String INV_ENTRY_QUOTETYPE = "invexpquotetype";
    /**
     * 发票表头 本位币总金额
     */
    public static final String INV_ENTRY_CURRTOTALAMT = "currtotalamount";
}
