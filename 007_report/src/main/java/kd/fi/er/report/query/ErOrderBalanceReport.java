/*
 * Builds an order balance report that works out paid, invoiced and unbilled amounts for each
 * order, plus a subtotal row for each server. query runs the steps in order. buildQFilter splits
 * the user's filter items between the order-bill query and a filter applied after the joins.
 * buildDetailRowData loads the orders, limits the checking-pay and invoice-order queries to ids
 * found on those orders, and left-joins both onto the orders. buildTotalRowData sums the detail
 * rows per server, and the detail and subtotal rows are then unioned and sorted.
 */
package kd.fi.er.report.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

public class ErOrderBalanceReport extends AbstractReportListDataPlugin
{
    private static final String RELATE_ENTITY_ALL_ORDER = "er_allorderbill";
    private static final String RELATE_ENTITY_INVOICE_ORDER = "er_invoiceorderbill";
    private static final String RELATE_ENTITY_CHECKINGPAYBILL = "er_checkingpaybill";
    private static final String SUMMARY_TYPE = "summarytype";
    /**
     * Column "server" groups the subtotal rows, and on those rows its value is replaced by the
     * total label.
     */
    private static final String SUMMARY_ROW_INDEX = "server";
    /**
     * "index" is a copy of server that keeps its value on subtotal rows, so sorting by it places
     * each subtotal beside its detail rows.
     */
    private static final String ORDER_FIELD_INDEX = "index";
    //传入的格式：String格式的拼接字符，以逗号分隔
    private static final String ALL_ORDER_SELECT_FIELD = new StringBuffer()
            .append("id").append(",")
            .append(SUMMARY_ROW_INDEX).append(",")
            .append("expcommitcomnum").append(",")
            .append("operationtype").append(",")
            .append("ordernum").append(",")
            .append("happenddate").append(",")
            .append("checkingpayid").append(",")
            .append("totalamount").append(",")
            .append("invoiceid").append(",")
            .append("company").toString();

    /**
     * A single-space invoice number or code is mapped to null, so the null checks in SELECT_FIELD
     * treat it as having no invoice.
     */
    private static final String INVOICE_ORDER_SELECT_FIELD = new StringBuffer()
            .append("id").append(",")
            .append("case when vatcominvoicenum=null or vatcominvoicenum=' ' then null else vatcominvoicenum end vatcominvoicenum").append(",")
            .append("case when vatcominvoicecode=null or vatcominvoicecode=' ' then null else vatcominvoicecode end vatcominvoicecode").append(",")
            .append("case when vatdednvoicenum=null or vatdednvoicenum=' ' then null else vatdednvoicenum end vatdednvoicenum").append(",")
            .append("case when vatdednvoicecode=null or vatdednvoicecode=' ' then null else vatdednvoicecode end vatdednvoicecode").append(",")
            .append("invoicedate").toString();
    /**
     * This string is split on commas, so no expression in it may contain a comma. Example:
     * totalamount 100, paybillnum "PB1", vatcominvoicenum null and vatdednvoicenum "N2" give
     * paid_amount 100, invoice_amount 100, unbilled_amount 0 and invoice_number "N2". summarytype
     * 0 marks a detail row.
     */
    private static final String SELECT_FIELD = "id,server,expcommitcomnum bear_cost_company,company companycol,operationtype server_type,ordernum order_number,happenddate order_date,"
            + "totalamount order_amount,"
            + "totalamount payable_amount,"
            + "case when paybillnum = ' ' OR paybillnum = null THEN 0 ELSE totalamount END paid_amount,"
            + "case when vatcominvoicenum = null AND vatdednvoicenum  = null THEN 0 ELSE totalamount END invoice_amount,"
            + "case when vatcominvoicenum = null AND vatdednvoicenum = null THEN totalamount ELSE 0 END unbilled_amount,"
            + "case when vatcominvoicecode != null then vatcominvoicecode WHEN vatdednvoicecode != null THEN vatdednvoicecode else NULL end invoice_code,"
            + "case when vatcominvoicenum != null then vatcominvoicenum WHEN vatdednvoicenum != null THEN vatdednvoicenum else null end invoice_number,"
            + "case when vatcominvoicenum != null OR vatdednvoicenum != null THEN invoicedate ELSE NULL END invoice_date,"
            + "0 as summarytype, server as index,paybillnum";


    /**
     * Columns taken from the invoice-order side of the second join.
     */
    private static final String[] RIGHT_SELECT_FIELD = {"vatcominvoicenum", "vatcominvoicecode", "vatdednvoicenum", "vatdednvoicecode", "invoicedate"};

