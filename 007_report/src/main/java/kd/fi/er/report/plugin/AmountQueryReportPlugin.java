/*
 * Backs the personal amount query report: it checks the license before the form opens, sets up the
 * filter panel, scopes each query to the current app, and hands the loaded rows to a service
 * chosen by the view's entity id. The page cache key "loadflag" makes the default company filter
 * get set only on the first filter-container init of a page. Clicks on three amount columns in the
 * report grid are routed through hyperLinkClick to open related forms or start a reimbursement
 * bill. In the "tra" and "cexp" apps the balance column gets no hyperlink.
 */
package kd.fi.er.report.plugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.Year;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.CustomOrgFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.er.business.license.LicenseUtils;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.util.AmountQueryAndReimburseUtils;
import kd.fi.er.report.amount.service.AbstractAmountQueryService;

public class AmountQueryReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(AmountQueryReportPlugin.class);

    protected static final List<String> BILL_STATUS_WITH_REIMBURSE = Arrays.asList("B","C","E","F","G","I");

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String appId = formShowParameter.getAppId();
        // The license check runs only for app id "dhc" (any letter case) opening the form
        // er_employee_amount_query; it passes the app ids EXP, TRA and CEXP to LicenseUtils.
        if (StringUtils.equalsIgnoreCase("dhc", appId) && "er_employee_amount_query".equals(formShowParameter.getFormId()) ) {//统一费控的人员额度查询,需要校验有没有差旅或者费用或者旅费的授权
            LicenseUtils.checkLicenseByAppIds(e, new String[] {"EXP", "TRA", "CEXP"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the report grid is what makes hyperLinkClick receive cell
        // clicks; the toolbar and refresh listeners are added alongside.
        ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);
        this.addClickListeners(new String[] {"toolbarap","refresh"});
        this.addItemClickListeners(new String[] {"toolbarap","refresh"});
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        ReportList reportList = getControl("reportlistap");
        reportList.setPageRows(40);
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        // Only the year filter and the company filter are customised; other common filter columns
        // keep the platform defaults.
        commonFilterColumns.forEach(v -> {
            if (StringUtils.equals(v.getFieldName(),"dateyear_filter")) {
                CommonFilterColumn c = (CommonFilterColumn) v;
                List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(4);
                // Builds exactly three single-select options. If Year.now() is Y, id "0" has value
                // "Y_LM" (this year up to last month), id "1" has "Y_TM" (this year including this
                // month), and id "2" has the bare previous year, e.g. "Y-1" with no suffix.
                for (int i = 0; i <= 2; i++) {
                    ComboItem comboItem = new ComboItem();
                    LocaleString caption = null;
                    String value = null;
                    if (i == 0) {
                        caption = new LocaleString(ResManager.loadKDString("今年(上月)", "AmountQueryReportPlugin_0", "fi-er-report", new Object[0]));
                        value = Year.now().getValue() + "_LM";
                    }
                    if (i == 1) {
                        caption = new LocaleString(ResManager.loadKDString("今年(本月)", "AmountQueryReportPlugin_1", "fi-er-report", new Object[0]));
                        value = Year.now().getValue() + "_TM";
                    }
                    if (i == 2) {
                        caption = new LocaleString(ResManager.loadKDString("去年", "AmountQueryReportPlugin_3", "fi-er-report", new Object[0]));
                        value = Year.now().minusYears(1).getValue() + "";
                    }
                    comboItem.setCaption(caption);
                    comboItem.setValue(value);
                    comboItem.setId(i + "");
                    comboItems.add(comboItem);
                }
                c.setComboItems(comboItems);
                // The default value equals option 0's value, so the report opens on this year up
                // to last month.
                v.setDefaultValue(Year.now().getValue() + "_LM");
                c.setMulti(false);
            } else if (StringUtils.equals(v.getFieldName(),"company_filter")) {
                // The flag is set after the first pass, so later filter-container inits do not
                // overwrite a company the user has since picked.
                if (getPageCache().get("loadflag") == null) { //默认加载成当前登录组织
                    // A blank app id falls back to "em" for the permission lookup against
                    // er_finance_amount_query; the same fallback is used in
                    // filterContainerBeforeF7Select.
                    String appNum = StringUtils.isBlank(getView().getFormShowParameter().getAppId()) ? "em"
                            : getView().getFormShowParameter().getAppId();
                    //我有查看人员额度权限的组织
                    List<Long> orgIds = ReimburseControlUtils.getCompanysWithQueryPerm(appNum, "er_finance_amount_query");
                    long orgId = RequestContext.get().getOrgId();
                    // The login org becomes the default (as a string) only if it is in the
                    // permitted list; otherwise the first combo item of the org filter is used,
                    // and an empty combo list leaves no default.
                    if (orgIds.contains(orgId)) {
                        ((CustomOrgFilterColumn) v).setDefaultValues(new Object[]{orgId + ""});//默认值为当前组织
                    } else {//login组织没有权限就取第一个
                        List<ComboItem> comboItems = ((CustomOrgFilterColumn) v).getComboItems();
                        if (comboItems.size() > 0) {
                            v.setDefaultValue(comboItems.get(0).getValue());
                        }
                    }
                    getPageCache().put("loadflag", "loadflag");
                }
            }
        });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        String fieldName = event.getFieldName();
        // Dispatches on the clicked column's field key; clicks on any other column do nothing.
        switch (fieldName) {
            case "yeartotalamount":showReimburseAmountPage(rowData); break;
            case "thisyearusedamount": {
                // Looks for a QFilter on property "billkind_filter" among the current query
                // filters; the Optional is empty when the user set no bill kind.
                Optional<QFilter> billKindFilterOptional = reportModel.getReportQueryParam().getFilter().getQFilters().stream().filter(q -> "billkind_filter".equals(q.getProperty())).findAny();
                showReimburseAmountUseDetail(rowData, billKindFilterOptional); break;
            }
            case "thistermbalanceamount": showDailyReimburseBillPage(rowData); break;
            default:break;
        }
    }

    /**
     * Collects the row's expense item, balance amount, company, employee and currency into a
     * parameter object and delegates bill creation to AmountQueryAndReimburseUtils. The happen
     * date is derived from the current query parameters rather than from the row. A null company,
     * employee, currency or expense item on the row throws NullPointerException at getPkValue.
     */
    protected void showDailyReimburseBillPage(DynamicObject rowData) {
        DynamicObject expenseItem = rowData.getDynamicObject("expenseitem");//费用项目
        BigDecimal balanceamount = rowData.getBigDecimal("thistermbalanceamount");
        DynamicObject companyDO = rowData.getDynamicObject("company");
        DynamicObject employeeDO = rowData.getDynamicObject("employee");
        DynamicObject currencyDO = rowData.getDynamicObject("currency");
        AmountQueryAndReimburseUtils.CreateDailyReimburseByEmployeeReimParam param = new AmountQueryAndReimburseUtils.CreateDailyReimburseByEmployeeReimParam();
        param.setFormPlugin(this);
        param.setBalanceAmount(balanceamount);
        param.setCompanyId(companyDO.getPkValue());
        param.setCurrencyId(currencyDO.getPkValue());
        param.setExpenseItemId(expenseItem.getPkValue());
        param.setHappendDate(AmountQueryAndReimburseUtils.getHappendDateInReimCtlReport(getQueryParam()));
        param.setUserId(employeeDO.getPkValue());
        AmountQueryAndReimburseUtils.createDailyReimburseByEmployeeReim(param);
    }

    /**
     * Opens er_reimctl_usedetail in a new main tab in view mode, passing a QuotaAmountBO built
     * from the row under "reimAmountQueryBean", with "isDeptAmount" set to false.
     */
    private void showReimburseAmountUseDetail(DynamicObject rowData, Optional<QFilter> billKindFilterOptional) {
        IFormView view = getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("个人额度","AmountQueryReportPlugin_2", "fi-er-report",new Object[0]));//个人额度
        showParameter.setFormId("er_reimctl_usedetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId(ErCommonUtils.getPk(rowData.getDynamicObject("company")));
        reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(rowData.getDynamicObject("employee")));
        String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(rowData.getDynamicObject("company")));
        // The quota currency comes from the company's person-control currency setting together
        // with the row currency, which is passed for both currency arguments.
        QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, ErCommonUtils.getPk(rowData.getDynamicObject("currency")), ErCommonUtils.getPk(rowData.getDynamicObject("currency")));
        QuotaCtrlUtil.genQuotaExpItem(reimAmountBO, ErCommonUtils.getPk(rowData.getDynamicObject("expenseitem")));
        String empCltBillStr = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(rowData.getDynamicObject("company")),
                "empquotaapplicablebill");
        // The applicable-bill parameter is a comma-separated string, so "A,B" becomes ["A","B"]. A
        // null parameter would throw here.
        List<String> empCltList = Arrays.asList(empCltBillStr.split(","));
        reimAmountBO.setEmpCtlBill(empCltList);
        // The row's "year" must be an integer string, or Integer.valueOf throws
        // NumberFormatException.
        reimAmountBO.setHappenYear(Integer.valueOf(rowData.getString("year")));

        showParameter.setCustomParam("reimAmountQueryBean", reimAmountBO);
        showParameter.setCustomParam("isDeptAmount", false);
        view.showForm(showParameter);
    }

    /**
     * Opens er_reimburseamount for the record whose primary key is the row's "id". The parent form
     * id is copied from the current view's show parameter.
     */
    private void showReimburseAmountPage(DynamicObject rowData) {
        Object pkValue = rowData.get("id");
        IFormView view = getView();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setPkId(pkValue);
        parameter.setCaption(ResManager.loadKDString("个人额度","AmountQueryReportPlugin_2", "fi-er-report",new Object[0]));//个人额度
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("er_reimburseamount");
        parameter.setStatus(OperationStatus.VIEW);
        view.showForm(parameter);
    }

    /**
     * 处理每一行的数据
     **/
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // The implementation is looked up by the view's entity id, so different report entities
        // can process rows differently; the time spent is logged per batch.
        AbstractAmountQueryService service = AbstractAmountQueryService.getImplService(getView().getEntityId());
        long startTime = System.currentTimeMillis();
        service.processRowDatasForPersonal(rowData, queryParam);
        log.info(rowData.size() + "条数据处理花费时间---------------------------" + (System.currentTimeMillis()
                - startTime) + "毫妙");
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Limits the company F7 list to orgs the user may query. When that list is null or empty
        // the method only logs and returns, so no restriction is added.
        if (StringUtils.equals(fieldName, "company_filter.id")) {

            String appNum = StringUtils.isBlank(getView().getFormShowParameter().getAppId()) ? "em"
                    : getView().getFormShowParameter().getAppId();
            List<Long> orgIds = ReimburseControlUtils.getCompanysWithQueryPerm(appNum, "er_finance_amount_query");
            if (orgIds == null || orgIds.isEmpty()) {
                log.info("当前用户未查询到有权限的组织");
                return;
            }
            args.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }

    /**查询前加入appId过滤**/
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Every query is filtered by an exact match on the form's app id, which keeps data from
        // other apps out of the report.
        queryParam.getFilter().addFilterItem("appId", getView().getFormShowParameter().getAppId(), "=");
    }

    //差旅和费用应用下本期余额列不提供超链接
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        String appId = getView().getFormShowParameter().getAppId();
        // The comparison is case-sensitive, unlike the "dhc" check in preOpenForm. Each column is
        // cast to ReportColumn, so a column of another AbstractReportColumn subtype would throw
        // ClassCastException.
        if ("tra".equals(appId) || "cexp".equals(appId)) {
            Iterator<AbstractReportColumn> iterator = event.getColumns().iterator();
            while (iterator.hasNext()) {
                AbstractReportColumn column = iterator.next();
                if ("thistermbalanceamount".equals(((ReportColumn) column).getFieldKey())) {
                    ((ReportColumn) column).setHyperlink(false);
                }
            }
        }
    }
}
