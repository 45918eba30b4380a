/*
 * Builds the invoice report data set for one bill type by combining two invoice sources and then
 * attaching voucher data. Invoices kept in a history table are joined to bills of this type by
 * bill number. Invoices held directly in the bills' invoice entries are queried separately, with
 * those history bill numbers excluded, and the two sets are unioned. Voucher rows reached through
 * the tracker table are joined on bill id, and bill types with their own vouchercode field fill in
 * still-missing vouchers from the bill. Filter helpers map report filter items named "custom..."
 * onto query fields, and organization filters fall back to permitted organizations cached per
 * application in a shared map.
 */
package kd.fi.er.report.invoice.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.report.invoice.service.util.InvoiceRptSQL;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/** 
* @Description 发票底账数据集抽象类.
*/
public abstract class AbstractInvoiceInfoDataSet {

    /**
     * Query key passed to every QueryServiceHelper.queryDataSet call in this class.
     */
    public static final String algoKey = "kd.fi.er.report.invoice.service.dataset";

    private static Log logger = LogFactory.getLog(AbstractInvoiceInfoDataSet.class);

    /**
     * Has the same value as the local batch size getDapDataSet uses to split id lists into chunks.
     */
    public static final int maxInParamsLimit = 500000;

    /**
     * Entity name of the bill type queried. It is also written as a constant billtype column into
     * both halves of the union and matched against the history table's billtype field.
     */
    private String billType;
    // 按应用存放有查询权限的组织，为 null 时不限制组织
    private Map<String, Set<Long>> permOrgMap;

    /**
     * Leaves permOrgMap null, so getMainOrgFilter adds "1=1" instead of restricting to permitted
     * organizations whenever the report filter names no cost company.
     */
    @Deprecated
    @SdkDeprecated
    protected AbstractInvoiceInfoDataSet(String billType) {
        this.permOrgMap = null;
        this.billType = billType;
    }

    /**
     * Keeps the caller's map reference rather than a copy. getOrgListWithQueryPerm adds entries to
     * it under its lock, so every instance built with the same map shares the cached organization
     * sets.
     */
    protected AbstractInvoiceInfoDataSet(String billType, Map<String, Set<Long>> permOrgMap) {
        this.permOrgMap = null;
        this.billType = billType;
        this.permOrgMap = permOrgMap;
    }

    /**
     * Delegates with an empty batch list, so neither the history query nor the main query gets an
     * id restriction.
     */
    @Deprecated
    public DataSet getDataSet(FilterInfo filterInfo) {
        return getDataSet(filterInfo, Lists.newArrayListWithExpectedSize(0));
    }

