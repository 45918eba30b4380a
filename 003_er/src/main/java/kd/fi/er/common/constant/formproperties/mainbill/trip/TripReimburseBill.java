/*
 * Holds the string keys that other code uses to name fields, entries and settings of a trip
 * reimbursement form, grouped mostly by prefix (HEAD_, TRIP_, DETAIL_, WRITEOFF_, ACCOUNT_,
 * REIM_), with a few keys such as HIGH_SEASON, ITEMFROM and the control-amount keys left
 * unprefixed. Keys inherited from ErTripBaseBill can also be reached through this class, so
 * callers may use TripReimburseBill for both sets. Every String here is a static final
 * compile-time constant, so Java copies its value into each caller at compile time, and changing a
 * value only takes effect in callers that are recompiled. The one piece of shared mutable state is
 * objectThreadLocal: it keeps one Boolean per thread, get() returns null on any thread that has
 * not set it, and a value stays on that thread until remove() is called, so pooled threads carry a
 * leftover flag into later work.
 */
package kd.fi.er.common.constant.formproperties.mainbill.trip;

import kd.fi.er.common.constant.formproperties.mainbill.ErTripBaseBill;
import kd.sdk.annotation.SdkDeprecated;

/**
 * The annotation applies to the outer class only; the nested BillKind and the fields carry no
 * annotation of their own.
 */
@SdkDeprecated
public class TripReimburseBill extends ErTripBaseBill {

    /**
     * Pairs the field key NAME with the two values that field can be compared against, so callers
     * test the stored value with equals against CARD_VIEW or GRID_VIEW.
     */
    public static class BillKind {

        public final static String NAME = "billkind";

        /**
         * The values are the strings "0" and "1", not numbers, so comparing against an int or a
         * char gives no match.
         */
        public static final String CARD_VIEW = "0";

        public static final String GRID_VIEW = "1";

    }

    // 主信息
    public static final String HEAD_CHECKLOANAMOUNT = "checkloanamount";

    // 月度结算金额
    public static final String HEAD_MONTHSETTLEAMOUNT = "monthsettleamount";

    /**
     * Keys from here down to the trip-entry section have no comments of their own; each value is
     * the lowercase field name used in lookups.
     */
    public static final String HEAD_LOANCHECKTYPE = "loanchecktype";

    public static final String HEAD_HEADLOANCURRENCY = "headloancurrency";

    public static final String HEAD_ENABLEALTERCOSTBEAR = "enablealtercostbear";

    public static final String HEAD_OFFSETINVOICENO = "offsetinvoiceno";// 发票抵扣号

    public static final String HEAD_TOTALOFFSETAMOUNT = "totaloffsetamount";// 发票抵扣金额合计

    public static final String HEAD_HASINVOICE = "hasinvoice";// 使用差旅发票抵扣

    public static final String HEAD_ISOPENTRIPSTD = "isopentripstd";// 是否开启差旅标准

    /**
     * The key puts "highseason" before "tripstd", the reverse of the constant name, so search for
     * the value string when tracing where this field is read.
     */
    public static final String HEAD_ISOPENTRIPHIGHSEASONSTD = "isopenhighseasontripstd";// 是否开启旺季标准

    /**
     * The key string does not follow the constant name, so code that reads this field through a
     * literal has to use the value exactly as written here.
     */
    public static final String HEAD_TRIPVHCCTRL = "isnoctrltripvhcctrlv";// 标准,不做管控

    public static final String HEAD_TRIPSTANDCON = "tripstandcon";// 标准要件

    /**
     * Unlike most HEAD_ keys, the value drops the "trip" part that the constant name has.
     */
    public static final String HEAD_TRIPSTDOVER = "stdover";// 单据是否超标

    // 差旅分录
    // 申请单金额
    public static final String TRIP_TRIPAPPAMOUNT = "tripappamount";

    // 申请单原币金额
    public static final String TRIP_TRIPAPPORIAMOUNT = "tripapporiamount";

    public static final String TRIP_ISEXISTMONTHLY = "isexistmonthly";

    public static final String TRIP_TRIPENTRYAREA = "tripentryarea";

    public static final String TRIP_ISCONTROL = "iscontrol";

