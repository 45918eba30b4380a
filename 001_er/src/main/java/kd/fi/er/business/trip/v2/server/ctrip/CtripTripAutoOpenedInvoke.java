/*
 * Handles Ctrip automatic account opening. The base pull flow builds the request and receives the
 * supplier data. saveInfos records the outcome, saves the supplier row and, on success, writes the
 * Ctrip main-account setting. querycriteria appends a copy of the first push configuration with
 * ConfigType "2", and businessIsContinue reports false. A missing appkey in the returned supplier
 * row is treated as an opening failure.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;

/**
 * 第三方机票自动开通 携程
 */
public class CtripTripAutoOpenedInvoke extends PullInvoke {
	private static final Log logger = LogFactory.getLog(CtripTripAutoOpenedInvoke.class);


	@Override
	public Object execute(Map<String, Object> params) {
		return super.execute(params);
	}

	@Override
	protected List<DynamicObject> saveInfos(Object infos) {
		// The first row of infos is treated as the supplier record; empty input goes straight to
		// the base save.
		List<DynamicObject> needSaveData = (List<DynamicObject>) infos;
		if (CollectionUtils.isEmpty(needSaveData)) {
			return super.saveInfos(infos);
		}
		DynamicObject serverData = needSaveData.get(0);
		String appkey = serverData.getString("appkey");
		// The status is read before the base save, so the later success check uses the outcome of
		// the opening call.
		String result = tripSyncLogParam.getStatus();
		tripSyncLogParam.setFunctiontype("er_trip_autoopen");
		// 暂存一下之前的响应数据 避免被修改
		Object responsedata =  tripSyncLogParam.getResponsedata();
		// 请求数据中带有平台账号信息时 去除平台账号信息
		Object requestdata =  tripSyncLogParam.getRequestdata();
		// The logged request is parsed. When both platform fields are present, both are replaced
		// by asterisks and the masked JSON replaces the logged request; if either field is
		// missing, the logged request is left unchanged.
		if (requestdata != null){
			JSONObject jsonObject = JSONObject.parseObject(requestdata.toString());
			if (jsonObject.containsKey("PlatformId") && jsonObject.containsKey("PlatformSN")
					){
				jsonObject.put("PlatformId", "******");
				jsonObject.put("PlatformSN", "******");
				tripSyncLogParam.setRequestdata(jsonObject);
			}
		}
		// appkey为空 开通失败
		if (StringUtils.isEmpty(appkey)){
			// Without an appkey the supplier is not saved and null is returned. The message is the
			// response's Message field, or a fixed text when there is no response.
			String resultResponse = responsedata==null? "" : responsedata.toString();
			tripSyncLogParam.setStatus("B");
			if (StringUtils.isEmpty(resultResponse)){
				tripSyncLogParam.setMessage(ResManager.loadKDString("\u54cd\u5e94\u6570\u636e\u4e2dAppKey\u4e3a\u7a7a\u3002", "CtripTripAutoOpenedInvoke_0", "fi-er-business"));
			}else {
				JSONObject jsonObject = JSONObject.parseObject(resultResponse);
				tripSyncLogParam.setMessage(jsonObject.getString("Message"));
			}
			return null;
		}
		// 重置费用组织及申请单结算组织设置
		serverData.set("setcostorg",0);
		serverData.set("syncreqbillsettleorg",0);
		// 带入携程服务商的平台账号信息
		DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info","platformsn,platformid", new QFilter[]{new QFilter("number","=","XIECHENG")});
		if (server != null){
			serverData.set("platformsn", server.getString("platformsn"));
			serverData.set("platformid", server.getString("platformid"));
		}
		// 保存服务商
		List<DynamicObject> list = super.saveInfos(infos);
		logger.info("\u4e3b\u8d26\u6237\u521b\u5efa{}", result);
		// The main-account step runs only when there was a response and the earlier status is
		// non-empty and not "B".
		if (responsedata != null && StringUtils.isNotEmpty(result) && !"B".equals(result)) {
			// 创建成功
			JSONObject jsonObject = JSONObject.parseObject(responsedata.toString());
			// 返回码
			if (jsonObject.getIntValue("ErrorCode") == 0){
				// 查询携程服务商获取应用配置信息
				Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo("XIECHENG");
				// Without Ctrip service info, the supplier save stands but no account setting is
				// written.
				if (corpMap == null) {
					logger.info("\u670d\u52a1\u5546\u6570\u636e\u4e3a\u7a7a,\u7ed3\u675f\u4e3b\u8d26\u6237\u7684\u521b\u5efa");
					return list;
				}
				// Only the first existing er_corpaccountsetting record is updated; a new one is
				// created when none exists.
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("er_corpaccountsetting","id,number,name,entryentity,entryentity.mainaccountname,entryentity.accountrelorg",null);
				DynamicObject dynamicObject = null;
				// 主账户设置不存在则新建
				if (dynamicObjects == null || dynamicObjects.length == 0){
					MainEntityType type = EntityMetadataCache.getDataEntityType("er_corpaccountsetting");
					dynamicObject = new DynamicObject(type);
				}else {
					dynamicObject = dynamicObjects[0];
				}
				// The record number becomes the returned CtripCorpID, and existing entries are
				// cleared so exactly one entry remains.
				dynamicObject.set("number",jsonObject.get("CtripCorpID"));
				dynamicObject.set("name", ResManager.loadKDString("\u643a\u7a0b\u4e3b/\u5b50\u8d26\u6237\u8bbe\u7f6e", "CtripTripAutoOpenedInvoke_1", "fi-er-business"));
				DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
				if (CollectionUtils.isNotEmpty(entryentity)){
					entryentity.clear();
				}
				DynamicObject entry = entryentity.addNew();
				JSONArray accountList = jsonObject.getJSONArray("AccountList");
				// The entry gets the first AccountID and the root org only when AccountList has
				// data; otherwise an empty entry is saved.
				if (accountList != null && accountList.size() > 0){
					JSONObject accountData=accountList.getJSONObject(0);
					int accountID = accountData.getIntValue("AccountID");
					entry.set("mainaccountname",accountID);
					long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
					entry.set("accountrelorg",rootOrgId);
				}

				SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			}else{
				tripSyncLogParam.setStatus("B");
				tripSyncLogParam.setMessage(jsonObject.getString("Message"));
			}
		}

		return list;
	}

	@Override
	protected JSONObject querycriteria() {
		JSONObject requestJson = super.querycriteria();
		// When CorpPushConfigList exists, its first element is deep-copied through JSON text and
		// appended with ConfigType "2". A list [X] thus becomes [X, copy of X with ConfigType
		// "2"].
		JSONArray corpPushConfigList = requestJson.getJSONArray("CorpPushConfigList");
		if (corpPushConfigList != null){
			JSONObject jsonObject = corpPushConfigList.getJSONObject(0);
			JSONObject newJson = JSONObject.parseObject(JSONObject.toJSONString(jsonObject));
			newJson.put("ConfigType","2");
			corpPushConfigList.add(newJson);
		}
		return requestJson;
	}



	@Override
	public Boolean businessIsContinue() {
		// Returns false on every call, so the base flow is always told not to continue.
		return false;
	}
}