    /**
     * @Description 发票信息查询数据集方法，拆分成 历史还没拉单的尚未关联报销单的发票信息 和 已关联了报销单 两部分处理，最后做union
     * @param filterInfo
     * @param batchFilter
     * @return kd.bos.algo.DataSet
     */
    public DataSet getDataSet(FilterInfo filterInfo, List<Long> batchFilter) {

        logger.info("报表查询 getDataSet 执行 " + getBillType() + " 开始");

        // 1-0.1 在invoiceinfo里面查billno、invoiceno
        List<QFilter> historyInvoiceInfoFilter = getHistoryInfoFilter(filterInfo, getBillType());
        // The same id list restricts history invoice rows by their own id here, and restricts main
        // rows by invoiceentry.id in getMainDataSet.
        if (!CollectionUtils.isEmpty(batchFilter)) {
            historyInvoiceInfoFilter.add(new QFilter("id", "in", batchFilter));
        }

        // 找出所有的历史数据，用来过滤，并找出id；
        DataSet historyInvoiceInfoSet = QueryServiceHelper.queryDataSet(algoKey, "er_invoiceinforptbill",
                getHistoryInvoiceSelectFieldsSQL(),
                historyInvoiceInfoFilter.toArray(new QFilter[] {}), null);
        // Each nested try closes the data set opened just before it, but only when a later step
        // throws. On success nothing is closed here, because the returned data set is derived from
        // them.
        try {
            // 1-0.2 相当于两部分数据集合合并，需要各字段别名一致后合并；
            String billSelectGersSQL = getHistoryBillSelectFieldsSQL().replace("billtype",
                    String.format("'%s' as billtype", billType));

            // 1-1 把上面的集合再拿到各自表中过滤符合条件的单据信息，以便和上面的发票信息查询结果ID集合做交集
            Object[] historyBills = mapValCollects2List(historyInvoiceInfoSet, "excelbillno");
            QFilter billNoFilter = new QFilter("billno", "in", historyBills);
            List<QFilter> historyBillInfoFilters = getHistoryBillInfoFilter(filterInfo);
            // Appended after the organization, company, bill number, date, applier and status
            // filters from getHistoryBillInfoFilter.
            addList(historyBillInfoFilters, billNoFilter);

            // The select list has every "billtype" substring replaced by a quoted constant of this
            // bill type. This gives the history half the same billtype column as the main half
            // before the union.
            DataSet historyBillDataSet = QueryServiceHelper.queryDataSet(algoKey, billType,
                    billSelectGersSQL, historyBillInfoFilters.toArray(new QFilter[] {}), null);
            try {

                // 1-2表关联查询
                DataSet historyDataSet = historyInvoiceInfoSet
                        .join(historyBillDataSet, JoinType.INNER)
                        .on("excelbillno", "billno")
                        .select(InvoiceRptSQL.joinSelectFieldsHistory)
                        .finish();

                // The inner join keeps only history invoices whose excelbillno matches a bill that
                // passed the bill filters.
                try {
                    // 2-1
                    DataSet mainDataSet = getMainDataSet(filterInfo, historyBills, batchFilter);
                    // mainDataSet holds invoice entries of bills not among historyBills, already
                    // reshaped to the joined column list so the union lines up.
                    try {
                        // 3-0.1 合并
                        DataSet result = historyDataSet.union(mainDataSet);

                        // 3-0.2 关联凭证数据
                        try {
                            // The voucher data is looked up using the ids of both halves of the
                            // union.
                            DataSet dapDataSet = getDapDataSet(filterInfo, result);

                            try {
                                // 3-1 拼凭证信息，报表需要展示凭证字段
                                List<String> fields = Stream.of(result.getRowMeta().getFields()).map(Field::getName)
                                        .collect(Collectors.toList());
                                // A left join keeps every invoice row, with null voucher columns
                                // where no voucher exists. When voucher filters are set and
                                // repeated filter items are AND-combined, a right join is driven
                                // by the voucher rows that passed those filters, so invoices
                                // without such a voucher drop out.
                                JoinType dapJoinType = JoinType.LEFT;
                                if (!getDapFilter(filterInfo).isEmpty() && !orLogic(filterInfo)) {
                                    dapJoinType = JoinType.RIGHT;
                                }
                                // Takes every column of the union by name plus the seven voucher
                                // columns, matching each invoice row's id to the tracker's
                                // sourcebillid.
                                DataSet finish = result.join(dapDataSet, dapJoinType).on("id", "sourcebillid")
                                        .select(fields.toArray(new String[0]),
                                                new String[] {"voucherdate", "voucherdatenew", "vouchercode", "vouchertype",
                                                        "vouchercreator", "voucherid", "voucherinfo"})
                                        .finish();
                                // 按发票来源过滤关联后的结果
                                QFilter  invoiceItemQF = getQFilter(filterInfo, "custominvoicefrom", "invoicefrom");
                                // The invoice-source filter is applied after the voucher join as
                                // an expression string built from the QFilter.
                                if (invoiceItemQF != null) {
                                    finish = finish.filter(invoiceItemQF.toString());
                                }
                                // True when the bill type has its own vouchercode property. In
                                // that case, rows that got no voucher through the tracker take
                                // their voucher fields from the bill itself.
                                if (existExt()) {
                                    // The copy is filtered here so that finish can be filtered a
                                    // second time on the next line for the rows without a voucher.
                                    DataSet withVoucher = finish.copy().filter("vouchercode is not null");
                                    try {
                                        DataSet withoutVoucher = finish.filter("vouchercode is null");
                                        try {
                                            // Queried only for the bills behind rows that still
                                            // lack a voucher, keyed by bill id as fid.
                                            DataSet dapDataSetByBill = getDapDataSetByBillInfo(filterInfo,
                                                    withoutVoucher);
                                            try {
                                                // Rows that already had a voucher pass through
                                                // unchanged. The others are re-joined by id to the
                                                // bill's own voucher fields, and rows whose bill has
                                                // no voucher data keep null voucher columns after
                                                // the left join.
                                                return withVoucher.union(withoutVoucher
                                                        .join(dapDataSetByBill, JoinType.LEFT)
                                                        .on("id", "fid")
                                                        .select(fields.toArray(new String[0]),
                                                                new String[] {"voucherdate", "voucherdatenew",
                                                                        "vouchercode", "vouchertype", "vouchercreator",
                                                                        "voucherid", "voucherinfo"})
                                                        .finish());
                                            } catch (Throwable e) {
                                                if (dapDataSetByBill != null) {
                                                    dapDataSetByBill.close();
                                                }
                                                throw e;
                                            }
                                        } catch (Throwable e) {
                                            if (withoutVoucher != null) {
                                                withoutVoucher.close();
                                            }
                                            throw e;
                                        }
                                    } catch (Throwable e) {
                                        if (withVoucher != null) {
                                            withVoucher.close();
                                        }
                                        throw e;
                                    }
                                }
                                // The end message is logged only on this path. The existExt branch
                                // returns earlier without it.
                                logger.info("报表查询 getDataSet 执行 " + getBillType() + " 结束");
                                return finish;
                            } catch (Throwable e) {
                                if (dapDataSet != null) {
                                    dapDataSet.close();
                                }
                                throw e;
                            }
                        } catch (Throwable e) {
                            if (result != null) {
                                result.close();
                            }
                            throw e;
                        }
                    } catch (Throwable e) {
                        if (mainDataSet != null) {
                            mainDataSet.close();
                        }
                        throw e;
                    }
                } catch (Throwable e) {
                    if (historyDataSet != null) {
                        historyDataSet.close();
                    }
                    throw e;
                }
            } catch (Throwable e) {
                if (historyBillDataSet != null) {
                    historyBillDataSet.close();
                }
                throw e;
            }
        } catch (Throwable e) {
            if (historyInvoiceInfoSet != null) {
                historyInvoiceInfoSet.close();
            }
            throw e;
        }
    }

