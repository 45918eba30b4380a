/*
 * Builds the invoice report rows for one bill type from three sources. The first is historical
 * invoices from er_invoiceinforptbill, inner-joined to their bills by bill number. The second is
 * current non-itinerary invoices read from the bill type entity. The third, when the monthly
 * invoice list parameter is 0, is itinerary invoices joined through settlement relations to plane
 * checking bills. getDataSet drives the flow, and the history bill numbers it collects are passed
 * to the other queries to exclude those invoices there. The custombillstatus filter item is shared
 * state: getMainDataSetFilter rewrites it, later filter builders read the rewritten value, and
 * getDataSet restores it at the end.
 */
package kd.fi.er.report.invoice.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.er.business.servicehelper.invoice.InvoiceType;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.report.invoice.service.util.InvoiceRptSQL;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * java单据的发票查询报表取数逻辑
 */
public class InvoiceOrderBillInfoImpl extends AbstractInvoiceInfoDataSet{

    private static Log logger = LogFactory.getLog(InvoiceOrderBillInfoImpl.class);
    /**
     * Marked deprecated; this constructor gives the base class only the bill type, with no
     * permission org map.
     */
    @Deprecated
    @SdkDeprecated
    public InvoiceOrderBillInfoImpl(String billType) {
        super(billType);
    }
    /**
     * Passes the permission org map to the base class along with the bill type.
     */
    protected InvoiceOrderBillInfoImpl(String billType,Map<String, Set<Long>> permOrgMap){
        super(billType,permOrgMap);
    }
    /**
     * 1,获取了所有历史发票数据,并过滤掉组织过滤条件能过滤的
     * 2,用历史发票的发票号去获取历史单据信息(java业财单据-业财单据)
     */
    @Override
    public DataSet getDataSet(FilterInfo filterInfo,List<Long> batchFilter) {
        // getMainDataSetFilter rewrites the bill status item for this bill type; the caller's value
        // is put back at the end, as the caller queries the other bill types with the same filter.
        FilterItemInfo billStatusItem = filterInfo.getFilterItem("custombillstatus");
        // Captured before any filter is built so the finally block can restore it; stays null when
        // the item is absent, and then nothing is restored.
        Object billStatus = billStatusItem == null ? null : billStatusItem.getValue();
        List<QFilter> historyInvoiceInfoFilter = getHistoryInfoFilter(filterInfo,getBillType());
        ORM orm = ORM.create();
        // A non-empty batchFilter limits the history invoices to those ids; null or empty means no
        // id restriction. getMainDataSet applies the same list to the current rows, so a batch
        // covers both parts.
        if(!CollectionUtils.isEmpty(batchFilter)){
            historyInvoiceInfoFilter.add(new QFilter("id","in",batchFilter));
        }
        DataSet historyInvoiceInfoSet =orm
                .queryDataSet("kd.fi.er.report.invoice.service.dataset",
                        "er_invoiceinforptbill",
                        InvoiceRptSQL.historyInvoiceSelectFieldsSQL,
                        historyInvoiceInfoFilter.toArray(new QFilter[0]));
        try {
            // The excelbillno values drive both the bill lookup below and the "not in" exclusions
            // in the main and itinerary filters. As a result, an invoice recorded in history is
            // not read a second time from the bill entity.
            Object[] historyBills = this.mapValCollects2List(historyInvoiceInfoSet, "excelbillno");
            QFilter billNoFilter = new QFilter("billno", "in",historyBills);

            List<QFilter> historyBillInfoFilters = getHistoryBillInfoFilter(filterInfo);
            // The bill number restriction is appended to the history bill filters, so only bills
            // named by history invoices are read.
            addList(historyBillInfoFilters,billNoFilter);

            DataSet historyBillDataSet = orm
                    .queryDataSet("kd.fi.er.report.invoice.service.dataset",
                            this.getBillType(),
                            InvoiceRptSQL.historyInvoiceOrderSelectFieldsSQL,
                            historyBillInfoFilters.toArray(new QFilter[0]));
            // Each catch closes the set created just before its try, innermost first, when building the
            // result fails; the returned set still reads them, so they stay open when it succeeds.
            try {
                /**
                 * 获取发票号、所在公司、发票日期、报销人、报销日期等基本信息
                 */
                DataSet historyDataSet= historyInvoiceInfoSet.join(historyBillDataSet, JoinType.INNER)
                        .on("excelbillno", "billno")
                        .select(InvoiceRptSQL.joinSelectFields2)
                        .finish();

                try {
                    /**
                     * java单据过滤条件都是单头的信息
                     */
                    DataSet mainDataSet = getMainDataSet(filterInfo, historyBills,batchFilter);
                    try {
                        DataSet result = historyDataSet.union(mainDataSet);
                        /**
                         * 是否启用月度发票清单
                         */
                        int isusedmonthlyinvoiceentryValue = SystemParamterUtil.getloancheckparam(RequestContext.get().getOrgId(),"isusedmonthlyinvoiceentry");
                        // Reads the parameter for the current request's org. Only the value 0 adds
                        // itinerary rows; any other value leaves them out.
                        if(isusedmonthlyinvoiceentryValue == 0){
                            DataSet itineraryDataSet = getItineraryDataSet(filterInfo, historyBills);
                            try{
                                result = result.union(itineraryDataSet);
                            }catch (Throwable e) {
                                if (itineraryDataSet!=null){
                                    itineraryDataSet.close();
                                }
                                throw e;
                            }
                        }
                        // Applied after all unions, so the empty-result rule and the text filters
                        // reach history, current and itinerary rows alike.
                        result = whereresult(filterInfo, result);
                        // The invoice source filter is applied in memory to the combined set; a
                        // null QFilter here means no source restriction is added.
                        QFilter invoiceItemQF = this.getQFilter(filterInfo,"custominvoicefrom","invoicefrom");
                        if (invoiceItemQF != null) {
                            result = result.filter(invoiceItemQF.toString());
                        }
                        return result;
                    }catch (Throwable e) {
                        if (mainDataSet!=null){
                            mainDataSet.close();
                        }
                        throw e;
                    }
                }catch (Throwable e) {
                    if (historyDataSet!=null){
                        historyDataSet.close();
                    }
                    throw e;
                }
            }catch (Throwable e) {
                if (historyBillDataSet!=null){
                    historyBillDataSet.close();
                }
                throw e;
            }
        }catch (Throwable e) {
            if (historyInvoiceInfoSet!=null){
                historyInvoiceInfoSet.close();
            }
            throw e;
        }finally {
            // Runs on success and on failure, so the caller's FilterInfo gets its own status value
            // back however getDataSet ends.
            if (billStatusItem!=null){
                billStatusItem.setValue(billStatus);
            }
        }
    }

