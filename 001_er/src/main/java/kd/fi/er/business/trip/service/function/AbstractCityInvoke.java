/*
 * Fetches country and city base data from a remote travel supplier API, matches it against local
 * er_city records and returns the records whose city id is set from that data. process posts an
 * authenticated country request and keeps either only China or every country, based on the "all"
 * parameter. It then fetches each country's city tree on pooled threads, throttled by a token
 * bucket kept in instance fields, and returns the responses under "data". convert flattens those
 * responses into tuples and drops names that occur more than once. It then matches the rest on
 * worker threads against an index built once from every er_city record. convert returns a list of
 * DynamicObject, the type that saveInfos casts its argument to before saving it in one batch.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 拉取携程城市信息抽象接口
 */
public abstract class AbstractCityInvoke extends InPutFunctionTemp<JSONObject> {

    private static final Log logger = LogFactory.getLog(AbstractCityInvoke.class);

    /**
     * The auth body built here is reused as the base of every per-country request. The "all" entry
     * must be present in params, since a missing entry fails at toString before any city request
     * is made.
     */
    @Override
    protected JSONObject process(Map<String, ?> params) {
        JSONObject postJson = new JSONObject();
        postJson.put("Auth", CorpSync.getAuthentification());
        String resBody = "";
        logger.info("商旅集成,携程获取国家,接口上送数据:" + postJson.toJSONString());
        // tripSyncLogParam is the inherited sync-log record for this call: the request URL and
        // body are set before posting, and the raw response is set once it has been parsed.
        this.tripSyncLogParam.setRequesturl("https://ct.ctrip.com/switchAPI/basedata/v2/getcountry");
        this.tripSyncLogParam.setRequestdata(postJson);
        resBody = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/switchAPI/basedata/v2/getcountry", postJson.toJSONString());
        // "true" keeps every country and "false" keeps only China; any other value gives an empty
        // id list, which makes queryCountryCityInfoNew return an empty map.
        String flag = params.get("all").toString();
        // Filled as a side effect of dealCountryJson and read later to build the
        // "countryId#countryName" keys of each response.
        Map<Integer, String> countryIdAndNameMap = Maps.newHashMapWithExpectedSize(16);
        // A null parse result (for example from an empty body) gives an empty id list, because
        // dealCountryJson checks for null first.
        List<Integer> countryIdList = dealCountryJson(JSONObject.parseObject(resBody), flag, countryIdAndNameMap);
        this.tripSyncLogParam.setResponsedata(resBody);
        JSONObject jsonObject = new JSONObject();
        // The map placed under "data" is keyed "countryId#countryName" and is what convert casts
        // and walks.
        jsonObject.put("data", queryCountryCityInfoNew(postJson, countryIdList, countryIdAndNameMap));
        return jsonObject;
    }

