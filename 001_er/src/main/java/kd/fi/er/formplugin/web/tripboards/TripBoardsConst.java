/*
 * Declares the string constants that tie a travel-expense dashboard together: paired data and
 * result keys per travel category, control keys for the titles, amounts, trend arrows and rates on
 * each category panel, keys for per-user profile figures, result-set prefixes and encoded style
 * values. Nothing here runs; callers only read these fields, so a value written under one constant
 * must be read back under the same constant. Every field is public static final and set from a
 * literal, so each is a compile-time constant that Java copies into the classes using it; after
 * changing a value, recompile those classes too.
 */
package kd.fi.er.formplugin.web.tripboards;

/**
 * Has no methods and no instance fields, and declares no constructor, so Java supplies a public
 * no-argument one; an instance carries no state.
 */
public class TripBoardsConst {
    //参数保存的key
    /*------------------------------------------飞机------------------------------------------------*/
    public final static String PLANE_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_PLANE";
    //飞机结果存储的key
    public final static String PLANE_DATA_RESULT_KEY = "_TRIP_FINANCE_RESULT_PLANE";

    /*------------------------------------------酒店------------------------------------------------*/
    public final static String HOTEL_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_HOTEL";
    /**
     * The hotel pair follows the plane pattern: the two values differ only in DATA versus RESULT,
     * so _TRIP_FINANCE_DATA_HOTEL pairs with _TRIP_FINANCE_RESULT_HOTEL.
     */
    public final static String HOTEL_DATA_RESULT_KEY = "_TRIP_FINANCE_RESULT_HOTEL";
    /*------------------------------------------火车票------------------------------------------------*/
    public final static String TRAIN_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_TRAIN";
    /**
     * Train pair. Each key in this group must stay distinct from the others, or two categories
     * would name the same entry.
     */
    public final static String TRAIN_DATA_RESULT_KEY = "_TRIP_FINANCE_RESULT_TRAIN";
    /*------------------------------------------用车------------------------------------------------*/
    public final static String VEHICLE_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_VEHICLE";
    /**
     * Vehicle pair. The map category below declares a data key but no result key.
     */
    public final static String VEHICLE_DATA_RESULT_KEY = "_TRIP_FINANCE_RESULT_VEHICLE";
    /*------------------------------------------出行地图------------------------------------------------*/
    public final static String MAP_DATA_CACHE_KEY = "_TRIP_FINANCE_DATA_MAP";

   /*-----------------差旅费报销单-------------------------*/
    public final static  String PLANE_SEPARATE_CACHE_KEY ="_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY";


    //差旅费报销单各种组件信息

