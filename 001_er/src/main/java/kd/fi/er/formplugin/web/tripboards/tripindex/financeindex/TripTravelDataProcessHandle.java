/*
 * Builds the data for a trip board's destination and route panels: the busiest destination cities
 * and routes, each with its order count, share of orders and amount, plus counts of people and
 * cities set against a compare period. queryData returns either "current" and "compare" lists of
 * monthly summary rows or the parent's result, and dataHandle then passes that result to
 * endProcessData in summary mode. endProcessData splits rows into "Route" and city rows and folds
 * each row's cityjson_tag JSON into top-ten lists. It counts distinct travellers and cities, runs
 * rateDeal, adds map coordinates from the "latAndLon" parameter and stores the result with
 * setDataResult. dataDeal and its update helpers do the same kind of tally over per-order lists
 * cached under user-specific keys.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.tripindex.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 差旅概览-目的地-数据处理handle
 *
 */
public class TripTravelDataProcessHandle extends TripOrderDataProcessHandle {

    private static final Log logger = LogFactory.getLog(TripTravelDataProcessHandle.class);
    /**
     * Shared by every instance, since it is static. Each constructor writes the same content into
     * it again: zero people and city counts, and a "returnData" map whose "mapData" and "lineData"
     * are empty arrays, which is the shape endProcessData fills with real values.
     */
    static Map<String, Object> DEFAULT_MAP_MAP = new HashMap(16);
    /**
     * Field names read from DynamicObject rows and from the cityjson_tag JSON. HOTEL_CITY_KEY and
     * SUMMARY_CITYNAME_KEY hold the same text, and the code below uses the literals directly.
     */
    private static final String SOURCE_TRAVELER_ID_KEY = "sourcetravelerid";
    private static final String PASSENGER_KEY = "passeger";
    private static final String HOTEL_CITY_KEY = "cityname";
    private static final String TRAIN_CITY_KEY = "arrivecity";
    private static final String PLANE_CITY_KEY = "tocityname";
    private static final String TOTAL_AMOUNT_KEY = "totalamount";
    private static final String PLANE_FROM_CITY_KEY = "fromcityname";
    private static final String SUMMARY_ACTIVE_PEOPLE_KEY = "summaryactivepeople";
    private static final String SUMMARY_AMOUNT_KEY = "summaryamount";
    private static final String SUMMARY_ROUTES_KEY = "routes";
    private static final String SUMMARY_ORDERNUMS_KEY = "ordernums";
    private static final String SUMMARY_CITYNAME_KEY = "cityname";

