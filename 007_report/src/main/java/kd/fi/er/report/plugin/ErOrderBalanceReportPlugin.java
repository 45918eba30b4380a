/*
 * Turns the order number in each row of the order balance report into a link to the matching
 * hotel, flight or vehicle bill. registerListener attaches this plugin to the report list. On a
 * click, hyperLinkClick reads the row's order number and service type and picks a bill form from
 * the type. It then looks up that bill's id by order number through the form's DAO, and
 * openLinkedForm shows the bill read-only in a new main tab. The filter panel gets a default
 * company when it is set up, and a date check on the happenddate field when search is clicked.
 */
package kd.fi.er.report.plugin;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.formplugin.util.AbstractReportUtil;

/**
 * @Description 订单余额报表插件
 * 
 */
public class ErOrderBalanceReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control keyed "reportlistap" is cast to ReportList, so clicks on that list are
        // delivered to hyperLinkClick.
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    /**
     * 超链接点击
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        // Rows whose order_number is null are ignored without any message.
        Object orderNumber = rowData.get("order_number");
        Object orderType = rowData.get("server_type");

        if (orderNumber != null) {
            String FormId ="";
            IErDao dao = null;
            // The type must equal the String "1", "2" or "3". A null or non-String value, such as
            // an Integer 1, never matches. For example, "2" selects er_planebill, while "7" shows
            // the not-found tip and returns before any lookup.
            if("1".equals(orderType)){
                FormId = "er_hotelbill";
            }else if("2".equals(orderType)){
                FormId = "er_planebill";
            }else if("3".equals(orderType)){
                FormId = "er_vehiclebill";
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("查询的数据不存在，请检查后再操作。", "ErOrderBalanceReportPlugin_0", "fi-er-report", new Object[0]));
                return;
            }
            // Each bill form has its own DAO. The query selects only "id", because the primary key
            // is all openLinkedForm needs.
            dao = ErDaoFactory.getInstance(FormId);
            DynamicObject order = dao.queryOne("id",new QFilter("ordernum","=",orderNumber));
            if(order != null){
                openLinkedForm(order.getPkValue(), FormId);
            }else{
                // This is the same tip as for an unknown type, so the user cannot tell a bad type
                // from a missing bill.
                this.getView().showTipNotification(ResManager.loadKDString("查询的数据不存在，请检查后再操作。", "ErOrderBalanceReportPlugin_0", "fi-er-report", new Object[0]));
            }
        }
    }

    /**
     * 超链接业务单据
     *
     * @param pkValue 单据id
     */
    private void openLinkedForm(Object pkValue,String FormId) {
        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);// 参数传订单id
        // The opened bill takes the report's own parent form id rather than the report's form id.
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        // VIEW status opens the bill read-only.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(FormId);
        this.getView().showForm(parameter);
    }




    /**
     * 过滤面板初始化事件
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        AbstractReportUtil.initCompanyDefaultValue(contInitEvent, "company"); //过滤面板的公司控件设置当前操作员的所在公司
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The shared date check on happenddate runs after the base search handling.
        AbstractReportUtil.checkDateFilterOverOneYear(args.getFilterValues(), "happenddate");
    }
}