    public static final String TRIP_ISOVERSTD = "isoverstd";

    /**
     * Keys ending in "ori" pair with the same key without the suffix; going by the
     * original-currency comments above, the "ori" key holds the original-currency amount and the
     * other holds the converted one.
     */
    public static final String TRIP_TAXAMOUNTTOTALORI = "taxamounttotalori";

    public static final String TRIP_TAXAMOUNTTOTAL = "taxamounttotal";
    
    /**
     * Same original-currency and converted pairing as the two tax totals above, here for the
     * totals without tax.
     */
    public static final String TRIP_NOTAXAMOUNTTOTALORI = "notaxamounttotalori";
    public static final String TRIP_NOTAXAMOUNTTOTAL = "notaxamounttotal";

    public static final String TRIP_OFFSET_TRIP = "offset_trip";

    public static final String TRIP_PRICE_TOTAL = "pricetotal";

    public static final String TRIP_TRAVELER = "traveler";

    public static final String TRIP_TRIPENTRYSOURCEID = "tripentrysourceid";// 差旅编辑分录来源行id

    /**
     * This value follows a control-naming pattern rather than the field-name pattern of its
     * neighbours, so it has to match the form's key exactly, including the trailing digits.
     */
    public static final String TRIP_UPDATE_DELETE_FLEX = "cardentryflexpanelap41";

    public static final String TRIP_UPDATETRIPENTRY = "updatetripentry";

    // 国内机票超标金额
    public static final String TRIP_VEHICLEAMOUNT = "tripvehicleamount";

    // 国内机票超标详情
    public static final String TRIP_VEHICLEOVER = "tripvehicleover";

    // 住宿超标金额
    public static final String TRIP_ACCOMMODATIONAMOUNT = "tripaccommodationamt";

    // 住宿超标详情
    public static final String TRIP_ACCOMMODATIONOVER = "tripaccommodationover";

    // 补贴超标金额
    public static final String TRIP_ALLOWANCEAMOUNT = "tripallowanceamount";

    // 补贴超标详情
    public static final String TRIP_ALLOWANCEOVER = "tripallowanceover";

    // 其他超标金额
    public static final String TRIP_OTHERAMOUNT = "tripotheramount";

    // 实付金额
    public static final String TRIP_APPNOTTAXAMOUNT = "tripappnottaxamount";

    // 明细分录
    public static final String DETAIL_ENTRY = "entryentity";

    // 币别
    public static final String DETAIL_ENTRYCURRENCY = "entrycurrency";

    // 报价方式标识
    public static final String DETAIL_QUOTETYPE = "detailquotetype";

    // 汇率
    public static final String DETAIL_EXCHANGERATE = "exchangerate";

    // 单价
    public static final String DETAIL_PRICE = "price";

    // 原币金额
    public static final String DETAIL_CURPRICE = "curprice";
    
    
    /**
     * No comment marks this key; it sits between the original-currency price and the tax rate in
     * the detail block.
     */
    public static final String DETAIL_NOTAXAMOUNT = "notaxamount";

    // 税率(%)
    public static final String DETAIL_TAXRATE = "taxrate";

    // 税额
    public static final String DETAIL_TAXAMOUNT = "taxamount";

    // 申请税额
    public static final String DETAIL_APPROVETAX = "approvetax";

    // 原币报销金额
    public static final String DETAIL_ORIENTRYAMOUNT = "orientryamount";

    // 报销金额
    public static final String DETAIL_ENTRYAMOUNT = "entryamount";

    // 次数/天数
    public static final String DETAIL_DAYCOUNT = "daycount";

    // 备注
    public static final String DETAIL_COMMENT = "comment";

    // 是否按差额免税
    public static final String DETAIL_ISVACTAX = "isvactax";

    // 附件
    public static final String DETAIL_PIC = "pic";

    // 到达地点，船票没有

    public static final String DETAIL_TRIPTOPLACE = "triptoplace";

    // 差旅标准
    public static final String DETAIL_TRIPSTANDARDAMOUNT = "tripstandardamount";

    // 差旅日天数
    public static final String DETAIL_CALDAYCOUNT = "caldaycount";

    // 旺季标准天数
    public static final String HIGH_SEASON_DETAIL_DAYCOUNT = "highseasondaycount";

