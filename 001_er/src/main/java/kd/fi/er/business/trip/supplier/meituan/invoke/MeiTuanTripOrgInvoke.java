/*
 * Pushes enabled, unfrozen administrative organizations to the Meituan service one request at a
 * time. getInnerData reads the last org sync timestamp from er_biz_info and passes it to
 * queryOrgInfo. queryOrgInfo selects either the orgs listed in params or those created or modified
 * since that time, and builds one JSON object per org. Each object's parentId is the parent's
 * mapped outer id where a mapping exists. batPushProcess posts each object to /ent/org/save and
 * saves the returned orgId as the org's mapping. It also keeps the new id in memory so that
 * children later in the same list point at it.
 */
package kd.fi.er.business.trip.supplier.meituan.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractOrgInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;

import org.apache.http.NameValuePair;

/**
 * @description 同步美团组织
 */
public class MeiTuanTripOrgInvoke extends AbstractOrgInvoke {

	private static Log logger = LogFactory.getLog(MeiTuanTripOrgInvoke.class);

	@Override
	protected String supplier() {
		return Supplier.MEITUAN.name();
	}

	@Override
	protected Object getInnerData() {
		// The loaded record and its timestamp are kept in the inherited fields bizInfoObject and
		// lastSyncOrgTamp.
		bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
				"lastsyncorgtamp",
				new QFilter[] { new QFilter("number", "=", supplier()) });
		lastSyncOrgTamp = bizInfoObject.getString("lastsyncorgtamp");
		return queryOrgInfo(lastSyncOrgTamp);
	}

	public List<JSONObject> queryOrgInfo(String lastSyncOrgTamp) {

		Date changeTime = TripCommonUtil.convertToDate(lastSyncOrgTamp);
		QFilter qFilter = new QFilter("view", "=", 1L);
		// An explicit orgList in params replaces the time window, so the listed orgs are sent
		// whatever their modification time.
		if (params != null && null != params.get("orgList")) {
			qFilter.and(new QFilter("org", "in", params.get("orgList")));
		} else {
			QFilter createtimeFilter = new QFilter("createtime", ">=", changeTime);
			QFilter modifytimeFilter = new QFilter("modifytime", ">=", changeTime);
			QFilter timeFilter = createtimeFilter.or(modifytimeFilter);
			qFilter.and(timeFilter);
		}
		qFilter.and(new QFilter("isfreeze", "=", "0"));
		qFilter.and(new QFilter("enable", "=", "1"));
		// Rows come back ordered by level, which lets batPushProcess meet a parent before its
		// children when level grows with depth.
		DynamicObjectCollection orgDOs = QueryServiceHelper.query("bos_adminorg_structure",
				"number, org, org.name, parent, createtime, modifytime, isfreeze", new QFilter[] { qFilter }, "level");

		List<JSONObject> resList = Lists.newArrayListWithCapacity(orgDOs.size());
		// This maps inner org ids to the Meituan ids saved by earlier syncs, and it is used to
		// translate each parent id below.
		HashMap<Object, Object> mappingData = TripSyncDataMappingUtil
				.getIdDataMappingMap(Supplier.MEITUAN.getValue(), "bos_org");
		logger.info("外部关联数据集合:" + mappingData);
		orgDOs.stream().forEach(v -> {
			JSONObject dataJson = new JSONObject();
			MeiTuanTripUtil.delaCommonParams(dataJson, "sync_org");
			String parentDeptNO = String.valueOf(v.getLong("parent"));
			if (v.getLong("parent") == 0) {
				parentDeptNO = "0";
			}
			dataJson.put("unitCode", v.getLong("org"));
			// Hyphens and commas are stripped from the name, so "A-B,C" is sent as "ABC".
			dataJson.put("name", v.getString("org.name").replaceAll("-", "").replaceAll(",", ""));
			dataJson.put("status", "true");
			logger.info("父级ID" + parentDeptNO);
			Object value = null;
			// The parent id is swapped for its mapped outer id, falling back to the inner id text.
			// For example, parent 1001 mapped to 88 gives parentId 88, and an unmapped parent
			// gives "1001".
			if (StringUtils.isNotEmpty(parentDeptNO)) {
				try {
					long key = Long.parseLong(parentDeptNO);
					value = mappingData.getOrDefault(key, parentDeptNO);
				} catch (NumberFormatException e) {
					value = parentDeptNO;
				}
			} else {
				value = parentDeptNO;
			}
			dataJson.put("parentId", value);
			resList.add(dataJson);
		});
		return resList;
	}

	@Override
	protected Object convert(Object info) {
		return info;
	}

	@Override
	protected String batPushProcess(Object data) {
		List<JSONObject> datas = (List<JSONObject>) data;
		// An empty list is not an error: it records a message and reports "200" without any HTTP
		// call.
		if (CollectionUtils.isEmpty(datas)) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，组织更新，组织为空。", "MeiTuanTripOrgInvoke_0", "fi-er-business", new Object[0]));
			return "200";
		}
		String url = "/ent/org/save";
		String requestUrl = MeiTuanTripUtil.getMeiTuanUrl() + url;
		AtomicReference<String> code = new AtomicReference<>("200");
		boolean interrupt = false;
		// With more than 100 orgs, each post is followed by a 600 ms pause.
		if (datas.size() > 100) {
			interrupt = true;
		}
		boolean finalInterrupt = interrupt;
		HashMap<String, String> tmpMap = new HashMap<>(16);
		datas.forEach(dataJson -> {
			String unitCode = dataJson.get("unitCode").toString();
			String parentId = dataJson.get("parentId").toString();
			// If the parent was created earlier in this same loop, its freshly returned orgId
			// replaces the value set by queryOrgInfo.
			if (tmpMap.containsKey(parentId)) {
				dataJson.put("parentId", tmpMap.get(parentId));
			}
			TripSyncLogParam currentLog = tripSyncLogParam.clone();
			List<NameValuePair> bodyParams = MeiTuanTripUtil.getBodyParams(dataJson);
			currentLog.setRequestdata(dataJson);
			currentLog.setRequesturl(requestUrl);
			Map<String,Object> resultMap = HttpServiceHelper.httpPost(requestUrl, bodyParams);
			currentLog.setResponsedata(resultMap);
			if (resultMap != null) {
				// Only a status of "0" counts as success. Any other status, a missing status or a
				// null response sets the overall code to "B", and it stays "B" for the rest of the
				// loop.
				if (resultMap.containsKey("status")) {
					String status = resultMap.get("status").toString();
					if (!"0".equals(status)) {
						code.set("B");
						currentLog.setMessage(resultMap.get("msg"));
						currentLog.setStatus("B");
					} else {
						LinkedHashMap<String, Object> responseData  = (LinkedHashMap<String, Object>)resultMap.get("data");
						Object orgId = responseData.get("orgId");
						TripSyncDataMappingModel mappingModel = new TripSyncDataMappingModel("bos_org",
								supplier());
						// The inner org id and the returned orgId are stored as a bos_org mapping,
						// so the next sync can resolve this org as a parent.
						mappingModel.setInnerdataid(Long.parseLong(unitCode));
						mappingModel.setOutdataid(Long.parseLong(orgId.toString()));
						mappingModel.setCreatetime(new Date());
						TripSyncDataMappingUtil.saveTripSyncDataMapping(Collections.singletonList(mappingModel));
						currentLog.setStatus("A");
						tmpMap.put(unitCode, orgId.toString());
					}
				} else {
					code.set("B");
					// Without a status key, the log message is taken from "message" if present,
					// otherwise from "msg".
					currentLog.setMessage(resultMap.containsKey("message") ? resultMap.get("message") : resultMap.get("msg"));
					currentLog.setStatus("B");
				}
			} else {
				code.set("B");
				currentLog.setStatus("B");
			}
			tripSyncLogParamList.add(currentLog);
			if (finalInterrupt) {
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					logger.error("Line 143 美团同步组织错误", e);
				}
			}
		});
		return code.get();
	}
}
