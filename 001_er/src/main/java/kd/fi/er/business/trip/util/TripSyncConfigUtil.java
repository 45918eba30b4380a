/*
 * Reads trip-sync settings stored as rows of er_tripsync_setting, where a row's number is the key
 * and its value the text. Every typed getter goes through the single string lookup and falls back
 * to a default on missing or unusable text. The two checked int getters also remember their answer
 * in ActionLocalCache under the setting key, so later calls in the same cache scope skip the
 * lookup. Other helpers use settings to resolve message receivers and to split JSON arrays into
 * batches of a configured size.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅同步数据 es系统配置的工具类
 */
public class TripSyncConfigUtil {
    private static Log logger = LogFactory.getLog(TripSyncConfigUtil.class);
    /**
     * Entity holding every setting; each lookup filters it by number and reads only the value
     * field.
     */
    private static final String ER_TRIPSYNC_SETTING = "er_tripsync_setting";

    //同步流水数据时，保留所有版本配置
    public static final String KEEP_ALL_LOG_SIGN = "keep_all_log";
    //最多保留数据天数配置
    public static final String KEEP_LOG_DAYS_SIGN = "keep_log_days";
    //是否强制携程客票点评必录配置
    public static final String IS_MUST_SIGN = "trip_sync_orderbill_isverify_mustinput";
    //携程N+2广度同步火车票，最大同步天数配置
    public static final String CTRIP_GETTRAIN_SIGN = "ctrip_getTrainOrderT2_daycount";
    //携程N+2广度同步飞机票，最大同步天数配置
    public static final String CTRIP_GETPLANE_SIGN = "ctrip_getPlaneOrderT2_daycount";
    //携程N+2广度同步用车订单，最大同步天数配置
    public static final String CTRIP_GETCAR_SIGN = "ctrip_getCarOrderT2_daycount";
    //携程N+2广度同步酒店订单，最大同步天数配置
    public static final String CTRIP_GETHOTEL_SIGN = "ctrip_getHotelOrderT2_daycount";