    /**
     * where("1 != 1") keeps the column layout while matching no row. customoffset_invoice counts
     * only when its value equals the string "1"; an offset item with any other value still lets
     * rows through. When no listed item is set, the goods name, passenger name and voucher code
     * filters narrow the result, in that order.
     */
    private DataSet whereresult(FilterInfo filterInfo, DataSet result) {
        // 设置了以下任一过滤项时返回空结果
        if (filterInfo.getFilterItem("customvoucherdate") != null
                || filterInfo.getFilterItem("customapplier.id") != null
                || filterInfo.getFilterItem("customapplier.name") != null
                || filterInfo.getFilterItem("customcompany.id") != null
                || filterInfo.getFilterItem("customcompany.name") != null
                || filterInfo.getFilterItem("custommakeoutcompname") != null
                || filterInfo.getFilterItem("custombuyerorgname") != null
                || filterInfo.getFilterItem("customtaxrate_invoice") != null
                || filterInfo.getFilterItem("customtaxamount_invoice") != null
                || (filterInfo.getFilterItem("customoffset_invoice") != null &&
                        "1".equals(filterInfo.getFilterItem("customoffset_invoice").getValue()))
                || filterInfo.getFilterItem("customie_validatest") != null
                || filterInfo.getFilterItem("customdescription") != null
                || filterInfo.getFilterItem("customcostdept.id") != null
                || filterInfo.getFilterItem("customcostdept.name") != null
                || filterInfo.getFilterItem("custompaycompany.id") != null
                || filterInfo.getFilterItem("custompaycompany.name") != null
                || filterInfo.getFilterItem("customvalidatemessage") != null
                || filterInfo.getFilterItem("custominvoiceischange") != null
                || filterInfo.getFilterItem("customsequencenum") != null
                || filterInfo.getFilterItem("customsequencenuminfo") != null
                || filterInfo.getFilterItem("custominoutamount") != null
                || filterInfo.getFilterItem("customvouchertype.id") != null
                || filterInfo.getFilterItem("customvouchertype.name") != null
                || filterInfo.getFilterItem("customvouchercreator.id") != null
                || filterInfo.getFilterItem("customvouchercreator.name") != null
                || filterInfo.getFilterItem("customhead_paydate") != null
                || filterInfo.getFilterItem("customseatgrade") != null
                || filterInfo.getFilterItem("custominvoicefromcity") != null
                || filterInfo.getFilterItem("custominvoicetocity") != null
                || filterInfo.getFilterItem("custombuyertaxno") != null
                || filterInfo.getFilterItem("customsalertaxno_h") != null
                || filterInfo.getFilterItem("customremark_invoice") != null
                || filterInfo.getFilterItem("customreasonfortransferou") != null){
            result = result.where("1 != 1");
            return result;
        }
        result = whereString(filterInfo, result, "customgoodsname", "goodsname");
        result = whereString(filterInfo, result, "custompassengername", "passengername");
        result = whereString(filterInfo, result, "customvouchercode", "vouchercode");
        return result;
    }