    // 旺季原标准天数
    public static final String ORIGIN_HIGH_SEASON_DETAIL_DAYCOUNT = "originhighseasondays";

    /**
     * Carries no section prefix even though it sits among the detail and high-season day-count
     * keys.
     */
    public static final String HIGH_SEASON = "highseason";

    /**
     * 线程内的计算标记
     */
    public static ThreadLocal<Boolean> objectThreadLocal = new ThreadLocal<>();

    // 明细分录补充
    public static final String DETAIL_EXPENSEITEM = "expenseitem";

    /**
     * Another "ori" pair: orientryappamount and entryappamount follow the same pattern as
     * orientryamount and entryamount above.
     */
    public static final String DETAIL_ORIENTRYAPPAMOUNT = "orientryappamount";

    public static final String DETAIL_ENTRYAPPAMOUNT = "entryappamount";

    public static final String DETAIL_ISPASSENTRY = "ispassentry";

    public static final String DETAIL_CONTROLMETHOD = "controlmethod";

    public static final String DETAIL_OVERDESC = "overdesc";

    public static final String DETAIL_SETTLEMENTTYPE = "settlementtype";

    public static final String DETAIL_ORDERFORMID = "orderformid";

    /**
     * Last of the supplementary detail keys; the route-specific group starts below.
     */
    public static final String DETAIL_ISMULTICURRENCY = "ismulticurrency";

    // 行程路由特有字段
    public static final String DETAIL_ISDEFAULT = "isdefault";

    public static final String DETAIL_PROVIDER = "provider";

    public static final String DETAIL_FROMCITY = "fromcity";

    public static final String DETAIL_TOCITY = "tocity";

    public static final String DETAIL_CHECKINDATE = "checkindate";

    public static final String DETAIL_CHECKOUTDATE = "checkoutdate";

    public static final String DETAIL_CABINISOVER = "cabinisover";

    /**
     * The name and value both read "tirp" and must be used as they stand, because lookups match
     * the literal string.
     */
    public static final String DETAIL_TIRPCITYSTR = "tirpcitystr";

    public static final String DETAIL_TRIPAREA = "triparea";

    public static final String DETAIL_ORDERNUM = "ordernum";

    public static final String DETAIL_ISACCOMMODATION = "isaccommodation";

    public static final String DETAIL_ISSUBSIDY = "issubsidy";

    public static final String DETAIL_ISTRIPCONTROLOPEN = "istripcontrolopen";

    /**
     * 是否抵扣
     */
    public static final String DETAIL_OFFSET = "offset";

    /**
     * The invoice keys below use an "_entry" suffix on serialno and invoiceno, which sets them
     * apart from INVOICENO_EXT further down.
     */
    public static final String DETAIL_INVOICELINK = "invoicelink";

    public static final String DETAIL_TAXCLASSCODESIMPLENAME = "taxclasscodesimplename";

    public static final String DETAIL_TAXCLASSCODE = "taxclasscode";

    public static final String DETAIL_SERIALNO_ENTRY = "serialno_entry";

    public static final String DETAIL_INVOICENO_ENTRY = "invoiceno_entry";

    public static final String DETAIL_AIRPORTCONSTRUCTIONFEE = "airportconstructionfee";

    /**
     * 行程行补充四个字段
     */
    public static final String DETAIL_TRIP2STARTDATE = "trip2startdate";

    /**
     * The trip2 group continues past the dates and places with traveler, shared-amount and
     * multi-way keys, all of them detail-entry keys.
     */
    public static final String DETAIL_TRIP2ENDDATE = "trip2enddate";

    public static final String DETAIL_TRIP2FROM = "trip2from";

    public static final String DETAIL_TRIP2TO = "trip2to";
    
    public static final String DETAIL_TRIP2TRAVELERS = "trip2travelers";
    
    public static final String DETAIL_TRIP2TRAVELERSCOUNT = "trip2travelerscount";

    /**
     * The "ori" and plain pair again: the shared amount in original currency and in the converted
     * currency.
     */
    public static final String DETAIL_TRIP2ORISHAREDAMOUNT = "trip2orisharedamount";
    
