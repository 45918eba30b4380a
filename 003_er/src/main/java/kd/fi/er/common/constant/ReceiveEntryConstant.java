/*
 * Keys for the receiving-account entry of expense bills and its amount fields, plus one mobile
 * view key each for daily, public and trip reimbursement, daily and trip loan, prepayment and
 * application, all shaped er_...recentry_mb. Most amount keys come in pairs: an original-currency
 * key with "ori" or "orgi" in front and a base-currency key without it, such as "orireceiveamount"
 * with "receiveamount", or "orgiwriteoffamount" with "writeoffamount". The two prefixes are not
 * interchangeable, so take keys from these constants rather than building them. Some names differ
 * from their keys: ENTRY_STATUS holds "billstatusfield", and ACC_ISDEFAULT holds plain
 * "isdefault".
 */
package kd.fi.er.common.constant;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 收款用的常量类
 */
@SdkDeprecated
public class ReceiveEntryConstant {

    /** 日常报销视图 */
    public static final String DAILYREIMBURSERECENTRY_VIEW = "er_dailyreimrecentry_mb";
    /** 对公报销视图 */
    public static final String PUBREIMBURSERECENTRY_VIEW = "er_pubreimrecentry_mb";

    /** 日常借款视图 */
    public static final String DAILYLOANRECENTRY_VIEW = "er_dailyloanrecentry_mb";

    /** 差旅报销视图 */
    public static final String TRIPREIMBURSERECENTRY_VIEW = "er_tripreimrecentry_mb";

    /** 差旅借款视图 */
    public static final String TRIPLOANRECENTRY_VIEW = "er_triploanrecentry_mb";

    /** 预支视图 */
    public static final String PREPAYRECENTRY_VIEW = "er_prepayrecentry_mb";

    /** 费用申请视图*/
    public static final String APPLYPAYRECENTRY_VIEW = "er_applypayrecentry_mb";

    /** 收款账户分录 */
    public static final String ACCOUNT_ENTRY = "accountentry";
    /**
     * 付款账户分组标签
     */
    public static final String TOTAL_ENCASH_AMOUNT_LABEL = "totalencashamountlabel";
    /**
     * 付款方式
     */
    public static final String PAY_MODE = "paymode";
    /**
     * 付款人
     */
    public static final String PAYER = "payer";
    /**
     * 付款账户
     */
    public static final String PAYER_ACCOUNT = "payeraccount";
    /**
     * 付款账户名称
     */
    public static final String PAYER_ACCOUNT_NAME = "payeraccountname";
    /**
     * 收款账户
     */
    public static final String PAYER_ACCOUNT01 = "payeraccount01";
    /**
     * 收款账户
     */
    public static final String PAYER_ACCOUNT02 = "payeraccount02";

    /**
     * 收款币别
     */
    public static final String ACCOUNT_CURRENCY = "accountcurrency";
    /**
     * 收款费用比例
     */
    public static final String ACCOUNT_QUOTETYPE = "accquotetype";
    /**
     * 原币收款
     */
    public static final String ORI_RECEIVE_AMOUNT = "orireceiveamount";
    /**
     * 本币收款
     */
    public static final String RECEIVE_AMOUNT = "receiveamount";
    /**
     * 收款对应的汇率
     */
    public static final String ACC_EXCHANGERATE = "accexchangerate";
    /**
     * 收款账户是否默认
     */
    public static final String ACC_ISDEFAULT = "isdefault";
    /**
     * 收款银行名称
     */
    public static final String ACC_PAYERBANK = "payerbank";
    /**
     * 收款银行logo
     */
    public static final String ACC_PAYERBANKLOGO = "banklogo";
    /**
     * 收款银行背景图片
     */
    public static final String ACC_PAYERBANKBACKGROUND = "backgroundimg";

    /**
     * 收款账户对应源单行的Id
     */
    public static final String ACC_SOURCEENTRYID = "accsourceentryid";

    /** 报销单收款分录相关字段 */
    /**
     * 原币可用余额
     */
    public static final String ENTRY_ORI_ACC_BAL_AMOUNT = "oriaccbalamount";
    /**
     * 可用余额
     */
    public static final String ENTRY_ACC_BAL_AMOUNT = "accbalamount";
    /**
     * 原币已结算金额
     */
    public static final String ENTRY_ORI_ACC_PAY_AMOUNT = "oriaccpayedamount";
    /**
     * 已结算金额
     */
    public static final String ENTRY_ACC_PAY_AMOUNT = "accpayedamount";
    /**
     * 原币未结算金额
     */
    public static final String ENTRY_ORI_NOT_PAY_AMOUNT = "oriaccnotpayamount";
    /**
     * 未结算金额
     */
    public static final String ENTRY_NOT_PAY_AMOUNT = "accnotpayamount";
    /**
     * 已构建应付（收款前）、已构建应收（付款前）
     */
    public static final String ENTRY_BUILD_AMOUNT = "buildedamount";
    /** 收款明细预计还款日、预计回款日 */
    public static final String ENTRY_REPAY_DATE = "entryrepaydate";
    /** 收款分录状态 billstatusfield */
    public static final String ENTRY_STATUS = "billstatusfield";

    /** 申请分录相关字段 */
    /**
     * 原币可分摊金额
     */
    public static final String ORI_ACC_APP_AMOUNT = "oriaccappamount";
    /**
     * 可分摊金额
     */
    public static final String ACC_APP_AMOUNT = "accappamount";

    /**
     * 收款明细对应的原币核销金额字段
     */
    public static final String ORGI_WRITEOFF_AMOUNT = "orgiwriteoffamount";
    /**
     * 收款明细对应的本币核销金额字段
     */
    public static final String WRITEOFF_AMOUNT = "writeoffamount";

    /** 实还借款分摊金额 */
    public static final String REPAID_AMOUNT = "repaidamount";

    /** 承担部门Id */
    public static final String PAYER_DEPT_ID = "payerdeptid";
    /** 承担公司Id */
    public static final String PAYER_COMP_ID = "payercompid";

    /**
     * The key "acccostcompany" takes the "acc" prefix of this entry's other keys, such as
     * "accexchangerate" and "accquotetype". It is a field separate from BasePageConstant's
     * "costcompany" and "entrycostcompany" and from PAYER_COMP_ID's "payercompid", and unlike the
     * amount keys it has no original/base pair.
     */
    public static final String ACCCOSTCOMPANY="acccostcompany";
}