    /**
     * Looks up the entity metadata for billType on every call.
     */
    private boolean existExt() {
        return MetadataServiceHelper.getDataEntityType(billType).getProperty("vouchercode") != null;
    }

    /**
     * Rows are keyed by bill id as "fid". Voucher fields come from the bill, with voucherid,
     * voucher type and creator fixed at 0 and no voucher info.
     */
    private DataSet getDapDataSetByBillInfo(FilterInfo filterInfo, DataSet resultDataSet) {
        DataSet filterDs = resultDataSet.copy();
        // Ids come from a copy of the rows without a voucher, so the caller can still join those
        // rows afterwards.
        Object[] ids = mapValCollects2List(filterDs, "id");
        return QueryServiceHelper.queryDataSet(algoKey, billType,
                "id as fid,to_char(voucherdate,'yyyy-MM-dd') as voucherdate , " +
                        "voucherdate as voucherdatenew," +
                        "vouchercode, 0 as voucherid, 0 as vouchertype, 0 as vouchercreator, ' ' as voucherinfo",
                new QFilter[] {new QFilter("id", "in", ids)}, null);
    }

    /**
     * @Description join 查询，采用中间表关联凭证表， 根据 ai_daptracker 中间表的 sourcebillid 和 id 介入前面的dataset 结果集做关联；
     * @param filterInfo
     * @param resultDataSet
     * @return kd.bos.algo.DataSet
     */
    private DataSet getDapDataSet(FilterInfo filterInfo, DataSet resultDataSet) {
        // These ids are bill ids of the unioned invoice rows, matched against the tracker table's
        // sourcebillid.
        Object[] ids = mapValCollects2List(resultDataSet, "id");
        // A fresh list on every call. Batch id filters are appended to it and then removed, so
        // each voucher query carries only the report's voucher filters plus one id list.
        List<QFilter> dapFilter = getDapFilter(filterInfo);
        int batchSize = 500000; // 每批处理500,000个ID
        // Ceiling division. For example, 1,200,000 ids give (1,200,000 + 499,999) / 500,000 = 3
        // batches, covering indexes 0–499,999, 500,000–999,999 and 1,000,000–1,199,999.
        int batchCount = (ids.length + batchSize - 1) / batchSize;
        DataSet dataSet = null;
        // With no ids the loop below would run zero times and return null. This branch instead
        // runs one unbatched query chain and returns its joined result, so the caller still
        // receives a data set carrying the voucher columns.
        if (ids.length == 0) {
            DataSet relationDs = QueryServiceHelper.queryDataSet(algoKey,
                    "ai_daptracker",
                    "sourcebillid,voucherid",
                    new QFilter[] {new QFilter("sourcebillid", "in", ids)}, null);
            Object[] voucherIds = mapValCollects2List(relationDs, "voucherid");
            dapFilter.add(new QFilter("id", "in", voucherIds));
            DataSet voucherDs = QueryServiceHelper.queryDataSet(algoKey,
                    "gl_voucher",
                    "billno, to_char(bookeddate,'yyyy-MM-dd') as voucherdate, bookeddate as voucherdatenew, id,vouchertype.id,vouchertype.name,creator.id,creator.name",
                    dapFilter.toArray(new QFilter[] {}),
                    null);
            // Tracker rows are matched to vouchers by voucherid. voucherinfo joins voucher type
            // name, voucher number and creator name with hyphens, for example "Type-0001-Name".
            JoinDataSet result = relationDs.join(voucherDs)
                    .on("voucherid", "id")
                    .select(new String[] {"sourcebillid", "voucherid",
                            "billno as vouchercode",
                            "vouchertype.id as vouchertype",
                            "creator.id as vouchercreator",
                            "voucherdate",
                            "voucherdatenew",
                            "vouchertype.name + '-'+ billno +'-' +creator.name as voucherinfo"});
            return result.finish();
        } else {
            for (int i = 0; i < batchCount; i++) {
                int start = i * batchSize;
                int end = Math.min(start + batchSize, ids.length);
                Object[] batchIds = Arrays.copyOfRange(ids, start, end);
                // Tracker rows linking this batch's bill ids to voucher ids.
                DataSet relationDs = QueryServiceHelper.queryDataSet(algoKey,
                        "ai_daptracker",
                        "sourcebillid,voucherid",
                        new QFilter[] {new QFilter("sourcebillid", "in", batchIds)}, null);
                Object[] voucherIds = mapValCollects2List(relationDs, "voucherid");
                // When a batch yields no voucher ids, one query chain runs with the empty id list
                // and its joined result is unioned in. The chunk loop below then runs zero times
                // for this batch.
                if (voucherIds.length == 0) {
                    dapFilter.add(new QFilter("id", "in", voucherIds));
                    DataSet voucherDs = QueryServiceHelper.queryDataSet(algoKey,
                            "gl_voucher",
                            "billno, to_char(bookeddate,'yyyy-MM-dd') as voucherdate, bookeddate as voucherdatenew, id,vouchertype.id,vouchertype.name,creator.id,creator.name",
                            dapFilter.toArray(new QFilter[] {}),
                            null);
                    JoinDataSet result = relationDs.join(voucherDs)
                            .on("voucherid", "id")
                            .select(new String[] {"sourcebillid", "voucherid",
                                    "billno as vouchercode",
                                    "vouchertype.id as vouchertype",
                                    "creator.id as vouchercreator",
                                    "voucherdate",
                                    "voucherdatenew",
                                    "vouchertype.name + '-'+ billno +'-' +creator.name as voucherinfo"});
                    // The first result starts the accumulated data set, and each later result is
                    // unioned onto it.
                    dataSet = dataSet == null ? result.finish() : dataSet.union(result.finish());
                    // Dropping the last entry removes this batch's id filter, so the next query
                    // starts from only the filters built by getDapFilter.
                    dapFilter.remove(dapFilter.size() - 1); // 移除本批次的 id 过滤条件
                }

                // Voucher ids are chunked again with the same size. For example, 700,000 voucher
                // ids give 2 chunks of 500,000 and 200,000, and each chunk is joined with this
                // batch's full tracker data set.
                int voucherBatchCount = (voucherIds.length + batchSize - 1) / batchSize;
                for (int j = 0; j < voucherBatchCount; j++) {
                    int voucherStart = j * batchSize;
                    int voucherEnd = Math.min(voucherStart + batchSize, voucherIds.length);
                    Object[] voucherBatchIds = Arrays.copyOfRange(voucherIds, voucherStart, voucherEnd);
                    dapFilter.add(new QFilter("id", "in", voucherBatchIds));
                    DataSet voucherDs = QueryServiceHelper.queryDataSet(algoKey,
                            "gl_voucher",
                            "billno, to_char(bookeddate,'yyyy-MM-dd') as voucherdate, bookeddate as voucherdatenew,id,vouchertype.id,vouchertype.name,creator.id,creator.name",
                            dapFilter.toArray(new QFilter[] {}),
                            null);
                    JoinDataSet result = relationDs.join(voucherDs)
                            .on("voucherid", "id")
                            .select(new String[] {"sourcebillid", "voucherid",
                                    "billno as vouchercode",
                                    "vouchertype.id as vouchertype",
                                    "creator.id as vouchercreator",
                                    "voucherdate",
                                    "voucherdatenew",
                                    "vouchertype.name + '-'+ billno +'-' +creator.name as voucherinfo"});
                    dataSet = dataSet == null ? result.finish() : dataSet.union(result.finish());
                    dapFilter.remove(dapFilter.size() - 1); // 移除本批次的 id 过滤条件
                }

            }
            // Non-null whenever ids is non-empty, because each batch takes either the
            // empty-voucher branch or at least one chunk iteration.
            return dataSet;
        }
    }

