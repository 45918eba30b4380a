/*
 * Finds travel orders still in reimbursement status A whose happening date lies more than the
 * configured number of days before now, either for all bookers or for one.
 */
package kd.fi.er.business.trip.overtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 商旅订单报销超期：费用发生超过设定天数仍未报销（报销状态 A）的订单。
 * 天数取商旅集成参数 order_overdue_days，默认 30 天，0 或负数表示不提醒。
 */
public class TripOrderBillOvertimeHelper {

    public static final String ORDER_OVERDUE_DAYS = "order_overdue_days";

    private static final int DEFAULT_OVERDUE_DAYS = 30;

    private static final String SELECT_FIELDS = "id,ordernum,oabillnum,server,sourcebookedid,totalamount,happenddate,reimbursestatus";

    /**
     * 所有预订人的超期订单
     */
    public List<DynamicObject> getOrderToRemind() {
        return getOrderToRemind(null);
    }

    /**
     * 指定预订人的超期订单；userId 为空时取所有预订人
     */
    public List<DynamicObject> getOrderToRemind(Long userId) {
        // A value of 0 or less turns reminders off and returns an empty, modifiable list without
        // querying.
        int days = TripSyncConfigUtil.getIntValue(ORDER_OVERDUE_DAYS, DEFAULT_OVERDUE_DAYS);
        if (days <= 0) {
            return new ArrayList<>();
        }
        // The cutoff keeps the current time of day: with 30 days on 31 March at 14:00 it is 1
        // March 14:00. The strict less-than excludes an order dated exactly at the cutoff.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, -days);
        QFilter filter = new QFilter("reimbursestatus", "=", "A").and(new QFilter("happenddate", "<", cal.getTime()));
        if (userId != null) {
            filter.and(new QFilter("sourcebookedid", "=", userId));
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("er_allorderbill", SELECT_FIELDS, new QFilter[]{filter});
        // Copied into an ArrayList so callers can add or remove entries, since the list from
        // Arrays.asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(orders));
    }
}
