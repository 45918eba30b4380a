/*
 * Drives an expense detail report: it checks the query filter, sets default filter values, trims
 * the grid's columns and formats the period text. beforeQuery rejects filters that the
 * single-value controls cannot take, then adds the form's app id. filterContainerInit fills filter
 * defaults from the current user's main department and permitted orgs once per page, guarded by
 * the page-cache flag "afterinit". afterCreateColumn drops amount columns not chosen in
 * pstatisticamt and grouping columns outside pstatisticaldimension, and processRowData writes a
 * readable period into statisticalperiodv. Hyperlink clicks and the exportdetail item open the
 * er_expense_detaildata list, filtered by the report's conditions, a status filter and, for a
 * clicked row, its group or period.
 */
package kd.fi.er.report.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.CustomOrgFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SummaryEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.task.report.SyncReimburseExpense;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.util.AbstractReportUtil;
import kd.fi.er.model.FormModel;
import kd.fi.er.report.DetailReportQueryUtil;
import kd.fi.er.report.treerpt.TreeQueryParam;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 费用明细表报表插件
 */
public class ExpenseDetailReportPlugin extends AbstractReportFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    private static Log logger = LogFactory.getLog(ExpenseDetailReportPlugin.class);
    /**
     * Filter controls that accept only one "=" condition with a single String or Long value. Items
     * are matched by the part of the property name before the first dot.
     */
    private static final Set<String> EQUAL_QUERY_ELE = Collections.unmodifiableSet(Stream.of("showtype", "pcurrency",
            "pstatisticalperiod").collect(Collectors.toSet()));

    /**
     * Passes this form's app id to DetailReportQueryUtil before any query or drill-down builds
     * filters through it.
     */
    @Override
    public void initialize() {
        super.initialize();
        DetailReportQueryUtil.setAppId(getView().getFormShowParameter().getAppId());
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        // Maps an item to its control key by cutting at the first dot, so "pcurrency.id" and
        // "pcurrency" both map to "pcurrency".
        final Function<FilterItemInfo, String> getPropNameFun = item -> item.getPropName().split("\\.")[0];
        // Collects the captions of restricted controls whose item uses a compare type other than
        // "=" or holds a value that is neither String nor Long, such as a List from multi-select.
        // The lookup casts the control to SchemeFilterColumn, and distinct() lists each caption
        // only once.
        String errMsg = filterInfo.getFilterItems().stream().filter(item ->
                EQUAL_QUERY_ELE.contains(getPropNameFun.apply(item))
                        && (!StringUtils.equals("=", item.getCompareType())
                        || !(item.getValue() instanceof String || item.getValue() instanceof Long))
        ).map(item -> ((SchemeFilterColumn) getView().getControl(getPropNameFun.apply(item))).getCaption().getLocaleValue()).distinct().collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(errMsg)) {
            errMsg = String.format(ResManager.loadKDString("请重新录入，%1$s查询控件仅支持\"等于\"条件查询。",
                    "ExpenseDetailReportPlugin_9", "fi-er-report", new Object[0]), errMsg);
            throw new KDBizException(errMsg);
        }
        // Counts items per restricted control key, so two "pcurrency" items give a count of 2 and
        // that control's caption is reported as a duplicate.
        Map<String, Long> repeatFillterMap = filterItems.stream().filter(item -> EQUAL_QUERY_ELE.contains(getPropNameFun.apply(item))).collect(Collectors.groupingBy(getPropNameFun::apply, Collectors.counting()));
        errMsg = repeatFillterMap.entrySet().stream().filter(e -> e.getValue() > 1).map(e -> ((SchemeFilterColumn) getView().getControl(e.getKey())).getCaption().getLocaleValue()).collect(Collectors.joining(","));
        if (org.apache.commons.lang.StringUtils.isNotBlank(errMsg)) {
            errMsg = String.format(ResManager.loadKDString("请删除多余的查询条件，%1$s查询控件不支持重复添加。",
                    "ExpenseDetailReportPlugin_8", "fi-er-report", new Object[0]), errMsg);
            throw new KDBizException(errMsg);
        }
        // The app id condition is added only after both checks pass, so a rejected query never
        // reaches the data side.
        queryParam.getFilter().addFilterItem("appId", getView().getFormShowParameter().getAppId(), "=");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks for these keys arrive in itemClick, which handles syncupdate,
        // exportdetail and importdts.
        this.addItemClickListeners("toolbarap", "syncupdate");
        AbstractGrid abstractGrid = (AbstractGrid)this.getView().getControl("reportlistap");
        // Hyperlink cells in the report grid arrive in hyperLinkClick, which turns them into
        // drill-down lists.
        abstractGrid.addHyperClickListener(this);

    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // The "afterinit" flag in the page cache makes the defaults load only on the first call
        // for this page, so later calls leave the user's filter values as they are.
        if (StringUtils.isEmpty(getView().getPageCache().get("afterinit"))) {
            initfilterContainerParam(contInitEvent);
            getView().getPageCache().put("afterinit", "true");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 日期跨度最多允许1年
        AbstractReportUtil.checkDateFilterOverOneYear(args.getFilterValues(), "phappendate");
        AbstractReportUtil.checkDateFilterOverOneYear(args.getFilterValues(), "pbizdate");

    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        // Amount columns are trimmed first. The grouping columns are trimmed below from the same
        // column list.
        resolvestatisticalAmt(event);
        // 统计维度外的组织列不显示
        FilterItemInfo dimension = event.getQueryParam().getFilter().getFilterItem("pstatisticaldimension");
        // The dimension value is a String when one dimension is chosen and a List when several
        // are. If the item is missing, groupbys stays empty and every grouping column below is
        // removed.
        List<String> groupbys = new ArrayList<>(2);
        if (dimension != null) {
            if (dimension.getValue() instanceof String) {
                groupbys.add((String) dimension.getValue());
            } else if (dimension.getValue() instanceof List) {
                groupbys.addAll((List<String>) dimension.getValue());
            }
        }
        List<String> list = new ArrayList<>(8);
        // 收集所有分组列
        list.addAll(Arrays.asList("expenseitem", "travelitem", "stdproject", "org", "company",
                "costdept", "costcompany", "applier", "expenseitemnumber", "travelitemnumber",
                "stdprojectnumber", "orgnumber", "companynumber", "costdeptnumber", "costcompanynumber",
                "appliernumber"));
        // 把统计维度保留下来
        List<String> groupbyNumber = new ArrayList<>(1);
        // Each chosen dimension also keeps its code column. For example, "costdept" keeps both
        // "costdept" and "costdeptnumber".
        groupbys.forEach(e -> groupbyNumber.add(e + "number"));
        groupbys.addAll(groupbyNumber );
        // 移除没有选择的分组列
        list.removeAll(groupbys);
        // 移除多余的列
        Iterator<AbstractReportColumn> iterator = event.getColumns().iterator();
        // Removal goes through the iterator so the live column list can shrink while it is walked.
        // Each column is cast to ReportColumn to read its field key, and columns not in the list,
        // such as the amounts, stay.
        while(iterator.hasNext()){
            AbstractReportColumn column = iterator.next();
            if(list.contains(((ReportColumn)column).getFieldKey())){
                iterator.remove();
            }
        }

    }

    /**
     * Keeps only the amount columns named in pstatisticamt. A single choice arrives as a String,
     * and several arrive as a list that is cast to ArrayList.
     */
    private void resolvestatisticalAmt(CreateColumnEvent event){
        FilterItemInfo item = event.getQueryParam().getFilter().getFilterItem("pstatisticamt");
        // 过滤条件没有统计金额时，展示全部金额列
        if (item == null) {
            return ;
        }
        ArrayList<String> fieldsList = null;
        if (item.getValue() instanceof String) {
            fieldsList = Lists.newArrayList(item.getValue().toString());
        } else {
            fieldsList = (ArrayList<String>)item.getValue();
        }

        // These six keys are the amount columns this method can hide. After the chosen keys are
        // removed from the set, whatever remains is dropped from the grid. For example, choosing
        // only "finished" hides the other five, while "inorder_notax" and "finished_notax" are
        // never touched here.
        HashSet<String> fieldSet = Sets.newHashSet("entryamount","currapprove","inorder","finished","currapprovenotax","currtaxamt");
        fieldSet.removeAll(fieldsList);

        // 移除多余的列
        Iterator<AbstractReportColumn> iterator = event.getColumns().iterator();
        while(iterator.hasNext()){
            AbstractReportColumn column = iterator.next();
            if(fieldSet.contains(((ReportColumn)column).getFieldKey())){
                iterator.remove();
            }
        }
    }

    /**
     * 统计周期设置汉字
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        String year = ResManager.loadKDString("年","ExpenseDetailReportPlugin_2", "fi-er-report", new Object[0]);
        String one = ResManager.loadKDString("第一季度","ExpenseDetailReportPlugin_3", "fi-er-report", new Object[0]);
        String two = ResManager.loadKDString("第二季度","ExpenseDetailReportPlugin_4", "fi-er-report", new Object[0]);
        String three = ResManager.loadKDString("第三季度","ExpenseDetailReportPlugin_5", "fi-er-report", new Object[0]);
        String four = ResManager.loadKDString("第四季度","ExpenseDetailReportPlugin_6", "fi-er-report", new Object[0]);
        // When the period filter value is not a String, no row gets statisticalperiodv and the
        // rows keep only their raw period.
        if (!(queryParam.getFilter().getFilterItem("pstatisticalperiod").getValue() instanceof String)) {
            return;
        }
        String pstatisticalperiod = (String)queryParam.getFilter().getFilterItem("pstatisticalperiod").getValue();
        // Mode "1" is yearly: the four-digit year gets the localized year suffix appended.
        if ("1".equals(pstatisticalperiod)) {
            for (DynamicObject rowDatum : rowData) {
                String statisticalperiod = rowDatum.getString("statisticalperiod");
                if (StringUtils.isNotEmpty(statisticalperiod)) {
                    statisticalperiod = new StringBuilder(statisticalperiod).append(year).toString();
                    rowDatum.set("statisticalperiodv", statisticalperiod);
                }
            }
        } else if ("2".equals(pstatisticalperiod)) {
            for (DynamicObject rowDatum : rowData) {
                String statisticalperiod = rowDatum.getString("statisticalperiod");
                if (StringUtils.isNotEmpty(statisticalperiod)) {
                    // Mode "2" is quarterly, and the raw value is the year followed by the quarter
                    // digit. The first four characters become the year, and the last digit picks
                    // the quarter text, so a value ending in "3" reads as year, year suffix, then
                    // third quarter.
                    StringBuilder sb = new StringBuilder(statisticalperiod.substring(0, 4)).append(year);
                    if (statisticalperiod.endsWith("1")) {
                        statisticalperiod = sb.append(one).toString();
                    } else if (statisticalperiod.endsWith("2")) {
                        statisticalperiod = sb.append(two).toString();
                    } else if (statisticalperiod.endsWith("3")) {
                        statisticalperiod = sb.append(three).toString();
                    } else if (statisticalperiod.endsWith("4")) {
                        statisticalperiod = sb.append(four).toString();
                    }
                }
                // This runs outside the emptiness check, so an empty period is copied as it is. A
                // last digit outside 1 to 4 leaves the raw value unchanged.
                rowDatum.set("statisticalperiodv", statisticalperiod);
            }
        } else if ("3".equals(pstatisticalperiod)) {
            for (DynamicObject rowDatum : rowData) {
                String statisticalperiod = rowDatum.getString("statisticalperiod");
                if (StringUtils.isNotEmpty(statisticalperiod)) {
                    // Mode "3" is monthly: a yyyyMM value becomes yyyy-MM by putting a hyphen
                    // after the year.
                    statisticalperiod = new StringBuilder(statisticalperiod.substring(0, 4)).append("-").append(statisticalperiod.substring(4)).toString();
                    rowDatum.set("statisticalperiodv", statisticalperiod);
                }
            }
        }
    }

    /**
     * 超链接跳转明细
     * @param currentRow      当前行，为空时不按行数据过滤
     * @param statsQfilter    跳转查询条件
     */
    private void open(DynamicObject currentRow, QFilter statsQfilter) {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId("er_expense_detaildata");
        formShowParameter.setFormId("bos_list");
        // 条件过滤
        List<QFilter> qFilterList = DetailReportQueryUtil.getQfilter(getQueryParam().getFilter());
        qFilterList.add(statsQfilter);
        if (currentRow != null ) {
            // 如果是组织维度节点，需要增加组织的子组织的查询条件 ，例如：费用承担公司：A集团，条件为：（费用承担公司=A集团及其子公司）
            if (Boolean.TRUE.equals(currentRow.get("isgroupnode"))) {
                DynamicObject costcompany = currentRow.getDynamicObject("costcompany");
                if (costcompany != null) {
                    List<Long> allSubordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs("10", Lists.newArrayList((Long)costcompany.getPkValue()), true);
                    qFilterList.add(new QFilter("costcompany", "in", allSubordinateOrgs));
                }
                // 非组织维度节点走这个分支
            } else {
                // The chosen dimensions are read the same way as in afterCreateColumn: a String
                // for one dimension, a List for several, and an empty array when the item is
                // missing.
                FilterItemInfo filterItemInfo = getQueryParam().getFilter().getFilterItem("pstatisticaldimension");
                String[] groups = new String[0];
                if (filterItemInfo != null) {
                    if (filterItemInfo.getValue() instanceof String) {
                        groups = new String[]{filterItemInfo.getValue().toString()};
                    } else if (filterItemInfo.getValue() instanceof List) {
                        groups = ((List<String>) filterItemInfo.getValue()).toArray(new String[0]);
                    }
                }
                qFilterList.addAll(resolveCurrentRow(currentRow, Arrays.asList(groups)));
            }
        }
        // The list opens with its right check set to pass and the custom param fromReport=true, in
        // a new main tab under this report's parent form.
        formShowParameter.setHasRight(true);
        Map<String, Object> map = new HashMap<>(2);
        map.put("fromReport", "true");
        formShowParameter.setCustomParams(map);
        formShowParameter.setCaption(ResManager.loadKDString("费用明细数据","ExpenseDetailReportPlugin_7", "fi-er-report", new Object[0]));
        formShowParameter.setParentFormId(getView().getFormShowParameter().getParentFormId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getListFilterParameter().getQFilters().addAll(qFilterList);
        getView().showForm(formShowParameter);
    }

    /**
     * 解析行数据的过滤条件
     * @param list 分组字段集合， 例如（费用项目、费用承担部门）
     */
    private List<QFilter> resolveCurrentRow(DynamicObject currentRow , List list) {
        List<QFilter> qFilterList = new ArrayList<>(1);
        // 按分组字段的取值过滤，例如：费用项目：差旅费,费用承担部门：行政部;条件为（费用项目=差旅费且费用承担部门=行政部）
        for (Object s : list) {
            String key = s + "_id";
            Object value = currentRow.get(key);
            qFilterList.add(new QFilter(s + ".id", "=", value));
        }
        // 按统计周期限定业务日期范围
        String value = currentRow.getString("statisticalperiod");
        // Rows without a period get only the dimension conditions.
        if (StringUtils.isEmpty(value)) {
            return qFilterList;
        }
        List<Date> periodDates = resolveStatisticalperiod(value);
        // The first date becomes the inclusive lower bound on bizdate and the second the inclusive
        // upper bound.
        if (periodDates.size() > 0) {
            getConditionDate();
            for (int i = 0; i < 2; i++) {
                Date d = periodDates.get(i);
                if (i == 0) {
                    qFilterList.add(new QFilter("bizdate", ">=", d));
                }
                if (i == 1) {
                    qFilterList.add(new QFilter("bizdate", "<=", d));
                }
            }
        }
        return qFilterList;
    }

    /**
     * 根据统计周期转成起始日期和结束日期
     * @param value  统计周期
     * @return 返回起始日期和结束日期
     */
    private List<Date> resolveStatisticalperiod(String value) {
        if (StringUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        Date begin = null;
        Date end = null;
        try {
            if (value != null && value.length() == 4) {
                begin = DateUtils.parseDate(value + "0101", new String[] {"yyyyMMdd"});
                end = DateUtils.parseDate(value + "1231", new String[] {"yyyyMMdd"});
            } else if (value != null && value.length() == 5) {
                Integer quarter = Integer.valueOf(value.substring(4));
                String year = value.substring(0, 4);
                if (quarter.intValue() == 1) {
                    begin = DateUtils.parseDate(year + "0101", new String[] {"yyyyMMdd"});
                    end = DateUtils.parseDate(year + "0331", new String[] {"yyyyMMdd"});
                } else if (quarter.intValue() == 2) {
                    begin = DateUtils.parseDate(year + "0401", new String[] {"yyyyMMdd"});
                    end = DateUtils.parseDate(year + "0630", new String[] {"yyyyMMdd"});
                } else if (quarter.intValue() == 3) {
                    begin = DateUtils.parseDate(year + "0701", new String[] {"yyyyMMdd"});
                    end = DateUtils.parseDate(year + "0930", new String[] {"yyyyMMdd"});
                } else if (quarter.intValue() == 4) {
                    begin = DateUtils.parseDate(year + "1001", new String[] {"yyyyMMdd"});
                    end = DateUtils.parseDate(year + "1231", new String[] {"yyyyMMdd"});
                }
            } else if (value != null && value.length() == 6) {
                begin = DateUtils.parseDate(value + "01", new String[] {"yyyyMMdd"});
                end = getLastDayOfMonth(value + "01");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("统计周期字段转换为时间范围失败。","ExpenseDetailReportPlugin_11", "fi-er-report", new Object[0]));
        }
        // For other lengths, or a quarter digit outside 1 to 4, both entries stay null. The list
        // still holds two elements, so callers reading index 0 and 1 do not go out of bounds.
        List<Date> list = new ArrayList<>(2);
        list.add(begin);
        list.add(end);
        return list;
    }

    /**
     * 筛选器字段是否未设置默认值
     */
    private boolean isEmptyDefValue(FilterColumn commonFilterColumn) {
        CommonFilterColumn filterColumn = (CommonFilterColumn)commonFilterColumn;
        if (StringUtils.isEmpty(filterColumn.getDefValue())) {
            return true;
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // When a sync task is already running, only a tip is shown. Otherwise the upsync page
        // opens, and its close is handled in closedCallBack under the action id
        // "er_expense_data_upsync".
        if ("syncupdate".equals(itemKey)) {
            if (SyncReimburseExpense.existSyncTask()) {
                getView().showTipNotification(ResManager.loadKDString("当前正在执行同步任务，前稍后再试。", "AbstrackSyncData_1",
                        "fi-er-business", new Object[0]));
                return;
            }
            FormModel formModel = new FormModel("er_expense_data_upsync", null, "14", true, new HashMap<>(4));
            ShowPageUtils.showPage(formModel, this);
        } else if ("exportdetail".equals(itemKey)) {  // 费用明细
            // With no row, the list gets only the report's filter plus in-order or finished
            // status, the same status rule as the entryamount and currapprove links.
            open(null, DetailReportQueryUtil.getInOrderStatus().or(DetailReportQueryUtil.getFinishedStatus()));
        } else if ("importdts".equals(itemKey)) {
            // Any failure in the import pre-check is only logged, so the click shows no error.
            try {
                IscHelper.checkExistBefore(getView(), true);
            } catch (Exception e1) {
                logger.error("ExpenseDetailReportPlugin>>>beforeItemClick:失败，原因如下：", e1);
            }
        }
    }

    /**
     * 导入消息对话框点击回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        try {
            IscHelper.importConfirmCallBack(evt, this.getView());
        } catch (IOException e) {
            logger.error("ExpenseDetailReportPlugin>>>confirmCallBack:失败，失败原因如下：", e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // When the sync page returns Boolean true, a progress bar page opens. A null return does
        // nothing.
        if ("er_expense_data_upsync".equals(closedCallBackEvent.getActionId())) {
            Object value = closedCallBackEvent.getReturnData();
            if (value != null && (Boolean)value) {
                FormModel formModel = new FormModel("er_progressbar_inh", null, "14", true, new HashMap<>(4));
                ShowPageUtils.showPage(formModel, this);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        rowData = event.getRowData();
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "inorder":
            case "inorder_notax":
                open(rowData, DetailReportQueryUtil.getInOrderStatus());
                break;
            case "finished":
            case "finished_notax":// 含税金额和未含税金额共用一个超链规则
                open(rowData, DetailReportQueryUtil.getFinishedStatus());
                break;
            case "currapprovenotax":
                open(rowData, DetailReportQueryUtil.getCurrApproveStatus());// 未含税申请金额
                break;
            case "currtaxamt":
                open(rowData, DetailReportQueryUtil.getTaxStatus());// 税额
                break;
            case "currapprove":
            case "entryamount":
                open(rowData, DetailReportQueryUtil.getInOrderStatus().or(DetailReportQueryUtil.getFinishedStatus()));
                break;
            default:
                break;
        }
    }
    /**
     * 获取过滤条件中业务日期的起止时间
     */
    private Map<String, Date> getConditionDate() {
        Map<String, Date> map = new HashMap<>(2);
        List<QFilter> qFilterList = DetailReportQueryUtil.getQfilter(getQueryParam().getFilter());
        Optional<QFilter> qFilter = qFilterList.stream().filter(e -> e.getProperty().equals("bizdate") && e.getCP().contains(">")).findFirst();
        Optional<QFilter> endQFilter = qFilterList.stream().filter(e -> e.getProperty().equals("bizdate") && e.getCP().contains("<")).findFirst();
        if (qFilter.isPresent()) {
            map.put("begin", (Date) qFilter.get().getValue());
        }
        if (endQFilter.isPresent()) {
            map.put("end", (Date) endQFilter.get().getValue());
        }
        return map;
    }
    /**
     * 根据组织id初始化公司可选下拉项，
     * 加入指定组织及最多24个有权限的组织
     *
     * @param orgId: 组织ID
     * @param filterColumn: 过滤控件
     * @param companyIds: 有权限的组织
     */
    private void initCompanyComboitem(Long orgId, FilterColumn filterColumn, final List<Long> companyIds) {
        if (companyIds == null || companyIds.size() == 0) {
            return;
        }
        List<Long> needShowIds = new ArrayList<>(30);
        if (orgId != null) {
            needShowIds.add(orgId);
        }
        int maxElements = Math.min(companyIds.size(), 24);
        for (int i = 0; i < maxElements; i++) {
            needShowIds.add(companyIds.get(i));
        }
        logger.info("组织集合： {}", needShowIds);
        // Names are fetched in one query for all ids. A name that is null falls back to the id
        // text, and an id missing from bos_org gets a null caption.
        DynamicObjectCollection orgDOs = QueryServiceHelper.query("bos_org", "id, name", new QFilter[] {new QFilter("id", "in", needShowIds)});
        final Map<Object, String> orgIdToName = Maps.newHashMapWithExpectedSize(needShowIds.size());
        orgDOs.forEach(e -> {
            Object orgid = e.getLong("id");
            String orgName = e.getString("name");
            orgIdToName.put(orgid, orgName == null ? String.valueOf(orgid) : orgName);
        });
        List<ComboItem> combos = new ArrayList<>(needShowIds.size() + 1);
        for (Long showId : needShowIds) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(orgIdToName.get(showId)));
            item.setValue(String.valueOf(showId));
            combos.add(item);
        }
        // Only CustomOrgFilterColumn takes combo items; other column types are left without them.
        if (filterColumn instanceof CustomOrgFilterColumn) {
            ((CustomOrgFilterColumn)filterColumn).setComboItems(combos);
        }
    }

    /**
     * 筛选面板F7回调方法
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // 权限控制的数据维度字段
        String permissionField = MetadataServiceHelper.getDataEntityType(getView().getEntityId()).getPermissionControlType().getDataDimensionField();
        // 如果字段为权限控制字段("p"+ permissionField）
        if (fieldName.startsWith("p" + permissionField) && StringUtils.isNotEmpty(getView().getFormShowParameter().getAppId())) {
            String appId = getView().getFormShowParameter().getAppId();
            appId = org.apache.commons.lang.StringUtils.isNotEmpty(appId) ? appId : "em";
            String orgViewType =  org.apache.commons.lang.StringUtils.equals(permissionField, "costcompany") ? "10" : "01";

            List<Long> ids = PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(), orgViewType, appId,
                    getView().getFormShowParameter().getFormId(), "47150e89000000ac", true).getHasPermOrgs();
            if (ids != null && ids.size() > 0) {
                args.getQfilters().add(new QFilter("id", "in", ids));
            }
        }
    }

    /**
     * Derives the default department from the user's first entry that is not a part-time job. With
     * no such entry, or one without a department, company, cost company and currency all stay
     * null.
     */
    private void initfilterContainerParam(FilterContainerInitEvent contInitEvent) {
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        DynamicObject user = CommonServiceHelper.getUser(Long.parseLong( RequestContext.get().getUserId()));
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        List<DynamicObject> masterJobs = userEntrys.stream().filter(e -> !(Boolean)e.get("ispartjob")).collect(Collectors.toList());

        Long  deptId = null;
        if (masterJobs.size() > 0 && masterJobs.get(0).get("dpt") != null) {
            deptId = ErCommonUtils.getPk(masterJobs.get(0).get("dpt"));
        }
        Long company = null, costCompany = null, currencyId = null;
        if (deptId != null) {
            // The currency is sought in a chain: from the department's company and accounting org,
            // then from the login org and its accounting org, then an enabled currency with id 1,
            // then any enabled currency.
            company = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
            costCompany = CoreBaseBillServiceHelper.getAccountOrgId(false, deptId);
            currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
            if (currencyId == null || currencyId == 0) {
                // 当前人部门Id没有币别，再取当前组织Id去找币别
                Long loginOrg = RequestContext.get().getOrgId();
                Long accountOrgOfLoginOrg=  CoreBaseBillServiceHelper.getAccountOrgId(false, loginOrg);
                currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(loginOrg, accountOrgOfLoginOrg);
                // 当前人部门id没有找到，组织Id也没有时，使用人民币
                if (currencyId == null || currencyId == 0) {
                    DynamicObject CNYCurrency = QueryServiceHelper.queryOne("bd_currency", "id,enable", new QFilter[] {new QFilter("id", "=", 1L), new QFilter("enable", "=", true)});
                    if (CNYCurrency != null) {
                        currencyId = CNYCurrency.getLong("id");
                    } else { // 人民币不存在或未启用，取默认有效的币别
                        DynamicObject enableCurrency = QueryServiceHelper.queryOne("bd_currency","id,number", new QFilter[] {new QFilter("enable", "=", true)});
                        // This last lookup assumes at least one enabled currency exists; queryOne
                        // returns null when none matches.
                        currencyId = enableCurrency.getLong("id");
                    }
                }
            }

        }
        // 权限控制字段
        String permissionField = MetadataServiceHelper.getDataEntityType(getView().getEntityId()).getPermissionControlType().getDataDimensionField();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // Defaults are filled only when the column has neither a default string nor default
            // values, so saved scheme values are kept.
            if (isEmptyDefValue(commonFilterColumn) && commonFilterColumn.getDefaultValues().size() == 0) {
                if ("pcostcompany".equalsIgnoreCase(fieldName) && costCompany != null) {
                    commonFilterColumn.setDefaultValue(String.valueOf(costCompany));
                }
                if ("pcurrency".equalsIgnoreCase(fieldName)) {
                    if (currencyId == null || currencyId == 0) {
                        // pcurrency always receives a default, falling back to id 1 even when no
                        // department was found.
                        currencyId = 1L;  // 币别未设置，则取平台1号币别，默认为人民币
                    }
                    commonFilterColumn.setDefaultValue(String.valueOf(currencyId));
                }
                if ("pcostdept".equalsIgnoreCase(fieldName) && deptId != null) {
                    commonFilterColumn.setDefaultValue(String.valueOf(deptId));
                }
                if ("pstatisticaldimension".equals(fieldName)) {
                    // By default the report groups by cost company, cost department and expense
                    // item.
                    commonFilterColumn.setDefaultValues(Arrays.asList("costcompany", "costdept", "expenseitem"));
                }
                if ("orgview".equals(fieldName)) {
                    commonFilterColumn.setDefaultValue("10");
                }
                // This applies only when pcompany still has no default string, and only when a
                // company was derived from the department.
                if ("pcompany".equals(fieldName) && isEmptyDefValue(commonFilterColumn)) {
                    if (company != null) {
                        commonFilterColumn.setDefaultValues(new Object[]{String.valueOf(company)});
                    }
                }
            }

            // 权限控制字段的下拉项和默认值按有权限的组织初始化
            if (StringUtils.isNotEmpty(permissionField) && fieldName.equals("p" + permissionField)) {
                String appId = getView().getFormShowParameter().getAppId();
                appId = StringUtils.isNotEmpty(appId) ? appId : "em";
                String orgViewType =  org.apache.commons.lang.StringUtils.equals(permissionField, "costcompany") ? "10" : "01" ;

                List<Long> permOrgs = PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(), orgViewType, appId,
                        getView().getFormShowParameter().getFormId(), "47150e89000000ac", true).getHasPermOrgs();
                ThreadCache.put(appId + "_" + getView().getFormShowParameter().getFormId() + "_" + permissionField, permOrgs);
                Long orgId = null;

                // 得到组织维度对应的默认值
                switch (permissionField) {
                    case "company":
                        orgId = company;
                        break;
                    case "costcompany":
                        orgId = costCompany;
                        break;
                    case "org":
                    case "costdept":
                        orgId = deptId;
                        break;
                    default:
                        break;
                }
                setPermFieldComboitemAndDefaultValue(orgId, commonFilterColumn, permOrgs);
            }
        }
    }

    /**
     * 设置多维度权限字段的ComboItem 和filterColumn的默认值
     */
    private void setPermFieldComboitemAndDefaultValue(Long orgId, FilterColumn column, List<Long> permOrgs) {
        initCompanyComboitem(orgId, column, permOrgs);
        setPermOrgDefaultValue(orgId, column, permOrgs);
    }

    /**
     * 设置组织的默认值
     * @param orgId: 默认组织
     * @param column: 设置默认值的过滤控件
     * @param permOrgs:组织权限
     */
    private void setPermOrgDefaultValue(Long orgId, FilterColumn column, List<Long> permOrgs) {
        if (orgId != null) {
            if (permOrgs.isEmpty() || permOrgs.contains(orgId)) {
                column.setDefaultValue(String.valueOf(orgId));
            } else {
                column.setDefaultValue("");
            }
        }
    }

    /**
     * 初始化费用承担公司的下拉列表数据
     */
    private void initCostCompanyComboitem(FilterColumn commonFilterColumn) {
        String selectFields = "org orgid , org.name orgname";
        Object orgview = getQueryParam().getFilter().getValue("orgview.id");
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("TreeReportHelper.appendOrgInfo", "bos_org_structure", selectFields
                , new QFilter[]{new QFilter("view", "=", orgview == null ? 10 : orgview)}, "level asc")) {
            List<ComboItem> combos = new ArrayList<>(256);
            while (orgDataSet.hasNext()) {
                Row row = orgDataSet.next();
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(row.getString("orgname")));
                item.setValue(String.valueOf(row.get("orgid")));
                combos.add(item);
            }
            ((CustomOrgFilterColumn)commonFilterColumn).setComboItems(combos);
        }
    }

    /**
     * 设置是否树形列表等
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(true);
        // 费用承担公司需要树形展开
        event.setTreeExpandColId("costcompany");
    }

    /**
     * 分级显示时不显示底部合计值
     */
    @Override
    public void setFloatButtomData(List<SummaryEvent> summaryEvents) {
        super.setFloatButtomData(summaryEvents);
        TreeQueryParam treeQueryParam = new TreeQueryParam(getQueryParam());
        // When TreeQueryParam reports level display, every summary event's formatted value is set
        // to null, which clears the footer.
        if (treeQueryParam.isLevelShow()) {
            summaryEvents.stream().forEach(v -> v.setFormatSummaryValue(null));
        }
    }

    /**
     * Parses a yyyyMMdd string that starts on day 01, then moves one month ahead, sets day 1 and
     * steps back one day. For yyyy0201 that gives the last day of February, the 28th or 29th, at
     * midnight.
     */
    private Date getLastDayOfMonth(String dateStr) throws ParseException {
        Date d = DateUtils.parseDate(dateStr, new String[] {"yyyyMMdd"});
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }


}
