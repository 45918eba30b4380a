/*
 * Works out vehicle seat-class travel standards for the travelers of an expense bill and applies
 * them to the bill's data model. Seat names come either from a trip-standard service lookup per
 * traveler, or from maps built ahead of time: queryTripStandarSpecialUser feeds
 * getTripStandardOfSpecialUser, getReimburseLevelByUserId feeds getReimbureseLevelOfAllTraveler,
 * and all four results feed getStandardVehicleCabin. The collected names are written to a trip
 * detail row by setVhcStdSeatText and checked against that row's seat grades by setOverVhcStd.
 * setExpenseSeatGrade and refreshSeatGradeByTripExpItemChange fill those seat grades from linked
 * invoices. The remaining methods compute subsidy days, map order numbers to seats, and test
 * amounts against standards per day and per traveler.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.seatstd.TripVhcStdChangeUtils;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripReimEntryValidateItem;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.type.SubsidiesDayParamEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * Every member is static, and the class keeps no state beyond the logger and constants.
 */
public class TripVehicleStandardUtils {

    private static Log logger = LogFactory.getLog(TripVehicleStandardUtils.class);

    // 差旅人取不到报销层级时使用的默认键
    private static final Long deafault = 9_111_111_111_111_119L;

    /**
     * Form id of vehicle standards, queried by getTripStandardOfSpecialUser and
     * getReimbureseLevelOfAllTraveler; the base-data filter call passes the same id as a literal.
     */
    private static final String VEHICLE_FORM = "er_tripstandard_vehicle";
    // 交通单据
    private static final String[] VEHIC_ATTRIBUTE = new String[]{"2", "4", "7"};

    /**
     * 传的是一群差旅人id 然后就会求差旅标准的仓位 并且返回差旅人的差旅标准
     *
     * @return 返回的是差旅人差旅标准集合里面的标准
     * @Deprecated 已弃用，建议提单处理
     */
    @Deprecated
    public static List<String> getTripVhcStd(List<Object> allTravlerId, String attribute, Long companyId) {
        // Results are gathered in a set, so a seat shared by several travelers is returned once,
        // and the order of the returned list follows the set rather than the travelers.
        Set<String> cacheList = Sets.newHashSet();
        // The converted value is what the lookup receives as the vehicle type.
        String vehicleType = TripVhcStdChangeUtils.attrib2Type(attribute);
        // An attribute the converter cannot map gives null; then no lookup runs and an empty list
        // is returned.
        if (vehicleType == null)
            return Lists.newArrayList();
        for (Object travelerId : allTravlerId) {
            // Each id is cast to Long, so the list must hold Long values. A fresh service object
            // is built per traveler, and no proxy or extension context is applied, unlike the
            // longer overload.
            DynamicObject dObjVhcStd = new ErTripStdServiceImp().getVehicleStdByUserIdAndVehicleType((Long) travelerId, vehicleType, companyId);
            if (dObjVhcStd != null) {
                // Only seat rows whose seat and Chinese (zh_CN) name are both present contribute;
                // names in other locales are not used.
                List<String> vhcStd = dObjVhcStd.getDynamicObjectCollection("entry").stream().filter(
                    o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null && o.getLocaleString("seat.name").getLocaleValue_zh_CN() != null
                ).map(x -> x.getLocaleString("seat.name").getLocaleValue_zh_CN()).collect(Collectors.toList());
                cacheList.addAll(vhcStd);
            }
        }

        logger.info("出差人id：" + allTravlerId + ",公司：" + companyId + "的交通标准为：" + JSONObject.toJSONString(cacheList));
        return Lists.newArrayList(cacheList);
    }

    /**
     * 传的是一群差旅人id 然后就会求差旅标准的仓位 并且返回差旅人的差旅标准
     *
     * @return 返回的是差旅人差旅标准集合里面的标准
     * @Deprecated 已弃用，建议提单处理
     */
    @Deprecated
    public static List<String> getTripVhcStd(List<Object> allTravlerId, String attribute, Long companyId, IPageCache pageCache) {
        // Delegates with no plugin, so the proxy gets a null data entity, and with no extMap.
        return getTripVhcStd(allTravlerId, attribute, companyId, pageCache, null);
    }

    /**
     * 传的是一群差旅人id 然后就会求差旅标准的仓位 并且返回差旅人的差旅标准
     *
     * @return 返回的是差旅人差旅标准集合里面的标准
     * @Deprecated 已弃用，建议提单处理
     */
    @Deprecated
    public static List<String> getTripVhcStd(List<Object> allTravlerId, String attribute, Long companyId, IPageCache pageCache, AbstractFormPlugin plugin) {
        // Delegates with no extMap, so no per-traveler result is reported back.
        return getTripVhcStd(allTravlerId, attribute, companyId, pageCache, plugin, null);
    }

