/*
 * Builds the department manager board's list of trip orders that have not been reimbursed. Two
 * system parameters read under the root org decide whether plane, hotel and train orders, vehicle
 * orders, both or neither are included. returnUserData scans the summary tag sets from getResult
 * into a map keyed by user id and order type, and handleRequest sorts that map by booking date,
 * keeps 50 rows, adds user names and numbers, and returns a JSON object. The result also goes to
 * setDataResult. The chain methods do nothing: getNext and the three-argument handleRequest return
 * null.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.departmentmanagerindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsDataModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 未报销订单
 */
public class TripOrgNotReimbursedOrdersDataProcessHandle extends TripOrgEmployeeExpenseDataProcessHandle implements Handle {

    public TripOrgNotReimbursedOrdersDataProcessHandle(Map<String, Object> param) {
        super(param);
    }

    @Override
    public void setNext(Handle nextHandle) {
        // do nothing
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> tripSummaryTag, IPageCache iPageCache) {
        return null;
    }

    @Override
    public Handle getNext() {
        return null;
    }

    @Override
    public Map<String, Object> getRequestParam() {
        return this.getParam();
    }


    /**
     * 机票/酒店/火车/用车未报销订单数据
     */
    @Override
    public Object handleRequest(Map<String, Object> param, IPageCache cache) {

        // A missing "rootOrg" entry is passed on as null to both parameter lookups.
        Long rootOrg = (Long) this.getRequestParam().get("rootOrg");
        // 是否需要展示用车数据
        int carParam = SystemParamterUtil
                .getcheckparamDefaute(rootOrg, "carordertripreimburse");
        // 是否需要展示机票、酒店、火车数据
        int ordertripreimburse = SystemParamterUtil
                .getcheckparamDefaute(rootOrg, "ordertripreimburse");
        // Returns early with an empty "others" array and no "data" key, so getResult is never
        // called. Later blocks only act on a value of exactly 1.
        if (carParam == 0 && ordertripreimburse == 0) {
            JSONObject returnJsonObject = new JSONObject();
            returnJsonObject.put("others", new JSONArray());
            setDataResult(returnJsonObject);
            return returnJsonObject;
        }

        // key -> 金额、订单号、预订日期、使用日期
        Result result = this.getResult(param);
        // Only the initial capacity comes from the plane set; entries from all four order kinds go
        // into this map.
        Map<String, FourTuple<String, String, LocalDate, LocalDate>> userDataMap = new HashMap<>(result.planeSummaryTag.size());

        // 填充数据
        if (ordertripreimburse == 1) {
            // 获取并填充机票数据
            returnUserData(result.planeSummaryTag, userDataMap, "plane", 1, 13, 14, 15, 16, 12);

            // 获取并填充酒店数据
            returnUserData(result.hotelSummaryTag, userDataMap, "hotel", 1, 10, 12, 14, 7, 13);

            // 获取并填充火车数据
            returnUserData(result.trainSummaryTag, userDataMap, "train", 1, 6, 7, 8, 9, 5);
        }

        // 获取并填充用车数据
        if (carParam == 1) {
            // Vehicle passes a seventh index. 13 is the vehicle type read as indexArr[5], and 11
            // stays last as the reimbursement flag.
            returnUserData(result.vehicleSummaryTag, userDataMap, "vehicle", 1, 9, 7, 12, 3, 13, 11);
        }

        // 按预订日期降序排列，取出前50
        List<Map.Entry<String, FourTuple<String, String, LocalDate, LocalDate>>> entryList = new ArrayList<>(userDataMap.entrySet());
        // Sorts by item3, the booking date, newest first; List.sort is stable, so equal dates keep
        // the map's iteration order.
        entryList.sort(Comparator.comparing(entry -> entry.getValue().item3, Comparator.reverseOrder()));
        List<Map.Entry<String, FourTuple<String, String, LocalDate, LocalDate>>> newDataList = entryList.stream().limit(50).collect(Collectors.toList());

        // Ids are taken from every key, not only the 50 kept, and the text before "#" must parse
        // as a long.
        List<Long> userIds = userDataMap.keySet()
                .stream()
                .map(userKey -> userKey.split("#")[0])
                .map(Long::parseLong)
                .collect(Collectors.toList());

        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(
                "bos_user",
                "name,number",
                new QFilter[]{
                        new QFilter("id", "in", userIds)}
        );

        // 新结果集
        int rank = 0;
        JSONArray returnArray = new JSONArray();
        // The "mob_cacheKey" entry names another parameter key, and that key's value must equal
        // "mob" for the mobile list to be built.
        Map<String, Object> handlerParam = this.getParam();
        // 移动端是否展示二级页面
        boolean isOrgMob =
                handlerParam.containsKey("mob_cacheKey") &&
                        "mob".equals(handlerParam.get(handlerParam.get(
                                "mob_cacheKey").toString()).toString());
        List<TripBoardsDataModel> notReimburseOrderList = new ArrayList<>(16);

        for (Map.Entry<String, FourTuple<String, String, LocalDate, LocalDate>> entry : newDataList) {
            JSONObject cityData = new JSONObject();
            String key = entry.getKey();
            String[] split = key.split("#");
            // Keys are built as userId#type, so split[1] is one of the four type strings passed to
            // returnUserData and the default branch keeps it unchanged.
            String orderType = split[1];
            // 订单类型国际化
            switch (orderType) {
                case "plane":
                    orderType = ResManager.loadKDString("机票", "ErMessageServiceHelper_10", "fi-er-business");
                    break;
                case "hotel":
                    orderType = ResManager.loadKDString("酒店", "ErMessageServiceHelper_12", "fi-er-business");
                    break;
                case "train":
                    orderType = ResManager.loadKDString("火车", "ErMessageServiceHelper_13", "fi-er-business");
                    break;
                case "vehicle":
                    orderType = ResManager.loadKDString("用车", "ErMessageServiceHelper_11", "fi-er-business");
                    break;
                default:
                    break;
            }
            // A user not found in the cache gives empty name and number instead of failing.
            DynamicObject user = userMap.get(Long.parseLong(split[0]));
            FourTuple<String, String, LocalDate, LocalDate> value = entry.getValue();

            // Rank starts at 1 and follows the sorted order, so rank 1 is the latest booking.
            rank++;
            cityData.put("rank", rank);
            cityData.put("userName", Objects.isNull(user) ? "" : user.getString("name"));
            cityData.put("userNum", Objects.isNull(user) ? "" : user.getString("number"));
            cityData.put("type", orderType);
            cityData.put("orderNum", value.item2);
            // The amount string is converted by digitalProcess and then formatted by
            // formatDecimal.
            cityData.put("totalAmount", TripBoardsUtil.formatDecimal(TripBoardsUtil.digitalProcess(value.item1)));
            cityData.put("bookDate", DATE_FORMATTER.format(value.item3));
            // For vehicle orders the use date has already lost its time part, so all rows show
            // yyyy-MM-dd.
            cityData.put("useDate", DATE_FORMATTER.format(value.item4));

            returnArray.add(cityData);

            // 移动端二级表展示字段
            if (isOrgMob) {
                // 订单号,订单类型,订单金额,预订日期,使用日期
                TripBoardsDataModel notReimburseOrder = new TripBoardsDataModel(value.item2,
                        orderType,
                        TripBoardsUtil.formatDecimal(TripBoardsUtil.digitalProcess(value.item1)),
                        DATE_FORMATTER.format(value.item3),
                        DATE_FORMATTER.format(value.item4)
                );
                notReimburseOrder.setUserInfo(Objects.isNull(user) ? "" : user.getString("name"));
                notReimburseOrderList.add(notReimburseOrder);

            }
        }

        JSONObject returnJsonObject = new JSONObject();
        returnJsonObject.put("others", returnArray);
        // The "data" key is present only for the mobile second-level page.
        if (isOrgMob) {
            returnJsonObject.put("data", notReimburseOrderList);
        }

        setDataResult(returnJsonObject);
        return returnJsonObject;

    }