    //费用支出分析
    public final static String TRIP_EXPENSE_SPREAD_TITLE = "trip_expense_title";
    /**
     * The mobile variant is the desktop value plus the suffix _mob, so trip_expense_title becomes
     * trip_expense_title_mob. The same pattern repeats for the yoy, j, plane, train, hotel and
     * vehicle titles.
     */
    public final static String TRIP_EXPENSE_SPREAD_TITLE_MOB = "trip_expense_title_mob";
    /**
     * The value all_rank_title does not share the trip_ prefix of the two keys above.
     */
    public final static String TRIP_EXPENSE_RANK_TITLE = "all_rank_title";
    //同比模块
    //同比环比分析
    public final static String YOY_TITLE = "yoy_title";
    /**
     * Mobile counterpart of YOY_TITLE, formed with the _mob suffix.
     */
    public final static String YOY_TITLE_MOB = "yoy_title_mob";
    //决策分析
    public final static String J_TITLE = "j_title";
    /**
     * J_TITLE and its mobile variant use the j_ prefix, the same prefix as the JOURNEY_J_ keys
     * further down. Their values still do not collide.
     */
    public final static String J_TITLE_MOB = "j_title_mob";
    //飞机分析
    public final static String PLANE_P_MONTH_AMOUNT = "p_month_amount";
    /**
     * The plane panel keys all begin with p_. Each constant name is its value upper-cased with
     * PLANE_ in front, so p_month_title becomes PLANE_P_MONTH_TITLE.
     */
    public final static String PLANE_P_MONTH_TITLE   = "p_month_title";
    //pOrderNums
    public final static String PLANE_P_ORDER_NUMS    = "p_order_nums";
    /**
     * The change-fee amount. Its title, arrow and rate keys all carry the same p_changes stem.
     */
    public final static String PLANE_P_CHANGES_FEE   = "p_changes_fee";
    public final static String PLANE_P_CHANGES_TITLE = "p_changes_title";
    /**
     * p_refund_fee and p_refund_title are separate from the p_refund_loss keys in the refund group
     * further down.
     */
    public final static String PLANE_P_REFUND_FEE    = "p_refund_fee";
    public final static String PLANE_P_REFUND_TITLE  = "p_refund_title";
    public final static String PLANE_P_SERVICE_FEE   = "p_service_fee";
    public final static String PLANE_P_SERVICE_TITLE = "p_service_title";
    /**
     * Average discount has a single key here; no arrow or rate key with the p_ave_discount stem is
     * declared, unlike the fee groups around it.
     */
    public final static String PLANE_P_AVE_DISCOUNT  = "p_ave_discount";
    //pChangesArrow
    public final static String PLANE_P_CHANGES_ARROW = "p_changes_arrow";
    //pChangesRate
    public final static String PLANE_P_CHANGES_RATE = "p_changes_rate";
    //pRefundArrow
    public final static String PLANE_P_REFUND_ARROW = "p_refund_arrow";
    //pRefundRate
    public final static String PLANE_P_REFUND_RATE = "p_refund_rate";
    //pServiceArrow
    public final static String PLANE_P_SERVICE_ARROW = "p_service_arrow";
    /**
     * Completes the service group, whose fee, title, arrow and rate keys all share the p_service
     * stem.
     */
    public final static String PLANE_P_SERVICE_RATE = "p_service_rate";
    //pMonthArrow
    public final static String PLANE_P_MONTH_ARROW = "p_month_arrow";
    //pMonthRate
    public final static String PLANE_P_MONTH_RATE = "p_month_rate";
    //pOrderNumsArrow
    public final static String PLANE_P_ORDERNUMS_ARROW = "p_ordernums_arrow";
    //pOrderNumsRate
    public final static String PLANE_P_ORDERNUMS_RATE = "p_ordernums_rate";
    /**
     * Plane expense title; its _mob mobile variant follows on the next line.
     */
    public final static String PLANE_P_EXPENSE_TITLE = "p_expense_title";
    public final static String PLANE_P_EXPENSE_TITLE_MOB = "p_expense_title_mob";

    //火车票模块
    //tMonthAmount
    public final static String TRAIN_T_MONTH_AMOUNT = "t_month_amount";
    /**
     * Train keys mirror the plane ones with a t_ prefix, so p_month_title corresponds to
     * t_month_title.
     */
    public final static String TRAIN_T_MONTH_TITLE = "t_month_title";
    //tMonthArrow
    public final static String TRAIN_T_MONTH_ARROW = "t_month_arrow";
    //tMonthRate
    public final static String TRAIN_T_MONTH_RATE = "t_month_rate";
    //tOrderNums
    public final static String TRAIN_T_ORDER_NUMS = "t_order_nums";
    //tOrdernumsArrow
    public final static String TRAIN_T_ORDERNUMS_ARROW = "t_ordernums_arrow";
    //t_ordernums_rate
    public final static String TRAIN_T_ORDERNUMS_RATE = "t_ordernums_rate";
    //t_active_people
    public final static String TRAIN_T_ACTIVE_PEOPLE = "t_active_people";
    /**
     * With the title, arrow and rate keys below, this forms the t_refund group.
     */
    public final static String TRAIN_T_REFUND_FEE = "t_refund_fee";
    public final static String TRAIN_T_REFUND_TITLE = "t_refund_title";
    //t_refund_arrow
    public final static String TRAIN_T_REFUND_ARROW = "t_refund_arrow";
    //t_refund_rate
    public final static String TRAIN_T_REFUND_RATE = "t_refund_rate";
    //t_service_fee
    public final static String TRAIN_T_SERVICE_FEE = "t_service_fee";
    //t_service_title
    public final static String TRAIN_T_SERVICE_TITLE = "t_service_title";
    //t_service_arrow
    public final static String TRAIN_T_SERVICE_ARROW = "t_service_arrow";
    //t_service_rate
    public final static String TRAIN_T_SERVICE_RATE = "t_service_rate";
    /**
     * Train expense title and its _mob mobile variant.
     */
    public final static String TRAIN_T_EXPENSE_TITLE = "t_expense_title";
    public final static String TRAIN_T_EXPENSE_TITLE_MOB = "t_expense_title_mob";
    //酒店分析模块
    //hMonthAmount
    public final static String HOTEL_H_MONTH_AMOUNT = "h_month_amount";
    /**
     * Hotel keys repeat the train layout with an h_ prefix, including an active-people key that
     * the plane group lacks.
     */
    public final static String HOTEL_H_MONTH_TITLE = "h_month_title";
    //hMonthArrow
    public final static String HOTEL_H_MONTH_ARROW = "h_month_arrow";
    //hMonthRate
    public final static String HOTEL_H_MONTH_RATE = "h_month_rate";
    //hOrderNums
    public final static String HOTEL_H_ORDER_NUMS = "h_order_nums";
    //hOrdernumsArrow
    public final static String HOTEL_H_ORDERNUMS_ARROW = "h_ordernums_arrow";
    //h_ordernums_rate
    public final static String HOTEL_H_ORDERNUMS_RATE = "h_ordernums_rate";
    //h_active_people
    public final static String HOTEL_H_ACTIVE_PEOPLE = "h_active_people";
    /**
     * The h_refund group: fee, title, arrow and rate.
     */
    public final static String HOTEL_H_REFUND_FEE = "h_refund_fee";
    public final static String HOTEL_H_REFUND_TITLE = "h_refund_title";
    //h_refund_arrow
    public final static String HOTEL_H_REFUND_ARROW = "h_refund_arrow";
    //h_refund_rate
    public final static String HOTEL_H_REFUND_RATE = "h_refund_rate";
    //h_service_fee
    public final static String HOTEL_H_SERVICE_FEE = "h_service_fee";
    //h_service_title
    public final static String HOTEL_H_SERVICE_TITLE = "h_service_title";
    //h_service_arrow
    public final static String HOTEL_H_SERVICE_ARROW = "h_service_arrow";
    //h_service_rate
    public final static String HOTEL_H_SERVICE_RATE = "h_service_rate";
    /**
     * Hotel expense title and its _mob mobile variant.
     */
    public final static String HOTEL_H_EXPENSE_TITLE = "h_expense_title";
    public final static String HOTEL_H_EXPENSE_TITLE_MOB = "h_expense_title_mob";