    /**
     * @Description 查询凭证用的过滤条件从查询条件到凭证的字段映射.
     * @param filterInfo
     * @return java.util.List<QFilter>
     */
    private List<QFilter> getDapFilter(FilterInfo filterInfo) {
        // Returns an empty list when none of the four voucher filters is set. getDataSet relies on
        // this emptiness check to keep the left join.
        List<QFilter> list = Lists.newArrayList();
        addList(list, getQFilter(filterInfo, "customvouchercode", "billno"));
        addList(list, getQFilter(filterInfo, "customvoucherdate", "bookeddate"));
        addList(list, getQFilter(filterInfo, "customvouchertype.id", "vouchertype.id"));
        addList(list, getQFilter(filterInfo, "customvouchercreator.id", "creator.id"));
        return list;
    }

    /**
     * Filters for bills matched to history invoices. The applying organization is added before the
     * filters shared with the main query.
     */
    @SdkDeprecated
    protected List<QFilter> getHistoryBillInfoFilter(FilterInfo filterInfo) {
        List<QFilter> list = Lists.newArrayList();
        // 增加 申请组织 这个查询 功能
        addList(list, getQFilter(filterInfo, "customorg.id", "org.id"));
        addList(list, getQFilter(filterInfo, "customorg.name", "org.name"));
        addBillCommonFilter(filterInfo, list);
        return list;
    }

