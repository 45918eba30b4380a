/*
 * Builds flight search requests and reshapes replies from the travel booking services into compact
 * JSON for flights, hotels, rooms and orders. flightSearch(reqBill, ...) runs
 * generateFlightSearchParams, then the service call in flightSearch(HashMap), then
 * cleanFlightSearch, which keeps only flights whose cabins the user's air travel standard allows.
 * The void clean methods each read a service reply stored under "data" in returnParams and write
 * their outcome back into that same map, where an empty errorMsg marks success. getFieldMapResult
 * and getReqBill report most problems through an errorMsg entry rather than by throwing.
 */
package kd.fi.er.business.trip.v2.server.dtrip.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; the only shared state is the logger and the STRINGS key list, so the
 * methods need no particular call order.
 */
public class DtripDistributionUtils {

	/**
	 * Price-plan keys that cleanHotelDetail removes from every plan before it serializes the room
	 * list; the chosen plan has already been copied into the info result by then, so info keeps
	 * these keys.
	 */
	private static final String[] STRINGS = new String[]{"room_info", "booking_information", "interest", "invoice"};
	private static Log logger = LogFactory.getLog(DtripDistributionUtils.class);

	/**
	 * Returns the raw flight-list JSON text, or "" when the reply is not a list, success is false,
	 * data is not a list, or errno is not "0".
	 */
	public static String flightSearch(HashMap<String, Object> params) {

		// The service number is passed with empty strings for the first three arguments; the reply
		// is expected to be a list of maps that each carry success and data.
		Object invoke = TripCommonUtil.invoke("", "", "", "D_FlightSearch", params);
		if (invoke instanceof ArrayList) {
			ArrayList<Map<String, Object>> result = (ArrayList<Map<String, Object>>) invoke;
			// Only the first reply map and the first data element are read; any further entries
			// are ignored.
			Map<String, Object> map = result.get(0);
			if (!(boolean) map.get("success")) {
				// 航线查询结果为空
				return "";
			}
			Object dataObj = map.get("data");
			if (!(dataObj instanceof ArrayList)) {
				return "";
			}
			ArrayList<JSONObject> data = (ArrayList<JSONObject>) dataObj;
			JSONObject requestData = data.get(0);
			String errno = requestData.getString("errno");
			if (!"0".equals(errno)) {
				return "";
			}
			return requestData.getString("data");
		}
		return "";
	}

	/**
	 * Returns null with errorMsg set in returnParams when the search text is blank; otherwise
	 * returns the cleaned flight list filtered by the allowed cabin names.
	 */
	public static List<JSONObject> flightSearch(DynamicObject reqBill, Map<String, Object> params, Map<String, Object> returnParams) {
		HashMap<String, Object> fieldParams = generateFlightSearchParams(reqBill, params);
		String searchResult = DtripDistributionUtils.flightSearch(fieldParams);
		// generateFlightSearchParams can return an empty or partial map when cities or trip
		// entries are missing, and that usually ends here as a blank result.
		if (StringUtils.isBlank(searchResult)) {
			logger.info("flightSearch，searchResult为空。");
			returnParams.put("errorMsg", "flight searchResult is null");
			return null;
		}

		Set<String> seats = new HashSet<>();
		if (reqBill != null) {
			DynamicObject company = reqBill.getDynamicObject("company");
			if (company != null) {
				IErTripStdService tripStdService = new ErTripStdServiceImp();
				// Looks up the current user's air travel standard for the bill's company; each
				// standard entry with a seat yields its Simplified Chinese seat name.
				DynamicObject airVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(RequestContext.get().getCurrUserId(), "air", ErCommonUtils.getPk(company));
				if (airVehicle != null) {
					seats = airVehicle.getDynamicObjectCollection("entry").stream().filter((entry) -> {
						return entry.get("seat") != null && entry.getLocaleString("seat.name") != null;
					}).map((seatEntry) -> {
						return seatEntry.getLocaleString("seat.name").getLocaleValue_zh_CN();
					}).collect(Collectors.toSet());
				}
			}
		}

		// Null and empty names are removed so that a standard with no usable seats falls back to
		// the default.
		seats.remove(null);
		seats.remove("");
		// With no bill, no company, no standard or no usable names, only the economy-class name is
		// allowed.
		if (seats.isEmpty()) {
			seats.add(ResManager.getLocaleString("经济舱", "AirSeatGradeType_2", "fi-er-business").getLocaleValue_zh_CN());
		}

		logger.info("查询航班信息，参数：{}", seats);
		// cleanFlightSearch compares these names with each cabin_name exactly, so they must match
		// the service's cabin text.
		return cleanFlightSearch(searchResult, seats);
	}

