/*
 * Holds the SELECT column lists used to assemble the invoice report query over several sources:
 * current expense bills with their invoice entries, checking-pay bills, invoice-order bills, plane
 * checking records and history data. Each source gets a field array that renames its columns to
 * one shared set of aliases and fills absent ones with constants, so the rows can be read by the
 * same outer select. A static block joins selected arrays into comma-separated strings for direct
 * use in SQL text. All members are static.
 */
package kd.fi.er.report.invoice.service.util;

import kd.fi.er.report.enums.InvoiceHeadNameType;

import org.apache.commons.lang3.StringUtils;

/**
 * Only a holder of static constants; callers read the arrays or their joined SQL strings, and
 * nothing here runs a query.
 */
public class InvoiceRptSQL {
    /**
     * History invoice rows carry fewer columns than live ones, so literals such as '4' for
     * invoicefrom, '2' for invoicesequencenum and zero withholding amounts fill the gaps. CONCAT
     * with an empty string turns taxrate_invoice into text for alltaxrate. The alias
     * invociceentryid is spelled as the join arrays expect, so it must stay unchanged.
     */
    public static final String[] historyInvoiceSelectFields = new String[]{"billno as excelbillno", "id as invociceentryid", "invoicedate as invoicedate", "invoicetype", "invoicecode", "invoiceno", "totalamount", "taxrate_invoice", "CONCAT( taxrate_invoice,'')  as alltaxrate", "'4' as invoicefrom", "' ' as remark_invoice", "count", "passengername", "' ' as seatgrade", "invoicefromcity", "'-' as ie_validatest", "invoicetocity", "buyerorgname", "makeoutcompname", "taxamount_invoice", "offset_invoice", "offsetamount", "0 as inoutamount", "' ' as reasonfortransferout", "goodsname", "' ' as buyertaxno", "' ' as salertaxno_h", "' ' as invoicevalidatemessage", "'2' as invoicesequencenum", "' ' as invoicesequencenuminfo", "'1' as invoiceischange", "null as head_paydate", "0 as withholdingtaxrate", "0 as withholdingtaxamount", "0 as curwithholdingtaxamount"};
    /**
     * Header columns for history bills, aliased like the bill part of mainSelectFieds, with
     * summarytype fixed at 0 and head_paydate null.
     */
    public static final String[] historyBillSelectFields = new String[]{"billno", "org", "company", "costdept", "costcompany", "paycompany", "description", "applier", "currency", "bizdate", "billtype", "0 as summarytype", "id", "auditdate", "billstatus", "null as head_paydate"};
    /**
     * History invoice-order rows have no org, company or department, so these read 0;
     * expcommitcomnum stands in for costcompany and vouchernum supplies vouchercode.
     */
    public static final String[] historyInvoiceOrderSelectFields = new String[]{"billno", "0 as org", "0 as paycompany", "0 as costdept", "' ' as description", "0 as company", "expcommitcomnum as costcompany", "currency", "0 as summarytype", "id", "auditdate", "billstatus", "vouchernum as vouchercode", "0 as vouchertype", "0 as vouchercreator", "' ' as voucherinfo", "null as head_paydate"};
    /**
     * Checking-pay history bills store their organisations under other names: company becomes
     * costcompany, appliercompany becomes company and applierdept becomes org. Unlike the arrays
     * above, this one is not final.
     */
    public static String[] historyCheckingPayBillSelectFields = new String[]{"billno", "0 as paycompany", "' ' as description", "0 as costdept", "company as costcompany", "appliercompany as company", "applierdept as org", "applier", "currency", "bizdate", "billtype", "0 as summarytype", "id", "auditdate", "billstatus", "null as head_paydate"};
    /**
     * These SQL strings are filled in the static block from the arrays above. They are not final,
     * so any reassignment elsewhere would change every later query that reads them.
     */
    public static String historyInvoiceSelectFieldsSQL;
    public static String historyBillSelectFieldsSQL;
    public static String historyInvoiceOrderSelectFieldsSQL;
    public static String historyCheckingPayBillSelectFieldsSQL;
    /**
     * Final arrays assigned once in the static block below rather than at declaration.
     */
    public static final String[] mainSelectFieds;
    public static final String[] mainCheckingPaySelectFieds;
    public static String mainSelectFieldsSQL;
    public static String mainCheckingPaySelectFiedsSQL;
    /**
     * The join arrays below get no joined SQL string here, so callers must join them themselves.
     */
    public static final String[] joinSelectFields;
    public static final String[] joinSelectFieldsHistory;
    public static final String[] joinSelectFields2;
    public static final String[] planeCheckingBillSelectFields;
    public static final String[] invoiceInfoFields;
    public static String invoiceInfoFieldsSQL;
    public static final String[] invoiceInfoJoinFields;
    public static final String[] planeCheckingInfoFields;
    public static String planeCheckingInfoFieldsSQL;
    public static final String[] mainSelectInvoiceFields;
    public static String mainSelectInvoiceFieldsSQL;