    /**
     * 传的是一群差旅人id 然后就会求差旅标准的仓位 并且返回差旅人的差旅标准
     *
     * @return 返回的是差旅人差旅标准集合里面的标准
     * @Deprecated 已弃用，建议提单处理
     */
    @Deprecated
    public static List<String> getTripVhcStd(List<Object> allTravlerId, String attribute, Long companyId, IPageCache pageCache, AbstractFormPlugin plugin, Map<String, Object> extMap) {
        // Delegates with no pre-calculation context, so nothing is put in the thread cache.
        return getTripVhcStd(allTravlerId, attribute, companyId, pageCache, plugin, extMap, null);
    }

    /**
     * 传的是一群差旅人id 然后就会求差旅标准的仓位 并且返回差旅人的差旅标准
     *
     * @return 返回的是差旅人差旅标准集合里面的标准
     * @Deprecated 已弃用，建议提单处理
     */
    @Deprecated
    public static List<String> getTripVhcStd(List<Object> allTravlerId, String attribute, Long companyId, IPageCache pageCache, AbstractFormPlugin plugin, Map<String, Object> extMap, StdPreCalContext stdPreCalContext) {
        // Same merge as the shortest overload, but the lookup goes through the proxy, and each
        // traveler's own result is also reported through extMap.
        Set<String> cacheList = Sets.newHashSet();
        String vehicleType = TripVhcStdChangeUtils.attrib2Type(attribute);
        if (vehicleType == null)
            return Lists.newArrayList();
        for (Object travelerId : allTravlerId) {
            List<String> vhcStd = null;
            // The proxy is built per traveler from the plugin's current data entity (null without
            // a plugin) and extMap; getInstance returns the service actually called.
            IErTripStdService instance = new ErTripStdServiceProxy(new ErTripStdServiceImp(),
                plugin == null ? null : plugin.getView().getModel().getDataEntity(), extMap).getInstance();
            // The context is placed in the thread cache before the lookup, so it is present while
            // the lookup runs. With a null context nothing is put, and whatever the thread cache
            // already holds stays.
            if (stdPreCalContext != null) {
                ThreadCache.put("stdPreCalContext", stdPreCalContext);
            }
            DynamicObject dObjVhcStd = instance.getVehicleStdByUserIdAndVehicleType((Long) travelerId, vehicleType, companyId);
            if (dObjVhcStd != null) {
                vhcStd = dObjVhcStd.getDynamicObjectCollection("entry").stream().filter(
                    o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null && o.getLocaleString("seat.name").getLocaleValue_zh_CN() != null
                ).map(x -> x.getLocaleString("seat.name").getLocaleValue_zh_CN()).collect(Collectors.toList());
            }
            // vhcStd stays null when no standard is found, so such travelers get no extMap entry;
            // a found standard with no usable seats still yields an empty-list entry.
            if (vhcStd != null) {
                if (extMap != null) {
                    // Keys are the traveler id as text, e.g. 1001L becomes "1001", mapped to that
                    // traveler's own seat names before they are merged.
                    extMap.put(String.valueOf(travelerId), vhcStd);
                }
                cacheList.addAll(vhcStd);
            }
        }

        logger.info("出差人id：" + allTravlerId + ",公司：" + companyId + "的交通标准为：" + JSONObject.toJSONString(cacheList));
        return Lists.newArrayList(cacheList);
    }

    /**
     * 传的是一群差旅人id 然后就会求差旅标准的仓位 并且返回差旅人的差旅标准
     *
     * @return 返回的是差旅人差旅标准集合里面的标准
     */
    public static List<DynamicObject> getTripVhcStdNew(List<Object> allTravlerId, String attribute, Long companyId, IPageCache pageCache, AbstractFormPlugin plugin, Map<String, Object> extMap, StdPreCalContext stdPreCalContext) {
        // Same flow as the name-based overload, but it returns the seat objects themselves,
        // collected into a set.
        Set<DynamicObject> cacheList = Sets.newHashSet();
        String vehicleType = TripVhcStdChangeUtils.attrib2Type(attribute);
        if (vehicleType == null)
            return Lists.newArrayList();
        for (Object travelerId : allTravlerId) {
            List<DynamicObject> vhcStd = null;
            IErTripStdService instance = new ErTripStdServiceProxy(new ErTripStdServiceImp(),
                plugin == null ? null : plugin.getView().getModel().getDataEntity(), extMap).getInstance();
            if (stdPreCalContext != null) {
                ThreadCache.put("stdPreCalContext", stdPreCalContext);
            }
            DynamicObject dObjVhcStd = instance.getVehicleStdByUserIdAndVehicleType((Long) travelerId, vehicleType, companyId);
            if (dObjVhcStd != null) {
                // Unlike the name-based variant, only a null seat is filtered out; the seat's name
                // is not checked here.
                vhcStd = dObjVhcStd.getDynamicObjectCollection("entry").stream().filter(o -> o != null && o.get("seat") != null).map(x -> x.getDynamicObject("seat")).collect(Collectors.toList());
            }
            if (vhcStd != null) {
                if (extMap != null) {
                    // extMap still receives names, read with getString("name"), so callers of
                    // either variant find the same value shape in extMap.
                    List<String> names = vhcStd.stream().map(obj -> obj.getString("name")).collect(Collectors.toList());
                    extMap.put(String.valueOf(travelerId), names);
                }
                cacheList.addAll(vhcStd);
            }
        }
        // Names are mapped only for the log line; the returned list keeps the seat objects.
        logger.info("出差人id：" + allTravlerId + ",公司：" + companyId + "的交通标准为：" + JSONObject.toJSONString(cacheList.stream().map(v -> v.getString("name")).collect(Collectors.toList())));
        return Lists.newArrayList(cacheList);
    }