    /**
     * Builds one QFilter from every item under propName and applies it to the column
     * filterPropName. Items are joined with or when orLogic reports or logic, and with and
     * otherwise. For example, two passengername items "= A" and "= B" under or logic become
     * passengername = A or passengername = B. With no items, the result is returned unchanged.
     */
    private DataSet whereString(FilterInfo filterInfo, DataSet result, String propName, String filterPropName) {
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems(propName);
        if(filterItems != null && filterItems.size() > 0){
            QFilter combined = null;
            boolean or = this.orLogic(filterInfo);
            for(FilterItemInfo filterItem : filterItems){
                QFilter itemFilter;
                // An "is null" or "is not null" item whose value is null or empty gets a null
                // operand. Every other item must carry a non-null value, because toString is
                // called on it.
                if (("is null".equals(filterItem.getCompareType()) || "is not null".equals(filterItem.getCompareType())) && (filterItem.getValue() == null || !StringUtils.isNotEmpty(filterItem.getValue().toString()))){
                    itemFilter = new QFilter(filterPropName, filterItem.getCompareType(), null);
                }else {
                    itemFilter = new QFilter(filterPropName, filterItem.getCompareType(), filterItem.getValue().toString());
                }
                if (combined == null) {
                    combined = itemFilter;
                } else if (or) {
                    combined = combined.or(itemFilter);
                } else {
                    combined = combined.and(itemFilter);
                }

            }
            // combined is non-null at this point because the list held at least one item.
            result = result.filter(combined.toString());
        }
        return result;
    }

    private void append(StringBuffer sBuffer, String logicStr, String filterStr) {
        if (sBuffer.length() > 0) {
            sBuffer.append(logicStr).append(filterStr);
        } else {
            sBuffer.append(filterStr);
        }
    }

    private List<Long> getOrgList(FilterInfo filterInfo, String filterPropName) {
        FilterItemInfo orgItemInfo = filterInfo.getFilterItem(filterPropName);
        List<Long> permOrgsList = new ArrayList<Long>();
        if (orgItemInfo != null) {
            if (orgItemInfo != null && "=".equals(orgItemInfo.getCompareType())) {
                Long orgId = (Long) orgItemInfo.getValue();
                permOrgsList.add(orgId);
            } else {
                List<Long> orgIds = (List<Long>) orgItemInfo.getValue();
                for (Long orgId : orgIds) {
                    permOrgsList.add(orgId);
                }
            }
        } else {
            permOrgsList = ReimburseControlUtils.getCompanysWithQueryPerm("em","er_invoiceinfo_query");
        }
        return permOrgsList;
    }

    /**
     * 获取行程单的结算与发票信息
     */
    private DataSet getItineraryDataSet(FilterInfo filterInfo,Object[] historyBills){
        // Invoice filters go to the order bill query, while the only plane checking filter is
        // custominvoiceno, matched against that bill's ticketnum column.
        QFilter[] commonFilters = this.getItineraryDataSetFilter(filterInfo,historyBills).toArray(new QFilter[0]);
        QFilter[] planeCheckingDataSetFilter = this.getPlaneCheckingDataSetFilter(filterInfo).toArray(new QFilter[0]);
        ORM orm = ORM.create();
        DataSet invoiceOrderbillDataSet = orm
                .queryDataSet("kd.fi.er.report.invoice.service.dataset", "er_invoiceorderbill",InvoiceRptSQL.invoiceInfoFieldsSQL,
                        commonFilters);
        // The settlement relation is read without filters; the join on billno pairs its rows with
        // the filtered itinerary invoices.
        DataSet invoiceSettleRelDataSet = orm
                .queryDataSet("kd.fi.er.report.invoice.service.dataset", "er_invoicesettle_rel","invoicebillno as billno,settleid",
                        new QFilter[]{});

        DataSet invoiceInfoDataSet = invoiceOrderbillDataSet.join(invoiceSettleRelDataSet)
                .on("billno","billno")
                .select(InvoiceRptSQL.invoiceInfoJoinFields)
                .finish();

        DataSet planeCheckingBillDataSet = orm
                .queryDataSet("kd.fi.er.report.invoice.service.dataset", "er_planecheckingbill",InvoiceRptSQL.planeCheckingInfoFieldsSQL,
                        planeCheckingDataSetFilter);
        // Pairs plane checking bills with the invoice rows on id; getDataSet then unions the
        // result onto the history and current rows.
        return planeCheckingBillDataSet.join(invoiceInfoDataSet)
                .on("id","id")
                .select(InvoiceRptSQL.planeCheckingBillSelectFields)
                .finish();
    }