    //用车分析模块
    //vAvmilePrice
    public final static String VEHICLE_V_AVMILE_PRICE = "v_avmile_price";
    //vAvmileArrow
    public final static String VEHICLE_V_AVMILE_ARROW = "v_avmile_arrow";
    //v_avmile_rate
    public final static String VEHICLE_V_AVMILE_RATE = "v_avmile_rate";
    //v_order_nums
    public final static String VEHICLE_V_ORDER_NUMS = "v_order_nums";
    //v_ordernums_arrow
    public final static String VEHICLE_V_ORDERNUMS_ARROW = "v_ordernums_arrow";
    //v_ordernums_rate
    public final static String VEHICLE_V_ORDERNUMS_RATE = "v_ordernums_rate";
    //v_active_people
    public final static String VEHICLE_V_ACTIVE_PEOPLE = "v_active_people";
    /**
     * The vehicle panel title uses the stem v_title, not v_expense_title as the plane, train and
     * hotel panels do.
     */
    public final static String VEHICLE_V_TITLE = "v_title";
    public final static String VEHICLE_V_TITLE_MOB = "v_title_mob";
    //出行地图模块
    //j_people_numbers
    public final static String JOURNEY_J_PEOPLE_NUMBERS = "j_people_numbers";
    //j_peoplenums_arrow
    public final static String JOURNEY_J_PEOPLENUMS_ARROW = "j_peoplenums_arrow";
    //j_peoplenums_rate
    public final static String JOURNEY_J_PEOPLENUMS_RATE = "j_peoplenums_rate";
    //j_city_numbers
    public final static String JOURNEY_J_CITY_NUMBERS ="j_city_numbers";
    //j_city_arrow
    public final static String JOURNEY_J_CITY_ARROW ="j_city_arrow";
    //j_city_rate
    public final static String JOURNEY_J_CITY_RATE ="j_city_rate";

    /**
     * The plane booking-in-advance figure. It is distinct from P_BOOKINADV_TITLE below and from
     * RISK_BOOKINADV_TITLE, whose value p_bookinadvan_title differs again.
     */
    public final static String P_BOOKINADVANCED_DAY = "p_bookinadvanced_day";