	/**
	 * Builds the request params in one of two ways: from the bill's trip entries when a bill is
	 * given, or from the JSON in params.prompt_output when it is not.
	 */
	private static HashMap<String, Object> generateFlightSearchParams(DynamicObject reqBill, Map<String, Object> params) {
		HashMap<String, Object> pamtMap = new HashMap<>();
		if (reqBill != null) {
			DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("tripentry");
			// Early returns leave the map empty, and in that case search_type is not set either.
			if (entrys == null || entrys.isEmpty()) {
				logger.info("generateFlightSearchParams  tripentry 为空");
				return pamtMap;
			}
			DynamicObject tripEntry = entrys.get(0);

			Long fromId = ErCommonUtils.getPk(tripEntry.getDynamicObject("from"));
			Long toId = ErCommonUtils.getPk(tripEntry.getDynamicObject("to"));
			HashSet<Long> set = new HashSet<>();
			set.add(fromId);
			set.add(toId);
			// The cache map is keyed by city id, so the Long ids are used directly as lookup keys.
			Map<Object, DynamicObject> cityCache = BusinessDataServiceHelper.loadFromCache("er_city", "code", new QFilter[]{new QFilter("id", "in", set)});
			DynamicObject from = cityCache.get(fromId);
			DynamicObject to = cityCache.get(toId);
			if (from == null || to == null) {
				logger.info("generateFlightSearchParams  City 为空 from:{},to:{}", from == null ? "" : from.get("id"), to == null ? "" : to.get("id"));
				return pamtMap;
			}
			pamtMap.put("req_json.departure_city_code", from.getString("code"));
			pamtMap.put("req_json.arrival_city_code", to.getString("code"));
			// The outbound search uses the first trip entry's start date in the short date format.
			pamtMap.put("req_json.date", TripCommonUtil.DateToShortStr(tripEntry.getDate("startdate")));

			// 返程：取最后一条行程的结束日期，出发地与目的地互换
			Object agentNumberValue = params.get("agentNumber");
			// True only when agentNumber is present and equals the TRAINBACK search value; the
			// city codes still come from the first entry, only swapped.
			if (!(agentNumberValue == null || !AgentNumberEnum.TRAINBACK.getSearch().equals(agentNumberValue.toString()))) {
				tripEntry = entrys.get(entrys.size() - 1);
				pamtMap.put("req_json.date", TripCommonUtil.DateToShortStr(tripEntry.getDate("enddate")));
				pamtMap.put("req_json.departure_city_code", to.getString("code"));
				pamtMap.put("req_json.arrival_city_code", from.getString("code"));
			}
		} else {
			// The prompt text is cleaned and then parsed as a JSON object with from, to and date;
			// the city names go through ErAIUtils.getCity.
			String prompt_output = (String) params.get("prompt_output");
			String cleanPromptOutput = ErAIUtils.cleanPromptOutput(prompt_output);
			JSONObject flightInfo = JSON.parseObject(cleanPromptOutput);
			String fromStr = flightInfo.getString("from");
			String toStr = flightInfo.getString("to");
			DynamicObject fromCity = ErAIUtils.getCity(fromStr);
			DynamicObject toCity = ErAIUtils.getCity(toStr);
			Long fromId = ErCommonUtils.getPk(fromCity);
			Long toId = ErCommonUtils.getPk(toCity);

			HashSet<Long> set = new HashSet<>();
			set.add(fromId);
			set.add(toId);
			Map<Object, DynamicObject> cityCache = BusinessDataServiceHelper.loadFromCache("er_city", "code", new QFilter[]{new QFilter("id", "in", set)});

			DynamicObject erFromCity = cityCache.get(fromId);
			if (erFromCity == null || StringUtils.isBlank(erFromCity.getString("code"))) {
				logger.info("generateFlightSearchParams  erFromCity 为空");
				return pamtMap;
			}
			DynamicObject erToCity = cityCache.get(toId);
			if (erToCity == null || StringUtils.isBlank(erToCity.getString("code"))) {
				logger.info("generateFlightSearchParams  erToCity 为空");
				return pamtMap;
			}
			pamtMap.put("req_json.departure_city_code", erFromCity.getString("code"));
			pamtMap.put("req_json.arrival_city_code", erToCity.getString("code"));

			// The date from the prompt JSON is passed unchanged, with no reformatting.
			pamtMap.put("req_json.date", flightInfo.get("date"));
		}
		// Reached only when every city lookup succeeded.
		pamtMap.put("req_json.search_type", 1);

		return pamtMap;
	}

