/*
 * Contract for a chain of data handlers: each handler links to a next one and works either on
 * summary-model lists or on a parameter map with the page cache. The default helpers turn query
 * rows into SummaryModel objects, pull order tags out of their JSON summaries, copy parameter maps
 * and build cache keys scoped to the user and page.
 */
package kd.fi.er.formplugin.web.tripboards.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

/**
 * 数据处理接口
 *
 */
public interface Handle {

    void setNext( Handle handle );

    Object handleRequest(List<SummaryModel> summarys, List<SummaryModel> allSummarys, IPageCache viewCach);

    Handle getNext();

    Map<String,Object> getRequestParam();


    Object handleRequest(Map<String, Object> paramMap, IPageCache pageCache);

    default Set<String> getSummaryTag(List<SummaryModel> summaryModels){
        // Identical summary strings collapse in the first set, so each distinct JSON is parsed
        // once. Objects without an orderNumsAndAmount array are dropped, and the array elements
        // are flattened into one deduplicated set of strings.
        Set<String> summaryTag = summaryModels.parallelStream().map(SummaryModel::getOtherSummary).collect(Collectors.toSet());
        return summaryTag.parallelStream().map(JSON::parseObject).filter(e -> e != null && e.containsKey(ORDER_NUMS_AND_AMOUNT)).flatMap(e -> e.getJSONArray(ORDER_NUMS_AND_AMOUNT).stream()).map(String::valueOf).collect(Collectors.toSet());
    }

    default List<SummaryModel> convertSummaryModel(List<DynamicObject> originAllData){
        // Each row must carry the fields id, orgid, summarystart, summaryend and
        // otherdatasummary_tag, which fill the SummaryModel constructor in that order.
        return originAllData.parallelStream().map(e -> new SummaryModel(e.getLong("id"),e.getString("orgid"),
                e.getDate("summarystart"),e.getDate("summaryend"),e.getString("otherdatasummary_tag"))).collect(Collectors.toList());
    }

    default Map<String, Object> getNewParam(Map<String, Object> resultParam) {
        // Shallow copy, so changing keys on the copy leaves the caller's map as it was, but shared
        // values stay shared.
        return new HashMap<>(resultParam);
    }

    default Map<String,Object> putParam(Map<String,Object> paramMap,String percentKey,String resultKey,String overFlag){
        // The map must hold pageId, or toString throws. For user 100 and page abc, percentKey
        // "plane_task_percent" becomes "100abc_plane_task_percent", so different pages of one user
        // do not collide.
        String uid = RequestContext.get().getCurrUserId()+paramMap.get("pageId").toString()+"_";
        paramMap.put("percentKey",uid + percentKey);
        paramMap.put("resultKey",uid + resultKey);
        paramMap.put("overFlag",uid + overFlag);
        return paramMap;
    }


    String ORDER_NUMS_AND_AMOUNT = "orderNumsAndAmount";
}
