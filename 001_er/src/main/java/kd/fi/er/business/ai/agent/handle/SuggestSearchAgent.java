/*
 * Builds weather-aware trip suggestions for a destination city and returns them as one JSON
 * string. execute reads the date and destination from the optional "tripinfo" JSON and finds an
 * area code for the city by a fuzzy admin-division query. It then fetches the weather and writes
 * the date, city, temperatures and weather type into one sentence. getvariableMap adds route
 * variables taken from the scheme's "Go" entry, a hotel landmark lookup, geocoding and BAIDU bus
 * route planning. The sentence and variables go to a prompt agent, whose cleaned output supplies
 * "suggestList". The result is stored under "suggest", and formatAgentValue parses that string
 * back into JSON.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.agent.AbstractAgentService;
import kd.fi.er.business.ai.cosmic.action.CosmicHotelLandmarkOutput;
import kd.fi.er.business.common.MapEnum;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 *  请求天气、建议搜索的agent
 */
public class SuggestSearchAgent extends AbstractAgentService {

    /**
     * Static because the static convertStringToBigDecimal also logs through it.
     */
    private static final Log logger = LogFactory.getLog(SuggestSearchAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        // Holds a single entry, "suggest", so the initial capacity is 1.
        Map<String, Object> map = new HashMap<String,Object>(1);
        JSONObject returnJson = new JSONObject();
        // The formatter gives today's date as the default start date, for example in the form
        // 2000-01-31.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String startDateStr = df.format(new Date());
        // These defaults for city, area code and weather type stay in force when tripinfo is blank
        // or a lookup finds nothing.
        String to = ResManager.loadKDString("深圳", "EM-P-283277", "fi-er-business");
        String districid = "440300";
        String type = "sunny";
        // tripinfo has to be JSON text. A malformed value makes parseObject throw, and nothing
        // here catches it, so the exception leaves execute.
        String tripinfo = (String)params.getOrDefault("tripinfo","");
        if(!StringUtils.isBlank(tripinfo)){
            JSONObject tripinfoJson = JSONObject.parseObject(tripinfo);
            if(!StringUtils.isBlank(tripinfoJson.getString("startDate"))) {
                startDateStr = tripinfoJson.getString("startDate");
            }
            if(!StringUtils.isBlank(tripinfoJson.getString("to"))) {
                to = tripinfoJson.getString("to");
            }
        }
        logger.info("to {}", to);
        //大模型生成的地名有可能不全，只包含省 市，区 、县 没有。 所以，这里需要模糊查询
        DynamicObjectCollection bdAdmindivision = QueryServiceHelper.query("bd_admindivision","id,name,areacode",new QFilter[]{new QFilter("name","like","%"+to+"%"),
                                                            new QFilter("iscity","=", Boolean.TRUE)});
        // If no row has a non-blank areacode, districid keeps its default.
        if(bdAdmindivision != null && bdAdmindivision.size() > 0){
            //城市名称搜索会出现多条数据，这里取第一条有区划编码的
            for (int i = 0; i < bdAdmindivision.size(); i++) {
                if(!StringUtils.isBlank(bdAdmindivision.get(i).getString("areacode"))) {
                    districid = bdAdmindivision.get(i).getString("areacode");
                    // These four codes are raised by 100 before the weather lookup, so for example
                    // "310000" becomes "310100". Any other code is passed on unchanged.
                    if("310000".equals(districid) || "500000".equals(districid) || "120000".equals(districid) || "110000".equals(districid)) {
                        districid = String.valueOf(Integer.parseInt(districid) + 100);
                    }
                    break;
                }
            }
        }
        //查看天气
        JSONObject weatherJson = ErAIUtils.buildWeatherJsonObject(startDateStr,districid,"all",false,null);
        JSONArray suggestListArray = new JSONArray();


        // The prompt id and temperature bounds are defaults. Config, the weather result or both
        // can replace them.
        long promptId = 2188386542987367424L;//默认值
        int low = 13;
        int high = 19;
        if(weatherJson != null){

            type = !StringUtils.isBlank(weatherJson.getString("type"))?weatherJson.getString("type"):type;
            // The temperature is only read when it is stored as an int[] of length 2, with the
            // high at index 0 and the low at index 1. An entry that is exactly 0 keeps its
            // default, so [0, -3] gives high 19 and low -3.
            if(weatherJson.containsKey("temperature") && weatherJson.get("temperature") instanceof int[]){
                int[] temperatures = (int[])weatherJson.get("temperature");
                if(temperatures!= null && temperatures.length == 2){
                    high = temperatures[0] !=0?temperatures[0]:high;
                    low = temperatures[1]!=0?temperatures[1]:low;
                }
            }
            logger.info("SuggestSearchAgent buildWeatherJsonObject{}", weatherJson);
            // "location" is added after the log line, so the log does not show it. The returned
            // weather does carry the destination name.
            weatherJson.put("location",to);
        }

        // 获取prompt对象，如果获取失败则使用默认ID
        String promptNumber = ErStdConfig.get("ai.h5.weather.prompt");
        // A blank config value or a prompt that cannot be found leaves promptId at its default.
        // The cast requires the prompt's primary key to be a Long.
        if(!StringUtils.isBlank(promptNumber)) {
            DynamicObject gaiPromptObject = ErAIUtils.getGaiPromptObject(promptNumber);
            if (gaiPromptObject != null) {
                promptId = (Long) gaiPromptObject.getPkValue();
            }
        }

        // The arguments go in the order date, city, low, high, type. With the defaults this reads
        // "<today>，深圳，最低温度13，最高温度19,天气sunny。".
        String recommendStr = String.format(ResManager.loadKDString("%1$s，%2$s，最低温度%3$s，最高温度%4$s,天气%5$s。","EM-P-884048","fi-er-business"),startDateStr,to,low,high,type);
        // 构建提示词变量（出发地、地标、驾车及公交信息）
        Map<String,String> variableMap =getvariableMap(params,to);
        // Only errCode "0" with Map data counts as a success. Any other reply leaves suggestList
        // as the empty array built above.
        Map<String, Object> res = ErAIUtils.invokePromptAgentService(recommendStr, promptId, variableMap);
        if(res != null && "0".equals(res.get("errCode"))){
            Object data = res.get("data");
            if(data instanceof Map){
                String llmValue = (String)(((Map) data).getOrDefault("llmValue",""));
                // The LLM text is cleaned first. Cleaned text that is not a JSON object is logged
                // and leaves suggestList empty.
                String value = ErAIUtils.cleanPromptOutput(llmValue);
                JSONObject resObject = null;
                try {
                    resObject = JSONObject.parseObject(value);
                } catch (RuntimeException e) {
                    logger.info("SuggestSearchAgent parse llmValue failed:{}", value);
                }
                if(resObject != null && resObject.containsKey("suggestList")){
                    suggestListArray = resObject.getJSONArray("suggestList");
                }
            }
        }
        // weatherJson may be null here when the weather lookup failed. In that case the output
        // holds "weather" as null.
        returnJson.put("suggestList",suggestListArray);
        returnJson.put("weather",weatherJson);
        map.put("suggest",returnJson.toJSONString());
        return map;
    }