    /**
     * Shared by getHistoryBillInfoFilter and getMainDataSetFilter, so bill-header filters apply
     * equally to both halves of the union.
     */
    protected void addBillCommonFilter(FilterInfo filterInfo, List<QFilter> list) {
        // 这里会取查询过滤组织来过滤，从入参获取为空取权限的组织
        addList(list, getMainOrgFilter(filterInfo, "customcostcompany.id", "costcompany.id"));
        addList(list, getQFilter(filterInfo, "customcompany.id", "company.id"));
        addList(list, getQFilter(filterInfo, "custombillno", "billno"));
        addList(list, getQFilter(filterInfo, "custombizdate", "bizdate"));
        addList(list, getQFilter(filterInfo, "customauditdate", "auditdate"));
        addList(list, getQFilter(filterInfo, "customapplier.id", "applier.id"));
        addList(list, getQFilter(filterInfo, "custombillstatus", "billstatus"));
    }

    // 获取组织过滤条件，查询条件未指定组织时取按应用缓存的权限组织
    protected QFilter getMainOrgFilter(FilterInfo filterInfo, String propName, String filterPropName) {
        QFilter costcompanyFilter = getQFilter(filterInfo, propName, filterPropName);
        // An explicit cost company filter from the report takes precedence over the cached
        // permitted organizations.
        if (costcompanyFilter != null) {
            return costcompanyFilter;
        }
        if (permOrgMap == null) {
            logger.info("可以查看所有组织数据 所以permOrgMap 为null， 所以filter条件设置为 1=1 ");
            return QFilter.of("1=1");
        }
        FilterItemInfo filterItem = filterInfo.getFilterItem("appId");
        // A blank or null appId value falls back to "em" as the key for the permission lookup and
        // the cache.
        String appId = StringUtils.defaultIfBlank((String) filterItem.getValue(), "em");
        // Apps without an entry in permOrgMap have their permitted organizations loaded and cached.
        return new QFilter(filterPropName, "in", getOrgListWithQueryPerm(appId));
    }

    private Set<Long> getOrgListWithQueryPerm(String appId) {
        Set<Long> permOrgs;
        // Locks the shared map, so concurrent callers for the same application wait while one of
        // them loads the permitted organizations. The set is filled before the lock is released.
        synchronized(permOrgMap) {
            permOrgs = this.permOrgMap.get(appId);
            if (permOrgs == null) {
                permOrgs = new HashSet<>();
                this.permOrgMap.put(appId, permOrgs);

                permOrgs.addAll(ErPermissionServiceHelper.getOrgListWithQueryPerm(appId, "er_invoiceinfo_query"));
            }

        }

        // The cached set instance itself is returned and embedded in the "in" filter.
        return permOrgs;
    }