    private List<QFilter> getItineraryDataSetFilter(FilterInfo filterInfo,Object[] historyBills) {
        // Mirrors getMainDataSetFilter, but keeps only invoice type "3" where that method excludes
        // it, so the two queries split rows by invoice type. custominvoiceno is left out here
        // because it is applied to the plane checking bill instead.
        List<QFilter> list = Lists.newArrayList();
        addList(list,new QFilter("invoicetype","in",new String[]{"3"}));//过滤行程单
        addList(list,new QFilter("billno","not in",historyBills));//过滤已获取的历史发票数据
        addList(list,this.getQFilter(filterInfo,"custominvoicedate","invoicedate"));
        addList(list,getInvoiceTypeQFilter(filterInfo,"custominvoicetype"));
        addList(list,this.getQFilter(filterInfo,"custominvoicecode","invoicecode"));
        addList(list,this.getQFilter(filterInfo,"customtotalamount","settleamountwithtax"));
        addList(list,this.getQFilter(filterInfo,"customcount","1"));//报表中该字段无对应表字段,默认为1
        addList(list,this.getQFilter(filterInfo,"customoffsetamount","invoicetax"));
        addList(list,this.getQFilter(filterInfo,"custombillstatus","billstatus"));
        addList(list, this.getMainOrgFilter(filterInfo,"customcostcompany.id", "expcommitcomnum.id"));
        // Uses getMainOrgFilter for customorg.id, whereas getMainDataSetFilter uses a plain
        // getQFilter for the same item.
        addList(list,this.getMainOrgFilter(filterInfo,"customorg.id","org.id"));//数据权限
        // The bill status filter added here and inside addBillCommonFilter both read
        // custombillstatus after getMainDataSetFilter has rewritten it, because getDataSet builds
        // the main set first.
        addBillCommonFilter(filterInfo,list);
        return list;
    }
    /**
     * 过滤条件与关联条件
     */
    private List<QFilter> getPlaneCheckingDataSetFilter(FilterInfo filterInfo) {
        List<QFilter> list = Lists.newArrayList();
        addList(list,this.getQFilter(filterInfo,"custominvoiceno","ticketnum"));
        return list;
    }

    @Override
    protected DataSet getMainDataSet(FilterInfo filterInfo,Object[] historyBills,List<Long> batchFilter) {
        List<QFilter> commonFilters = this.getMainDataSetFilter(filterInfo,historyBills);
        // Same batch id restriction as the history invoice query in getDataSet.
        if(!CollectionUtils.isEmpty(batchFilter)){
            commonFilters.add(new QFilter("id","in",batchFilter));
        }
        ORM orm = ORM.create();
        // The trailing select narrows the bill entity's fields to joinSelectFields2, matching the
        // history join so the two sets can be unioned.
        DataSet mainDataSet = orm
                .queryDataSet("kd.fi.er.report.invoice.service.dataset", getBillType(),
                        InvoiceRptSQL.mainSelectInvoiceFieldsSQL,
                        commonFilters.toArray(new QFilter[0]))
                .select(InvoiceRptSQL.joinSelectFields2);
        mainDataSet.getRowMeta().getFields();
        return mainDataSet;
    }

