/*
 * Names the fields of an expense bill's detail rows as string keys, in three families that mirror
 * each other. Plain detail-row keys come first. The shared-detail rows repeat most of them under
 * keys prefixed "sd", and the withholding entry uses keys prefixed "wh". Amounts mostly come in
 * pairs, one key for the amount and one for its base-currency counterpart marked "curr" or "cur",
 * as the comments on SDEXPENSEAMOUNT and SDCURREXPENSEAMOUNT state. Nothing is computed here, so
 * renaming a field means changing its key and, where one exists, its "sd" twin.
 */
package kd.fi.er.common.constant;

import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkDeprecated;

@KSObject
@SdkDeprecated
public class ExpenseEntryConstant {

    /**
     * The key of the detail entry itself; most keys below address fields on its rows, while
     * SHAREDETAILENTRY and withholdingentry name other entries.
     */
    public static final String EXPE_ENTRY_ENTITY = "expenseentryentity";
    public static final String EXPE_ITEM = "expenseitem";
    /**
     * Most shared-row keys are this row key with "sd" in front: "happendate" becomes
     * "sdhappendate" and "exchangerate" becomes "sdexchangerate", so a renamed field usually needs
     * both keys changed.
     */
    public static final String EXPE_HAPPEN_DATE = "happendate";
    public static final String EXPE_ENTRY_CURRENCY = "entrycurrency";
    /**
     * An exception to the "sd" rule: the row key is "expquotetype" but the shared key is
     * "sdquotetype", so the twin cannot be built by adding the prefix.
     */
    public static final String EXPE_ENTRY_QUOTETYPE = "expquotetype";
    public static final String EXPE_EXCHANGE_RATE = "exchangerate";
    /**
     * The original-currency approved amount, going by the comment on its shared twin
     * SDORIENTRYAMOUNT, even though the constant name does not say approve.
     */
    public static final String EXPE_ORI_AMOUNT = "orientryamount";
    /**
     * APPROVE_TAX and TAX_RATE are separate keys, "approvetax" and "taxrate", with the shared
     * twins "sdapprovetax" and "sdtaxrate".
     */
    public static final String EXPE_APPROVE_TAX = "approvetax";
    public static final String EXPE_TAX_RATE = "taxrate";
    public static final String EXPE_TAX_AMOUNT = "taxamount";
    /**
     * An amount pair: "expenseamount" and its base-currency counterpart "currexpenseamount",
     * matching the shared pair SDEXPENSEAMOUNT and SDCURREXPENSEAMOUNT.
     */
    public static final String EXPE_AMOUNT = "expenseamount";
    public static final String EXPE_CURR_AMOUNT = "currexpenseamount";
    /**
     * The approved amount and its base-currency counterpart, twinned as "sdexpeapproveamount" and
     * "sdexpeapprovecurramount".
     */
    public static final String EXPE_APPROVE_AMOUNT = "expeapproveamount";
    public static final String EXPE_APPROVE_CURR_AMOUNT = "expeapprovecurramount";
    /**
     * Balance and usage keys come in original/base pairs, but the original side is spelled "orgi"
     * here and "ori" in the lines after, so copy keys exactly rather than building them.
     */
    public static final String ORGI_EXPE_BALANCE_AMOUNT = "orgiexpebalanceamount";
    public static final String EXPE_BALANCE_AMOUNT = "expebalanceamount";
    /**
     * Used amounts: the key with "ori" comes first, then the one without it.
     */
    public static final String EXPE_ORI_USED_AMOUNT = "exporiusedamount";
    public static final String EXPE_USED_AMOUNT = "expusedamount";
    public static final String EXPE_ORI_REPAY_AMOUNT = "expeorirepayamount";
    public static final String EXPE_REPAY_AMOUNT = "experepayamount";
    /**
     * Already-reimbursed amounts: "expeorihasreimamount" with "ori" and "expehasreimamount"
     * without it.
     */
    public static final String EXPE_ORI_HAS_REIMAMOUNT = "expeorihasreimamount";
    public static final String EXPE_HAS_REIMAMOUNT = "expehasreimamount";

    /** 费用承担公司 */
    public static final String EXPE_ENTRY_COSTCOMPANY = "entrycostcompany";
    /** 费用承担部门 */
    public static final String EXPE_ENTRY_COSTDEPT = "entrycostdept";

