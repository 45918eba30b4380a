/*
 * Holds one shared, mutable set of field-name strings for an invoice entry, its item entry and an
 * invoice-to-expense mapping entry. getInstance hands out the single instance built during class
 * initialization. Each getter reads one key and each setter overwrites one key on that instance,
 * so a change made through a setter is seen by every caller. getAllFiedName collects the current
 * key values by reflection over the declared fields.
 */
package kd.fi.er.common.field.invoiceentry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;

public class InvoiceEntryfields {

    /**
     * Returns the same object on every call, so a value changed through any setter persists for
     * all later callers.
     */
    @SdkDeprecated
    public static final InvoiceEntryfields getInstance() {
		return instance;
	}
	private static InvoiceEntryfields instance = new InvoiceEntryfields();
	private String entryKey = "invoiceentry";//"发票分录"
	private String itemEntryKey = "invoiceitementry";// "发票明细分录";
	private String mapEntryKey = "invoiceandexpense";//  "发票与费用调控";
	private String invoiceType = "invoicetype";//  "发票类型";
	
	private String invoice_invoiceno = "invoiceno";//  "发票号码";
	private String invoice_invoicecode = "invoicecode";//  "发票代码";
	private String invoice_totalamount = "totalamount";//  "发票金额";
	private String invoice_taxrate_invoice = "taxrate_invoice";//  "发票税率";
	private String invoice_taxamount_invoice = "taxamount_invoice";//  "发票税额";
	private String invoice_offset_invoice = "offset_invoice";//  "能否冲减额度";
	private String invoice_offsetamount = "offsetamount";//  "可抵扣额";
	private String invoice_ismapexpense = "ismapexpense";//  "是否调剂";
	private String invoice_excludeamount = "excludeamount";//  "不含税金额";
	private String invoice_invoicenotaxamount = "invoicenotaxamount";//  "调剂金额";
	private String invoice_invoicefrom = "invoicefrom";//  "来源";
	private String invoice_invoiceairportconstfee = "invoiceairportconstfee";//  "民航发展基金";
	
	/**
	 * The expense pair here and the item pair below both refer to an expense entry and an invoice
	 * entry, but under different keys (expenseentryid vs itementryid, invoiceentryid vs
	 * invoiceheadentryid), so the two pairs must not be swapped.
	 */
	private String invoice_expense_expenseentryid = "expenseentryid";//  "所属费用分录 FK";
	private String invoice_expense_invoiceentryid = "invoiceentryid";//  "所属发票分录id";
	/**
	 * These four have no initializers and stay null until the constructor assigns them.
	 */
	private String invoice_item_expenseentryid;//  "所属费用分录 FK";
	private String invoice_item_invoiceentryid;//  "所属发票分录id ";
	private String invoice_item_invoiceitemtaxrate;//  "发票明细税率 ";
	private String invoice_item_invoiceitemtaxamout;//  "发票明细税额 ";
	private String invoice_personalinvoice = "personalinvoice";//  "个人发票";
	private String invoice_passverifybuyername = "passverifybuyername";//  "是否购方验证_名称";
	private String invoice_passverifybuyertaxno = "passverifybuyertaxno";//  "是否购方验证_纳税人识别号";

	/**
	 * Private, so the static instance is the only object. The field initializers have already run
	 * when this body executes, so these four assignments are the only values the item keys get
	 * unless a setter replaces them later.
	 */
	private InvoiceEntryfields() {
		this.invoice_item_expenseentryid = "itementryid";
		this.invoice_item_invoiceentryid = "invoiceheadentryid";
		this.invoice_item_invoiceitemtaxrate = "invoiceitemtaxrate";
		this.invoice_item_invoiceitemtaxamout = "invoiceitemtaxamout";
	}

	/**
	 * Reads every field declared in this class through reflection, private ones included, and
	 * returns their current values as strings. A key set to null through a setter comes back as
	 * the text "null". The order follows getDeclaredFields, which is not guaranteed. Any
	 * reflection failure is rethrown wrapped in KDException.
	 */
	@SdkDeprecated
	public final List<String> getAllFiedName(){
        // Unlike getFields, getDeclaredFields sees private fields but not inherited ones, which is
        // what lets this method list the private keys.
        Field[] fields = this.getClass().getDeclaredFields();
        // Sized for every declared field; the result holds one fewer entry because the static
        // singleton field is skipped.
        List<String> ret = new ArrayList<>(fields.length);
        try {
            for (Field field : fields) {
                // For the static instance field, get ignores its argument and returns the
                // singleton itself, which the instanceof check below then drops.
                Object name = field.get(this);
                // 去除当前类的field
                if (name instanceof InvoiceEntryfields) {
                   continue;
                }
                ret.add( String.valueOf(field.get(this)));
            }
            return ret;
        } catch (Exception e) {
            throw new KDException(e, null, new Object[0]);
        }
    }

	public String getEntryKey() {
		return entryKey;
	}