    /**
     * 传的是一群差旅人id 然后就会求差旅标准的仓位 并且返回差旅人的差旅标准 标准从已处理的差旅要素中获取
     *
     * @param tripEntryTravelers       所有差旅人
     * @param specialUserMap           特殊人员和特殊标准的关系
     * @param specialUserOfStandardMap 特殊人员的差旅标准数据
     * @param userReimburseLevelMap    差旅人报销层级关系
     * @param rmbsLevelAndVehileMap    报销层级相关配置的交通标准
     * @return 返回的是差旅人差旅标准集合里面的仓位标准
     */
    public static List<String> getStandardVehicleCabin(List<Object> tripEntryTravelers, Map<Long, List<Long>> specialUserMap, Map<Long, DynamicObject> specialUserOfStandardMap, Map<Long, DynamicObject> userReimburseLevelMap, Map<Long, List<DynamicObject>> rmbsLevelAndVehileMap,
                                                       String tripItemAttribute, Long companyId) {
        // The four maps are expected from queryTripStandarSpecialUser,
        // getTripStandardOfSpecialUser, getReimburseLevelByUserId and
        // getReimbureseLevelOfAllTraveler; no service call is made here.
        Set<String> cacheList = Sets.newHashSet();
        String vehicleType = TripVhcStdChangeUtils.attrib2Type(tripItemAttribute);
        if (vehicleType == null)
            return Lists.newArrayList();
        // 循环所有的差旅人
        for (Object travelerId : tripEntryTravelers) {
            // Traveler ids are cast to Long for the lookup; a traveler missing from specialUserMap
            // gets null and goes straight to the reimbursement-level path.
            List<Long> specialTripStandardList = specialUserMap.get((Long) travelerId);
            boolean specialExist = false;
            // 如果该差旅人有特殊标准
            if (specialTripStandardList != null && specialTripStandardList.size() >= 1) {
                for (Long standardId : specialTripStandardList) {
                    // A special standard id missing from the standard map, such as one filtered
                    // out by company, is skipped and the next id is tried.
                    DynamicObject tripstandardVehicle = specialUserOfStandardMap.get(standardId);
                    if (tripstandardVehicle != null) {
                        String standardtype = tripstandardVehicle.getString("standardtype");
                        // The special standard is compared with the converted vehicleType, as in
                        // the level path below.
                        if (vehicleType.equals(standardtype)) {
                            // Only the first special standard of a matching type is used for this
                            // traveler; break stops the search, and specialExist blocks the level
                            // path below.
                            cacheList.addAll(tripstandardVehicle.getDynamicObjectCollection("entry").stream().filter(
                                    o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null && o.getLocaleString("seat.name").getLocaleValue_zh_CN() != null
                            ).map(x -> x.getLocaleString("seat.name").getLocaleValue_zh_CN()).collect(Collectors.toList()));
                            specialExist = true;
                            break;
                        }
                    }
                }
            }
            // Example: traveler A has special standards [s1, s2], where s1 is of another type and
            // s2 matches, so s2's seats are added and A's level is never consulted. Traveler B has
            // no special standard, so B's level standards are used.
            if (!specialExist) {
                DynamicObject reimburseLevel = userReimburseLevelMap.get((Long) travelerId);
                if (reimburseLevel == null) {
                    // A traveler with no level entry, or with a null one, falls back to the entry
                    // stored under the default key, if the caller put one there.
                    reimburseLevel = userReimburseLevelMap.get(deafault);
                }
                if (reimburseLevel != null) {
                    Long reimLevelId = (Long) reimburseLevel.getPkValue();
                    // The map is keyed by level primary key, matching
                    // getReimbureseLevelOfAllTraveler, which files each standard under every level
                    // it lists.
                    List<DynamicObject> vehileList = rmbsLevelAndVehileMap.get(reimLevelId);
                    if (vehileList != null && vehileList.size() > 0) {
                        // Unlike the special path, every matching standard of the level
                        // contributes, not just the first.
                        for (DynamicObject vehileObj : vehileList) {

                            String standardtype = vehileObj.getString("standardtype");
                            if (standardtype.equals(vehicleType)) {
                                List<String> vhcStd = vehileObj.getDynamicObjectCollection("entry").stream().filter(
                                        o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null && o.getLocaleString("seat.name").getLocaleValue_zh_CN() != null
                                ).map(x -> x.getLocaleString("seat.name").getLocaleValue_zh_CN()).collect(Collectors.toList());
                                cacheList.addAll(vhcStd);
                            }
                        }
                    }
                }
            }

        }
        // The result is the union over all travelers with duplicates removed; an empty list means
        // no matching standard with named seats was found.
        return Lists.newArrayList(cacheList);
    }

