/*
 * Resolves a user's travel standards for a company: the reimbursement level, the vehicle standard
 * with its allowed cabins, and the accommodation or allowance standards. Each lookup first picks
 * the organization that owns the standards, driven by the "tripstdorgtype" parameter. It then
 * checks the exception-employee records for that standard type, and falls back to standards
 * matched through the user's reimbursement level. Many results are memoized per key in
 * ActionLocalCache under class-name-prefixed region keys. An optional StdPreCalContext, passed in
 * or read from ThreadCache under "stdPreCalContext", replaces database lookups with precomputed
 * maps. Accommodation entries are flattened into TripStandardDetail objects, which the amount
 * methods scan for the first entry matching expense item, currency and city or trip area.
 */
package kd.fi.er.business.tripstd.service.imp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.model.TripStandardModel;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 差旅标准接口
 */
public class ErTripStdServiceImp implements IErTripStdService {

    private static final Log log = LogFactory.getLog(ErTripStdServiceImp.class);


    /**
     * Cache region for the set of companies that a user's post departments belong to, keyed by
     * user id and filled by takeOfficeImCompany.
     */
    public static final String USER_COMPANYS = ErTripStdServiceImp.class.getName() + ".USER_COMPANYS";

    /**
     * Cache region mapping a department id to its company id, used only when no precomputed
     * context is supplied.
     */
    public static final String ORG_COMPANY = ErTripStdServiceImp.class.getName() + ".ORG_COMPANY";

    /**
     * Cache region shared by the city and country trip-area lookups; the country lookup prefixes
     * its key with "countryId" so the two kinds of entry cannot collide.
     */
    public static final String CITY_TRIP_AREA = ErTripStdServiceImp.class.getName() + ".CITY_TRIP_AREA";
    /**
     * Cache region holding two kinds of vehicle entry: single exception standards keyed from the
     * user id, and arrays of level-based standards keyed with a "reimLevel:" prefix.
     */
    private static final String USER_TRIP_STANDARD_VEHICLE = ErTripStdServiceImp.class.getName() + ".USER_TRIP_STANDARD_VEHICLE";

    /**
     * Cache region for exception-employee lists, keyed by "userId,sourceBillType".
     */
    private static final String USER_TRIP_INCLUDE_EMPLOYEE = ErTripStdServiceImp.class.getName() + ".USER_TRIP_INCLUDE_EMPLOYEE";

    /**
     * Cache region for resolved reimbursement levels, keyed by "userId,orgId" with the org as
     * requested by the caller.
     */
    private static final String USER_REIM_LEVEL = ErTripStdServiceImp.class.getName() + ".USER_REIM_LEVEL";

    /**
     * 根据用户获取报销级别
     *
     * @param userid
     * @return
     */
    @Override
    @Deprecated
    public DynamicObject getReimburseLevelByUserId(Long userid) {
        // This deprecated variant ignores the company and reads the reimbursement setting whose id
        // equals the user id.
        if (userid == null) return null;
        IErDao reimburseLevelSettingDao = ErDaoFactory.getInstance("er_reimbursesetting");
        // A setting counts only when it is audited ('C'), enabled and has a non-zero level; any
        // other case loads the fixed default level below.
        DynamicObject reimburseLevel = reimburseLevelSettingDao.queryOne(QFilter.of("id=? and auditstatus='C' and reimburselevel is not null and reimburselevel != 0 and enable ='1'", userid));
        if (reimburseLevel == null) {
            QFilter[] filters = new QFilter[1];
            // Fixed default level id, the same one queryReimburseLevel falls back to.
            filters[0] = new QFilter("id", "=", 587648782179519488L);
            reimburseLevel = BusinessDataServiceHelper.loadSingle("er_reimburselevel",
                    "masterid,name,number", filters);
        } else {
            // The setting row references the level, so the referenced level object is returned
            // rather than the setting itself.
            reimburseLevel = reimburseLevel.getDynamicObject("reimburselevel");
        }
        return reimburseLevel;
    }

    /**
     * 查询报销级别
     *
     * @param userId
     * @param orgId
     * @return
     */
    @Override
    public DynamicObject getReimburseLevelByUserId(Long userId, Long orgId) {
        // Passes no precomputed context, so every step of the lookup queries the database.
        return getReimburseLevelByUserId(userId, orgId, null);
    }

    public DynamicObject getReimburseLevelByUserId(Long userId, Long orgId,
                                                   StdPreCalContext stdPreCalContext) {
        // A missing user or org yields null; callers such as the vehicle lookup treat null as "no
        // level configured" and return no standard.
        if (userId == null || orgId == null) {
            return null;
        }

        // Key built from the requested pair, for example user 10 and org 20 give "10,20", so a
        // repeat call skips the org resolution done inside the loader.
        String cacheKey = String.format("%s,%s",userId,orgId);

        // The loader runs only on a cache miss: it resolves the level's organization by the
        // tripstdorgtype rules, then looks the level up at that organization.
        DynamicObject reimburseLevel = ActionLocalCache.get().get(USER_REIM_LEVEL, cacheKey, () -> {

            Long tripStdOrgId = getTripStdOrg4ReimburseLevel(userId, orgId, stdPreCalContext);
            return queryReimburseLevel(userId, tripStdOrgId, stdPreCalContext);
        });
        return reimburseLevel;
    }

    public DynamicObject queryReimburseLevel(Long userId, Long orgId) {
        return queryReimburseLevel(userId, orgId, null);
    }