    /**
     * 填充并返回使用数据
     *
     * @param indexArr 0：金额，1：人员，2：订单号，3：预订日期，4：使用日期，最后一位：报销状态
     */
    public void returnUserData(Set<String> filterOrderSummaryTag, Map<String, FourTuple<String, String, LocalDate, LocalDate>> userDataMap, String type, int... indexArr) {
        // The last element of indexArr is always the reimbursement flag, whatever the array's
        // length. For plane (1,13,14,15,16,12) the fields are amount split[1], user split[13],
        // order split[14], booking split[15], use split[16] and flag split[12]. For vehicle the
        // seventh entry moves the flag to index 11 and leaves 13 at indexArr[5].
        int length = indexArr.length;
        for (String summaryTag : filterOrderSummaryTag) {
            // The "$" is escaped because String.split takes a regular expression.
            String[] split = summaryTag.split("\\$");

            // 不包含进行下一次循环
            if (!TripBoardsUtil.isIndexValid(split,indexArr[length - 1]))
                continue;

            // 获取报销状态，已报销不做处理
            String isReimburse = split[indexArr[length - 1]];
            // Only the exact text "true" counts as reimbursed, so any other value, empty included,
            // keeps the order.
            if ("true".equals(isReimburse)) {
                continue;
            }

            // 订单初始结算金额
            String totalAmountStr = split[indexArr[0]];
            // compareTo compares numeric value and ignores scale; a non-numeric amount throws
            // NumberFormatException.
            if (new BigDecimal(totalAmountStr).compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                continue;
            }

            // 人员、订单号、日期索引校验
            if (!TripBoardsUtil.isIndexValid(split,indexArr[1]) ||
                    !TripBoardsUtil.isIndexValid(split,indexArr[2]) ||
                    !TripBoardsUtil.isIndexValid(split,indexArr[3]) ||
                    !TripBoardsUtil.isIndexValid(split,indexArr[4]))
                continue;

            String userId = split[indexArr[1]];
            // Because the key is user plus type, a later order of the same kind for the same user
            // replaces the earlier one, so each user gives at most one row per type.
            String key = userId + "#" + type;
            String orderNum = split[indexArr[2]];
            String bookDate = split[indexArr[3]];
            String useDate = split[indexArr[4]];
            // The booking date must be yyyy-MM-dd, or DateTimeParseException is thrown.
            LocalDate localBookDate = LocalDate.parse(bookDate, DATE_FORMATTER);

            LocalDate localUseDate;
            if ("vehicle".equals(type)) {
                // Vehicle use dates carry a time (yyyy-MM-dd HH:mm:ss) and are cut to the date.
                localUseDate = LocalDateTime.parse(useDate, DATE_TIME_FORMATTER).toLocalDate();

                // 1:正常用车
                String vehicleType = split[indexArr[5]];
                // 去除撤单
                if(!"1".equals(vehicleType))
                    continue;
            } else {
                localUseDate = LocalDate.parse(useDate, DATE_FORMATTER);
            }
            userDataMap.put(key, new FourTuple<>(totalAmountStr, orderNum, localBookDate, localUseDate));
        }
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }
    
    /**
     * DateTimeFormatter is immutable, so one shared static instance serves every call for both
     * parsing and output.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

}
