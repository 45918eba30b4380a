/*
 * Resolves values from a travel request bill for a trip sync, one public method per mapped field.
 * Each method takes a parameter map (holding entries such as "bill", "billfield", "billValue",
 * "params" and "jsonvalue") plus a TripSyncLogParam, and returns an Object that may be a string,
 * number, set or list. City, date and traveler readers pull raw values through
 * TripCommonUtil.getDValueByfield on the "billfield" path and reduce them to sets, joined strings
 * or row maps. Control-setting readers share one settings map built by getTripSetting per bill
 * number, and fall back to fixed defaults when that map has no control object. Lookups for city
 * codes, settings, reimbursement levels, country codes and cost centers go through
 * ActionLocalCache under the class's key constants, so methods using the same key and sub-key can
 * share one computed value.
 */
package kd.fi.er.business.trip.v2.plugin.req;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.ReimburseLevelContext;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.OrgPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 差旅申请单字段获取插件
 */
@SuppressWarnings("unchecked")
public class ReqBillPlugin {

	/**
	 * Used by the area-code readers and getIsHaveForeignCity to log a missing bill.
	 */
	private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);

	/**
	 * Cache key for city id lookups. getCIds and getCIdStrByBill pair it with the id set's string
	 * form plus the trace id, so a result is shared only for the same id set within one trace.
	 */
	public static final String REQ_BILL_DYNAMIC_OBJECT_ID = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID";

	/**
	 * 同一个申请单取过一次的值，就放入缓存，方便之后使用
	 */
	public static final String REQ_BILL_DYNAMIC_OBJECT_ID_CODE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID_CODE";
	/**
	 * Start and end dates each get three keys, one per format (day, day with time, milliseconds),
	 * so a value cached in one format is not returned for another. Each key is sub-keyed by bill
	 * number alone.
	 */
	public static final String REQ_BILL_DYNAMIC_OBJECT_STARTDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STARTDATE";
	public static final String REQ_BILL_DYNAMIC_OBJECT_LONGSTARTDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_LONGSTARTDATE";
	public static final String REQ_BILL_DYNAMIC_OBJECT_STSTARTDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STSTARTDATE";
	public static final String REQ_BILL_DYNAMIC_OBJECT_ENDDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ENDDATE";
	public static final String REQ_BILL_DYNAMIC_OBJECT_LONGENDDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_LONGENDDATE";
	public static final String REQ_BILL_DYNAMIC_OBJECT_STENDDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STENDDATE";
	/**
	 * Shared by every control-setting reader with the bill number as sub-key. getBillById also
	 * uses it, with "billId-traceid" as sub-key, so the two uses stay apart only through their
	 * sub-keys.
	 */
	public static final String REQ_BILL_DYNAMIC_OBJECT_CRL = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL";
	/**
	 * Sub-keyed by country id. It holds the two-letter country code, or "CN" when the country
	 * record is missing.
	 */
	public static final String REQ_BILL_DYNAMIC_OBJECT_TWO_COUNTRY_CODE_MAP = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_TWO_COUNTRY_CODE_MAP";
	public static final String REQ_BILL_DYNAMIC_OBJECT_COSTTENTER = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_COSTTENTER";
	public static final String REQ_BILL_DYNAMIC_OBJECT_COSTTENTER_NUMBER = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_COSTTENTER_NUMBER";
	/**
	 * Sub-keyed by bill number only, so the reimbursement context built by whichever
	 * passenger-list method runs first for a bill can be the one the other passenger-list methods
	 * receive.
	 */
	public static final String REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT";

	/**
	 * Holder class: the JVM creates the single instance the first time getInstance touches this
	 * class, which gives lazy, thread-safe initialization without locks.
	 */
	private static class loadClass {
		private static ReqBillPlugin service = new ReqBillPlugin();
	}

	public static ReqBillPlugin getInstance(){
		return loadClass.service;
	}

	/**
	 * Returns the city id set, which is index 1 of the list built by getIdsAndCodes, or null with
	 * no bill. The cache sub-key is the bill number only, so this method and getCodesByBill share
	 * one list, and the "billfield" present when that list was first built decides both results.
	 */
	public Object getIdsByBill(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		List<Set<String>> cityCodeAndIds = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID_CODE,req.getString("billno")
				, () ->getIdsAndCodes(req, map, tripSyncLogParam));
		return cityCodeAndIds.get(1);
	}

	/**
	 * Returns the raw value at "billfield" with no formatting. A missing "billfield" entry reads
	 * the empty path.
	 */
	public Object getTime(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		String billfield = map.getOrDefault("billfield","").toString();
		return TripCommonUtil.getDValueByfield(req,billfield);
	}

	/**
	 * Collects city ids with getBillCityIds and converts them through TripCityUtil. Callers read
	 * index 0 as city codes and index 1 as ids, so that ordering must hold for any change here.
	 */
	private List<Set<String>> getIdsAndCodes(DynamicObject req, Map<String,Object> map, TripSyncLogParam tripSyncLogParam){

		Set<Long> ids = getBillCityIds(req, map);
		return TripCityUtil.getCityCodeAndIds(ids);
	}

	/**
	 * Wraps "billValue" as a one-element set of its string form. It needs no bill, and a missing
	 * entry yields a set holding an empty string.
	 */
	public Object getBillValuess(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){

		String billValue = map.getOrDefault("billValue","").toString();
		Set<String> strs = new HashSet<>(1);
		strs.add(billValue);
		return strs;
	}

	/**
	 * Unions three groups of city ids: the cities at "billfield", the pass-way cities when config
	 * "ctrip_PassWay_Push" is on, and the opposite end of the trip rows. With billfield
	 * "tripentry.to.id" the opposite field is "tripentry.from.id". With "tripentry.from.id", or
	 * any other path, it is "tripentry.to.id", so a non-standard billfield still adds all
	 * destinations.
	 */
	private Set<Long> getBillCityIds(DynamicObject req, Map<String,Object> map){
		String billfield = map.getOrDefault("billfield","").toString();
		Object value = TripCommonUtil.getDValueByfield(req,billfield);
		Set<Long> billFieldCityIds = new HashSet<>(16);
		Set<Long> passWayCityIds = new HashSet<>(16);
		Set<Long> otherEndCityIds = new HashSet<>(16);
		// Values that are null or have an empty string form are skipped. getCityIdInfo also
		// returns an empty set for any value that is not an array.
		if(value != null && !value.toString().isEmpty()){
			billFieldCityIds = getCityIdInfo(value);
		}

		Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");
		if(ispasswaypush){
			Object passWayValue = TripCommonUtil.getDValueByfield(req,"tripentry.mulwayto.id");
			if(passWayValue != null && !passWayValue.toString().isEmpty()){
				passWayCityIds = getCityIdInfo(passWayValue);
			}
		}

		String field = "";
		if("tripentry.to.id".equals(billfield)){
			field = "tripentry.from.id";
		}else {
			field = "tripentry.to.id";
		}
		Object otherValue = TripCommonUtil.getDValueByfield(req,field);
		if(otherValue != null && !otherValue.toString().isEmpty()){
			otherEndCityIds = getCityIdInfo(otherValue);
		}
		// A set removes duplicates, so a city that is both a destination and a pass-way stop
		// appears once.
		Set<Long> ids = new HashSet<>(64);
		ids.addAll(billFieldCityIds);
		ids.addAll(passWayCityIds);
		ids.addAll(otherEndCityIds);
		return ids;
	}

	/**
	 * Joins the bill's city names with commas. Because HashSet order is not fixed, the order of
	 * names in the string is not fixed either.
	 */
	public Object getCityNamesStr(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Set<String> billCityNames = getBillCityNames(req, map);
		return StringUtils.join(billCityNames,",");
	}

	/**
	 * Mirrors getBillCityIds on the object paths, without the ".id" suffix, so getCityNameInfo
	 * receives DynamicObjects. The opposite-end test here compares against "tripentry.to", so a
	 * billfield ending in ".id" falls to the else branch.
	 */
	private Set<String> getBillCityNames(DynamicObject req, Map<String,Object> map){
		String billfield = map.getOrDefault("billfield","").toString();
		Object value = TripCommonUtil.getDValueByfield(req,billfield);
		Set<String> billFieldCityNames = new HashSet<>(16);
		Set<String> passWayCityNames = new HashSet<>(16);
		Set<String> otherEndCityNames = new HashSet<>(16);
		if(value != null && !value.toString().isEmpty()){
			billFieldCityNames = getCityNameInfo(value);
		}

		Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");
		if(ispasswaypush){
			// Pass-way values arrive as multi-basedata collections, which getCityNameInfo unwraps
			// through "fbasedataid".
			Object passWayValue = TripCommonUtil.getDValueByfield(req,"tripentry.mulwayto");
			if(passWayValue != null && !passWayValue.toString().isEmpty()){
				passWayCityNames = getCityNameInfo(passWayValue);
			}
		}

		String field = "";
		if("tripentry.to".equals(billfield)){
			field = "tripentry.from";
		}else {
			field = "tripentry.to";
		}
		Object otherValue = TripCommonUtil.getDValueByfield(req,field);
		if(otherValue != null && !otherValue.toString().isEmpty()){
			otherEndCityNames = getCityNameInfo(otherValue);
		}

		Set<String> names = new HashSet<>(64);
		names.addAll(billFieldCityNames);
		names.addAll(passWayCityNames);
		names.addAll(otherEndCityNames);
		return names;
	}

	/**
	 * Parses "billValue" as one city id and maps it through TripCityUtil.getCityIds. The value
	 * must be a numeric string, because the empty default makes Long.parseLong throw
	 * NumberFormatException. Example sub-key: id 123 with trace T becomes "[123]T".
	 */
	public Object getCIds(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		String billValue = map.getOrDefault("billValue","").toString();
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Set<Long> ids = new HashSet<>(64);
		ids.add(Long.parseLong(billValue));
		Set<String> cityCodeAndIds = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID, ids + tripSyncLogParam.getTraceid()
				, () -> TripCityUtil.getCityIds(ids));
		return StringUtils.join(cityCodeAndIds,",");
	}

	/**
	 * Keeps only the Long elements of an array value. Anything that is not an Object[], such as a
	 * single id or a string, yields an empty set.
	 */
	private Set<Long>  getCityIdInfo(Object value){
		if(value instanceof Object[]){
			Object[] os = (Object[])value;
			Set<Long> ids = new HashSet<>(os.length);
			for(Object o:os){
				if(o instanceof  Long){
					ids.add(Long.valueOf(o.toString()));
				}
			}
			return ids;
		}
		return new HashSet<>();
	}

	/**
	 * A plain DynamicObject element contributes its own "name". A multi-basedata collection
	 * contributes the "name" of each row's "fbasedataid". A missing name adds "" instead of being
	 * skipped.
	 */
	private Set<String>  getCityNameInfo(Object value){
		if(value instanceof Object[]){
			Object[] os = (Object[])value;
			Set<String> names = new HashSet<>(os.length);
			for(Object o:os){
				if(o instanceof  DynamicObject){
					ILocaleString name = ((DynamicObject) o).getLocaleString("name");
					names.add(name == null ? "" : name.getLocaleValue());
				}else if(o instanceof MulBasedataDynamicObjectCollection){
					for (DynamicObject dynamicObject : (DynamicObjectCollection) o) {
						DynamicObject mulwayto = dynamicObject.getDynamicObject("fbasedataid");
						ILocaleString name = mulwayto.getLocaleString("name");
						names.add(name == null ? "" : name.getLocaleValue());
					}
				}
			}
			return names;
		}
		return new HashSet<>();
	}

	/**
	 * Uses the same cached list as getIdsByBill but returns index 0, the city codes.
	 */
	public Object getCodesByBill(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		List<Set<String>> cityCodeAndIds = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID_CODE,req.getString("billno")
				, () -> getIdsAndCodes(req, map, tripSyncLogParam)) ;
		return cityCodeAndIds.get(0);
	}

	/**
	 * Returns the earliest date at "billfield" as "yyyy-MM-dd", cached per bill. The cast expects
	 * date2TimeStamp to return a String.
	 */
	public Object getStartTime(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		return (String)ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_STARTDATE,req.getString("billno")
				, () -> getMixTime(req, map, tripSyncLogParam, "yyyy-MM-dd"));
	}

	/**
	 * Returns the same earliest date with the time of day, "yyyy-MM-dd HH:mm:ss", under its own
	 * key.
	 */
	public Object getLongStartTime(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		return (String)ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_LONGSTARTDATE,req.getString("billno")
				, () -> getMixTime(req, map, tripSyncLogParam, "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Returns the earliest date as epoch milliseconds (a Long), because getMixTime treats the "ss"
	 * format as a request for Date.getTime().
	 */
	public Object getSTStartTime(Map<String,Object> map, TripSyncLogParam tripSyncLogParam) {
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		return ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_STSTARTDATE,req.getString("billno")
				, () -> getMixTime(req, map, tripSyncLogParam, "ss"));
	}

	/**
	 * Returns the latest date as epoch milliseconds, cached per bill under its own key.
	 */
	public Object getSTEndTime(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		if(null == map.get("bill")){
			return null;
		}
		DynamicObject req = (DynamicObject)map.get("bill");
		return  ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_STENDDATE,req.getString("billno")
				, () -> getMaxTime(req, map, tripSyncLogParam, "ss"));

	}

	/**
	 * Picks the earliest Date from the array value at "billfield" and ignores elements that are
	 * not Dates. At least one Date must be present: Collections.min on an empty set throws
	 * NoSuchElementException, and the set is also empty when the value is not an array.
	 */
	private Object getMixTime(DynamicObject req, Map<String,Object> map, TripSyncLogParam tripSyncLogParam, String format){
		String billfield = map.getOrDefault("billfield","").toString();
		Object value = TripCommonUtil.getDValueByfield(req,billfield);

		Set<Date> dates = new HashSet<>(32);
		if(value instanceof Object[]){
			Object[] os = (Object[])value;
			for(Object o:os){
				if(o instanceof  Date){
					dates.add((Date) o);
				}
			}
		}
		// "ss" acts as a marker here, not a date pattern: it returns milliseconds instead of
		// formatted text.
		if("ss".equals(format)){
			return Collections.min(dates).getTime();
		}
		return TripCommonUtil.date2TimeStamp(Collections.min(dates),format);
	}

	/**
	 * Returns the latest date as "yyyy-MM-dd", cached per bill.
	 */
	public Object getEndTime(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		if(null == map.get("bill")){
			return null;
		}
		DynamicObject req = (DynamicObject)map.get("bill");
		return  ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ENDDATE,req.getString("billno")
				, () -> getMaxTime(req, map, tripSyncLogParam, "yyyy-MM-dd"));
	}

	/**
	 * Returns the latest date with a time of day. getMaxTime sets that time to the end of the day
	 * instead of using the stored time.
	 */
	public Object getLongEndTime(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		if(null == map.get("bill")){
			return null;
		}
		DynamicObject req = (DynamicObject)map.get("bill");
		return  ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_LONGENDDATE,req.getString("billno")
				, () -> getMaxTime(req, map, tripSyncLogParam, "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Picks the latest Date the same way getMixTime picks the earliest, with the same need for at
	 * least one Date.
	 */
	private Object getMaxTime(DynamicObject req, Map<String,Object> map, TripSyncLogParam tripSyncLogParam, String format){
		String billfield = map.getOrDefault("billfield","").toString();
		Object value = TripCommonUtil.getDValueByfield(req,billfield);

		Set<Date> dates = new HashSet<>(32);
		if(value instanceof Object[]){
			Object[] os = (Object[])value;
			for(Object o:os){
				if(o instanceof  Date){
					dates.add((Date) o);
				}
			}
		}
		if("ss".equals(format)){
			return Collections.max(dates).getTime();
		}
		// For the long format, only the day is formatted and " 23:59:59" is appended. A latest
		// entry at any time on day D therefore yields "D 23:59:59", with D as yyyy-MM-dd, covering
		// the whole last day.
		if("yyyy-MM-dd HH:mm:ss".equals(format)){
			return TripCommonUtil.date2TimeStamp(Collections.max(dates),"yyyy-MM-dd") + " 23:59:59";
		}
		return TripCommonUtil.date2TimeStamp(Collections.max(dates),format);
	}

	/**
	 * Returns the control object's "domairroundtripctrl" value, or "2" when no control settings
	 * were found for the bill's company.
	 */
	public Object getFlightWay(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));

		// Every settings reader uses this same check, that "tripCtrlObject" is present and is a
		// DynamicObject, to know that getTripSetting found settings. The empty map returned by a
		// failed lookup fails the check.
		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");

			return tripCtrlObject.getString("domairroundtripctrl");
		}
		return "2";
	}

	/**
	 * Returns "domairdiscountctrl" as a decimal string, or null when there are no settings.
	 */
	public Object getDiscount(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));

		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
			return tripCtrlObject.getBigDecimal("domairdiscountctrl").toString();
		}
		return null;
	}

	/**
	 * Builds flight passenger rows and picks their shape from "domairtrippeoplectrl". "1" and "2"
	 * return rows with Name, EID and RankName, and "0" returns rows with Name and RankName. Any
	 * other value, or no settings at all, returns null.
	 */
	public Object getFPassengerList(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}

		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));

		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {

			String billfield = map.getOrDefault("billfield","").toString();
			Object value = TripCommonUtil.getDValueByfield(req,billfield);

			List<Map<String,Object>> listNumber = new ArrayList<>(64);
			List<Map<String,Object>> listName = new ArrayList<>(64);
			List<Map<String,Object>> list = new ArrayList<>(64);

			// 补齐出行人的差标级别
			ReimburseLevelContext reimburseLevelContext = ActionLocalCache.get()
					.get(REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT, req.getString("billno"), () -> buildCtripReimburseLevelContext(map, value));

			getUserInfoList(value, listNumber, listName, list, reimburseLevelContext);

			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
			String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");

			if(StringUtils.isNotEmpty(domPeopleCtr) && "1".equals(domPeopleCtr)){
				return list;
			}else if(StringUtils.isNotEmpty(domPeopleCtr) && "0".equals(domPeopleCtr)){
				return listName;
			}else if(StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)){
				return list;
			}

		}

		return null;
	}

	/**
	 * Walks the traveler collections inside the array value and adds one parallel row to each
	 * output list per traveler. Travelers with a blank number, or a number already seen, are
	 * skipped. RankName comes from the level map keyed by the user's primary key; it is null when
	 * the map has no entry, which is the case for every user when the rank parameter is 0.
	 */
	private void getUserInfoList(Object value, List<Map<String,Object>> listNumber, List<Map<String,Object>> listName,
								 List<Map<String,Object>> list, ReimburseLevelContext context) {
		// A value that is not an array leaves all three lists empty.
		if(!(value instanceof Object[])){
			return;
		}
		Object[] os = (Object[])value;
		// Holds the traveler numbers already emitted. Because deduplication is by number, the same
		// person listed in two trip rows produces one row.
		List<String> set = new ArrayList<>(64);

		// 取系统参数：差标级别传递方式，0 表示不传
		int reqPersonnelRankParamValue = TripSyncConfigUtil.getIntValue("ctrip_req_personnel_rank", 0,
				Arrays.asList(0, 1, 2, 3, 4, 5));
		Map<Long, String> reimburseMap = setCtripReqTravelerReimburse(reqPersonnelRankParamValue, context);

		for(Object o:os){
			if(o instanceof DynamicObjectCollection){
				DynamicObjectCollection travelers =(DynamicObjectCollection)o;
				for(DynamicObject traveler:travelers){
					Map<String,Object> numberRow = new HashMap<>(2);
					Map<String,Object> nameRow = new HashMap<>(2);
					Map<String,Object> row = new HashMap<>(2);
					DynamicObject user = traveler.getDynamicObject("fbasedataid");
					if(set.contains(user.getString("number")) || user.getString("number").trim().isEmpty()){
						continue;
					}
					String reimburseName = reimburseMap.get(ErCommonUtils.getPk(user));
					set.add(user.getString("number"));
					row.put("Name",user.getString("name"));
					row.put("EID",user.getString("number"));
					row.put("RankName", reimburseName);

					numberRow.put("EID",user.getString("number"));
					numberRow.put("RankName",reimburseName);

					nameRow.put("Name",user.getString("name"));
					nameRow.put("RankName",reimburseName);

					list.add(row);
					listNumber.add(numberRow);
					listName.add(nameRow);
				}
			}
		}
	}

	/**
	 * Returns the flight skip-field number from the settings map, plus 32 when
	 * "domairtrippeoplectrl" is "2". For example, a computed 63553 with people control "2" becomes
	 * 63585. Without settings it returns the string "64991", so callers can receive either an
	 * Integer or a String.
	 */
	public Object getFSkipFields(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}

		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));
		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");

			String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");

			Integer flightSkipFields = (Integer) tripControlSettingMap.get("flightSkipFields");

			// 如果是2，新增32选项
			if(StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)){
				flightSkipFields = flightSkipFields+32;
			}
			return flightSkipFields;
		}
		return "64991";
	}

	/**
	 * Returns "maxstarclass" as an int, or null when there are no settings.
	 */
	public Object getMaxStart(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));
		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
			return tripCtrlObject.getInt("maxstarclass");
		}
		return null;
	}

	/**
	 * Returns "mixstarclass" as an int, the field name as it appears on the control object, or
	 * null when there are no settings.
	 */
	public Object getMinStart(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));
		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
			return tripCtrlObject.getInt("mixstarclass");
		}
		return null;
	}

	/**
	 * Caps "dayroomcount" at 8, so 10 becomes 8 and 3 stays 3. Returns null when there are no
	 * settings.
	 */
	public Object getRoomCount(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));
		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
			int dayroomcount = tripCtrlObject.getInt("dayroomcount");
			dayroomcount = dayroomcount >= 8 ? dayroomcount = 8 : dayroomcount;
			return dayroomcount;
		}
		return null;
	}


	/**
	 * Hotel version of getFPassengerList, driven by "hoteltrippeoplectrl". "1" and "2" give full
	 * rows, "0" gives name rows, and anything else gives null.
	 */
	public Object getHPassengerList(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));

		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {

			String billfield = map.getOrDefault("billfield","").toString();
			Object value = TripCommonUtil.getDValueByfield(req,billfield);

			List<Map<String,Object>> listNumber = new ArrayList<>(64);
			List<Map<String,Object>> listName = new ArrayList<>(64);
			List<Map<String,Object>> list = new ArrayList<>(64);

			// 补齐出行人的差标级别
			ReimburseLevelContext context = ActionLocalCache.get()
					.get(REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT, req.getString("billno"), () -> buildCtripReimburseLevelContext(map, value));
			getUserInfoList(value, listNumber, listName, list, context);

			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
			String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");

			if(StringUtils.isNotEmpty(hotelPeopleCtr) && "1".equals(hotelPeopleCtr)){
				return list;
			}else if(StringUtils.isNotEmpty(hotelPeopleCtr) && "0".equals(hotelPeopleCtr)){
				return listName;
			}else if(StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)){
				return list;
			}

		}

		return null;
	}

	/**
	 * Returns the hotel skip-field number, plus 16 when "hoteltrippeoplectrl" is "2", or the
	 * string "16367" without settings. For example, with no date or city control getTripSetting
	 * yields 10735, which becomes 10751 with people control "2".
	 */
	public Object getHSkipFields(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}

		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));

		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");

			String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");

			Integer hotelSkipFields = (Integer)tripControlSettingMap.get("hotelSkipFields");

			// 如果是2，新增16选项
			if(StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)){
				hotelSkipFields = hotelSkipFields +16;
				return hotelSkipFields;
			}
			return hotelSkipFields;
		}
		return "16367";
	}

	/**
	 * Loads the company's trip control settings and derives skip-field numbers for flight, hotel,
	 * car and train. It returns an empty map when the bill is missing, or when no settings exist
	 * for the company and server. When "params" is not a Map or the bill has no company, it also
	 * returns an empty map and marks the log status "B" with an empty message. The "fieldmap"
	 * entry of params must be present, because its "server" number is read without a check.
	 */
	private Map<String, Object> getTripSetting(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		Map<String, Object> tripControlSettingMap = new HashMap<>(16);
		DynamicObject bill = (DynamicObject)map.get("bill");

		if(null == bill){
			return tripControlSettingMap;
		}

		Object paramsob = map.get("params");
		if(!(paramsob instanceof Map)){
			tripSyncLogParam.setMessage("");
			tripSyncLogParam.setStatus("B");
			return tripControlSettingMap;
		}
		Map<String, Object> params = (Map<String, Object>) paramsob;
		DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
		DynamicObject company = bill.getDynamicObject("company");
		if(null == company){
			tripSyncLogParam.setMessage("");
			tripSyncLogParam.setStatus("B");
			return tripControlSettingMap;
		}
		Long orgId = company.getLong("id");
		String server = fieldmapping.getDynamicObject("server").getString("number");
		if (orgId != null) {
			DynamicObject tripCtrlObject = TripCommonUtil.getTripControlSettings(orgId,server);
			if (tripCtrlObject != null) {

				// 各业务默认跳过的字段位掩码，按管控设置逐位扣减
				int flightSkipFields = 64991;
				int hotelSkipFields = 16367;
				int carSkipFields = 2046;
				int trainSkipFields = 2047;

				// Flight starts at 64991 and always loses 8, giving 64983 when no flight control
				// is set. A control counts as set whenever its value is not "0", and that includes
				// null.
				flightSkipFields = flightSkipFields - 8;
				String datectrl = tripCtrlObject.getString("domairdatectrl");
				// Date control subtracts 390 in total, so 64983 becomes 64593. City control then
				// subtracts 1040 more, giving 63553.
				if(!"0".equals(datectrl)){
					// 机票日期控制
					flightSkipFields = flightSkipFields - 2 - 4 -128 - 256;
				}

				String cityctrl = tripCtrlObject.getString("domaircityctrl");
				if(!"0".equals(cityctrl)){
					// 机票城市控制
					flightSkipFields = flightSkipFields -16 -1024;
				}

				String hoteldatectrl = tripCtrlObject.getString("hoteldatectrl");
				// Hotel date control subtracts 15 and city control subtracts 32. With both set,
				// 16367 becomes 16320 before the fixed deductions below.
				if(!"0".equals(hoteldatectrl)){
					// 酒店日期控制
					hotelSkipFields = hotelSkipFields - 1 - 2 - 4 - 8;
				}

				String hotelcityctrl = tripCtrlObject.getString("hotelcityctrl");
				if(!"0".equals(hotelcityctrl)){
					// 酒店城市控制
					hotelSkipFields = hotelSkipFields - 32;
				}
				// These three deductions, 5632 in total, apply whatever the settings are. A hotel
				// with no controls ends at 10735, and one with both controls ends at 10688.
				hotelSkipFields = hotelSkipFields -4096;

				hotelSkipFields = hotelSkipFields - 512;

				hotelSkipFields = hotelSkipFields - 1024;

				// Car starts at 2046. City control subtracts 2 and date control subtracts 24, so
				// both together give 2020.
				String carcityctrl = tripCtrlObject.getString("carcityctrl");
				if(!"0".equals(carcityctrl)){
					// 用车城市控制
					carSkipFields = carSkipFields - 2;
				}

				String cardatectrl = tripCtrlObject.getString("cardatectrl");
				if(!"0".equals(cardatectrl)){
					// 用车日期控制
					carSkipFields = carSkipFields - 8 - 16;
				}

				// Train settings follow different rules from the others: date and city count only
				// when the value is exactly "1", and the people control counts when it is
				// non-empty and not "2". Starting from 2047 minus the fixed 1, all three set gives
				// 2046 - 30 - 192 - 32 = 1792.
				String trainDateCtrl = tripCtrlObject.getString("traindatectrl");
				String trainCityCtrl = tripCtrlObject.getString("traincityctrl");
				String trainTripPeopleCtrl = tripCtrlObject.getString("traintrippeoplectrl");
				trainSkipFields= trainSkipFields - 1;
				if(StringUtils.isNotEmpty(trainDateCtrl) && "1".equals(trainDateCtrl)){
					// 火车票日期控制
					trainSkipFields = trainSkipFields - 2 - 4 -8 - 16 ;
				}

				if(StringUtils.isNotEmpty(trainCityCtrl) && "1".equals(trainCityCtrl)){
					// 火车票城市控制
					trainSkipFields = trainSkipFields - 64 - 128;
				}

				if(StringUtils.isNotEmpty(trainTripPeopleCtrl) && !"2".equals(trainTripPeopleCtrl)){
					trainSkipFields = trainSkipFields - 32;
				}

				// The control object and the derived numbers are stored only inside this branch.
				// Readers that find "tripCtrlObject" can therefore rely on the skip-field entries
				// being present.
				tripControlSettingMap.put("orgId", orgId);
				tripControlSettingMap.put("tripCtrlObject",tripCtrlObject);

				tripControlSettingMap.put("flightSkipFields",flightSkipFields);
				tripControlSettingMap.put("hotelSkipFields",hotelSkipFields);
				tripControlSettingMap.put("carSkipFields",carSkipFields);

				// When all three train settings are empty the stored value is 1792, the same
				// number reached when all three are set. A partial setting stores the computed
				// value.
				if(StringUtils.isEmpty(trainDateCtrl) && StringUtils.isEmpty(trainCityCtrl) && StringUtils.isEmpty(trainTripPeopleCtrl)){
					// 火车票管控均未设置时使用默认值
					tripControlSettingMap.put("trainSkipFields",1792);
				}else {
					tripControlSettingMap.put("trainSkipFields",trainSkipFields);
				}
			}
		}
		return tripControlSettingMap;
	}

	/**
	 * Like getCIds, but covers all of the bill's cities from getBillCityIds. The result is cached
	 * per id set and trace id and joined with commas.
	 */
	public Object getCIdStrByBill(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}

		Set<Long> ids = getBillCityIds(req, map);
		Set<String> cityCodeAndIds = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_ID, ids + tripSyncLogParam.getTraceid()
				, () -> TripCityUtil.getCityIds(ids));

		return StringUtils.join(cityCodeAndIds,",");
	}

	/**
	 * Car version of the passenger-list readers, driven by "cartrippeoplectrl" with the same
	 * full-row, name-row and null outcomes.
	 */
	public Object getCPassengerList(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));

		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {

			String billfield = map.getOrDefault("billfield","").toString();
			Object value = TripCommonUtil.getDValueByfield(req,billfield);

			List<Map<String,Object>> listNumber = new ArrayList<>(64);
			List<Map<String,Object>> listName = new ArrayList<>(64);
			List<Map<String,Object>> list = new ArrayList<>(64);

			// 补齐出行人的差标级别
			ReimburseLevelContext context = ActionLocalCache.get()
					.get(REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT, req.getString("billno"), () -> buildCtripReimburseLevelContext(map, value));

			getUserInfoList(value, listNumber, listName, list, context);

			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
			String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");

			if(StringUtils.isNotEmpty(carPeopleCtr) && "1".equals(carPeopleCtr)){
				return list;
			}else if(StringUtils.isNotEmpty(carPeopleCtr) && "0".equals(carPeopleCtr)){
				return listName;
			}else if(StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)){
				return list;
			}

		}

		return null;
	}

	/**
	 * Returns the car skip-field number, plus 1 when "cartrippeoplectrl" is "2", so 2020 becomes
	 * 2021. Without settings it returns the string "2046".
	 */
	public Object getCSkipFields(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}

		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));

		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");

			Integer carSkipFields = (Integer)tripControlSettingMap.get("carSkipFields");

			String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");

			// 如果是2，新增1选项
			if(StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)){
				carSkipFields = carSkipFields + 1;
				return carSkipFields;
			}
			return carSkipFields;
		}
		return "2046";
	}

	/**
	 * Train passenger rows are built before the settings check. Unlike the other passenger
	 * readers, this returns the full rows whenever "traintrippeoplectrl" is not "0", including
	 * when no settings were found; "0" gives name-only rows.
	 */
	public Object getTPassengerList(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));

		String billfield = map.getOrDefault("billfield","").toString();
		Object value = TripCommonUtil.getDValueByfield(req,billfield);

		List<Map<String,Object>> listNumber = new ArrayList<>(64);
		List<Map<String,Object>> listName = new ArrayList<>(64);
		List<Map<String,Object>> list = new ArrayList<>(64);

		// 补齐出行人的差标级别
		ReimburseLevelContext context = ActionLocalCache.get()
				.get(REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT, req.getString("billno"), () -> buildCtripReimburseLevelContext(map, value));

		getUserInfoList(value, listNumber, listName, list, context);

		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
			String trainPeopleCtr = tripCtrlObject.getString("traintrippeoplectrl");

			if(StringUtils.isNotEmpty(trainPeopleCtr) && "1".equals(trainPeopleCtr)){
				return list;
			}else if(StringUtils.isNotEmpty(trainPeopleCtr) && "0".equals(trainPeopleCtr)){
				return listName;
			}else if(StringUtils.isNotEmpty(trainPeopleCtr) && "2".equals(trainPeopleCtr)){
				return list;
			}
			return list;
		}
		return list;
	}

	/**
	 * Builds passenger rows directly from "billValue" instead of from a bill field, accepting
	 * either an array or a single value. Only traveler collections inside it produce rows, and the
	 * full rows are always returned.
	 */
	public Object getTripPassengerList(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){

		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}

		// 把进来的参数整理成列表
		List<Object> billValues = new ArrayList<>(8);
		if(map.get("billValue") instanceof Object[]){
			Object[] os = (Object[])map.get("billValue");
			billValues.addAll(Arrays.asList(os));
		}else {
			billValues.add(map.get("billValue"));
		}

		List<Map<String,Object>> listNumber = new ArrayList<>(64);
		List<Map<String,Object>> listName = new ArrayList<>(64);
		List<Map<String,Object>> list = new ArrayList<>(64);

		// The reimbursement context is cached per bill, so a context another passenger method
		// already built from the bill field may be used here. Travelers missing from that
		// context's user set then get no RankName.
		ReimburseLevelContext context = ActionLocalCache.get()
				.get(REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT, req.getString("billno"), () -> buildCtripReimburseLevelContext(map, billValues.toArray()));
		getUserInfoList(billValues.toArray(), listNumber, listName, list, context);

		return list;
	}

	/**
	 * Returns the first element of "billValue", or the value itself when it is not an array. An
	 * empty array makes get(0) throw IndexOutOfBoundsException.
	 */
	public Object getFTripId(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		// 把进来的参数整理成列表
		List<Object> billValues = new ArrayList<>(8);
		if(map.get("billValue") instanceof Object[]){
			Object[] os = (Object[])map.get("billValue");
			billValues.addAll(Arrays.asList(os));
		}else {
			billValues.add(map.get("billValue"));
		}

		return billValues.get(0);
	}

	/**
	 * Collects employee numbers: the "billfield" value, the creator's number when
	 * "ctrip_reqbill_DocumentMaker" is on, and every traveler's number when "Reservation_
	 * personnel_range" is on. It joins them with commas; the set drops duplicates and blanks are
	 * skipped, and the order is not fixed.
	 */
	public Object getEmployeeIDByBill(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Set<String> numbers = new HashSet<>(8);
		String billfield = map.getOrDefault("billfield","").toString();
		Object value = TripCommonUtil.getDValueByfield(req,billfield);
		if(null != value && !value.toString().trim().isEmpty()){
			numbers.add(value.toString());
		}
		Boolean isdoc = TripSyncConfigUtil.getBoolean("ctrip_reqbill_DocumentMaker");
		if(isdoc){
			Object creatorValue = TripCommonUtil.getDValueByfield(req,"creator.number");
			if(null != creatorValue && !creatorValue.toString().trim().isEmpty()){
				numbers.add(creatorValue.toString());
			}
		}

		// The config key is read with its embedded space, exactly as written.
		boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
		if(paramValue) {
			Object travelersValue = TripCommonUtil.getDValueByfield(req,"tripentry.travelers");
			if(travelersValue instanceof Object[]){
				Object[] os = (Object[])travelersValue;
				for(Object o:os){
					if(o instanceof DynamicObjectCollection){
						DynamicObjectCollection travelers =(DynamicObjectCollection)o;
						for(DynamicObject dynamicObject:travelers){
							String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
							if(null != number && !number.trim().isEmpty()){
								numbers.add(number);
							}

						}
					}
				}
			}
		}
		return StringUtils.join(numbers,",");
	}

	/**
	 * Returns a list rather than a joined string: the distinct area codes of every row's departure
	 * and arrival city. Each area code is added as read, without a blank check.
	 */
	public Object getCityAreaCodeByBill(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		Set<String> cityAreaCodeset = new HashSet<>();
		List<String>  cityAreaCodes = new ArrayList<>();
		if(null == req){
			logger.info("getCityAreaCodeByBill req为空");
			return null;
		}
		DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
		for(DynamicObject entry:tripentry){
			DynamicObject from = entry.getDynamicObject("from");
			DynamicObject to = entry.getDynamicObject("to");
			if(null != from){
				cityAreaCodeset.add(from.getString("areacode"));
			}
			if(null != to){
				cityAreaCodeset.add(to.getString("areacode"));
			}
		}
		cityAreaCodes.addAll(cityAreaCodeset);
		return cityAreaCodes;
	}

	/**
	 * Joins with commas one code per distinct city across all rows. A domestic city, whose country
	 * code is "CN" or blank, contributes its area code when that code is not blank. A foreign city
	 * contributes its country's two-letter code, so several cities in one foreign country collapse
	 * to a single entry.
	 */
	public Object getAllCityAreaCodeByBill(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		Set<String> cityAreaCodeset = new HashSet<>();
		List<String>  cityAreaCodes = new ArrayList<>();
		if(null == req){
			logger.info("getCityAreaCodeByBill req为空");
			return null;
		}
		DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
		for(DynamicObject entry:tripentry){
			DynamicObject from = entry.getDynamicObject("from");
			DynamicObject to = entry.getDynamicObject("to");
			if(null != from){
				// 取城市所属国家的二字代码
				DynamicObject country = from.getDynamicObject("country");
				// The country lookup falls back to "CN" when no bd_country record matches, so an
				// unmatched country is treated as domestic. Each city's country must be set,
				// because its id is read without a check.
				String countryCode = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_TWO_COUNTRY_CODE_MAP,country.getString("id")
						,() -> {
							DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "twocountrycode",
									new QFilter[] { new QFilter("id", "=", country.getLong("id")) });
							return dynamicObject == null ? "CN" : dynamicObject.getString("twocountrycode");
						});
				if("CN".equals(countryCode) || countryCode.trim().isEmpty()){
					// 境内城市使用城市区号
					if(null != from.getString("areacode") && !from.getString("areacode").trim().isEmpty()){
						cityAreaCodeset.add(from.getString("areacode"));
					}
				}else {
					// 境外城市使用国家二字代码
					cityAreaCodeset.add(countryCode);
				}
			}
			if(null != to){
				DynamicObject country = to.getDynamicObject("country");
				String countryCode = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_TWO_COUNTRY_CODE_MAP,country.getString("id")
						,() -> {
							DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "twocountrycode",
									new QFilter[] { new QFilter("id", "=", country.getLong("id")) });
							return dynamicObject == null ? "CN" : dynamicObject.getString("twocountrycode");
						});
				if("CN".equals(countryCode) || countryCode.trim().isEmpty()){
					// 境内城市使用城市区号
					if(null != to.getString("areacode") && !to.getString("areacode").trim().isEmpty()){
						cityAreaCodeset.add(to.getString("areacode"));
					}
				}else {
					// 境外城市使用国家二字代码
					cityAreaCodeset.add(countryCode);
				}
			}
		}
		cityAreaCodes.addAll(cityAreaCodeset);
		return StringUtils.join(cityAreaCodes.toArray(),",");
	}

	/**
	 * Resolves a department id when billfield is "org", and a company id otherwise. It returns 0
	 * if "params" or "dynamicObject" is missing. It then tries, in order: the org of the linked
	 * apply bill, then "jsonvalue", then the user's department (mapped to its company when
	 * billfield is not "org"). Zero means "not found" throughout.
	 */
	public Object getReqCompanyId(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		Long deptId = 0l;

		String billfield = (String)map.getOrDefault("billfield","");
		if(null == map.get("params")){
			return deptId;
		}

		DynamicObject dynamicObject = (DynamicObject)map.get("dynamicObject");
		if(null == dynamicObject){
			return deptId;
		}

		// 通过出差申请单号找到申请单所属公司/部门，找到则提前返回
		Long applyBillOrgId = OrgPlugin.getApplyBillOrgId(map, billfield);
		if(0L != applyBillOrgId){
			return applyBillOrgId;
		}

		// 如果差旅申请单字段已经设置值。直接取用
		if(null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()){
			// Numeric text is returned directly, so "1001" returns 1001L. JSON text returns
			// "deptId" when billfield is "org" and "companyId" otherwise, defaulting to 0 when the
			// key is absent. Any other text is looked up as an org number.
			if(NumberUtils.isCreatable(map.get("jsonvalue").toString())){
				return NumberUtils.createNumber(map.get("jsonvalue").toString()).longValue();
			}
			String jsonvalue = map.get("jsonvalue").toString();
			if(jsonvalue.contains("{")){
				JSONObject json = JSON.parseObject(jsonvalue);
				if(billfield.equals("org")){
					return json.getOrDefault("deptId",deptId);
				}else {
					return json.getOrDefault("companyId",deptId);
				}
			}else {
				DynamicObject org1 = OrgPlugin.getOrgByNumber(jsonvalue);
				return org1 == null ? deptId : ErCommonUtils.getPk(org1);
			}
		}

		// getUserDeptId is called with true. For "org" the department is returned as is; otherwise
		// it is mapped to its company using the trace id.
		deptId = OrgPlugin.getUserDeptId(map,true);

		if(billfield.equals("org")){
			return deptId;
		}

		return OrgPlugin.getCompanyByDeptId(deptId, tripSyncLogParam.getTraceid());
	}

	/**
	 * Resolves a standard cost center id, trying in order: the linked apply bill, "jsonvalue" as a
	 * number, JSON containing "stdCostcenterId", a cost center number, and finally the cost center
	 * of the settlement department. It returns 0 when none of these resolves.
	 */
	public Object getReqCostcenter(Map<String,Object> map, TripSyncLogParam tripSyncLogParam) {
		Long std_costcenter = 0l;

		// 通过出差申请单号找到申请单对应的成本中心，找到则提前返回
		Long applyBillOrgId = OrgPlugin.getApplyBillOrgId(map, "std_costcenter");
		if (0L != applyBillOrgId) {
			return applyBillOrgId;
		}

		// 如果差旅申请单字段已经设置值。直接取用
		if (null != map.get("jsonvalue") && !map.get("jsonvalue").toString().trim().isEmpty()) {
			if (NumberUtils.isCreatable(map.get("jsonvalue").toString())) {
				return NumberUtils.createNumber(map.get("jsonvalue").toString()).longValue();
			}

			String jsonvalue = map.get("jsonvalue").toString();

			// JSON is parsed only when the text contains both the "stdCostcenterId" key and a
			// brace. Any other text, including JSON without that key, is treated as a cost center
			// number.
			if (jsonvalue.contains("stdCostcenterId") && jsonvalue.contains("{")) {

				JSONObject json = JSON.parseObject(jsonvalue);

				return json.getOrDefault("stdCostcenterId", 0l);

			} else {
				DynamicObject costCenterByCostDept = getCostcenterByNumber(jsonvalue);
				return null == costCenterByCostDept ? std_costcenter : ErCommonUtils.getPk(costCenterByCostDept.get(0));
			}


		}

		OrgPlugin orgplugin = OrgPlugin.getInstance();
		Object deptId = orgplugin.getSettleDept(map, tripSyncLogParam);

		if (deptId == null) {
			return std_costcenter;
		}

		// The department-to-cost-center lookup is cached per request trace id and department, and
		// 0 is returned when it finds nothing.
		DynamicObject costCenterByCostDept = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_COSTTENTER, RequestContext.get().getTraceId() + deptId
				, () -> ErCostCenterUtil.getCostCenterByCostDept(Long.parseLong(deptId.toString())));

		return null == costCenterByCostDept ? std_costcenter : costCenterByCostDept.getLong("id");
	}

	/**
	 * 按编码查询启用的成本中心
	 */
	public static DynamicObject getCostcenterByNumber(String jsonvalue) {
		// The query for an enabled cost center by number is cached per trace id and number. A
		// number with no enabled match gives null.
		DynamicObject dynamicObject = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_COSTTENTER_NUMBER,RequestContext.get().getTraceId() + jsonvalue
				,() -> {
					QFilter qFilter = new QFilter("number", "=", jsonvalue);
					return BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", new QFilter[]{qFilter, new QFilter("enable", "=", "1")});
				});

		return dynamicObject;
	}

	/**
	 * Joins the numbers of the applier, the creator and every traveler across all trip rows, with
	 * duplicates removed by the set. Applier and creator must be set, because their objects are
	 * read without a null check.
	 */
	public Object getEmployeeID(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Set<String> numbers = new HashSet<>(64);

		DynamicObject applierDynamic = req.getDynamicObject("applier");
		DynamicObject creatorDynamic = req.getDynamicObject("creator");
		numbers.add(applierDynamic.getString("number"));
		numbers.add(creatorDynamic.getString("number"));
		DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
		if(null != tripentry){
			for(DynamicObject trip:tripentry){
				DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
				if(null != travelers){
					for(DynamicObject traveler:travelers){
						numbers.add(traveler.getDynamicObject("fbasedataid").getString("number"));
					}
				}
			}
		}

		return StringUtils.join(numbers.toArray(),",");
	}

	/**
	 * Covers the same people as getEmployeeID, but as primary keys joined with commas.
	 */
	public Object getTravelersId(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Set<Long> ids = new HashSet<>(64);

		Long applier = ErCommonUtils.getPk(req.get("applier"));
		Long creator = ErCommonUtils.getPk(req.get("creator"));
		ids.add(applier);
		ids.add(creator);
		DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
		if(null != tripentry){
			for(DynamicObject trip:tripentry){
				DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
				if(null != travelers){
					for(DynamicObject traveler:travelers){
						ids.add(ErCommonUtils.getPk(traveler.get("fbasedataid")));
					}
				}
			}
		}

		return StringUtils.join(ids.toArray(),",");
	}

	/**
	 * Reads the company at "billfield", loads its org using the "params" map, and returns the
	 * org's "ftaxregnum". Returns null when the company or the org is missing.
	 */
	public Object getReqTaxregnum(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		String billfield = map.getOrDefault("billfield","").toString();
		Object value = TripCommonUtil.getDValueByfield(req,billfield);

		Long companyId = ErCommonUtils.getPk(value);
		if(null == companyId || companyId.toString().trim().isEmpty()){
			return null;
		}

		DynamicObject org = OrgPlugin.getOrg(Long.parseLong(companyId.toString()), (Map<String, Object>)map.get("params"));
		if(null == org){
			return null;
		}

		return org.getString("ftaxregnum");
	}

	/**
	 * Returns the train skip-field number from the settings map (an Integer), or the string "1792"
	 * when no settings exist.
	 */
	public Object getTrainSkipFields(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}

		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));


		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {

			return tripControlSettingMap.get("trainSkipFields");
		}
		return "1792";
	}

	/**
	 * Returns "trainroundtripctrl", or "2" when that value is empty or no settings exist.
	 */
	public Object getTrainTripType(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}
		Map<String, Object> tripControlSettingMap = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno")
				, () -> getTripSetting(map, tripSyncLogParam));
		if (null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")
				&& tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
			DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");

			String tripType = tripCtrlObject.getString("trainroundtripctrl");
			return StringUtils.isEmpty(tripType) ? "2" : tripType;
		}
		return "2";
	}

	/**
	 * Loads the "er_tripreqbill" identified by params "billId", cached under the settings key with
	 * sub-key "billId-traceid". Returns null when params or billId is missing.
	 */
	public Object getBillById(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){

		Map<String, Object> params = (Map<String, Object>) map.get("params");

		if(null != params && null != params.get("billId")){
			Object billId = params.get("billId");

			return ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_CRL, billId + "-" + tripSyncLogParam.getTraceid()
					,() -> BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill"));

		}

		return null;
	}

	/**
	 * 判断申请单行程中是否有境外
	 */
	public Object getIsHaveForeignCity(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		// Returns TRUE at the first departure or arrival city whose country code is not "CN", and
		// FALSE when the bill is missing or no such city exists. When "billValue" holds a row id,
		// only that row is checked. A blank code counts as foreign here, while a missing country
		// record still counts as "CN".
		DynamicObject req = (DynamicObject)map.get("bill");
		Object billValue = map.get("billValue");
		if(null == req){
			logger.info("getIsHaveForeignCity req为空");
			return Boolean.FALSE;
		}
		DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
		for(DynamicObject entry:tripentry){
			if(null != billValue && !billValue.toString().equals(entry.getString("id"))){
				// 指定了行id时只检查该行，未指定时检查所有行
				continue;
			}

			DynamicObject from = entry.getDynamicObject("from");
			DynamicObject to = entry.getDynamicObject("to");
			if(null != from){
				// 取城市所属国家的二字代码
				DynamicObject country = from.getDynamicObject("country");
				String countryCode = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_TWO_COUNTRY_CODE_MAP,country.getString("id")
						,() -> {
							DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "twocountrycode",
									new QFilter[] { new QFilter("id", "=", country.getLong("id")) });
							return dynamicObject == null ? "CN" : dynamicObject.getString("twocountrycode");
						});
				if(!"CN".equals(countryCode)){
					return Boolean.TRUE;
				}
			}
			if(null != to){
				DynamicObject country = to.getDynamicObject("country");
				String countryCode = ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_TWO_COUNTRY_CODE_MAP,country.getString("id")
						,() -> {
							DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "twocountrycode",
									new QFilter[] { new QFilter("id", "=", country.getLong("id")) });
							return dynamicObject == null ? "CN" : dynamicObject.getString("twocountrycode");
						});
				if(!"CN".equals(countryCode)){
					return Boolean.TRUE;
				}
			}


		}
		return Boolean.FALSE;
	}

	/**
	 * 根据参数获取差标
	 * @param paramValue 系统参数值，0 表示不传差标
	 */
	public static Map<Long, String> setCtripReqTravelerReimburse(int paramValue, ReimburseLevelContext context) {
		// A null context or mode 0 returns an immutable empty map, so every RankName lookup in
		// getUserInfoList gives null.
		if (context == null | paramValue == 0){
			return Collections.emptyMap();
		}

		Map<Long, String> returnMap = new HashMap<>(16);
		Map<Long,String> userAndReimburseNameMap = context.getUserAndReimburseLevelNameMap();
		String orgNumber = context.getCompanyNumber();
		String defaultReimburseName = ResManager.loadKDString("普通员工","CTripUserInvoke_0", "fi-er-business");

		Set<Long> userIdSet = context.getUserIdSet();
		// Each user in the context's set gets at most one entry. Users outside that set never get
		// one.
		for (Long userId : userIdSet) {
			String reimburseName = userAndReimburseNameMap.get(userId);

			// 如果有值，表示找到了用户对应的差标
			boolean hasReimburse = StringUtils.isNotEmpty(reimburseName);
			// Modes 1, 3 and 5 put the company number in front of a found level; modes 2 and 4 use
			// the level name alone. For users without a level, mode 3 gives the company number
			// plus the localized default name, modes 4 and 5 give the default name alone, and
			// modes 1 and 2 add nothing. Example with company "C1" and level "L": mode 1 gives
			// "C1L" and mode 2 gives "L".
			switch (paramValue) {
				case 1:
				case 3:
				case 5:
					if (hasReimburse){
						returnMap.put(userId, orgNumber + reimburseName);
						break;
					}
					if (paramValue == 3){
						returnMap.put(userId, orgNumber + defaultReimburseName);
					} else if (paramValue == 5){
						returnMap.put(userId, defaultReimburseName);
					}
					break;
				case 2:
				case 4:
					if (hasReimburse){
						returnMap.put(userId, reimburseName);
						break;
					}
					if (paramValue == 4){
						returnMap.put(userId, defaultReimburseName);
					}
					break;
				default:
					break;
			}
		}

		return returnMap;
	}

	/**
	 * 构建出差申请单上报携程的差标上下文
	 */
	private ReimburseLevelContext buildCtripReimburseLevelContext(Map<String, Object> map, Object value) {
		// Collects the primary keys of all travelers in the array value, stores them on a new
		// context with the bill's company number and id, and has the context build its level map
		// for those users. The value must be an Object[] for the cast to succeed. A null bill
		// gives a null context, which setCtripReqTravelerReimburse turns into an empty map.
		DynamicObject req = (DynamicObject)map.get("bill");
		if(null == req){
			return null;
		}

		Object[] os = (Object[])value;
		Set<Long> allUserIdSet = new HashSet<>(16);
		for(Object o:os){
			if(o instanceof DynamicObjectCollection) {
				DynamicObjectCollection travelers = (DynamicObjectCollection) o;
				allUserIdSet.addAll(travelers.stream()
						.map(traveler -> ErCommonUtils.getPk(traveler.getDynamicObject("fbasedataid")))
						.collect(Collectors.toSet()));
			}
		}

		ReimburseLevelContext context = new ReimburseLevelContext();
		context.setCompanyNumber(req.getString("company.number"));
		context.setCompanyId(ErCommonUtils.getPk(req.get("company")));
		context.setUserIdSet(allUserIdSet);
		context.buildReimburseLevelMap(allUserIdSet);

		return context;
	}

	/**
	 * Loads the bill through getBillById on a new instance. When no bill comes back, it sets the
	 * log status to "B" with the message "applybill is null".
	 */
	public Object getHotelStd(Map<String,Object> map, TripSyncLogParam tripSyncLogParam){
		ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
		Object req = reqBillPlugin.getBillById(map,tripSyncLogParam);
		if(null != req && req instanceof DynamicObject){
			DynamicObject reqBill = (DynamicObject) req;
			return null;
		}else {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage("applybill is null");
		}
		return null;
	}
}
