/*
 * Matches trip-provider city records against the er_city base data, keeps er_city rows in step
 * with the enabled city administrative divisions, and reads city codes and IDs from the cached
 * er_city records for booking requests. Sync code may call getDynamicObjects, which returns
 * updated er_city rows that saveTripCityData then writes in batches built by groupPostDataMap. The
 * lookups read through BusinessDataServiceHelper.loadFromCache. A global switch from
 * TripSyncConfigUtil decides whether they return the fullcityid field or the cityid field.
 * judgeCityName is a separate string helper that strips one administrative suffix from a city
 * name.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class TripCityUtil {
	private static Log logger = LogFactory.getLog(TripCityUtil.class);

	/**
	 * Used in two ways: as the row count at which saveTripCityData switches to that same batch
	 * size, and as the batch size itself.
	 */
	private static int eachLen = 1000000;

	// 携程获取城市基础资料编码
	@Deprecated
	public static List<DynamicObject> getDynamicObjects(JSONArray cropCityJsonArrays) {
		// Each JSON city is checked against every cached er_city row, so the cost grows with both
		// counts. A row can be added more than once if several JSON entries match it.
		List<DynamicObject> cityDynamicObjectList = new ArrayList<>();
		String setectProperties = "id,nameen,admindivisionid.country.name,admindivisionid.fullspell,code,cityID,namePinyin";
		Map<Object, DynamicObject> objectDynamicObjectMap =
				BusinessDataServiceHelper.loadFromCache("er_city", setectProperties, new QFilter[] {});
		for (int i = 0; i < cropCityJsonArrays.size(); i++) {
			JSONObject cropCityJsonArray = (JSONObject) cropCityJsonArrays.get(i);
			String name_En = cropCityJsonArray.getString("name_En");
			String countryName = cropCityJsonArray.getString("countryName");
			String code = cropCityJsonArray.getString("code");
			Integer cityid = cropCityJsonArray.getInteger("cityID");
			String namepinyin = cropCityJsonArray.getString("namePinyin");
			String name = cropCityJsonArray.getString("name");
			//去除名称中的特殊符号进行匹配
			String name_EnStr = name_En.replaceAll("[\\pP\\p{Punct}]", "");
			// A row matches only when its division full spell, country name and division name are
			// all non-null and equal, ignoring case, to the punctuation-stripped English name, the
			// country name and the local name.
			for (DynamicObject value : objectDynamicObjectMap.values()) {
				if (value.getString("admindivisionid.fullspell") != null
						&& value.getString("admindivisionid.country.name") != null
						&& value.getString("admindivisionid.name") != null && value
								.getString("admindivisionid.fullspell").equalsIgnoreCase(name_EnStr)
						&& value.getString("admindivisionid.country.name").equalsIgnoreCase(countryName)
						&& value.getString("admindivisionid.name").equalsIgnoreCase(name)) {

					value.set("code", code);
					value.set("cityid", cityid);
					value.set("namepinyin", namepinyin);
					cityDynamicObjectList.add(value);
				}
			}
		}
		return cityDynamicObjectList;

	}

	// 更新商旅城市信息
	public static void saveTripCityData(List<DynamicObject> cityDynamicObjectList) {
		try {
			if (cityDynamicObjectList != null && cityDynamicObjectList.size() > 0) {
				int tmpEachLen = eachLen;
				int parSize;
				// Lists shorter than 1000000 are saved in groups of 1000. For example, 2500 rows
				// give groups of 1000, 1000 and 500. Only lists of 1000000 or more rows use the
				// larger group size.
				if (cityDynamicObjectList.size() >= tmpEachLen) {
					parSize = tmpEachLen;
				}else{
					parSize = 1000;
				}
				Map<Integer, List<DynamicObject>> cityDynamicObjectMaps =
						groupPostDataMap(cityDynamicObjectList, parSize);
				for (List<DynamicObject> cityGroupList : cityDynamicObjectMaps.values()) {
					SaveServiceHelper.save(cityGroupList.toArray(new DynamicObject[cityGroupList.size()]));
					// Each saved group is removed from the caller's list, so the list passed in
					// shrinks as the saves complete. Any exception is logged and not rethrown, so
					// a failed group also stops the groups after it.
					cityDynamicObjectList.removeAll(cityGroupList);
				}
				
			}
		} catch (Exception e) {
			logger.error("商旅集成,更新商旅城市信息失败:", e);
		}
	}
	
	/**
	 * 数据分组
	 * 
	 * @param dynamicObjectList
	 * @param eachLen 每组数据，最大多少
	 * @return
	 */
	private static Map<Integer, List<DynamicObject>> groupPostDataMap(List dynamicObjectList, int eachLen) {
		// The group count is size / eachLen + 1. For example, 2500 / 1000 + 1 = 3. When the size
		// is an exact multiple of eachLen, the last group is left empty.
		int size = dynamicObjectList.size() / eachLen + 1;
		Map<Integer, List<DynamicObject>> map = new HashMap<Integer, List<DynamicObject>>(size);
		for (int i = 0; i < size; i++) {
			map.put(i, new ArrayList<DynamicObject>(eachLen));
		}
		for (int i = 0; i < dynamicObjectList.size(); i++) {
			// Integer division puts items 0 to 999 in group 0 and items 1000 to 1999 in group 1,
			// which keeps the input order within each group.
			int index = i / eachLen;
			map.get(index).add((DynamicObject) dynamicObjectList.get(i));
		}
		return map;
	}

	/**
	 * 更新商旅城市表
	 */
	public static void updateAdmindivisionIDList() {
		QFilter filter = new QFilter("iscity", "=", Boolean.TRUE);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		filter = filter.and(enableFilter);
		QFilter[] filters = {filter};
		DynamicObjectCollection admindivisionIdsCol = QueryServiceHelper.query("bd_admindivision", "id", filters);
		Set<Long> admindivisionIds = new HashSet<>();

		for (DynamicObject admindivisionObj : admindivisionIdsCol) {
			admindivisionIds.add(admindivisionObj.getLong("id"));
		}

		QFilter[] cityFilters = {new QFilter("enable", "=", Boolean.TRUE)};
		DynamicObjectCollection cityIdsCol = QueryServiceHelper.query("er_city", "id", cityFilters);
		Set<Long> cityIds = new HashSet<>();
		Set<Long> allCityIds = new HashSet<>();

		for (DynamicObject cityObj : cityIdsCol) {
			cityIds.add(cityObj.getLong("id"));
		}
		// The full set of city IDs is copied here because cityIds is reduced on the next line, and
		// the second set difference needs the original set.
		allCityIds.addAll(cityIds);
		// 需要删除的商旅城市表行政区划ID
		cityIds.removeAll(admindivisionIds);
		// 需要新增的商旅城市行政区划ID
		admindivisionIds.removeAll(allCityIds);

		String insertSql =
				"INSERT INTO T_ER_TRIPCITY (FID, FSTATUS, FENABLE, FCREATETIME, FMODIFYTIME, FADMINDIVISIONID) VALUES(?, ?, ?, ?, ?, ?)";
		List<Object[]> insertParamsList = new ArrayList<>(admindivisionIds.size());
		for (Long id : admindivisionIds) {
			// The trip-city row reuses the division ID as its own FID and as FADMINDIVISIONID. It
			// is created with status C and enable flag 1, and both timestamps are set to the
			// current time.
			insertParamsList.add(new Object[] {id, "C", "1", new Date(), new Date(), id});
		}

		try {
			// Deletion runs first. If it throws, the inserts are skipped and the exception is
			// logged and passed on to the caller.
			if (cityIds.size() > 0) {
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("er_city"), cityIds.toArray());
			}
			if (admindivisionIds.size() > 0) {
				DB.executeBatch(new DBRoute("er"), insertSql, insertParamsList);
			}
		} catch (Exception e) {
			logger.error("商旅集成,更新行政区划ID出现异常:", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 携程，获取出发地目的地信息
	 * 
	 * @param fromAdmindivisionID
	 * @param toAdmindivisionID
	 * @return
	 */
	public static Map<String, String> getCityInfo(Object fromAdmindivisionID, Object toAdmindivisionID) {
		Map<String, String> cityMap = new HashMap<>();
		// Only a null departure ID returns the empty map. The destination ID is parsed without a
		// null check.
		if (fromAdmindivisionID == null) {
			return cityMap;
		}
		Object[] ids = {fromAdmindivisionID, toAdmindivisionID};
		QFilter noFilter = new QFilter("id", "in", ids);
		QFilter[] qFilters = {noFilter};
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_city",
				"code,cityid,namepinyin,fullcityid", qFilters);

		// The cache map is looked up with Long keys, so each ID is parsed from its string form
		// first. An ID missing from the cache leaves that side's keys out of the result.
		DynamicObject fromObject = map.get(Long.parseLong(fromAdmindivisionID.toString()));
		DynamicObject toObject = map.get(Long.parseLong(toAdmindivisionID.toString()));

		boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");

		if (fromObject != null) {
			if (paramValue) {
				cityMap.put("fromFullCityID", fromObject.getString("fullcityid"));
			}
			cityMap.put("fromCode", fromObject.getString("code"));
			cityMap.put("fromPinyin", fromObject.getString("namepinyin"));
		}
		if (toObject != null) {
			if (paramValue) {
				// In full-ID mode, toID and toFullCityID both carry fullcityid. Otherwise toID
				// carries cityid and no full-ID keys are added.
				cityMap.put("toID", toObject.getString("fullcityid"));
				cityMap.put("toFullCityID", toObject.getString("fullcityid"));
			} else {
				cityMap.put("toID", toObject.getString("cityid"));
			}
			cityMap.put("toCode", toObject.getString("code"));
			cityMap.put("toPinyin", toObject.getString("namepinyin"));
		}
		// This flag is written whenever the departure ID is non-null, so callers can tell which
		// kind of ID toID holds.
		cityMap.put("isUsedFullCityId", Boolean.toString(paramValue));
		return cityMap;
	}

	/**
	 * 获取城市编码，城市ID
	 * 
	 * @param admindivisionIDs
	 * @return
	 */
	@SdkDeprecated
	public static List<Set<String>> getCityCodeAndIds(Set<Long> admindivisionIDs) {
		QFilter noFilter = new QFilter("id", "in", admindivisionIDs);
		QFilter[] qFilters = {noFilter};
		// The result always holds two sets: index 0 has the codes and index 1 has the city IDs. In
		// full-ID mode the code set stays empty. LinkedHashSet drops duplicates and keeps the
		// cache iteration order.
		List<Set<String>> list = new ArrayList<>(2);
		Map<Object, DynamicObject> map =
				BusinessDataServiceHelper.loadFromCache("er_city", "code,cityid,fullcityid", qFilters);
		Set<String> codes = new LinkedHashSet<>(map.size());
		Set<String> cityids = new LinkedHashSet<>(map.size());
		boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");
		for (DynamicObject dobject : map.values()) {
			if (paramValue) {
				// A value of "0" is skipped. In the cityid branch the row's code is still
				// collected before this check.
				if ("0".equals(dobject.getString("fullcityid"))) {
					continue;
				} else {
					cityids.add(dobject.getString("fullcityid"));
				}
			} else {
				codes.add(dobject.getString("code"));
				if ("0".equals(dobject.getString("cityid"))) {
					continue;
				} else {
					cityids.add(dobject.getString("cityid"));
				}

			}
		}
		list.add(codes);
		list.add(cityids);
		return list;
	}

	public static Set<String> getCityIds(Set<Long> admindivisionIDs) {
		QFilter noFilter = new QFilter("id", "in", admindivisionIDs);
		QFilter[] qFilters = {noFilter};
		Map<Object, DynamicObject> map =
				BusinessDataServiceHelper.loadFromCache("er_city", "code,cityid,fullcityid", qFilters);
		boolean paramValue = TripSyncConfigUtil.getBoolean("Ctrip_obtain_full_Interface");
		Set<String> cityids = new LinkedHashSet<>(map.size());
		// One field is chosen for all rows. Rows whose value is "0" are left out.
		String billfield = "cityid";
		if (paramValue) {
			billfield = "fullcityid";
		}
		for (DynamicObject dobject : map.values()) {
			if ("0".equals(dobject.getString(billfield))) {
				continue;
			} else {
				cityids.add(dobject.getString(billfield));
			}
		}
		return cityids;
	}

	public static Map<Long, Object> getDiDiCityId(Long admindivisionID) {
		QFilter noFilter = new QFilter("id", "=", admindivisionID);
		QFilter[] qFilters = {noFilter};
		Map<Object, DynamicObject> map =
				BusinessDataServiceHelper.loadFromCache("er_city", "id,didicityid", qFilters);
		// The result has at most one entry, keyed by the ID passed in. It is empty when the city
		// is not in the cache.
		Map<Long, Object> cityidMap = new HashMap<>(map.size());
		for (DynamicObject dobject : map.values()) {
			cityidMap.put(admindivisionID, dobject.getLong("didicityid"));
		}
		return cityidMap;
	}

	// 携程同步 截取城市名称，去掉结尾的：市，区，县，自治州，自治区，自治县
	public static String judgeCityName(String cityName) {
		// Null, empty and whitespace-only names are returned unchanged.
		if (StringUtils.isBlank(cityName)) {
			return cityName;
		}
		int needSubIndex = 0;
		// The suffixes come from ResManager resources, but the number of characters removed is
		// fixed at 1 or 3.
		if (cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business", new Object[0]))
				|| cityName.endsWith(ResManager.loadKDString("区", "CitySuffix_1", "fi-er-business", new Object[0]))
				|| cityName.endsWith(ResManager.loadKDString("县", "CitySuffix_2", "fi-er-business", new Object[0]))) {
			needSubIndex = 1;
		}
		// This check runs second, so a three-character suffix overrides a one-character match. For
		// example, a name ending in 自治区 also ends in 区, and 3 characters are removed, not 1. A
		// name ending in 市, such as 杭州市, loses one character and becomes 杭州.
		if (cityName
				.endsWith(ResManager.loadKDString("自治州", "CitySuffix_4", "fi-er-business", new Object[0]))
				|| cityName
						.endsWith(ResManager.loadKDString("自治区", "CitySuffix_3", "fi-er-business", new Object[0]))
				|| cityName.endsWith(ResManager
						.loadKDString("自治县", "CitySuffix_5", "fi-er-business", new Object[0]))) {
			needSubIndex = 3;
		}
		int length = cityName.length();
		if (length >= needSubIndex) {
			cityName = cityName.substring(0, length - needSubIndex);
		}
		return cityName;
	}

}