    // 发票号码
    public static final String EXPE_INVOICE_NO = "invoiceno_entry";
    // 发票代码
    public static final String EXPE_INVOICE_CODE = "invoicelink";
    /**
     * 是否专票
     */
    public static final String EXPE_SPECIAL_INVOICE = "is_special_invoice";
    /** 代理人金额 */
    public static final String PROXYAMT = "proxyamt";
    /** 代理人本位币金额 */
    public static final String CURPROXYAMT = "curproxyamt";
    /** 收款人 */
    public static final String REIMBURSER = "reimburser";

    /**
     * 移入移出金额
     */
    public static final String ITEMINOUTAMOUNT = "iteminoutamount";

    /**
     * The transfer-out reason sits beside ITEMINOUTAMOUNT but has no "sd" twin in this class,
     * while ITEMINOUTAMOUNT has "sditeminoutamount".
     */
    public static final String ITEMREASONFORTRANSFEROUT = "itemreasonfortransferout";

    /**
     * The no-deduction reason key; like the transfer-out reason, it has no "sd" twin.
     */
    public static final String ITEMNODEDUCTIONREASON="itemnodeductionreason";

    /**
     * The same string, "offset", as ErExpenseItemConstant.OFFSET, but final here;
     * ErTripExpenseItemConstant.OFFSET is "isoffset", a different field.
     */
    public static final String OFFSET = "offset";
    /**
     * 计提可抵扣增值税
     */
    public static final String DEDUCTIBLETAX = "deductibletax";
    /**
     * 单据来源
     */
    public static final String ITEMFROM = "itemfrom";
    /** 单价 */
    public static final String EXPE_PRICE = "price";
    /** 本币单价 */
    public static final String EXPE_CURPRICE = "curprice";

    /**
     * 分录-费用明细查看
     */
    public static final String SHAREDETAILVIEW = "sharedetailview";

    /** 日常费用 、差旅费用共享费用分录实体 */
    public static final String ER_SHAREDETAILVIEW = "er_sharedetailview";

    /**
     * 按照共享分录生成凭证：分录行是共享前还是共享后
     */
    public static final String ISBEFORESHARE = "isbeforeshare";

    /**
     * 共享-行
     */
    public static final String SHAREDETAILENTRY = "sharedetailentry";

    /**
     * 共享-费用承担公司
     */
    public static final String SDENTRYCOSTCOMPANY = "sdentrycostcompany";

    /**
     * 共享-费用承担部门
     */
    public static final String SDENTRYCOSTDEPT = "sdentrycostdept";

    /**
     * 共享-费用类型
     */
    public static final String SDEXPENSEITEM = "sdexpenseitem";

    /**
     * 共享-项目
     */
    public static final String SDSTD_PROJECT = "sdstd_project";

    /**
     * A shared-row month key; no plain row key here pairs with it, so it breaks the rule of "sd"
     * plus the row key.
     */
    public static final String SDENTRYMONTH = "sdentrymonth";

    /**
     * 共享-费用发生日期
     */
    public static final String SDHAPPENDATE = "sdhappendate";

    /**
     * 共享-币别
     */
    public static final String SDENTRYCURRENCY = "sdentrycurrency";

    /**
     * 共享-汇率
     */
    public static final String SDEXCHANGERATE = "sdexchangerate";

    /**
     * 共享-发生金额
     */
    public static final String SDEXPENSEAMOUNT = "sdexpenseamount";

    /**
     * 共享-本位币发生金额
     */
    public static final String SDCURREXPENSEAMOUNT = "sdcurrexpenseamount";


    /**
     * 共享-税率
     */
    public static final String SDTAXRATE = "sdtaxrate";

    /**
     * 共享-税额
     */
    public static final String SDTAXAMOUNT = "sdtaxamount";


    /**
     * 共享-核准税率
     */
    public static final String SDAPPROVETAX = "sdapprovetax";

    /**
     * 共享-原币核准金额（不含税）
     */
    public static final String SDORIENTRYAMOUNT = "sdorientryamount";

    /**
     * 共享-核准金额
     */
    public static final String SDEXPEAPPROVEAMOUNT = "sdexpeapproveamount";

    /**
     * 共享-本位币核准金额
     */
    public static final String SDEXPEAPPROVECURRAMOUNT = "sdexpeapprovecurramount";

    /**
     * 共享-单价
     */
    public static final String SDPRICE = "sdprice";

    /**
     * 共享-本位币单价
     */
    public static final String SDCURPRICE = "sdcurprice";

    /**
     * 共享-分摊比例(%)
     */
    public static final String SDSHARERATE = "sdsharerate";
    /**
     * 共享-备注
     */
    public static final String SDREMARK = "sdremark";

    /** 共享-费用比例 */
    public static final String SDQUOTETYPE = "sdquotetype";