    //退票
    public final static String P_REFUND_LOSS_FEE = "p_refund_loss";
    /**
     * The refund count uses p_refund_num, while the loss fee above uses p_refund_loss.
     */
    public final static String P_REFUND_ORDER_COUNT = "p_refund_num";
    /**
     * Holds the same string, p_refund_rate, as PLANE_P_REFUND_RATE, so both names refer to one
     * key.
     */
    public final static String P_REFUND_RATE = "p_refund_rate";
    public final static String P_REFUND_LOSS_TITLE = "p_refund_loss_title";
    /**
     * Uses the p_changes stem of the change keys that follow, although it is declared in the
     * refund group.
     */
    public final static String P_CHANGES_LOSS_TITLE = "p_changes_loss_title";
    //改签
    public final static String P_CHANGE_LOSS_FEE = "p_changes_loss";
    public final static String P_CHANGE_ORDER_COUNT = "p_changes_num";
    /**
     * Holds the same string, p_changes_rate, as PLANE_P_CHANGES_RATE, so both names refer to one
     * key.
     */
    public final static String P_CHANGE_RATE = "p_changes_rate";
    /**
     * Plane section titles run from here through P_DEPT_RANK_TITLE: overview, refund and change,
     * amount, take-off time spread, average discount, booking in advance, popular flights, full
     * flights and department rank. Each value ends in _title.
     */
    public final static String P_EXPENSE_OVERVIEW_TITLE = "p_expense_overview_title";
    public final static String P_REFUND_CHANGE_TITLE = "p_refund_change_title";
    public final static String P_AMOUNT_TITLE = "p_amount_title";
    public final static String P_TAKETIME_SPREAD_TITLE = "p_taketime_spread_title";
    public final static String P_AVE_DISCOUNT_TITLE = "p_ave_discount_title";
    public final static String P_BOOKINADV_TITLE = "p_bookinadv_title";
    public final static String P_POPULAR_AIR_TITLE = "p_popular_air_title";
    public final static String P_FULLTICKET_TITLE = "p_fullticket_title";
    public final static String P_DEPT_RANK_TITLE = "p_dept_rank_title";
    /**
     * Hotel section titles use the h_ prefix: expense by organisation, trend, popular city,
     * duplicate booking and popular hotel.
     */
    public final static String H_EXPENSE_ORG_TITLE = "h_expense_org_title";
    public final static String H_TREND_TITLE = "h_trend_title";
    public final static String H_POPULAR_CITY_TITLE = "h_popular_city_title";
    public final static String H_DUPLICATE_TITLE = "h_duplicate_title";
    public final static String H_POPULAR_HOTEL_TITLE = "h_popular_hotel_title";
    /**
     * Vehicle section titles use the v_ prefix: distance spread, monthly amount, duplicate booking
     * and distance rank.
     */
    public final static String V_DISTANCE_SPREAD_TITLE = "v_distance_spread_title";
    public final static String V_MONTHLY_AMOUNT_TITLE = "v_monthly_amount_title";
    public final static String V_DUPLICATE_TITLE = "v_duplicate_title";
    public final static String V_DISTANCE_RANK_TITLE = "v_distance_rank_title";
    /**
     * The names here say EMPLOYEE and NOTREIMBURSED, but the values are org_user_expense_title and
     * org_notreim_title. Search by value when tracing these keys.
     */
    public final static String ORG_EMPLOYEE_EXPENSE_TITLE = "org_user_expense_title";
    public final static String ORG_NOTREIMBURSED_ORDER_TITLE = "org_notreim_title";

    //风险出行tab
    public final static  String  RISK_BOOKINADV_TITLE ="p_bookinadvan_title";
    /**
     * Risk-tab titles have their own values; this one is p_retreat_title, not the
     * p_refund_change_title of P_REFUND_CHANGE_TITLE, so the two tabs share no title keys.
     */
    public final static  String  RISK_REFUND_CHANGE_TITLE ="p_retreat_title";
    /**
     * The value p_avediscount_title has no underscore between ave and discount, unlike
     * P_AVE_DISCOUNT_TITLE's p_ave_discount_title.
     */
    public final static  String  RISK_AVE_DISCOUNT_TITLE ="p_avediscount_title";
    //出行画像
   //统计标题
    public final  static String  TRIP_USER_EXPENSE_TITLE="trip_user_expense_title";
    //旅行
    public final  static String  USER_TRAVEL_TITLE="user_travel_title";
    /**
     * Profile section titles all start with user_ and end with _title.
     */
    public final  static String  USER_PLANE_TITLE="user_plane_title";
    public final  static String  USER_VEHICLE_TITLE="user_vehicle_title";