    /**
     * 处理国家数据，返回国家id
     */
    private List<Integer> dealCountryJson(JSONObject countryJson, String flag, Map<Integer, String> countryIdAndNameMap) {
        // Both null checks return an empty list, so a missing or malformed response ends with no
        // city requests rather than an exception.
        if (countryJson == null) {
            return new ArrayList<>();
        }
        // countryJson.size() counts top-level keys, not countries; it only sets the initial
        // capacity.
        List<Integer> resultList = Lists.newArrayListWithCapacity(countryJson.size());
        JSONArray countryList = countryJson.getJSONArray("countryList");
        if (countryList == null) {
            return new ArrayList<>();
        }
        int size = countryList.size();
        if (flag.equals("false")) {
            // If no entry matches, the 0 initial value is still added at the end, so one request
            // is sent for country id 0 with no name in the map.
            int chinaCountryId = 0;
            JSONObject jsonObject;
            // 只同步中国
            for (int i = 0; i < size; i++) {
                jsonObject = countryList.getJSONObject(i);
                // An entry matches on the localized Chinese name or, case-insensitively, on the
                // English name. If several entries match, each is added to the name map but only
                // the last id is kept.
                if ((ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business", new Object[0])).equals(jsonObject.get("name")) || "china".equalsIgnoreCase(jsonObject.getString("enName"))) {
                    chinaCountryId = jsonObject.getIntValue("countryId");
                    countryIdAndNameMap.put(chinaCountryId, jsonObject.getString("name"));
                }
            }
            // This branch always returns exactly one id.
            resultList.add(chinaCountryId);
        } else if (flag.equals("true")) {
            JSONObject jsonObject;
            int countryId;
            // 同步全部国家城市
            for (int i = 0; i < size; i++) {
                jsonObject = countryList.getJSONObject(i);
                countryId = jsonObject.getIntValue("countryId");
                resultList.add(countryId);
                countryIdAndNameMap.put(countryId, jsonObject.getString("name"));
            }
        }
        return resultList;
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        // The cast is unchecked: a non-list argument throws ClassCastException, and a null
        // argument fails at the size call before anything is saved.
        List<DynamicObject> tripCityDynamicObjectList = (List<DynamicObject>) infos;
        //批量保存
        logger.info("saveInfos{}", tripCityDynamicObjectList.size());
        TripCityUtil.saveTripCityData(tripCityDynamicObjectList);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object convert(JSONObject jsonObject) {
        // A missing "data" value returns null without matching anything.
        Object data = jsonObject.get("data");
        if (data == null) {
            logger.info("convert data is null");
            return null;
        }
        Map<String, JSONObject> jsonData = (Map<String, JSONObject>) data;
        logger.info("jsonData keySet {}", jsonData.keySet());
        List<FourTuple<Integer, String, String, String>> resultDatas = Lists.newArrayListWithCapacity(jsonData.size());
        Set<Map.Entry<String, JSONObject>> entries = jsonData.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            // Holds the tuples of one country only; its capacity is the number of countries and is
            // just an initial size.
            List<FourTuple<Integer, String, String, String>> datas = Lists.newArrayListWithCapacity(jsonData.size());
            JSONObject json = entry.getValue();
            String countryIdAndName = entry.getKey();
            // A country whose response has no dataList contributes no tuples.
            JSONArray dataList = json.getJSONArray("dataList");
            if (dataList == null) {
                continue;
            }
            int size = dataList.size();
            JSONObject innerJson;
            JSONArray prefectureLevelCityInfoList;
            for (int i = 0; i < size; i++) {
                innerJson = dataList.getJSONObject(i);
                // Each dataList entry holds a list of prefecture-level cities; convertDetailJson
                // turns each city and each of its counties into one tuple tagged with this entry's
                // country key.
                prefectureLevelCityInfoList = innerJson.getJSONArray("prefectureLevelCityInfoList");
                convertDetailJson(prefectureLevelCityInfoList, datas, countryIdAndName);
            }
            logger.info("datas size {}countryid{}", datas.size(), countryIdAndName);
            resultDatas.addAll(datas);
        }
        //过滤非中国数据
        filterNotChinaData(resultDatas);
        //过滤中国数据
        filterChinData(resultDatas);

        logger.info("need match datas size {}", resultDatas.size());
        // Only tuples whose name was unique inside their group reach matching.
        return cityMatch(resultDatas);
    }

    /**
     * 过滤中国数据，按城市名称分组后去掉重复项
     * @param resultDatas
     */
    private static void filterChinData(List<FourTuple<Integer, String, String, String>> resultDatas) {
        // China tuples are grouped by their normalized Chinese name, the same normalization later
        // used to build and query the local index. Every member of a group with two or more tuples
        // is removed, not all but one. For example, a city and a county that both normalize to one
        // name are both dropped.
        Map<String, List<FourTuple<Integer, String, String, String>>> grouped = resultDatas.stream()
                .filter(tuple -> {
                    // four is "countryId#countryName", so split[0] is the country id as text.
                    String[] split = tuple.four.split("#");
                    return "1".equals(split[0]);
                })
                .collect(Collectors.groupingBy(tuple -> {
                    String cityName = tuple.second;
                    //处理城市名称
                    cityName = TripCityUtil.judgeCityName(cityName);
                    return cityName;
                }));
        findNeedRemoveDataAndRemoveData(resultDatas, grouped);
    }

    /**
     * 过滤非中国数据，按英文名和国家分组后去掉重复项
     * @param resultDatas
     */
    private static void filterNotChinaData(List<FourTuple<Integer, String, String, String>> resultDatas) {
        // Non-China tuples are grouped by English name concatenated with the country key, so
        // English name "Abc" with key "7#Xyz" gives group key "Abc7#Xyz". The comparison is
        // case-sensitive, and a null English name groups under the text "null".
        Map<String, List<FourTuple<Integer, String, String, String>>> grouped = resultDatas.stream().filter(tuple -> {
            String[] split = tuple.four.split("#");
            return !"1".equals(split[0]);
        }).collect(Collectors.groupingBy(tuple -> tuple.third + tuple.four));
        findNeedRemoveDataAndRemoveData(resultDatas, grouped);
    }

    /**
     * 查找需要删除的元素并删除
     * @param resultDatas
     * @param grouped
     */
    private static void findNeedRemoveDataAndRemoveData(List<FourTuple<Integer, String, String, String>> resultDatas, Map<String, List<FourTuple<Integer, String, String, String>>> grouped) {
        // Collects every tuple that belongs to a group of more than one.
        Set<FourTuple<Integer, String, String, String>> toRemove = grouped.values().stream()
                .filter(list -> list.size() > 1)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // FourTuple does not override equals or hashCode, so set and map membership is by
        // identity. Exactly the collected instances are removed, and equal-looking tuples from
        // other groups are kept.
        Map<FourTuple<Integer, String, String, String>, Boolean> toRemoveMap = toRemove.stream().collect(Collectors.toMap(t -> t, t -> true));
        resultDatas.removeIf(toRemoveMap::containsKey);
    }

    /**
     * 匹配城市数据
     *
     * @param datas 匹配数据
     */
    private List<DynamicObject> cityMatch(List<FourTuple<Integer, String, String, String>> datas) {
        //多线程分批处理
        List<List<FourTuple<Integer, String, String, String>>> partitionList = Lists.partition(datas, 500);
        // An empty filter array loads every er_city record with these properties. The whole table
        // is indexed once and shared by all worker tasks.
        String setectProperties = "id,nameen,admindivisionid.country.name,admindivisionid.fullspell,code,cityID,namePinyin,fullcityid";
        DynamicObject[] cityObjMaps = BusinessDataServiceHelper.load("er_city", setectProperties, new QFilter[]{});
        //线程安全的集合
        List<DynamicObject> allDatas = Collections.synchronizedList(new ArrayList<>());
        try {
            // These three structures are cleared and filled by dealRestMatchDatas before any task
            // starts, and the tasks only read them afterwards.
            HashSet<String> countryFullSpellSet = Sets.newHashSetWithExpectedSize(16);
            Map<String, List<Integer>> fullSpellAndIndexMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, List<Integer>> adminNameAndIndexMap = Maps.newHashMapWithExpectedSize(16);
            long startTime = System.currentTimeMillis();
            //待匹配城市数据
           List<FourTuple<String, String, DynamicObject, String>> needCycleDatas = dealRestMatchDatas(cityObjMaps,countryFullSpellSet, fullSpellAndIndexMap, adminNameAndIndexMap);
            long endTime = System.currentTimeMillis();
            // With no tuples there are zero partitions, the latch starts at zero, await returns at
            // once and an empty list is returned.
            int size = partitionList.size();
            logger.info(String.format("dealRestMatchDatas usedtime:%1$s partitionList size %2$s", (endTime - startTime), size));
            //并发计数器
            CountDownLatch countDownLatch = new CountDownLatch(size);
            // The caller's request context is captured here and passed to each task so the pooled
            // threads run under it.
            RequestContext context = RequestContext.get();
            for (int i = 0; i < size; i++) {
                int finalI = i;
                // Each task matches one slice of at most 500 tuples; the slice is taken by index
                // from the shared partition view.
                ThreadService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long startTime = System.currentTimeMillis();
                            List<FourTuple<Integer, String, String, String>> fourTuples = partitionList.get(finalI);
                            List<DynamicObject> dynamicObjects = finalCityMatch(fourTuples,needCycleDatas, fullSpellAndIndexMap, countryFullSpellSet, adminNameAndIndexMap);
                            if (allDatas != null && CollectionUtils.isNotEmpty(dynamicObjects)) {
                                // allDatas is synchronized because several tasks append to it
                                // concurrently.
                                allDatas.addAll(dynamicObjects);
                            }
                            long endTime = System.currentTimeMillis();
                            logger.info("currentThread{} usedtime{}", Thread.currentThread().getName(), (endTime - startTime));
                        } catch (Exception e) {
                            logger.error("execute match sub thread error", e);
                        } finally {
                            // Counting down in finally lets await return even when a slice throws;
                            // that slice then adds nothing.
                            countDownLatch.countDown();
                        }
                    }
                }, TaskType.ER_LOWFREQUENCYTASK_TASK, context);
            }
            // Waits with no timeout until every slice task has finished.
            countDownLatch.await();
        } catch (Exception e) {
            logger.error("Line 274 cityMatch error", e);
        }
        logger.info("need update datas{}", allDatas.size());
        return allDatas;
    }

    private List<DynamicObject> finalCityMatch(List<FourTuple<Integer, String, String, String>> fourTuples, List<FourTuple<String, String, DynamicObject, String>> needCycleDatas, Map<String, List<Integer>> fullSpellAndIndexMap, HashSet<String> countryFullSpellSet, Map<String, List<Integer>> adminNameAndIndexMap) {
        List<DynamicObject> cityDynamicObjectList = new ArrayList<>();
        try {
            int size = fourTuples.size();
            FourTuple<Integer, String, String, String> fourTuple;
            int countryId;
            String cityEnName;
            // The config value is read once per slice and passed down to setValue, where 0 or
            // anything else decides whether an existing non-blank fullcityid is overwritten.
            int paramValue = TripSyncConfigUtil.getIntValue("trip_cityid_update", 0, Arrays.asList(new Integer[]{1, 0}));
            for (int i = 0; i < size; i++) {
                // The per-tuple try lets one malformed tuple be logged and skipped without losing
                // the rest of the slice.
                try {
                fourTuple = fourTuples.get(i);
                String countryIdAndCountryName = fourTuple.four;
                String[] split = countryIdAndCountryName.split("#");
                String countryIdStr = split[0];
                String countryName_ = split[1];
                countryId = Integer.parseInt(countryIdStr);
                //中国
                if (countryId == 1) {
                    matchChinaCityData(fourTuple, needCycleDatas, adminNameAndIndexMap, countryName_, cityDynamicObjectList, paramValue);
                //其他国家
                } else {
                    cityEnName = fourTuple.third;
                    String cityEnNameLowerCase = cityEnName.toLowerCase();
                    // countryFullSpellSet also holds the spellings of Chinese records, so it is
                    // the fullSpellAndIndexMap check that limits matches to non-China records.
                    if (countryFullSpellSet.contains(cityEnNameLowerCase) && fullSpellAndIndexMap.containsKey(cityEnNameLowerCase)) {
                        //其余城市
                        matchOtherCountryCityData(fourTuple, needCycleDatas, fullSpellAndIndexMap, countryName_, cityDynamicObjectList, paramValue);
                    }
                }
                } catch (Exception e) {
                    logger.error("cityMatch error", e);
                }
            }
        } catch (Exception e) {
            logger.error("cityMatch error", e);
        }
        logger.info("need add data {}", cityDynamicObjectList.size());
        return cityDynamicObjectList;
    }

    private void matchOtherCountryCityData(FourTuple<Integer, String, String, String> fourTuple, List<FourTuple<String, String, DynamicObject, String>> needCycleDatas, Map<String, List<Integer>> fullSpellAndIndexMap, String countryName, List<DynamicObject> cityDynamicObjectList, int paramValue) {
        // The supplier's English name is only lowercased here, while local spellings had their "
        // City", " Area", " County" and " District" parts removed when the index was built.
        Integer cityId = fourTuple.first;
        String cityEnName = fourTuple.third;
        String cityEnNameLowerCase = cityEnName.toLowerCase();
        List<Integer> matchDataIndex = fullSpellAndIndexMap.get(cityEnNameLowerCase);
        setValue(needCycleDatas, countryName, cityDynamicObjectList, cityId, matchDataIndex, paramValue);
    }

    private void matchChinaCityData(FourTuple<Integer, String, String, String> fourTuple, List<FourTuple<String, String, DynamicObject, String>> needCycleDatas, Map<String, List<Integer>> adminNameAndIndexMap, String countryName, List<DynamicObject> cityDynamicObjectList, int paramValue) {
        String name = fourTuple.second;
        //处理城市名称
        name = TripCityUtil.judgeCityName(name);
        if (!adminNameAndIndexMap.containsKey(name)) {
            return;
        }
        Integer cityId = fourTuple.first;
        List<Integer> matchDataIndex = adminNameAndIndexMap.get(name);
        setValue(needCycleDatas, countryName, cityDynamicObjectList, cityId, matchDataIndex, paramValue);
    }

    private void setValue(List<FourTuple<String, String, DynamicObject, String>> needCycleDatas, String countryName, List<DynamicObject> cityDynamicObjectList, Integer cityId, List<Integer> matchDataIndex, int paramValue) {
        // matchDataIndex holds positions in needCycleDatas. Each candidate is accepted only when
        // its country name equals the one taken from the supplier key.
        int indexSize = matchDataIndex.size();
        for (int index = 0; index < indexSize; index++) {
            FourTuple<String, String, DynamicObject, String> matchData = needCycleDatas.get(matchDataIndex.get(index));
            String tmpCountryName = matchData.four;
            // For China, local country names starting with the localized "中国" were rewritten to
            // exactly that text, so the supplier's country name must equal it. Other countries
            // need an exact name match.
            if (countryName.equals(tmpCountryName)) {
                DynamicObject third = matchData.third;
                String cityid = third.getString("fullcityid");
                // With config 0, a non-blank fullcityid is overwritten. With config 1, a value
                // such as "123" is kept, but the record is still added below.
                if (StringUtils.isNotBlank(cityid) && 0 == paramValue) {
                    third.set("fullcityid", cityId);
                }
                // A fullcityid of "0" is replaced regardless of the config value, while a blank or
                // null one is never set here.
                if ("0".equals(cityid)) {
                    third.set("fullcityid", cityId);
                }
                // The record is added whether or not it changed. A record reached from two
                // supplier tuples is added twice.
                cityDynamicObjectList.add(third);
            }
        }
    }

    /**
     * 处理待匹配数据
     */
    private List<FourTuple<String, String, DynamicObject, String>> dealRestMatchDatas(DynamicObject[] tmpCityObjMaps, HashSet<String> countryFullSpellSet, Map<String, List<Integer>> fullSpellAndIndexMap, Map<String, List<Integer>> adminNameAndIndexMap) {
        List<FourTuple<String, String, DynamicObject, String>> needCycleData = Lists.newArrayListWithCapacity(16);
        //先清空数据
        fullSpellAndIndexMap.clear();
        countryFullSpellSet.clear();
        adminNameAndIndexMap.clear();
        //计算去重
        Set<DynamicObject> tmpSet = Sets.newHashSetWithExpectedSize(tmpCityObjMaps.length);
        Collections.addAll(tmpSet, tmpCityObjMaps);

        Iterator<DynamicObject> iterator = tmpSet.iterator();
        int index = 0;
        // Every record gets exactly one index, recorded either in the China name map or in the
        // other-country spelling map, and equal to its position in needCycleData.
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            // 城市中文名称
            String adminName = dynamicObject.getString("admindivisionid.name");
            // 携程提供的城市英文全拼
            String fullspell = dynamicObject.getString("admindivisionid.fullspell")
                    .replaceAll(" City", "").replaceAll(" city", "")
                    .replaceAll(" Area", "").replaceAll(" area", "")
                    .replaceAll(" County", "").replaceAll(" county", "")
                    .replaceAll(" District", "").replaceAll(" district", "");

            // A record with a null full spelling or a null country name throws here. The exception
            // leaves this method and ends up logged in cityMatch, which then returns an empty
            // list.
            String countryName = dynamicObject.getString("admindivisionid.country.name");
            String fullSpellLowerCase = fullspell.toLowerCase();
            // Spellings of every record go into the set, Chinese ones included.
            countryFullSpellSet.add(fullSpellLowerCase);
            if (countryName.startsWith(ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business", new Object[0]))) {
                // A null Chinese name is kept as null and still used as a map key, since HashMap
                // accepts a null key.
                if (adminName != null) {
                    adminName = TripCityUtil.judgeCityName(adminName);
                }
                if (adminNameAndIndexMap.containsKey(adminName)) {
                    List<Integer> dataIndex = adminNameAndIndexMap.get(adminName);
                    dataIndex.add(index++);
                } else {
                    List<Integer> dataIndexs = Lists.newArrayListWithCapacity(16);
                    dataIndexs.add(index++);
                    adminNameAndIndexMap.put(adminName, dataIndexs);
                }
            } else {
                if (fullSpellAndIndexMap.containsKey(fullSpellLowerCase)) {
                    List<Integer> dataIndexs = fullSpellAndIndexMap.get(fullSpellLowerCase);
                    dataIndexs.add(index++);
                } else {
                    List<Integer> dataIndexs = Lists.newArrayListWithCapacity(16);
                    dataIndexs.add(index++);
                    fullSpellAndIndexMap.put(fullSpellLowerCase, dataIndexs);
                }
            }
            if (countryName.startsWith(ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business", new Object[0]))) {
                // The whole country name is used as the pattern, so a name such as "中国X" becomes
                // just the localized "中国", which is the value setValue compares against.
                countryName = countryName.replaceAll(countryName, ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business", new Object[0]));
            }
            // Holds the normalized Chinese name, the stripped spelling, the record and the country
            // name; setValue reads only the record and the country name.
            FourTuple<String, String, DynamicObject, String> fourTuple = new FourTuple<>(adminName, fullspell, dynamicObject, countryName);
            needCycleData.add(fourTuple);
        }
        return needCycleData;
    }

    private void convertDetailJson(JSONArray prefectureLevelCityInfoList, List<FourTuple<Integer, String, String, String>> datas, String countryIdAndName) {
        // A null city list fails here, and since convert has no try, the exception leaves convert.
        int size = prefectureLevelCityInfoList.size();
        JSONObject jsonObject;
        String[] split = countryIdAndName.split("#");
        String countryId = split[0];
        String countryName = split[1];
        for (int i = 0; i < size; i++) {
            jsonObject = prefectureLevelCityInfoList.getJSONObject(i);
            // A missing cityId or countyId is read as 0 by getIntValue. Each county is added right
            // after its prefecture city, and both carry the same country key.
            datas.add(new FourTuple<>(jsonObject.getIntValue("cityId"), jsonObject.getString("cityName"), jsonObject.getString("cityEnName"), countryIdAndName));
            JSONArray countyList = jsonObject.getJSONArray("countyList");
            if (countyList != null) {
                int countySize = countyList.size();
                JSONObject county;
                for (int j = 0; j < countySize; j++) {
                    county = countyList.getJSONObject(j);
                    datas.add(new FourTuple<>(county.getIntValue("countyId"), county.getString("countyName"), county.getString("countyEnName"), countryIdAndName));
                }
            }
        }
    }

    /**
     * A holder for four values that does not override equals or hashCode, so two tuples are equal
     * only when they are the same instance. The dedup in findNeedRemoveDataAndRemoveData relies on
     * this.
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
     * 删除数组中的指定元素
     *
     * @param arr
     * @param delele
     * @return
     */
    private synchronized DynamicObject[] removeArrEle(DynamicObject[] arr, List<DynamicObject> delele) {
        List<DynamicObject> linkedList = new LinkedList<>(Arrays.asList(arr));
        HashSet<DynamicObject> set = new HashSet<>(delele);
        linkedList.removeIf(set::contains);
        arr = linkedList.toArray(new DynamicObject[0]);
        return arr;
    }

    private Map<String, JSONObject> queryCountryCityInfoNew(JSONObject postJson, List<Integer> countryIdList, Map<Integer, String> countryIdAndNameMap) {
        // An empty id list returns an empty map without starting any task.
        if (CollectionUtils.isEmpty(countryIdList)) {
            return new HashMap<>();
        }
        // 多个线程同时写入，需线程安全
        Map<String, JSONObject> countryCityInfo = Collections.synchronizedMap(Maps.newHashMapWithExpectedSize(countryIdList.size()));
        // Ids are split into groups of three, one task per group; 10 ids give groups of 3, 3, 3
        // and 1.
        List<List<Integer>> partition = Lists.partition(countryIdList, 3);
        int size = partition.size();
        try {
            //计数器
            CountDownLatch countDownLatch = new CountDownLatch(size);
            // Collects every group whose task threw; it is read only after the first latch has
            // reached zero.
            List<List<Integer>> interuptList = Collections.synchronizedList(Lists.newArrayListWithCapacity(16));
            for (int j = 0; j < size; j++) {
                int finalI = j;
                ThreadService.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<Integer> tmpCountryId = partition.get(finalI);
                        int tmpCountryIdIndex = tmpCountryId.size();
                        try {
                            //拿到令牌后才继续请求接口
                            while (!getToken()) {
                            }
                            // The task busy-waits on getToken before its group's requests. A
                            // failure partway through records the whole group, so ids already
                            // fetched are requested again and their map entry is overwritten.
                            batchPostRequest(tmpCountryIdIndex, tmpCountryId, postJson, countryCityInfo, countryIdAndNameMap);
                        } catch (Exception e) {
                            //出现错误后记录
                            interuptList.add(tmpCountryId);
                            logger.error("new sub thread error", e);
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                }, TaskType.ER_TRIP_TASK, RequestContext.get());
            }
            // Waits until every group task has finished, whether it succeeded or failed.
            countDownLatch.await();
            //出错的数据重新请求
            if (CollectionUtils.isNotEmpty(interuptList)) {
                CountDownLatch tmpCountDownLatch = new CountDownLatch(1);
                // Failed groups are retried once, one after another, on a single extra task.
                final int errorSize = interuptList.size();
                logger.info("loss size{}", errorSize);
                ThreadService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (int i = 0; i < errorSize; i++) {
                                List<Integer> tmpCountryId = interuptList.get(i);
                                int tmpCountryIdIndex = tmpCountryId.size();
                                // The try wraps the whole loop, so a group that fails again stops
                                // the retry of every group after it.
                                batchPostRequest(tmpCountryIdIndex, tmpCountryId, postJson, countryCityInfo, countryIdAndNameMap);
                            }
                        } catch (Exception e) {
                            logger.error("loss error", e);
                        } finally {
                            tmpCountDownLatch.countDown();
                        }
                    }
                }, TaskType.ER_TRIP_TASK, RequestContext.get());
                // The method returns only after the retry task ends, so the map is complete for
                // this call when returned.
                tmpCountDownLatch.await();
            }
        } catch (Exception e) {
            logger.error("new thread error", e);
        }
        logger.info("new convert data size{}", countryCityInfo.size());
        return countryCityInfo;
    }

    //令牌桶默认大小为 4
    private int capacity = 4;
    //时间戳
    private long timeStamp = System.currentTimeMillis();

    /**
     * 提供令牌服务
     *
     * @return 是否拿到令牌
     */
    public synchronized boolean getToken() {
        //还有令牌
        if (capacity > 0) {
            //给出去一个
            capacity--;
            return true;
        } else {
            // When no token is left, the bucket refills only after at least 2000 ms since the last
            // refill or since the instance was created. Because the method is synchronized on the
            // instance, every task of one instance shares the same bucket.
            long current = System.currentTimeMillis();
            //如果过了两秒
            if (current - timeStamp >= 2000) {
                //按经过的秒数补充令牌
                if (((current - timeStamp) / 1000) >= 2) {
                    // Adds the elapsed whole seconds minus one: 5300 ms adds 4, and 2400 ms adds
                    // 1. The cap below limits it to 4, and the call that triggers the refill is
                    // granted without taking one of them.
                    capacity += (int) ((current - timeStamp) / 1000) - 1;
                }
                // The timestamp moves only on a refill, so the next refill is measured from this
                // moment.
                timeStamp = current;
                //不超过4个
                if (capacity > 4) {
                    capacity = 4;
                }
                //给出去一个
                return true;
            } else {
                //抱歉，没有了
                return false;
            }
        }
    }

    /**
     * Sends one request per country id in the group, each with its own log record carrying the
     * current trace id.
     */
    private void batchPostRequest(int tmpCountryIdIndex, List<Integer> countryIdList, JSONObject postJson, Map<String, JSONObject> countryCityInfo, Map<Integer, String> countryIdAndNameMap) {
        for (int i = 0; i < tmpCountryIdIndex; i++) {
            int countryId = countryIdList.get(i);
            long requestStartTime = System.currentTimeMillis();
            //日志更新
            List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(1);
            JSONObject newPostJson = new JSONObject();
            // Copies the shared base body so that concurrent tasks adding their own countryId do
            // not change each other's requests.
            newPostJson.putAll(postJson);
            TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
            newPostJson.put("countryId", countryId);
            // An id missing from the name map gives a null name, so its result key reads
            // "id#null".
            String countryName = countryIdAndNameMap.get(countryId);
            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/switchapi/basedata/v2/queryAllPOIInfo");
            tripSyncLogParam.setRequestdata(newPostJson);
            tripSyncLogParam.setBillno(countryName);
            String result = HttpServiceHelper.PostData("https://ct.ctrip.com/switchapi/basedata/v2/queryAllPOIInfo", newPostJson.toJSONString());
            tripSyncLogParam.setResponsedata(result);
            JSONObject jsonObject = JSONObject.parseObject(result);
            // A call counts as successful only when status.errorCode is "20000". A missing status
            // object throws here, which makes the calling task record the group for retry.
            if (jsonObject != null && jsonObject.getJSONObject("status").getString("errorCode").equals("20000")) {
                countryCityInfo.put(countryId + "#" + countryName, jsonObject);
                logLists.add(tripSyncLogParam);
                // Successful calls are also saved through saveErrorLog, with the log record's
                // default status. Failed calls are saved with status "B" and a message, and
                // nothing is added to the map for them.
                TripSyncLogUtils.saveErrorLog(logLists);
                long requestEndTime = System.currentTimeMillis();
                logger.info("request usedtime{}", (requestEndTime - requestStartTime));
            } else {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，获取携程城市返回数据错误。", "AbstractCityInvoke_0", "fi-er-business", new Object[0]));
                logLists.add(tripSyncLogParam);
                TripSyncLogUtils.saveErrorLog(logLists);
            }
        }
    }
}