    /**
     * Takes the level from one of two sources: without a context it joins the setting header to
     * its per-company relation rows, with a context it reads a precomputed map. Both paths fall
     * back to the fixed default level.
     */
    public DynamicObject queryReimburseLevel(Long userId, Long orgId, StdPreCalContext stdPreCalContext) {
        DynamicObject reimburseLevel;
        if (stdPreCalContext == null) {
            log.debug("process stdPreCalContext == null");
            // Setting headers are keyed by the user id itself, so this filter selects the user's
            // audited, enabled header.
            QFilter q1 = QFilter.of("id=? and auditstatus='C' and enable ='1'", userId);
            QFilter q2 = QFilter.of("user=? and company =?", userId, orgId);
            // Try-with-resources closes all three DataSets, including on the early return inside
            // the block.
            try (DataSet userDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId1", "er_reimbursesetting", "id", new QFilter[]{q1}, "id");
                 DataSet relDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId2", "er_reimbursesetting_rel", "user,reimburselevel", new QFilter[]{q2}, "user");
                 DataSet finish = userDs.join(relDs).on("id", "user").select(new String[]{"reimburselevel"}).finish()) {
                // Only the first joined row is read, so a user with several relation rows for the
                // same company gets whichever the join yields first.
                if (finish.hasNext()) {
                    Object entrylevel = finish.next().get("reimburselevel");
                    if (entrylevel != null) {
                        log.debug("entrylevel :" + entrylevel);
                        // The level is loaded through the cache by its id, giving the full level
                        // object.
                        reimburseLevel = BusinessDataServiceHelper.loadSingleFromCache(entrylevel, "er_reimburselevel");
                        return reimburseLevel;
                    }
                }
            }
        } else {
            log.debug("process stdPreCalContext != null");
            // The map is userId to (orgId to level id); an unknown user gets an empty map, so the
            // value is null and the code falls through to the default.
            Object entrylevel = stdPreCalContext.getUserComReimLevelObj().getUserComReimLevelMap().getOrDefault(userId, new HashMap<>(0)).get(orgId);
            if (entrylevel != null) {
                log.debug("entrylevel :" + entrylevel);
                reimburseLevel = BusinessDataServiceHelper.loadSingleFromCache(entrylevel, "er_reimburselevel");
                return reimburseLevel;
            }
        }
        // Reached when neither path found a level for the user and organization.
        log.debug("return default: reimburselevel");
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", "=", 587648782179519488L);
        // Only masterid, name and number are loaded for the default level, unlike the full object
        // returned by the matched paths.
        reimburseLevel = BusinessDataServiceHelper.loadSingle("er_reimburselevel",
                "masterid,name,number", filters);
        return reimburseLevel;
    }

    /**
     * 交通费标准
     */
    @Override
    public DynamicObject getVehicleStdByUserIdAndVehicleType(Long userid, String vehicleType, Long companyId) {
        // Batch callers may have placed a precomputed context in ThreadCache; when it is absent
        // the context is null and each step queries the database.
        StdPreCalContext stdPreCalContext = (StdPreCalContext) ThreadCache.get("stdPreCalContext");
        return getVehicleStdByUserIdAndVehicleType(userid, vehicleType, companyId, stdPreCalContext);
    }


