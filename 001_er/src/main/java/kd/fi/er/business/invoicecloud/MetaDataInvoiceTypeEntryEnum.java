/*
 * Maps bill forms to the place their invoice-type field lives: the bill id, the chain of entry
 * keys from outer to inner, and the field key. getInvoiceTypeNode returns every constant for one
 * bill id in declaration order, so a single bill can yield several nodes, one per entry holding
 * the field. The private helpers build the entry paths shared by many constants, and each call
 * returns a new array. Constants with a zero-length path refer to a field that sits in no entry,
 * as on the rule tables and the invoice query form.
 */
package kd.fi.er.business.invoicecloud;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票类型字段所在的单据及分录节点
 *
 */
public enum MetaDataInvoiceTypeEntryEnum {
    /**
     * 差旅报销单 - 行程费用明细
     * tripentry.entryentity
     * invoiceTypeItem
     */
    TRIPREIMBURSEBILL_ENTRYENTITY("er_tripreimbursebill", getTripEntryEntity(), "invoicetypeitem"),

    /**
     * 差旅报销单 - 关联发票分录
     * invoiceEntry
     * invoiceType
     */
    TRIPREIMBURSEBILL_INVOICEENTRY("er_tripreimbursebill", getInvoiceEntry(), "invoicetype"),

    /**
     * 差旅报销单 - 费用分摊明细分录
     * shareDetailEntry
     * sdInvoiceTypeItem
     */
    TRIPREIMBURSEBILL_SHAREDETAILENTRY("er_tripreimbursebill", getShareDetailEntry(), "sdinvoicetypeitem"),

    /**
     * 差旅报销单(新) - 行程项目费用明细
     * tripentry.entryentity
     * invoiceType
     */
    NEWTRIPREIMBURSEBILL_ENTRYENTITY("er_tripreimbill_grid", getTripEntryEntity(), "invoicetype"),

    /**
     * 差旅报销单(新) - 发票明细
     * invoiceentry
     * invoiceType
     */
    NEWTRIPREIMBURSEBILL_INVOICEENTRY("er_tripreimbill_grid", getInvoiceEntry(), "invoicetype"),

    /**
     * 差旅报销单(新) - 费用分摊明细分录
     * sharedetailentry
     * sdInvoiceTypeItem
     */
    NEWTRIPREIMBURSEBILL_SHAREDETAILENTRY("er_tripreimbill_grid", getShareDetailEntry(), "sdinvoicetypeitem"),

    /**
     * 费用报销单 - 费用明细
     * expenseEntryEntity
     * invoiceTypeItem
     */
    DAILYREIMBURSEBILL_EXPENSEENTRY("er_dailyreimbursebill", getExpenseEntry(), "invoicetypeitem"),

    /**
     * 费用报销单 - 关联发票明细
     * invoiceEntry
     * invoiceType
     */
    DAILYREIMBURSEBILL_INVOICEENTRY("er_dailyreimbursebill", getInvoiceEntry(), "invoicetype"),

    /**
     * 费用报销单 - 费用分摊明细
     * shareDetailEntry
     * sdInvoiceTypeItem
     */
    DAILYREIMBURSEBILL_SHAREDETAILENTRY("er_dailyreimbursebill", getShareDetailEntry(), "sdinvoicetypeitem"),

    /**
     * 对公报销单 - 费用明细
     * expenseEntryEntity - invoiceTypeItem
     */
    PUBLICREIMBURSEBILL_EXPENSEENTRY("er_publicreimbursebill", getExpenseEntry(), "invoicetypeitem"),

    /**
     * 对公报销单 - 关联发票明细
     * invoiceEntry - invoiceType
     */
    PUBLICREIMBURSEBILL_INVOICEENTRY("er_publicreimbursebill", getInvoiceEntry(), "invoicetype"),

    /**
     * 对公报销单 - 费用分摊明细
     * shareDetailEntry - sdInvoiceTypeItem
     */
    PUBLICREIMBURSEBILL_SHAREDETAILENTRY("er_publicreimbursebill", getShareDetailEntry(), "sdinvoicetypeitem"),

    /**
     * 付款申请单 - 关联发票明细
     * invoiceEntry - invoiceType
     */
    CHECKINGPAYBILL_INVOICEENTRY("er_checkingpaybill", getInvoiceEntry(), "invoicetype"),

    /**
     * 费用分摊单 - 待摊费用
     * expenseEntryEntity_wait - invoiceTypeItem_wait
     */
    EXPENSESHAREBILL_WAITEXPENSEENTRY("er_expensesharebill", getWaitExpenseEntry(), "invoicetypeitem_wait"),