    public static final String DETAIL_TRIP2SHAREDAMOUNT = "trip2sharedamount";
    
    public static final String DETAIL_TRIP2MULWAYTO = "trip2mulwayto";

    public static final String DETAIL_MULSEATGRADE = "mulseatgrade";
    /**
     * 可红冲费用
     */
    public static final String DETAIL_ITEMINOUTAMOUNT = "iteminoutamount";

    /**
     * Sits between the red-reversal amount and the subsidy-standard message, and has no comment of
     * its own.
     */
    public static final String DETAIL_TEXTVEHICLESTANDARD = "textvehiclestandard";

    /**
     * 机票补贴标准超标提示语
     */
    public static final String DETAIL_TRIPSTDSUMUPOVER = "tripstdsumupover";

    /**
     * This flag and the two show keys after it come in pairs: one key for the normal standard and
     * one for the high-season standard.
     */
    public static final String DETAIL_ISOVERVHCSTD = "isovervhcstd";

    public static final String DETAIL_TRIPSTDSHOW = "tripstdshow";

    public static final String DETAIL_HIGH_SEASON_TRIPSTDSHOW = "highseasontripstdshow";

    // 本次行程的实付舱位等级
    public static final String DETAIL_STDSEATGRADE = "stdseatgrade";

    // 是否超标
    public static final String DETAIL_ISOVER = "isover";

    // 超标归属人
    public static final String DETAIL_USEROUTSTDCTRL = "useroutstdctrl";

    // 是否为取消/改签订单
    public static final String DETAIL_CANCELORDER = "iscancelorder";

    /**
     * These four keys go together: a quote type, a currency and an exchange rate for the standard
     * amount, plus a detail field.
     */
    public static final String DETAIL_STDEXPQUOTETYPE = "stdexpquotetype";

    public static final String DETAIL_STDENTRYCURRENCY = "stdentrycurrency";

    public static final String DETAIL_STDEXCHANGERATE = "stdexchangerate";

    public static final String DETAIL_STDDETAIL = "stddetail";

    // 冲销借款分录
    public static final String WRITEOFF_LOANENTRY = "clearloanentry";

    /**
     * Every write-off key below belongs to the entry named by WRITEOFF_LOANENTRY, whose value
     * "clearloanentry" differs from the constant's own name.
     */
    public static final String WRITEOFF_LOANBIZDATE = "loanbizdate";

    public static final String WRITEOFF_LOANBILLNO = "loanbillno";

    public static final String WRITEOFF_LOANDESCRIPTION = "loandescription";

    public static final String WRITEOFF_LOANCURRENCY = "loancurrency";

    public static final String WRITEOFF_LOANEXCHANGERATE = "loanexchangerate";

    /**
     * Balance keys come as an original-currency and accounting-currency pair; the two clear-amount
     * keys further on follow the same pattern.
     */
    public static final String WRITEOFF_LOANORIBALANCEAMOUNT = "loanoribalanceamount";

    public static final String WRITEOFF_LOANACCBALANCEAMOUNT = "loanaccbalanceamount";

    public static final String WRITEOFF_LOANCLEARORIAMOUNT = "loanclearoriamount";

    public static final String WRITEOFF_LOANCLEARAMOUNT = "loanclearamount";

    // 取申请单的冲销分录id
    public static final String WRITEOFF_REQACCOUNTENTRYID = "reqaccountentryid";

    /**
     * The snap keys repeat the clear-amount pair under a "snap" prefix, so both pairs must be kept
     * in step when these keys are renamed.
     */
    public static final String WRITEOFF_SNAPLOANCLEARORIAMOUNT = "snaploanclearoriamount";

    public static final String WRITEOFF_SNAPLOANCLEARAMOUNT = "snaploanclearamount";

    public static final String WRITEOFF_LOANBILLID = "loanbillid";

    public static final String WRITEOFF_SRCBILLTYPE = "srcbilltype";

    public static final String WRITEOFF_LOANENTRYQUOTETYPE = "loanentryquotetype";

    // 申请单分摊/结算发票信息
    // 抵扣金额
    public static final String INVOICE_OFFSETAMOUNT = "offsetamount";

