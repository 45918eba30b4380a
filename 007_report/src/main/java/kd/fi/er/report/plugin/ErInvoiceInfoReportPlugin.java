/*
 * Drives an invoice information report: it adds query filters, shows captions for invoice type
 * codes, and opens related records when report cells are clicked. When the form is opened with the
 * custom parameter isItinerar set to true, the same flag changes both filterContainerInit and
 * beforeQuery, so the two stay consistent. Clicking a bill number opens the bill, a voucher code
 * opens the voucher, and an invoice number opens the invoice-cloud list for that invoice's serial
 * numbers. The releaseinvoice operation unbinds invoices through the invoice-cloud API, reusing
 * getSerialNos. Any closed child form makes the report refresh.
 */
package kd.fi.er.report.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CustomOrgFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.MetaDataInvoiceTypeEntryEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.VoucherUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.util.AbstractReportUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to hyperlink clicks itself; registerListener must attach it to the report list, or
 * hyperLinkClick is never called.
 */
public class ErInvoiceInfoReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(ErInvoiceInfoReportPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks from toolbarap reach itemClick only because of this registration.
        addItemClickListeners("toolbarap");
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The import dialog opens only when operation metadata exists for importdata on
        // er_invoiceinforptbill; with an empty result the click does nothing. The bulk parameters
        // come from the parameter entry of that operation JSON, and BillFormId, OperateKey and
        // ServiceAppId are then set one by one.
        if ("importexcel".equals(evt.getItemKey())) {
            MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
            String operateStr = metadataService.loadEntityOperationMeta("er_invoiceinforptbill", "importdata");
            Map<String, Object> op = null;
            if (!StringUtils.isEmpty(operateStr)) {
                op = SerializationUtils.fromJsonString(operateStr, Map.class);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_importstart");
                showParameter.setCustomParams(((Map<String, Object>)op.get("parameter")));
                showParameter.setCustomParam("BillFormId", "er_invoiceinforptbill");
                showParameter.setCustomParam("OperateKey", "refresh");
                showParameter.setCustomParam("ServiceAppId",this.getView().getFormShowParameter().getServiceAppId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The callback key importexcel has no special handling; closedCallBack refreshes
                // the report for every closed child form.
                showParameter.setCloseCallBack(new CloseCallBack(this, "importexcel"));
                this.getView().showForm(showParameter);
            }
        } else if ("view".equals(evt.getItemKey())) {
            // Opens the er_invoiceinforptbill list in a new main tab and asks for a callback, so
            // closing that list also leads to the refresh in closedCallBack.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_invoiceinforptbill");
            paramMap.put("showType", ShowType.MainNewTabPage);
            paramMap.put("needCallBack", Boolean.TRUE);
            ShowPageUtils.showWebList(paramMap, this);
        }
    }

    /**
     * 查询数据之前设置filter
     */
    @SuppressWarnings("deprecation")
    @SdkDeprecated
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> cusMap = this.getView().getFormShowParameter().getCustomParams();
        // A missing flag is treated as false; only Boolean.TRUE switches the query into itinerary
        // mode.
        Boolean isItinerar = (Boolean)cusMap.get("isItinerar");
        FilterInfo filter = queryParam.getFilter();
        if (isItinerar != null && isItinerar) {
            // In itinerary mode the report is limited to the invoice numbers passed in
            // itinerarynumSet, matched with the in operator.
            filter.addFilterItem("custominvoiceno", cusMap.get("itinerarynumSet"), "in");
            // When isItinerar is true, expcommitcomnumId must be present and numeric:
            // String.valueOf(null) gives "null", which Long.valueOf rejects with
            // NumberFormatException.
            Long expcommitcomnumId = Long.valueOf(String.valueOf(cusMap.get("expcommitcomnumId")));
            int isusedmonthlyinvoiceentryValue =
                    SystemParamterUtil.getloancheckparam(expcommitcomnumId, "isusedmonthlyinvoiceentry");
            // The parameter value for that company decides the scope. With 0, rows are further
            // limited to the passed bill numbers; with any other value, every bill holding those
            // invoice numbers is kept.
            if (isusedmonthlyinvoiceentryValue == 0) {
                filter.addFilterItem("custombillno", cusMap.get("billno"), "in");
            }
        }
        // The app filter is added in both modes, so rows are always limited to the app the form
        // was opened under.
        queryParam.getFilter().addFilterItem("appId", this.getView().getFormShowParameter().getAppId(), "=");
    }

    /**
     * Loaded once when the plugin instance is built and then only read by packageData; it maps an
     * invoice type value to its combo item.
     */
    private Map<String, ComboItem> loadInvoiceTypesComboItemsMap = InvoiceTypeComboBoxUtil.loadInvoiceTypesComboItemsMap();

    @Override
    public void packageData(PackageDataEvent e) {
        Object source = e.getSource();
        MetaDataInvoiceTypeEntryEnum metaData = MetaDataInvoiceTypeEntryEnum.INVOICEINFO_QUERY_COLUMN;
        // Only the combo column whose field key equals the field name of INVOICEINFO_QUERY_COLUMN
        // is rewritten; every other cell keeps its formatted value.
        if (source instanceof ComboReportColumn
                && metaData.getFieldName().equals(((ComboReportColumn)source).getFieldKey())) {
            // The raw value is turned into a string for the lookup. A null value becomes "null"
            // and finds no item, so the cell is left as it was.
            String formatValue = String.valueOf(e.getFormatValue());
            ComboItem comboItem = loadInvoiceTypesComboItemsMap.get(formatValue);
            if (comboItem != null) {
                e.setFormatValue(comboItem.getCaption().getLocaleValue());
            }
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        ReportList reportList = this.getView().getControl("reportlistap");
        reportList.selectRows(-1);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList reportList = (ReportList)event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // The clicked row is read from the report model by its index; each case below takes its
        // keys from this row.
        DynamicObject rowData = reportModel.getRowData(rowIndex);

        switch (event.getFieldName()) {
            // The row's billtype is used as the entity to query, and billno as the key within it.
            case "billno": {
                String billNo = rowData.getString("billno");
                String billtype = rowData.getString("billtype");
                DynamicObject company = (DynamicObject)rowData.get("company");
                QFilter qFilter = new QFilter("billno", "=", billNo);
                // The company condition is added only when the row carries a company; without one
                // the lookup matches on bill number alone. If no bill is found, the click does
                // nothing.
                if (company != null) {
                    qFilter.and(new QFilter("company", "=", company.getPkValue()));
                }
                DynamicObject bill = QueryServiceHelper.queryOne(billtype, "id", new QFilter[] {qFilter});
                if (bill != null) {
                    this.openLinkedForm(bill.get("id"), billtype);
                }
                break;
            }
            case "vouchercode": {
                String voucherId = rowData.getString("voucherid");
                BigDecimal compare = BigDecimal.ZERO;
                try {
                    // A null voucher id and a non-numeric one both leave compare at zero, because
                    // the parse error is swallowed.
                    compare = voucherId == null ? BigDecimal.ZERO : new BigDecimal(voucherId);
                } catch (NumberFormatException e) {
                    // ignore exception, when voucherid is not a number
                }
                // Null, zero and non-numeric ids all show the tip instead of opening a voucher.
                // For example, "0" and "abc" both give zero and show the tip, while "12345" goes
                // on to openLinkedVoucher.
                if (voucherId == null || compare.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("EAS\u4e2d\u7684\u51ed\u8bc1\u6682\u4e0d\u652f\u6301\u67e5\u770b\u3002", "ErInvoiceInfoReportPlugin_0",
                            "fi-er-report", new Object[0]));
                    break;
                }
                this.openLinkedVoucher(rowData);
                break;
            }
            case "invoiceno": {
                String billtype = rowData.getString("billtype");
                String billNo = rowData.getString("billno");
                // Rows from er_invoiceorderbill are rejected before any query is run.
                if ("er_invoiceorderbill".equalsIgnoreCase(billtype)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("\u8be5\u53d1\u7968\u975e\u53d1\u7968\u4e91\u5bfc\u5165\uff0c\u65e0\u6cd5\u67e5\u770b\u53d1\u7968\u4fe1\u606f\u3002", "ErInvoiceInfoReportPlugin_6",
                                    "fi-er-report", new Object[0]));
                    return;
                }
                String invoiceno = rowData.getString("invoiceno");
                // The query selects entry fields, so it returns one row per invoice entry of the
                // bill, each carrying the bill's id and billno.
                DynamicObjectCollection bills = QueryServiceHelper.query(billtype, "id,billno,invoiceentry.invoicefrom,invoiceentry.invoiceno",
                        new QFilter[] {new QFilter("billno", "=", billNo)});
                if (Objects.nonNull(bills)) {
                    // Keeps entries with the clicked invoice number whose invoicefrom value
                    // differs from InvoiceCloud's. If there is even one such entry, the tip is
                    // shown and the method stops.
                    List<DynamicObject> invoiceentryList = bills.stream()
                            .filter(invoiceentry -> invoiceno.equals(invoiceentry.getString("invoiceentry.invoiceno"))
                                    && !InvoiceFrom.InvoiceCloud.getValue().equals(invoiceentry.getString("invoiceentry.invoicefrom")))
                            .collect(Collectors.toList());
                    if (Objects.nonNull(invoiceentryList) && invoiceentryList.size() > 0) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("\u8be5\u53d1\u7968\u975e\u53d1\u7968\u4e91\u5bfc\u5165\uff0c\u65e0\u6cd5\u67e5\u770b\u53d1\u7968\u4fe1\u606f\u3002", "ErInvoiceInfoReportPlugin_6",
                                        "fi-er-report", new Object[0]));
                        return;
                    }
                }

                DynamicObject costcompany = rowData.getDynamicObject("costcompany");
                // The invoice-cloud list needs the cost company's configuration. Rows without a
                // cost company fall through to the break with no message.
                if (costcompany != null) {
                    // The primary key is cast to Long here, so the cost company key must be a
                    // Long.
                    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(((Long)costcompany.getPkValue()));
                    if (config == null) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u7ec4\u7ec7\u7684\u53d1\u7968\u4e91\u914d\u7f6e", "ErInvoiceInfoReportPlugin_7",
                                        "fi-er-report", new Object[0]));
                        return;
                    }
                    List<String> serialNoList = getSerialNos(rowData);
                    // getSerialNos can return the same serial number more than once; the set
                    // removes the repeats before the list is shown.
                    Set<String> serialNos = Sets.newHashSet(serialNoList);
                    Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                    param.put("optMode", "0");
                    Long id = 0L;
                    // The id defaults to 0 when the row type has no id property, so for a billtype
                    // B the key becomes "B_0".
                    if (rowData.getDynamicObjectType().getProperties().containsKey("id")) {
                        id = rowData.getLong("id");
                    }
                    log.info("\u67e5\u770b\u53d1\u7968\u5355\u636e\u7c7b\u578b\uff1a {}, id : {}", rowData.getString("billtype"), id);
                    param.put("billId", rowData.getString("billtype") + "_" + id);
                    InvoiceService.getInstanceService().showInvoiceListInPC(this, getModel(), serialNos, config, param);
                }
                break;
            }
            default:
                break;
        }

    }

    private void openLinkedVoucher(DynamicObject rowData) {
        String billno = rowData.getString("billno");
        String billtype = rowData.getString("billtype");
        // Unlike the billno link, this lookup filters only by bill number and loads from cache.
        // The bill's primary key is then passed as a one-element collection to
        // VoucherUtil.findVoucher.
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billtype, "id", new QFilter[] {new QFilter("billno", "=", billno)});
        VoucherUtil.findVoucher(Collections.singleton(ErCommonUtils.getPk(bill)), billtype, getView());
    }

    // 根据发票号码和发票代码查找单据中对应发票的流水号
    private List<String> getSerialNos(DynamicObject rowData) {
        // Returns an empty list unless both the invoice number and the invoice code are non-blank.
        List<String> serialNos = Lists.newArrayList();
        String invoiceno = rowData.getString("invoiceno");
        String invoicecode = rowData.getString("invoicecode");
        String billNo = rowData.getString("billno");
        String billtype = rowData.getString("billtype");
        if (StringUtils.isNotBlank(invoiceno) && StringUtils.isNotBlank(invoicecode)) {
            // The query returns one row per invoice entry of the bill with this number, in the
            // entity named by billtype.
            DynamicObjectCollection bills =
                    QueryServiceHelper.query(billtype, "invoiceentry.invoiceno,invoiceentry.invoicecode,invoiceentry.serialno",
                            new QFilter[] {new QFilter("billno", "=", billNo)});
            if (bills.size() > 0) {
                for (int i = 0; i < bills.size(); i++) {
                    // An entry matches only when both its number and its code are equal to the
                    // row's. Example: the row has number A and code 1, and the entries are
                    // (A,1,s1), (A,2,s2) and (A,1,s3); the result is [s1, s3].
                    if (invoiceno.equals(bills.get(i).get("invoiceentry.invoiceno"))
                            && invoicecode.equals(bills.get(i).get("invoiceentry.invoicecode"))) {
                        serialNos.add(bills.get(i).getString("invoiceentry.serialno"));
                    }
                }
            }
        }
        return serialNos;
    }

    private void openLinkedForm(Object pkValue, String formId) {

        ShowPageUtils.openLinkedForm(pkValue, formId, this.getView());

    }

    @Override
    public void afterBindData(EventObject e) {
        AbstractGrid reportlistap = this.getControl("reportlistap");
        reportlistap.setColumnProperty("invociceentryid", "vi", false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Refreshes after any closed child form, whatever its callback key, so both the import
        // dialog and the list view lead to a reload.
        super.closedCallBack(closedCallBackEvent);
        this.getView().invokeOperation("refresh");
    }

    @SuppressWarnings("deprecation")
    @SdkDeprecated
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        Map<String, Object> cusMap = this.getView().getFormShowParameter().getCustomParams();
        Boolean isItinerar = (Boolean)cusMap.get("isItinerar");

        // In itinerary mode the defaults for cost company, invoice date, audit date and invoice
        // type are cleared, so only the itinerary filters from beforeQuery narrow the rows.
        if (isItinerar != null && isItinerar) {
            if (isItinerar) {
                for (FilterColumn commonFilterColumn : commonFilterColumns) {
                    String fieldName = commonFilterColumn.getFieldName();
                    if ("customcostcompany".equalsIgnoreCase(fieldName)) {
                        commonFilterColumn.setDefaultValue(null);
                    }
                    if ("custominvoicedate".equalsIgnoreCase(fieldName)) {
                        commonFilterColumn.setDefaultValue(null);
                    }
                    if ("customauditdate".equalsIgnoreCase(fieldName)) {
                        commonFilterColumn.setDefaultValue(null);
                    }
                    if ("custominvoicetype".equalsIgnoreCase(fieldName)) {
                        commonFilterColumn.setDefaultValue(null);
                    }
                }
            }
        } else {
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("custombillstatus".equalsIgnoreCase(fieldName)) {
                    commonFilterColumn.setDefaultValues(new Object[]{"E", "F", "G", "I"});
                }
                // The page cache flag makes this default be set only the first time the filter
                // container is built on this page; later calls leave the user's choice alone.
                if ("customcostcompany".equals(fieldName) && this.getPageCache().get("loadflag") == null) {
                    getPageCache().put("loadflag", "loadflag");
                    // This cast expects the customcostcompany column to be a
                    // CustomOrgFilterColumn. When it has no items, no default is set.
                    List<ComboItem> comboItems = ((CustomOrgFilterColumn)commonFilterColumn).getComboItems();
                    if (comboItems.size() > 0) {
                        long orgId = RequestContext.get().getOrgId();
                        List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
                        // The current org is used when it is one of the items; otherwise the first
                        // item is. Example: with items [200, 100], org 100 gives "100" and org 300
                        // gives "200".
                        if (orgId != 0L && values.contains(String.valueOf(orgId))) {
                            commonFilterColumn.setDefaultValue(String.valueOf(orgId));
                        } else {
                            commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
                        }
                    }
                }
            }
        }
        // Builds the invoice type combo for both the common and the scheme filter columns, in both
        // modes.
        InvoiceTypeComboBoxUtil.constructListFilterInvoiceTypeComboBox(this.getModel(), this.getView(), contInitEvent.getCommonFilterColumns());
        InvoiceTypeComboBoxUtil.constructListFilterInvoiceTypeComboBox(this.getModel(), this.getView(), contInitEvent.getSchemeFilterColumns());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Handled only for releaseinvoice, and only when isEnableXhInvoiceCloud returns false; in
        // all other cases this method only calls super.
        if ("releaseinvoice".equals(operateKey) && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            ReportList reportList = this.getView().getControl("reportlistap");
            // Each selected row index is checked on its own, and failCount counts failed rows, not
            // distinct messages.
            int[] selectedRows = reportList.getEntryState().getSelectedRows();
            if (selectedRows.length > 0) {
                Set<String> errorinfos = new HashSet<>();
                int failCount = 0;
                for (int index : selectedRows) {
                    DynamicObject rowData = reportList.getReportModel().getRowData(index);
                    String billstatus = rowData.getString("billstatus");
                    String status = "A,D,H";
                    // The status must be found in "A,D,H"; any other status counts as a failure
                    // with a fixed message, and the API is not called for that row.
                    if (status.indexOf(billstatus) == -1) {
                        failCount++;
                        errorinfos.add(ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u5e94\u4e3a\u6682\u5b58\u3001\u5ba1\u6838\u4e0d\u901a\u8fc7\u3001\u5e9f\u5f03\uff0c\u65b9\u53ef\u89e3\u9664\u53d1\u7968\u7ed1\u5b9a\u3002", "ErInvoiceInfoReportPlugin_1",
                                "fi-er-report", new Object[0]));
                    } else {
                        DynamicObject costcompany = rowData.getDynamicObject("costcompany");
                        // A row without a cost company is neither sent to the API nor counted as
                        // failed, so it takes part in the result as a success.
                        if (costcompany != null) {
                            Collection<String> serialNos = getSerialNos(rowData);
                            // Serial numbers are joined with commas. An empty list gives an empty
                            // string, which is still sent with status unused.
                            String serialNo = StringUtils.join(serialNos, ",");
                            String billno = rowData.getString("billno");
                            InvoiceStatusEnum invoiceStatus = InvoiceStatusEnum.unused;
                            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costcompany));
                            if (config == null) {
                                failCount++;
                                errorinfos.add(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u672a\u542f\u7528\u53d1\u7968\u4e91\u3002", "ErInvoiceInfoReportPlugin_8",
                                        "fi-er-report", new Object[0]));
                            } else {
                                // The exception is caught for each row, so one failed call does
                                // not stop the rows after it; its message becomes that row's
                                // error.
                                try {
                                    APIHelper.updateInvoiceStatus(config, invoiceStatus, billno, serialNo, billno);
                                } catch (Exception e) {
                                    log.info("APIHelper.updateInvoiceStatus \u89e3\u9664\u7ed1\u5b9a\u5931\u8d25" + e.getMessage());
                                    failCount++;
                                    errorinfos.add(e.getMessage());
                                }
                            }
                        }

                    }
                }
                // Errors are kept in a set, so identical messages from several rows show once,
                // while failCount counts every failed row. Zero errors shows success, a failure
                // count equal to the selection shows full failure, and anything else shows partial
                // failure.
                if (errorinfos.size() == 0) {
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("\u89e3\u9664\u7ed1\u5b9a\u6210\u529f", "ErInvoiceInfoReportPlugin_2",
                                    "fi-er-report", new Object[0]));
                } else if (failCount == selectedRows.length) {
                    this.getView()
                            .showMessage(ResManager.loadKDString("\u89e3\u9664\u7ed1\u5b9a\u5931\u8d25\u3002", "ErInvoiceInfoReportPlugin_3",
                                    "fi-er-report", new Object[0]),
                                    StringUtils.join(errorinfos, System.lineSeparator()),
                                    MessageTypes.Default);
                } else {
                    this.getView()
                            .showMessage(ResManager.loadKDString("\u90e8\u5206\u53d1\u7968\u89e3\u9664\u7ed1\u5b9a\u5931\u8d25\u3002", "ErInvoiceInfoReportPlugin_4",
                                    "fi-er-report", new Object[0]),
                                    StringUtils.join(errorinfos, System.lineSeparator()),
                                    MessageTypes.Default);
                }
            } else {
                this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "ErInvoiceInfoReportPlugin_5",
                                    "fi-er-report", new Object[0]));
            }
        }
    }

    /**
     * 校验发票日期和审核日期的过滤范围
     * @param args 过滤容器查询参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Both date ranges are checked with AbstractReportUtil.checkDateFilterOverOneYear, first
        // the invoice date and then the audit date, after the base class has handled the click.
        AbstractReportUtil.checkDateFilterOverOneYear(args.getFilterValues(), "custominvoicedate");
        AbstractReportUtil.checkDateFilterOverOneYear(args.getFilterValues(), "customauditdate");
    }

}
