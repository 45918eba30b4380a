package kd.fi.er.formplugin.web.tripboards.service;

import java.util.EnumSet;

/**
 * 看板填充枚举
 *
 */
public enum UnitType {
    /**
     * 机票
     */
    PLANE,
    /**
     * 酒店
     */
    HOTEL,
    /**
     * 火车票
     */
    TRAIN,
    /**
     * 车辆
     */
    VEHICLE,
    /**
     * 费用排行明细
     */
    EXPENSE_RANK,
    /**
     * 费用分布
     */
    EXPENSE_SPREAD,
    /**
     * 同比准备
     */
    YOY,
    /**
     * 地图
     */
    MAP,

    /** 机票开始：**/
    /*
    * 常规信息　机票费用
     */
    PLANE_EXPENSE,

    /**
     * 非常规信息　机票改签
     */
    PLANE_REVERSAL,
    /*
     * 非常规信息,国内国际单量
     */
    PLANE_AMOUNT,
    /*
     * 航班起飞时间
     */
    PLANE_TAKEOFFTIME,
    /*
     * 折扣平均值
     */
    PLANE_AVERAGE_DISCOUNT,
    /*
     *　提前预定天数
     */
    PLANE_BOOKINADVANCED,
    /*
    * 热门航线
     */
    PLANE_POPULAR_AIR,
    /*
    * 员工机票单量与全额票数
     */
    PLANE_FULL_TICKET,
    /*
     * 机票部门排行
     */
    PLANE_DEPT_RANK,
    /** 机票结束：**/

    /** 酒店开始：**/
    /*
    *  常规信息,酒店费用
     */
    HOTEL_EXPENSE_ANALYSE,
    /**
     * 常规信息,酒店费用趋势
     */
    HOTEL_EXPENSE_TREND_ANALYSE,
    /**
     * 常规信息,热门城市
     */
    HOTEL_POPULAR_CITY_RANK,
    /**
     *  非常规信息,重复预订
     */
    HOTEL_DUPLICATE_ORDERS,
    /**
     * 热门酒店
     */
    HOTEL_POPULAR_HOTEL_RANK,
    /** 酒店结束：**/

    /** 用车开始：**/
    /*
     * 常规信息,用车距离区间分布
     */
    VEHICLE_DISTANCE_SPREAD,
    /**
     *  常规信息,每月费用金额
     */
    VEHICLE_MONTHLY_AMOUNT,
    /**
     * 非常规信息,重复预订
     */
    VEHICLE_DUPLICATE_ORDER,
    /**
     * 用车里程排行
     */
    VEHICLE_DISTANCE_RANK,
    /** 用车结束：**/

    /*
     * 机票，火车票同出同归
     */
    ORG_PLANE_TRAIN_COMPLEX,
    /*
    * 员工费用汇总
     */
    ORG_EMPLOYEE_EXPENSE_TOTAL,
    /*
    * 发起未报销事由
     */
    ORG_NOT_REIMBURSED_ORDER,

    /**
     * 风险机票
     */
    RISK_PLANE,
    /**
     * 风险酒店
     */
    RISK_HOTEL,
    /**
     * 风险用车
     */
    RISK_VEHICLE,

    /**
     * exists matches strings against these constant names, so renaming a constant changes which
     * strings are accepted.
     */
    ;

    /**
     * Built once when the class loads, so exists does not rebuild the set on each call.
     */
    private static final EnumSet<UnitType> ENUM_SET = EnumSet.allOf(UnitType.class);

    /* 判断是否是常量池中的元素 */
    public static Boolean exists(String val){
        // Case-sensitive match on the constant name; unknown names and null give false rather than
        // the exception valueOf would throw.
        for (UnitType unitType : ENUM_SET) {
            if (unitType.name().equals(val)){
                return true;
            }
        }
        return false;
    }
}
