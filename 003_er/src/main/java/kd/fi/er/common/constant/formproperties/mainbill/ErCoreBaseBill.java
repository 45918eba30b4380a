/*
 * Holds the string keys for an expense-type bill: header fields, detail-entry fields, fields of
 * the payment-information entry, and fields of the payment entry, so that all code reading or
 * writing them uses one spelling. Every member is a public static final String compile-time
 * constant. Java inlines each value into the classes that use it, so a changed value reaches a
 * caller only after that caller is recompiled. There are no methods and no instance state.
 * ErExpenseBaseBill extends this class, so every key here can also be reached through that
 * subclass name.
 */
package kd.fi.er.common.constant.formproperties.mainbill;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 费用基类常量
 */
@SdkDeprecated
public class ErCoreBaseBill {
    /**
     * Key of the header id. HEAD_BILLNO is a separate key for the bill number, so the two cannot
     * be swapped in queries or field reads.
     */
    public static final String HEAD_ID = "id";
    public static final String HEAD_BILLNO = "billno";                              // 单据编号
    public static final String HEAD_BILLSTATUS = "billstatus";                      // 单据状态
    public static final String HEAD_CREATOR = "creator";                            // 创建人
    public static final String HEAD_MODIFIER = "modifier";                          // 修改人
    public static final String HEAD_AUDITOR = "auditor";                            // 审批人
    public static final String HEAD_AUDITDATE = "auditdate";                        // 审批日期
    public static final String HEAD_MODIFYTIME = "modifytime";                      // 修改日期
    public static final String HEAD_CREATETIME = "createtime";                      // 创建日期
    public static final String HEAD_ORG = "org";                                    // 申请单位
    public static final String HEAD_FORMID = "formid";                              // 单据类型
    public static final String HEAD_APPLIER = "applier";                            // 申请人
    public static final String HEAD_TEL = "tel";                                    // 申请人手机号
    public static final String HEAD_COSTDEPT = "costdept";                          // 费用承担部门
    public static final String HEAD_APPROVEAMOUNT = "approveamount";                // 审批金额(本位币)
    /**
     * Sits among the header keys but uses the ENTRY_ prefix. ErExpenseBaseBill.DETAIL_APPROVETAX
     * holds the same string, so either name reaches one field.
     */
    public static final String ENTRY_APPROVETAX = "approvetax";                     // 审批税额
    public static final String HEAD_BALANCEAMOUNT = "balanceamount";                // 财务结算(本位币)
    public static final String HEAD_BIZDATE = "bizdate";                            // 业务日期
    public static final String HEAD_CURRENCY = "currency";                          // 币别
    public static final String HEAD_COSTCOMPANY = "costcompany";                    // 费用承担公司
    public static final String HEAD_COMPANY = "company";                            // 公司
    public static final String HEAD_PAYCOMPANY = "paycompany";                      // 付款公司
    public static final String HEAD_DESCRIPTION = "description";                    // 说明
    public static final String HEAD_APPLIERPOSITIONSTR = "applierpositionstr";      // 岗位名称(职位返写值)
    public static final String HEAD_HASVOUCHER = "hasvoucher";                      // 是否已关联凭证
    public static final String HEAD_EXPENSESASSUMESHOWTYPES = "expensesassumeshowtypes";  // 分摊明细页面显示字段
    public static final String HEAD_ISQUERYBUDGET = "isquerybudget";                // 是否已查询预算
    public static final String HEAD_ISCURRENCY = "iscurrency";                //是否收集外币字段
    public static final String HEAD_IMAGENO = "imageno";                            // 影像号
    public static final String HEAD_NEXTAUDITOR = "nextauditor";                    // 下一审批人
    /**
     * Holds the same value as HEAD_ORG, so reads and writes of the applying department and the
     * applying unit both go to the header field named org. Changing only one of the two constants
     * would send them to different fields.
     */
    public static final String HEAD_DEPT = "org";                                    // 申请部门
    public static final String HEAD_ISPAYBYHEAD = "ispaybyhead";                    //代垫单头字段
    public static final String HEAD_AUTOMAPINVOICE = "automapinvoice";              //系统自动匹配发票
    public static final String HEAD_NEEDSUPPLEINVOICE = "needsuppleinvoice";        //特殊场景补录发票


    /**
     * Unlike the other detail keys, this value carries a std_ prefix that the constant name does
     * not show, so a text search for the field has to use the value.
     */
    public static final String DETAIL_PROJECT = "std_project";              // 项目
    /**
     * ErExpenseBaseBill declares this same name again with the same value, which hides this field.
     * ErExpenseBaseBill.DETAIL_EXCHANGERATE and ErCoreBaseBill.DETAIL_EXCHANGERATE both compile to
     * exchangerate, and changing only one declaration would make them differ.
     */
    public static final String DETAIL_EXCHANGERATE = "exchangerate";        // 汇率
    public static final String DETAIL_ENTRYCURRENCY = "entrycurrency";      // 明细币别
    /**
     * Per the notes, price is the pre-tax unit price in base currency and curprice, which follows,
     * is the same price in the applied currency.
     */
    public static final String DETAIL_PRICE = "price";                      // 未税单价(本位币)
    public static final String DETAIL_CUR_PRICE = "curprice";                      // 未税单价(申请币)