    // 获取底账单据的公共查询字段过滤
    @SdkDeprecated
    protected List<QFilter> getHistoryInfoFilter(FilterInfo filterInfo, String billType) {
        List<QFilter> list = Lists.newArrayList();
        // The billType parameter shadows the field. It limits history rows to those recorded for
        // the given bill type.
        addList(list, new QFilter("billtype", "=", billType));
        addList(list, getQFilter(filterInfo, "custominvoicetype", "invoicetype"));
        addList(list, getQFilter(filterInfo, "custominvoicedate", "invoicedate"));
        addList(list, getQFilter(filterInfo, "custominvoicecode", "invoicecode"));
        addList(list, getQFilter(filterInfo, "custominvoiceno", "invoiceno"));
        addList(list, getQFilter(filterInfo, "customtotalamount", "totalamount"));
        addList(list, getQFilter(filterInfo, "customtaxrate_invoice", "taxrate_invoice"));
        addList(list, getQFilter(filterInfo, "customtaxamount_invoice", "taxamount_invoice"));
        addList(list, getQFilter(filterInfo, "customcount", "count"));
        addList(list, getQFilter(filterInfo, "customgoodsname", "goodsname"));
        addList(list, getQFilter(filterInfo, "custompassengername", "passengername"));
        addList(list, getQFilter(filterInfo, "custombuyerorgname", "buyerorgname"));
        addList(list, getQFilter(filterInfo, "custommakeoutcompname", "makeoutcompname"));
        addList(list, getQFilter(filterInfo, "customoffset_invoice", "offset_invoice"));
        addList(list, getQFilter(filterInfo, "customoffsetamount", "offsetamount"));
        addList(list, getQFilter(filterInfo, "custominvoicefromcity", "invoicefromcity"));
        addList(list, getQFilter(filterInfo, "custominvoicetocity", "invoicetocity"));
        // These filters name fields the history query does not map. If any is set, "1!=1" makes
        // the history query return no rows, so only invoice entries held in bills are reported.
        boolean isFalseFilterExist = getQFilter(filterInfo, "customie_validatest", "invoiceentry.ie_validatest") != null
                || getQFilter(filterInfo, "custompaycompany.id", "paycompany.id") != null
                || getQFilter(filterInfo, "customcostdept.id", "costdept.id") != null
                || getQFilter(filterInfo, "customvalidatemessage", "invoicevalidatemessage") != null
                || getQFilter(filterInfo, "custominvoiceischange", "invoiceischange") != null
                || getQFilter(filterInfo, "customsequencenum", "invoicesequencenum") != null
                || getQFilter(filterInfo, "customsequencenuminfo", "invoicesequencenuminfo") != null
                || getQFilter(filterInfo, "custominoutamount", "inoutamount") != null
                || getQFilter(filterInfo, "customdescription", "description") != null
                || getQFilter(filterInfo, "customhead_paydate", "head_paydate") != null
                || getQFilter(filterInfo, "customseatgrade", "seatgrade") != null
                || getQFilter(filterInfo, "custombuyertaxno", "buyertaxno") != null
                || getQFilter(filterInfo, "customsalertaxno_h", "salertaxno_h") != null
                || getQFilter(filterInfo, "customremark_invoice", "remark_invoice") != null
                || getQFilter(filterInfo, "customreasonfortransferou", "reasonfortransferout") != null;
        if (isFalseFilterExist) {
            addList(list, QFilter.of("1!=1"));
        }
        return list;
    }

    /**
     * Skips null filters, which getQFilter returns when the report has no item for a property.
     */
    protected static void addList(List<QFilter> list, QFilter qFilter) {
        if (qFilter != null) {
            list.add(qFilter);
        }
    }

    // 去明细查询报销单信息
    protected DataSet getMainDataSet(FilterInfo filterInfo, Object[] historyBills, List<Long> batchFilter) {
        List<QFilter> commonFilters = getMainDataSetFilter(filterInfo, historyBills);
        if (!CollectionUtils.isEmpty(batchFilter)) {
            // The batch list is matched against invoice entry ids on this side, not bill ids.
            commonFilters.add(new QFilter("invoiceentry.id", "in", batchFilter));
        }
        String mainSelectFieldSQL = getMainSelectFieldsSQL().replace("billtype",
                String.format("'%s' as billtype", billType));
        // 差异字段补全
        if (!ErEntityTypeUtils.isPublicReimburseBill(billType)) {
            mainSelectFieldSQL += ", 0 as withholdingtaxrate, 0 as withholdingtaxamount, 0 as curwithholdingtaxamount";
        } else {
            mainSelectFieldSQL += ", invoiceentry.invwithholdingtaxrate as withholdingtaxrate, invoiceentry.invwithholdingtax as withholdingtaxamount, invoiceentry.invcurwithholdingtax as curwithholdingtaxamount";
        }
        // Reshapes the bill query to the joined column list used by the history half, so union in
        // getDataSet sees matching columns.
        DataSet mainDataSet = QueryServiceHelper.queryDataSet(algoKey, billType, mainSelectFieldSQL,
                commonFilters.toArray(new QFilter[] {}), null)
                .select(InvoiceRptSQL.joinSelectFields);

        return mainDataSet;
    }

