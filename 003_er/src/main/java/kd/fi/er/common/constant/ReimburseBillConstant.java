/*
 * Holds the string keys of a reimbursement bill. Each key is a public static final String, so
 * other code names a key by its constant instead of repeating the literal. The first constant is
 * the page key. The rest are lowercase keys, many grouped by a WO_ prefix, with amount keys paired
 * with currency variants. The class has no state or behavior beyond these values.
 */
package kd.fi.er.common.constant;

/**
 * Every field is a compile-time constant String, so the Java compiler copies each value into the
 * classes that use it. A changed value reaches a caller only after that caller is recompiled too.
 */
public class ReimburseBillConstant {
	
	public final static String PAGE_ID = "er_dailyreimbursebill";
	
	public final static String CURRENCY = "currency";
	
	public final static String ISCURRENCY = "iscurrency";
	
	public final static String REIMBURSE_AMOUNT = "reimburseamount";  
	
	/**
	 * Use the constant name as it stands; callers actually pass its value, approveamount.
	 */
	public final static String APPROVEA_MOUNT = "approveamount";  
	
	public final static String PROXYTAX = "proxytax";  
	
	public final static String PAY_AMOUNT = "payamount";//对公支付冲账金额
	
	public final static String PAY_CURRENCY = "paycurrency"; //对公支付币别
	
	public final static String WO_ALOAN_AMOUNT_TOTAL = "totalaccloanamount"; //累计冲预付金额
	
	public final static String NOT_PAY_AMOUNT = "notpayamount"; //实际现金支付金额	
	
	public final static String WO_CUR_ACC_WHTAX = "curaccwhtaxamount"; //累计冲代扣税（本币）
	
	public final static String WO_ACC_WHTAX = "accwhtaxamount"; //累计冲代扣税（申请币）  
	
	public final static String WO_ACC_BALANCE_WHTAX = "balancewhtaxamount"; //代扣税（冲预付）申请币
	
	public final static String WO_CUR_ACC_BALANCE_WHTAX = "curbalancewhtaxamount"; //代扣税（冲预付）本位币
	
	public final static String PAYED_AMOUNT = "payedamount"; //已实际现金支付		
	
	public final static String ER_DAILY_REIMBURSE_WF_ENTRY = "er_dailyreimbursewfentry";
	
	public final static String WO_OFF_MONEY = "writeoffmoney";
	
	public final static String WO_APPLY_DATE = "applydate";
	
	public final static String WO_LOAN_BILL_NO = "loanbillno";

	public final static String LOAN_PERSON = "loanperson";

	public final static String WO_OFF_LOAN_DESCRIPTION = "loandescriptionv1";
	
	public final static String WO_LOAN_CURRENCY = "loancurrency";
	
	public final static String WO_EXCHANGE_RATE = "loanexchangerate";
	
	/**
	 * The keys from here to WO_CALOAN_AMOUNT come in pairs whose values differ only by a curr
	 * prefix: loanamount with currloanamount, and accloanamount with curraccloanamount.
	 */
	public final static String WO_LOAN_AMOUNT = "loanamount";
	
	public final static String WO_CLOAN_AMOUNT = "currloanamount";
	
	public final static String WO_ALOAN_AMOUNT = "accloanamount";
	
	public final static String WO_CALOAN_AMOUNT = "curraccloanamount";
	
	public final static String WRITE_OFF_TYPE = "writeofftype";
	
	public final static String SOURCESIGN = "sourcesign";
	
	public final static String DELETELOANCHECK11 = "deleteloancheck11";
	
	public final static String WRITE_OFF_QUOTETYPE = "writeoffquotetype";
	
	public final static String ADVCONAPOFFAPPLY = "advconapoffapply";
	
	public final static String ADVCONAP = "advconap";
	
	public final static String WO_OFF_APPLY = "writeoffapply";
	
	public final static String APPLYCURRENCY = "applycurrency";
	
	public final static String APPLYEXCHANGERATE = "applyexchangerate";
	
	public final static String ORGIEXPEBALANCEAMOUNT = "orgiexpebalanceamount";
	
	public final static String EXPEBALANCEAMOUNT = "expebalanceamount";
	
	public final static String REIMBURSEDAMOUNT = "reimbursedamount";
	
	public final static String REIMBURSEDCURRAMOUNT ="reimbursedcurramount";
	
	/**
	 * Its value differs from writeoffquotetype only by the apply segment, so string comparison
	 * treats the two as separate keys.
	 */
	public final static String WRITE_OFF_APPLYQUOTETYPE ="writeoffapplyquotetype";
	
	/**
	 * The name carries a MOB prefix but the value is just tabs, so a text search by value will not
	 * find the name.
	 */
	public final static String MOB_TABS = "tabs";
	
	public final static String COST_COMPANY = "costcompany";
	
	public final static String COST_DEPT = "costdept";
	
	public final static String APPLIER = "applier";
	
	public final static String ISMULTIREIMBURSER = "ismultireimburser";

	public final static String REIMBURSER = "reimburser";

	public final static String MULTIREIMBURSERRECEIVEBTN = "multireimburserreceivebtn";

	public final static String NOINVOICE = "noinvoice";

	public final static String COMPANY = "company";

	public final static String PUBREIMBURSER = "pubreimburser";
	
	
}