    /**
     * Name of the payment-information entry itself, not a field. The ACCOUNT_ constants after it
     * are field keys, and the notes on many of them mark them as payment-information fields.
     */
    public static final String ACCOUNT_ENTRY = "accountentry";                                  //付款信息Entry
    public static final String ACCOUNT_PAYMODE = "paymode";                                     //付款信息-付款方式
    public static final String ACCOUNT_PAYER = "payer";                                         //付款信息-款项受益方
    public static final String ACCOUNT_PAYERBANK = "payerbank";                                 //付款信息-收款银行
    public static final String ACCOUNT_PAYERACCOUNT = "payeraccount";                           //付款信息-收款账号
    public static final String ACCOUNT_ACCEXCHANGERATE = "accexchangerate";                     //付款信息-汇率
    /**
     * Amounts in this entry come in pairs: an ori prefix marks the original-currency value and the
     * bare name the base-currency value. Examples are orireceiveamount with receiveamount, and
     * oriaccbalamount with accbalamount.
     */
    public static final String ACCOUNT_ORIRECEIVEAMOUNT = "orireceiveamount";                   //付款信息-收款金额(原币)
    public static final String ACCOUNT_RECEIVEAMOUNT = "receiveamount";                         //付款信息-收款金额(本位币)
    /**
     * The transfer account and the personal account are keys separate from ACCOUNT_PAYERACCOUNT,
     * so each row has three distinct account fields.
     */
    public static final String ACCOUNT_PAYERACCOUNT01 = "payeraccount01";                       //付款信息-中转账号
    public static final String ACCOUNT_PAYERACCOUNT02 = "payeraccount02";                       //付款信息-个人账号
    public static final String ACCOUNT_ACCOUNTCURRENCY = "accountcurrency";                     //付款信息-币别
    public static final String ACCOUNT_ACCQUOTETYPE = "accquotetype";                           //账户报价方式
    public static final String ACCOUNT_BANKLOGO = "banklogo";                                   //银行LOGO
    public static final String ACCOUNT_ENTRYREPAYDATE = "entryrepaydate";                       //计划还款日期
    public static final String ACCOUNT_ORIACCBALAMOUNT = "oriaccbalamount";                     //借款余额(原币)
    public static final String ACCOUNT_ACCBALAMOUNT = "accbalamount";                           //借款余额(本位币)
    public static final String ACCOUNT_ORIACCPAYEDAMOUNT = "oriaccpayedamount";                 //已付款金额(原币)
    public static final String ACCOUNT_ACCPAYEDAMOUNT = "accpayedamount";                       //已付款金额(本位币)
    public static final String ACCOUNT_ORIACCNOTPAYAMOUNT = "oriaccnotpayamount";               //未付款金额(原币)
    public static final String ACCOUNT_ACCNOTPAYAMOUNT = "accnotpayamount";                     //未付款金额(本位币)
    /**
     * Base-currency amount already turned into payment. Unlike the paired amounts above, it has no
     * ori counterpart here.
     */
    public static final String ACCOUNT_BUILDEDAMOUNT = "buildedamount";                         //已生成付款金额(本位币)
    /**
     * Row-level status is stored under billstatusfield, separate from the header key billstatus,
     * so header status and row status are read through different keys.
     */
    public static final String ACCOUNT_BILLSTATUSFIELD = "billstatusfield";                     //单据状态
    public static final String ACCOUNT_PAYERNAME = "payername";                                 //收款人户名
    public static final String ACCOUNT_PAYERTYPE = "payertype";                                 //付款信息-付款类型
    /**
     * Entry-level tax keys. ENTRY_TAXAMOUNT shares its value with
     * ErExpenseBaseBill.DETAIL_TAXAMOUNT, so either name reaches the same field.
     */
    public static final String ENTRY_DEDUCTIBLETAX = "deductibletax";                           //可抵扣税额
    public static final String ENTRY_TAXAMOUNT = "taxamount";                           //税额
    public static final String ENTRY_TAXRATE = "taxrate";                               // 税率(%)
    /**
     * ErExpenseBaseBill redeclares this key and the department key below with the same values.
     * Both class names yield the same strings only while the two declarations stay equal.
     */
    public static final String DETAIL_ENTRYCOSTCOMPANY = "entrycostcompany";            // 费用承担公司
    public static final String DETAIL_ENTRYCOSTDEPT = "entrycostdept";       // 费用承担部门