    // 发票明细查询的过滤条件
    protected List<QFilter> getInvoiceItemsFilter(FilterInfo filterInfo, DataSet mainDataSet) {
        List<QFilter> list = Lists.newArrayList();
        // main 这两个字段不能省略
        list.add(new QFilter("id", "in", mapValCollects2List(mainDataSet, "id")));
        list.add(new QFilter("invoiceitementry.invoiceheadentryid", "in",
                mapValCollects2List(mainDataSet, "invoiceentry.id")));

        // The goods name filter is mapped onto invoice item entries only when the report carries
        // that filter property.
        if (filterInfo.getFilterItems("customgoodsname") != null) {
            addList(list, getQFilter(filterInfo, "customgoodsname", "invoiceitementry.goodsname"));
        }
        return list;
    }

    protected List<QFilter> getMainDataSetFilter(FilterInfo filterInfo, Object[] historyBills) {
        List<QFilter> list = Lists.newArrayList();
        // Only entries with an invoice code are reported.
        addList(list, QFilter.isNotNull("invoiceentry.invoicecode"));
        addList(list, getQFilter(filterInfo, "custominvoicedate", "invoiceentry.invoiceDate"));
        addList(list, getQFilter(filterInfo, "custominvoicetype", "invoiceentry.invoicetype"));
        addList(list, getQFilter(filterInfo, "custominvoicecode", "invoiceentry.invoicecode"));
        addList(list, getQFilter(filterInfo, "custominvoiceno", "invoiceentry.invoiceno"));
        addList(list, getQFilter(filterInfo, "customtotalamount", "invoiceentry.totalamount"));
        addList(list, getQFilter(filterInfo, "customtaxrate_invoice", "invoiceentry.taxrate_invoice"));
        addList(list, getQFilter(filterInfo, "customtaxamount_invoice", "invoiceentry.taxamount_invoice"));
        addList(list, getQFilter(filterInfo, "customcount", "invoiceentry.count"));
        addList(list, getQFilter(filterInfo, "custompassengername", "invoiceentry.passengername"));
        addList(list, getQFilter(filterInfo, "custombuyerorgname", "invoiceentry.buyerorgname"));
        addList(list, getQFilter(filterInfo, "custommakeoutcompname", "invoiceentry.makeoutcompname"));
        addList(list, getQFilter(filterInfo, "customoffset_invoice", "invoiceentry.offset_invoice"));
        addList(list, getQFilter(filterInfo, "customie_validatest", "invoiceentry.ie_validatest"));
        addList(list, getQFilter(filterInfo, "customvalidatemessage", "invoiceentry.validatemessage"));
        addList(list, getQFilter(filterInfo, "custominvoiceischange", "invoiceentry.invoiceischange"));
        addList(list, getQFilter(filterInfo, "customsequencenum", "invoiceentry.sequencenum"));
        addList(list, getQFilter(filterInfo, "customsequencenuminfo", "invoiceentry.sequencenuminfo"));
        addList(list, getQFilter(filterInfo, "customorg.id", "org.id"));
        addList(list, getQFilter(filterInfo, "custombuyertaxno", "invoiceentry.buyertaxno"));
        addList(list, getQFilter(filterInfo, "customsalertaxno_h", "invoiceentry.salertaxno_h"));
        addList(list, getQFilter(filterInfo, "customremark_invoice", "invoiceentry.remark_invoice"));
        addList(list, getQFilter(filterInfo, "customreasonfortransferou", "invoiceentry.reasonfortransferout"));
        // The same report filter maps to different fields per bill type. For example,
        // customdescription maps to description on the three reimbursement bills and to
        // applyexplain on er_checkingpaybill. Other bill types get none of these filters.
        if ("er_dailyreimbursebill".equals(billType) || "er_tripreimbursebill".equals(billType)
                || "er_publicreimbursebill".equals(billType)) {
            addList(list, getQFilter(filterInfo, "customdescription", "description"));
            addList(list, getQFilter(filterInfo, "custompaycompany.id", "paycompany.id"));
            addList(list, getQFilter(filterInfo, "customcostdept.id", "costdept.id"));
            addList(list, getQFilter(filterInfo, "custominoutamount", "invoiceentry.inoutamount"));
            addList(list, getQFilter(filterInfo, "customhead_paydate", "head_paydate"));
            addList(list, getQFilter(filterInfo, "customseatgrade", "invoiceentry.seatgrade"));
            addList(list, getQFilter(filterInfo, "custominvoicefromcity", "invoiceentry.istartcity"));
            addList(list, getQFilter(filterInfo, "custominvoicetocity", "invoiceentry.idestcity"));
        } else if ("er_checkingpaybill".equals(billType)) {
            addList(list, getQFilter(filterInfo, "customdescription", "applyexplain"));
            addList(list, getQFilter(filterInfo, "custominvoicefromcity", "invoiceentry.invoicefromcity"));
            addList(list, getQFilter(filterInfo, "custominvoicetocity", "invoiceentry.invoicetocity"));
        }
        // Excludes bills already covered by the history half.
        addList(list, new QFilter("billno", "not in", historyBills));
        addBillCommonFilter(filterInfo, list);

        // 卡片上面 发票类型需要转化
        if ("er_tripreimburse_cardgrid".equals(billType)) {
            // Matching invoice-type filters are collected into a separate list first, so the main
            // list is not modified while it is being streamed.
            List<QFilter> invoiceTypeQfilter = list.stream().filter(m -> "invoiceentry.invoicetype".equals(m.getProperty())).collect(Collectors.toList());
            for(QFilter qFilter: invoiceTypeQfilter) {
                list.remove(qFilter);
                Object filterValue = qFilter.getValue();
                String[] invoiceTypes;
                // A filter value may be a list of types or a single value. Both cases become a
                // String array for the model lookup.
                if (filterValue instanceof List) {
                    invoiceTypes = (String[])((List)filterValue).toArray(new String[0]);
                } else {
                    invoiceTypes = new String[]{String.valueOf(filterValue)};
                }
                List<InvoiceTypeModel> invoiceTypeModels = InvoiceTypeUtils.loadInvoiceModels(invoiceTypes);
                // Each removed type filter is replaced by an "in" filter on the ids of the loaded
                // models. If no model is found, no invoice-type filter remains.
                if (invoiceTypeModels.size() > 0) {
                    list.add(new QFilter("invoiceentry.invoicetype", "in", invoiceTypeModels.stream().map(m -> m.getId()).toArray()));
                }
            }

        }

        return list;
    }