    /**
     * 费用分摊单 - 费用明细
     * expenseEntryEntity - invoiceTypeItem
     */
    EXPENSESHAREBILL_EXPENSEENTRY("er_expensesharebill", getExpenseEntry(), "invoicetypeitem"),

    /**
     * 费用池 - 费用明细
     * invoiceEntry - invoiceType
     */
    EXPENSEPOOL_EXPENSEENTRY("er_expense_recordbill", getInvoiceEntry(), "invoicetype"),

    /**
     * 出差池 - 费用明细
     * invoiceEntry - invoiceType
     */
    TRIPPOOL_EXPENSEENTRY("er_trip_recordbill", getInvoiceEntry(), "invoicetype"),

    /**
     * 预算分摊明细视图 - 费用明细
     * expenseEntryEntity - sdInvoiceTypeItem
     */
    SHAREDETAILVIEW_EXPENSEENTRY("er_sharedetailview", getExpenseEntry(), "sdinvoicetypeitem"),

    /**
     * 预算分摊明细视图 - 待摊费用明细
     * expenseEntryEntity_wait - invoiceTypeItem_wait
     */
    SHAREDETAILVIEW_EXPENSEENTRY_WAIT("er_sharedetailview", getWaitExpenseEntry(), "invoicetypeitem_wait"),

    /**
     * 发票合并规则
     * 不带单据体的单据体节点配置（entries为空数组）
     * er_invoicemergerule - invoiceType
     */
    INVOICEMERGERULE("er_invoicemergerule", new String[]{}, "invoicetype"),

    /**
     * 费用类型与发票类型关系表
     * 不带单据体的单据体节点配置（entries为空数组）
     * er_rel_expense_ratetype - inv_invoicetype
     */
    EXPENSE_RATETYPE("er_rel_expense_ratetype", new String[]{}, "inv_invoicetype"),

    /**
     * 出差行程费用类型与发票类型关系表
     * 不带单据体的单据体节点配置（entries为空数组）
     * er_rel_tripitem_ratetype - inv_invoicetype
     */
    TRIPITEM_RATETYPE("er_rel_tripitem_ratetype", new String[]{}, "inv_invoicetype"),

    /**
     * 发票详情查询 - 发票类型列
     * er_invoiceinfo_query - invoiceType
     */
    INVOICEINFO_QUERY_COLUMN("er_invoiceinfo_query", new String[]{}, "invoicetype"),

    /**
     * 发票详情查询 - 发票筛选
     * er_invoiceinfo_query - custominvoicetype
     */
    INVOICEINFO_QUERY_COMMON_FILTER("er_invoiceinfo_query", new String[]{}, "custominvoicetype"),

    /**
     * 发票详情查询 - 高级筛选
     * er_invoiceinfo_query - custominvoicetype
     */
    INVOICEINFO_QUERY_SCHEME_FILTER("er_invoiceinfo_query", new String[]{}, "custominvoicetype"),

    /**
     * 费用报销单(共享已关联) - 费用明细
     */
    DAILYREIMBURSEBIL_SSC_EXPENSEENTRY("er_dailyreimbursebil_ssc", getExpenseEntry(), "invoicetypeitem"),

    /**
     * 费用报销单(共享已关联) - 关联发票明细
     */
    DAILYREIMBURSEBIL_SSC_INVOICEENTRY("er_dailyreimbursebil_ssc", getInvoiceEntry(), "invoicetype"),

    /**
     * 费用报销单(共享已关联) - 费用分摊明细
     */
    DAILYREIMBURSEBIL_SSC_SHAREDETAILENTRY("er_dailyreimbursebil_ssc", getShareDetailEntry(), "sdinvoicetypeitem"),

    /**
     * 对公报销单(共享已关联) - 费用明细
     */
    PUBLICREIMBURSE_SSC_EXPENSEENTRY("er_publicreimburse_ssc", getExpenseEntry(), "invoicetypeitem"),

    /**
     * 对公报销单(共享已关联) - 关联发票明细
     */
    PUBLICREIMBURSE_SSC_INVOICEENTRY("er_publicreimburse_ssc", getInvoiceEntry(), "invoicetype"),

    /**
     * 对公报销单(共享已关联) - 费用分摊明细
     */
    PUBLICREIMBURSE_SSC_SHAREDETAILENTRY("er_publicreimburse_ssc", getShareDetailEntry(), "sdinvoicetypeitem"),

