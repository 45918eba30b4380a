/*
 * Predicts a vehicle (plane or train) for every segment of a trip request bill from past plane and
 * train orders, writes it into each segment, saves the bill and returns a readable summary.
 * `invokeAction` first checks the forecast setting and reads the vehicle combo default from
 * metadata. It then loads the bill by the `billId` parameter. For each segment it counts matching
 * orders in three widening tiers and picks the vehicle with more orders. Per-segment messages are
 * gathered in `resultStr`, and failures are reported through `errorMsg`.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 自动带出交通工具
 */
public class CosmicForecastVehicleAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicForecastVehicleAction.class);
    /**
     * Localized labels put into the summary sentence to name the chosen vehicle.
     */
    private final String TRAIN = ResManager.loadKDString("火车", "CosmicForecastVehicleAction_0", "fi-er-business", new Object[0]);
    private final String PLANE = ResManager.loadKDString("飞机", "CosmicForecastVehicleAction_1", "fi-er-business", new Object[0]);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        // Start time for the elapsed-time log, written both when the bill is not found and after
        // the save.
        long start = System.currentTimeMillis();
        // The only keys ever put here are `resultStr` (one line per segment, joined by "\n") and
        // `errorMsg`.
        Map<String, String> returnParams = new HashMap<>(16);

        String forecast = ErStdConfig.getCosmicTripReqForecast();
        // Vehicle prediction runs only when the setting is "1" or "2"; any other value, including
        // null, returns an empty map and leaves the bill untouched.
        if (!StringUtils.equals(forecast, "1") && !StringUtils.equals(forecast, "2")) {
            logger.info("cosmic.reqforecast的值不为1和2不进行预测交通工具");
            return returnParams;
        }

        // Fallback written to a segment when the `vehicle` combo on the trip entry has no
        // non-blank default value.
        String defaultVehicles = "1";
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("er_tripreqbill");
        // When the metadata or the entry property is missing, nothing is loaded or saved and the
        // empty map is returned.
        if (mainEntityType != null && mainEntityType.getProperty("tripentry") != null) {
            EntryProp entryProp = (EntryProp) mainEntityType.getProperty("tripentry");
            DynamicProperty vehicleProp = entryProp.getDynamicCollectionItemPropertyType().getProperty("vehicle");
            ComboProp comboProp = (ComboProp) vehicleProp;
            Object defValue = comboProp.getDefValue();
            if (defValue != null && StringUtils.isNotBlank(defValue.toString())) {
                defaultVehicles = defValue.toString();
            }

            // A blank id stops the action before any query, with the message in `errorMsg`.
            String billId = params.get("billId");
            if (StringUtils.isBlank(billId)) {
                returnParams.put("errorMsg", ResManager.loadKDString("行程预测失败，未能从大模型获取到单据ID,请重试。", "CosmicForecastVehicleAction_2", "fi-er-business", new Object[0]));
                return returnParams;
            }

            DynamicObject tripReqBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill");
            if (tripReqBill == null) {
                returnParams.put("errorMsg", ResManager.loadKDString("行程预测失败，根据单据ID没有查询到单据，请重试。", "CosmicForecastVehicleAction_3", "fi-er-business", new Object[0]));
                logger.info("ForecastVehicle耗时：{}", System.currentTimeMillis() - start);
                return returnParams;
            }

            DynamicObjectCollection tripEntry = tripReqBill.getDynamicObjectCollection("tripentry");
            for (int i = 0; i < tripEntry.size(); i++) {

                // 每段行程从默认值开始，不沿用上一段的预测结果
                String vehicles = defaultVehicles;
                DynamicObject entry = tripEntry.get(i);
                DynamicObject from = entry.getDynamicObject("from");
                DynamicObject to = entry.getDynamicObject("to");
                // A segment without a departure or arrival city keeps the default vehicle and gets
                // a message numbered from 1, for example "第2段…" for the second segment.
                if (from == null || to == null) {
                    String tripDs = String.format(ResManager.loadKDString("第%1$s段行程的信息不完整无法有效推荐。", "CosmicForecastVehicleAction_4", "fi-er-business", new Object[0]), (i + 1));
                    if (StringUtils.isNotBlank(returnParams.get("resultStr"))) {
                        returnParams.put("resultStr", returnParams.get("resultStr") + "\n" + tripDs);
                    } else {
                        returnParams.put("resultStr", tripDs);
                    }
                    entry.set("vehicles", vehicles);
                    continue;
                }

                String fromName = from.getString("name");
                String toName = to.getString("name");
                // A trailing 市 is cut from both names before matching, so 上海市 is looked up as 上海.
                if (fromName.endsWith("市")) {
                    fromName = fromName.substring(0, fromName.length() - 1);
                }
                if (toName.endsWith("市")) {
                    toName = toName.substring(0, toName.length() - 1);
                }

                //城市
                QFilter planeCityFilter = new QFilter("fromcityname", "=", fromName).and("tocityname", "=", toName);
                QFilter trainCityFilter = new QFilter("departcity", "=", fromName).and("arrivecity", "=", toName);
                // Only orders whose `orderstatus` is one of the listed codes are counted.
                QFilter planeStatusFilter = new QFilter("orderstatus", "in", new String[]{"40000", "50302"});
                QFilter trainStatusFilter = new QFilter("orderstatus", "in", new String[]{"1", "2"});

                //近1年内
                Calendar instance = Calendar.getInstance();
                instance.setTime(new Date());
                // Field 1 is `Calendar.YEAR`, so the cutoff is one year before now. The cutoff is
                // applied only to the company and group tiers, not to the user's own history.
                instance.add(1, -1);
                QFilter timeFilter = new QFilter("happenddate", ">", instance.getTime());
                // The user's own tier matches the current user id, through `sourcetravelerid` on
                // plane orders and `passeger` on train orders.
                QFilter planeUserFilter = new QFilter("sourcetravelerid", "=", RequestContext.get().getCurrUserId());
                QFilter trainUserFilter = new QFilter("passeger", "=", RequestContext.get().getCurrUserId());

                String resultStr = ResManager.loadKDString("根据%1$s从%2$s到%3$s的行程记录，智能匹配交通工具为%4$s。", "CosmicForecastVehicleAction_5", "fi-er-business", new Object[0]);
                String historySource = ResManager.loadKDString("本人历史", "CosmicForecastVehicleAction_6", "fi-er-business", new Object[0]);

                DynamicObjectCollection planeBills = QueryServiceHelper.query("er_planebill", "id", new QFilter[]{planeUserFilter, planeCityFilter, planeStatusFilter});
                DynamicObjectCollection trainBills = QueryServiceHelper.query("er_trainbill", "id", new QFilter[]{trainUserFilter, trainCityFilter, trainStatusFilter});
                // Fallback order: the user's own history first, then the same company, then the
                // whole group. Each wider tier runs only when both plane and train results of the
                // narrower tier are empty. The text in `historySource` records which tier produced
                // the match.
                if ((planeBills == null || planeBills.isEmpty()) && (trainBills == null || trainBills.isEmpty())) {
                    historySource = ResManager.loadKDString("同公司用户历史", "CosmicForecastVehicleAction_7", "fi-er-business", new Object[0]);
                    // The company tier matches the primary key of the company on the bill being
                    // predicted.
                    QFilter companyFilter = new QFilter("company", "=", ErCommonUtils.getPk(tripReqBill.getDynamicObject("company")));
                    planeBills = QueryServiceHelper.query("er_planebill", "id", new QFilter[]{companyFilter, timeFilter, planeCityFilter, planeStatusFilter});
                    trainBills = QueryServiceHelper.query("er_trainbill", "id", new QFilter[]{companyFilter, timeFilter, trainCityFilter, trainStatusFilter});
                }
                if ((planeBills == null || planeBills.isEmpty()) && (trainBills == null || trainBills.isEmpty())) {
                    historySource = ResManager.loadKDString("同集团用户历史", "CosmicForecastVehicleAction_8", "fi-er-business", new Object[0]);
                    //不限制旅客 不限制公司
                    planeBills = QueryServiceHelper.query("er_planebill", "id", new QFilter[]{timeFilter, planeCityFilter, planeStatusFilter});
                    trainBills = QueryServiceHelper.query("er_trainbill", "id", new QFilter[]{timeFilter, trainCityFilter, trainStatusFilter});
                }

                // When all three tiers find nothing, the segment keeps the default vehicle and the
                // summary says the route cannot be recommended.
                if ((planeBills == null || planeBills.isEmpty()) && (trainBills == null || trainBills.isEmpty())) {
                    String tripDs = String.format(ResManager.loadKDString("从%1$s到%2$s的行程无法有效推荐。", "CosmicForecastVehicleAction_9", "fi-er-business", new Object[0]), fromName, toName);
                    if (StringUtils.isNotBlank(returnParams.get("resultStr"))) {
                        returnParams.put("resultStr", returnParams.get("resultStr") + "\n" + tripDs);
                    } else {
                        returnParams.put("resultStr", tripDs);
                    }
                    entry.set("vehicles", vehicles);
                } else {

                    String vehicleStr;
                    // Plane is chosen only when it has strictly more orders than train. For
                    // example, 4 plane and 3 train orders give plane, while 3 and 3 give train
                    // ("2"). Choosing plane leaves `vehicles` at the default value.
                    if (planeBills != null && !planeBills.isEmpty()) {
                        if (trainBills != null && !trainBills.isEmpty()) {
                            if (planeBills.size() > trainBills.size()) {
                                vehicleStr = PLANE;
                            } else {
                                vehicles = "2";
                                vehicleStr = TRAIN;
                            }
                        } else {
                            vehicleStr = PLANE;
                        }
                    } else {
                        vehicles = "2";
                        vehicleStr = TRAIN;
                    }

                    entry.set("vehicles", vehicles);
                    // The sentence is filled in the order tier text, from, to, vehicle, using the
                    // trimmed city names.
                    String tripDs = String.format(resultStr, historySource, fromName, toName, vehicleStr);
                    if (StringUtils.isNotBlank(returnParams.get("resultStr"))) {
                        returnParams.put("resultStr", returnParams.get("resultStr") + "\n" + tripDs);
                    } else {
                        returnParams.put("resultStr", tripDs);
                    }
                }
            }

            // The bill is saved once, after every segment has been set. This includes segments
            // that only received the default.
            SaveServiceHelper.save(new DynamicObject[]{tripReqBill});
            logger.info("ForecastVehicle耗时：{}", System.currentTimeMillis() - start);
        }

        return returnParams;
    }
}