	/**
	 * Overwrites the key on the shared singleton, so every later caller of getInstance and
	 * getAllFiedName sees the new value; no null or empty check is made.
	 */
	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}




	public String getItemEntryKey() {
		return itemEntryKey;
	}

	/**
	 * Like every setter here, this replaces the value for all code holding the singleton, not just
	 * the caller.
	 */
	public void setItemEntryKey(String itemEntryKey) {
		this.itemEntryKey = itemEntryKey;
	}

	public String getMapEntryKey() {
		return mapEntryKey;
	}

	/**
	 * Replacing the mapping-entry key does not touch expenseentryid or invoiceentryid, which are
	 * kept and set separately.
	 */
	public void setMapEntryKey(String mapEntryKey) {
		this.mapEntryKey = mapEntryKey;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getInvoice_invoiceno() {
		return invoice_invoiceno;
	}

	public void setInvoice_invoiceno(String invoice_invoiceno) {
		this.invoice_invoiceno = invoice_invoiceno;
	}

	public String getInvoice_invoicecode() {
		return invoice_invoicecode;
	}

	public void setInvoice_invoicecode(String invoice_invoicecode) {
		this.invoice_invoicecode = invoice_invoicecode;
	}

	public String getInvoice_totalamount() {
		return invoice_totalamount;
	}

	public void setInvoice_totalamount(String invoice_totalamount) {
		this.invoice_totalamount = invoice_totalamount;
	}

	public String getInvoice_taxrate_invoice() {
		return invoice_taxrate_invoice;
	}

	public void setInvoice_taxrate_invoice(String invoice_taxrate_invoice) {
		this.invoice_taxrate_invoice = invoice_taxrate_invoice;
	}

	public String getInvoice_taxamount_invoice() {
		return invoice_taxamount_invoice;
	}

	public void setInvoice_taxamount_invoice(String invoice_taxamount_invoice) {
		this.invoice_taxamount_invoice = invoice_taxamount_invoice;
	}

	public String getInvoice_offset_invoice() {
		return invoice_offset_invoice;
	}

	public void setInvoice_offset_invoice(String invoice_offset_invoice) {
		this.invoice_offset_invoice = invoice_offset_invoice;
	}

	public String getInvoice_offsetamount() {
		return invoice_offsetamount;
	}

	public void setInvoice_offsetamount(String invoice_offsetamount) {
		this.invoice_offsetamount = invoice_offsetamount;
	}

	public String getInvoice_ismapexpense() {
		return invoice_ismapexpense;
	}

	public void setInvoice_ismapexpense(String invoice_ismapexpense) {
		this.invoice_ismapexpense = invoice_ismapexpense;
	}

	public String getInvoice_excludeamount() {
		return invoice_excludeamount;
	}

	public void setInvoice_excludeamount(String invoice_excludeamount) {
		this.invoice_excludeamount = invoice_excludeamount;
	}

	public String getInvoice_invoicenotaxamount() {
		return invoice_invoicenotaxamount;
	}

	public void setInvoice_invoicenotaxamount(String invoice_invoicenotaxamount) {
		this.invoice_invoicenotaxamount = invoice_invoicenotaxamount;
	}

	public String getInvoice_invoicefrom() {
		return invoice_invoicefrom;
	}

	public void setInvoice_invoicefrom(String invoice_invoicefrom) {
		this.invoice_invoicefrom = invoice_invoicefrom;
	}

	public String getInvoice_invoiceairportconstfee() {
		return invoice_invoiceairportconstfee;
	}

	public void setInvoice_invoiceairportconstfee(String invoice_invoiceairportconstfee) {
		this.invoice_invoiceairportconstfee = invoice_invoiceairportconstfee;
	}

	public String getInvoice_expense_expenseentryid() {
		return invoice_expense_expenseentryid;
	}

	public void setInvoice_expense_expenseentryid(String invoice_expense_expenseentryid) {
		this.invoice_expense_expenseentryid = invoice_expense_expenseentryid;
	}

	public String getInvoice_expense_invoiceentryid() {
		return invoice_expense_invoiceentryid;
	}

	public void setInvoice_expense_invoiceentryid(String invoice_expense_invoiceentryid) {
		this.invoice_expense_invoiceentryid = invoice_expense_invoiceentryid;
	}

	public String getInvoice_item_expenseentryid() {
		return invoice_item_expenseentryid;
	}

	/**
	 * Replaces the itementryid value that the constructor assigned, for every user of the
	 * singleton.
	 */
	public void setInvoice_item_expenseentryid(String invoice_item_expenseentryid) {
		this.invoice_item_expenseentryid = invoice_item_expenseentryid;
	}

	public String getInvoice_item_invoiceentryid() {
		return invoice_item_invoiceentryid;
	}

	public void setInvoice_item_invoiceentryid(String invoice_item_invoiceentryid) {
		this.invoice_item_invoiceentryid = invoice_item_invoiceentryid;
	}

	public String getInvoice_item_invoiceitemtaxrate() {
		return invoice_item_invoiceitemtaxrate;
	}

	public void setInvoice_item_invoiceitemtaxrate(String invoice_item_invoiceitemtaxrate) {
		this.invoice_item_invoiceitemtaxrate = invoice_item_invoiceitemtaxrate;
	}

	public String getInvoice_item_invoiceitemtaxamout() {
		return invoice_item_invoiceitemtaxamout;
	}

	public void setInvoice_item_invoiceitemtaxamout(String invoice_item_invoiceitemtaxamout) {
		this.invoice_item_invoiceitemtaxamout = invoice_item_invoiceitemtaxamout;
	}

	public String getInvoice_personalinvoice() {
		return invoice_personalinvoice;
	}

	public void setInvoice_personalinvoice(String invoice_personalinvoice) {
		this.invoice_personalinvoice = invoice_personalinvoice;
	}

	public String getInvoice_passverifybuyername() {
		return invoice_passverifybuyername;
	}

	public void setInvoice_passverifybuyername(String invoice_passverifybuyername) {
		this.invoice_passverifybuyername = invoice_passverifybuyername;
	}

	public String getInvoice_passverifybuyertaxno() {
		return invoice_passverifybuyertaxno;
	}

	/**
	 * As with every setter here, a null stored through this one later shows up in getAllFiedName
	 * as the text "null".
	 */
	public void setInvoice_passverifybuyertaxno(String invoice_passverifybuyertaxno) {
		this.invoice_passverifybuyertaxno = invoice_passverifybuyertaxno;
	}
	
	
	
}
