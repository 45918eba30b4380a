/*
 * Lists the withholding tax keys in ten pairs. Each expense-side key has an invoice-side
 * counterpart whose name adds INV and whose value adds inv. The panel and entry keys come first,
 * then code, category, rate, currency, amount, offset logo and description.
 */
package kd.fi.er.common.constant;

/**
 * Unlike the other constant classes, these fields are static but not final, so they are not
 * compile-time constants. Callers read them at run time, and they cannot be used as switch case
 * labels.
 */
public class WithholdingTaxDetail {
	public static String WH_PANEL_EXPENSE = "whtaxdetailadvconap";
	public static String WH_PANEL_INVOICE = "whinvtaxdetailadvconap";
	public static String WH_ENTRY_ENTITY = "whtaxdetail";
	public static String WH_INV_ENTRY_ENTITY = "whinvtaxdetail";
	public static String WH_TAX_CODE = "whtaxcode";
	public static String WH_INV_TAX_CODE = "Whinvtaxcode";
	public static String WH_TAX_CATEGORY = "whtaxcategory";
	public static String WH_INV_TAX_CATEGORY = "whinvtaxcategory";
	public static String WH_TAX_RATE_BASE = "whtaxratebase";
	public static String WH_INV_TAX_RATE_BASE = "whinvtaxratebase";
	public static String WH_TAX_RATE_PERCENT = "whtaxratepercent";
	public static String WH_INV_TAX_RATE_PERCENT = "whinvtaxratepercent";
	public static String WH_TAX_CURRENCY = "whtaxcurrency";
	public static String WH_INV_TAX_CURRENCY = "whinvtaxcurrency";
	public static String WH_TAX_AMOUNT = "whtaxamount";
	public static String WH_INV_TAX_AMOUNT = "whinvtaxamount";
	public static String WH_OFFSET_LOGO = "whoffsetlogo";
	public static String WH_INV_OFFSET_LOGO = "whinvoffsetlogo";
	public static String WH_TAX_DESC = "whtaxdesc";
	public static String WH_INV_TAX_DESC = "whinvtaxdesc";
}
