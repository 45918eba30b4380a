/*
 * Routes each board unit to the strategy that computes it, and builds and runs the query
 * parameters those computations use. processingUnit looks a unit name up in a fixed map of
 * built-in unit types, or in an extension map that registerStrategyMap fills at runtime.
 * getParamMap turns the form fields, or a cached "org$start$end" override, into a map holding
 * dates, the root org and the expanded set of org ids, which it caches per user and org.
 * putAlgoxFlag then marks large queries, and executeFun adds the cache keys and hands the map to a
 * DataProcessHandle.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.service.DynamicEnum;
import kd.fi.er.formplugin.web.tripboards.service.OrgTreeService;
import kd.fi.er.formplugin.web.tripboards.service.ProcessingStrategy;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.service.impl.TripFinanceBoardsIndexStrategy;
import kd.fi.er.formplugin.web.tripboards.service.impl.TripHotelBoardsIndexStrategy;
import kd.fi.er.formplugin.web.tripboards.service.impl.TripOrgBoardsIndexStrategy;
import kd.fi.er.formplugin.web.tripboards.service.impl.TripPlaneBoardsIndexStrategy;
import kd.fi.er.formplugin.web.tripboards.service.impl.TripRiskIndexStrategy;
import kd.fi.er.formplugin.web.tripboards.service.impl.TripVehicleBoardsIndexStrategy;
import kd.fi.er.formplugin.web.tripboards.tripindex.DataProcessHandle;

public class DataProcessUtils {

    private final static Log logger = LogFactory.getLog(DataProcessUtils.class);

    /**
     * Each built-in unit type gets its own strategy instance, even when several types share one
     * strategy class.
     */
    private static final Map<UnitType, ProcessingStrategy> strategyMap = new HashMap<>(16);

    /**
     * Starts empty. Only registerStrategyMap adds entries, so processingUnit fails for every
     * non-built-in name until one is registered.
     */
    private static final Map<DynamicEnum, ProcessingStrategy> extStrategyMap =  new HashMap<>(16);

    static {
        // Finance Strategy
        strategyMap.put(UnitType.PLANE, new TripFinanceBoardsIndexStrategy());
        strategyMap.put(UnitType.HOTEL, new TripFinanceBoardsIndexStrategy());
        strategyMap.put(UnitType.TRAIN, new TripFinanceBoardsIndexStrategy());
        strategyMap.put(UnitType.VEHICLE, new TripFinanceBoardsIndexStrategy());
        strategyMap.put(UnitType.EXPENSE_RANK, new TripFinanceBoardsIndexStrategy());
        strategyMap.put(UnitType.EXPENSE_SPREAD, new TripFinanceBoardsIndexStrategy());
        strategyMap.put(UnitType.YOY, new TripFinanceBoardsIndexStrategy());
        strategyMap.put(UnitType.MAP, new TripFinanceBoardsIndexStrategy());

        // Plane Booking Strategy
        strategyMap.put(UnitType.PLANE_EXPENSE, new TripPlaneBoardsIndexStrategy());
        strategyMap.put(UnitType.PLANE_REVERSAL, new TripPlaneBoardsIndexStrategy());
        strategyMap.put(UnitType.PLANE_AMOUNT, new TripPlaneBoardsIndexStrategy());
        strategyMap.put(UnitType.PLANE_TAKEOFFTIME, new TripPlaneBoardsIndexStrategy());
        strategyMap.put(UnitType.PLANE_AVERAGE_DISCOUNT, new TripPlaneBoardsIndexStrategy());
        strategyMap.put(UnitType.PLANE_BOOKINADVANCED, new TripPlaneBoardsIndexStrategy());
        strategyMap.put(UnitType.PLANE_POPULAR_AIR, new TripPlaneBoardsIndexStrategy());
        strategyMap.put(UnitType.PLANE_FULL_TICKET, new TripPlaneBoardsIndexStrategy());
        strategyMap.put(UnitType.PLANE_DEPT_RANK, new TripPlaneBoardsIndexStrategy());


        // Hotel Booking Strategy
        strategyMap.put(UnitType.HOTEL_EXPENSE_ANALYSE, new TripHotelBoardsIndexStrategy());
        strategyMap.put(UnitType.HOTEL_EXPENSE_TREND_ANALYSE, new TripHotelBoardsIndexStrategy());
        strategyMap.put(UnitType.HOTEL_POPULAR_CITY_RANK, new TripHotelBoardsIndexStrategy());
        strategyMap.put(UnitType.HOTEL_DUPLICATE_ORDERS, new TripHotelBoardsIndexStrategy());
        strategyMap.put(UnitType.HOTEL_POPULAR_HOTEL_RANK, new TripHotelBoardsIndexStrategy());

        // Vehicle Booking Strategy
        strategyMap.put(UnitType.VEHICLE_DISTANCE_SPREAD, new TripVehicleBoardsIndexStrategy());
        strategyMap.put(UnitType.VEHICLE_MONTHLY_AMOUNT, new TripVehicleBoardsIndexStrategy());
        strategyMap.put(UnitType.VEHICLE_DUPLICATE_ORDER, new TripVehicleBoardsIndexStrategy());
        strategyMap.put(UnitType.VEHICLE_DISTANCE_RANK, new TripVehicleBoardsIndexStrategy());


        // Org Booking Strategy
        strategyMap.put(UnitType.ORG_PLANE_TRAIN_COMPLEX, new TripOrgBoardsIndexStrategy());
        strategyMap.put(UnitType.ORG_EMPLOYEE_EXPENSE_TOTAL, new TripOrgBoardsIndexStrategy());
        strategyMap.put(UnitType.ORG_NOT_REIMBURSED_ORDER, new TripOrgBoardsIndexStrategy());

        // Risk Index
        strategyMap.put(UnitType.RISK_PLANE, new TripRiskIndexStrategy());
        strategyMap.put(UnitType.RISK_HOTEL, new TripRiskIndexStrategy());
        strategyMap.put(UnitType.RISK_VEHICLE, new TripRiskIndexStrategy());
    }

    // 按单元类型分发到对应的处理策略,非内置类型走扩展策略
    public static void processingUnit(IDataModel model, String unitTypeStr, IPageCache pageCache) throws Exception {
        // Any failure, including the "Unknown unitType" errors below, reaches the caller wrapped
        // in a plain Exception, with the original as its cause.
        try {
            // Names that UnitType does not recognise go to the extension map. So a built-in type
            // missing from strategyMap and an unregistered dynamic name both end in
            // IllegalArgumentException.
            if(UnitType.exists(unitTypeStr)){
                UnitType unitType = UnitType.valueOf(unitTypeStr);
                ProcessingStrategy strategy = strategyMap.get(unitType);
                if (strategy == null) {
                    throw new IllegalArgumentException("Unknown unitType: " + unitTypeStr);
                }
                strategy.process(model, pageCache, unitType);
            }else{
                DynamicEnum dynamicEnum = DynamicEnum.get(unitTypeStr);
                ProcessingStrategy extStrategy = extStrategyMap.get(dynamicEnum);
                if (extStrategy == null) {
                    throw new IllegalArgumentException("Unknown unitType: " + unitTypeStr);
                }
                extStrategy.processExt(model, pageCache, dynamicEnum);
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * 返回组织id+日期
     *
     * @param pageCache 记录页面类型
     */
    public static Map<String, Object> getParamMap(IDataModel model, IPageCache pageCache) {
        Date startDateObj = (Date) model.getValue("dataperiod_startdate");
        Date endDateObj = (Date) model.getValue("dataperiod_enddate");
        Object org = model.getValue("org");

        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);

        String tenantId = RequestContext.get().getTenantId();
        String cacheKey = pageCache.getPageId();
        // The page type is read from the shared cache under pageId + tenantId + "page_type". Only
        // the value "mob" switches the lookup to the mobile fields.
        String pageType = CacheManager.getSimpleDataCache(cacheKey + tenantId + "page_type", String.class);

        if ("mob".equals(pageType)) {
            startDateObj = (Date) model.getValue("dataperiod_startdate_mob");
            endDateObj = (Date) model.getValue("dataperiod_enddate_mob");
            org = model.getValue("org_mob");
            // Passes the mobile marker and its cache key on, so later steps can find the page type
            // again.
            paramMap.put(cacheKey + tenantId + "page_type", pageType);
            paramMap.put("mob_cacheKey", cacheKey + tenantId + "page_type");
        }

        // 人员体检卡获取年份
        if ("userboards".equals(pageCache.get("boards_type"))) {
            Date summaryyear = (Date) model.getValue("useryear");
            // Only the year of the chosen date is kept, so any date in a year yields that year.
            int year = TripBoardsUtil.convertDateToLocalDate(summaryyear).getYear();
            paramMap.put("summaryyear", year);
        }

        Long orgId = ErCommonUtils.getPk(org);

        LocalDate beginDate = TripBoardsUtil.convertDateToLocalDate(startDateObj);
        LocalDate currentDate = LocalDate.now();

        // A cached "org$start$end" entry under the page id replaces the form's org and dates.
        // Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric org
        // throws NumberFormatException.
        if (pageCache.getAll().containsKey(cacheKey)) {
            String cacheData = pageCache.get(cacheKey);

            String[] split = cacheData.split("\\$");

            String orgIdStr = split[0];
            String startDateStr = split[1];
            String endDateStr = split[2];

            orgId = Long.parseLong(orgIdStr);
            startDateObj = TripBoardsUtil.converLocalDataToDate(LocalDate.parse(startDateStr));
            endDateObj = TripBoardsUtil.converLocalDataToDate(LocalDate.parse(endDateStr));
            beginDate = LocalDate.parse(startDateStr);
        }

        LocalDate threeMonthsAgo = currentDate.minusMonths(1);
        threeMonthsAgo = threeMonthsAgo.with(TemporalAdjusters.firstDayOfMonth());

        if (beginDate.isAfter(threeMonthsAgo) && beginDate.isBefore(currentDate)) {
        }


        paramMap.put("beginDate", startDateObj);
        paramMap.put("endDate", endDateObj);
        paramMap.put("rootOrg", orgId);

        // 对所有子组织ID进行缓存
        long currUserId = RequestContext.get().getCurrUserId();
        // The org id set is cached per user and root org under "userId_orgId". A null or empty
        // cached set counts as a miss.
        Set cacheOrg = CacheManager.getSimpleDataCache(currUserId + "_" + orgId, HashSet.class);
        // On a miss the root's descendants are fetched, the root is added, and the list is cached
        // for later calls. When orgId is null, no "orgIds" entry is written at all.
        if (orgId != null && (cacheOrg == null || cacheOrg.isEmpty())) {
            List<Long> orgIds = OrgTreeService.getAllChildIds(orgId);
            orgIds.add(orgId);
            CacheManager.putSimpleDataCache(currUserId + "_" + orgId, orgIds);
            paramMap.put("orgIds", new HashSet<>(orgIds));
        } else if (orgId != null) {
            Set<Long> orgIds = new HashSet<>(16);
            for (Object item : cacheOrg) {
                if (Objects.isNull(item)) {
                    continue;
                }

                // Each cached element is read back by parsing its string form into a Long. Null
                // elements are skipped.
                orgIds.add(Long.parseLong(item.toString()));
            }
            // If every cached element was null, the query falls back to the root org alone.
            if (orgIds.isEmpty()) {
                orgIds.add(orgId);
            }
            paramMap.put("orgIds", orgIds);
        }

        return paramMap;
    }

    /**
     * Requires "beginDate", "endDate" and "orgIds" in the map, as getParamMap sets them when an
     * org is known. The "in" threshold comes from configuration and defaults to 10000.
     */
    public static void putAlgoxFlag(Map<String, Object> paramMap) {
        String inThreshold = ConfigurationUtil.getString("orm.opt.in.threshold");
        if (StringUtils.isEmpty(inThreshold)) {
            inThreshold = "10000";
        }
        Date beginDate = (Date) paramMap.get("beginDate");
        Date endDate = (Date) paramMap.get("endDate");
        LocalDate localBeginDate = TripBoardsUtil.convertDateToLocalDate(beginDate);
        LocalDate localEndDate = TripBoardsUtil.convertDateToLocalDate(endDate);
        // Counts whole months plus one. A start on a month's first day and an end on the last day
        // of the eleventh month after it gives 11 + 1 = 12, which does not pass the "> 12" check.
        long between = ChronoUnit.MONTHS.between(localBeginDate, localEndDate) + 1;
        Set<Long> orgIds = (Set<Long>) paramMap.get("orgIds");
        Object rootOrg = paramMap.get("rootOrg");
        // Both conditions must hold. For example, 20000 orgs over a 12-month span do not set
        // isAlgox.
        if (orgIds.size() >= Integer.parseInt(inThreshold) && between > 12L) {
            paramMap.put("isAlgox", true);
        }

        // Set when there are 1000 or more orgs, or when the chosen root is the tenant's root org,
        // whatever the span.
        if (orgIds.size() >= 1000 || rootOrg != null && OrgUnitServiceHelper.getRootOrgId() == Long.parseLong(rootOrg.toString())) {
            paramMap.put("gtInThresholdFlag", true);
        }
    }

    public static void executeFun(Map<String, Object> paramMap, DataProcessHandle dataProcessHandle, String percentKey, String resultKey, String overFlag, IPageCache pageCache) throws Exception {
        // Every key the handle reads is scoped by the page's common cache prefix plus "_". For
        // example, percentKey "p" becomes prefix + "_p".
        String prefix = TripBoardsUtil.returnCommonCacheFix(pageCache) + "_";
        paramMap.put("percentKey", prefix + percentKey);
        paramMap.put("resultKey", prefix + resultKey);
        paramMap.put("overFlag", prefix + overFlag);
        paramMap.put("pageId", pageCache.getPageId());
        // The page cache is attached before execution so that the handle can use it while it runs.
        dataProcessHandle.setPageCache(pageCache);
        // Only the presence of "isAlgox" is checked, not its value, and only putAlgoxFlag sets it.
        if (paramMap.containsKey("isAlgox")) {
            dataProcessHandle.executeAlgoX();
        } else {
            dataProcessHandle.execute();
        }
    }

    /**
     * An empty list or a null strategy is ignored. Registering an enum again replaces its earlier
     * strategy.
     */
    public static void registerStrategyMap(List<DynamicEnum> enums ,ProcessingStrategy strategy){
        if(enums.isEmpty() || strategy == null){
            return;
        }
        for(DynamicEnum dynamicEnum : enums){
            extStrategyMap.put(dynamicEnum, strategy);
        }
    }
}