    //差旅同步组织架构时一次接口同步的用户量
    public static final String TRIP_USERSIZE_SIGN = "trip_sync_org_user_size";
    //差旅同步机票/火车票订单时一次接口同步订单量
    public static final String TTRIP_ORDERSIZE_SIGN = "ttrip_sync_orderbill_size";
    //同步申请单消息接收人配置
    public static final String REQBILLMSG_RECEIVER_SIGN = "reqbillsyncmsg_receiver";
    //组织人员同步是否包含A类所有公司数据
    public static final String ZTRIP_SYNC_ORG_USER_SIGN = "ztrip_sync_org_user";
    //同步组织人员，判断sql是否存在
    public static final String TTRIP_ISSYNCORG_NUM = "ttrip_issyncorg_num";
    //淘宝飞机/火车票同步，获取每隔多少小时的订单信息
    public static final String TTRIP_PERIOD_VALUE = "ttrip_period_value";
    //携程用车影像信息同步时间
    public static final String TTRIP_IMAGE_INFO_TIME = "ctrip_image_info_time";
    //机票/火车票自动确认配置
    public static final String TTRIP_ORDERBILL_CONFIRM = "ttrip_orderbill_confirm";
    //机票订单自动确认起始时间
    public static final String DTRIP_ORDERBILL_STARTDATE = "dtrip_orderbill_startdate";
    //机票订单自动确认截止时间
    public static final String DTRIP_ORDERBILL_ENDDATE = "dtrip_orderbill_enddate";
    //飞火订单自动确认日期配置
    public static final String TTRIP_ORDER_CONFIRM_DATE = "order_confirm_date";
    //机票订单是否进行价税拆分标识
    public static final String TTRIP_PRICE_TAX_SEPARATED = "ttrip_Price&Tax_Separated";
    //携程申请单制单人转换配置
    public static final String CTRIP_REQBILL_DOCUMENTMAKER = "ctrip_reqbill_DocumentMaker";
    //携程通道推送警告信息
    public static final String CTRIP_PASSWAY_PUSH = "ctrip_PassWay_Push";
    //携程用车代理登录方式
    public static final String CTRIP_LOGIN_MODE = "ctrip_login_mode";
    //组织同步回写指定组织
    public static final  String TRIP_ORG_WRITEBACK_ORDER = "trip_org_writeback_order";
    //核对单据明细天数
    public static final String CHECKING_EXP_LIST_PERIOD = "checking_exp_list_period";
    //记录错误日志打印堆栈信息
    public static final String TRIP_LOG_ERROR_MSG = "trip_log_error_msg";
    //美洋机票订单同步预订日期范畴
    public static final String MTRIP_ORDERBILL_STARTDATE = "mtrip_orderbill_startdate";
    //登记用车订单的业务日期自定义配置
    public static final String CHECKINGDATA_BY_BILLNO = "checkingdata_by_billno";
    // 携程同步申请单（ctrip_reqbill_pull）是否录入预算中心
    public static final String RESERVATION_PERSONNEL_RANGE = "Reservation_ personnel_range";
    // 单据确认后，关联的原始差旅数据是否允许修改配置
    public static final String CONFIRMED_DATA_MODIFIED = "confirmed_data_modified";
    // 携程申请单抽取规则 差旅标准人员等级线下确认
    public static final String ctrip_personnel_rank = "ctrip_personnel_rank";
    // 酒店结算单拆分配置（拆分后hs开头，否则H开头）
    public static final String SPLIT_HOTEL_SETTLEMENT = "Split_hotel_settlement";
    // 携程获取用票人量
    public static final String  CTRIP_OBTAIN_FULL_INTERFACE = "Ctrip_obtain_full_Interface";
    // 携程计费模式
    public static final String  CTRIP_BILLING_METHOD ="Ctrip_Billing_method";
    // 入账增加预算中心设置
    public static final String BUDGET_CENTER_ID ="budget_center_id";
    // 是否自动提交到报销单中使用对公账户
    public static final String DTRIP_USE_COMPANY_MONEY = "dtrip_use_company_money";
    // 用车是否开启E板配置
    public static final String TRIP_ISDEV = "trip_isdev";
    // 线路调整中断推送申请单的订单
    public static final String TRIP_DISCONTINUE = "trip_discontinue";
    // 携程无锁单，避免单据推送失败
    public static final String TRIP_NOLOCK_FORM = "trip_nolock_form";
    // 携程预算，是否自动占用
    public static final String CTRIP_BUDGET_INTERFACE ="Ctrip_budget_interface";
    //后付的单据记到统一收款工作台
    public static final String Gtrip_bill_collection = "Gtrip_bill_collection";
    //参数配置 的职位，对公司展示；
    public static final String CTRIP_COMPANY_DISPLAY = "Ctrip_company_display";
    //二三阶段发票金额不同， 是否进行拆行处理
    public static final String Invoice_DeductibleTax_Difference= "invoice_deductibleTax_difference";
    // 差旅标准人员等级线 下确认
    public static final String DTRIP_PERSONNEL_RANK = "dtrip_personnel_rank";
    // 纸质发票是否需要与订单直接匹配
    public static final String PAPER_INVOICE_MATCHING = "Paper_invoice_matching";
    // 到达地不属于预算地区，仍然进行预订
    public static final String DTRIP_TO_CITYS = "dtrip_to_citys";
    // 携程航司直连 支持配置获取用票人量范围
    public static final String  DTTRIP_PERSONNEL_RANK = "dttrip_personnel_rank";

    // 阿里差旅  支持配置获取用票人量范围
    public static final String  ALITRIP_PERSONNEL_RANK = "atrip_personnel_rank";

    // 访问范围 子科目是否抽取到申请单
    public static final String  ACCESS_RANGE_SUBACCOUNT = "Access_range_subaccount";

    // 国际差旅更新申请单中的出发城市到达城市code
    public static final String TRIP_CITYID_UPDATE ="trip_cityid_update";
    // 携程审批流中上级信息是否拼接A客户号
    public static final String TRIP_SUPERIOR = "trip_Superior";
    // 美亚差旅 支持配置获取用票人量范围
    public static final String  MEIYA_PERSONNEL_RANK = "meiya_personnel_rank";

    //美亚差旅QPS 配置
    public static final String  MEIYA_QPS = "meiya_qps";