    /**
     * 根据用户获得交通标准
     * @param userid
     * @param vehicleType
     * @param companyId
     * @param stdPreCalContext
     * @return
     */
    public DynamicObject getVehicleStdByUserIdAndVehicleType(Long userid, String vehicleType, Long companyId,
                                                             StdPreCalContext stdPreCalContext) {
        IErDao vehicleStdDao = ErDaoFactory.getInstance("er_tripstandard_vehicle");

        //取差旅标准所在主组织
        companyId = getUserTripStdMainOrgByCompany(userid, companyId, stdPreCalContext);

        // Effectively final copy of the resolved main org, needed because companyId is reassigned
        // above and the cache loaders below capture it.
        Long finalCompanyId = companyId;
        //1、判断用户是否存在于差旅标准设置-交通工具标准的例外人员里，如果存在，使用当前人员行的交通工具标准设置
        List<DynamicObject> includeEmployees = new ArrayList<>(0);
        // With a context, the exception records come from the precomputed map by user; otherwise
        // they are queried and cached per user and bill type.
        if (stdPreCalContext != null) {
            includeEmployees = stdPreCalContext.getIncludeEmployeeObj().getInCludeEmployeesByStand("er_tripstandard_vehicle").getOrDefault(userid, new ArrayList<>(0));
        } else {
            // 缺省差旅标准设置-交通工具标准的例外人员
            includeEmployees = getIncludeEmployeeByUserIdAndSourceBillType(userid, "er_tripstandard_vehicle");
        }
        // Step one: a standard assigned through an exception record takes precedence over the
        // level-based standards.
        if (includeEmployees != null && !includeEmployees.isEmpty()) {
            // Example key "10,er_tripstandard_vehicle,air,30", which stays distinct from the
            // "reimLevel:" keys stored in the same region.
            String cacheKey = String.format("%s,%s,%s,%s", userid, "er_tripstandard_vehicle", vehicleType, companyId);

            List<DynamicObject> finalIncludeEmployees = includeEmployees;

            DynamicObject vehicleStd = ActionLocalCache.get().get(USER_TRIP_STANDARD_VEHICLE, cacheKey, () -> {

                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", finalCompanyId);

                // Restricts the query to the standards referenced by the user's exception records,
                // further limited by vehicle type, data range and enabled flag.
                QFilter q1 = new QFilter("id", "in", finalIncludeEmployees.stream().map(includeEmployee -> includeEmployee.get("tripstandard")).collect(Collectors.toList()));

                return vehicleStdDao.queryOne(q1.and(new QFilter("standardtype", "=", vehicleType).and(baseDataFilter).and(new QFilter("enable", "=", Boolean.TRUE))));
            });

            // If no exception standard covers this vehicle type, the code falls through to the
            // level lookup instead of returning null.
            if (vehicleStd != null) {
                //如果找到了，直接返回
                log.info("此用户" + userid + "处在机票报销标准的例外中(机票标准id=" + vehicleStd.getPkValue() + ")");
                return vehicleStd;
            }
        }
        //如果例外中未查到，再通过用户userid取标准，获取用户设置的报销级别
        DynamicObject reimburseLevel = getReimburseLevelByUserId(userid, companyId, stdPreCalContext);
        if (reimburseLevel == null) {
            log.info("当前用户(id=" + userid + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
            return null;
        }
        //交通工具标准
        DynamicObject[] vehicleStds = {};
        // The key below uses the level id rather than the user, so all users with the same level,
        // vehicle type and org share one cached array.
        Object reimLevelId = reimburseLevel.getPkValue();

        String cacheKey = String.format("reimLevel:%s,%s,%s,%s", reimLevelId, "er_tripstandard_vehicle", vehicleType, companyId);

        DynamicObject[] cachedVehicleStds = ActionLocalCache.get().get(USER_TRIP_STANDARD_VEHICLE, cacheKey, () -> {

            DynamicObject[] queriedVehicleStds = null;
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", finalCompanyId);

            // When the platform supplies a data-range filter, the level, enabled and type
            // conditions are added to it; otherwise the query filters on useorg equal to the
            // resolved org.
            if (baseDataFilter != null) {
                baseDataFilter.and(new QFilter("reimburselevel.fbasedataid_id", "=", reimburseLevel.getPkValue()));
                baseDataFilter.and(new QFilter("enable", "=", "1"));
                baseDataFilter.and(new QFilter("standardtype", "=", vehicleType));
                log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
                queriedVehicleStds = vehicleStdDao.query(baseDataFilter);
            } else {
                queriedVehicleStds = vehicleStdDao.query(QFilter.of("reimburselevel.fbasedataid_id=? and useorg =? and enable =? and standardtype =?", reimburseLevel.getPkValue(), finalCompanyId, "1", vehicleType));
            }
            return queriedVehicleStds;
        });

        // A null result from the loader leaves the empty array in place, so the length check below
        // returns null.
        if (cachedVehicleStds != null) {
            vehicleStds = cachedVehicleStds;
        }

        if (vehicleStds.length == 0) {
            log.info("该报销级别（id=" + reimburseLevel.getPkValue() + "）未设置差旅标准_交通工具(" + vehicleType + ")");
            return null;
        }

        // The TreeSet ranks the candidates: standards created by the resolved org come first, and
        // within each group the latest modifytime comes first. For example, with A created by org
        // 30 (the resolved org) and B created by org 1, A wins whatever their times; if both were
        // created by org 30, the later-modified one wins. The comparator never returns zero, so no
        // candidate is dropped as a duplicate.
        Set<DynamicObject> result = null;
        for (DynamicObject tripStandInfo : vehicleStds) {
            if (result == null) {
                result = Sets.newTreeSet((o1, o2) -> {
                    boolean o1CreateOrg = finalCompanyId.equals(o1.getDynamicObject("createorg").getPkValue());
                    boolean o2CreateOrg = finalCompanyId.equals(o2.getDynamicObject("createorg").getPkValue());
                    if (o1CreateOrg == o2CreateOrg) {
                        //创建组织一致，按日期降序 排序
                        return (o1.getDate("modifytime").getTime() - o2.getDate("modifytime").getTime()) > 0 ? -1 : 1;
                    } else {
                        //创建组织不一致，如果 o1 == 创建组织一致，则返回负数，否则返回正数
                        return (o1CreateOrg) ? -1 : 1;
                    }
                });
            }
            result.add(tripStandInfo);
        }

        // result is null only for an empty array, which is already handled above; otherwise the
        // top-ranked standard is returned.
        return result == null ? null : result.iterator().next();
    }

    /**
     * Returns all accommodation standards for the user: the exception standards with the
     * level-based entries merged in, where exception entries win per currency, area and type. It
     * uses no precomputed context.
     */
    @Override
    public DynamicObject[] getAccmodationStdByUserId(Long userid, Long companyId) {
        IErDao tripStdDao = ErDaoFactory.getInstance("er_tripstand_accmodation");

        // Resolves the main org without a context, and both queries below are scoped to it.
        Long mainOrg = getUserTripStdMainOrgByCompany(userid, companyId);

        //公共差旅补助标准

        // 数据范围上下文
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstand_accmodation", mainOrg);

        // The exception list is fetched through the cached lookup keyed by user and bill type.
        List<DynamicObject> includeEmployees = getIncludeEmployeeByUserIdAndSourceBillType(userid, "er_tripstand_accmodation");
        DynamicObject[] includeAccmodationStds = null;
        if (!includeEmployees.isEmpty()) {
            QFilter q1 = new QFilter("id", "in", includeEmployees.stream().map(includeEmployee -> includeEmployee.get("tripstandard")).collect(Collectors.toList())).and(baseDataFilter).and(new QFilter("enable", "=", Boolean.TRUE));
            includeAccmodationStds = tripStdDao.query(q1);
        }

        DynamicObject[] normalAccmodationStds = null;

        //通过用户userid取标准，获取用户设置的报销级别
        DynamicObject reimburseLevel = getReimburseLevelByUserId(userid, companyId);
        if (reimburseLevel == null) {
            log.info("当前用户(id=" + userid + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
            // Without a level the normal part is empty, so only exception standards can be
            // returned.
            normalAccmodationStds = new DynamicObject[0];
        } else {
            DynamicObject[] queriedAccmModations = null;
            // Same choice as in the vehicle lookup: extend the platform data-range filter when one
            // exists, otherwise filter on useorg equal to the main org.
            if (baseDataFilter != null) {
                baseDataFilter.and(new QFilter("reimburselevel.fbasedataid_id", "=", reimburseLevel.getPkValue()));
                baseDataFilter.and(new QFilter("enable", "=", "1"));
                log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
                queriedAccmModations = tripStdDao.query(baseDataFilter);
            } else {
                queriedAccmModations = tripStdDao.query(QFilter.of("reimburselevel.fbasedataid_id=? and useorg =? and enable =?", reimburseLevel.getPkValue(), mainOrg, "1"));
            }
            normalAccmodationStds = queriedAccmModations;
        }
        return union(includeAccmodationStds, normalAccmodationStds);
    }

    /**
     * Without exception standards, the level-based array is returned as is. Otherwise the
     * surviving level-based entries are appended to the first exception standard's entry
     * collection, and the exception array is returned without the level-based headers. Example:
     * the exceptions cover (CNY, area A, hotel) and the normal standards have (CNY, A, hotel) and
     * (CNY, B, hotel); only the area B entry is appended.
     */
    private DynamicObject[] union(DynamicObject[] includeAccmodationStds, DynamicObject[] normalAccmodationStds) {
        if (includeAccmodationStds == null || includeAccmodationStds.length == 0) {
            return normalAccmodationStds;
        }
        List<DynamicObject> normal = duplicateRemove(includeAccmodationStds, normalAccmodationStds);
        // Changes the loaded exception object's entry collection in place rather than building a
        // new object.
        includeAccmodationStds[0].getDynamicObjectCollection("entryentity").addAll(normal);
        return includeAccmodationStds;
    }

    /**
     * 删除重复的标准
     *
     * @param includeAccmodationStds
     * @param normalAccmodationStds
     * @return
     */
    private List<DynamicObject> duplicateRemove(DynamicObject[] includeAccmodationStds, DynamicObject[] normalAccmodationStds) {
        // Entries are flattened across all standards, so the comparison works per entry rather
        // than per standard header.
        List<DynamicObject> include = Stream.of(includeAccmodationStds).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        List<DynamicObject> normal = Stream.of(normalAccmodationStds).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        // The set is seeded with the exception entries' keys, so matching normal entries are
        // rejected. set.add also rejects repeats among the normal entries themselves, keeping the
        // first occurrence.
        Set<String> set = new HashSet<>(include.size());
        for (DynamicObject tripStdEntry : include) {
            set.add(getHash(tripStdEntry));
        }
        Iterator<DynamicObject> iterator = normal.iterator();
        while (iterator.hasNext()) {
            DynamicObject tripStdEntry = iterator.next();
            if (!set.add(getHash(tripStdEntry))) {
                iterator.remove();
            }
        }
        return normal;
    }

    private String getHash(DynamicObject tripStdEntry) {
        // The key joins the currency, trip area and standard-type ids, for example "1,5,9"; a
        // missing reference contributes "null" at that position.
        return String.format("%s,%s,%s", tripStdEntry.get("currency_id"), tripStdEntry.get("triparea_id"), tripStdEntry.get("tripstandardtype_id"));
    }


    /**
     * 按单据类型查询差旅标准的例外人员
     *
     * @param userId
     * @param sourceBillType
     * @return
     */
    @Override
    public List<DynamicObject> getIncludeEmployeeByUserIdAndSourceBillType(Long userId, String sourceBillType) {
        // No match is cached as an empty list, so callers can call isEmpty without a null check;
        // the cast recovers the list type from the shared cache API.
        String cacheKey = String.format("%s,%s",userId,sourceBillType);
        return (List<DynamicObject>) ActionLocalCache.get().get(USER_TRIP_INCLUDE_EMPLOYEE, cacheKey, () ->{
            IErDao includeEmployeeDao = ErDaoFactory.getInstance("er_include_employee");
            // Selects exception records for the bill type whose entry rows include the user.
            DynamicObject[] includeEmployees = includeEmployeeDao.query(QFilter.of("entryentity.user=? and sourcebilltype=?", userId, sourceBillType));
            if (includeEmployees == null || includeEmployees.length < 1) {
                return new ArrayList<>();
            }
            return Arrays.stream(includeEmployees).collect(Collectors.toList());
        });
    }

    @Override
    public DynamicObject getExpenseItemByName(String name) {
        // Returns one expense item whose name equals the given name exactly.
        return ErDaoFactory.getInstance("er_expenseitemedit").queryOne(QFilter.of("name=?", name));
    }

    @Override
    @SdkDeprecated
    public BigDecimal getTripStandardAmount(Long userId, String cityId, String expenseItemId, String currencyId, Long companyId) {

        // 初始化 变量
        List<TripStandardDetail> tripStandardDetailList = getTripStandardDetailList(userId, companyId);

        // Yields zero when no detail matches the city, expense item and currency.
        return getTripStandardAmountByStandardDetail(cityId, expenseItemId, currencyId, tripStandardDetailList);
    }

    /**
     * @param userId
     * @param companyId
     * @return
     */
    @Override
    public List<TripStandardDetail> getTripStandardDetailList(Long userId, Long companyId) {
        log.info("报销人id为：" + userId + ",公司为：" + companyId);
        // Builds one detail per accommodation entry, after the exception and level-based entries
        // have been merged.
        List<TripStandardDetail> tripStandardDetails = Lists.newArrayList();

        DynamicObject[] accmodations = getAccmodationStdByUserId(userId, companyId);
        if (accmodations != null && accmodations.length > 0) {
            log.info("报销人id：" + userId + ",查询到补助标准：" + SerializationUtils.toJsonString(accmodations));

            // After the merge, the first exception standard holds the combined entries, so the
            // flattening still covers every surviving entry.
            List<DynamicObject> coll = Stream.of(accmodations).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
            // collect never returns null, so in practice only the empty case returns early, with
            // an empty list.
            if (coll == null || coll.isEmpty()) {
                return tripStandardDetails;
            }
            coll.forEach(v -> {
                TripStandardDetail detail = new TripStandardDetail();
                // Ids are stored as strings because the matching methods compare them with
                // case-insensitive string equality.
                detail.setCurrency(v.getDynamicObject("currency").getPkValue().toString());
                detail.setTripstandardtype(v.getDynamicObject("tripstandardtype").getPkValue().toString());
                detail.setStandardamount(v.getBigDecimal("standardamount"));
                detail.setUserId(userId);
                DynamicObject tripareaObj = v.getDynamicObject("triparea");
                //不受差旅标准控制的人员
                Set<Long> userSet = v.getDynamicObjectCollection("outtripstdctrluser").stream()
                        .filter(traveler -> traveler.get("fbasedataid") != null)
                        .map(traveler -> traveler.getLong("fbasedataid_id"))
                        .collect(Collectors.toSet());
                // Marks whether this user is listed among the entry's users outside standard
                // control; entries with a null user reference are skipped.
                if (userSet.contains(userId)) {
                    detail.setUserOutStdCtrl(Boolean.TRUE);
                } else {
                    detail.setUserOutStdCtrl(Boolean.FALSE);
                }
                // An entry without a trip area keeps tripArea and cityIds unset, so the city
                // lookup skips it and the area lookup never matches it for a non-null area id.
                if (tripareaObj != null) {
                    Object tripAreaPk = tripareaObj.getPkValue();
                    detail.setTripArea(String.valueOf(tripAreaPk));
                    // The area is loaded through the cache to list its cities, and entry rows with
                    // a null city_id are left out.
                    DynamicObject tripArea = BusinessDataServiceHelper.loadSingleFromCache(tripAreaPk, "er_triparea");
                    DynamicObjectCollection citys = tripArea.getDynamicObjectCollection("entryentity");
                    List<String> cityIds = Lists.newArrayList();
                    if (citys != null && !citys.isEmpty()) {
                        citys.forEach(city -> {
                            Long citypkId = city.getLong("city_id");
                            if (citypkId != null) {
                                cityIds.add(String.valueOf(citypkId));
                            }
                        });
                    }
                    detail.setCityIds(cityIds);
                }
                tripStandardDetails.add(detail);
            });
        } else {
            log.info("报销人id：" + userId + "未查询到补助标准");
        }
        return tripStandardDetails;
    }

    /**
     * 根据用户id，获取出差申请单金额标准设置
     *
     * @param userid
     * @return
     */
    @Override
    @SdkDeprecated
    public DynamicObject getAccmodationStd(Long userid, Long companyId, Object currencyId, Object tripAreaId, Object tripExpenseItemId) {
        // Uses the same ThreadCache context pattern as the vehicle lookup.
        StdPreCalContext stdPreCalContext = (StdPreCalContext) ThreadCache.get("stdPreCalContext");
        return getAccmodationStd(userid, companyId, currencyId, tripAreaId, tripExpenseItemId, stdPreCalContext);
    }

    /**
     * Returns a single standard matching the expense item, trip area and currency. An exception
     * standard is taken first; otherwise the level-based candidates are ranked like the vehicle
     * standards.
     */
    @SdkDeprecated
    public DynamicObject getAccmodationStd(Long userid, Long companyId, Object currencyId, Object tripAreaId, Object tripExpenseItemId, StdPreCalContext stdPreCalContext) {
        IErDao tripStdDao = ErDaoFactory.getInstance("er_tripstand_accmodation");

        // 按用户所在公司维度找
        Long mainOrg = getUserTripStdMainOrgByCompany(userid, companyId, stdPreCalContext);
        // No resolvable main org means no standard, so null is returned before any query.
        if (mainOrg == null) {
            return null;
        }
        // 数据范围上下文
        QFilter baseDataFilter = null;
        // The data-range filter is kept in ThreadCache in serialized form under "filterAccmStd"
        // plus the org id, and is rebuilt from that string on each call on the same thread.
        if (ThreadCache.get("filterAccmStd" + mainOrg) != null) {
            baseDataFilter = QFilter.fromSerializedString((String) ThreadCache.get("filterAccmStd" + mainOrg));
        } else {
            baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstand_accmodation", mainOrg);
            if (baseDataFilter == null) {
                // No data range from the platform: every standard is in range.
                baseDataFilter = QFilter.isNotNull("id");
            }
            // Stored after the null fallback, so later calls reuse the "id is not null" form when
            // the platform gives no range.
            ThreadCache.put("filterAccmStd" + mainOrg, baseDataFilter.toSerializedString());
        }

        //查询例外人员
        List<DynamicObject> includeEmployees = new ArrayList<>(0);
        log.debug("stdPreCalContext !=null : " + (stdPreCalContext != null));
        if (stdPreCalContext != null) {
            includeEmployees = stdPreCalContext.getIncludeEmployeeObj().getInCludeEmployeesByStand("er_tripstand_accmodation").getOrDefault(userid, new ArrayList<>(0));
        } else {
            // 缺省差旅标准设置-补助标准的例外人员
            includeEmployees = getIncludeEmployeeByUserIdAndSourceBillType(userid, "er_tripstand_accmodation");
        }
        DynamicObject[] includeAccmodationStds = null;

        // The conditions on entry fields select whole standards whose entries carry these values;
        // the standard header is returned, not the entry.
        QFilter stdFilter = baseDataFilter.and(new QFilter("entryentity.tripstandardtype", "=", tripExpenseItemId))
                .and(new QFilter("entryentity.triparea", "=", tripAreaId))
                .and(new QFilter("entryentity.currency", "=", currencyId))
                .and(new QFilter("enable", "=", Boolean.TRUE));

        // Limits the exception query to the standards referenced by the user's exception records,
        // on top of the shared conditions.
        if (!includeEmployees.isEmpty()) {
            log.debug("query includeEmployees tripstandard");
            QFilter includeFilter = new QFilter("id", "in", includeEmployees.stream().map(includeEmployee -> includeEmployee.get("tripstandard")).collect(Collectors.toList()));
            includeFilter = includeFilter.and(stdFilter);
            includeAccmodationStds = tripStdDao.query(includeFilter);
        }

        // The first exception match is returned without the ranking that the level-based path
        // applies.
        if (includeAccmodationStds != null && includeAccmodationStds.length > 0) {
            log.debug("return includeEmployees tripstandard");
            return includeAccmodationStds[0];
        }

        DynamicObject[] normalAccmodationStds = null;

        //通过用户userid取标准，获取用户设置的报销级别
        DynamicObject reimburseLevel = getReimburseLevelByUserId(userid, companyId, stdPreCalContext);
        if (reimburseLevel == null) {
            log.info("当前用户(id=" + userid + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
            // An empty array here leaves result null, so the method returns null.
            normalAccmodationStds = new DynamicObject[0];
        } else {
            log.debug("reimburseLevel.getPkValue():" + reimburseLevel.getPkValue());
            // Only the level-based query gets the reimbursement-level condition.
            stdFilter = stdFilter.and(new QFilter("reimburselevel.fbasedataid_id", "=", reimburseLevel.getPkValue()));
            // Logs the base data-range filter, not the full stdFilter.
            log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
            normalAccmodationStds = tripStdDao.query(stdFilter);
        }

        log.debug("normalAccmodationStds != null && normalAccmodationStds.length > 0 : " + (normalAccmodationStds != null && normalAccmodationStds.length > 0));
        // Ranks as in the vehicle lookup: standards created by the main org first, then the newest
        // modifytime; the comparator never returns zero.
        Set<DynamicObject> result = null;
        if (normalAccmodationStds != null && normalAccmodationStds.length > 0) {
            for (DynamicObject tripStandInfo : normalAccmodationStds) {
                if (result == null) {
                    result = Sets.newTreeSet((o1, o2) -> {
                        boolean o1CreateOrg = mainOrg.equals(o1.getDynamicObject("createorg").getPkValue());
                        boolean o2CreateOrg = mainOrg.equals(o2.getDynamicObject("createorg").getPkValue());
                        if (o1CreateOrg == o2CreateOrg) {
                            //创建组织一致，按日期降序 排序
                            return (o1.getDate("modifytime").getTime() - o2.getDate("modifytime").getTime()) > 0 ? -1 : 1;
                        } else {
                            //创建组织不一致，如果 o1 == 创建组织一致，返回负数，否则返回正数
                            return (o1CreateOrg) ? -1 : 1;
                        }
                    });
                }
                result.add(tripStandInfo);
            }
        }
        return result == null ? null : result.iterator().next();
    }

    /**
     * 从差旅标准明细中取城市对应的标准金额
     *
     * @param cityId        城市id
     * @param expenseItemId 费用id
     * @param currencyId    币种id
     * @param details       差旅标准明细
     * @return 差旅标准金额
     */
    @Override
    public BigDecimal getTripStandardAmountByStandardDetail(String cityId, String expenseItemId, String currencyId, List<TripStandardDetail> details) {
        // Returns the first detail whose expense item and currency match case-insensitively and
        // whose city list contains cityId exactly. Example: a detail with type 9, currency 1,
        // cities [100, 101] and amount 300 gives 300 for city 101, while city 102 gives zero.
        BigDecimal tripSTDAmount = BigDecimal.ZERO;
        for (TripStandardDetail detail : details) {
            if (StringUtils.equalsIgnoreCase(detail.getTripstandardtype(), expenseItemId) &&
                    StringUtils.equalsIgnoreCase(detail.getCurrency(), currencyId) &&
                    !CollectionUtils.isEmpty(detail.getCityIds()) &&
                    detail.getCityIds().contains(cityId)) {
                tripSTDAmount = detail.getStandardamount();
                break;
            }
        }
        return tripSTDAmount;
    }

    @Override
    @SdkDeprecated
    public DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId) {
        // Key "cityId,companyId"; the uncached lookup runs only on a miss.
        String cacheKey = String.format("%s,%s",cityId,companyId);
        return ActionLocalCache.get().get(CITY_TRIP_AREA, cacheKey,() -> {
            return _getTripAreaByCityIdAndCompanyId(cityId, companyId);
        });
    }

    @Override
    public DynamicObject getTripAreaByCountryIdAndCompanyId(Long countryId, Long companyId) {
        // Example: country 7 and company 30 give "countryId7,30", which cannot clash with the city
        // key "7,30" in the same region.
        String cacheKey = String.format("countryId%s,%s", countryId, companyId);

        return ActionLocalCache.get().get(CITY_TRIP_AREA, cacheKey, () -> {

            // Accepts only enabled areas flagged isothercity that list the country; the platform
            // data range is added when one exists.
            QFilter filter = new QFilter("countrys.fbasedataid_id", "=", countryId);
            filter.and(new QFilter("enable", "=", true));
            filter.and(new QFilter("isothercity", "=", true));
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", companyId);
            if (null != baseFilter) {
                filter.and(baseFilter);
            }
            IErDao erDao = ErDaoFactory.getInstance("er_triparea");
            return erDao.queryOne(filter);
        });
    }

    private DynamicObject _getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId) {
        // Matches enabled areas whose entry list contains the city; queryOne returns a single
        // record even if several areas qualify.
        QFilter filter = new QFilter("entryentity.city.id", "=", cityId);
        filter.and(new QFilter("enable", "=", true));
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", companyId);
        if (null != baseFilter) {
            filter.and(baseFilter);
        }
        IErDao erDao = ErDaoFactory.getInstance("er_triparea");
        return erDao.queryOne(filter);
    }

    /**
     * 差旅标准中根据交通工具获取允许乘坐的舱位
     *
     * @param userId
     * @param companyId
     * @param vehicleType
     * @return
     */
    @Override
    public List<String> getAllowedCabinsByVehicleType(Long userId, Long companyId, String vehicleType) {
        // Calls the overload that reads the precomputed context from ThreadCache.
        DynamicObject vehicleStd = this.getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
        if (vehicleStd == null) {
            return new ArrayList<>();
        }
        // Collects seat names in entry-row order, skipping rows with no seat or no seat name.
        List<String> cabins = vehicleStd.getDynamicObjectCollection("entry").
                stream().
                filter(o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null && o.getString("seat.name") != null).
                map(x -> x.getString("seat.name")).collect(Collectors.toList());

        // The stream always yields a list, so only the empty case matters, and it returns a new
        // empty list.
        if (cabins != null && !cabins.isEmpty()) {
            return cabins;
        }
        return new ArrayList<>();
    }

    @Override
    public String getHighestLevelCabinByVehicleType(Long userId, Long companyId, String vehicleType) {
        // The "highest" cabin is simply the first allowed seat in entry-row order; an empty string
        // is returned when there are none.
        List<String> allowedCabins = this.getAllowedCabinsByVehicleType(userId, companyId, vehicleType);
        if (allowedCabins.isEmpty()) {
            return "";
        }
        return allowedCabins.get(0);
    }

    /**
     * 获取差旅员工补助标准
     *
     * @param userId
     * @param companyId
     * @return
     */
    @Override
    public List<DynamicObject> getTripStdEntryByUserIdAndCompanyId(Long userId, Long companyId) {
        // Returns the flattened entries, including level-based entries merged into the first
        // exception standard.
        List<DynamicObject> entrys = new ArrayList<>();
        DynamicObject[] accmodationStds = this.getAccmodationStdByUserId(userId, companyId);
        if (accmodationStds != null && accmodationStds.length > 0) {
            return Arrays.stream(accmodationStds).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        }
        return entrys;
    }

    /**
     * 根据用户、城市、币别，获取最高级补助金额
     *
     * @param userId
     * @param companyId
     * @param cityIds
     * @param currencyId
     * @return
     */
    @Override
    public TripStandardModel getUserTripStandard(Long userId, Long companyId, List<String> cityIds, String currencyId) {
        TripStandardModel model = new TripStandardModel();
        // 初始化 变量
        IErDao erDao = ErDaoFactory.getInstance("er_expenseitemedit");
        // The expense item with number "002" supplies the expense-item id used for every city
        // below.
        DynamicObject obj = erDao.queryOne("id", new QFilter("number", "=", "002"));
        List<TripStandardDetail> tripStandardDetailList = this.getTripStandardDetailList(userId, companyId);
        BigDecimal tripStandardAmount = BigDecimal.ZERO;
        // Keeps the largest amount across the cities; a city with no match contributes zero.
        // Example: A gives 200, B gives 350 and C has no match, so the result is 350.
        for (String cityId : cityIds) {
            BigDecimal tempAmount = this.getTripStandardAmountByStandardDetail(cityId, obj.getPkValue().toString(), currencyId, tripStandardDetailList);
            int compareResult = tripStandardAmount.compareTo(tempAmount);
            if (compareResult < 0) {
                tripStandardAmount = tempAmount;
            }
        }
        // Reads the "air" vehicle standard; planeType holds the Arrays.toString form of the seat
        // names, such as "[]" when none are allowed.
        List<String> allowedCabinsByVehicleType = this.getAllowedCabinsByVehicleType(userId, companyId, "air");
        model.setAmount(tripStandardAmount);
        model.setPlaneType(Arrays.toString(allowedCabinsByVehicleType.toArray()));
        return model;
    }

    @Override
    public BigDecimal getTripStandardAmountByTripArea(String tripAreaId, String expenseitemId, String currencyId, List<TripStandardDetail> tripStandardDetails) {
        TripStandardDetail tripStdDetail = this.getTripStandardByTripArea(tripAreaId, expenseitemId, currencyId, tripStandardDetails);
        // Zero when no detail matches the trip area, expense item and currency.
        return tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getStandardamount();
    }

    @Override
    public TripStandardDetail getTripStandardByTripArea(String tripAreaId, String expenseitemId, String currencyId, List<TripStandardDetail> tripStandardDetails) {
        // Returns the first detail matching type, currency and area case-insensitively, or null
        // when none does.
        for (TripStandardDetail detail : tripStandardDetails) {
            if (StringUtils.equalsIgnoreCase(detail.getTripstandardtype(), expenseitemId)
                    && StringUtils.equalsIgnoreCase(detail.getCurrency(), currencyId)
                    && StringUtils.equalsIgnoreCase(detail.getTripArea(), tripAreaId)) {
                return detail;
            }
        }
        return null;
    }


    /**
     * 获取差旅标准所在主组织
     *
     * @param userId
     * @param companyId
     * @return
     */
    public static Long getUserTripStdMainOrgByCompany(Long userId, Long companyId) {
        // Resolves the org without a precomputed context.
        return getUserTripStdMainOrgByCompany(userId, companyId, null);
    }

    /**
     * 获取差旅标准所在主组织
     *
     * @param userId
     * @param companyId
     * @param stdPreCalContext
     * @return
     */
    public static Long getUserTripStdMainOrgByCompany(Long userId, Long companyId,
                                                      StdPreCalContext stdPreCalContext) {
        // tripstdorgtype picks the standard's org. Null or "0" uses the company of the user's
        // department, and "1" uses the department itself. With "2", the given company is used if
        // the user holds a post under it, otherwise the user's own company. Any other value
        // returns the given company unchanged.
        Object tripStdOrgType = ErCommonUtils.getEMParameter(companyId, "tripstdorgtype");
        if (tripStdOrgType == null || "0".equals(tripStdOrgType)) {
            // The department comes from the "org" entry of the user map.
            Object dept = CommonServiceHelper.getUserMap(userId, null, true, stdPreCalContext).get("org");
            if (stdPreCalContext != null) {
                // With a context, the department's company comes from the precomputed map;
                // otherwise it comes from the org service.
                return (Long) stdPreCalContext.getDepCompanyObj().getComByOrgs(ErCommonUtils.getPk(dept)).get("id");
            } else {
                return (Long) OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept)).get("id");
            }
        }
        if ("1".equals(tripStdOrgType)) {
            DynamicObject org = (DynamicObject) CommonServiceHelper.getUserMap(userId, null, true, stdPreCalContext).get("org");
            // Returns the department id itself as the standard's org.
            return ErCommonUtils.getPk(org);
        }
        if ("2".equals(tripStdOrgType)) {
            //兼职公司
            boolean takeOff = takeOfficeImCompany(userId, companyId, stdPreCalContext);
            if (!takeOff) {
                if (stdPreCalContext != null) {
                    return CommonServiceHelper.getCompanyIdByUserId(userId, stdPreCalContext);
                } else {
                    return CommonServiceHelper.getCompanyIdByUserId(userId);
                }
            }
        }
        return companyId;
    }

    /**
     * Public entry point that resolves without a precomputed context.
     */
    public static Long getTripStdOrg4ReimburseLevel(Long userId, Long companyId) {
        return getTripStdOrg4ReimburseLevel(userId, companyId, null);
    }

    /**
     * 获取报销级别所在组织
     * 按部门维度，或用户不在该公司任职时，以主职部门所属公司匹配相关标准
     *
     * @param userId
     * @param companyId
     * @param stdPreCalContext
     * @return
     */
    private static Long getTripStdOrg4ReimburseLevel(Long userId, Long companyId,
                                                     StdPreCalContext stdPreCalContext) {
        // The given company is kept only when the parameter is neither null, "0" nor "1" and the
        // user holds a post under that company; every other case uses the company of the main
        // department. Example: with parameter "1" and department 55 under company 30, the level
        // org is 30 while the standard org is 55. Short-circuiting means the post check runs only
        // when the earlier tests fail.
        Object tripStdOrgType = ErCommonUtils.getEMParameter(companyId, "tripstdorgtype");
        if (tripStdOrgType == null || "1".equals(tripStdOrgType) || "0".equals(tripStdOrgType)
                || !takeOfficeImCompany(userId, companyId, stdPreCalContext)) {
            //以主职部门作为维度进行查找
            Object dept = CommonServiceHelper.getUserMap(userId, null, true, stdPreCalContext).get("org");
            Long deptId = ErCommonUtils.getPk(dept);
            if (stdPreCalContext != null) {
                //这里必须是主职公司
                companyId = ErCommonUtils.getPk(stdPreCalContext.getDepCompanyObj().getComByOrgs(deptId).get("id"));
            } else {
                // The department-to-company result is cached per department id in
                // ActionLocalCache.
                companyId = ActionLocalCache.get().get(ORG_COMPANY, deptId,() -> {
                    return (Long)OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id");
                });
            }
            // A missing company becomes 0, so the level query runs with org 0 rather than null.
            companyId = companyId == null ? 0L : companyId;
        }
        return companyId;
    }


    /**
     * 用户任职部门所属公司是否包含该公司
     *
     * @param userId   用户
     * @param companyId 公司
     * @return
     */
    private static boolean takeOfficeImCompany(Long userId, Long companyId) {
        return takeOfficeImCompany(userId, companyId, null);
    }

    /**
     * 用户任职部门所属公司是否包含该公司
     *
     * @param userId
     * @param companyId
     * @param stdPreCalContext
     * @return
     */
    private static boolean takeOfficeImCompany(Long userId, Long companyId,
                                               StdPreCalContext stdPreCalContext) {
        // The company set is cached by user id alone, so it is shared whether it was computed with
        // or without a context.
        Set<Long> companyIds = ActionLocalCache.get().get(USER_COMPANYS, userId, () -> {
            DynamicObject user = null;
            if (stdPreCalContext != null) {
                user = stdPreCalContext.getUserDynamicObj().getUserObjByUserId(userId);
            } else {
                user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.dpt", new QFilter[]{QFilter.of("id=?", userId)});
            }
            // An unknown user gives an empty set, so the method returns false.
            if (user == null) {
                return new HashSet<Long>();
            }
            // One department id per post entry of the user.
            List<Long> orgs = user.getDynamicObjectCollection("entryentity").stream().map(v -> v.getLong("dpt.id")).collect(Collectors.toList());
            return getCompanys(orgs, stdPreCalContext);
        });

        // Guards against a null cached value before the contains check.
        companyIds = companyIds == null ? new HashSet<>() : companyIds;
        return companyIds.contains(companyId);
    }

    private static Set<Long> getCompanys(List<Long> orgs) {
        return getCompanys(orgs, null);
    }

    private static Set<Long> getCompanys(List<Long> orgs, StdPreCalContext stdPreCalContext) {
        // Maps each department to its company; a department with no company map adds nothing, and
        // a map without "id" adds 0.
        Set<Long> companys = new HashSet<>(orgs.size());
        orgs.forEach(org -> {
            Long companyId = null;
            Map<String, Object> companyByOrg = null;
            if (stdPreCalContext != null) {
                companyByOrg = stdPreCalContext.getDepCompanyObj().getComByOrgs(org);
            } else {
                companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(org);
            }
            if (companyByOrg != null) {
                companyId = (Long) companyByOrg.getOrDefault("id", 0L);
                companys.add(companyId);
            }
        });
        return companys;
    }
}