    // 申请单核算分录
    // 报销抵扣金额
    public static final String ACCOUNT_ACCREIMAMOUNT = "accreimamount";

    // 剩余借款抵扣金额
    public static final String ACCOUNT_ACCLOANAMOUNT = "accloanamount";

    // 借款原币金额
    public static final String ACCOUNT_ACCLOANCURRENCY = "accloancurrency";

    // 报销原币金额
    public static final String ACCOUNT_ACCREIMCURRENCY = "accreimcurrency";

    // 差旅申请单核算分录行关联差旅申请单明细行id
    public static final String ACCOUNT_ACCSOURCEENTRYID = "accsourceentryid";

    // 差旅申请单核算分录行关联差旅申请单关联借款单剩余借款
    public static final String ACCOUNT_SRCLOANBALAMOUNT = "srcloanbalamount";

    // 差旅申请单核算分录行关联差旅申请单关联借款单剩余原币借款
    public static final String ACCOUNT_SRCORILOANBALAMOUNT = "srcoriloanbalamount";

    // 控制位，保存核算分录计算抵扣后的生成的借款核算行实际金额（原币）
    public static final String ACCOUNT_LASTACCLOANAMOUNT = "lastaccloanamount";

    /**
     * The constant name and its value spell the word differently; lookups use the value
     * "tripdeductibletax".
     */
    public static final String TRIP_DEDUXIBLETAX = "tripdeductibletax";

    /**
     * Carries the "_ext" suffix rather than the "_entry" suffix used by the detail invoice-number
     * key.
     */
    public static final String INVOICENO_EXT = "invoiceno_ext";

    // 动态表单差旅报销单获取拆分行信息
    public static final String REIM_ISPUSHVAER = "reimIsPushVar";

    /**
     * Unlike the lowercase field keys in this class, the REIM_ values are camelCase, so any code
     * matching them by literal must keep the case.
     */
    public static final String REIM_TRIPENTRY_INDEX = "reimTripEntryIndex";

    public static final String REIM_TRIPENTRYENTITY_INDEX = "reimTripEntryentityIndex";

    public static final String REIM_TRIPENTRY_INVOKECOUNT = "reimTripEntryInvokeCount";

    /**
     * The invoke-count keys come in pairs for the trip entry and its inner entry, matching the two
     * index keys above.
     */
    public static final String REIM_TRIPENTRYENTITY_INVOKECOUNT = "reimTripEntryentityInvokeCount";

    public static final String REIM_PROPERTYCHANGED_INVOKECOUNT = "reimPropertyChangedInvokeCount";

    public static final String REIM_PROPERTYCHANGED_ROWMAP = "reimPropertychangedRowmap";

    /**
     * Has no section prefix and no comment; it sits between the REIM_ keys and the invoice-type
     * key.
     */
    public static final String ITEMFROM = "itemfrom";

    // 发票类型
    public static final String INVOICE_TYPE_ITEM = "invoicetypeitem";

    /**
     * Adds "two" to the existing key names "taxamount" and "approvetax", so the two pairs of
     * fields must not be mixed up.
     */
    public static final String DETAIL_TAXAMOUNTTWO = "taxamounttwo";// 抵扣金额

    public static final String DETAIL_APPROVETAXTWO = "approvetaxtwo";// 申请抵扣金额

    /**
     * The "ori" prefix here pairs with DETAIL_STDEXCHANGERATE and DETAIL_STDEXPQUOTETYPE; note
     * that the quote-type values differ ("oristdquotetype" against "stdexpquotetype").
     */
    public static final String DETAIL_ORISTDEXCHANGERATE = "oristdexchangerate";

    public static final String DETAIL_ORISTDQUOTETYPE = "oristdquotetype";

    public static final String DETAIL_ENTRYAPPAMOUNTSTD = "entryappamountstd";

    /**
     * The three control-amount keys carry no section prefix and differ only by "ori", none, or
     * "cur" before "controlamt".
     */
    public static final String ORICONTROLAMT = "oricontrolamt";

    public static final String CONTROLAMT = "controlamt";

    public static final String CURCONTROLAMT = "curcontrolamt";
    
    // 新建行程事项字段
    
    public static final String TRIP_EXPENSE_ITEM = "tripexpenseitem";
}