    //差旅同步携程已出行数据，单次同步数量
    public static final String TRIP_SYNC_ORDER_SIZE = "trip_sync_order_size";
    // 去啊差旅 支持配置获取用票人量范围
    public static final String  QTRIP_PERSONNEL_RANK = "qtrip_personnel_rank";
    // B类差旅集团级制单 抽取入账数据
    public static final String  SCOPE_SETTLEMENT_DATA = "scope_settlement_data";
    //是否获取优惠券 影响抵扣税额；
    public static final String  COUPONS_TAX_DEDUCTION = "coupons_tax_deduction";
    //订单异常发送邮件，若为执行状态则询问是否有新订单
    public static final String  ORDER_STATUS_CONTROL = "order_status_control";
    //美团差旅 支持配置获取用票人量范围
    public static final String  MEITUAN_PERSONNEL_RANK = "meituan_personnel_rank";
    //查询发票时，发票类型获取配置的默认值
    public static final String  DEFAULTVALUE_FOR_INVOICETYPE = "defaultvalue_for_invoicetype";
    //标准支持多链接:默认false,点击配置后显示true,不显示链接字段
    public static final String  LINKS_OPEN = "links_open";
    //正向差旅  携程用票人申请单差旅标准人员等级线下确认
    public static final String CTRIP_REQ_PERSONNEL_RANK = "ctrip_req_personnel_rank";
    //美亚差旅是否进行账单确认
    public static final String MEIYA_BILL_CONFIRMATION_METHOD = "Meiya_bill_confirmation_method";
    //同程差旅是否进行账单确认
    public static final String TONGCHENG_BILL_CONFIRMATION_METHOD = "Tongcheng_bill_confirmation_method";
    //对账单接口批量数量(目前普元\去啊\同程 使用)
    public static final String CHECKINGBILL_INTERFACE_BATCH_QUANTITY = "Checkingbill_Interface_batch_quantity";
    //对账单接口批量数量(其他接口使用)
    public static final String INTERFACE_BATCH_QUANTITY = "Interface_batch_quantity";
    //飞火同步用票人参数配置，缺省为：有用票人时同步用票人，无用票人时默认为单据制单人
    public static final String TTRIP_REQ_PERSONNEL_RANK = "ttrip_req_personnel_rank";
    //飞火同步用票人参数配置获取用票人时, 在A客户号下全部用户查询
    public static final String TTRIP_STAFF_ALL_DEPARTMENT = "ttrip_staff_all_department";
    //申请单预算中心ID参数,用于签约主体下=是预算中心ID还是部门ID
    public static final String STAFF_BUDGET_CENTER_ID = "staff_budget_center_id";
    //反甲差旅-同步部门时传递类型和父级编码字段
    public static final String FANJIA_PERSONNEL_RANK = "fanjia_personnel_rank";
    //获取携程订单全量接口，申请单携程订单是否自动获取父订单
    public static final String OBTAIN_THE_ROOT_BILL = "Obtain_the_root_bill";

    public static final String DTRIP_ACCOUNTING_ENTITY_SYNCHRONIZATION = "Dtrip_Accounting_entity_synchronization";// 同步账簿核算主体
    /**
     * 获取申请单同步消息接收人id
     * @return  多个userId
     */
    public static List<Long> getReqSyncMsgReceiverIds() {
        List<Long> userIds = new ArrayList<>();
        String value = getTripsyncSettingByKey(REQBILLMSG_RECEIVER_SIGN);
        // A blank or missing setting yields an empty list, never null.
        if(StringUtils.isBlank(value)){
            return userIds;
        }
        // The setting is a comma-separated list of user numbers. Parts are not trimmed, so "u1,
        // u2" looks up " u2".
        String[] userNos = value.split(",");
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id", new QFilter[]{new QFilter("number", "in", userNos)});
        // Ids come from the keys of the loaded map and are cast to Long; a number that matches no
        // user adds nothing.
        userMap.forEach((k, v) -> userIds.add((Long) k));
        return userIds;
    }

    /**
     * 根据key取对应的设置值
     * @param key   配置key
     * @return  设置值
     */
    public static String getTripsyncSettingByKey(String key){
        String value = null;
        QFilter filter = new QFilter("number", "=", key);
        QFilter[] qFilters = {filter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ER_TRIPSYNC_SETTING, "value", qFilters);
        // Returns null when no row has this number; otherwise it returns the value text, which may
        // itself be null or empty.
        if (dynamicObject != null) {
            value = dynamicObject.getString("value");
        }
        return value;
    }

