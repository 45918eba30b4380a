/*
 * Holds the string keys for a bill's invoice data: three entry names, then the fields of the
 * invoice rows, the keys that link invoice rows to expense and goods-item rows, and the fields for
 * unbinding, pooling, withholding tax and copying invoice data into detail rows. All members are
 * public static final String compile-time constants with no methods or state. Their values are
 * inlined into callers, so an edited value needs the callers recompiled. Several constants share
 * one value, for example INVOICE_INVOICETYPE and INVOICE_INVOICETYPE_ID, so either name reaches
 * the same field.
 */
package kd.fi.er.common.constant.formproperties.mainbill;

/**
 * 发票分录属性常量
 */
public class InvoiceEntry {
    /**
     * Entry names, not field keys. Further down, the INVOICE_EXPENSE_ keys hold the ids that tie
     * an expense row to an invoice row, and the INVOICE_ITEM_ keys hold goods-detail fields.
     */
    public static final String INVOICEENTRY = "invoiceentry";
    public static final String INVOICEITEMENTRY = "invoiceitementry";
    public static final String INVOICEANDEXPENSE = "invoiceandexpense";

    // 发票分录
    public static final String INVOICE_INVOICETYPE = "invoicetype";                       //发票类型
    /**
     * Same value as INVOICE_INVOICETYPE, so both names reach one field. The separate key
     * invoicetypeid is INVOICE_INVOICETYPEID, declared last in the class.
     */
    public static final String INVOICE_INVOICETYPE_ID = "invoicetype";                       //发票类型
    public static final String INVOICE_INVOICENO = "invoiceno";                           //发票号码
    public static final String INVOICE_INVOICECODE = "invoicecode";                       //发票代码
    /**
     * Price-plus-tax total. Per the notes, INVOICE_INVOICENOTAXAMOUNT holds the pre-tax sum and
     * INVOICE_TAXAMOUNT_INVOICE the summed tax. An invoice of 100.00 before tax with 6.00 tax
     * therefore has a total of 106.00.
     */
    public static final String INVOICE_TOTALAMOUNT = "totalamount";                       //价税合计
    public static final String INVOICE_TAXRATE_INVOICE = "taxrate_invoice";               //发票-税率
    public static final String INVOICE_TAXAMOUNT_INVOICE = "taxamount_invoice";           //发票-税额汇总
    public static final String INVOICE_SERIALNO = "serialno";                             //分录序列号
    public static final String INVOICE_REMARK_INVOICE = "remark_invoice";                 //发票-摘要
    public static final String INVOICE_MAKEOUTCOMPNAME = "makeoutcompname";                       //开票单位
    /**
     * Per its note, a running count of how many times the invoice has been used.
     */
    public static final String INVOICE_COUNT = "count";                       //累积使用次数
    public static final String INVOICE_FROMINVOICECLOUD = "frominvoicecloud";             //是否查验采集
    public static final String INVOICE_BUYERORG = "buyerorg";                             //使用归属组织
    public static final String INVOICE_OFFSET_INVOICE = "offset_invoice";                 //发票是否已被抵消
    public static final String INVOICE_OFFSETAMOUNT = "offsetamount";                     //被冲销金额
    public static final String INVOICE_INOUTAMOUNT = "inoutamount";                       //收支金额
    public static final String INVOICE_REASONFORTRANSFEROUT = "reasonfortransferout";     //转出原因
    public static final String INVOICE_NODEDUCTIONREASON = "nodeductionreason";                 //未抵扣原因
    public static final String INVOICE_BUYERORGNAME = "buyerorgname";                 //所属组织
    public static final String INVOICE_VALIDATEMESSAGE = "validatemessage";                 //查验结果
    public static final String INVOICE_INVOICEDATE = "invoicedate";                 //开票日期-含时分秒
    /**
     * The value is mixed-case, unlike most keys here. Java string comparison is case-sensitive, so
     * reuse it exactly as written. It is a separate field from invoicedate above.
     */
    public static final String INVOICE_CARRIERDATE = "carrierDate";                 //查验数据开票日期-含时分秒
    public static final String INVOICE_ISMAPEXPENSE = "ismapexpense";       //是否关联费用
    public static final String INVOICE_ITEM_EXCLUDEAMOUNT = "excludeamount"; //可报销金额-商品行
    public static final String INVOICE_SEQUENCENUM = "sequencenum";    //百望流水号
    public static final String INVOICE_SEQUENCENUMINFO = "sequencenuminfo";                 //纸票对应蓝冲单信息
    public static final String INVOICE_TICKETCHANGES = "ticketchanges";                 //发票变动标记
    public static final String INVOICE_BUYERTAXNO = "buyertaxno";                 //购买方税号(专)
    /**
     * Header seller tax number. INVOICE_ITEM_SALERTAXNO holds the plain salertaxno key, so the _h
     * suffix is what separates the two fields.
     */
    public static final String INVOICE_SALERTAXNO = "salertaxno_h";                 //销货单位税号
    public static final String INVOICE_INVOICEISCHANGE = "invoiceischange";                 //发票改变标记
    public static final String INVOICE_INVOICENOTAXAMOUNT = "invoicenotaxamount";                 //不含税金额合计
    public static final String INVOICE_TRANSPORTNOTE = "transportnote";                 //详见货物运输服务
    public static final String INVOICE_SEATGRADE = "seatgrade";                 //座位等级
    public static final String INVOICE_IDESTPROVINCE = "idestprovince";                 //目的城市-省级简码



