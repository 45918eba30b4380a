/*
 * Fills board indexes. `process` builds one parameter map from the model and page cache, then
 * picks a handler by UnitType, and unlisted types do nothing. Plane, hotel, train, vehicle, rank
 * and YOY hand a DataProcessHandle with progress, result and completion-flag names to
 * DataProcessUtils.executeFun. The expense-spread and map handlers set those keys from the common
 * cache prefix and run their handles directly. The map handler also clears the user's other cached
 * board keys and loads city coordinates before it runs.
 */
package kd.fi.er.formplugin.web.tripboards.service.impl;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.service.OrgTreeService;
import kd.fi.er.formplugin.web.tripboards.service.ProcessingStrategy;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.tripindex.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.HotelDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.PlaneDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TrainDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripAllExpenseAndRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripExpenseSpreadDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripTravelDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripYearBasicAnlyDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.VehicleDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripFinanceBoardsIndexStrategy implements ProcessingStrategy {
    @Override
    public void process(IDataModel model, IPageCache pageCache, UnitType unitType) throws Exception {

        // The chosen handler shares this map, and the spread and map handlers add their keys and
        // inputs to it.
        Map<String, Object> paramMap = DataProcessUtils.getParamMap(model, pageCache);
        switch (unitType) {
            case PLANE:
                dealPlaneExpenseIndex(paramMap, pageCache);
                break;
            case HOTEL:
                dealHotelExpenseIndex(paramMap, pageCache);
                break;
            case TRAIN:
                dealTrainExpenseIndex(paramMap, pageCache);
                break;
            case VEHICLE:
                dealVehicelExpenseIndex(paramMap, pageCache);
                break;
            case EXPENSE_RANK:
                dealAllExpenseIndex(paramMap, pageCache);
                break;
            case EXPENSE_SPREAD:
                dealTripExpenseSpreadIndex(paramMap, pageCache);
                break;
            case YOY:
                dealYOYIndex(paramMap, pageCache);
                break;
            case MAP:
                dealTripJourneyIndex(paramMap, pageCache);
                break;
            default:
                break;
        }
    }

    private static void dealPlaneExpenseIndex(Map<String, Object> paramMap, IPageCache pageCache) throws Exception {
        // Plane, hotel, train, rank and YOY set the algox flag before executing. The vehicle
        // handler does not.
        DataProcessUtils.putAlgoxFlag(paramMap);
        // The three strings follow the same percent, result and completion-flag pattern that the
        // spread and map handlers write into percentKey, resultKey and overFlag.
        DataProcessUtils.executeFun(paramMap, new PlaneDataProcessHandle(paramMap), "plane_task_percent", "plane_result", "OVER_PLANE", pageCache);
    }

    private static void dealHotelExpenseIndex(Map<String, Object> paramMap, IPageCache pageCache) throws Exception {
        DataProcessUtils.putAlgoxFlag(paramMap);
        DataProcessUtils.executeFun(paramMap, new HotelDataProcessHandle(paramMap), "hotel_task_percent", "hotel_result", "OVER_HOTEL", pageCache);
    }

    private static void dealTrainExpenseIndex(Map<String, Object> paramMap, IPageCache pageCache) throws Exception {
        DataProcessUtils.putAlgoxFlag(paramMap);
        DataProcessUtils.executeFun(paramMap, new TrainDataProcessHandle(paramMap), "train_task_percent", "train_result", "OVER_TRAIN", pageCache);
    }

    private static void dealVehicelExpenseIndex(Map<String, Object> paramMap, IPageCache pageCache) throws Exception {
        DataProcessUtils.executeFun(paramMap, new VehicleDataProcessHandle(paramMap), "vehicle_task_percent", "vehicle_result", "OVER_VEHICLE", pageCache);
    }

    private static void dealTripExpenseSpreadIndex(Map<String, Object> paramMap, IPageCache pageCache) throws Exception {
        String cachePrefix = TripBoardsUtil.returnCommonCacheFix(pageCache);
        // Unlike the other two keys, the completion flag is appended without an underscore after
        // the prefix.
        paramMap.put("percentKey", cachePrefix + "_expense_task_percent");
        paramMap.put("resultKey", cachePrefix + "_trip_expense_result");
        paramMap.put("overFlag", cachePrefix + "OVER_EXPENSE_SPREAD");
        Object rootOrg = paramMap.get("rootOrg");
        // rootOrg must be present and numeric. If the child map is not cached, the list is empty
        // and only the root org is queried.
        List<Long> orgIds = OrgTreeService.getAllChildIds(Long.valueOf(rootOrg.toString()));
        orgIds.add(Long.valueOf(rootOrg.toString()));

        // The set drops any duplicate ids before the handle reads orgIds.
        paramMap.put("orgIds", new HashSet<>(orgIds));
        DataProcessHandle tripExpenseSpreadDataProcessHandle = new TripExpenseSpreadDataProcessHandle(paramMap);
        tripExpenseSpreadDataProcessHandle.setPageCache(pageCache);
        tripExpenseSpreadDataProcessHandle.execute();
    }

    private static void dealAllExpenseIndex(Map<String, Object> paramMap, IPageCache pageCache) throws Exception {
        DataProcessUtils.putAlgoxFlag(paramMap);
        DataProcessUtils.executeFun(paramMap, new TripAllExpenseAndRankDataProcessHandle(paramMap), "all_expense_task_percent", "all_expense_result", "OVER_ALL_EXPENSE", pageCache);
    }


    private static void dealYOYIndex(Map<String, Object> paramMap, IPageCache pageCache) throws Exception {
        DataProcessUtils.putAlgoxFlag(paramMap);
        // rootOrg must be present and parse as a long, or this step throws before any execution.
        long orgId = Long.parseLong(paramMap.get("rootOrg").toString());
        if (orgId == OrgUnitServiceHelper.getRootOrgId()) {

        }
        DataProcessUtils.executeFun(paramMap, new TripYearBasicAnlyDataProcessHandle(paramMap), "yoy_task_percent", "yoy_result", "OVER_YOY", pageCache);
    }


    private static void dealTripJourneyIndex(Map<String, Object> paramMap, IPageCache pageCache) throws Exception {
        // Keys listed for this user under the TRIP_BOARD prefix form the candidates for removal.
        List<String> needRemoveKeys = CacheManager.getRedisCache().getKeysWithPrefix("TRIP_BOARD", RequestContext.get().getCurrUserId() + "_");
        long currUserId = RequestContext.get().getCurrUserId();
        String prefix = currUserId + "_";
        String[] overFlag = new String[]{prefix + "OVER_PLANE", prefix + "OVER_HOTEL", prefix + "OVER_TRAIN", prefix + "OVER_VEHICLE", prefix + "OVER_ALL_EXPENSE", prefix + "OVER_EXPENSE_SPREAD", prefix + "OVER_MAP", prefix + "OVER_YOY", };
        List<String> list = Arrays.asList(overFlag);
        String commonCacheFix = TripBoardsUtil.returnCommonCacheFix(pageCache);
        String percentKey = commonCacheFix + "_map_task_percent";
        // Keys are kept from deletion when they lack the user prefix, are a completion flag or are
        // this page's map percent key. Example for user 7: "7_OVER_PLANE" survives, while any
        // other returned key starting with "7_", such as a result key, is deleted.
        needRemoveKeys.removeIf(needRemoveKey -> !needRemoveKey.startsWith(currUserId + "_") || list.contains(needRemoveKey) || percentKey.equals(needRemoveKey));

        CacheManager.remove(needRemoveKeys);
        paramMap.put("percentKey", percentKey);
        paramMap.put("resultKey", commonCacheFix + "_map_result");
        paramMap.put("overFlag", commonCacheFix + "OVER_MAP");
        // Reads the whole coordinate table on each call, with no filter.
        String sql = "select FCITYNAME,FLONGITUDE,FLATITUDE from T_ER_LON_LAT";
        List<ThreeTuple<String, String, String>> dataList = Lists.newArrayList();
        //获取城市经纬度
        DB.query(DBRoute.of("er"), sql, rs -> {
            while (rs.next()) {
                String cityName = rs.getString("FCITYNAME");
                String lon = rs.getString("FLONGITUDE");
                String lat = rs.getString("FLATITUDE");
                dataList.add(new ThreeTuple<>(cityName, lon, lat));
            }
            return null;
        });

        paramMap.put("latAndLon", dataList);
        DataProcessHandle tripTravelDataProcessHandle = new TripTravelDataProcessHandle(paramMap);
        tripTravelDataProcessHandle.setNeedCache(Boolean.FALSE);
        tripTravelDataProcessHandle.setPageCache(pageCache);
        // With isReal present the map runs at once. Otherwise it waits one second first.
        if (paramMap.containsKey("isReal")) {
            tripTravelDataProcessHandle.execute();
        } else {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                return;
            } finally {
                // Code in finally runs even when the sleep is interrupted and the catch returns,
                // so the handle executes in both paths.
                tripTravelDataProcessHandle.execute();
            }
        }
    }

}