    /**
     * 共享 -是否专票
     */
    public static final String SDIS_SPECIAL_INVOICE = "sdis_special_invoice";

    /**
     * 共享 -是否冲销
     */
    public static final String SDOFFSET = "sdoffset";

    /**
     * 共享 -计提可抵扣增值税
     */
    public static final String SDDEDUCTIBLETAX = "sddeductibletax";

    /**
     * 共享-发票号码
     */
    public static final String SDINVOICENO_ENTRY = "sdinvoiceno_entry";
    /**
     * 共享-发票代码
     */
    public static final String SDINVOICELINK = "sdinvoicelink";
    /**
     * 共享-序列号
     */
    public static final String SDSERIALNO_ENTRY = "sdserialno_entry";
    /**
     * 共享-发票类型
     */
    public static final String SDINVOICETYPEITEM = "sdinvoicetypeitem";
    /**
     * 共享-名称
     */
    public static final String SDEXPENSEGOODSNAME = "sdexpensegoodsname";
    /**
     * 共享-税种
     */
    public static final String SDTAXCLASSCODE = "sdtaxclasscode";
    /**
     * 共享-税目名称
     */
    public static final String SDTAXCLASSCODESIMPLENAME = "sdtaxclasscodesimplename";
    /**
     * 共享-机建费税率
     */
    public static final String SDAIRPORTCONSTRUCTIONFEE = "sdairportconstructionfee";
    /**
     * 机建费税率
     */
    public static final String AIRPORTCONSTRUCTIONFEE = "airportconstructionfee";

    /**
     * 共享-单据来源
     */
    public static final String SDITEMFROM = "sditemfrom";

    /**
     * wait实体分录id字段
     */
    public static final String LKWAITENTRYID="lkwaitentryid";
    /**
     * 共享-归属成本中心
     */
    public static final String SDSTD_ENTRYCOSTCENTER = "sdstd_entrycostcenter";

    /**
     * 共享-物流类型
     */
    public static final String SDENTRYWLTYPE = "sdentrywltype";

    /**
     * 共享-物流单位
     */
    public static final String SDENTRYWLUNIT = "sdentrywlunit";

    /**
     * 共享-产品类型
     */
    public static final String SDENTRYPRODUCTTYPE = "sdentryproducttype";

    /**
     * 计算规则的开始和结束日期字段
     */
    public static final String MONTHRULE_STARTDATE = "monthrule_startdate";
    /**
     * Pairs with MONTHRULE_STARTDATE as the end-date key of the same range.
     */
    public static final String MONTHRULE_ENDDATE = "monthrule_enddate";

    /*
     *分摊明细所属的分摊实体字段
     */
    public static final String TRIP_ITEM_ENTRY = "entryentity";

    /** 分摊明细行id */
    public static final String SDTRIPITEM = "sdtripitem";

    /**
     * 审批通过后是否已经移入移出
     */
    public static final String SDITEMINOUTAMOUNT = "sditeminoutamount";

    /**
     * 共享-wait实体
     */
    public static final String TRIPITEM_WAIT="tripitem_wait";
    /**
     * wait 实体源单类型
     */
    public static final String ITEM_WBSRCBILLTYPE = "wbsrcbilltype";
    /**
     *   wait实体源单行id
     */
    public static final String ITEM_WBSRCENTRYID = "wbsrcentryid";
    /**
     *   wait实体源单单据Id
     */
    public static final String ITEM_WBSRCBILLID = "wbsrcbillid";
    /**
     *   wait实体源单单据号
     */
    public static final String ITEM_WBSRCBILLNO = "wbsrcbillno";

    /**
     * 分录-代扣明细
     */
    public static final String EntryEntityId_withholdingentry = "withholdingentry";

    /**
     * 分录-序号
     */
    public static final String Withholdingentry_Seq = "seq";

    /**
     * 分录-币别
     */
    public static final String Withholdingentry_Whcurrency = "whcurrency";

    /**
     * 分录-费用比例
     */
    public static final String Withholdingentry_Whquotetype = "whquotetype";

    /**
     * 分录-汇率
     */
    public static final String Withholdingentry_Whexchangerate = "whexchangerate";

    /**
     * 分录-原币可用余额
     */
    public static final String Withholdingentry_Orgiwhbalanceamount = "orgiwhbalanceamount";

    /**
     * 分录-可用余额
     */
    public static final String Withholdingentry_Whbalanceamount = "whbalanceamount";

