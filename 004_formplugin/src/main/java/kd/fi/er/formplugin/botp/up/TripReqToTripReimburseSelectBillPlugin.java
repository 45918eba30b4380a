/*
 * List plugin that limits the trip request pick list to requests not yet reimbursed. It also
 * provides a static helper that fills in application descriptions on write-off application rows.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 出差申请单选单（下推/上拉差旅报销单）列表：只列出仍可报销的出差申请单；
 * 并为报销单的核销申请分录准备移动端显示数据。
 */
public class TripReqToTripReimburseSelectBillPlugin extends AbstractListPlugin {

    private static final String TRIP_REQ_BILL = "er_tripreqbill";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The filter is added to the list's existing filters, so the default conditions still
        // apply.
        e.getQFilters().add(CommonServiceHelper.getNoReimburseFilter(null));
    }

    /**
     * 核销申请分录在移动端显示申请事由：按申请单号取出差申请单的事由填入各行的 applydescription
     *
     * @param writeOffApplyEntity 核销申请分录
     * @param billNumbers 各行的申请单号
     */
    public static void setMobShowData(DynamicObjectCollection writeOffApplyEntity, List<String> billNumbers) {
        if (writeOffApplyEntity == null || writeOffApplyEntity.isEmpty() || billNumbers == null || billNumbers.isEmpty()) {
            return;
        }
        DynamicObjectCollection reqBills = QueryServiceHelper.query(TRIP_REQ_BILL, "billno,description",
                new QFilter[]{new QFilter("billno", "in", billNumbers)});
        // The merge function keeps the first description when a bill number repeats. A null
        // description becomes an empty string because toMap rejects null values.
        Map<String, String> descriptions = reqBills.stream()
                .collect(Collectors.toMap(v -> v.getString("billno"), v -> v.getString("description") == null ? "" : v.getString("description"), (a, b) -> a));
        for (DynamicObject row : writeOffApplyEntity) {
            String description = descriptions.get(row.getString("applybillno"));
            // Rows whose applybillno matches no request keep their current applydescription.
            if (description != null) {
                row.set("applydescription", description);
            }
        }
    }
}
