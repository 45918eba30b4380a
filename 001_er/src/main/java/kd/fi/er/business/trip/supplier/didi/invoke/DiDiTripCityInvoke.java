/*
 * Fetches DiDi's city list and records each DiDi city_id on the matching Chinese er_city record.
 * process signs and sends one GET, logging the URL, the parameters, the response and an
 * errno-based status in tripSyncLogParam. convert matches every DiDi city by name against locally
 * stored cities in the COUNTRY country, sets didicityid according to a sync setting, and returns
 * only uniquely matched records. saveInfos hands that list to TripCityUtil.saveTripCityData.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

/**
 * 滴滴 商务集成 业务对象
 * 获取滴滴差旅城市返回数据
 */
public class DiDiTripCityInvoke extends InPutFunctionTemp<JSONObject> {

private static Log logger = LogFactory.getLog(DiDiTripCityInvoke.class);
    /**
     * SHI is the suffix trimmed from DiDi city names before matching, and COUNTRY filters er_city
     * rows by country name; both are localized strings loaded through ResManager for each
     * instance.
     */
    private String SHI = ResManager.loadKDString("市", "DiDiTripCityInvoke_0", "fi-er-business");
    private String COUNTRY = ResManager.loadKDString("中国", "DiDiTripCityInvoke_1", "fi-er-business");

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected String function() {
        return "tripCityInvoke";
    }

    @Override
    protected JSONObject process(Map<String, ? extends Object> params) throws TripException {
        // 基础参数
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        // Without a cached token no request is made, and convert records the empty-data message
        // for the null value.
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if(access_token == null) {
            return null;
        }
        // Unlike the regulation call, this sign covers only client_id, access_token and timestamp,
        // with no company_id.
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("access_token", access_token);
        signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String signKey = supplierMap.get("reservedfield1");
        String regulationSign = DiDiServiceUtil.genSign(signMap, signKey);
        // 1、获取滴滴城市数据
        Map<String, Object> cityparamMap = new HashMap<>();
        cityparamMap.put("client_id", client_id);
        cityparamMap.put("access_token", access_token);
        cityparamMap.put("timestamp", signMap.get("timestamp"));
        cityparamMap.put("sign", regulationSign);
        tripSyncLogParam.setRequesturl(ExternalConstants.DIDIURLMAP.get("cityKey"));
        JSONObject result = HttpRetryServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("cityKey"), cityparamMap, JSONObject.class);
        tripSyncLogParam.setRequestdata(cityparamMap);
        tripSyncLogParam.setResponsedata(result);
        // errno 0 marks the log "A"; any other value marks it "B".
        if (Integer.parseInt(String.valueOf(result.get("errno"))) == 0) {
            tripSyncLogParam.setStatus("A");
        } else {
            tripSyncLogParam.setStatus("B");
        }
        return result;
    }

    @Override
    protected Object convert(JSONObject value) throws TripException {
        if (value == null) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成,获取滴滴城市,返回数据为空。","DiDiTripCityInvoke_2","fi-er-business"));
            return null;
        }
        List<DynamicObject> tripCityDynamicObjectList = new ArrayList<>();
        // 2、查询出ERCITY
        String setectProperties = "id,nameen,admindivisionid.name,admindivisionid.country.name,admindivisionid.fullspell,didicityid";
        // All er_city rows are loaded without a filter, then narrowed in memory to those whose
        // country name equals COUNTRY and whose division name is non-empty.
        DynamicObject[] cityObjMaps = BusinessDataServiceHelper.load("er_city", setectProperties, new QFilter[0]);
        //过滤中国数据
        List<DynamicObject> tripCityObjList =  Stream.of(cityObjMaps).filter(city -> COUNTRY.equals(city.getString("admindivisionid.country.name")) && StringUtils.isNotEmpty(city.getString("admindivisionid.name"))).collect(Collectors.toList());

        ArrayList cityArray = (ArrayList)value.get("data");
        // trip_cityid_update is read from the sync config with 0 as the default argument, and it
        // decides whether an existing didicityid is overwritten.
        int paramValue =  TripSyncConfigUtil.getIntValue("trip_cityid_update", 0, Arrays.asList(1,0));
        for (int i = 0; i < cityArray.size(); i++) {
            LinkedHashMap didiCityMap = (LinkedHashMap)cityArray.get(i);
            int cityId = (int)didiCityMap.get("city_id");
            String cityName = (String)didiCityMap.get("city_name");
            List<DynamicObject> tripCityObjListTemp;
            // 匹配规则：滴滴城市名以“市”结尾时，去掉“市”后与行政区名称做包含匹配，否则判断城市名是否包含行政区名称。
            if (cityName.lastIndexOf(SHI)==cityName.length()-1){
                tripCityObjListTemp = tripCityObjList.stream().filter(tripCityObj -> (tripCityObj.getString("admindivisionid.name")).contains((cityName.substring(0,cityName.length()-1)))).collect(Collectors.toList());
            }else{
                tripCityObjListTemp = tripCityObjList.stream().filter(tripCityObj -> (cityName.contains((tripCityObj.getString("admindivisionid.name"))))).collect(Collectors.toList());
            }
            // 城市名称未匹配到或匹配到多个城市时跳过
            if (tripCityObjListTemp==null || tripCityObjListTemp.size() != 1) {
                continue;
            }
            DynamicObject cityTemp =  tripCityObjListTemp.get(0);
             String cityid = cityTemp.getString("didicityid");
               // With setting 0, a non-blank didicityid is replaced by DiDi's id, while setting 1
               // keeps it. A stored "0" is replaced under either setting, and a blank value is
               // left unchanged.
               if(StringUtils.isNotBlank(cityid)&&0==paramValue){
                   cityTemp.set("didicityid", cityId);
               }
               if("0".equals(cityid)){
                   cityTemp.set("didicityid", cityId);
               }
            // Every uniquely matched city is returned, even when its didicityid did not change.
            tripCityDynamicObjectList.add(cityTemp);
        }
        return tripCityDynamicObjectList;
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        // infos is the list returned by convert and is passed to the save utility unchanged.
        List<DynamicObject> tripCityDynamicObjectList = (List<DynamicObject>)infos;
        TripCityUtil.saveTripCityData(tripCityDynamicObjectList);
    }
}