    /**
     * Title for the profile section that uses not_reim in its value.
     */
    public final  static String  USER_NOT_REIM_TITLE="user_not_reim_title";
    //到访城市数
    public final  static String  USER_TRAVEL_CITY_COUNT="user_travel_city_count";
    //最多次去的城市
    public final  static String  USER_TRAVEL_CITY_NAME="user_travel_city_name";
    //使用飞机次数
    public final  static String  USER_TRAVEL_PLANE_COUNT="user_travel_plane_count";
    //使用火车次数
    public final  static String  USER_TRAVEL_TRAIN_COUNT="user_travel_train_count";
    //最常乘坐的航线（前3） air_line_top_one
    public final  static String  AIR_LINE_TOP_ONE="air_line_top_one";
    /**
     * The three route keys differ only in the ending top_one, top_two or top_three, one key per
     * ranked position.
     */
    public final  static String  AIR_LINE_TOP_TWO="air_line_top_two";
    public final  static String  AIR_LINE_TOP_THREE="air_line_top_three";
   //平均提前预定天数
   public final  static String  USER_PLANE_BOOKDAY="user_plane_bookday";
   //享受折扣
   public final static String USER_PLANE_DISCOUNT ="user_plane_discount";
   //变更次数
   public final static String USER_PLANE_CHANGE_COUNT ="user_plane_change_count";
   //退票次数
   public final static String USER_PLANE_REFUND_COUNT ="user_plane_refund_count";
   //满员航班次数
   public final static String USER_PLANE_FULL_COUNT="user_plane_full_count";
   //用车次数
   public final static String USER_VEHICLE_USE_COUNT="user_vehicle_use_count";
   //里程数 公里
   public final static String USER_VEHICLE_DISTANCE="user_vehicel_distance";
   //公里均价
   public final static String USER_VEHICLE_DISTANCEAVG="user_vehicle_distanceavg";
   //首次用车月份
   public final static String USER_VEHICLE_FIRST_USE="user_vehicle_first_use";
   //最近用车月份
   public final static String USER_VEHICLE_LAST_USE="user_vehicle_last_use";


    /**
     * The only int field; every other field holds a String.
     */
    public final static int TIME_DAYS = 32;
    // 结果集前缀
    public final static String OVER_PLANE = "OVER_PLANE";
    /**
     * In each result-set prefix the value equals the constant name, so OVER_HOTEL holds
     * "OVER_HOTEL".
     */
    public final static String OVER_HOTEL ="OVER_HOTEL";
    public final static String OVER_TRAIN = "OVER_TRAIN";
    public final static String OVER_VEHICLE ="OVER_VEHICLE";
    public final static String OVER_YOY = "OVER_YOY";
    /**
     * The prefixes above name categories, while OVER_YOY and the two expense prefixes name
     * cross-category analyses.
     */
    public final static String OVER_ALL_EXPENSE = "OVER_ALL_EXPENSE";
    public final static String OVER_EXPENSE_SPREAD = "OVER_EXPENSE_SPREAD";
    public final static String OVER_MAP = "OVER_MAP";

