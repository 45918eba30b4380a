/*
 * Collects configuration keys, mostly in dotted or camel-case form, so they differ in style from
 * the lowercase system parameter keys. Some keys sit next to an Integer that holds their default
 * or one of their allowed values. Nothing here reads configuration; the class only supplies names
 * and numbers.
 */
package kd.fi.er.common.constant;

public class StdConfigConstant {
	public static final String INVOICES_CREDITS = "Invoices.credits";
	// 录单日期取值
	public static final String EXPENSE_DATE_VALUE = "ExpenseDateValue";
	/**
	 * These two Integers are the choices placed under EXPENSE_DATE_VALUE. They are boxed, so
	 * compare them with equals or unbox them rather than using == against another Integer.
	 */
	public static final Integer EXPENSE_DATE_VALUE_INVOICE = 1;// 发票日期
	public static final Integer EXPENSE_DATE_VALUE_HEAD = 2;// 费用申请日期
	// 发票同步导入条数
	public static final String SYNIMPORT_INVOICE_VALUE = "SynImportInvoiceValue";
	// 发票同步导入条数-默认值
	public static final Integer SYNIMPORT_INVOICE_VALUE_DEFAULT = 1000;
	// 扩展类
	public static final String EXT_INVOICE_SERVICE_CLASS = "invoice.service.ext.class";
	// 费用项目自动匹配
	public static final String INVOICE_AUTO_MAPPING_ITEM = "MappingItem.AutoExpenseitem";

	public static final String IMPORT_INVOICE_OUT_LOG = "import.invoice.out.log"; // 导入发票,测试时可使用，有日志输出

	public static final String INVOICE_TOTAL_AMOUNT_CHECK = "invoice.totalAmount.check"; // 发票生单时报销单分录合计金额与发票金额是否相等

	public static final String BANK_ACCOUNT_VALUE_CONTROL = "BankAccountValueControl";// 银行账号添加规则控制
	// 银行账号添加规则控制-默认值
	public static final Integer BANK_ACCOUNT_VALUE_CONTROL_DEFAULT = 2;

	public static final String INVOICECLOUD_SAVE_DOWN_STREAM_VOUCHER = "invoicecloud.saveDownstreamVoucher";// 补传凭证生成下游单据改为暂存

	public static final String INVOICE_MULT_DIMENSION = "invoice.mult.dimension";// 单据管控多维度

	public static final String INVOICE_SWITCH = "invoice.switch";
	// 发票割差清账后是否更新单据
	public static final String INVOICE_TAX_DIFF_CLEAR = "invoice.tax.difference.clear";

	// 单据导入分录
	public static final String ENTRY_IMPORT_MAX_VALUE = "EntryImportMaxValue";
	/**
	 * Boxed Integers above 127 fall outside the standard Integer cache, so == between two Integer
	 * objects that both hold 10000 can be false; compare with equals or intValue.
	 */
	public static final Integer ENTRY_IMPORT_MAX_VALUE_DEFAULT = 10000;
	// 分摊明细分录
	public static final String SHARE_DETAIL_ENTRY_MAX_VALUE = "ShareDetailEntryMaxValue";
	public static final Integer SHAREDETAIL_ENTRY_MAX_VALUE_DEFAULT = 10000;

	public static final String INVOICE_CLEAR_DIF_OP = "invoice.clear.dif.op";
	// 发票附件上传数量限制
	public static final String INVOICE_ATTACHMENT_COUNT_TYPE = "invoice.attachment.count.type";
}
