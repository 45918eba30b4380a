/*
 * Collects string keys for common bill header fields, form and page identifiers, plus two int
 * constants. Nothing here is computed, so changing a value changes the field or form that every
 * caller addresses. Several of these strings recur in other constant classes and have to change
 * together with them.
 */
package kd.fi.er.common.constant;

import kd.sdk.annotation.SdkDeprecated;

/**
 * <b>描述公共基本单据/列表 字段、枚举字段、数据表、行为定义的静态类</b>
 */
@SdkDeprecated
public class BasePageConstant  {
	public static final String	ID					= "id";
	public static final String	NUMBER				= "number";
	public static final String	SEQ					= "seq";
	public static final String	LONGNUMBER			= "longnumber";
	public static final String	NAME				= "name";
	public static final String	BILL_NO				= "billno";
	public static final String	APPLIER				= "applier";
	public static final String	TEL					= "tel";
	public static final String	DESCRIPTION			= "description";
	public static final String	APPLIER_POSITION	= "applierposition";
	public static final String  APPLIER_POSITION_TEXT = "applierpositionstr";

	/**
	 * The constant is named DEPT but holds "org", so code using DEPT reads the "org" field.
	 */
	public static final String	DEPT				= "org";
	public static final String	BILL_STATUS			= "billstatus";
	public static final String	COMPANY				= "company";
	public static final String	COST_DEPT			= "costdept";
	public static final String	COST_COMPANY		= "costcompany";
	/**
	 * Same strings as ExpenseEntryConstant's EXPE_ENTRY_COSTDEPT and EXPE_ENTRY_COSTCOMPANY; the
	 * header keys "costdept" and "costcompany" above are separate fields.
	 */
	public static final String	ENTRY_COST_DEPT		= "entrycostdept";
	public static final String	ENTRY_COST_COMPANY	= "entrycostcompany";
	public static final String	FORM_ID				= "formid";
	
	public static final String	BIZ_DATE			= "bizdate";
	public static final String	CURRENCY			= "currency";
    public static final String	CURRENCY_SETTING	= "currencysetting";
    /**
     * The original-currency key carries an "id" suffix, "oricurrencyid", unlike CURRENCY's plain
     * "currency".
     */
    public static final String	ORICURRENCY	        = "oricurrencyid";
    public static final String	EXRATE_TABLE	    = "exratetable";
    public static final String	SOURCEBILLID	    = "sourcebillid";
    public static final String	ISCURRENCY	        = "iscurrency";
    
    public static final String	CREATOR			= "creator";
	public static final String	CREATE_TIME		= "createtime";
	public static final String	MODIFIER			= "modifier";
	public static final String	MODIFY_TIME		= "modifytime";
	public static final String TBLNEW = "tblnew";

	/**
	 * A deprecated int, not a field key; reading it still yields 2.
	 */
	@Deprecated
	public static final int		PRECISION			= 2;

	/**
	 * A plain int, 4, rather than a field key, and it is not deprecated as PRECISION is.
	 */
	public static final int TAX_RATE = 4;

	public static final String	MBLOCK_LOAN			= "mblock_loan";
	/**
	 * The name says REPAYMENT but the key is shortened to "mblock_repay".
	 */
	public static final String	MBLOCK_REPAYMENT	= "mblock_repay";
	public static final String	MBLOCK_REIMBURSE	= "mblock_reimburse";
	public static final String	MCOST_REQUEST		= "mcostrequest";
	public static final String	AMT_QUERY			= "amt_query";

	public static final String	MSCAN_INVOICE			= "mscaninvoice";
	/** 报销单 */
	public static final String MSCAN_QUICK_REIM		= "mscanquickreim";
	/**
	 * A separate key from MSCAN_INVOICE, because the "_cosmic" suffix makes it a different page.
	 */
	public static final String	MSCAN_INVOICE_COSMIC			= "mscaninvoice_cosmic";
	public static final String FLOATBUTTONAP_NEW="floatbuttonap_new";

	/**
	 * 商旅新增-日常，分录行字段-复用单据填报页面
	 */
	public static final String	ER_ADDNEW_DIALOG_DAILY="er_addnew_dialog_daily";

	/**
	 * 日常报销单
	 */
	public static final String ER_DAILY_REIMBURSE_BILL = "er_dailyreimbursebill";
	/**
	 * Mobile keys sit beside their bills: "_moblist" for the reimbursement list, and
	 * "_mobtemplate" for the loan and apply bill templates below.
	 */
	public static final String ER_REIMBURSEBILL_MOBLIST= "er_reimbursebill_moblist";

	/**
	 * 个人日常借款单
	 */
	public static final String ER_DAILY_LOAN_BILL = "er_dailyloanbill";
	public static final String ER_DLBILL_MOBTEMPLATE = "er_dlbill_mobtemplate";

	/**
	 * 事前申请
	 */
	public static final String ER_DAILYAPPLYBILL = "er_dailyapplybill";
	public static final String ER_DAPPLYBILL_MOBTEMPLATE = "er_dapplybill_mobtemplate";

	/**
	 * 还款单
	 */
	public static final String ER_REPAYMENT = "er_repaymentbill";

	/**附件数量**/
	public static final String ATTACHMENT_COUNT="attachmentcount";
	/**附件**/
	public static final String ATTACHMENT_PANEL = "attachmentpanel";
	/**
	 * A variant attachment panel key; "attachmentpanelap" differs from ATTACHMENT_PANEL only by
	 * the "ap" suffix.
	 */
	public static final String ATTACHMENT_PANEL_VEHICLE = "attachmentpanelap";

	public static final String COST_ORG_MODE="costorgusemode";
	/**归属成本中心控件*/
	public static final String COST_CENTER="std_costcenter";

}