    /**
     * Hands the parameter map to the parent, then resets the static defaults.
     */
    public TripTravelDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        DEFAULT_MAP_MAP.put("j_people_numbers", 0);
        DEFAULT_MAP_MAP.put("j_city_numbers", 0);
        Map<String, Object> propsData = new HashMap(16);
        propsData.put("mapData", new JSONArray());
        propsData.put("lineData", new JSONArray());
        DEFAULT_MAP_MAP.put("returnData", propsData);
    }

    /**
     * Same as the other constructor, without a parameter map.
     */
    public TripTravelDataProcessHandle() {
        super();
        DEFAULT_MAP_MAP.put("j_people_numbers", 0);
        DEFAULT_MAP_MAP.put("j_city_numbers", 0);
        Map<String, Object> propsData = new HashMap(16);
        propsData.put("mapData", new JSONArray());
        propsData.put("lineData", new JSONArray());
        DEFAULT_MAP_MAP.put("returnData", propsData);
    }

    /**
     * Only the root organisation with a range of more than twelve months takes the monthly summary
     * path. Any other organisation, or any shorter range, is delegated to the parent.
     */
    @Override
    public Object queryData(RequestContext context) {
        Map<String, Object> param = this.getParam();
        LocalDate localBeginDate = (LocalDate)param.get("beginDate");
        LocalDate localEndDate = (LocalDate)param.get("endDate");
        // The month count includes both ends. For example, 2023-01-01 to 2024-01-31 gives 12 whole
        // months plus 1, which is 13, so the root org takes the summary path.
        long between = ChronoUnit.MONTHS.between(localBeginDate, localEndDate) + 1L;
        // "isReal" is removed from the shared parameter map on both paths, before either query
        // runs.
        param.remove("isReal");
        // rootOrg must hold a numeric value; it is read through toString and Long.parseLong.
        long orgId = Long.parseLong(param.get("rootOrg").toString());
        if (orgId == OrgUnitServiceHelper.getRootOrgId() && between > 12L) {
            List<DateRange> pairs = TripBoardsUtil.getMonthlyDateRanges(localBeginDate, localEndDate);
            List<DynamicObject> currentData = this.getCurrentAlgox(context, pairs);
            List<DynamicObject> compareData = this.getCompareAlgox(context, pairs);
            // The "current" and "compare" keys set here are the ones endProcessData reads in
            // summary mode.
            Map<String, Object> result = new HashMap(4);
            result.put("current", currentData);
            result.put("compare", compareData);
            return result;
        } else {
            return super.queryData(context);
        }
    }

    @Override
    public Object dataFilter(Object data) {
        return super.dataFilter(data);
    }

    /**
     * Always processes in summary mode.
     */
    @Override
    public void dataHandle(Object data) {
        this.endProcessData(data, Boolean.TRUE);
    }

    /**
     * Turns the ranked route tuples into three parts: a table row for every route, "routes" pairs
     * of from and to points for the map, and "geoCoord", a map from city name to coordinate pair.
     * The table row is added before the coordinate lookup. A route whose endpoints lack
     * coordinates therefore still appears in the table but draws no map line.
     */
    private static Object dealPopularRoutesData(List<FourTuple<String, Integer, BigDecimal, BigDecimal>> lineList, List<ThreeTuple<String, String, String>> latAndLon) {
        JSONArray flightRoutes = new JSONArray();
        Map<String, String[]> geoCoordMap = new HashMap(16);
        JSONArray cityArray = new JSONArray();
        int rankIndex = 1;

        for (FourTuple<String, Integer, BigDecimal, BigDecimal> fourTuple : lineList) {
            JSONArray fromAndToData = new JSONArray();
            JSONObject json = new JSONObject();
            String routeKey = fourTuple.item1;
            JSONObject cityJson = new JSONObject();
            cityJson.put("name", fourTuple.item1);
            cityJson.put("city", fourTuple.item1);
            cityJson.put("orders", fourTuple.item2);
            // item3 is a fraction with four decimals, so 0.1234 times 100 gives "12.34%".
            cityJson.put("percentage", fourTuple.item3.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%");
            cityJson.put("amount", fourTuple.item4);
            // The first three places get a medal class and an empty rank; later places show their
            // number.
            if (rankIndex == 1) {
                cityJson.put("className", "gold");
                cityJson.put("rank", "");
            } else if (rankIndex == 2) {
                cityJson.put("className", "silver");
                cityJson.put("rank", "");
            } else if (rankIndex == 3) {
                cityJson.put("className", "bronze");
                cityJson.put("rank", "");
            } else {
                cityJson.put("rank", rankIndex);
            }

            ++rankIndex;
            cityArray.add(cityJson);
            // Route keys are expected in "from-to" form, as built by dealSummaryLineAndCity. A
            // city name that itself contains "-" would split in the wrong place.
            String[] fromAndToArr = routeKey.split("-");
            String fromName = fromAndToArr[0];
            // The from city's coordinates are recorded here even when the to city fails next.
            // geoCoord can therefore hold cities that have no line.
            if (ifContinue(latAndLon, fromName, geoCoordMap)) {
                continue;
            }

            String toName = fromAndToArr[1];
            if (ifContinue(latAndLon, toName, geoCoordMap)) {
                continue;
            }

            json.put("name", fromName);
            JSONObject toJson = new JSONObject();
            toJson.put("name", toName);
            toJson.put("value", fourTuple.item2);
            fromAndToData.add(json);
            fromAndToData.add(toJson);
            flightRoutes.add(fromAndToData);
        }

        JSONObject returnData = new JSONObject();
        returnData.put("routes", flightRoutes);
        returnData.put("geoCoord", geoCoordMap);
        returnData.put("tableCityData", cityArray);
        return returnData;
    }

    /**
     * Returns true when no coordinate entry matches the city, which tells the caller to skip the
     * route. On a match it stores the entry's second and third items under the city name as given,
     * and returns false. Both names pass through TripCityUtil.judgeCityName and are compared
     * ignoring case.
     */
    private static boolean ifContinue(List<ThreeTuple<String, String, String>> latAndLon, String cityName, Map<String, String[]> geoCoordMap) {
        // findAny on a parallel stream: if several entries match, which one is used is not fixed.
        Optional<ThreeTuple<String, String, String>> any = latAndLon.parallelStream().filter((obj) -> {
            String lonAndLatCityName = TripCityUtil.judgeCityName(obj.item1);
            String orderCityName = TripCityUtil.judgeCityName(cityName);
            return lonAndLatCityName.equalsIgnoreCase(orderCityName);
        }).findAny();
        if (!any.isPresent()) {
            return true;
        } else {
            ThreeTuple<String, String, String> tuple = any.get();
            String[] geoCoord = new String[]{tuple.item2, tuple.item3};
            geoCoordMap.put(cityName, geoCoord);
            return false;
        }
    }

    /**
     * Builds one map point per destination city in rank order, with the same medal and percentage
     * rules as the route table. A null amount is shown as zero.
     */
    private static JSONArray dealTravelOverViewData(List<FourTuple<String, Integer, BigDecimal, BigDecimal>> travelList, List<ThreeTuple<String, String, String>> latAndLon) {
        JSONArray dataArray = new JSONArray();
        int rankIndex = 1;

        for (FourTuple<String, Integer, BigDecimal, BigDecimal> fourTuple : travelList) {
            JSONObject json = new JSONObject();
            json.put("name", fourTuple.item1);
            json.put("city", fourTuple.item1);
            json.put("orders", fourTuple.item2);
            json.put("percentage", fourTuple.item3.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%");
            json.put("amount", (fourTuple.item4 == null ? BigDecimal.ZERO : fourTuple.item4));
            // Placeholder of three nulls. It is replaced below with the two coordinate items plus
            // the order count when the city matches a latAndLon entry.
            json.put("value", new Object[3]);
            if (rankIndex == 1) {
                json.put("className", "gold");
                json.put("rank", "");
            } else if (rankIndex == 2) {
                json.put("className", "silver");
                json.put("rank", "");
            } else if (rankIndex == 3) {
                json.put("className", "bronze");
                json.put("rank", "");
            } else {
                json.put("rank", rankIndex);
            }

            ++rankIndex;
            Optional<ThreeTuple<String, String, String>> any = latAndLon.parallelStream().filter((obj) -> {
                String lonAndLatCityName = TripCityUtil.judgeCityName(obj.item1);
                String orderCityName = TripCityUtil.judgeCityName(fourTuple.item1);
                return lonAndLatCityName.equalsIgnoreCase(orderCityName);
            }).findAny();
            // Unmatched cities are still added, keeping their null placeholder, and are logged.
            if (!any.isPresent()) {
                dataArray.add(json);
                logger.info("未匹配上经纬度:{}", fourTuple.item1.toLowerCase());
            } else {
                ThreeTuple<String, String, String> tuple = any.get();
                Object[] coordinateAndData = new Object[]{tuple.item2, tuple.item3, fourTuple.item2};
                json.put("value", coordinateAndData);
                dataArray.add(json);
            }
        }

        return dataArray;
    }

    /**
     * Turns the top-city maps written by addTopCities and addTotalCounts into ranked tuples.
     * suffix "" selects cities and "line" selects routes. It iterates the LinkedHashMap of counts,
     * so the rank order is kept. Only the dataDeal path calls this.
     */
    private void processData(Map<String, Object> resultMap, List<FourTuple<String, Integer, BigDecimal, BigDecimal>> returnDataList, String suffix) {
        Map<String, Integer> travelTopCityAndCounts = (Map)resultMap.get("topCities" + suffix);
        Map<String, BigDecimal> travelTopCityAndAmounts = (Map)resultMap.get("topCitiesAmount"+suffix);
        Integer travelTotalOrderCount = (Integer)resultMap.get("totalOrderCount"+suffix);

        for (Map.Entry<String, Integer> entry : travelTopCityAndCounts.entrySet()) {
            String cityName = entry.getKey();
            Integer orderNums = entry.getValue();
            BigDecimal monthAmount = travelTopCityAndAmounts.get(cityName);
            BigDecimal rate = BigDecimal.ZERO;
            // The share uses the total of all orders, not just the top ten. For example, 3 of 7
            // orders gives 0.4286 with HALF_UP at four places; with a zero total the share stays
            // zero.
            if (travelTotalOrderCount != 0) {
                rate = new BigDecimal(orderNums);
                rate = rate.divide(new BigDecimal(travelTotalOrderCount), 4, RoundingMode.HALF_UP);
            }

            FourTuple<String, Integer, BigDecimal, BigDecimal> fourTuple = new FourTuple(cityName, orderNums, rate, TripBoardsUtil.digitalProcess(monthAmount));
            returnDataList.add(fourTuple);
        }

    }

    /**
     * INDICATORS is replaced with a fresh map that holds only the people-count and city-count
     * indicators before the parent call runs.
     */
    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        INDICATORS = new HashMap(16);
        INDICATORS.put("j_people_numbers", new Indicator("j_people_numbers", "j_people_numbers", "j_peoplenums_arrow", "j_peoplenums_rate"));
        INDICATORS.put("j_city_numbers", new Indicator("j_city_numbers", "j_city_numbers", "j_city_arrow", "j_city_rate"));
        super.rateDeal(resultMap, compareResultMap);
    }

    /**
     * Order matters to dataDeal: the traveller total is added when the loop index reaches the last
     * entry, so it is taken after all three lists have been read.
     */
    private static final String[] KEYS = { "_TRIP_FINANCE_DATA_PLANE", "_TRIP_FINANCE_DATA_HOTEL", "_TRIP_FINANCE_DATA_TRAIN" };
    /**
     * Tallies one period's cached order lists for plane, hotel and train, keyed as user id + KEYS
     * entry + suffix. The suffix is "" for the current period and "_compare" for the compare
     * period. The people and city counts are written to resultMap on every call. The per-city and
     * per-route maps are filled only for the current period.
     */
    public void dataDeal(Map<String, Object> handleData, Map<String, Object> resultMap, String suffix, Boolean isSummary) {
        long totalUserCount = 0L;
        long totalCityCount = 0L;
        Map<String, Integer> cityCountMap = new HashMap(16);
        Map<String, BigDecimal> totalAmountCountMap = new HashMap(16);
        Map<String, BigDecimal> flightTotalAmountCountMap = new HashMap(16);
        Map<String, Integer> flightCountMap = new LinkedHashMap(16);

        long currUserId = RequestContext.get().getCurrUserId();
        int countUserIndex = 0;
        Set<Long> userIds = new HashSet();

        for (String key : KEYS) {
            String fullKey = currUserId + key + suffix;
            Object dataObj = handleData.get(fullKey);
            List<DynamicObject> dataList;
            List<DynamicObject> lineList;
            if (dataObj != null) {
                dataList = (List)dataObj;
                lineList = new ArrayList();
                // In summary mode the rows are split by datatype. "Route" rows feed the route
                // tallies, and "City" rows become the main list. Outside summary mode lineList
                // stays empty.
                if (isSummary) {
                    lineList = (List)dataList.stream().filter((obj) -> {
                        return "Route".equals(obj.getString("datatype"));
                    }).collect(Collectors.toList());
                    dataList = (List)dataList.stream().filter((obj) -> {
                        return "City".equals(obj.getString("datatype"));
                    }).collect(Collectors.toList());
                }

                String travelerKey = this.getTravelerKey(key);
                String cityKey = !isSummary ? this.getCityKey(currUserId + this.getPageCache().getPageId() + key) : "cityname";
                if (!isSummary) {
                    // Traveller ids from all three lists go into one set, so a person who appears
                    // in plane and hotel data is counted once.
                    userIds.addAll(dataList.stream().map((obj) -> {
                        return obj.getLong(travelerKey);
                    }).collect(Collectors.toSet()));
                    if (countUserIndex == KEYS.length - 1) {
                        totalUserCount += (long)userIds.size();
                    }
                } else if (countUserIndex == KEYS.length - 1) {
                    // Summary rows are grouped by orgId, and only each org's largest
                    // summaryactivepeople is kept before summing. For example, org A with rows of
                    // 5 and 8 and org B with 3 gives 8 + 3 = 11.
                    Map<String, Optional<DynamicObject>> orgActivePeople = (Map)dataList.parallelStream().collect(Collectors.groupingBy((obj) -> {
                        return obj.getString("orgId");
                    }, Collectors.maxBy(Comparator.comparingInt((DynamicObject obj) -> {
                        return obj.getInt("summaryactivepeople");
                    }))));

                    for (Map.Entry<String, Optional<DynamicObject>> entry : orgActivePeople.entrySet()) {
                        Optional<DynamicObject> value = entry.getValue();
                        if (value.isPresent()) {
                            DynamicObject dynamicObject = value.get();
                            totalUserCount = Long.sum(Long.parseLong(dynamicObject.getString("summaryactivepeople")), totalUserCount);
                        }
                    }
                }

                // Distinct cities are counted per list and then added together, so a city found in
                // both hotel and train data counts twice.
                totalCityCount += this.countUnique(dataList, cityKey);
                // Compare-period lists only add to the two totals above.
                if (!fullKey.endsWith("_compare")) {
                    this.updateCityCounts(cityCountMap, dataList, cityKey);
                    this.updateTotalAmounts(totalAmountCountMap, dataList, cityKey, !isSummary ? "totalamount" : "summaryamount");
                    // This key has no suffix, so route tallies come only from the current plane
                    // list.
                    String planeDataCacheKey = currUserId + "_TRIP_FINANCE_DATA_PLANE";
                    if (fullKey.equals(planeDataCacheKey)) {
                        this.updateFlightCounts(flightCountMap, lineList, isSummary);
                        this.updateFlightTotalAmounts(flightTotalAmountCountMap, lineList, isSummary);
                    }
                }
            }

            ++countUserIndex;
        }

        // Top lists are built only for the current period; the compare pass gets totals and counts
        // alone.
        if (StringUtils.isEmpty(suffix)) {
            this.addTopCities(resultMap, cityCountMap, totalAmountCountMap, "");
            this.addTopCities(resultMap, flightCountMap, flightTotalAmountCountMap, "line");
        }

        this.addTotalCounts(resultMap, cityCountMap, flightCountMap);
        resultMap.put("j_people_numbers", totalUserCount);
        resultMap.put("j_city_numbers", totalCityCount);
    }

    /**
     * Train rows name the traveller under "passeger"; plane and hotel rows use "sourcetravelerid".
     */
    private String getTravelerKey(String key) {
        return key.equals("_TRIP_FINANCE_DATA_TRAIN") ? "passeger" : "sourcetravelerid";
    }

    /**
     * Expects the key built as user id + page id + KEYS entry, the same prefix dataDeal uses.
     * Hotel rows take "cityname", plane rows take "tocityname", and anything else falls back to
     * "arrivecity".
     */
    private String getCityKey(String key) {
        String cachePrefix = RequestContext.get().getCurrUserId() + this.getPageCache().getPageId();
        if (key.equals(cachePrefix + "_TRIP_FINANCE_DATA_HOTEL")) {
            return "cityname";
        } else {
            return key.equals(cachePrefix + "_TRIP_FINANCE_DATA_PLANE") ? "tocityname" : "arrivecity";
        }
    }



    /**
     * Null values are skipped, and the rest are compared by their toString text.
     */
    private long countUnique(List<DynamicObject> dataList, String key) {
        return dataList.parallelStream().filter((obj) -> {
            return obj.get(key) != null;
        }).map((obj) -> {
            return obj.get(key).toString();
        }).distinct().count();
    }

    /**
     * Adds each city's row count to the running map, so repeated calls over plane, hotel and train
     * lists accumulate. Collectors.groupingBy rejects null keys, so every row needs a city value.
     */
    private void updateCityCounts(Map<String, Integer> cityCountMap, List<DynamicObject> dataList, String cityKey) {
        dataList.parallelStream().collect(Collectors.groupingBy((obj) -> {
            return obj.getString(cityKey);
        })).forEach((city, list) -> {
            Integer integer = cityCountMap.merge(city, list.size(), Integer::sum);
        });
    }

    /**
     * Amounts are summed as BigDecimal, so decimal values add exactly: 0.1 plus 0.2 gives
     * 0.3.
     */
    private void updateTotalAmounts(Map<String, BigDecimal> totalAmountCountMap, List<DynamicObject> dataList, String cityKey, String amountKey) {
        // Rows with a null amount are dropped before grouping. A city with only such rows gets no
        // amount entry, and addTopCities then treats it as zero.
        dataList.parallelStream().filter((obj) -> {
            return obj.get(amountKey) != null;
        }).collect(Collectors.groupingBy((obj) -> {
            return obj.getString(cityKey);
        })).forEach((city, list) -> {
            BigDecimal sum = list.parallelStream().map((obj) -> {
                return obj.getBigDecimal(amountKey);
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            totalAmountCountMap.merge(city, sum, BigDecimal::add);
        });
    }

    /**
     * Route key is "from-to" built from the row fields, or the stored "routes" value in summary
     * mode. Unlike updateTotalAmounts, each route's sum passes through double before it is turned
     * back into a BigDecimal.
     */
    private void updateFlightTotalAmounts(Map<String, BigDecimal> totalAmountCountMap, List<DynamicObject> dataList, Boolean isSummary) {
        dataList.parallelStream().filter((obj) -> {
            return obj.get(!isSummary ? "totalamount" : "summaryamount") != null;
        }).collect(Collectors.groupingBy((flight) -> !isSummary ? flight.getString("fromcityname") + "-" + flight.getString("tocityname") : flight.getString("routes"))).forEach((city, list) -> {
            double sum = list.parallelStream().mapToDouble((obj) -> {
                return obj.getBigDecimal(!isSummary ? "totalamount" : "summaryamount").doubleValue();
            }).sum();
            totalAmountCountMap.merge(city, BigDecimal.valueOf(sum), BigDecimal::add);
        });
    }

    /**
     * Counts rows per route, using the same key rule as updateFlightTotalAmounts, so the two maps
     * line up.
     */
    private void updateFlightCounts(Map<String, Integer> flightCountMap, List<DynamicObject> dataList, Boolean isSummary) {
        dataList.parallelStream().collect(Collectors.groupingBy((flight) -> !isSummary ? flight.getString("fromcityname") + "-" + flight.getString("tocityname") : flight.getString("routes"))).forEach((route, list) -> {
            Integer integer = flightCountMap.merge(route, list.size(), Integer::sum);
        });
    }

    private void addTopCities(Map<String, Object> resultMap, Map<String, Integer> cityCountMap, Map<String, BigDecimal> totalAmountCountMap, String line) {
        // Sorts by count, largest first, keeps ten, and collects into a LinkedHashMap so rank
        // order survives. Among equal counts the order follows the source map's iteration.
        Map<String, Integer> topCitiesMap = (Map)cityCountMap.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(10L).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Integer::sum, LinkedHashMap::new));
        resultMap.put("topCities" + line, topCitiesMap);
        // The amount map is a plain map with no order; processData looks amounts up by key while
        // walking the ordered count map.
        Map<String, BigDecimal> topCitiesAmount = (Map)topCitiesMap.keySet().stream().collect(Collectors.toMap((city) -> {
            return city;
        }, (city) -> {
            return totalAmountCountMap.getOrDefault(city, BigDecimal.ZERO);
        }, BigDecimal::add));
        resultMap.put("topCitiesAmount" + line, topCitiesAmount);
    }

    /**
     * Totals cover every city and route, not just the top ten, so the shares in processData are
     * shares of all orders. The keys match the suffixes "" and "line".
     */
    private void addTotalCounts(Map<String, Object> resultMap, Map<String, Integer> cityCountMap, Map<String, Integer> flightCountMap) {
        int totalOrderCount = cityCountMap.values().stream().mapToInt(Integer::intValue).sum();
        int totalFlightCount = flightCountMap.values().stream().mapToInt(Integer::intValue).sum();
        resultMap.put("totalOrderCount", totalOrderCount);
        resultMap.put("totalOrderCountline", totalFlightCount);
    }

    @Override
    public String getFormId() {
        // Entity queried for the monthly city and route summary rows.
        return "er_city_routes_summary";
    }

    @Override
    public String getSelectProps() {
        // cityjson_tag holds the JSON array that dealSummaryCityAndPeople and
        // dealSummaryLineAndCity parse.
        return "id,orgid,summarystart,summaryend,datatype,cityjson_tag";
    }

    @Override
    public QFilter[]  getFilters(Map<String, Object> filterMap) {
        Set<Long> orgIds = (Set)filterMap.get("orgIds");
        LocalDate beginDate = (LocalDate)filterMap.get("beginDate");
        LocalDate endDate = (LocalDate)filterMap.get("endDate");
        // Matches summary rows whose start and end dates equal the requested dates exactly.
        QFilter startFilter = new QFilter("summarystart", "=", beginDate);
        QFilter endFilter = new QFilter("summaryend", "=", endDate);
        QFilter current = startFilter.and(endFilter);
        // The org condition and setOrgFilter(TRUE) apply only when there are at most 500 org ids.
        // Above 500, no org condition is added and the flag is not set.
        if (orgIds.size() <= 500) {
            this.setOrgFilter(Boolean.TRUE);
            current.and(new QFilter("orgid", "in", orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));
        }
        return new QFilter[]{current};
    }

    /**
     * Drives the whole result. A null or empty input is only logged, and no result is set. In
     * summary mode the rows are turned into ranked tuples and counts directly. Otherwise dataDeal
     * and processData do it from the cached lists. Both paths then share the same finishing steps.
     */
    private void endProcessData(Object data, Boolean isSummary) {
        if (data == null) {
            logger.info("data is null");
        } else {
            Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, Object> compareResultMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, Object> param = this.getParam();
            List<ThreeTuple<String, String, String>> latAndLon = (List)param.get("latAndLon");
            List<FourTuple<String, Integer, BigDecimal, BigDecimal>> travelList = new ArrayList(8);
            List<FourTuple<String, Integer, BigDecimal, BigDecimal>> lineList = new ArrayList(8);
            Map<String, Object> handleData = (Map)data;
            if (handleData.isEmpty()) {
                logger.info("handleData is null");
            } else {
                if (isSummary) {
                    List<DynamicObject> mapData = (List)handleData.get("current");
                    List<DynamicObject> compareMapData = (List)handleData.get("compare");
                    // Route rows feed the route ranking. Every other row, not only "City", stays
                    // in linkedList for the city ranking.
                    List<DynamicObject> routeData = (List)mapData.parallelStream().filter((obj) -> {
                        return "Route".equals(obj.getString("datatype"));
                    }).collect(Collectors.toList());
                    LinkedList<DynamicObject> linkedList = new LinkedList(mapData);
                    HashSet<DynamicObject> smallSet = new HashSet(routeData);
                    // Removal relies on HashSet membership of the same DynamicObject instances
                    // taken from mapData.
                    linkedList.removeIf(smallSet::contains);
                    lineList = dealSummaryLineAndCity(routeData, "routes");
                    travelList = dealSummaryLineAndCity(linkedList, "cityname");
                    // People and city counts come from all current rows, both route and city, and
                    // the same is done for the compare rows before rateDeal compares them.
                    this.dealSummaryCityAndPeople(resultMap, mapData);
                    this.dealSummaryCityAndPeople(compareResultMap, compareMapData);
                    this.rateDeal(resultMap, compareResultMap);
                } else {
                    this.dataDeal(handleData, resultMap, "", isSummary);
                    this.dataDeal(handleData, compareResultMap, "_compare", isSummary);
                    this.rateDeal(resultMap, compareResultMap);
                    this.processData(resultMap, travelList, "");
                    this.processData(resultMap, lineList, "line");
                }

                resultMap = this.extraDealDataResult(resultMap);
                // "mob_cacheKey" holds the name of another parameter, and isMob is set only when
                // that parameter's value is "mob".
                if (param.containsKey("mob_cacheKey") && "mob".equals(param.get(param.get("mob_cacheKey").toString()).toString())) {
                    resultMap.put("isMob", true);
                }

                // Replaces any "returnData" left in the result with freshly built map and route
                // data.
                Map<String, Object> propsData = new HashMap(16);
                propsData.put("mapData", dealTravelOverViewData(travelList, latAndLon));
                propsData.put("lineData", dealPopularRoutesData(lineList, latAndLon));
                resultMap.put("returnData", propsData);
                this.setDataResult(resultMap);
            }
        }
    }

    /**
     * Counts distinct traveller ids and distinct city names across every item of every row's
     * cityjson_tag array. For example, user 7 listed in two rows counts once. Concurrent sets are
     * used because rows are parsed in parallel.
     */
    private void dealSummaryCityAndPeople(Map<String, Object> resultMap, List<DynamicObject> data) {
        Set<Long> travelUserSet = ConcurrentHashMap.newKeySet();
        Set<String> cityNameSet = ConcurrentHashMap.newKeySet();
        data.parallelStream().forEach((datum) -> {
            String routeTag = datum.getString("cityjson_tag");
            JSONArray array = JSONArray.parseArray(routeTag);

            for (Object cityItem : array) {
                JSONObject obj = (JSONObject)cityItem;
                JSONArray traveluser = obj.getJSONArray("traveluser");
                traveluser.forEach((userId) -> {
                    travelUserSet.add(Long.parseLong(userId.toString()));
                });
                cityNameSet.add(obj.getString("cityname"));
            }

        });
        resultMap.put("j_people_numbers", travelUserSet.size());
        resultMap.put("j_city_numbers", cityNameSet.size());
    }

    /**
     * Folds the cityjson_tag items of all rows into one entry per city or route, summing
     * "ordernums" and "summaryamount", and returns the ten busiest with their shares. key
     * "cityname" selects cities; any other key is read as a "from-to" route.
     */
    private static List<FourTuple<String, Integer, BigDecimal, BigDecimal>> dealSummaryLineAndCity(List<DynamicObject> data, String key) {
        if (data.isEmpty()) {
            return new ArrayList();
        } else {
            Map<String, Tuple<Integer, BigDecimal>> routeMap = new ConcurrentHashMap();
            AtomicInteger totalOrders = new AtomicInteger();
            boolean isCity = "cityname".equals(key);
            data.parallelStream().forEach((routeDatum) -> {
                String routeTag = routeDatum.getString("cityjson_tag");
                JSONArray routeArray = JSONArray.parseArray(routeTag);
                routeArray.forEach((routeItem) -> {
                    JSONObject obj = (JSONObject)routeItem;
                    int orderNums = obj.getInteger("ordernums");
                    BigDecimal amount = new BigDecimal(obj.getString("summaryamount"));
                    // The grand total counts every item, including those later cut from the top
                    // ten, so shares are of all orders.
                    totalOrders.addAndGet(orderNums);
                    String cityKey = "";
                    String routeOrCity = obj.getString(key);
                    // Names are normalised with TripCityUtil.judgeCityName, so spellings that
                    // normalise alike merge into one entry; for routes both ends are normalised.
                    if (isCity) {
                        cityKey = TripCityUtil.judgeCityName(routeOrCity);
                    } else {
                        String[] split = routeOrCity.split("-");
                        if (split.length > 0) {
                            String fromName = TripCityUtil.judgeCityName(split[0]);
                            String toName = TripCityUtil.judgeCityName(split[1]);
                            cityKey = fromName + "-" + toName;
                        }
                    }

                    // Same key adds up counts and amounts. For example, "A-B" with 3 orders and
                    // 100, then "A-B" with 2 orders and 50, gives (5, 150).
                    routeMap.merge(cityKey, new Tuple(orderNums, amount), (existing, newEntry) -> {
                        BigDecimal newAmount = existing.item2.add(newEntry.item2);
                        return new Tuple(existing.item1 + newEntry.item1, newAmount);
                    });
                });
            });
            // min-heap on order count, keeps the ten largest entries
            PriorityQueue<Map.Entry<String, Tuple<Integer, BigDecimal>>> topN = new PriorityQueue<>(Comparator.comparing((Map.Entry<String, Tuple<Integer, BigDecimal>> entry) -> {
                return entry.getValue().item1;
            }));
            Set<Map.Entry<String, Tuple<Integer, BigDecimal>>> entries = routeMap.entrySet();
            // The parallel forEach has returned by this point, so the map is no longer being
            // written while it is read.
            synchronized(entries) {
                for (Map.Entry<String, Tuple<Integer, BigDecimal>> entry : entries) {
                    topN.offer(entry);
                    if (topN.size() > 10) {
                        topN.poll();
                    }
                }
            }

            // The heap is not in sorted order, so its entries are copied and sorted by count,
            // largest first. When counts tie at the cut-off, which entry is dropped is not fixed.
            List<Map.Entry<String, Tuple<Integer, BigDecimal>>> rankData = new ArrayList(topN);
            rankData.sort((entry1, entry2) -> {
                return entry2.getValue().item1.compareTo(entry1.getValue().item1);
            });
            List<FourTuple<String, Integer, BigDecimal, BigDecimal>> tupleList = Lists.newArrayListWithCapacity(16);

            for (Map.Entry<String, Tuple<Integer, BigDecimal>> rankDatum : rankData) {
                String lineName = rankDatum.getKey();
                Tuple<Integer, BigDecimal> tuple = rankDatum.getValue();
                BigDecimal rate = BigDecimal.ZERO;
                // For example, 5 orders out of 20 gives 0.2500.
                if (totalOrders.get() > 0) {
                    rate = new BigDecimal(tuple.item1);
                    rate = rate.divide(new BigDecimal(totalOrders.get()), 4, RoundingMode.HALF_UP);
                }

                tupleList.add(new FourTuple(lineName, tuple.item1, rate, TripBoardsUtil.digitalProcess(tuple.item2)));
            }

            return tupleList;
        }
    }

    @Override
    public String getCacheKey() {
        // Built from the same user id and page id prefix that getCityKey expects.
        return RequestContext.get().getCurrUserId() + this.getPageCache().getPageId() + "_TRIP_FINANCE_DATA_MAP";
    }
}