	/**
	 * Parses flight_list and builds one flat JSON object per flight; any exception while parsing,
	 * such as a missing nested object or field, is logged and turns the whole result into null.
	 */
	public static List<JSONObject> cleanFlightSearch(String searchResult, Set<String> seats) {
		logger.info("cleanFlightSearch开始，参数：{}", searchResult);
		if (StringUtils.isBlank(searchResult)) {
			logger.info("cleanFlightSearch失败，cleanFlightSearch为空。");
			return null;
		}
		try {
			JSONObject searchResultJson = JSONObject.parseObject(searchResult);
			JSONArray flight_list = searchResultJson.getJSONArray("flight_list");
			logger.info("cleanFlightSearch开始，参数：{}", flight_list.size());
			List<JSONObject> returnArray = new ArrayList<>(flight_list.size());

			// The label lets a cabin mismatch in the inner price loops skip the entire flight.
			flights:
			for (int i = 0; i < flight_list.size(); ++i) {
				JSONObject planeInfo = new JSONObject();
				// Every flight gets the same icon URL under the mobile domain context.
				planeInfo.put("icon", UrlService.getMobileDomainContextUrl() + "/kingdee/er/images" + "/dd_48_48.png?v=1.0");
				JSONObject flightSearchItem = flight_list.getJSONObject(i);
				JSONObject flightInfo = flightSearchItem.getJSONObject("flight_info");

				JSONArray priceList = flightSearchItem.getJSONArray("price_list");
				logger.info("cleanFlightSearch开始，参数：{}", priceList.size());
				for (int p = 0; p < priceList.size(); ++p) {
					JSONObject flightSearchPriceItem = priceList.getJSONObject(p);
					JSONArray flightRoutePriceList = flightSearchPriceItem.getJSONArray("flight_route_price_list");
					// The booking sign from the price entry is stored first and may be replaced by
					// the one in adult_price_info when return rules exist.
					String booking_sign = flightSearchPriceItem.getString("booking_sign");
					for (int p1 = 0; p1 < flightRoutePriceList.size(); ++p1) {
						JSONObject flightSearchRoutePriceItem = flightRoutePriceList.getJSONObject(p1);
						String leftCabinNumber = flightSearchRoutePriceItem.getString("left_cabin_number");
						// A route price with no cabins left is skipped on its own; it neither adds
						// a price nor drops the flight.
						if ("0".equals(leftCabinNumber)) {
							logger.info("cleanFlightSearch开始，参数：{}", leftCabinNumber);
							continue;
						}
						JSONObject adultPriceInfo = flightSearchRoutePriceItem.getJSONObject("adult_price_info");

						Integer salePrice = TripClassUtil.getDefaultInteger(adultPriceInfo.getInteger("sale_price"));
						Integer fuelCost = TripClassUtil.getDefaultInteger(adultPriceInfo.getInteger("fuel_cost"));
						Integer constructionCost = TripClassUtil.getDefaultInteger(adultPriceInfo.getInteger("construction_cost"));
						// The three amounts are added and then divided by 100 with integer
						// division, so 52000 + 5000 + 5050 = 62050 gives 620.
						BigDecimal total_amount = new BigDecimal((salePrice + fuelCost + constructionCost) / 100);
						String cabin_name = adultPriceInfo.getString("cabin_name");
						// 舱位不在差标允许范围内时，整个航班不返回
						if (seats != null && !seats.contains(cabin_name)) {
							logger.info("cleanFlightSearch开始，仓位不符");
							// This drops the flight even if an earlier price entry already filled
							// in its price fields.
							continue flights;
						}

						Integer es_service_fee = TripClassUtil.getDefaultInteger(adultPriceInfo.getInteger("es_service_fee"));
						// Same integer division as the total, so a fee of 2050 becomes 20.
						planeInfo.put("es_service_fee", new BigDecimal(es_service_fee / 100));
						planeInfo.put("booking_sign", booking_sign);

						// The first kept route price sets the total and flight number; each later
						// one, from any price_list entry, adds to the total and appends its flight
						// number after a comma, so 620 and 480 with flights A1 and B2 give 1100
						// and "A1,B2".
						if (StringUtils.isBlank(planeInfo.getString("flight_number"))) {
							planeInfo.put("total_amount", total_amount);
							planeInfo.put("flight_number", flightSearchRoutePriceItem.getString("flight_number"));
						} else {
							planeInfo.put("total_amount", planeInfo.getBigDecimal("total_amount").add(total_amount));
							planeInfo.put("flight_number", planeInfo.getString("flight_number") + "," + flightSearchRoutePriceItem.getString("flight_number"));
						}

						planeInfo.put("cabin_code", adultPriceInfo.getString("cabin_code"));
						planeInfo.put("cabin_type", adultPriceInfo.getString("cabin_type"));
						planeInfo.put("cabin_name", cabin_name);

						// Return and change rules, cabin fields and the fee come from whichever
						// kept route price was processed last.
						JSONObject returnInfo = adultPriceInfo.getJSONObject("return_info");
						JSONArray returnInfoList = returnInfo == null ? null : returnInfo.getJSONArray("return_rule_info_list");
						if (returnInfoList != null && returnInfoList.size() > 0) {
							JSONArray returns = new JSONArray(returnInfoList.size());
							Iterator returnRuleIterator = returnInfoList.iterator();

							while (returnRuleIterator.hasNext()) {
								Object obj = returnRuleIterator.next();
								JSONObject returnRule = (JSONObject) obj;
								JSONObject returnInfoItem = new JSONObject(4);
								// getIntValue yields 0 when the rule field is missing.
								returnInfoItem.put("return_rule_cost", returnRule.getIntValue("return_rule_cost"));
								returnInfoItem.put("return_rule_time", returnRule.getIntValue("return_rule_time"));
								returns.add(returnInfoItem);
							}

							planeInfo.put("return_rule", returns);
							planeInfo.put("booking_sign", adultPriceInfo.getString("booking_sign"));
						}

						JSONObject changeInfo = adultPriceInfo.getJSONObject("change_info");
						JSONArray changeInfoList = changeInfo == null ? null : changeInfo.getJSONArray("change_rule_info_list");
						if (changeInfoList != null && changeInfoList.size() > 0) {
							JSONArray changeRules = new JSONArray(changeInfoList.size());
							Iterator changeRuleIterator = changeInfoList.iterator();

							while (changeRuleIterator.hasNext()) {
								Object obj = changeRuleIterator.next();
								JSONObject changeRule = (JSONObject) obj;
								JSONObject changeInfoItem = new JSONObject(4);
								changeInfoItem.put("change_rule_cost", changeRule.getIntValue("change_rule_cost"));
								changeInfoItem.put("change_rule_time", changeRule.getIntValue("change_rule_time"));
								changeRules.add(changeInfoItem);
							}

							planeInfo.put("change_rule", changeRules);
						}
					}
				}

				// Route details are filled even when every price was sold out, so such a flight is
				// still returned without price fields.
				JSONArray routeList = flightInfo.getJSONArray("route_list");

				for (int j = 0; j < routeList.size(); ++j) {
					JSONObject flightRoute = routeList.getJSONObject(j);
					// Each route writes the same keys, so with several routes the last route's
					// details remain.
					planeInfo.put("cross_day", TripClassUtil.getDefaultInteger(flightRoute.getInteger("cross_day")));
					JSONObject departureInfo = flightRoute.getJSONObject("departure_info");
					planeInfo.put("departure_city_name", departureInfo.getString("departure_city_name"));
					planeInfo.put("departure_datetime", departureInfo.getString("departure_datetime"));
					planeInfo.put("departure_airport_name", departureInfo.getString("departure_airport_name"));
					planeInfo.put("departure_terminal", departureInfo.getString("departure_terminal"));
					JSONObject arrivalInfo = flightRoute.getJSONObject("arrival_info");
					planeInfo.put("arrival_city_name", arrivalInfo.getString("arrival_city_name"));
					planeInfo.put("arrival_datetime", arrivalInfo.getString("arrival_datetime"));
					planeInfo.put("arrival_airport_name", arrivalInfo.getString("arrival_airport_name"));
					planeInfo.put("arrival_terminal", arrivalInfo.getString("arrival_terminal"));
					JSONObject airlineInfo = flightRoute.getJSONObject("airline_info");
					planeInfo.put("airline_simple_name", airlineInfo.getString("airline_simple_name"));
					// Main airline name and flight number are added only for shared flights; the
					// flag must be present, since it is unboxed here.
					if (1 == airlineInfo.getInteger("is_share_flight")) {
						planeInfo.put("main_airline_simple_name", airlineInfo.getString("main_airline_simple_name"));
						planeInfo.put("main_flight_number", airlineInfo.getString("main_flight_number"));
					}

					Integer is_meal_included = airlineInfo.getInteger("is_meal_included");
					if (is_meal_included == 1) {
						planeInfo.put("is_Meal", 1);
					}

					planeInfo.put("air_equip_type", airlineInfo.getString("air_equip_type"));
					// Seconds are converted to whole minutes, so 7500 gives 125.
					planeInfo.put("flight_duration_minutes", airlineInfo.getInteger("flight_duration_seconds") / 60);
					JSONObject stop_info = flightRoute.getJSONObject("stop_info");
					Integer isStop = stop_info.getInteger("is_stop");
					planeInfo.put("isStop", isStop);
					// Stop city, airport and duration are added only when is_stop is 1; isStop
					// itself is always stored.
					if (isStop == 1) {
						planeInfo.put("stop_city_name", stop_info.getString("stop_city_name"));
						planeInfo.put("stop_airport_name", stop_info.getString("stop_airport_name"));
						planeInfo.put("stop_duration", stop_info.getInteger("stop_duration"));
					}
				}
				logger.info("cleanFlightSearch开始，返回结果：{}", planeInfo.size());
				// Each flight that was not skipped by a cabin mismatch is added, in the service's
				// order.
				returnArray.add(planeInfo);
			}
			return returnArray;
		} catch (Exception e) {
			logger.info("cleanFlightSearch error", e);
		}
		return null;
	}

