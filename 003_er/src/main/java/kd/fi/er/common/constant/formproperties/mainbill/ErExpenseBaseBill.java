/*
 * Extends ErCoreBaseBill with the expense-detail entry name and the keys of the fields in its
 * rows, so the inherited header and account keys and these keys are all reachable through one
 * class name. DETAIL_EXCHANGERATE, DETAIL_ENTRYCOSTCOMPANY and DETAIL_ENTRYCOSTDEPT redeclare
 * parent fields with identical values. Static fields are hidden, not overridden, so each name is
 * bound at compile time to the class it is written against.
 */
package kd.fi.er.common.constant.formproperties.mainbill;

/**
 * 费用常量
 *
 */
public class ErExpenseBaseBill extends ErCoreBaseBill {
    public static final String ACCOUNT_PAYERACCOUNTNAME = "payeraccountname";                   //付款信息-收款账号名称
    //费用明细页签
    public static final String DETAIL_EXPENSEITEM = "expenseitem";          // 费用类型
    public static final String DETAIL_HAPPENDATE = "happendate";            // 费用发生日期
    public static final String DETAIL_QUOTETYPE = "expquotetype";            // 报价方式
    public static final String DETAIL_EXCHANGERATE = "exchangerate";        // 汇率
    public static final String DETAIL_EXPENSEAMOUNT = "expenseamount";      // 含税金额(本位币)
    public static final String DETAIL_CURREXPENSEAMOUNT = "currexpenseamount";          // 含税金额(原币)
    public static final String DETAIL_EXPEAPPROVEAMOUNT = "expeapproveamount";          // 审批金额(本位币)
    /**
     * Same value as the inherited ENTRY_APPROVETAX. DETAIL_TAXAMOUNT likewise matches
     * ENTRY_TAXAMOUNT, and DETAIL_ITEMFROM and DETAIL_ITEMINOUTAMOUNT match ENTRY_ITEM_FROM and
     * ENTRY_ITEM_INOUT_AMOUNT.
     */
    public static final String DETAIL_APPROVETAX = "approvetax";                        // 审批税额
    public static final String DETAIL_TAXAMOUNT = "taxamount";                          // 税额
    public static final String DETAIL_EXPEAPPROVECURRAMOUNT = "expeapprovecurramount";  // 审批金额(原币)
    public static final String DETAIL_ENTRYCOSTCOMPANY = "entrycostcompany";            // 费用承担公司
    public static final String DETAIL_ENTRYCOSTDEPT = "entrycostdept";       // 费用承担部门
    public static final String DETAIL_BUDGETAMOUNT = "budgetamount";            // 预算金额
    /**
     * Entry name rather than a field key; the DETAIL_ keys in this class name fields within its
     * rows.
     */
    public static final String DETAIL_ENTRY = "expenseentryentity";    //费用明细页签
    public static final String DETAIL_ITEMFROM = "itemfrom";  //明细发票号码
    public static final String DETAIL_ITEMINOUTAMOUNT = "iteminoutamount";  //明细收支金额
    public static final String DETAIL_INVOICE_FROM_PARENT = "invoicefromparent";  //关联发票
}