    /**
     * Order columns kept from the left side of the checking-pay join.
     */
    private static final String[] LEFT_SELECT_FIELD = ALL_ORDER_SELECT_FIELD.split(",");
    /**
     * Order columns of the second join, now including paybillnum brought in by the first join.
     */
    private static final String[] MAIN_SELECT_FIELD = {"id", "server", "expcommitcomnum", "operationtype", "ordernum", "happenddate", "checkingpayid", "totalamount", "invoiceid", "paybillnum", "company"};


    /**
     * Filters on order-bill columns go straight to the order query, and some filter_ report
     * columns are mapped onto order columns. The six derived columns go to resultFilterList, to be
     * applied after the joins, and any other property name is ignored.
     */
    private void buildQFilter(ReportQueryParam queryParam, List<QFilter> invoiceFilterList, List<QFilter> orderBillFilterList, List<QFilter> resultFilterList)
    {
        FilterInfo commonFilterInfo = queryParam.getFilter();
        commonFilterInfo.getFilterItems().forEach(filterItem -> {
            String propName = filterItem.getPropName();
            Object value = filterItem.getValue();
            String compareType = filterItem.getCompareType();
            if ("happenddate".equals(propName) || "company.id".equals(propName) || "company.name".equals(propName)
                    || "operationtype".equals(propName) || "ordernum".equals(propName) || "expcommitcomnum.name".equals(propName))
            {
                orderBillFilterList.add(new QFilter(propName, compareType, value));
            }
            else if ("filter_server".equals(propName))
            {
                orderBillFilterList.add(new QFilter(SUMMARY_ROW_INDEX, compareType, value));
            }
            else if ("filter_order_amount".equals(propName))
            {
                orderBillFilterList.add(new QFilter("totalamount", compareType, value));
            }
            else if ("filter_payable_amount".equals(propName))
            {
                orderBillFilterList.add(new QFilter("totalamount", compareType, value));
            }
            else if ("filter_paid_amount".equals(propName))
            {
                orderBillFilterList.add(new QFilter("payamount", compareType, value));
            }
            else if ("filter_paybillnum".equals(propName) || "filter_invoice_amount".equals(propName) || "filter_unbilled_amount".equals(propName)
                    || "filter_invoice_code".equals(propName) || "filter_invoice_number".equals(propName) || "filter_invoice_date".equals(propName))
            {
                // An "is null" condition on one of the derived columns is dropped rather than
                // applied.
                if (!"is null".equals(compareType))
                {
                    // substring(7) strips the "filter_" prefix, so "filter_invoice_amount" becomes
                    // "invoice_amount", the alias that SELECT_FIELD defines.
                    resultFilterList.add(new QFilter(propName.substring(7, propName.length()), compareType, value));
                }
            }

        });
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object extraParam) throws Throwable
    {
        List<QFilter> invoiceFilterList = new ArrayList<>();
        List<QFilter> orderBillFilterList = new ArrayList<>();
        List<QFilter> checkingPayFilterList = new ArrayList<>();
        List<QFilter> resultFilterList = new ArrayList<>();
        // The filter lists must be filled before the detail query, which then adds id restrictions
        // to invoiceFilterList and checkingPayFilterList.
        buildQFilter(queryParam, invoiceFilterList, orderBillFilterList, resultFilterList);
        DataSet result = buildDetailRowData(invoiceFilterList, orderBillFilterList, checkingPayFilterList, resultFilterList);
        //需要将合计行组建到明细dataset中
        DataSet totalRowDataSet = buildTotalRowData(result);
        try (DataSet tempSet = totalRowDataSet)
        {
            result = result.union(totalRowDataSet);
            // Sorting by index and then by summarytype puts a server's detail rows (0) before its
            // subtotal row (1).
            return result.orderBy(new String[]{ORDER_FIELD_INDEX, SUMMARY_TYPE});
        }
    }


    /**
     * 组建合计行
     *
     * @param result
     */
    private DataSet buildTotalRowData(DataSet result)
    {
        DataSet totalRowDataSet = result.copy();
        // A copy is grouped so that result itself can still be unioned later; the grouped set
        // holds only server, index and the five sums.
        totalRowDataSet = totalRowDataSet.groupBy(new String[]{"server", "index"}).sum("order_amount").sum("payable_amount").sum("paid_amount")
                .sum("invoice_amount").sum("unbilled_amount").finish();
        Field[] totalFields = totalRowDataSet.getRowMeta().getFields();
        Set<String> totalExistFields = new HashSet<>();
        // Aliases are uppercased so they can be matched against result's columns regardless of
        // case.
        Stream.of(totalFields).forEach(v -> totalExistFields.add(v.getAlias().toUpperCase()));
        Field[] allFields = result.getRowMeta().getFields();
        List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
        // The column list is rebuilt in result's order so the union lines up column for column.
        // Columns not in the grouped set become null, and summarytype becomes 1.
        for (Field field : allFields)
        {
            String fieldName = field.getAlias().toUpperCase();
            String selectField = fieldName;
            if (!totalExistFields.contains(fieldName))
            {
                selectField = "null as " + fieldName;
                if (SUMMARY_TYPE.equalsIgnoreCase(fieldName))
                {
                    selectField = "1" + " as " + fieldName;
                }
            }
            if (SUMMARY_ROW_INDEX.equalsIgnoreCase(fieldName))
            {
                // server is replaced by the localized total label, while index keeps the server
                // value so that sorting still works.
                selectField = String.format("'%s' as %s", ResManager.loadKDString("合计", "ErOrderBalanceReport_0", "fi-er-report", new Object[0])
                        , fieldName);
            }
            groupSelectFields.add(selectField);
        }
        totalRowDataSet = totalRowDataSet.select(groupSelectFields.toArray(new String[groupSelectFields.size()]));
        return totalRowDataSet;
    }