    /**
     * 分录-代扣本次使用金额
     */
    public static final String Withholdingentry_Whbursedamount = "whbursedamount";

    /**
     * 分录-代扣本次使用本位币金额
     */
    public static final String Withholdingentry_Whbursedcurramount = "whbursedcurramount";

    /**
     * 分录-代扣单据编号
     */
    public static final String Withholdingentry_Withholdingbillno = "withholdingbillno";

    /**
     * 分录-收款人
     */
    public static final String Withholdingentry_Whpayername = "whpayername";

    /**
     * 分录-代扣单据日期
     */
    public static final String Withholdingentry_Whbizdate = "whbizdate";

    /**
     * 分录-代扣单据备注
     */
    public static final String Withholdingentry_Whdescription ="whdescription";

    /**
     * 分录-代扣单据单据來源
     */
    public static final String Withholdingentry_Whbillpayertype = "whbillpayertype";

    /**
     * 分录-代扣收款人
     */
    public static final String Withholdingentry_Whbillpayerid = "whbillpayerid";

    /**
     * 分录-移入费用类型
     */
    public static final String Withholdingentry_Whitemid = "whitemid";

    /**
     * 分录-移入承担公司
     */
    public static final String Withholdingentry_Whcostcompany = "whcostcompany";

    /**
     * 分录-业务类型
     */
    public static final String Withholdingentry_Withholdingtype = "withholdingtype";

    /**
     * 分录-业务来源id
     */
    public static final String Withholdingentry_Whsrcbillid = "whsrcbillid";

    /**
     * 分录-分录行外键
     */
    public static final String Withholdingentry_Whsrcentryid = "whsrcentryid";

    /**
     * 分录-业务来源
     */
    public static final String Withholdingentry_Whsrcbilltype = "whsrcbilltype";

    /**
     * 分录-承担公司
     */
    public static final String Withholdingentry_Whentrycostcompany = "whentrycostcompany";

    /**
     * 分录-承担部门
     */
    public static final String Withholdingentry_Whentrycostdept = "whentrycostdept";


    /**
     * 分录-归属成本中心
     */
    public static final String Withholdingentry_Whentrycostcenter = "whentrycostcenter";
    /**
     * 费用承担成本中心
     */
    public static final String EXPE_ENTRY_COSTCENTER = "std_entrycostcenter";


    /**
     * 代扣税相关字段
     */
    public static final String EXPE_ENTRY_WITHHOLDINGTAXRATE = "withholdingtaxrate";
    /**
     * Withholding-tax amounts: "withholdingtaxamount" has a base-currency key with a "cur" prefix,
     * not "curr" as in "currexpenseamount".
     */
    public static final String EXPE_ENTRY_WITHHOLDINGTAXAMOUNT = "withholdingtaxamount";
    public static final String EXPE_ENTRY_CURWITHHOLDINGTAXAMOUNT = "curwithholdingtaxamount";
    /**
     * The used withholding-tax amount follows the same pattern, "whtaxusedamount" with
     * "curwhtaxusedamount".
     */
    public static final String EXPE_ENTRY_WHTAXUSEDAMOUNT = "whtaxusedamount";
    public static final String EXPE_ENTRY_CURWHTAXUSEDAMOUNT = "curwhtaxusedamount";


    /**
     * "invoicetypeitem" and "invoicetypeiditem" are two distinct keys, and only the first has a
     * shared twin, "sdinvoicetypeitem".
     */
    public static final String EXPE_ENTRY_INVOICETYPEITEM = "invoicetypeitem";
    public static final String EXPE_ENTRY_INVOICETYPEIDITEM = "invoicetypeiditem";
    /**
     * Holds "expenseitem", the same string as EXPE_ITEM, so both constants address one field; its
     * shared twin is SDEXPENSEITEM.
     */
    public static final String EXPE_ENTRY_EXPENSEITEM = "expenseitem";
    /**
     * The tax class code and goods name keys; their shared twins are "sdtaxclasscode" and
     * "sdexpensegoodsname".
     */
    public static final String EXPE_ENTRY_TAXCLASSCODE = "taxclasscode";
    public static final String EXPE_ENTRY_EXPENSEGOODSNAME ="expensegoodsname";
    /**
     * The remark key, with the shared twin "sdremark".
     */
    public static final String EXPE_ENTRY_REMARK = "remark";
    /**
     * The project key "std_project". Its twin keeps the "std_" part after the prefix,
     * "sdstd_project", as "std_entrycostcenter" does with "sdstd_entrycostcenter".
     */
    public static final String EXPE_ENTRY_STD_PROJECT="std_project";

}
