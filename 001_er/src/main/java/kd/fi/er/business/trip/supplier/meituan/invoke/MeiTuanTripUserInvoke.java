/*
 * Sends changed staff to the Meituan service in batches. getInnerData reads the last people sync
 * timestamp from er_biz_info and fetches changed users from UserHelper as a single page of up to
 * 1000000 rows. queryUerInfos keeps only the latest row per user id and sorts the result by
 * modifytime. dealDataAndGenerateJson then packs the users into request objects of at most 50
 * staff each. batPushProcess posts every request to /staff/batch/save, records one log entry per
 * request, and returns "200" or "300".
 */
package kd.fi.er.business.trip.supplier.meituan.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.UserHelper;

import org.apache.http.NameValuePair;

/**
 * @description 同步美团人员
 */
public class MeiTuanTripUserInvoke extends AbstractUserInvoke<Set<JSONObject>> {

	private static Log logger = LogFactory.getLog(MeiTuanTripUserInvoke.class);


	private static final String LAST_SYNC_PEOPLE_TAMP = "lastsyncpeopletamp";

	@Override
	protected String supplier() {
		return Supplier.MEITUAN.name();
	}

	@Override
	protected Object getInnerData() {
		bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
				LAST_SYNC_PEOPLE_TAMP,
				new QFilter[] { new QFilter("number", "=", supplier()) });
		lastSyncPeopleTamp = bizInfoObject.getString(LAST_SYNC_PEOPLE_TAMP);
		return getInnerData(lastSyncPeopleTamp, 1, 1000000, null);
	}

	@Override
	protected Object getInnerData(String changeTime, Integer pageIndex, Integer pageSize, Map map) {
		// A null map is replaced by an empty one, so the query helpers always receive a map.
		if (map == null) {
			map = new HashMap<>();
		}
		return queryChangeUserInfo(changeTime, pageIndex, pageSize, map);
	}

	private Object queryChangeUserInfo(String changeTime, Integer pageIndex, Integer pageSize, Map map) {
		return queryUerInfos(pageIndex, pageSize, DateUtils.parseDate(changeTime), map);
	}

	/**
	 * @description 新流程查询人员数据，获取去重并排序的人员信息集合后封装
	 * @param pageIndex 分页起始
	 * @param pageSize 每页大小
	 * @param changetime	开始时间
	 * @param paramMap	参数map
	 * @return 封装后的人员数据
	 */
	private Object queryUerInfos(Integer pageIndex, Integer pageSize, Date changetime, Map<String, Object> paramMap) {
		// An empty query result returns null rather than an empty list.
		List<Map<String, Object>> changeUserInfos = UserHelper.getUserInfosByTimeNew(pageIndex, pageSize, changetime, paramMap);
		if (CollectionUtils.isEmpty(changeUserInfos)) {
			return null;
		}
		//报销标准
		Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNew(changeUserInfos);

		//每个人员只取修改时间最新的一条数据
		List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
		// Rows are grouped by user id and the row with the latest modifytime is kept. For example,
		// a user with rows at t1 < t2 contributes only the t2 row. Rows without a modifytime are
		// ignored, and a user whose rows all lack one is left out.
		changeUserInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach(
				(key, valueList) -> valueList.stream().filter(v -> v.get("modifytime") != null).max(
						Comparator.comparing(v -> (Date) v.get("modifytime"))).ifPresent(maxTimeUserChangeInfos::add));
		//按照modifytime排序
		sortList(maxTimeUserChangeInfos);
		// This check catches the case where rows existed but every user was dropped for lacking a
		// modifytime.
		if (CollectionUtils.isEmpty(maxTimeUserChangeInfos)) {
			return null;
		}
		logger.info("Line 97 当前同步人员数量:" + maxTimeUserChangeInfos.size());
		return dealDataAndGenerateJson(maxTimeUserChangeInfos,reimburseLevelMap);
	}

	private Object queryAllUserInfos(Integer pageIndex, Integer pageSize, Map<String, Object> map) {
		// This works like queryUerInfos, but it picks each user's latest row by changetime, reads
		// each id as a String to look up levels, and takes the maximum with get().
		List<Map<String, Object>> allUserInfos = UserHelper.getAllUserChangeInfos(pageIndex, pageSize, map);
		Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevel(allUserInfos.stream()
				.map(e -> Long.parseLong((String) e.get("id"))).collect(Collectors.toSet()));
		List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
		allUserInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach(
				(key, valueList) -> maxTimeUserChangeInfos.add(valueList.stream().filter(v -> v.get("changetime") != null).max(
						Comparator.comparing(v -> (Date) v.get("changetime"))).get()));
		sortList(maxTimeUserChangeInfos);
		if (CollectionUtils.isEmpty(maxTimeUserChangeInfos)) {
			return null;
		}
		logger.info("Line 114 当前同步人员数量:" + maxTimeUserChangeInfos.size());
		return dealDataAndGenerateJson(maxTimeUserChangeInfos, reimburseLevelMap);
	}

	/**
	 * @description 封装数据
	 * @param userInfos	人员列表
	 * @param reimburseLevelMap	报销标准
	 * @return 按每批50人封装的请求数据
	 */
	private Object dealDataAndGenerateJson(List<Map<String, Object>> userInfos,Map<Long, String> reimburseLevelMap){
		// Users are split into groups of 50, one request per group. For example, 120 users give 3
		// requests of 50, 50 and 20 staff.
		List<List<Map<String, Object>>> lists = Lists.partition(userInfos, 50);
		List<JSONObject> resList = Lists.newArrayListWithCapacity(lists.size());
		for (int i = 0; i < lists.size(); i++) {
			JSONObject dataJson = new JSONObject();
			MeiTuanTripUtil.delaCommonParams(dataJson, "sync_user");
			List<Map<String, Object>> maps = lists.get(i);
			JSONArray staffInfos = new JSONArray();
			for (int j = 0; j < maps.size(); j++) {
				Map<String, Object> userMap = maps.get(j);
				JSONObject userJson = new JSONObject();
				userJson.put("name", userMap.get("name"));
				userJson.put("entstaffNum", userMap.get("number"));
				// The reimbursement level is looked up by the numeric user id. A user with no
				// level gets null.
				userJson.put("level", reimburseLevelMap.get(Long.valueOf(String.valueOf(userMap.get("id")))));
				ArrayList<Object> de = new ArrayList<>();
				// orgUnitCodes is a one-element array holding the user's department id.
				de.add(userMap.get("dptId"));
				userJson.put("orgUnitCodes", de.toArray());
				Object type = userMap.get("type");
				// Types "1", "2" and "5" map to staffStatus "0", and "4" maps to "3". Other types
				// leave staffStatus unset. The comparison uses equals, so only String values
				// match.
				if (Arrays.asList("1", "2", "5").contains(type)) {
					userJson.put("staffStatus", "0");
				} else if (Objects.equals("4", type)) {
					userJson.put("staffStatus", "3");
				}
				userJson.put("status", "true");
				// The tax number comes from the accounting org of the user's department, with one
				// lookup per staff member. If that org is not found, taxNumber is omitted.
				Long accountOrgId = CoreBaseBillServiceHelper
						.getAccountOrgId(Long.parseLong(userMap.get("dptId").toString()), true);
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "ftaxregnum",
						new QFilter[] { new QFilter("id", "=", accountOrgId) });
				if (dynamicObject != null) {
					userJson.put("taxNumber", dynamicObject.get("ftaxregnum"));
				}
				staffInfos.add(userJson);
			}
			dataJson.put("staffInfos", staffInfos);
			resList.add(dataJson);
		}
		return resList;
	}

	@Override
	protected boolean syncUserByPage() {
		return Boolean.TRUE;
	}

	@Override
	protected Object convert(Object info) {
		return info;
	}

	@Override
	protected String batPushProcess(Object data) {
		List<JSONObject> resList = (List<JSONObject>) data;
		if (CollectionUtils.isEmpty(resList)) {
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，人员更新，人员为空。", "MeiTuanTripUserInvoke_0", "fi-er-business", new Object[0]));
			return "200";
		}
		// A failed batch sets the code to "300" and no later batch resets it, so the result is
		// "200" only when every batch went through; a batch without a response counts as failed.
		AtomicReference<String> code = new AtomicReference<>("200");
		String url = "/staff/batch/save";
		String requestUrl = MeiTuanTripUtil.getMeiTuanUrl() + url;
		int size = resList.size();
		boolean interrupt = false;
		if (size > 100) {
			interrupt = true;
		}
		boolean finalInterrupt = interrupt;
		resList.forEach(dataJson -> {
			TripSyncLogParam currentLog = tripSyncLogParam.clone();
			// The body parameters are taken before structurePostJson is applied to dataJson, and
			// the logged request data is the object after that call.
			List<NameValuePair> bodyParams = MeiTuanTripUtil.getBodyParams(dataJson);
			MeiTuanTripUtil.structurePostJson(dataJson);
			currentLog.setRequestdata(dataJson);
			currentLog.setRequesturl(requestUrl);
			Map<String,Object> resultMap = HttpServiceHelper.httpPost(requestUrl, bodyParams);
			currentLog.setResponsedata(resultMap);
			if (resultMap != null) {
				Object allStatus = resultMap.get("status");
				if (allStatus != null && "0".equals(allStatus.toString())) {
					String status = "";
					String errorMsg = "";
					LinkedHashMap<String, Object> responseData  = (LinkedHashMap<String, Object>)resultMap.get("data");
					List staffSyncItems = (List)responseData.get("staffSyncItems");
					// The scan stops at the first staff item whose result is not "0" and keeps
					// that item's msg. If the list is empty, status stays "", and the batch counts
					// as failed with the default message.
					for (int i = 0; i < staffSyncItems.size(); i++) {
						LinkedHashMap result = (LinkedHashMap)staffSyncItems.get(i);
						status = result.get("result").toString();
						if (!"0".equals(status)) {
							errorMsg = Objects.toString(result.get("msg"), "");
							break;
						}
					}
					if (!"0".equals(status)) {
						code.set("300");
						if (StringUtils.isEmpty(errorMsg)) {
							errorMsg = ResManager.loadKDString("商旅集成失败。", "MeiTuanTripUserInvoke_1", "fi-er-business", new Object[0]);
						}
						currentLog.setMessage(errorMsg);
						currentLog.setStatus("B");
					} else {
						currentLog.setStatus("A");
					}
				} else {
					code.set("300");
					// When the overall status is missing or not "0", "msg" is preferred over
					// "message", and the default failure text is used when both are absent.
					Object errorMsg = resultMap.containsKey("msg") ? resultMap.get("msg") : resultMap.get("message");
					if(null == errorMsg){
						errorMsg = ResManager.loadKDString("商旅集成失败。", "MeiTuanTripUserInvoke_1", "fi-er-business", new Object[0]);
					}
					currentLog.setMessage(errorMsg);
					currentLog.setStatus("B");
				}
			} else {
				code.set("300");
				currentLog.setStatus("B");
			}
			// Each log entry goes both to addTripSyncLogParam and to tripSyncLogParamList.
			addTripSyncLogParam(currentLog);
			tripSyncLogParamList.add(currentLog);
			// With more than 100 batches, each post is followed by a 600 ms pause.
			if (finalInterrupt) {
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					logger.error("Line 143 美团同步人员错误", e);
				}
			}
		});
		return code.get();
	}

	/**
	 * 按人员修改时间排序
	 */
	private void sortList(List<Map<String, Object>> maxTimeUserChangeInfos) {
		// Sorting compares the String.valueOf text of modifytime, so a missing value is compared
		// as "null".
		maxTimeUserChangeInfos.sort(Comparator.comparing(t -> String.valueOf(t.get("modifytime"))));
	}
}