    @Override
    protected List<QFilter> getMainDataSetFilter(FilterInfo filterInfo,Object[] historyBills) {
        List<QFilter> list = Lists.newArrayList();
        // Itinerary invoices are excluded here because getItineraryDataSet reads them separately
        // when the monthly invoice list parameter is 0.
        addList(list,new QFilter("invoicetype","not in",new String[]{"3"}));//过滤行程单
        // Keeps invoices already taken from history out of this set, so no invoice appears twice
        // in the union.
        addList(list,new QFilter("billno","not in",historyBills));//过滤已获取的历史发票数据
        addList(list,this.getQFilter(filterInfo,"custominvoicedate","invoicedate"));
        addList(list,getInvoiceTypeQFilter(filterInfo,"custominvoicetype"));
        addList(list,this.getQFilter(filterInfo,"custominvoicecode","invoicecode"));
        addList(list,this.getQFilter(filterInfo,"custominvoiceno","invoicenum"));
        addList(list,this.getQFilter(filterInfo,"customtotalamount","settleamountwithtax"));
        addList(list,this.getQFilter(filterInfo,"customcount","1"));//报表中该字段无对应表字段,默认为1
        addList(list,this.getQFilter(filterInfo,"customoffsetamount","invoicetax"));
        addList(list,this.getQFilter(filterInfo,"customorg.id","org.id"));//数据权限
        // This changes the FilterInfo's item until getDataSet puts the caller's value back. "E"
        // becomes "C" and "C" becomes the second value as written. The later itinerary filter and
        // addBillCommonFilter read the rewritten value.
        if(filterInfo.getFilterItem("custombillstatus") != null && "E".equals(filterInfo.getFilterItem("custombillstatus").getValue())){
            filterInfo.getFilterItem("custombillstatus").setValue("C");
        }else if(filterInfo.getFilterItem("custombillstatus") != null && "C".equals(filterInfo.getFilterItem("custombillstatus").getValue())){
            filterInfo.getFilterItem("custombillstatus").setValue("Omicron");
        }
        // Adds the status filter using the value as rewritten just above. When the item is absent,
        // no status filter is added.
        addList(list,this.getQFilter(filterInfo,"custombillstatus","billstatus"));
        addList(list, this.getMainOrgFilter(filterInfo,"customcostcompany.id", "expcommitcomnum.id"));

        addBillCommonFilter(filterInfo,list);
        return list;
    }

    /**
     * Ignores propName and always reads the custominvoicetype items. Each value is mapped from the
     * report's code to the order bill's code, and one invoicetype filter per item is combined with
     * and. Returns null when there are no items.
     */
    private QFilter getInvoiceTypeQFilter(FilterInfo filterInfo,String propName){
        QFilter ret = null;
        List<FilterItemInfo> filterItemInfos = filterInfo.getFilterItems("custominvoicetype");
        if(filterItemInfos != null && filterItemInfos.size() > 0){
            Iterator<FilterItemInfo> iterator = filterItemInfos.iterator();
            while(iterator.hasNext()){
                FilterItemInfo filterItemInfo = iterator.next();
                // String.valueOf turns a null value into "null", which matches no mapping case, so
                // that item compares invoicetype against null rather than throwing.
                String orderBillInvoicetype = this.getInvoiceTypeMapping(String.valueOf(filterItemInfo.getValue()));
                QFilter qFilter = new QFilter("invoicetype",filterItemInfo.getCompareType(),orderBillInvoicetype);
                ret = ret == null ? qFilter:ret.and(qFilter);
            }
        }
        return ret;
    }

    /**
     * Maps report codes to InvoiceType values: "1" to type3, "3" to type1, "4" to type2 and "10"
     * to type4. Any other code yields null. The argument must not be null, because a switch on a
     * null String throws.
     */
    private String getInvoiceTypeMapping(String reportInvoicetype){
        String orderBillInvoicetype = null;
        switch (reportInvoicetype){
            case "1":
                orderBillInvoicetype = InvoiceType.type3.getValue();
                break;
            case "3":
                orderBillInvoicetype = InvoiceType.type1.getValue();
                break;
            case "4":
                orderBillInvoicetype = InvoiceType.type2.getValue();
                break;
            case "10":
                orderBillInvoicetype = InvoiceType.type4.getValue();
                break;
        }
        return orderBillInvoicetype;
    }

    /**
     * 各种单据报销单信息过滤条件，报表取单据信息共用的过滤项
     */
    @Override
    protected void addBillCommonFilter(FilterInfo filterInfo,List<QFilter> list){

        // Appends to the caller's list without clearing it. custombizdate is matched against
        // invoicedate, the same column that custominvoicedate filters on. The status filter reads
        // custombillstatus as it stands at call time.
        addList(list,this.getMainOrgFilter(filterInfo,"customcostcompany.id", "expcommitcomnum.id"));
        addList(list,this.getQFilter(filterInfo,"custombillno","billno"));
        addList(list,this.getQFilter(filterInfo,"custombizdate","invoicedate"));
        addList(list,this.getQFilter(filterInfo,"customauditdate","auditdate"));
        addList(list,this.getQFilter(filterInfo,"custombillstatus","billstatus"));


    }
}
