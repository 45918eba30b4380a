/*
 * Lets a mobile user pick a trip request for travel booking. getData finds the current user's
 * bookable requests for an enabled supplier. The page lists the bills passed in its bills
 * parameter, and the OK button returns the selected row's bill id to the opener and closes the
 * page.
 */
package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 移动端商旅预订选择出差申请单（er_tripreq_sel）：列出可预订的出差申请单，确定后把所选单据返回给打开它的页面
 */
public class TripReqSelectPlugin extends AbstractMobFormPlugin {

    /**
     * Trip request entity queried by getData.
     */
    private static final String TRIP_REQ_BILL = "er_tripreqbill";
    /**
     * Entry that lists the selectable bills.
     */
    private static final String ENTRY = "entryentity";

    /**
     * 当前用户可用于该服务商预订的出差申请单：服务商已启用，申请人为当前用户，单据已审核（借款单为已付款），
     * 出差结束日期不早于今天；按开始日期排列。每张单据为 id、billno、description、rstartdate、rfirstenddate。
     *
     * @param supplierNumber 服务商编码
     */
    public static List<Map<String, Object>> getData(String supplierNumber) {
        List<Map<String, Object>> bills = new ArrayList<>();
        // An unknown or disabled supplier yields an empty list without any query on requests.
        if (!QueryServiceHelper.exists("er_biz_info", new QFilter[]{new QFilter("number", "=", supplierNumber),
                new QFilter("enable", "=", "1")})) {
            return bills;
        }
        // Status E qualifies on its own, while status G qualifies only for loan requests. The end
        // date is compared with midnight today, so a request whose first end date is today is
        // still listed.
        QFilter filter = new QFilter("applier", "=", RequestContext.get().getCurrUserId())
                .and(QFilter.of("billstatus = 'E' or (isloan = '1' and billstatus = 'G')"))
                .and(new QFilter("rfirstenddate", ">=", today()));
        // Sorted by start date, ascending.
        DynamicObjectCollection rows = QueryServiceHelper.query(TRIP_REQ_BILL,
                "id,billno,description,rstartdate,rfirstenddate", new QFilter[]{filter}, "rstartdate");
        for (DynamicObject row : rows) {
            // Each map copies the five queried fields under the same names.
            Map<String, Object> bill = new HashMap<>(8);
            bill.put("id", row.get("id"));
            bill.put("billno", row.get("billno"));
            bill.put("description", row.get("description"));
            bill.put("rstartdate", row.get("rstartdate"));
            bill.put("rfirstenddate", row.get("rfirstenddate"));
            bills.add(bill);
        }
        return bills;
    }

    /**
     * Start of the current day in the default time zone.
     */
    private static java.util.Date today() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a click listener, and click checks the key again.
        this.addClickListeners("btnok");
    }

    /**
     * 打开时列出传入的单据（自定义参数 bills）
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Row setup reads id, billno and description, which are keys getData produces; the two
        // dates are not shown.
        List<Map<String, Object>> bills = this.getView().getFormShowParameter().getCustomParam("bills");
        // Without bills, or without the entry on the form, the list stays empty.
        if (bills == null || this.getModel().getProperty(ENTRY) == null) {
            return;
        }
        for (Map<String, Object> bill : bills) {
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("billid", bill.get("id"), row);
            this.getModel().setValue("billno", bill.get("billno"), row);
            this.getModel().setValue("description", bill.get("description"), row);
        }
    }

    /**
     * 确定：返回当前行的单据主键并关闭
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY);
        // With no row selected, nothing is returned and the page stays open.
        if (row < 0) {
            return;
        }
        // Only the bill id goes back to the parent page.
        this.getView().returnDataToParent(this.getModel().getValue("billid", row));
        this.getView().close();
    }
}
