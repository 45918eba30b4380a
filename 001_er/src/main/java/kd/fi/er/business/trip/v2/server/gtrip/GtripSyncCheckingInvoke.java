/*
 * Pulls checking bills with signed requests and builds their grouping key from a configurable
 * rule. execute loads "Gtrip_bill_collection" from TripSyncConfigUtil, defaulting to 1, before the
 * parent run. getChecknum and collectionByCompany then read it. With 1, bills are keyed by
 * settlement entity. Any other value keys them by company and copies the company into the
 * settlement fields. batpull signs each request like GtripCommonInvoke. httpPost posts through
 * HttpRetryServiceHelper with a 30000 ms timeout.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.CheckingCommonInvoke;

/**
 * <p>拉取支出类</p>
 */
public class GtripSyncCheckingInvoke extends CheckingCommonInvoke {
    private static final Log logger = LogFactory.getLog(GtripSyncCheckingInvoke.class);
    /**
     * Set anew at the start of each execute. Until execute runs, the rule stays at 1.
     */
    Integer Gtrip_bill_collection = 1;

    @Override
    public Object execute(Map<String, Object> params) {
        Gtrip_bill_collection = TripSyncConfigUtil.getIntValue("Gtrip_bill_collection", 1);
        return super.execute(params);
    }

    @Override
    protected Object fieldmapping(Object data) {
        return super.fieldmapping(data);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        return super.saveInfos(infos);
    }

    @Override
    public Object batpull(Object t) {
        Map<String,Object> signMap = (Map<String,Object>)JSON.parseObject(t.toString(), Map.class);
        String signkey=signMap.getOrDefault("sign","").toString();
        signMap.put("sign", GaoDeServiceUtil.genSign(signMap, signkey));
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }

    /**
     * 收集规则相关
     */
    @Override
    public String getChecknum(DynamicObject dynamicObject) {
        String checkingbillnum = dynamicObject.getString("checkingbillnum");
        Long company = dynamicObject.getLong("company_id");
        Long settlemain = dynamicObject.getLong("settlemain_id");
        String operationtype = dynamicObject.getString("operationtype");
        StringBuilder checkingnum = new StringBuilder();
        // Example with rule 1: bill "CK1", settlement entity 100 and type "T" give "CK1100T". A
        // null id is appended as "null".
        if (1 == Gtrip_bill_collection){
            checkingnum.append(checkingbillnum).append(settlemain).append(operationtype);
        }else{
            checkingnum.append(checkingbillnum).append(company).append(operationtype);
        }
        return checkingnum.toString();
    }

    /**
     * 收集规则相关
     */
    @Override
    public void collectionByCompany(DynamicObject check, DynamicObject fchecking) {
        Long company = fchecking.getLong("company_id");
        if (1 != Gtrip_bill_collection){
            // Both the reference and its id field get the company, so the settlement entity
            // matches the company-based key from getChecknum.
            check.set("settlemain", company);
            check.set("settlemain_id", company);
        }
    }

}