    public static final String INVOICE_ISTARTPROVINCE = "istartprovince";                 //出发城市-省级简码
    public static final String INVOICE_IDESTCITY = "idestcity";                 //目的城市
    public static final String INVOICE_IE_VALIDATEST = "ie_validatest";                             //查验状态
    public static final String INVOICE_INVOICETOCITY = "invoicetocity";                             //下车站
    public static final String INVOICE_INVOICEFROMCITY = "invoicefromcity";                         //上车站
    public static final String INVOICE_INVOICEFROM = "invoicefrom";
    /**
     * Per the note, this one field carries either the price-plus-tax total or the other-department
     * tax rate.
     */
    public static final String INVOICE_ALLTAXRATE = "alltaxrate";//价税合计/他部门税率
    public static final String INVOICE_INVOICEAIRPORTCONSTFEE = "invoiceairportconstfee";//民航发展基金/净值费用合计
    public static final String INVOICE_ISTARTCITY = "istartcity";                 //出发城市
    public static final String INVOICE_PASSENGERNAME = "passengername";                 //乘客姓名
    public static final String INVOICE_FLIGHTTRAINNUMS = "flighttrainnums";             //航班车次号
    public static final String INVOICE_INVOICESRCBILLTYPE = "invoicesrcbilltype";            //发票来源单据类型
    public static final String INVOICE_INVOICESRCENTRYID = "invoicesrcentryid";              //发票来源分录id
    public static final String INVOICE_INVOICESRCBILLID = "invoicesrcbillid";                //发票来源单据Id
    /**
     * Flags an invoice added after reimbursement or after rejection. INVOICE_BILLCREATETIME, which
     * follows, has no note here.
     */
    public static final String INVOICE_ISSUPPLEMENT = "issupplement";                    // 是否报销后补录/驳回补录
    public static final String INVOICE_BILLCREATETIME = "billcreatetime";
    public static final String INVOICE_PASSVERIFYBUYERNAME = "passverifybuyername";         //未验证原因-购方名称
    public static final String INVOICE_PASSVERIFYBUYERTAXNO = "passverifybuyertaxno";         //未验证原因-购方纳税人识别号
    public static final String INVOICE_PERSONALINVOICE = "personalinvoice";                 //是否个人发票
    public static final String INVOICE_INVOICECURRENCY = "invoicecurrency";                 //原币币别
    public static final String INVOICE_INVOICEGOODSNAME = "invoicegoodsname";               //发票商品名称
    public static final String INVOICE_INVOICEALLTAXCODE = "invoicealltaxcode";                             //商品/服务税收分类编码
    public static final String INVOICE_CUSTOMERIDNUMBER = "customeridnumber";               //客户识别号
    public static final String INVOICE_AIRCONSTFEE = "airconstfee";                         //民航发展基金
    public static final String INVOICE_OTHERTOTALTAXAMOUNT = "othertotaltaxamount";         //他部门税额
    public static final String INVOICE_INSURANCEPREMIUM = "insurancepremium";                //保险费
    public static final String INVOICE_IS_RED = "isred";  // 是否红字
    public static final String REGION = "region";  // 地域
    public static final String INVOICE_IS_XBRL = "isxbrl";