    /**
     * 组建明细数据行
     *
     * @param invoiceFilterList
     * @param orderBillFilterList
     * @param checkingPayFilterList
     * @param resultFilterList
     * @return
     */

    private DataSet buildDetailRowData(List<QFilter> invoiceFilterList, List<QFilter> orderBillFilterList, List<QFilter> checkingPayFilterList, List<QFilter> resultFilterList)
    {
        // Orders with product type "2" are excluded, and since this always adds a filter, the list
        // is never empty at the size check below.
        orderBillFilterList.add(new QFilter("producttype", "!=", "2"));
        IErDao allOrderDao = ErDaoFactory.getInstance(RELATE_ENTITY_ALL_ORDER);
        DataSet allOrderDataSet = allOrderDao.queryDataSet(this.getClass().getName(), ALL_ORDER_SELECT_FIELD, orderBillFilterList.toArray(new QFilter[orderBillFilterList.size()]));
        if (orderBillFilterList.size() > 0)
        {
            // A copy is iterated so that allOrderDataSet is left intact for the join.
            try (DataSet allOrderTemp = allOrderDataSet.copy())
            {
                Set<Long> invoiceIds = new HashSet<>();
                Set<Long> checkingPaybillIds = new HashSet<>();
                allOrderTemp.iterator().forEachRemaining(v -> {
                    invoiceIds.add(Long.valueOf(v.getString("invoiceid")));
                    checkingPaybillIds.add(v.getLong("checkingpayid"));
                });
                // The invoice and checking-pay queries are limited to the ids that the selected
                // orders refer to.
                invoiceFilterList.add(new QFilter("id", "in", invoiceIds));
                checkingPayFilterList.add(new QFilter("id", "in", checkingPaybillIds));
            }

        }
        IErDao invoiceOrderDao = ErDaoFactory.getInstance(RELATE_ENTITY_INVOICE_ORDER);
        DataSet invoiceOrderDataSet = invoiceOrderDao.queryDataSet(this.getClass().getName(), INVOICE_ORDER_SELECT_FIELD, invoiceFilterList.toArray(new QFilter[invoiceFilterList.size()]));
        StringBuilder resultFilter = new StringBuilder();
        // Produces " and a and b" from the string form of each filter, and the leading " and " is
        // removed later by replaceFirst.
        resultFilterList.forEach(v -> {
            resultFilter.append(" and ");
            resultFilter.append(v);
        });
        IErDao checkingPayDao = ErDaoFactory.getInstance(RELATE_ENTITY_CHECKINGPAYBILL);
        DataSet checkingPayDataSet = checkingPayDao.queryDataSet(this.getClass().getName(), "id,paybillnum", checkingPayFilterList.toArray(new QFilter[checkingPayFilterList.size()]));
        // The left join keeps orders that have no checking-pay bill, leaving paybillnum null so
        // paid_amount becomes 0.
        allOrderDataSet = allOrderDataSet.join(checkingPayDataSet, JoinType.LEFT).on("checkingpayid", "id")
                .select(LEFT_SELECT_FIELD, new String[]{"paybillnum"}).finish();
        // The left join keeps orders that have no invoice; their invoice columns are null, so the
        // whole totalamount counts as unbilled.
        DataSet result = allOrderDataSet.join(invoiceOrderDataSet, JoinType.LEFT).on("invoiceid", "id").select(MAIN_SELECT_FIELD, RIGHT_SELECT_FIELD).finish();
        //自定义字段过滤需要同样涉及到子级数据集过滤
        if (resultFilterList.size() > 0)
        {
            // The filter runs after SELECT_FIELD so it can refer to derived aliases such as
            // invoice_amount.
            result = result.select(SELECT_FIELD.split(",")).filter(resultFilter.toString().replaceFirst(" and ", ""));
        }
        else
        {
            result = result.select(SELECT_FIELD.split(","));
        }
        return result;
    }


}