	/**
	 * Returns a list of compact hotel objects, or null when the map has no data key, errno is not
	 * "0", or any parsing step fails.
	 */
	public static List<JSONObject> cleanHotelSearch(Map<String, Object> dHotelSearchList) {
		if (!dHotelSearchList.containsKey("data")) {
			return null;
		}
		try {
			// The value under data must already be a JSONObject; any other type makes the cast
			// fail and the method returns null.
			JSONObject result = (JSONObject) dHotelSearchList.get("data");
			if (!"0".equals(result.getString("errno"))) {
				// 酒店查询结果为空
				return null;
			}
			JSONObject data = result.getJSONObject("data");
			JSONArray items = data.getJSONArray("items");
			List<JSONObject> returnArray = new ArrayList(items.size());
			for (int i = 0; i < items.size(); ++i) {
				JSONObject hotel = new JSONObject();

				JSONObject hotelInfo = items.getJSONObject(i);

				// Hotels whose has_stock is 0 are left out; a missing has_stock cannot be unboxed,
				// so the method returns null.
				if (!hotelInfo.getInteger("has_stock").equals(0)) {
					hotel.put("hotel_name", hotelInfo.getString("hotel_name"));
					hotel.put("hotel_address", hotelInfo.getString("hotel_address"));
					hotel.put("hotel_id", hotelInfo.get("didi_hotel_id"));

					JSONObject group_info = hotelInfo.getJSONObject("group_info");
					hotel.put("group_name", group_info.getString("name"));
					hotel.put("group_introduce", group_info.getString("introduce"));
					hotel.put("hotel_district", hotelInfo.getString("hotel_district"));
					hotel.put("city_name", hotelInfo.getString("city_name"));
					hotel.put("hotel_score", hotelInfo.getString("hotel_score"));
					hotel.put("level_name", hotelInfo.getString("level_name"));
					hotel.put("score_num", hotelInfo.get("score_num"));
					hotel.put("price_avg", hotelInfo.get("price_avg"));
					hotel.put("tag_list", hotelInfo.get("tag_list"));
					hotel.put("distance", hotelInfo.get("distance"));
					hotel.put("icon", UrlService.getMobileDomainContextUrl() + "/kingdee/er/images" + "/dd_48_48.png?v=1.0");
					returnArray.add(hotel);
				}
			}

			return returnArray;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Calls the field-mapping service named by fieldMapNumber and returns a map with either data
	 * (the first reply element) or errorMsg.
	 */
	public static Map<String, Object> getFieldMapResult(Map<String, Object> params, String fieldMapNumber) {
		Map<String, Object> result = new HashMap<>(8);
		// The reply must be a non-empty list whose first map has success set to true; the failures
		// up to the errno check get the same missing-parameter message.
		Object list = TripCommonUtil.invoke("", "", "", fieldMapNumber, params);

		if (null == list || !(list instanceof List)) {
			Object errorMsg = ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business");
			result.put("errorMsg", errorMsg);
			return result;
		}
		List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
		Map<String, Object> map = ls.isEmpty() ? null : ls.get(0);
		if (null == map || !((Boolean) map.getOrDefault("success", Boolean.FALSE))) {
			Object errorMsg = ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business");
			result.put("errorMsg", errorMsg);
			return result;
		}
		Object success = map.get("success");
		Object data = map.get("data");
		if (null == success || !(success instanceof Boolean) || null == data) {
			result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business"));
			return result;
		}
		// The data value is reserialized and parsed as a JSON array so that lists and arrays of
		// any type are handled the same way.
		JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
		if (jsona.isEmpty()) {
			Object errorMsg = ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business");
			result.put("errorMsg", errorMsg);
			return result;
		}
		JSONObject json = jsona.getJSONObject(0);
		// errno must equal the string "0" for success; a numeric errno up to 20000, such as 10005,
		// gets a generic contact-admin message, and an errno that is not a number throws from
		// parseInt to the caller.
		if (!"0".equals(json.get("errno")) && Integer.parseInt(json.get("errno").toString()) <= 20000) {
			result.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
			return result;
		}
		// Above 20000, such as 20001, the service's own errorMsg is passed through.
		if (!"0".equals(json.get("errno")) && Integer.parseInt(json.get("errno").toString()) > 20000) {
			result.put("errorMsg", json.getString("errorMsg"));
			return result;
		}
		result.put("data", json);
		return result;
	}

	/**
	 * Loads the trip request bill named by params.billId and returns null, usually with errorMsg
	 * set, when it cannot.
	 */
	public static DynamicObject getReqBill(Map<String, Object> params, Map<String, Object> returnParams) {
		DynamicObject reqBill;
		String billId = (String) params.getOrDefault("billId", "");
		if (StringUtils.isBlank(billId)) {
			// A blank billId is an error only when there is no prompt_output, since a null bill
			// sends generateFlightSearchParams to its prompt branch.
			if (params.get("prompt_output") == null) {
				returnParams.put("errorMsg", "billId is null");
			}
			return null;
		}
		// A billId that is not all digits after trimming is reported the same way as a bill that
		// was not found.
		if (!StringUtils.isNumeric(billId.trim())) {
			returnParams.put("errorMsg", "reqBill is null");
			return null;
		}
		reqBill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", new QFilter[]{new QFilter("id", "=", Long.valueOf(billId.trim()))});
		if (reqBill == null) {
			returnParams.put("errorMsg", "reqBill is null");
			return null;
		}
		return reqBill;
	}

	/**
	 * Reads the room detail reply from returnParams.data and fills in info (the selected room and
	 * price plan), roomList (rooms with stock) and errorMsg.
	 */
	public static void cleanHotelDetail(Map<String, Object> returnParams, Map<String, Object> params) {
		// Without a data entry the empty default has no errno, so the method reports the fetch
		// error.
		JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
		try {
			JSONObject result = new JSONObject();
			// 酒店详情结果判定
			if (!"0".equals(detail.getString("errno"))) {
				returnParams.put("errorMsg", "fail to fetchdetail,retry please");
				return;
			}

			String roomId = null;
			String ratePlanToken = null;
			String hotelId = null;
			String address = null;
			// hotelInfo is a JSON string that selects the room and rate plan; without it the first
			// room and first stocked plan are chosen.
			if (params.get("hotelInfo") != null) {
				try {
					JSONObject jsonObject = JSONObject.parseObject((String) params.get("hotelInfo"));
					roomId = jsonObject.getString("room_id");
					ratePlanToken = jsonObject.getString("rate_plan_token");
					hotelId = jsonObject.getString("hotel_id");
					address = jsonObject.getString("address");
					result.put("address", address);
				} catch (Exception ex) {
					// Rethrown so the outer catch reports the fetch error.
					throw new RuntimeException(ex);
				}
			}

			JSONArray data = detail.getJSONArray("data");
			result.put("icon", UrlService.getMobileDomainContextUrl() + "/kingdee/er/images" + "/dd_48_48.png?v=1.0");
			// 解析房间售卖明细
			for (int i = 0; i < data.size(); ++i) {
				JSONObject roomData = data.getJSONObject(i);

				String roomdetalId = roomData.getString("room_id");

				// When a room id is given, only the room with that id is considered.
				if (null != roomId && !roomId.equals(roomdetalId)) {
					continue;
				}

				JSONArray multi_price_plan = roomData.getJSONArray("multi_price_plan");
				for (int j = 0; j < multi_price_plan.size(); ++j) {
					JSONObject multiPricePlan = multi_price_plan.getJSONObject(j);
					// A plan is chosen only if it has stock "1" and, when a token is given,
					// carries that rate_plan_token.
					if ((null != ratePlanToken && !ratePlanToken.equals(multiPricePlan.getString("rate_plan_token")))
							|| !"1".equals(multiPricePlan.getString("has_stock"))) {
						continue;
					}

					// All fields of the chosen plan are copied into result before STRINGS keys are
					// later removed from the plans.
					result.putAll(multiPricePlan);
					returnParams.put("checkResult", "true");
					//只关注选择的，其他的方案可以忽略
					break;
				}

				// checkResult stays unset when nothing matched, yet info is still written below
				// without room or plan fields.
				if ("true".equals(returnParams.get("checkResult"))) {
					result.put("room_id", roomData.getString("room_id"));
					result.put("room_name", roomData.getString("room_name"));
					break;
				}
			}

			// The hotel id comes only from hotelInfo, so it is null when no hotelInfo was given.
			result.put("didi_hotel_id",hotelId);

			// This filter changes the reply in place, removing room_photo and the STRINGS keys
			// from every plan, and keeps a room only if at least one plan has stock "1".
			List list = data.stream().filter((item) -> {
				JSONObject roomData = (JSONObject) item;
				roomData.remove("room_photo");
				boolean match = false;
				JSONArray multi_price_plan = roomData.getJSONArray("multi_price_plan");
				for (int j = 0; j < multi_price_plan.size(); ++j) {
					JSONObject multiPricePlan = multi_price_plan.getJSONObject(j);
					for (String s : STRINGS) {
						multiPricePlan.remove(s);
					}

					if ("1".equals(multiPricePlan.getString("has_stock"))) {
						match = true;
					}
				}
				return match;
			}).collect(Collectors.toList());

			returnParams.put("info", result.toJSONString());
			returnParams.put("roomList", JSONObject.toJSONString(list));
			returnParams.put("errorMsg", "");

		} catch (Exception e) {
			returnParams.put("errorMsg", "fail to fetchdetail,retry please");
			logger.info("cleanHotelDetail error", e);
		}

	}

	/**
	 * Confirms that the checked hotel is in stock; on success info is the caller's hotelInfo
	 * string, passed on unchanged.
	 */
	public static void cleanHotelCheck(Map<String, Object> returnParams, Map<String, Object> params) {
		JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
		try {

			if (!"0".equals(detail.getString("errno"))) {
				returnParams.put("errorMsg", "fail to order,retry please");
				return;
			}
			JSONObject data = detail.getJSONObject("data");
			// A reply with errno "0" but no stock reports the service's errmsg.
			if (!"1".equals(data.getString("has_stock"))) {
				returnParams.put("errorMsg", detail.getString("errmsg"));
				return;
			}
			returnParams.put("info", params.get("hotelInfo"));
			returnParams.put("errorMsg", "");
		} catch (Exception e) {
			returnParams.put("errorMsg", "fail to order,retry please");
			logger.info("cleanHotelCheck error", e);
		}
	}

	/**
	 * Adds the order id from the save reply to the parsed hotelInfo and returns it as info.
	 */
	public static void cleanHotelSave(Map<String, Object> returnParams, Map<String, Object> params) {
		JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
		try {
			if (!"0".equals(detail.getString("errno"))) {
				returnParams.put("errorMsg", "fail to save ,retry please");
				return;
			}
			JSONArray data = detail.getJSONArray("data");
			JSONObject hotelInfo = JSONObject.parseObject((String) params.get("hotelInfo"));
			// Each element writes the same order_id key, so the last one wins, and an empty data
			// array leaves no order_id.
			for (int i = 0; i < data.size(); ++i) {
				JSONObject orderData = data.getJSONObject(i);
				hotelInfo.put("order_id", orderData.getString("order_id"));
			}
			returnParams.put("info", hotelInfo.toJSONString());
			returnParams.put("errorMsg", "");
		} catch (Exception e) {
			returnParams.put("errorMsg", "fail to save ,retry please");
			logger.info("cleanHotelSave error", e);
		}

	}

	/**
	 * Only errno is checked; on success hotelInfo is passed on unchanged as info.
	 */
	public static void cleanHotelSubmit(Map<String, Object> returnParams, Map<String, Object> params) {
		JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
		try {
			if (!"0".equals(detail.getString("errno"))) {
				returnParams.put("errorMsg", "fail to submit,retry please");
				return;
			}

			returnParams.put("info", params.get("hotelInfo"));
			returnParams.put("errorMsg", "");
		} catch (Exception e) {
			returnParams.put("errorMsg", "fail to submit,retry please");
			logger.info("cleanHotelSubmit error", e);
		}

	}

	/**
	 * Only errno is checked; on success flightInfo is passed on unchanged as info.
	 */
	public static void cleanFlightCheck(Map<String, Object> returnParams, Map<String, Object> params) {
		JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
		try {
			if (!"0".equals(detail.getString("errno"))) {
				returnParams.put("errorMsg", "fail to flight validator,retry please");
				return;
			}

			returnParams.put("info", params.get("flightInfo"));
			returnParams.put("errorMsg", "");
		} catch (Exception e) {
			returnParams.put("errorMsg", "fail to flight validator,retry please");
			logger.info("cleanFlightCheck error", e);
		}

	}

	/**
	 * Adds the order id from the save reply to the parsed flightInfo and returns it as info.
	 */
	public static void cleanFlightSave(Map<String, Object> returnParams, Map<String, Object> params) {
		JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
		try {
			if (!"0".equals(detail.getString("errno"))) {
				returnParams.put("errorMsg", "fail to flight saved,please retry");
				return;
			}
			JSONArray data = detail.getJSONArray("data");
			JSONObject flightInfo = JSONObject.parseObject((String) params.get("flightInfo"));
			// As with hotel saves, the last element's order_id wins, and an empty array adds none.
			for (int i = 0; i < data.size(); ++i) {
				JSONObject orderData = data.getJSONObject(i);
				flightInfo.put("order_id", orderData.getString("order_id"));
			}
			returnParams.put("info", flightInfo.toJSONString());
			returnParams.put("errorMsg", "");
		} catch (Exception e) {
			returnParams.put("errorMsg", "fail to flight saved,please retry");
			logger.info("cleanFlightSave error", e);
		}

	}

	private static final String DIDI_ICON_URL = "/kingdee/er/images/dd_48_48.png?v=1.0";
}