    // 简单处理一个原始字段到别名字段过滤的格式转换，省掉过滤器页面字段别名的设计
    protected static QFilter getQFilter(FilterInfo filterInfo, String propName, String filterPropName) {
        // If a ".id" property has no filter items, the lookup retries with ".name". For example,
        // customapplier.id with no items tries customapplier.name against applier.name.
        QFilter ret = constructFilter(filterInfo, propName, filterPropName);
        // String.replace changes every ".id" occurrence in both names, not only the trailing one.
        if (propName.endsWith(".id") && ret == null) {
            propName = propName.replace(".id", ".name");
            filterPropName = filterPropName.replace(".id", ".name");
            ret = constructFilter(filterInfo, propName, filterPropName);
        }
        return ret;
    }

    private static QFilter constructFilter(FilterInfo filterInfo, String propName, String filterPropName) {
        QFilter ret = null;
        // Several items for the same property are OR-combined when orLogic is true and
        // AND-combined otherwise. For example, custombizdate >= X and <= Y become a date range
        // under AND.
        boolean or = orLogic(filterInfo);
        List<FilterItemInfo> filterItemInfos = filterInfo.getFilterItems(propName);
        if (filterItemInfos != null && filterItemInfos.size() > 0) {
            for (FilterItemInfo filterItemInfo : filterItemInfos) {
                QFilter qFilter = new QFilter(filterPropName, filterItemInfo.getCompareType(),
                        filterItemInfo.getValue());
                if (or) {
                    ret = ret == null ? qFilter : ret.or(qFilter);
                } else {
                    ret = ret == null ? qFilter : ret.and(qFilter);
                }
            }
        }

        return ret;
    }

    protected static boolean orLogic(FilterInfo filterInfo) {
        // True when the filter's text representation contains "is null" anywhere. This decides how
        // repeated items combine and whether getDataSet may use a right join for vouchers.
        return filterInfo.toString().indexOf("is null") != -1;
    }

    public String getBillType() {
        return billType;
    }

    // kd.bos.algo.DataSet 指定列的值转数组
    protected Object[] mapValCollects2List(DataSet dataSet, String key) {
        List<Object> list = Lists.newArrayList();
        // Iterates a copy, so the caller's data set can still be joined or queried afterwards.
        // Null values and duplicates are kept in iteration order.
        for (Iterator<Row> iterator = dataSet.copy().iterator(); iterator.hasNext();) {
            Row row = iterator.next();
            list.add(row.get(key));
        }
        return list.toArray();
    }

    /**
     * Subclasses can override this and the next two getters to change the select lists. getDataSet
     * and getMainDataSet still replace "billtype" in the returned text.
     */
    protected String getHistoryInvoiceSelectFieldsSQL() {
        return InvoiceRptSQL.historyInvoiceSelectFieldsSQL;
    }

    protected String getHistoryBillSelectFieldsSQL() {
        return InvoiceRptSQL.historyBillSelectFieldsSQL;
    }

    protected String getMainSelectFieldsSQL() {
        return InvoiceRptSQL.mainSelectFieldsSQL;
    }
}
