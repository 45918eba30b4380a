/*
 * Answers the assistant's "get my trip standard" request by building one text line that lists the
 * user's accommodation and subsidy standards and their vehicle standards. invokeAction checks the
 * action name and the user's company, then calls getGlobalTripStd. That method runs
 * queryMyTripStandard once per standard entity and fills both results into a localized template.
 * For each entity, the query loads enabled base data, keeps one record per grouping key (the
 * current company's own record first, then the latest effective date) and writes numbered entries.
 * For accommodation only, matchCity narrows the entries to trip areas whose city names contain the
 * requested city.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取标准
 * @Description: 智能助手交互插件 - 获取我的标准
 **/
public class CosmicGetTripStandardGlobalAction implements IGPTAction {

    private final static Log logger = LogFactory.getLog(CosmicGetTripStandardGlobalAction.class);

    /**
     * Only a call with this exact action name produces output; any other action name gets back an
     * empty map.
     */
    private static final String GetTripStandardGlobalAction = "getTripStandardGlobalAction";

    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        logger.info("getTripStandardGlobalAction action:{},params: {}", action, params);

        String city = params.get("city");
        // The result carries either "tripStd" on success or "errorMsg" on failure, never both.
        Map<String, String> result = new HashMap<String,String>(16);
        if (GetTripStandardGlobalAction.equals(action)) {
            try {
                long userID = RequestContext.get().getCurrUserId();
                // This company id is used only to read the high-season parameter and as a null
                // check; getGlobalTripStd looks up the company again from the user id.
                Long companyId = TripStandardUtils.getCurrentUserCompanyId();

                // 高峰期基础配置信息
                boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
                logger.info(String.format("getTripStandardGlobalAction user：%d, company：%d,org:%d", userID, companyId, RequestContext.get().getOrgId()));
                // When no company is found, the method skips the lookup and returns the localized
                // message with the current org id filled in.
                if (companyId != null) {
                    // 我的标准，含有城市出参
                    String tripStd = getGlobalTripStd(userID, isOpenHighSeason, city);
                    result.put("tripStd", tripStd);
                    logger.info("getTripStandardGlobalAction std_msg:{}", result);
                    return result;
                }
                //提示所在组织"%s"未查询到其所在的公司，请设置公司。
                String errorMsg = String.format(
                        ResManager.loadKDString("您所在组织“%s”未查询到其所在的公司，请设置公司。", "ER-P-656725", "fi-er-business", new Object[0]),
                        RequestContext.get().getOrgId());
                result.put("errorMsg", errorMsg);
                return result;
            } catch (Exception e) {
                // Any exception during lookup or formatting is logged and its message returned as
                // "errorMsg", so the caller gets no "tripStd" key.
                logger.error("errorMsg", e);
                result.put("errorMsg", e.getMessage());
                return result;
            }
        }
        return result;
    }

    /**
     * 获取标准
     *
     * @param isOpenHighSeason 高峰期补助标准配置项，ture：开启高峰期标准；false：不开启高峰期
     */
    private String getGlobalTripStd(long userID, boolean isOpenHighSeason, String city){
        // 从配置表里获取我的标准
        Long companyId = CommonServiceHelper.getCompanyIdByUserId(userID);
        // The city filter is passed only for accommodation standards; the vehicle branch never
        // calls matchCity, so it gets an empty string.
        String accStd = queryMyTripStandard(companyId, "er_trip_standard", isOpenHighSeason, city);
        String vehicleStd = queryMyTripStandard(companyId, "er_trip_vehicle_standard", isOpenHighSeason, "");
        //住宿补助标准：%1$s  交通工具标准：%2$s。
        return String.format(
                ResManager.loadKDString("住宿补助标准：%1$s  交通工具标准：%2$s。", "ER-P-516225", "fi-er-business", new Object[0]),
                accStd, vehicleStd);
    }

    /**
     * 查询我的标准
     * @param companyId 公司
     * @param entityId 实体标识
     * @param isOpenHighSeason 是否开启高峰期
     */
    private String queryMyTripStandard(Long companyId, String entityId, boolean isOpenHighSeason,String city){
        StringBuilder std = new StringBuilder();
        // With no company both queries return an empty string, so both template placeholders come
        // out blank.
        if(companyId == null){
            return std.toString();
        }
        // Only standards whose enable flag is "1" are read from the base data cache.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        if("er_trip_standard".equals(entityId)){
            Collection<DynamicObject> stdDyn = BaseDataServiceHelper.queryBaseDataFromCache(entityId, companyId, enableFilter,
                    "stardardtype.id,stardardtype.name,tripexpenseitem.id,tripexpenseitem.name,tripexpenseitem.attribute,triparea.id,"
                    + "triparea.name,triparea.citysf7.name,currency.id,currency.name,actualreimtrip,standardamount,peakseasonamount,createorg.id,effectivedate").values();
            // Records are grouped by the list [standard type, trip area, expense item, currency].
            // In the comparator, false sorts before true, so records whose creating org equals the
            // company rank first, and ties go to the newest effective date. Example: in one group,
            // record A comes from another org with a later date and record B from the company with
            // an earlier date; B is kept because the org rule is checked first.
            List<DynamicObject> filteredStd = stdDyn.stream()
                    //按标准类型 + 出差地域 + 费用项目 + 币别分组
                    .collect(Collectors.groupingBy(obj -> Arrays.asList(obj.getLong("stardardtype.id"), obj.getLong("triparea.id"), obj.getLong("tripexpenseitem.id"), obj.getLong("currency.id")),
                            Collectors.collectingAndThen(Collectors.toList(),
                                    // 然后再取现在公司的标准
                                    groupList -> groupList.stream()
                                            .sorted(Comparator.comparing((DynamicObject o) -> !companyId.equals(o.getLong("createorg.id")))
                                                    // 之后生效日期距离现在日期短的优先
                                                    .thenComparing(o -> o.getDate("effectivedate"), Comparator.reverseOrder())).findFirst().orElse(null)))
                    ).values().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // 按出差城市筛选
            List<DynamicObject> matchTripArea = filteredStd.stream().filter(acc -> CosmicGetTripStandardGlobalAction.matchCity(city, acc)).collect(Collectors.toList());
            // If no standard matches the city, or the city is empty, the unfiltered list is kept,
            // so the user still sees every standard instead of nothing.
            if(CollectionUtils.isNotEmpty(matchTripArea)){
                filteredStd = matchTripArea;
            }
            // The attribute code to display name map is built once, from the combo items of the
            // first record's expense item type, and reused for later records.
            Map<String, LocaleString> attributeNames = new HashMap<>(16);
            // The counter numbers entries 1., 2., 3. and so on across the whole list, with no
            // separator other than each template's closing full stop.
            int i = 1;
            for (DynamicObject dyn : filteredStd) {
                std.append(i++).append(".");
                String attributeCode = dyn.getDynamicObject("tripexpenseitem").getString("attribute");
                // 获取费用项目属性值映射名称
                if(attributeNames.size() == 0){
                    attributeNames = ((ComboProp) dyn.getDynamicObject("tripexpenseitem").getDataEntityType().getProperties().get("attribute")).getComboItems()
                            .stream().collect(Collectors.toMap(item -> item.getValue(), item -> item.getName()));
                }
                // The third template argument is this attribute name followed by the expense item
                // name in full-width parentheses, for example "X（Y）".
                String attributeName = attributeNames.get(attributeCode).getLocaleValue();
                //实报实销  1.业务事项：」事项类型名称」  出差地域：[地域名称]  标准类型：[标准类型名称]  币种：[币种名称]  （实报实销）。
                if(dyn.getBoolean("actualreimtrip")){
                    std.append(String.format(
                            ResManager.loadKDString("业务事项：%1$s  出差地域：%2$s  标准类型：%3$s  币种：%4$s  （实报实销）。", "ER-P-417575", "fi-er-business", new Object[0])
                            , dyn.getString("stardardtype.name"), dyn.getString("triparea.name"), attributeName+"（"+dyn.getString("tripexpenseitem.name")+"）", dyn.getString("currency.name")));
                    continue;
                }
                //2.业务事项：」事项类型名称」  出差地域：[地域名称]  标准类型：[标准类型名称]  币种：[币种名称]  标准（人天）：[金额]  旺季标准（人天）：[金额]。
                if(isOpenHighSeason && dyn.getBigDecimal("peakseasonamount").compareTo(BigDecimal.ZERO) != 0){
                    std.append(String.format(
                            ResManager.loadKDString("业务事项：%1$s  出差地域：%2$s  标准类型：%3$s  币种：%4$s  标准（人天）：%5$s  旺季标准（人天）：%6$s。", "ER-P-027040", "fi-er-business", new Object[0])
                            , dyn.getString("stardardtype.name"), dyn.getString("triparea.name"), attributeName+"（"+dyn.getString("tripexpenseitem.name")+"）", dyn.getString("currency.name"), dyn.getBigDecimal("standardamount"), dyn.getBigDecimal("peakseasonamount")));
                    continue;
                }
                // 3.业务事项：」事项类型名称」  出差地域：[地域名称]  标准类型：[标准类型名称]  币种：[币种名称]  标准（人天）：[金额]
                //业务事项：%1$s  出差地域：%2$s  标准类型：%3$s  币种：%4$s  标准（人天）：%5$s。
                std.append(String.format(
                        ResManager.loadKDString("业务事项：%1$s  出差地域：%2$s  标准类型：%3$s  币种：%4$s  标准（人天）：%5$s。", "ER-P-464634", "fi-er-business", new Object[0])
                        , dyn.getString("stardardtype.name"), dyn.getString("triparea.name"),  attributeName+"（"+dyn.getString("tripexpenseitem.name")+"）" ,  dyn.getString("currency.name"), dyn.getBigDecimal("standardamount")));
            }

        } else if("er_trip_vehicle_standard".equals(entityId)){
            // The vehicle standards are grouped by [standard type, vehicle] and the same rule
            // picks one record per group: company-owned first, then the newest effective date.
            Collection<DynamicObject> stdDyn = BaseDataServiceHelper.queryBaseDataFromCache(entityId, companyId, enableFilter,
                    "stardardtype.id,stardardtype.name,vehicle.id,createorg.id,effectivedate,vehicle.name,seats.name").values();
            //按标准类型 + 交通工具分组
            List<DynamicObject> filteredStd = stdDyn.stream()
                    .collect(Collectors.groupingBy(obj -> Arrays.asList(obj.getLong("stardardtype.id"), obj.getLong("vehicle.id")),
                            Collectors.collectingAndThen(Collectors.toList(),
                                    // 然后再取现在公司的标准
                                    groupList -> groupList.stream()
                                            .sorted(Comparator.comparing((DynamicObject o) -> !companyId.equals(o.getLong("createorg.id")))
                                                    // 之后生效日期距离现在日期短的优先
                                                    .thenComparing(o -> o.getDate("effectivedate"), Comparator.reverseOrder())).findFirst().orElse(null)))
                    ).values().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            int i = 1;
            for (DynamicObject dyn : filteredStd) {
                std.append(i++).append(".");
                // Seats is a multi-valued base data field; each entry holds the referenced seat
                // class in "fbasedataid", and null references are skipped.
                DynamicObjectCollection seats = dyn.getDynamicObjectCollection("seats");
                ArrayList<String> seatNames = new ArrayList<>();
                for (DynamicObject seat : seats) {
                    DynamicObject fbasedataid = (DynamicObject) seat.get("fbasedataid");
                    if(fbasedataid != null){

                        // The collected seat names are later joined with "、" into the seat class
                        // slot of the vehicle template.
                        seatNames.add(fbasedataid.getLocaleString("name").toString());
                    }
                }
                // 交通工具标准
                //业务事项：%1$s  交通工具：%2$s  座位等级：%3$s。
                std.append(String.format(
                        ResManager.loadKDString("业务事项：%1$s  交通工具：%2$s  座位等级：%3$s。", "ER-P-160363", "fi-er-business", new Object[0])
                        , dyn.getString("stardardtype.name"), dyn.getString("vehicle.name"), CosmicGetTripStandardAction.unionArrays(seatNames,"、")));
            }

        }
        // An unknown entity id, or no records found, yields an empty string.
        return std.toString();
    }

    /**
     * 判断出差城市是否满足地域的城市条件
     * @param city 出差城市
     * @param acc 第一步过滤一个标准后的标准
     * @return true：满足；false：不满足
     */
    protected static boolean matchCity(String city, DynamicObject acc){
        // An empty city never matches, so the caller falls back to all standards. Otherwise the
        // first city in the area whose name contains the input matches, for example input "Shen"
        // matches "Shenzhen".
        if(StringUtils.isNotEmpty(city)) {
            DynamicObjectCollection citysf7 = acc.getDynamicObject("triparea").getDynamicObjectCollection("citysf7");
            for (DynamicObject cityObj : citysf7) {
                if(cityObj.getDynamicObject("fbasedataid").getString("name").contains(city)){
                    return true;
                }
            }
        }
        return false;
    }
}