    //费用分录
    public static final String INVOICE_EXPENSE_EXPENSEENTRYID = "expenseentryid";       //业务行ID
    /**
     * Together with expenseentryid, this id pairs one expense row with one invoice row in the link
     * entry.
     */
    public static final String INVOICE_EXPENSE_INVOICEENTRYID = "invoiceentryid";              //发票分录ID
    //发票商品明细
    public static final String INVOICE_ITEM_EXPENSEENTRYID = "itementryid";       //业务行ID
    /**
     * In the goods-item link, the business-row id is stored under itementryid rather than
     * expenseentryid, and the invoice id under invoiceheadentryid. The goods-item pair and the
     * expense pair therefore use different keys.
     */
    public static final String INVOICE_ITEM_INVOICEENTRYID = "invoiceheadentryid";              //发票分录ID
    public static final String INVOICE_ITEM_INVOICEITEMTAXRATE = "invoiceitemtaxrate";                 //发票分录商品明细-税率
    public static final String INVOICE_ITEM_INVOICEITEMTAXAMOUT = "invoiceitemtaxamout";               //发票分录商品明细-税额
    public static final String INVOICE_ITEM_GOODSNAME = "goodsname";                 //商品名称
    public static final String INVOICE_ITEM_MODEL = "specmodel";                       //规格型号
    public static final String INVOICE_ITEM_UNIT = "unit";                             //单位
    public static final String INVOICE_ITEM_UNITPRICE = "unitprice";                   //单价
    public static final String INVOICE_ITEM_NUM = "num";                               //数量
    public static final String INVOICE_ITEM_GOODSCODE = "goodscode";                 //商品编码
    public static final String INVOICE_ITEM_INVOICEITEMOFFSET = "invoiceitemoffset";                       //发票明细是否已被抵消
    /**
     * Mixed-case value, like carrierDate; a case-sensitive string match needs the exact spelling.
     */
    public static final String INVOICE_UPLOADSEQ = "uploadSeq";                       //上传序号
    public static final String INVOICE_CLOUD_OFFSET = "invoicecloudoffset";  //发票池是否是被抵消发票
    public static final String INVOICE_START_DATE = "invoicestartdate";           //营运开始日期
    public static final String INVOICE_END_DATE = "invoiceenddate";             //营运结束日期
    public static final String INVOICE_CITY = "invoicecity";                       //城市
    public static final String INVOICE_AIRTIME = "invoiceairtime";                 //乘机日期
    public static final String INVOICE_BUYER_ADDRESS_PHONE = "invoicebuyeraddressphone";    //购方单位名称地址电话
    public static final String INVOICE_FUELSURCHARGE = "invoicefuelsurcharge";                 //燃油附加费
    public static final String INVOICE_ENDORSEMENT = "endorsement";                 //背书单位
    public static final String INVOICE_BUSINESSTYPE = "businesstype";                 //业务类型
    public static final String INVOICE_BLOCKCHAIN = "blockchain";                 //区块链单号
    public static final String INVOICE_LINKDETAIL = "islinkagedetail";                 //是否联动明细信息

    //其他发票关联子表流水号ID，用于关联解绑功能
    public static final String INVOICE_ITEM_SERIALNO = "invoiceitemserialno";               //发票明细流水号ID
    /**
     * Per the section note, these serial-number ids and the is-unbind flags below support binding
     * and unbinding, with one key for goods-detail rows and one for expense rows.
     */
    public static final String INVOICE_EXP_SERIALNO = "invoiceexpserialno";               //发票分录流水号ID

    //是否已解绑,用于关联解绑功能
    public static final String INVOICE_ITEM_ISUNBIND = "invoiceitemisunbind";               //发票明细是否已解绑
    public static final String INVOICE_EXP_ISUNBIND = "invoiceexpisunbind";               //发票分录是否已解绑