    /**
     * No instance state exists, so an instance offers nothing beyond the static members.
     */
    public InvoiceRptSQL() {
    }

    static {
        // Java runs static initializers in textual order, so the history arrays on the field lines
        // are already filled when they are joined here.
        historyInvoiceSelectFieldsSQL = StringUtils.join(historyInvoiceSelectFields, ",");
        historyBillSelectFieldsSQL = StringUtils.join(historyBillSelectFields, ",");
        historyInvoiceOrderSelectFieldsSQL = StringUtils.join(historyInvoiceOrderSelectFields, ",");
        historyCheckingPayBillSelectFieldsSQL = StringUtils.join(historyCheckingPayBillSelectFields, ",");
        // Columns of the invoice entry are prefixed invoiceentry., and unprefixed names come from
        // the bill header. The CASE shows an alltaxrate of '0' as a blank, and istartcity and
        // idestcity are renamed to the shared city aliases.
        mainSelectFieds = new String[]{"invoiceentry.id", "invoiceentry.invoicedate as invoicedate", "invoiceentry.invoicetype as invoicetype", "invoiceentry.invoicecode as invoicecode", "invoiceentry.invoiceno as invoiceno", "invoiceentry.totalamount as totalamount", "invoiceentry.taxrate_invoice as taxrate_invoice", "case when invoiceentry.alltaxrate='0' then ' ' else invoiceentry.alltaxrate end as alltaxrate", "invoiceentry.invoicefrom as invoicefrom", "invoiceentry.remark_invoice as remark_invoice", "invoiceentry.count as count", "invoiceentry.passengername as passengername", "invoiceentry.buyerorgname as buyerorgname", "invoiceentry.makeoutcompname as makeoutcompname", "invoiceentry.taxamount_invoice as taxamount_invoice", "invoiceentry.offset_invoice as offset_invoice", "invoiceentry.offsetamount as offsetamount", "invoiceentry.istartcity as invoicefromcity", "invoiceentry.idestcity as invoicetocity", "invoiceentry.ie_validatest as ie_validatest", "invoiceentry.seatgrade as seatgrade", "invoiceentry.inoutamount as inoutamount", "invoiceentry.reasonfortransferout as reasonfortransferout", "invoiceentry.buyertaxno as buyertaxno", "invoiceentry.salertaxno_h as salertaxno_h", "invoiceentry.invoicegoodsname as goodsname", "billno", "org", "company", "costcompany", "costdept", "paycompany", "description", "applier", "currency", "bizdate", "billtype", "0 as summarytype", "id", "invoiceentry.id as invociceentryid", "auditdate", "billstatus", "invoiceentry.validatemessage as invoicevalidatemessage", "invoiceentry.sequencenum as invoicesequencenum", "invoiceentry.sequencenuminfo as invoicesequencenuminfo", "invoiceentry.invoiceischange as invoiceischange", "head_paydate"};
        // Checking-pay bills have no cost department or separate pay company, so company fills
        // both costcompany and paycompany, costdept is 0 and applyexplain becomes description.
        // ie_validatest is fixed at '3', and alltaxrate is passed through without the
        // blank-for-zero CASE used above.
        mainCheckingPaySelectFieds = new String[]{"invoiceentry.id", "invoiceentry.invoicedate as invoicedate", "invoiceentry.invoicetype as invoicetype", "invoiceentry.invoicecode as invoicecode", "invoiceentry.invoiceno as invoiceno", "invoiceentry.totalamount as totalamount", "invoiceentry.taxrate_invoice as taxrate_invoice", "invoiceentry.alltaxrate as alltaxrate", "invoiceentry.invoicefrom as invoicefrom", "invoiceentry.remark_invoice as remark_invoice", "invoiceentry.count as count", "invoiceentry.passengername as passengername", "invoiceentry.buyerorgname as buyerorgname", "invoiceentry.makeoutcompname as makeoutcompname", "invoiceentry.taxamount_invoice as taxamount_invoice", "invoiceentry.offset_invoice as offset_invoice", "invoiceentry.offsetamount as offsetamount", "invoiceentry.buyertaxno as buyertaxno", "invoiceentry.salertaxno_h as salertaxno_h", "0 as inoutamount", "' ' as reasonfortransferout", "invoiceentry.invoicefromcity as invoicefromcity", "invoiceentry.invoicetocity as invoicetocity", "'3' as ie_validatest", "' ' as seatgrade", "invoiceentry.invoicegoodsname as goodsname", "billno", "company as costcompany", "0 as costdept", "company as paycompany", "applyexplain as description", "applierdept as org", "appliercompany as company", "applier", "currency", "bizdate", "billtype", "0 as summarytype", "id", "invoiceentry.id as invociceentryid", "auditdate", "billstatus", "invoiceentry.validatemessage as invoicevalidatemessage", "invoiceentry.sequencenum as invoicesequencenum", "invoiceentry.sequencenuminfo as invoicesequencenuminfo", "invoiceentry.invoiceischange as invoiceischange", "null as head_paydate"};
        // StringUtils.join puts a bare comma between elements, so {"billno","0 as org"} becomes
        // "billno,0 as org"; each element must already be a complete select item.
        mainSelectFieldsSQL = StringUtils.join(mainSelectFieds, ",");
        mainCheckingPaySelectFiedsSQL = StringUtils.join(mainCheckingPaySelectFieds, ",");
        // Outer select over rows already aliased by the arrays above. bizdate is turned into
        // yyyy-MM-dd text while the raw date is kept as bizdatenew, and the entry id is read
        // through invoiceentry.id.
        joinSelectFields = new String[]{"invoicedate", "invoicetype", "invoicecode", "invoiceno", "totalamount", "taxrate_invoice", "alltaxrate", "invoicefrom", "remark_invoice", "count", "passengername", "invoicefromcity", "invoicetocity", "ie_validatest", "seatgrade", "buyerorgname", "makeoutcompname", "taxamount_invoice", "offset_invoice", "offsetamount", "inoutamount", "reasonfortransferout", "goodsname", "billno", "org", "company", "costcompany", "costdept", "paycompany", "description", "applier", "currency", "to_char(bizdate,'yyyy-MM-dd') as bizdate", "bizdate as bizdatenew", "billtype", "summarytype", "id", "invoiceentry.id as invociceentryid", "auditdate", "billstatus", "buyertaxno", "salertaxno_h", "invoicevalidatemessage", "invoicesequencenum", "invoicesequencenuminfo", "invoiceischange", "head_paydate", "withholdingtaxrate", "withholdingtaxamount", "curwithholdingtaxamount"};
        // Same list as joinSelectFields except the entry id is read from the invociceentryid
        // column, because history rows already carry that alias instead of an invoiceentry prefix.
        joinSelectFieldsHistory = new String[]{"invoicedate", "invoicetype", "invoicecode", "invoiceno", "totalamount", "taxrate_invoice", "alltaxrate", "invoicefrom", "remark_invoice", "count", "passengername", "invoicefromcity", "invoicetocity", "ie_validatest", "seatgrade", "buyerorgname", "makeoutcompname", "taxamount_invoice", "offset_invoice", "offsetamount", "inoutamount", "reasonfortransferout", "goodsname", "billno", "org", "company", "costcompany", "costdept", "paycompany", "description", "applier", "currency", "to_char(bizdate,'yyyy-MM-dd') as bizdate", "bizdate as bizdatenew", "billtype", "summarytype", "id", "invociceentryid", "auditdate", "billstatus", "buyertaxno", "salertaxno_h", "invoicevalidatemessage", "invoicesequencenum", "invoicesequencenuminfo", "invoiceischange", "head_paydate", "withholdingtaxrate", "withholdingtaxamount", "curwithholdingtaxamount"};
        // Outer select for invoice-order rows. invoicetype codes are remapped: '0' to '3', '1' to
        // '4', '2' to '1', '3' to '10', anything else to ''. goodsname codes become names from
        // InvoiceHeadNameType.getName, looked up once at class load and embedded as literals;
        // codes not listed, such as '7', give ''. A billstatus of 'C' becomes 'E' and every other
        // status becomes 'A'. bizdate is taken from invoicedate, and voucher columns are added at
        // the end.
        joinSelectFields2 = new String[]{"invoicedate", "case when invoicetype='0' then '3'  when invoicetype='1' then '4'  when invoicetype='2' then '1'  when invoicetype='3' then '10'  else '' end as invoicetype", "invoicecode", "invoiceno", "totalamount", "0 as taxrate_invoice", "' ' as alltaxrate", "'3' as invoicefrom", "' ' as remark_invoice", "count", "passengername", "invoicefromcity", "invoicetocity", "ie_validatest", "' ' as seatgrade", "'' as buyerorgname", "'' as makeoutcompname", "0 as taxamount_invoice", " false as offset_invoice", "offsetamount", "0 as inoutamount", "' ' as reasonfortransferout", "case when goodsname='0' then '" + InvoiceHeadNameType.getName("0") + "' when goodsname='1' then '" + InvoiceHeadNameType.getName("1") + "' when goodsname='2' then '" + InvoiceHeadNameType.getName("2") + "' when goodsname='3' then '" + InvoiceHeadNameType.getName("3") + "' when goodsname='4' then '" + InvoiceHeadNameType.getName("4") + "' when goodsname='5' then '" + InvoiceHeadNameType.getName("5") + "' when goodsname='6' then '" + InvoiceHeadNameType.getName("6") + "' when goodsname='9' then '" + InvoiceHeadNameType.getName("9") + "' when goodsname='10' then '" + InvoiceHeadNameType.getName("10") + "' else '' end as goodsname", "billno", "0 as org", "0 as company", "costcompany", "0 as costdept", "0 as paycompany", "' ' as description", "0 as applier", "currency", "to_char(invoicedate,'yyyy-MM-dd') as bizdate", "invoicedate as bizdatenew", "'er_invoiceorderbill' as billtype", "summarytype", "id", "invociceentryid", "auditdate", "case when billstatus='C' then 'E' else 'A' end as billstatus", "' ' as buyertaxno", "' ' as salertaxno_h", "' ' as invoicevalidatemessage", "'2' as invoicesequencenum", "' ' as invoicesequencenuminfo", "'1' as invoiceischange", "null as head_paydate", "withholdingtaxrate", "withholdingtaxamount", "curwithholdingtaxamount", "'' as voucherdate", "null as voucherdatenew", "vouchercode", "0 as vouchertype", "0 as vouchercreator", "0 as voucherid", "' ' as voucherinfo"};
        // Plane checking rows map flight data onto invoice aliases: ticketnum becomes invoiceno,
        // travelername becomes passengername, isdeductible becomes offset_invoice, totaltax
        // becomes offsetamount and count is fixed at 1. invoicecode is itinerarydate formatted
        // with yyyyMMdd, and bizdate comes from happenddate rather than the itinerary date. The
        // invoicetype, goodsname and billstatus CASE rules match joinSelectFields2.
        planeCheckingBillSelectFields = new String[]{"itinerarydate as invoicedate", "case when invoicetype='0' then '3'  when invoicetype='1' then '4'  when invoicetype='2' then '1'  when invoicetype='3' then '10'  else '' end as invoicetype", "case when itinerarydate=null then '-'  else to_char(itinerarydate,'yyyyMMdd') end as invoicecode", "ticketnum as invoiceno", "totalamount", "systemtaxrate as taxrate_invoice", "alltaxrate", "'3' as invoicefrom", "' ' as remark_invoice", "1 as count", "travelername as passengername", "'' as invoicefromcity", "'' as invoicetocity", "'3' as ie_validatest", "' ' as seatgrade", "'' as buyerorgname", "'' as makeoutcompname", "taxamount_invoice", "isdeductible as offset_invoice", "totaltax as offsetamount", "0 as inoutamount", "' ' as reasonfortransferout", "case when invoiceheadnametype='0' then '" + InvoiceHeadNameType.getName("0") + "' when invoiceheadnametype='1' then '" + InvoiceHeadNameType.getName("1") + "' when invoiceheadnametype='2' then '" + InvoiceHeadNameType.getName("2") + "' when invoiceheadnametype='3' then '" + InvoiceHeadNameType.getName("3") + "' when invoiceheadnametype='4' then '" + InvoiceHeadNameType.getName("4") + "' when invoiceheadnametype='5' then '" + InvoiceHeadNameType.getName("5") + "' when invoiceheadnametype='6' then '" + InvoiceHeadNameType.getName("6") + "' when invoiceheadnametype='9' then '" + InvoiceHeadNameType.getName("9") + "' when invoiceheadnametype='10' then '" + InvoiceHeadNameType.getName("10") + "' else '' end as goodsname", "billno", "org", "company", "expcommitcomnum as costcompany", "costdept", "paycompany", "description", "sourcebookedid as applier", "currency", "to_char(happenddate,'yyyy-MM-dd') as bizdate", "happenddate as bizdatenew", "'er_invoiceorderbill' as billtype", "0 as summarytype", "id", "id as invociceentryid", "auditdate", "case when billstatus='C' then 'E' else 'A' end as billstatus", "' ' as buyertaxno", "' ' as salertaxno_h", "' ' as invoicevalidatemessage", "'2' as invoicesequencenum", "' ' as invoicesequencenuminfo", "'1' as invoiceischange", "null as head_paydate", "0 as withholdingtaxrate", "0 as withholdingtaxamount", "0 as curwithholdingtaxamount", "'' as voucherdate", "null as voucherdatenew", "'' as vouchercode", "vouchertype", "vouchercreator", "0 as voucherid", "' ' as voucherinfo"};
        // Invoice info rows have no traveller, deduction or booking data, so constants stand in
        // for travelername, totaltax, offset_invoice and sourcebookedid, all of which
        // planeCheckingBillSelectFields reads by name. Prefixing systemtaxrate with '' gives
        // alltaxrate as text.
        invoiceInfoFields = new String[]{"invoicedate", "invoicenum", "billno", "expcommitcomnum", "invoiceheadnametype", "invoicetype", "auditdate", "billstatus", "'' as travelername", "currency", "0 as offsetamount", "systemtaxrate", "''||systemtaxrate as alltaxrate", "'3' as invoicefrom", "' ' as remark_invoice", "0 as totaltax", "'' as offset_invoice", "0 as sourcebookedid", "'' as voucherdate", "null as voucherdatenew", "'' as vouchercode", "0 as voucherid", "' ' as voucherinfo", "null as head_paydate"};
        invoiceInfoFieldsSQL = StringUtils.join(invoiceInfoFields, ",");
        // Differs from invoiceInfoFields in mapping settleid to id and in reading alltaxrate,
        // invoicefrom and remark_invoice as existing columns. Its source must therefore already
        // provide them, as a query built from invoiceInfoFieldsSQL does.
        invoiceInfoJoinFields = new String[]{"settleid as id", "invoicedate", "invoicenum", "billno", "expcommitcomnum", "invoiceheadnametype", "invoicetype", "auditdate", "billstatus", "'' as travelername", "currency", "0 as offsetamount", "systemtaxrate", "alltaxrate", "invoicefrom", "remark_invoice", "0 as totaltax", "'' as offset_invoice", "0 as sourcebookedid", "'' as voucherdate", "null as voucherdatenew", "'' as vouchercode", "0 as voucherid", "' ' as voucherinfo", "null as head_paydate"};
        // taxamount_invoice is the sum of two tax columns, so orderamounttax 6.00 plus
        // serviceamounttax 0.36 yields 6.36. invoiceheadnametype and invoicetype are blank here,
        // so the CASE expressions in planeCheckingBillSelectFields fall through to '' for these
        // rows. settlemain and settledept supply the cost company and department.
        planeCheckingInfoFields = new String[]{"id", "id as invociceentryid", "itinerarydate", "ticketnum", "ordernum", "org", "company", "settlemain as costcompany", "0 as paycompany", "settledept as costdept", "' ' as description", "'' as invoiceheadnametype", "'' as invoicetype", "happenddate", "travelername", "currency", "totalamount", "orderdeductrate", "orderamounttax+serviceamounttax as taxamount_invoice", "isdeductible", "sourcebookedid", "' ' as invoicevalidatemessage", "'2' as invoicesequencenum", "' ' as invoicesequencenuminfo", "'1' as invoiceischange", "'' as voucherdate", "null as voucherdatenew", "vouchernum as vouchercode", "0 as voucherid", "' ' as voucherinfo", "0 as vouchertype", "0 as vouchercreator", "null as head_paydate"};
        planeCheckingInfoFieldsSQL = StringUtils.join(planeCheckingInfoFields, ",");
        // Invoice-level rows take totalamount from settleamountwithtax and offsetamount from
        // invoicetax. The raw invoiceheadnametype code feeds both buyerorgname and goodsname
        // without the name lookup used in the other arrays, and taxamount_invoice is fixed at
        // 0.00.
        mainSelectInvoiceFields = new String[]{"invoicedate", "invoicetype as invoicetype", "invoicecode", "invoicenum as invoiceno", "settleamountwithtax as totalamount", "' ' as taxrate_invoice", "' ' as alltaxrate", "'3' as invoicefrom", "' ' as remark_invoice", "1 as count", "'' as passengername", "'' as invoicefromcity", "'' as invoicetocity", "'3' as ie_validatest", "' ' as seatgrade", "invoiceheadnametype as buyerorgname", "'' as makeoutcompname", "0.00 as taxamount_invoice", "0 as offset_invoice", "0 as inoutamount", "' ' as reasonfortransferout", "invoicetax as offsetamount", "invoiceheadnametype as goodsname", "billno", "0 as company", "expcommitcomnum as costcompany", "0 as applier", "currency", "org as org", "0 as paycompany", "0 as costdept", "' ' as description", "to_char(invoicedate,'yyyy-MM-dd') as bizdate", "invoicedate as bizdatenew", "'er_invoiceorderbill' as billtype", "0 as summarytype", "id", "id as invociceentryid", "auditdate", "billstatus", "vouchernum as vouchercode", "' ' as voucherinfo", "null as head_paydate", "0 as withholdingtaxrate", "0 as withholdingtaxamount", "0 as curwithholdingtaxamount"};
        mainSelectInvoiceFieldsSQL = StringUtils.join(mainSelectInvoiceFields, ",");
    }
}