    /**
     * Builds prompt variables from the scheme's "Go" entry: from, to (hotel landmark), distance,
     * drive_time, total_price and busScheme. Each failed lookup returns what is filled so far, so
     * the map may be empty or hold only "from", or "from" and "to", and without a transit route it
     * holds no busScheme. params must hold a "scheme".
     */
    private Map<String, String> getvariableMap(Map<String, Object> params, String toCity){
        logger.info("getvariableMap");
        HashMap<String, String> variableMap = new HashMap<>();
        DynamicObject scheme = (DynamicObject) params.get("scheme");
        // The first entry whose agentnumber contains "Go" supplies the plan JSON. Later matches
        // are ignored.
        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        String agentValue = "";
        if(entryentity != null && entryentity.size() > 0){
            for (DynamicObject entry : entryentity) {
                String agentnumber = entry.getString("agentnumber");
                if(agentnumber.contains("Go")){
                    agentValue = entry.getString("agentvalue_tag");
                    break;
                }
            }
        }
        logger.info("agentValue:{}",agentValue);
        if(StringUtils.isBlank(agentValue)){
            logger.info("获取出行方案失败，从推荐方案中获取目的地信息为空");
            return variableMap;
        }
        logger.info("agentValue:{}",agentValue);
        JSONObject plan = JSON.parseObject(agentValue);
        logger.info("plan:{}",plan);
        // The plan's arrivalLocation becomes the starting point of the local route to the hotel
        // landmark.
        String from = plan.getString("arrivalLocation");
        variableMap.put("from",from);
        CosmicHotelLandmarkOutput action = new CosmicHotelLandmarkOutput();
        Map<String, String> actionParams = new HashMap<>();
        // The landmark action is keyed only by the scheme's billid.
        actionParams.put("billid",scheme.getString("billid"));
        logger.info("actionParams:{}",actionParams);
        Map<String, String> actionResult = action.invokeAction("hotelLandmark", actionParams);
        logger.info("actionResult:{}",actionResult);
        String landmark = actionResult.get("landmark");
        if(StringUtils.isBlank(from) || StringUtils.isBlank(landmark)){
            logger.info("获取出行方案失败，出发地为：{},地标为:{}",from,landmark);
            return variableMap;
        }
        variableMap.put("to",landmark);
        // Geocoding is scoped to the destination city, so the same name in another city is not
        // matched.
        JSONObject fromLocation = ErAIUtils.getLandmarkLocation(from, toCity);
        if(fromLocation == null){
            logger.info("获取出发地经纬度失败");
            return variableMap;
        }
        logger.info("fromLocation:{}",fromLocation);
        String lngStr = fromLocation.getString("lng");
        String latStr = fromLocation.getString("lat");
        BigDecimal fromLng = convertStringToBigDecimal(lngStr);
        BigDecimal fromLat = convertStringToBigDecimal(latStr);
        // Unparseable coordinates come back as zero. This returns when either value is
        // non-positive.
        if(fromLng.compareTo(BigDecimal.ZERO) <= 0 || fromLat.compareTo(BigDecimal.ZERO) <= 0){
            logger.info("获取到的出发地经纬度存在0，经度：{}，纬度值：{}",fromLng,fromLat );
            return variableMap;
        }
        JSONObject toLocation = ErAIUtils.getLandmarkLocation(landmark, toCity);
        logger.info("toLocation:{}",toLocation);
        if(toLocation == null){
            logger.info("获取出发地经纬度失败");
            return variableMap;
        }
        String toLngStr = toLocation.getString("lng");
        String toLatStr = toLocation.getString("lat");
        BigDecimal toLng = convertStringToBigDecimal(toLngStr);
        BigDecimal toLat = convertStringToBigDecimal(toLatStr);
        if(toLng.compareTo(BigDecimal.ZERO) <= 0 || toLat.compareTo(BigDecimal.ZERO) <= 0){
            logger.info("获取到的出发地经纬度存在0，经度：{}，纬度值：{}",toLng,toLat );
            return variableMap;
        }
        // The arguments go in the order both longitudes, then both latitudes.
        JSONObject busPlanning = MapEnum.BAIDU.busRoutePlanning(fromLng, toLng, fromLat, toLat);
        logger.info("busPlanning:{}",busPlanning == null ? 0 : busPlanning.size());
        if(busPlanning == null || !"0".equals(busPlanning.getString("status"))){
            logger.info("获取公交出行方案失败，busPlanning is null :{}, message:{}",busPlanning == null,busPlanning == null?"":busPlanning.getString("status") + busPlanning.getString("message"));
            return variableMap;
        }
        JSONObject result = busPlanning.getJSONObject("result");
        //驾车公里数
        JSONObject taxi = result.getJSONObject("taxi");
        // The taxi distance in meters becomes kilometers rounded half-up to one decimal, so 12345
        // gives 12.3.
        double distance = new BigDecimal(taxi.getInteger("distance")).divide(BigDecimal.valueOf(1000),1, RoundingMode.HALF_UP).doubleValue();
        variableMap.put("distance",distance+"");// 公里数保留1位小数
        //驾车时间
        variableMap.put("drive_time",taxi.getInteger("duration")/60+"");//单位：分钟
        JSONArray taxiDetail = taxi.getJSONArray("detail");
        if(taxiDetail != null && !taxiDetail.isEmpty()) {
            // Only the first taxi detail's total_price is used. When there is no detail,
            // total_price is left out of the map.
            Integer total_price = taxiDetail.getJSONObject(0).getInteger("total_price");
            variableMap.put("total_price",total_price+"");
        }

        //公交方案
        JSONArray routes = result.getJSONArray("routes");
        if(routes == null || routes.isEmpty()){
            return variableMap;
        }
        //只取第一条方案
        JSONObject route = routes.getJSONObject(0);
        StringBuilder builder = new StringBuilder();
        int duration = route.getInteger("duration") / 60;//方案用时，单位为 分钟
        JSONArray steps = route.getJSONArray("steps");
        // Each step is itself an array, and only its first element is checked. Only steps of type
        // "3" add their vehicle name, each followed by the separator "转".
        for (int i = 0; i < steps.size(); i++) {
            JSONArray step = steps.getJSONArray(i);
            JSONObject stepDetail = step.getJSONObject(0);
            if("3".equals(stepDetail.getString("type"))){
                JSONObject vehicle = stepDetail.getJSONObject("vehicle");
                String vehicleName = vehicle.getString("name");
                builder.append(vehicleName).append("转");
            }
        }
        // This removes the trailing separator, so "A转B转" becomes "A转B". When no vehicle step was
        // added, nothing is removed.
        if(builder.lastIndexOf("转") > 0){
            builder.deleteCharAt(builder.lastIndexOf("转"));
        }
        // The result looks like "A转B约45分钟/6元". With no vehicle steps the string starts directly
        // with "约".
        builder.append("约").append(duration).append("分钟").append("/").append(route.get("price")).append("元");
        String busScheme = builder.toString();
        variableMap.put("busScheme",busScheme);
        return variableMap;
    }
    /**
     * The string is parsed as a double with no rounding. A null or non-numeric string is logged
     * and returns ZERO, which the callers treat as a failed lookup.
     */
    public static BigDecimal convertStringToBigDecimal(String str) {
        BigDecimal result = BigDecimal.ZERO;
        try {
            result = BigDecimal.valueOf(Double.parseDouble(str));
        } catch (NumberFormatException | NullPointerException e) {
            logger.info("经纬度转6位double失败str:{} ",str);
        }
        return result;
    }

    @Override
    protected Long getSKillId() {
        // This agent supplies no skill id.
        return null;
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> params,Map<String, Object> result) {
        JSONObject resultObject = new JSONObject();
        if(result != null && result.containsKey("suggest") && result.get("suggest") instanceof String && !StringUtils.isBlank((String) result.get("suggest"))){
            resultObject = JSONObject.parseObject((String) result.get("suggest"));
        }
        return resultObject;
    }

}