    //差旅数据表缓存key
    //月差旅费、间  OVER_TRIP_PLANE_EXPENSE
    public final static String OVER_TRIP_PLANE_EXPENSE = "OVER_TRIP_PLANE_EXPENSE";
    //退改签 OVER_TRIP_PLANE_REVERSAL
    public final static String OVER_TRIP_PLANE_REVERSAL = "OVER_TRIP_PLANE_REVERSAL";
    //支出分布  OVER_TRIP_PLANE_AMOUNT
    public final static String OVER_TRIP_PLANE_AMOUNT = "OVER_TRIP_PLANE_AMOUNT";
    //起飞时间分布 OVER_TRIP_PLANE_TAKEOFFTIME
    public final static String OVER_TRIP_PLANE_TAKEOFFTIME = "OVER_TRIP_PLANE_TAKEOFFTIME";
    //平均折扣 OVER_TRIP_PLANE_AVERAGE_DISCOUNT
    public final static String OVER_TRIP_PLANE_AVERAGE_DISCOUNT = "OVER_TRIP_PLANE_AVERAGE_DISCOUNT";
    //平均提前预定天数 OVER_TRIP_PLANE_BOOKINADVANCED
    public final static String OVER_TRIP_PLANE_BOOKINADVANCED = "OVER_TRIP_PLANE_BOOKINADVANCED";
    //热门航班 OVER_TRIP_PLANE_POPULARAIR
    public final static String OVER_TRIP_PLANE_POPULARAIR = "OVER_TRIP_PLANE_POPULARAIR ";
    //满员航班 OVER_TRIP_PLANE_FULLTICKET
    public final static String OVER_TRIP_PLANE_FULLTICKET = "OVER_TRIP_PLANE_FULLTICKET";
    //部门费用分析 OVER_TRIP_PLANE_DEPTRANK
    public final static String OVER_TRIP_PLANE_DEPTRANK = "OVER_TRIP_PLANE_DEPTRANK";
    //A.1 酒店费用支出总览 OVER_TRIP_HOTEL_EXPENSE
    public final static String OVER_TRIP_HOTEL_EXPENSE = "OVER_TRIP_HOTEL_EXPENSE";
    //A.2 酒店支出趋势分析 OVER_TRIP_HOTEL_TREND_ANALYSE
    public final static String OVER_TRIP_HOTEL_TREND_ANALYSE = "OVER_TRIP_HOTEL_TREND_ANALYSE";
    //A.3 酒店出行城市频率分析 OVER_TRIP_HOTEL_POPULAR_CITY_RANK
    public final static String OVER_TRIP_HOTEL_POPULAR_CITY_RANK = "OVER_TRIP_HOTEL_POPULAR_CITY_RANK";
    //酒店重复预定分析  OVER_TRIP_HOTEL_DUPLICATE_ORDER
    public final static String OVER_TRIP_HOTEL_DUPLICATE_ORDER = "OVER_TRIP_HOTEL_DUPLICATE_ORDER";
    //热门酒店排行  OVER_TRIP_HOTEL_POPULAR_HOTEL_RANK
    public final static String OVER_TRIP_HOTEL_POPULAR_HOTEL_RANK = "OVER_TRIP_HOTEL_POPULAR_HOTEL_RANK";
    //用车里程分布  OVER_TRIP_VEHICLE_DISTANCE_SPREAD
    public final static String OVER_TRIP_VEHICLE_DISTANCE_SPREAD = "OVER_TRIP_VEHICLE_DISTANCE_SPREAD ";
    //用车月度支出详情  OVER_TRIP_VEHICLE_MONTHLY_AMOUNT
    public final static String OVER_TRIP_VEHICLE_MONTHLY_AMOUNT = "OVER_TRIP_VEHICLE_MONTHLY_AMOUNT";
    //用车重复预定分析  OVER_TRIP_VEHICLE_DUPLICATE_ORDER
    public final static String OVER_TRIP_VEHICLE_DUPLICATE_ORDER = "OVER_TRIP_VEHICLE_DUPLICATE_ORDER";
    //用车里程排行榜  OVER_TRIP_VEHICLE_DISTANCE_RANK
    public final static String OVER_TRIP_VEHICLE_DISTANCE_RANK = "OVER_TRIP_VEHICLE_DISTANCE_RANK";
    //C.1 复合全景图 OVER_TRIP_ORG_PLANE_TRAIN_COMPLEX
    public final static String OVER_TRIP_ORG_PLANE_TRAIN_COMPLEX = "OVER_TRIP_ORG_PLANE_TRAIN_COMPLEX";


    //个人费用排行榜
    public final static String OVER_TRIP_ORG_EMPLOYEE_EXPENSE = "OVER_TRIP_ORG_EMPLOYEE_EXPENSE";
    //未报销订单汇总
    public final static String OVER_TRIP_ORG_NOT_REIMBURSED_ORDER = "OVER_TRIP_ORG_NOT_REIMBURSED_ORDER";

    /**
     * Style value named for green font. It is a single encoded literal, so replace it whole rather
     * than editing part of it.
     */
    public final static  String FONT_GREEN =  "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMEI5Mjg7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=";
    /**
     * Named for a green arrow; no arrow value for another colour is declared.
     */
    public final static String ARROW_GREEN = "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqAgdHJhbnNmb3JtOiByb3RhdGUoMS4wNGRlZyk7XG4gIGJhY2tncm91bmQtaW1hZ2U6IGxpbmVhci1ncmFkaWVudCgxODBkZWcsICMwMEI5MjggNTAlLCByZ2JhKDAsMTg1LDQwLDAuMDApIDEwMCUpO1xuwqB9XG5cbsKgIn0=";
    /**
     * Style value named for red font, counterpart of FONT_GREEN; replace it whole like the others.
     */
    public final static String FONT_RED =  "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiNGRjUyNTI7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=";

    /**
     * Style value named for black font, the fourth encoded style literal in the class.
     */
    public final static String FONT_BLACK =  "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMDA7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=";


}