    /**
     * 差旅报销单(共享已关联) - 行程项目明细
     */
    TRIPREIMBURSEBILL_SSC_ENTRYENTITY("er_tripreimbursebill_ssc", getTripEntryEntity(), "invoicetypeitem"),

    /**
     * 差旅报销单(共享已关联) - 关联发票明细
     */
    TRIPREIMBURSEBILL_SSC_INVOICEENTRY("er_tripreimbursebill_ssc", getInvoiceEntry(), "invoicetype"),

    /**
     * 差旅报销单(共享已关联) - 费用分摊明细
     */
    TRIPREIMBURSEBILL_SSC_SHAREDETAILENTRY("er_tripreimbursebill_ssc", getShareDetailEntry(), "sdinvoicetypeitem"),

    /**
     * 差旅报销单(卡片表格) - 行程项目费用明细
     * tripentry.entryentity
     * invoiceTypeItem
     */
    TRIPREIMBURSEBILL_CARDGRID_ENTRYENTITY("er_tripreimburse_cardgrid", getTripEntryEntity(), "invoicetypeitem"),

    /**
     * 差旅报销单(卡片表格) - 关联发票明细
     * invoiceEntry
     * invoiceType
     */
    TRIPREIMBURSEBILL_CARDGRID_INVOICEENTRY("er_tripreimburse_cardgrid", getInvoiceEntry(), "invoicetype"),

    /**
     * 收款单 - 关联发票明细
     * invoiceEntry
     * invoiceType
     */
    CHECKINGBILL_INVOICEENTRY("er_checkingbill", getInvoiceEntry(), "invoicetype");

    /**
     * 单据标识
     */
    private String billName;

    /**
     * 单据体标识，多级时按层级排列
     */
    private String[] entries;

    /**
     * 发票类型字段名称
     */
    private String fieldName;

    /**
     * Values are stored as given with no checks; the order of entries matters, since each key
     * names an entry inside the one before it.
     */
    MetaDataInvoiceTypeEntryEnum(String billName, String[] entries, String fieldName) {
        this.billName = billName;
        this.entries = entries;
        this.fieldName = fieldName;
    }

    /**
     * This is the only two-level path: the field sits in entryentity, which is nested in
     * tripentry; it is used with invoicetypeitem on the trip bills and with invoicetype on
     * er_tripreimbill_grid.
     */
    private static String[] getTripEntryEntity() {
        return new String[]{"tripentry", "entryentity"};
    }

    /**
     * The expense entry does not fix the field key: most bills pair it with invoicetypeitem, but
     * er_sharedetailview pairs it with sdinvoicetypeitem.
     */
    private static String[] getExpenseEntry() {
        return new String[]{"expenseentryentity"};
    }

    /**
     * Every constant that uses the share detail entry pairs it with sdinvoicetypeitem.
     */
    private static String[] getShareDetailEntry() {
        return new String[]{"sharedetailentry"};
    }

    /**
     * Every constant that uses the invoice entry pairs it with invoicetype.
     */
    private static String[] getInvoiceEntry() {
        return new String[]{"invoiceentry"};
    }

    /**
     * Both constants that use the pending expense entry pair it with invoicetypeitem_wait.
     */
    private static String[] getWaitExpenseEntry() {
        return new String[]{"expenseentryentity_wait"};
    }

    /**
     * Example: "er_tripreimbursebill" yields the trip entry, invoice entry and share detail entry
     * nodes, with fields invoicetypeitem, invoicetype and sdinvoicetypeitem. The match is exact
     * and case-sensitive, so "er_tripreimbursebill_ssc" constants are not included; an unknown id
     * gives an empty list.
     */
    @SdkDeprecated
    public static List<MetaDataInvoiceTypeEntryEnum> getInvoiceTypeNode(String billName) {
        MetaDataInvoiceTypeEntryEnum[] values = MetaDataInvoiceTypeEntryEnum.values();
        // Every constant has a non-null bill id, so a null billName makes equals return false for
        // each one and the result is empty rather than an exception.
        List<MetaDataInvoiceTypeEntryEnum> collect = Stream.of(values)
                .filter(v -> v.getBillName()
                        .equals(billName)).collect(Collectors.toList());
        return collect;
    }

    public String getBillName() {
        return billName;
    }

    /**
     * A zero-length array means the field is not inside any entry; otherwise index 0 is the
     * outermost entry key.
     */
    public String[] getEntries() {
        return entries;
    }

    /**
     * The key is local to the last entry in the path, or to the form itself when the path is
     * empty.
     */
    public String getFieldName() {
        return fieldName;
    }
}