    // 付款条目
    public static final String PAY_ENTRY = "caspayentry";
    /**
     * Fields of the caspayentry entry. Each value starts with target although the constant names
     * do not, and the endings can differ as well: PAY_ENTRYLOCALAMT maps to targetlocalamount.
     * Copy the values rather than deriving them from the names.
     */
    public static final String PAY_ENTRYBILLNO = "targetbillno";                                 //目标单单号
    public static final String PAY_ENTRYBIZDATE = "targetbizdate";                                 //记账日期
    public static final String PAY_ENTRYPAYDATE = "targetpaydate";                                 //付款日期
    public static final String PAY_ENTRYPAYORG = "targetpayorg";                                 //付款单位
    public static final String PAY_ENTRYOPENORG = "targetopenorg";                                 //收款单位
    public static final String PAY_ENTRYPAYACCT = "targetpayacct";                                 //付款帐号
    public static final String PAY_ENTRYPAYBANK = "targetpaybank";                                 //付款银行
    public static final String PAY_ENTRYCURRENCY = "targetcurrency";                             //付款币别
    public static final String PAY_ENTRYEXCHANGE = "targetexchange";                             //结算汇率
    public static final String PAY_ENTRYPAYAMT = "targetpayamt";                                   //结算金额
    public static final String PAY_ENTRYLOCALAMT = "targetlocalamount";                           //本位币金额
    public static final String PAY_ENTRYENTRUSTORG = "targetentrustorg";                             //委托付款组织
    /**
     * Target bill id, kept apart from targetbillno above. In the same way, per the notes,
     * PAY_ENTRYPAYACCTID holds the primary key of the payment account while PAY_ENTRYPAYACCT holds
     * the account itself.
     */
    public static final String PAY_ENTRYBILLID = "targetbillid";                             //目标单id
    public static final String PAY_ENTRYSETTLETYPE = "targetsettletype";                         //结算方式
    public static final String PAY_ENTRYPAYACCTID = "targetpayacctid";                            //付款账号主键

    /**
     * Per the notes, these are advance-payment details under entrusted payment. The keys use a dp
     * prefix or plain names, with no target prefix, unlike the payment-entry keys above.
     */
    public static final String PAY_DPCURRENCY = "dpcurrency";                                   //委托付款>代垫基本信息>币别
    public static final String PAY_DPEXCHANGERATE = "dpexchangerate";                         //委托付款>代垫基本信息>汇率
    public static final String PAY_DPAMT = "dpamt";                                   //委托付款>代垫基本信息>代垫结算金额
    public static final String PAY_DPLOCALAMT = "dplocalamt";                           //委托付款>代垫基本信息>代垫本位币金额
    public static final String PAY_AGREEDRATE = "agreedrate";                                   //委托付款>代垫基本信息>约定汇率
    public static final String PAY_LOSSAMT = "lossamt";                                   //委托付款>代垫基本信息>汇兑损失
    public static final String PAY_FEE = "fee";                                   //委托付款>代垫基本信息>付款方附加费
    public static final String PAY_FEECURRENCY = "feecurrency";                                   //委托付款>代垫基本信息>附加费币别

    //标识代垫单的退款金额
    public static final String REFUNAMT = "e_refundamt";

    /**
     * 付款日期
     */
    public static final String HEAD_PAYDATE = "head_paydate";

    /**
     * 是否为影像扫描单据
     */
    public static final String HEAD_NEEDIMAGESCAN = "needimagescan";

    /**
     * 是否无票
     */
    public static final String HEAD_NOINVOICE = "noinvoice";

    /**
     * 是否全为电子发票
     */
    public static final String HEAD_IS_ALL_EINVOICE = "is_all_einvoice";
    /**
     * 报销类型
     */
    public static final String HEAD_REIMBURSETYPE = "reimbursetype";
    /**
     * 明细行-收支金额
     */
    public static final String ENTRY_ITEM_INOUT_AMOUNT = "iteminoutamount";
    /**
     * 明细行-发票类型
     */
    public static final String ENTRY_ITEM_INVOICE_TYPE = "invoicetypeitem";
    /**
     * 明细行-发票类型Id
     */
    public static final String ENTRY_ITEM_INVOICEID_TYPE = "invoicetypeiditem";

    /**
     * 明细行-发票号码
     */
    public static final String ENTRY_ITEM_FROM = "itemfrom";

    /**
     * 预提代扣税承担方
     */
    public static final String HEAD_WH_TAXBEAR = "whtaxbear";
    /**
     * 原币-费用预提代扣税额总计
     */
    public static final String HEAD_ORI_TOTAL_WHTAX_EXP = "totalwhtaxamount";
    /**
     * 本位币-费用预提代扣税额总计
     */
    public static final String HEAD_TOTAL_WHTAX_EXP = "totalcurwhtaxamount";
    /**
     * 原币-发票代扣税额总计
     */
    public static final String HEAD_ORI_TOTAL_WHTAX_INV = "totalinvwhtaxamount";
    /**
     * 本位币-发票代扣税额总计
     */
    public static final String HEAD_TOTAL_WHTAX_INV = "totalcurinvwhtaxamount";
}