    /**
     * 获取int类型的配置值
     * @param key   配置key
     * @param defaultValue  取不到或者异常返回默认值
     * @return  设置值
     */
    @SdkDeprecated
    public static int getIntValue(String key,int defaultValue){
        String intValue = getTripsyncSettingByKey(key);
        if(StringUtils.isBlank(intValue)){
            return defaultValue;
        }
        // Only digit strings pass isNumeric, so "-5", " 10" and "1.5" all give the default. Digit
        // strings too large for int, e.g. "99999999999", make parseInt throw and also give the
        // default.
        if(StringUtils.isNumeric(intValue)){
            try{
                return Integer.parseInt(intValue);
            }catch (Exception e){
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 获取布尔值
     * @param key   配置key
     * @return  布尔值
     */
    @SdkDeprecated
    public static boolean getBoolean(String key){
        String value = getTripsyncSettingByKey(key);
        // A missing setting is false; otherwise only "true" in any letter case gives true, so
        // "yes" or "1" is false.
        if(value == null){
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * 批量维护postData参数格式，按配置的每组数量把数组分组
     */
    public static Map groupPostDataMap(JSONArray value) {
        // The batch size comes from TRIP_USERSIZE_SIGN and is 10 when unset. It must not be 0, or
        // the division below throws ArithmeticException. Negative values cannot arrive, since
        // getIntValue rejects a minus sign.
        int eachLen = getIntValue(TRIP_USERSIZE_SIGN, 10);
        // Ceiling division: 23 items in batches of 10 give 2 full batches plus 1, so 3 lists. An
        // empty array gives an empty map.
        int size = value.size() / eachLen + ((value.size() % eachLen) > 0 ? 1 : 0);
        // Keys are batch indexes from 0 to size - 1, and every list is created before filling, so
        // none is null.
        Map<Integer, List<JSONObject>> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            map.put(i, new ArrayList<>(eachLen));
        }

        //再组装成ArrayList数组
        for (int i = 0; i < value.size(); i++) {
            // Item i goes to batch i / eachLen, so items 0-9 go to key 0, 10-19 to key 1 and 20-22
            // to key 2, keeping input order within each batch.
            int index = i / eachLen;
            map.get(index).add(value.getJSONObject(i));
        }
        return map;
    }

    /**
     * 获取Boolean配置
     * @param defaultValue 默认值
     */
    public static Boolean getBoolean(String key, boolean defaultValue) {
        String value = getTripsyncSettingByKey(key);
        if(StringUtils.isEmpty(value)){
            return defaultValue;
        }
        // Unlike the one-argument getBoolean, any text other than true or false in any letter
        // case, such as "yes", returns the default rather than false. Empty or missing text also
        // returns the default.
        if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")){
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * 根据参数名称，获取参数的值
     * @param key 参数的key
     * @param defaultValue 默认值
     * @param paramExpectedList 参数期望值List
     * @return 需要的值
     */
    public static int getIntValue(String key, int defaultValue, List<Integer> paramExpectedList){
        //1:local cache
        Object  o = ActionLocalCache.get().get(key);
        // A value found in the local cache is parsed and returned without the allow-list check.
        // This method and getIntRang write only values they accepted, or the default, under the
        // setting key. They share keys, so a value cached by getIntRang for the same key is
        // returned here unchecked.
        if(o !=null){
            return Integer.parseInt(o.toString());
        }
        //2:db cache
        int intValue = getIntValue(key, defaultValue);
        // For allowed values [1, 2, 3], a stored "5" yields the default. The default is not
        // checked against the list, and it is cached so later calls skip the setting read.
        if(!paramExpectedList.contains(intValue)) {
            //非法的值没必要进行存储
            ActionLocalCache.get().put(key, defaultValue);
            return defaultValue;
        }
        ActionLocalCache.get().put(key, intValue);
        return intValue;
    }

    /**
     * 根据参数名称，获取参数的值
     * @param key 参数的key
     * @param defaultValue 默认值
     * @param minValue 最小值
     * @param maxValue 最大值
     * @return 需要的值
     */
    public static int getIntRang(String key, int defaultValue, int minValue, int maxValue){
        //1:local cache
        Object  o = ActionLocalCache.get().get(key);
        // As above, cached values come back without the range check, including any stored under
        // the same key by the allow-list getter.
        if(o !=null){
            return Integer.parseInt(o.toString());
        }
        //2:db cache
        int intValue = getIntValue(key, defaultValue);
        // Both bounds are inclusive: with 1 and 100, "100" is kept, while "101" or unparsable text
        // falls back to the default. The default is cached without a range check.
        if(minValue <= intValue && maxValue >= intValue){
            ActionLocalCache.get().put(key, intValue);
            return intValue;
        }
        //非法的值没必要进行存储
        ActionLocalCache.get().put(key, defaultValue);
        return defaultValue;
    }
}
