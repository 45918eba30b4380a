/*
 * Resolves who travelled on a travel order bill and looks up the enabled trip expense items of a
 * company. The traveler helpers read passeger for train and vehicle orders and sourcetravelerid
 * for other orders except meal orders. Two of them fall back to the booker field sourcebookedid.
 * The lookup by operation type is cached per request trace through ActionLocalCache.
 */
package kd.fi.er.business.trip.dailybiz;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 商旅集成-业务关联日常费用
 */
public class TripBusinessRelatDailyBusinessUtil {

    private static final Log logger = LogFactory.getLog(TripBusinessRelatDailyBusinessUtil.class);

    /**
     * Cache region name under which getExpenseitemByOrder(String, Long) stores its results.
     */
    private static final String TRIPEXPENSEITEM_C_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil.TRIPEXPENSEITEM_C_DYNAMIC_OBJECT_MAP";

    /**
     * 未发生订单告警
     */
    @Deprecated
    @SdkDeprecated
    public static String getNotUsedOrderWarningStr(Object reqBill) {
        return "";
    }

    /**
     * 回写差旅报销单(冲账分录)
     */
    @Deprecated
    public static void updateTripreimbursebill(DynamicObject[] dynamicObjects) {

    }

    @SdkDeprecated
    public static Long getOrderTravelerId(DynamicObject orderBill) {
        // Meal orders skip the traveler field and go straight to the booker. Example: an
        // er_hotelbill order whose sourcetravelerid_id is 0 returns its sourcebookedid_id, and a
        // train order with a non-zero passeger_id returns that id. A missing booker also gives 0.
        Long sourcetravelerId = 0L;
        String orderFormId = orderBill.getDynamicObjectType().getName();
        if (!StringUtils.equals(orderFormId, "er_mealbill")) {
            if (StringUtils.equals(orderFormId, "er_trainbill") || StringUtils.equals(orderFormId, "er_vehiclebill")) {
                sourcetravelerId = orderBill.getLong("passeger_id");
            } else {
                sourcetravelerId = orderBill.getLong("sourcetravelerid_id");
            }
            // Null is turned into 0 before the unboxing cast below, which would otherwise throw a
            // NullPointerException.
            sourcetravelerId = sourcetravelerId == null ? 0L : sourcetravelerId;
        }

        if ((long) sourcetravelerId == 0L) {
            Long sourcebookId = orderBill.getLong("sourcebookedid_id");
            sourcetravelerId = sourcebookId == null ? 0L : sourcebookId;
        }
        return sourcetravelerId;
    }

    public static DynamicObject getOrderTravelerDynamicObject(DynamicObject orderBill) {
        // A field may hold a loaded object or only a reference. A loaded object is returned as is;
        // otherwise its primary key is extracted and the user is read from the bos_user cache.
        Object sourcetraveler = null;
        String orderFormId = orderBill.getDynamicObjectType().getName();
        if (!StringUtils.equals(orderFormId, "er_mealbill")) {
            if (StringUtils.equals(orderFormId, "er_trainbill") || StringUtils.equals(orderFormId, "er_vehiclebill")) {
                //注意是passeger
                if (orderBill.get("passeger") instanceof DynamicObject) {
                    sourcetraveler = orderBill.getDynamicObject("passeger");
                } else {
                    sourcetraveler = ErCommonUtils.getPk(orderBill.get("passeger"));
                }
            } else {
                if (orderBill.get("sourcetravelerid") instanceof DynamicObject) {
                    sourcetraveler = orderBill.getDynamicObject("sourcetravelerid");
                } else {
                    sourcetraveler = ErCommonUtils.getPk(orderBill.get("sourcetravelerid"));
                }

            }
        }

        // Falls back to the booker when no traveler was found, which covers every meal order.
        if (sourcetraveler == null) {
            if (orderBill.get("sourcebookedid") instanceof DynamicObject) {
                sourcetraveler = orderBill.getDynamicObject("sourcebookedid");
            } else {
                sourcetraveler = ErCommonUtils.getPk(orderBill.get("sourcebookedid"));
            }
        }

        if (null == sourcetraveler) {
            return null;
        }

        if (sourcetraveler instanceof DynamicObject) {
            return (DynamicObject) sourcetraveler;
        } else {
            return BusinessDataServiceHelper.loadSingleFromCache(sourcetraveler, "bos_user");
        }
    }


    /**
     * 根据单据的类型和企业获取可用的业务关联明细
     */
    @SdkDeprecated
    public static DynamicObject getExpenseitemByOrder(String operationType, Long companyId) {

        // The key joins the operation type, the company id and the current trace id, so a cached
        // result is reused only within the same request trace.
        return ActionLocalCache.get().get(TRIPEXPENSEITEM_C_DYNAMIC_OBJECT_MAP, operationType + companyId + RequestContext.get().getTraceId(), () -> {
            DynamicObject result = null;
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
            if (baseDataFilter != null) {
                // The operation type is matched as a substring with like, among enabled items
                // only. When several items match, the first one in load order is returned.
                baseDataFilter.and(new QFilter("operationtype", "like", '%' + operationType + '%').and(new QFilter("enable", "=", "1")));
                DynamicObject[] tripexpenseitemids = BusinessDataServiceHelper.load("er_tripexpenseitem", "id,attribute,expenseitemicon,taxrate", new QFilter[]{baseDataFilter});
                if (tripexpenseitemids != null && tripexpenseitemids.length > 0) {
                    result = tripexpenseitemids[0];
                }
            }
            return result;
        });
    }


    /**
     * 根据企业获取可用的业务关联明细
     */
    public static DynamicObject[] getExpenseitemByOrder(Long companyId) {
        DynamicObject[] result = null;
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
        // Returns null rather than an empty array when the company has no base-data filter or no
        // enabled items.
        if (baseDataFilter != null) {
            baseDataFilter.and(new QFilter("enable", "=", "1"));
            DynamicObject[] tripexpenseitems = BusinessDataServiceHelper.load("er_tripexpenseitem", "id,attribute,expenseitemicon,taxrate,operationtype", new QFilter[]{baseDataFilter});
            if (tripexpenseitems != null && tripexpenseitems.length > 0) {
                result = tripexpenseitems;
            }
        }
        return result;
    }

/**
 * 获取真实使用人
 */
public static Long getRealUseOrderTravelerId(DynamicObject orderBill) {
    // Uses the same field choice as getOrderTravelerId but has no booker fallback. Meal orders
    // return 0, and other orders return the passenger or traveler id exactly as read.
    Long sourcetravelerId = 0L;
    String orderFormId = orderBill.getDynamicObjectType().getName();
    if (!StringUtils.equals(orderFormId, "er_mealbill")) {
        if (StringUtils.equals(orderFormId, "er_trainbill") || StringUtils.equals(orderFormId, "er_vehiclebill")) {
            sourcetravelerId = orderBill.getLong("passeger_id");
        } else {
            sourcetravelerId = orderBill.getLong("sourcetravelerid_id");
        }
    }
    return sourcetravelerId;
}

}
