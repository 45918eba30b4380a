/*
 * Synchronizes local er_city records with Ctrip's flight and hotel city lists. process fetches
 * both lists over HTTP and wraps them under "plane" and "hotel". convert then matches the flight
 * cities against every loaded local city on worker threads, and tries the hotel list only on the
 * local cities still unmatched. saveInfos passes the changed records to TripCityUtil. Matching
 * writes Ctrip's code, city id and pinyin into the local DynamicObjects, and the
 * trip_cityid_update setting decides when an existing city id is overwritten; the inherited
 * tripSyncLogParam collects request, response, status and messages along the way.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class CTripCityInvoke extends InPutFunctionTemp<JSONObject> {

    private static Log logger = LogFactory.getLog(CTripCityInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected String function() {
        return "tripCityInvoke";
    }

    @Override
    protected JSONObject process(Map<String, ?> params) throws TripException {
        // The Auth block from CorpSync is the only field of the flight request body; the same
        // object is reused for the hotel request after CountryId is added, so both calls carry the
        // same authentication.
        JSONObject postJson = new JSONObject();
        postJson.put("Auth", CorpSync.getAuthentification());
        //请求机票城市
        tripSyncLogParam.setRequesturl("https://corpsz.ctrip.com/flightBaseData/queryCity");
        // Only the flight call's URL, body and response go into the sync log; the hotel call below
        // is not recorded.
        tripSyncLogParam.setRequestdata(postJson);
        String result = HttpRetryServiceHelper.PostData("https://corpsz.ctrip.com/flightBaseData/queryCity", postJson.toJSONString());
        tripSyncLogParam.setResponsedata(result);
        JSONObject planeJson = JSONObject.parseObject(result);
        // The hotel request is limited to country 1, which is also the countryID value that flight
        // matching treats as domestic.
        postJson.put("CountryId", 1);//酒店城市
        //请求酒店城市
        String hotelStr = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/corpopenapi/HotelCity/GetCountryCityExtend", postJson.toJSONString());
        JSONObject hotelJson = JSONObject.parseObject(hotelStr);
        // The "plane" and "hotel" keys are exactly what convert reads back.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("plane", planeJson);
        jsonObject.put("hotel", hotelJson);
        return jsonObject;
    }

    @Override
    protected Object convert(JSONObject jsonObject) throws TripException {
        // A null result leaves a message in the sync log and yields no records to save.
        if (jsonObject == null) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，获取携程城市返回数据为空。", "CTripCityInvoke_0", "fi-er-business", new Object[0]));
            return null;
        }
        //机票城市数据
        JSONArray cropCityJsonArrays = new JSONArray();
        JSONObject planeJson = (JSONObject) jsonObject.get("plane");
        //酒店城市数据
        JSONObject hotelJson = (JSONObject) jsonObject.get("hotel");
        //匹配机票城市，并获取未匹配的城市
        List<DynamicObject> restCityList = Lists.newArrayListWithCapacity(planeJson.size());

        List<DynamicObject> cityDynamicObjectList = matchPlaneCityNew(planeJson, cropCityJsonArrays, restCityList);
        JSONArray cropHotelCityJsonArrays = new JSONArray();
        //在未匹配的城市中匹配酒店城市
        cityDynamicObjectList.addAll(matchHotelCity(hotelJson, cropHotelCityJsonArrays, restCityList));
        // An empty match result is returned as null rather than as an empty list.
        if (CollectionUtils.isEmpty(cityDynamicObjectList)) {
            return null;
        }
        return cityDynamicObjectList;
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        List<DynamicObject> tripCityDynamicObjectList = (List<DynamicObject>) infos;

        TripCityUtil.saveTripCityData(tripCityDynamicObjectList);

    }


    /**
     * Matches Ctrip hotel cities by trimmed Chinese name against the local cities left over from
     * flight matching and returns the records it changed; a non-"0" ErrorCode returns an empty
     * list.
     */
    private List<DynamicObject> matchHotelCity(JSONObject jsonObject, JSONArray cropHotelCityJsonArrays, List<DynamicObject> restCityList) {
        //获取请求是否成功的状态
        JSONObject jsonStatusObject = jsonObject.getJSONObject("Status");
        long startTime = System.currentTimeMillis();
        logger.info("剩余未匹配城市大小" + restCityList.size());
        if (jsonStatusObject.getString("ErrorCode").equals("0")) {
            //获取携程酒店城市的数据
            JSONArray currDataArray = jsonObject.getJSONArray("Data");
            if (currDataArray != null) {
                cropHotelCityJsonArrays.addAll(currDataArray);
                logger.info("酒店数据大小" + cropHotelCityJsonArrays.size());
            }
            List<DynamicObject> cityDynamicObjectList = new ArrayList<>();
            List<DynamicObject> finalRestCityList = new ArrayList<>();
            // The country filter uses the CountryName of the first hotel entry as the prefix for
            // every local city, which relies on the request asking for a single country.
            if (cropHotelCityJsonArrays != null && cropHotelCityJsonArrays.size() > 0 && cropHotelCityJsonArrays.get(0) != null) {
                finalRestCityList = restCityList.stream().filter(restCity -> StringUtils.isNotEmpty(restCity.getString("admindivisionid.country.name")) && restCity.getString("admindivisionid.country.name").startsWith(((JSONObject) cropHotelCityJsonArrays.get(0)).getString("CountryName"))).collect(Collectors.toList());
            }
            if (finalRestCityList.size() > 0) {
                int restSize = finalRestCityList.size();
                // Maps each normalized, trimmed local admin name to the index of its first
                // occurrence; a later local city with the same name is never matched here.
                HashMap<String, Integer> tmpMap = new HashMap<>(restSize);
                for (int i = 0; i < restSize; i++) {
                    DynamicObject dynamicObject = finalRestCityList.get(i);
                    String adminName = dynamicObject.getString("admindivisionid.name");
                    adminName = TripCityUtil.judgeCityName(adminName);
                    adminName = adminName.trim();
                    if (!tmpMap.containsKey(adminName)) {
                        tmpMap.put(adminName, i);
                    }

                }
                // The setting is read once before the loop; 0 allows an existing non-blank city id
                // to be overwritten.
                int paramValue = TripSyncConfigUtil.getIntValue("trip_cityid_update", 0, Arrays.asList(1, 0));

                for (int i = 0; i < cropHotelCityJsonArrays.size(); i++) {
                    JSONObject cropCityJsonArray = (JSONObject) cropHotelCityJsonArrays.get(i);
                    String cityName = cropCityJsonArray.getString("CityName");
                    String cityId = cropCityJsonArray.getString("City");
                    String cityEnName = cropCityJsonArray.getString("CityEName");
                    cityName = cityName.trim();
                    // A hotel name that appears in several entries adds the same local record to
                    // the result more than once.
                    if (tmpMap.containsKey(cityName)) {
                        Integer index = tmpMap.get(cityName);
                        if (index < restSize) {
                            DynamicObject dynamicObject = finalRestCityList.get(index);
                            String cityid = dynamicObject.getString("cityid");
                            // Example: stored cityid "123" with setting 1 is kept, with setting 0
                            // it is replaced; stored "0" or blank is always replaced by the hotel
                            // City value.
                            if (StringUtils.isNotBlank(cityid) && 0 == paramValue) {

                                dynamicObject.set("cityid", cityId);
                            }
                            if (StringUtils.isBlank(cityid) || "0".equals(cityid)) {
                                dynamicObject.set("cityid", cityId);
                            }
                            dynamicObject.set("namepinyin", cityEnName);
                            cityDynamicObjectList.add(dynamicObject);
                        }
                    }

                }
            }

            logger.info("酒店城市结束匹配" + (System.currentTimeMillis() - startTime));
            return cityDynamicObjectList;
        }
        return new ArrayList<>();
    }

    /**
     * 删除数组中指定元素
     *
     * @param cityObjMaps
     * @param delEle
     * @return
     */
    private DynamicObject[] removeArrEle(DynamicObject[] cityObjMaps, DynamicObject delEle) {
        //arraylist构造器可以直接把数组转为list集合
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(cityObjMaps));
        //在集合中删除数组中存储的值
        list.removeAll(Collections.singletonList(delEle));
        // removeAll with a singleton list drops every element equal to delEle, not just the first;
        // the array passed in is not changed and a new, shorter array is returned.
        cityObjMaps = list.toArray(new DynamicObject[]{});
        return cityObjMaps;
    }

    /**
     * 预处理
     *
     * @param tmpCityObjMaps
     */
    private List<FourTuple<String, String, DynamicObject, String>> dealCityObjMaps(DynamicObject[] tmpCityObjMaps, Set<String> countryFullSpellSet, Map<String, List<Integer>> adminNameAndIndexMap, Map<String, List<Integer>> fullSpellAndIndexMap) {
        //清空set
        countryFullSpellSet.clear();
        List<FourTuple<String, String, DynamicObject, String>> needCycleData = Lists.newArrayListWithCapacity(16);
        // The HashSet drops equal records, and its iteration order is not the array order, so the
        // indices handed out below are positions in needCycleData, not in tmpCityObjMaps.
        Set<DynamicObject> tmpSet = Sets.newHashSetWithExpectedSize(tmpCityObjMaps.length);
        Collections.addAll(tmpSet, tmpCityObjMaps);
        Iterator<DynamicObject> iterator = tmpSet.iterator();
        // index is only incremented on paths that also reach needCycleData.add, so every stored
        // index points at the tuple built for that same record.
        int index = 0;
        while (iterator.hasNext()) {
            DynamicObject cityDynamicObject = iterator.next();
            String countryName = cityDynamicObject.getString("admindivisionid.country.name");
            if (StringUtils.isEmpty(countryName)) {
                continue;
            }
            String adminName = cityDynamicObject.getString("admindivisionid.name");
            if (StringUtils.isEmpty(adminName)) {
                continue;
            }
            // Local cities whose country name starts with the resource string for China are keyed
            // by normalized admin name; all others are keyed by their cleaned, lowercased full
            // spelling.
            if (countryName.startsWith(ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business"))) {
                adminName = TripCityUtil.judgeCityName(adminName);

                if (adminNameAndIndexMap.containsKey(adminName)) {
                    List<Integer> dataIndex = adminNameAndIndexMap.get(adminName);
                    dataIndex.add(index++);
                } else {
                    List<Integer> dataIndexs = Lists.newArrayListWithCapacity(16);
                    dataIndexs.add(index++);
                    adminNameAndIndexMap.put(adminName, dataIndexs);
                }

            } else {
                String tmpFullSpell = cityDynamicObject.getString("admindivisionid.fullspell");
                if (StringUtils.isEmpty(tmpFullSpell)) {
                    continue;
                }
                // Example: "San Francisco City" becomes "San Francisco" and then "san francisco",
                // which is compared with Ctrip's punctuation-free English name lowercased.
                String fullSpell = tmpFullSpell.replaceAll(" City", "").
                        replaceAll(" city", "").
                        replaceAll(" Area", "").
                        replaceAll(" area", "").
                        replaceAll(" County", "").
                        replaceAll(" county", "").
                        replaceAll(" District", "").
                        replaceAll(" district", "");
                String fullSpellLowerCase = fullSpell.toLowerCase();
                // The set holds the same keys as fullSpellAndIndexMap and is cleared at the start
                // of every call.
                countryFullSpellSet.add(fullSpellLowerCase);
                if (fullSpellAndIndexMap.containsKey(fullSpellLowerCase)) {
                    List<Integer> dataIndexs = fullSpellAndIndexMap.get(fullSpellLowerCase);
                    dataIndexs.add(index++);
                } else {
                    List<Integer> dataIndexs = Lists.newArrayListWithCapacity(16);
                    dataIndexs.add(index++);
                    fullSpellAndIndexMap.put(fullSpellLowerCase, dataIndexs);
                }

            }
            // Every Chinese country-name variant is collapsed to the single resource string, so
            // setValue's exact country comparison can succeed for domestic cities.
            if (countryName.startsWith(ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business"))) {
                countryName = countryName.replaceAll(countryName, ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business"));
            }
            // Tuple layout: normalized admin name (raw for foreign cities), unused empty string,
            // the local record, and the country name used for matching.
            FourTuple<String, String, DynamicObject, String> fourTuple = new FourTuple<String, String, DynamicObject, String>(adminName, "", cityDynamicObject, countryName);
            needCycleData.add(fourTuple);
        }
        return needCycleData;
    }

    /**
     * Immutable holder of four values, used here in two shapes: Ctrip entries as (cityID,
     * "#"-joined flags, pinyin, English name) and local cities as (admin name, "", record,
     * country).
     */
    static class FourTuple<A, B, C, D> {

        public final A first;

        public final B second;

        public final C third;

        public final D four;

        public FourTuple(A first, B second, C third, D four) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.four = four;
        }

    }

    /**
     * Matches Ctrip flight cities against all er_city records in parallel batches, returns the
     * updated records and appends every unmatched local city to restCityList; the status is logged
     * as "A" on success and "B" otherwise.
     */
    private List<DynamicObject> matchPlaneCityNew(JSONObject jsonObject, JSONArray cropCityJsonArrays, List<DynamicObject> restCityList) {
        //获取请求是否成功的状态
        JSONObject jsonStatusObject = jsonObject.getJSONObject("status");
        // The flight API uses lower-case keys ("status", "errorCode", "datas"), unlike the hotel
        // API.
        if (jsonStatusObject.getString("errorCode").equals("0")) {
            tripSyncLogParam.setStatus("A");
            //获取携程机票城市的数据
            JSONArray currDataArray = jsonObject.getJSONArray("datas");
            if (currDataArray != null) {
                cropCityJsonArrays.addAll(currDataArray);
            }
            String setectProperties = "id,nameen,admindivisionid.country.name,admindivisionid.fullspell,code,cityID,namePinyin";
            // An empty filter array loads every er_city record.
            DynamicObject[] cityObjMaps = BusinessDataServiceHelper.load("er_city", setectProperties, new QFilter[]{});
            // 本地城市全拼
            Set<String> countryFullSpellSet = Sets.newHashSetWithExpectedSize(16);
            // 本地城市行政名和索引
            Map<String, List<Integer>> adminNameAndIndexMap = Maps.newHashMapWithExpectedSize(16);
            // 本地城市全拼和索引
            Map<String, List<Integer>> fullSpellAndIndexMap = Maps.newHashMapWithExpectedSize(16);

            List<FourTuple<Integer, String, String, String>> resultDatas = dealJson(cropCityJsonArrays);
            List<FourTuple<String, String, DynamicObject, String>> needCycleDatas = dealCityObjMaps(cityObjMaps, countryFullSpellSet, adminNameAndIndexMap, fullSpellAndIndexMap);
            //进行多线程处理，1000为一个批次
            List<List<FourTuple<Integer, String, String, String>>> partition = Lists.partition(resultDatas, 1000);
            int size = partition.size();
            // One count per batch; with no usable entries the count is zero and the await below
            // returns at once.
            CountDownLatch countDownLatch = new CountDownLatch(size);
            logger.info("partitionList size {}", size);
            //主线程上下文
            RequestContext context = RequestContext.get();
            // Tasks append concurrently, so the shared result list is synchronized; each task
            // first collects into its own list and adds it in one call.
            List<DynamicObject> cityDynamicObjectList = Collections.synchronizedList(new ArrayList<>());
            try {
                int paramValue = TripSyncConfigUtil.getIntValue("trip_cityid_update", 0, Arrays.asList(1, 0));

                for (int i = 0; i < size; i++) {
                    int finalI = i;
                    ThreadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<DynamicObject> tmpCityDynamicObject = Lists.newArrayListWithCapacity(16);
                                List<FourTuple<Integer, String, String, String>> dynamicObjects = partition.get(finalI);
                                int jsonSize = dynamicObjects.size();
                                for (int i = 0; i < jsonSize; i++) {
                                    FourTuple<Integer, String, String, String> fourTuple = dynamicObjects.get(i);
                                    String second = fourTuple.second;
                                    // The flag string is countryID#countryName#name#code as built
                                    // in dealJson; the split relies on none of these parts
                                    // containing "#".
                                    String[] flagArr = second.split("#");
                                    String countryId = flagArr[0];
                                    String countryName = flagArr[1];
                                    String name = flagArr[2];

                                    // Domestic entries are matched by normalized Chinese name; all
                                    // others by lowercased English name against local full
                                    // spellings.
                                    if ("1".equals(countryId)) {
                                        // 国内和国外的匹配方式不一样
                                        name = TripCityUtil.judgeCityName(name);
                                        if (adminNameAndIndexMap.containsKey(name)) {
                                            Integer cityId = fourTuple.first;
                                            List<Integer> matchDataIndex = adminNameAndIndexMap.get(name);
                                            setValue(fourTuple, flagArr[3], countryName, cityId, matchDataIndex, needCycleDatas, tmpCityDynamicObject, paramValue);

                                        }
                                    } else {
                                        String cityEnName = fourTuple.four;
                                        String cityEnNameLowerCase = cityEnName.toLowerCase();
                                        if (countryFullSpellSet.contains(cityEnNameLowerCase) && fullSpellAndIndexMap.containsKey(cityEnNameLowerCase)) {
                                            Integer cityId = fourTuple.first;
                                            List<Integer> matchDataIndex = fullSpellAndIndexMap.get(cityEnNameLowerCase);
                                            setValue(fourTuple, flagArr[3], countryName, cityId, matchDataIndex, needCycleDatas, tmpCityDynamicObject, paramValue);
                                        }
                                    }
                                }
                                if (CollectionUtils.isNotEmpty(tmpCityDynamicObject)) {
                                    cityDynamicObjectList.addAll(tmpCityDynamicObject);
                                }

                            } catch (Exception e) {
                                logger.error("execute sub thread error", e);
                            } finally {
                                // Counting down in finally releases the main thread even when a
                                // batch throws, so await cannot hang on a failed task.
                                countDownLatch.countDown();
                            }
                        }

                    }, TaskType.ER_LOWFREQUENCYTASK_TASK, context);
                }
                // An interrupt or any other failure here is only logged, and the method continues
                // with whatever the tasks have collected so far.
                countDownLatch.await();
            } catch (Exception e) {
                logger.error("main thread error", e);
            }
            logger.info("need update datas{}", cityDynamicObjectList.size());
            //所有城市
            List<DynamicObject> cityList = Arrays.stream(cityObjMaps).collect(Collectors.toList());
            //去除已匹配的城市，剩余的为未匹配的城市
            cityList.removeAll(cityDynamicObjectList);
            restCityList.addAll(cityList);

            return cityDynamicObjectList;
        } else {
            tripSyncLogParam.setStatus("B");
            return new ArrayList<>();
        }

    }

    /**
     * Applies one Ctrip entry to each local city listed under the matched key whose country name
     * equals Ctrip's exactly, and adds every updated record to the task's list.
     */
    private void setValue(FourTuple<Integer, String, String, String> fourTuple, String value, String countryName, Integer cityId, List<Integer> matchDataIndex,
                          List<FourTuple<String, String, DynamicObject, String>> needCycleDatas, List<DynamicObject> cityDynamicObjectList, int paramValue) {
        int indexSize = matchDataIndex.size();
        for (int index = 0; index < indexSize; index++) {
            FourTuple<String, String, DynamicObject, String> matchData = needCycleDatas.get(matchDataIndex.get(index));
            String tmpCountryName = matchData.four;
            if (countryName.equals(tmpCountryName)) {
                // The lock is needed because the same local record can be matched by entries in
                // different batches that run at the same time.
                DynamicObject third = matchData.third;
                // The Ctrip code is always written, but cityid is replaced only when it is blank or "0", or
                // when it is non-blank and trip_cityid_update is 0.
                synchronized (third) {
                    third.set("code", value);
                    String cityid = third.getString("cityid");
                    if (StringUtils.isNotBlank(cityid) && 0 == paramValue) {

                        third.set("cityid", cityId);
                    }
                    if (StringUtils.isBlank(cityid) || "0".equals(cityid)) {
                        third.set("cityid", cityId);
                    }
                    // namepinyin takes Ctrip's namePinyin, carried as the tuple's third value.
                    third.set("namepinyin", fourTuple.third);
                }
                // A record is added once per matching index and entry, so it can appear in the
                // result several times.
                cityDynamicObjectList.add(third);
            }
        }
    }

    /**
     * 处理json
     *
     * @param cropCityJsonArrays
     * @return
     */
    private List<FourTuple<Integer, String, String, String>> dealJson(JSONArray cropCityJsonArrays) {
        // Turns raw Ctrip flight entries into tuples, keeping only entries with poiType 5 and a
        // non-blank code.
        List<FourTuple<Integer, String, String, String>> resultDatas = Lists.newArrayListWithCapacity(cropCityJsonArrays.size());
        for (Object cityObject : cropCityJsonArrays) {
            JSONObject cropCity = (JSONObject) cityObject;
            String name_En = cropCity.getString("name_En");
            // Strips all punctuation from the English name, e.g. "St. Louis" becomes "St Louis",
            // before it is compared with local full spellings.
            String name_EnStr = name_En.replaceAll("[\\pP\\p{Punct}]", "");
            String countryId = cropCity.getString("countryID");
            Integer poiType = cropCity.getInteger("poiType");
            String name = cropCity.getString("name");
            String countryName = cropCity.getString("countryName");
            String code = cropCity.getString("code");
            // 只取 poiType 为 5 且有编码的数据
            if (poiType == 5 && !StringUtils.isBlank(code)) {
                // Country id, country name, Chinese name and code are packed into one
                // "#"-separated string that the worker threads split again.
                String flagStr = countryId + "#" + countryName + "#" + name + "#" + code;
                // cityID becomes the value written to cityid, namePinyin the pinyin, and the
                // cleaned English name the foreign matching key.
                resultDatas.add(new FourTuple<Integer, String, String, String>(cropCity.getIntValue("cityID"), flagStr, cropCity.getString("namePinyin"), name_EnStr));
            }
        }
        return resultDatas;
    }


    /**
     * Returns the processor count plus one, e.g. 9 on an 8-core machine, and logs it.
     */
    private int getFixedThreads() {
        int cpus = Runtime.getRuntime().availableProcessors();
        int fixedThreads = cpus + 1;
        logger.info("current thread nums {}", fixedThreads);
        return fixedThreads;
    }
}