    /**
     * 获取行程明细下发票有效的仓位信息，并赋值到费用明细
     *
     * @param model
     * @param tripItemEntryId
     * @param tripIndex
     * @param expenseItemIndex
     * @param attribute
     */
    @SdkDeprecated
    public static void setExpenseSeatGrade(IDataModel model, long tripItemEntryId, int tripIndex, int expenseItemIndex, String attribute) {
        // Seat grades come from invoices linked to the detail row whose primary key is
        // tripItemEntryId; the two branches differ only in where that link is stored.
        DynamicObject dataEntity = model.getDataEntity(true);

        Set<String> invoiceList = new HashSet<>(2);
        // 差旅报销关系分开处理， 融合版取明细报销单开票关系
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
            // In the card-grid bill, each relation row pairs an expense entry id with an invoice
            // entry id. The invoice ids linked to this detail row are collected first, then
            // invoices with a non-blank seat grade are kept.
            DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
            Set<Long> invoiceEntryIds = invoiceAndExpenseEntrys.stream()
                    .filter(entry -> Objects.equals(entry.getLong("expenseentryid"), tripItemEntryId))
                    .map(entry -> entry.getLong("invoiceentryid"))
                    .collect(Collectors.toSet());
            // Matching tests each invoice's primary key against a Set of Long, so contains
            // succeeds only when that key is a Long equal to a collected id.
            invoiceList = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                    .filter(invoiceEntry -> invoiceEntryIds.contains(invoiceEntry.getPkValue()))
                    .filter(invoiceEntry -> StringUtils.isNotBlank(invoiceEntry.getString("seatgrade")))
                    .map(invoiceEntry -> invoiceEntry.getString("seatgrade"))
                    .collect(Collectors.toSet());
        } else {
            // 取行程费用明细下的费用抬头
            Set<Long> invoiceHeadIds = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                    .filter(invoiceItemEntry -> Objects.equals(tripItemEntryId, invoiceItemEntry.getLong("itementryid")))
                    .map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceheadentryid"))
                    .collect(Collectors.toSet());
            // 根据费用抬头下的票据获取票据中的仓位信息
            invoiceList = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                    .filter(invoiceEntry -> invoiceHeadIds.contains(invoiceEntry.getPkValue()))
                    .filter(invoiceEntry -> StringUtils.isNotBlank(invoiceEntry.getString("seatgrade")))
                    .map(invoiceEntry -> invoiceEntry.getString("seatgrade"))
                    .collect(Collectors.toSet());
        }
        // When no linked invoice has a seat grade, the field is left as it is; only a non-empty
        // set leads to a write.
        if (!invoiceList.isEmpty()) {
            // 根据路程申请属性获取表级别仓位，并赋值
            DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attribute, invoiceList);
            // The lookup turns seat text into seat records for the given attribute; when none
            // match, the field is cleared rather than kept.
            if (seatGradeArr != null && seatGradeArr.length > 0) {
                // 公共赋值属性在交通的情况下，给的是数组，而不是一条数据
                Object[] seats = Arrays.stream(seatGradeArr).map(seat -> seat.get("id")).toArray();
                // The row arguments go current detail row first, then the parent trip row.
                model.setValue("mulseatgrade", seats, expenseItemIndex, tripIndex);
            } else {
                model.setValue("mulseatgrade", null, expenseItemIndex, tripIndex);
            }
        }
    }

    /**
     * 标准字段赋值
     *
     * @param model
     * @param vhcStd
     * @param tripItemIndex
     * @param tripIndex
     */
    public static void setVhcStdSeatText(IDataModel model, List<String> vhcStd, int tripItemIndex, int tripIndex) {
        // StringUtils.join returns null for a null list and an empty string for an empty one, and
        // both count as blank. For example, [] gives the localized not-set text, while ["A","B"]
        // gives "A，B".
        String text = StringUtils.join(vhcStd, "，");
        if (StringUtils.isBlank(text)) {
            text = ResManager.loadKDString("未设置标准", "TripVehicleStandardUtils_0", "fi-er-business", new Object[0]);
        }
        // A leading space is prepended to the stored text on every call.
        model.setValue("textvehiclestandard", " " + text, tripItemIndex, tripIndex);
    }

    /**
     * @param model
     * @param tripVhcCtrLv
     * @param vhcStd        差旅标准的仓位
     * @param tripIndex
     * @param tripItemIndex
     * @return
     */
    public static boolean setOverVhcStd(IDataModel model, ControlMethodEnum tripVhcCtrLv, List<String> vhcStd, int tripIndex, int tripItemIndex, String attribute) {
        // tripIndex selects the trip row and tripItemIndex the detail row under it; both must be
        // in range for the collection get calls to succeed.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject tripEntry = dataEntity.getDynamicObjectCollection("tripentry").get(tripIndex);
        DynamicObject tripItemEntry = tripEntry.getDynamicObjectCollection("entryentity").get(tripItemIndex);
        boolean isOverStd = false;
        // 下发票属性超标
        // 获取费用明细仓位等级并映射成名称
        DynamicObjectCollection expItemSeatGrade = tripItemEntry.getDynamicObjectCollection("mulseatgrade");
        if (expItemSeatGrade != null && !expItemSeatGrade.isEmpty()) {
            List<String> seat = expItemSeatGrade.stream().map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList());
            if (seat != null && !seat.isEmpty()) {
                 // The row is over standard when the check reports that the standard seats do not
                 // cover every selected seat; attribute is passed through to that check.
                 isOverStd = !TripVhcStdChangeUtils.vhcStdContainAllSeatGrade(vhcStd, seat, attribute);
            } else {
                isOverStd = false;
            }
        } else {
            isOverStd = false;
        }
        // The flag is written on every call, so a row with no selected seats is reset to false.
        model.setValue("isovervhcstd", isOverStd, tripItemIndex, tripIndex);
        return isOverStd;
    }

    /**
     * @param allTravlerId           出行人
     * @param sourceBillType 来源单据类型标识
     * @return
     */
    public static Map<Long, List<Long>> queryTripStandarSpecialUser(List<Object> allTravlerId, String sourceBillType) {
        // Records are matched when any of their user entries is one of the travelers and their
        // source bill type equals the one given.
        String selectProperties = "id,tripstandard,sourcebilltype,billtype,entryentity.user";
        QFilter filter = new QFilter("entryentity.user", "in", allTravlerId);
        // 来源单据类型标识
        filter.and(new QFilter("sourcebilltype", "=", sourceBillType));
        DynamicObject[] includeEmployees = BusinessDataServiceHelper.load("er_include_employee", selectProperties, new QFilter[]{filter});
        // 特殊人员和特殊标准的关系
        Map<Long, List<Long>> userSpecialMap = new HashMap<>(10);
        if (includeEmployees != null && includeEmployees.length > 0) {
            for (DynamicObject record : includeEmployees) {
                DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
                Long tripStandardId = record.getLong("tripstandard");
                for (DynamicObject entry : entryentity) {
                    DynamicObject user = entry.getDynamicObject("user");
                    Long userId = (Long) user.getPkValue();
                    // A loaded record may also list users outside the traveler list, and those
                    // users are skipped. contains relies on Long equality, so the list must hold
                    // Long ids.
                    if (allTravlerId.contains(userId)) {
                        // Example: traveler 7 listed in records for standards 100 and 200 ends as
                        // 7 -> [100, 200]; a user listed twice in one record gets that standard
                        // twice.
                        List<Long> standardListTmp = userSpecialMap.get(userId);
                        if (standardListTmp != null) {
                            standardListTmp.add(tripStandardId);
                            userSpecialMap.put(userId, standardListTmp);
                        } else {
                            List<Long> tripStandardList = new ArrayList<>(2);
                            tripStandardList.add(tripStandardId);
                            userSpecialMap.put(userId, tripStandardList);
                        }
                    }
                }
            }
        }
        // Travelers with no special standard are absent from the map rather than mapped to an
        // empty list.
        return userSpecialMap;
    }

    /**
     * 获取了特殊标准中所有的差旅标准
     *
     * @param specialUserMap 特殊用户下的特殊标准
     * @param companyId      出差申请单的企业
     * @return
     */
    public static Map<Long, DynamicObject> getTripStandardOfSpecialUser(Map<Long, List<Long>> specialUserMap, Long companyId) {
        // Every standard id of every user is flattened into one list for a single query; repeated
        // ids only repeat inside the in-filter.
        Map<Long, DynamicObject> map = new HashMap<>(20);
        List<Long> allStandardList = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> specialEntry : specialUserMap.entrySet()) {
            List<Long> list = specialEntry.getValue();
            allStandardList.addAll(list);
        }
        if (allStandardList.size() > 0) {
            String selectProperties = "id,cabinstr,standardtype,createorg";
            QFilter standardIdFilter = new QFilter("id", "in", allStandardList);
            // Only standards whose company equals companyId are returned, so ids belonging to
            // other companies have no entry in the map.
            QFilter companyFilter = new QFilter("company", "=", companyId);
            DynamicObjectCollection tripStandardVehicles = QueryServiceHelper.query(VEHICLE_FORM, selectProperties, new QFilter[]{standardIdFilter, companyFilter});
            // Keyed by id; each value holds only the fields named in selectProperties.
            for (DynamicObject vehicles : tripStandardVehicles) {
                map.put((Long) vehicles.get("id"), vehicles);
            }
        }
        return map;
    }

    /**
     * 获取差旅人报销层级
     *
     * @param userList
     * @return
     * @deprecated 已弃用，请勿接入
     */
    @Deprecated
    public static Map<Long, DynamicObject> getReimburseLevelByUserId(List<Object> userList) {
        // Returns null, not an empty map, so callers must use the overload that takes a company.
        return null;
    }

    /**
     * 获取差旅人报销层级
     *
     * @param userList
     * @param companyId
     * @return
     */
    public static Map<Long, DynamicObject> getReimburseLevelByUserId(List<Object> userList, Long companyId) {
        // One service lookup is issued per user, with each id cast to Long.
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        Map<Long, DynamicObject> reimburselevelMap = Maps.newHashMapWithExpectedSize(userList.size());
        for (Object userId : userList) {
            DynamicObject reimburseLevel = tripStdService.getReimburseLevelByUserId((Long) userId, companyId);
            // A null level is still put, so every user has a key while get may return null;
            // getStandardVehicleCabin handles a null the same way as a missing user.
            reimburselevelMap.put((Long) userId, reimburseLevel);
        }
        return reimburselevelMap;
    }

    /**
     * 获取了报销层级下所有的差旅标准
     *
     * @param userReimburseLevelMap 差旅人和差旅标准
     * @param companyId             出差申请单的企业
     * @return
     */
    public static Map<Long, List<DynamicObject>> getReimbureseLevelOfAllTraveler(Map<Long, DynamicObject> userReimburseLevelMap, Long companyId) {
        // Builds a map from level id to vehicle standards, limited to the companies whose
        // standards apply to the travelers.
        Map<Long, List<DynamicObject>> map = new HashMap<>(20);
        List<Long> reimburseLevelList = new ArrayList<>(10);
        // 获取差旅标准主数据企业
        Set<Long> companySet = new HashSet<>(userReimburseLevelMap.size());
        for (Map.Entry<Long, DynamicObject> reimburseLevelEntry : userReimburseLevelMap.entrySet()) {
            DynamicObject reimburseLevel = reimburseLevelEntry.getValue();
            // Null levels are skipped; a level shared by several users is added once per user,
            // which only repeats values in the in-filter.
            if (reimburseLevel != null) {
                reimburseLevelList.add((Long) reimburseLevel.getPkValue());
            }

            // 获取差旅标准主数据企业
            Long userId = reimburseLevelEntry.getKey();
            // The default key is not a user id, so it is left out of the company lookup, although
            // its level, if present, was still collected above.
            if (!deafault.equals(userId)) {
                Long userMainCompanyId = ErTripStdServiceImp.getUserTripStdMainOrgByCompany(userId, companyId);
                // When no trip-standard main organisation is found for the user, the bill's
                // company is used instead.
                if (userMainCompanyId == null) {
                    userMainCompanyId = companyId;
                }
                companySet.add(userMainCompanyId);
            }
        }


        if (!reimburseLevelList.isEmpty()) {
            QFilter baseDataFilter = null;
            // The base-data filters of all companies are combined with OR. A null filter from a
            // company is ignored, and the first non-null one starts the chain.
            for (Long userMainCompanyId : companySet) {
                QFilter companyBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", userMainCompanyId);
                if (baseDataFilter != null && companyBaseDataFilter != null) {
                    baseDataFilter = baseDataFilter.or(companyBaseDataFilter);
                }
                if (baseDataFilter == null) {
                    baseDataFilter = companyBaseDataFilter;
                }
            }
            String selectProperties = "id,cabinstr,standardtype,createorg,reimburselevel";
            QFilter filter = new QFilter("reimburselevel.fbasedataid_id", "in", reimburseLevelList);
            // With a company filter, only enabled standards visible to those companies are kept;
            // otherwise the query falls back to enabled standards whose use organisation is the
            // bill's company.
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
                filter.and(new QFilter("enable", "=", "1"));
            } else {
                // 当没有差旅标准经理配置时 兼容之前的标准
                filter.and(QFilter.of("useorg =? and enable =? ", companyId, "1"));
            }

            // One query serves all levels, and each returned standard carries its multi-valued
            // level field.
            DynamicObjectCollection vehicleStandard = QueryServiceHelper.query(VEHICLE_FORM, selectProperties, new QFilter[]{filter});

            for (DynamicObject vehicles : vehicleStandard) {

                DynamicObjectCollection reimburselevelColl = vehicles.getDynamicObjectCollection("reimburselevel");
                // A standard linked to several levels is added under each of them, including
                // levels no traveler holds; for example, standard S with levels L1 and L2 appears
                // in both lists.
                for (DynamicObject level : reimburselevelColl) {
                    Long levelId = level.getLong("fbasedataid_id");
                    List<DynamicObject> vehiclesList = map.get(levelId);
                    if (vehiclesList != null) {
                        vehiclesList.add(vehicles);
                        map.put(levelId, vehiclesList);
                    } else {
                        List<DynamicObject> objectList = new ArrayList<>(2);
                        objectList.add(vehicles);
                        map.put(levelId, objectList);
                    }
                }
            }
        }
        // Levels with no standard are absent from the map.
        return map;
    }


    /**
     * 计算补贴天数
     *
     * @param dayCount
     * @param companyId
     * @param subsidiesDayControl
     * @return
     */
    public static BigDecimal calDaycount(Object dayCount, Long companyId, int subsidiesDayControl) {
        // Returns zero when either argument is null, and companyId is only checked for null.
        // dayCount must print as an integer, or parseInt throws; for example, "2.5" is rejected.
        if (dayCount != null && companyId != null) {
            BigDecimal calDayCount = new BigDecimal(Integer.parseInt(dayCount.toString()));
            BigDecimal tripDays = BigDecimal.ZERO;
            // 补贴天数管控
            // 正常管控
            if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()) {
                tripDays = calDayCount;
            }
            // 加1管控
            else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
                tripDays = calDayCount.add(BigDecimal.ONE);
            } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
                tripDays = calDayCount.add(BigDecimal.valueOf(0.5));
            }
            return tripDays;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 获取订单关联的费用明细仓位
     *
     * @param tripEntrys
     * @return
     */
    public static Map<String, String> getOrderMapInfo(DynamicObjectCollection tripEntrys) {
        // Collects plane and train order numbers from the detail rows of every trip, then runs at
        // most one query per order type.
        List<String> planeOrderNumList = new ArrayList<>(10);
        List<String> trainOrderNumList = new ArrayList<>(10);
        Map<String, String> orderNumSeatMap = new HashMap<>(10);
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntrys.size(); tripEntryIndex++) {

            DynamicObject tripEntry = tripEntrys.get(tripEntryIndex);
            if (tripEntry != null) {
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                int entryCount = entrys.getRowCount();
                for (int i = 0; i < entryCount; i++) {
                    DynamicObject entry = entrys.get(i);
                    String ordernum = entry.getString("ordernum");
                    String orderformid = entry.getString("orderformid");
                    DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                    // Rows are skipped when they have no expense item, when the attribute is "5"
                    // or "1", or when the order number or order form id is blank; order forms
                    // other than these two are ignored.
                    if (expenseItem != null) {
                        String attribute = expenseItem.getString("attribute");
                        if (StringUtils.equals(attribute, "5")) {
                            continue;
                        }
                        if (StringUtils.equals(attribute, "1")) {
                            continue;
                        }
                        if (!StringUtils.isBlank(ordernum) && !StringUtils.isBlank(orderformid)) {
                            if (StringUtils.equals("er_planebill", orderformid)) {
                                planeOrderNumList.add(ordernum);
                            } else if (StringUtils.equals("er_trainbill", orderformid)) {
                                trainOrderNumList.add(ordernum);
                            }
                        }
                    }
                }
            }
        }
        if (!planeOrderNumList.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("ordernum", "in", planeOrderNumList)};
            DynamicObjectCollection planeOrder = QueryServiceHelper.query("er_planebill", "ordernum,cabinclass", filters);
            for (DynamicObject plane : planeOrder) {
                // Keys join form id and order number with no separator, e.g. order "A1" of the
                // plane form becomes "er_planebillA1"; the differing prefixes keep plane and train
                // keys apart.
                String key = "er_planebill" + plane.getString("ordernum");
                // Plane keys map to the cabin class and train keys to the train seat; a repeated
                // order number keeps the last row read.
                orderNumSeatMap.put(key, plane.getString("cabinclass"));
            }
        }
        if (!trainOrderNumList.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("ordernum", "in", trainOrderNumList)};
            DynamicObjectCollection trainOrder = QueryServiceHelper.query("er_trainbill", "ordernum,trainseat", filters);
            for (DynamicObject train : trainOrder) {
                String key = "er_trainbill" + train.getString("ordernum");
                orderNumSeatMap.put(key, train.getString("trainseat"));
            }
        }

        // Orders that the query does not find get no key in the map.
        return orderNumSeatMap;
    }

    /**
     * 判断予以受控项的金额是否超标
     *
     * @param travelerIds        所有出差人
     * @param validateItem       该费用明细的数据
     * @param tripStdCtrlType    管控方式
     * @param tripEntry          费用明细所属行程
     * @param subsidiesDay       补贴是否加天数标准
     * @param sumCheck           城际交通费是否按天管控
     * @return 是否超标
     */
    public static boolean checkTripStandardGroupedAmountIsOver(List<Long> travelerIds, TripReimEntryValidateItem validateItem, String tripStdCtrlType, DynamicObject tripEntry,
                                                               String subsidiesDay, String sumCheck) {
        // Example: add-one subsidy control with a trip ending two whole days after it starts gives
        // 2 + 1 = 3 days.
        boolean isOver = false;
        // getTripDays parses subsidiesDay as an integer, so it must be numeric; the float converts
        // exactly for whole and half values.
        BigDecimal tripDays = new BigDecimal(getTripDays(tripEntry, subsidiesDay));
        BigDecimal reimburseAmount = validateItem.getReimAmount();
        // 对应的费用明细最新标准，前端计算（有最高和最低）
        BigDecimal stdAmount = validateItem.getStdAmount();
        DynamicObject tripExpenseItem = validateItem.getTripExpenseItem();
        // The expense item's attribute picks the check, and any attribute other than "1" or "5"
        // returns false.
        String expenseAttribute = tripExpenseItem.getString("attribute");
        // For attribute "5" with sumCheck "yes", the day count is replaced by the raw date
        // difference, without the add-one or add-half adjustment.
        if (StringUtils.equals(expenseAttribute, "5") && StringUtils.equals("yes", sumCheck)) {
            Date endDate = tripEntry.getDate("enddate");
            Date startdate = tripEntry.getDate("startdate");
            tripDays = new BigDecimal(differentDaysByMillisecond(startdate, endDate));
        }
        // 补贴加天数，直接按照天数*金额做管控
        if (StringUtils.equals(expenseAttribute, "1")
                || StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "sum")) {
            BigDecimal totalAmount = stdAmount.multiply(tripDays);
            isOver = reimburseAmount.compareTo(totalAmount) > 0;
        }
        // 交通费，取最大标准*天数*出行人
        else {
            // Attribute "5" with control type "max" also multiplies by the number of travelers,
            // e.g. 300 × 3 × 2 = 1800; other control types leave the result false.
            if (StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "max")) {
                BigDecimal totalAmount = stdAmount.multiply(tripDays.multiply(new BigDecimal(travelerIds.size())));
                isOver = reimburseAmount.compareTo(totalAmount) > 0;
            }
        }
        return isOver;
    }

    /**
     * 该行程结束日期与开始日期相差的天数
     *
     * @param date1
     * @param date2
     * @return
     */
    private static String differentDaysByMillisecond(Date date1, Date date2) {
        // Integer division drops any partial day, so 36 hours gives 1, and an end 36 hours before
        // the start gives -1; the times are not moved to midnight first.
        int days = (int) ((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24));
        return Integer.toString(days);
    }

    /**
     * 计算天数
     *
     * @param tripEntry
     * @param subsidiesDayCtl
     * @return
     */
    private static float getTripDays(DynamicObject tripEntry, String subsidiesDayCtl) {
        // The control text is parsed and compared with the enum values; a value matching none of
        // them yields 0 days.
        float tripDays = 0.00f;
        int subsidiesDayControl = Integer.parseInt(subsidiesDayCtl);
        Date endDate = tripEntry.getDate("enddate");
        Date startdate = tripEntry.getDate("startdate");
        if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()) {
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate));
        }
        // 加1管控
        else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
            // For example, a 2-day difference gives 3 with add-one and 2.5 with add-half.
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate)) + 1;
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate)) + 0.5f;
        }
        return tripDays;
    }

    /**
     * 行程费用明细变更属性时触发仓位信息查询
     * @param model
     * @param oldValue
     * @param newValue
     * @param parentIndex
     * @param curIndex
     */
    public static void refreshSeatGradeByTripExpItemChange(IDataModel model, Object oldValue, Object newValue, int parentIndex, int curIndex) {
        // oldValue and newValue are the expense item before and after the change, and both are
        // cast to DynamicObject.
        String attribute = "attribute";
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject deatailEntry = dataEntity.getDynamicObjectCollection("tripentry").get(parentIndex)
                .getDynamicObjectCollection("entryentity").get(curIndex);
        DynamicObjectCollection detailSeatGrade = deatailEntry.getDynamicObjectCollection("mulseatgrade");

        // Existing seat grades are cleared when either value is null or the attribute changes;
        // when the attribute stays the same, the seats are kept.
        if ((newValue == null || oldValue == null
                || !((DynamicObject) oldValue).getString(attribute).equals(((DynamicObject) newValue).getString(attribute)))
                && detailSeatGrade != null && detailSeatGrade.size() > 0) {
            model.setValue("mulseatgrade", null, curIndex, parentIndex);
        }
        // 根据仓位自动赋值仓位信息
        if (newValue != null) {
            DynamicObject tripItem = (DynamicObject) newValue;
            String attributeVal = tripItem.getString(attribute);
            // 默认取费用明细属性， 取费用明细下仓位中最高的一级
            DynamicObjectCollection expItemSeatGrade = deatailEntry.getDynamicObjectCollection("mulseatgrade");
            // The collection is read again after the possible clear; when seats are still present,
            // they are kept and nothing is refilled.
            if(!expItemSeatGrade.isEmpty()){
                return;
            }

            // Only attributes in the vehicle list trigger a refill, and only for rows whose
            // itemfrom is "1" or "3"; the row's primary key links it to its invoices.
            if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attributeVal)) {
                String itemFrom = deatailEntry.getString("itemfrom");
                if (org.apache.commons.lang3.StringUtils.equals("1", itemFrom) || org.apache.commons.lang3.StringUtils.equals("3", itemFrom)) {
                    // parentIndex is passed as the trip index and curIndex as the detail index, in
                    // the order setExpenseSeatGrade expects.
                    setExpenseSeatGrade(model, (Long) deatailEntry.getPkValue(), parentIndex, curIndex, attributeVal);
                }
            }
        }
    }
}