    //发票池单据拆分单动态对公对私属性
    public static final String INVOICE_BILLINGPOOLID = "billingpoolid";               //发票池ID
    /**
     * Shares its value with IS_MUTIL_REIMBURSE further down, so both names reach the same field.
     */
    public static final String INVOICE_ISMUTILREIMBURSE = "ismutilreimburse";                    //多人报销

    public static final String INVOICE_SELLERORG = "sellerorg";

    public static final String INVOICE_ISPOOL = "ispool";

    public static final String INVOICE_ORIBALANCEAMOUNT = "oribalanceamount";

    public static final String INVOICE_POOLREIMBURSEAMOUNT = "poolreimburseamount";

    public static final String INVOICE_EXPIRYPAYDATE = "expirypaydate";

    public static final String INVOICE_COUNTRY = "country";

    public static final String INVOICE_COUNTRY_STR = "countrystr";

    //商品行 商品税编、增值税特殊管理
    public static final String INVOICE_TAX_DETAILS = "taxDetails";
    //是否超标报销
    public static final String INVOICE_ISEXCESSREIM = "isexcessreim";

    /**
     * Get-on and get-off times, stored as two separate keys.
     */
    public static final String TIME_GETON = "timegeton";

    public static final String TIME_GETOFF = "timegetoff";

    /**
     * Duplicate of INVOICE_ISMUTILREIMBURSE's value.
     */
    public static final String IS_MUTIL_REIMBURSE = "ismutilreimburse";

    public static final String INVOICE_EXCESSDESC = "excessdesc";

    /**
     * The _h keys here are distinct from the goods-item keys specmodel, unit, num and unitprice
     * above. The suffix alone decides which field is read.
     */
    public static final String INVOICE_SPECMODEL_H = "specmodel_h";

    public static final String INVOICE_UNIT_H = "unit_h";

    public static final String INVOICE_NUM_H = "num_h";

    public static final String INVOICE_UNITPRICE_H = "unitprice_h";

    public static final String INVOICE_ITEM_SALERTAXNO = "salertaxno";
    //发票日记账使用影像数据
    public static final String INVOICE_ITEM_INVOICETYPE_ITEM = "invoicetype_item";//转入源单的明细字段
    /**
     * Per the section note, these _item keys hold invoice values copied into the detail rows of a
     * source bill, each mirroring an invoice field above, such as invoiceno_item for invoiceno.
     */
    public static final String INVOICE_ITEM_INVOICENO_ITEM = "invoiceno_item";
    public static final String INVOICE_ITEM_INVOICEDATE_ITEM = "invoicedate_item";
    public static final String INVOICE_ITEM_INVOICECURRENCY_ITEM = "invoicecurrency_item";
    public static final String INVOICE_ITEM_TOTALAMOUNT_ITEM = "totalamount_item";
    public static final String INVOICE_ITEM_INVOICETAXRATE_ITEM = "invoicetaxrate_item";
    public static final String INVOICE_ITEM_INVOICETAXAMOUNT_ITEM = "invoicetaxamount_item";
    // 代扣代缴发票字段
    public static final String INVOICE_INVOICE_ITEM_EQUAL = "invoiceitemequal";
    /**
     * Withholding-tax rate, amount and exchange-rate fields for withheld invoices.
     * INVOICE_WITHHOLDING_TAXAMOUNT and INVOICE_CUR_WITHHOLDING_TAXAMOUNT are separate fields.
     */
    public static final String INVOICE_WITHHOLDING_TAXRATE = "invwithholdingtaxrate";
    public static final String INVOICE_WITHHOLDING_TAXAMOUNT = "invwithholdingtax";
    public static final String INVOICE_CUR_WITHHOLDING_TAXAMOUNT = "invcurwithholdingtax";
    public static final String INVOICE_EXCHANGE_RATE = "invexchangerate";
    public static final String INVOICE_QUOTE_TYPE = "invexpquotetype";
    public static final String INVOICE_CUR_TOTAL_AMOUNT = "currtotalamount";
    /**
     * Separate from INVOICE_INVOICETYPE_ID, which holds invoicetype; the two keys name different
     * fields.
     */
    public final static String INVOICE_INVOICETYPEID = "invoicetypeid";
}
