/*
 * Helpers for travel orders. One marks the consolidated order matching an order id as confirmed
 * and saves it. One maps an order entity id to a localised title. One tests two city names against
 * three localised region names.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 差旅订单工具类
 */
public class TripOrderUtil {



    /**
     * 确认订单
     *
     * @param id
     */
    public static void confrimAllOrder(Long id) {
        // A null id is ignored. Only the first matching er_allorderbill record is confirmed and
        // saved, even if the filter returns several.
        if (id == null) {
            return;
        }
        QFilter qFilter = new QFilter("orderid", "in", String.valueOf(id));
        DynamicObject[] allDynamicObjects = BusinessDataServiceHelper.load("er_allorderbill", "isconfirm", new QFilter[]{qFilter});
        if (allDynamicObjects != null && allDynamicObjects.length > 0) {
            allDynamicObjects[0].set("isconfirm", true);
            SaveServiceHelper.save(new DynamicObject[]{allDynamicObjects[0]});
        }
    }

    /**
     * 根据订单类型转换订单名称
     *
     * @param type
     * @return
     */
    public static String convertNameByOrderType(String type) {
        String orderTitle = "";
        // type must not be null, because a switch on a null String throws NullPointerException.
        // Unknown entity ids yield the empty string.
        switch (type) {
            case "er_planebill":
                orderTitle = ResManager.loadKDString("机票", "TripOrderUtil_2", "fi-er-business");
                break;
            case "er_trainbill":
                orderTitle = ResManager.loadKDString("火车", "TripOrderUtil_3", "fi-er-business");
                break;
            case "er_hotelbill":
                orderTitle = ResManager.loadKDString("酒店", "TripOrderUtil_4", "fi-er-business");
                break;
            case "er_vehiclebill":
                orderTitle = ResManager.loadKDString("用车", "TripOrderUtil_5", "fi-er-business");
                break;
            default:
        }
        return orderTitle;
    }

    /**
     * 判断起飞地、目的地是否包含香港、澳门、台湾
     * @param departCity
     * @param arriveCity
     * @return
     */
    public static boolean judgeIsContainsSpecialCityName(String departCity,String arriveCity) {
        boolean containCity = Boolean.FALSE;
        String HK = ResManager.loadKDString("香港", "AdminDivisionServiceHelper_0", "fi-er-business");
        String MO = ResManager.loadKDString("澳门", "AdminDivisionServiceHelper_1", "fi-er-business");
        String TW = ResManager.loadKDString("台湾", "AdminDivisionServiceHelper_5", "fi-er-business");
        // These are plain substring tests against the localised names, so a city text containing a
        // name anywhere matches. A null city is skipped, and a match in either city is enough to
        // return true.
        if (departCity != null && (departCity.contains(HK) || departCity.contains(MO) || departCity.contains(TW))) {
            containCity = Boolean.TRUE;
        }
        if (arriveCity != null && (arriveCity.contains(HK) || arriveCity.contains(MO) || arriveCity.contains(TW))) {
            containCity = Boolean.TRUE;
        }
        return containCity;
    }
}
