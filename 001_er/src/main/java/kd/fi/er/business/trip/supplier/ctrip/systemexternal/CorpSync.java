/*
 * Gets a supplier authentication ticket and caches it per tenant, pulls settlement data for each
 * configured main account, and builds order-number keys. A cached call goes from
 * getCacheAuthentification to getAuthentification to getTicket. Both read credentials from the
 * supplier's service settings. The settlement run first derives a start date from a configured
 * contract day. It then clears a tenant-scoped app cache key and passes one batch number per
 * distinct main account to the trip service. Errors for one account do not stop the others.
 */
package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class CorpSync {
	private static Log logger = LogFactory.getLog(CorpSync.class);
	private static final String SUCCESS = "Success";

	public static JSONObject getCacheAuthentification(String key) {
		// 获取缓存KEY, 缓存认证信息
		key = key + RequestContext.get().getTenantId();
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
		String strCache = (String) cache.get(key);
		// A blank entry means it is missing or expired. A fresh ticket is fetched and, when
		// present, kept for 1800 seconds.
		if (StringUtils.isBlank(strCache)) {
			JSONObject cacheToken = getAuthentification();
			strCache = JSONObject.toJSONString(cacheToken);
			int lifeCycle = 1800;
			if (StringUtils.isNotBlank(cacheToken.getString("Ticket"))) {
				cache.put(key, strCache, lifeCycle); // 30分钟过期
			}
		}
		// Each call parses the cached string again, so a caller that changes the returned object
		// leaves the cache unchanged.
		return JSONObject.parseObject(strCache, JSONObject.class);
	}

	@SdkDeprecated
	public static JSONObject getAuthentification() {
		JSONObject auth = new JSONObject();
		// The same appkey is sent in the ticket request and returned as AppKey, so the two always
		// agree.
		Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
		String token = getTicket("https://ct.ctrip.com/SwitchAPI/Order/Ticket", corpMap);
		auth.put("Ticket", token);
		auth.put("AppKey", corpMap.get("appkey"));
		return auth;
	}

	@SdkDeprecated
	public static String getTicket(String url, Map<String, String> corpMap) {
		String token = null;
		// 准备需要传入的参数
		JSONObject postJson = new JSONObject();
		postJson.put("appKey", corpMap.get("appkey"));
		postJson.put("appSecurity", corpMap.get("appsecurity"));
		String postString = postJson.toJSONString();
		String result = HttpRetryServiceHelper.PostData(url, postString);
		logger.info("商旅集成,携程获取门票,URL:" + url);
		JSONObject jsonObject = JSONObject.parseObject(result);
		// A null parse result leaves token null, and the caller then gets a null Ticket.
		if (jsonObject != null) {
			// 这个地址返回的信息和其他地址返回的返回值不同。
			if (url.equals("https://ct.ctrip.com/corpservice/authorize/getticket")) {
				if (jsonObject.getBoolean(SUCCESS)) {
					token = jsonObject.getString("Token");
				}
			}
			else {
				// For every other URL the success flag sits in a nested Status object, and the
				// ticket is read from the top-level Ticket field.
				JSONObject status = jsonObject.getJSONObject("Status");
				if (status.getBoolean(SUCCESS)) {
					token = jsonObject.getString("Ticket");
				}
			}
		}
		return token;
	}

	@Deprecated
	public static JSONArray getCropCity() {
		// 机票
		JSONArray dataArray = new JSONArray();
		JSONObject postJson = new JSONObject();
		postJson.put("Auth", getAuthentification());
		logger.info("商旅集成,携程获取城市,接口上送数据");
		String result = HttpRetryServiceHelper.PostData("https://corpsz.ctrip.com/flightBaseData/queryCity",
				postJson.toJSONString());
		JSONObject jsonObject = JSONObject.parseObject(result);
		JSONObject jsonStatusObject = jsonObject.getJSONObject("status");
		logger.info("商旅集成,携程获取城市,接口返回结果:" + jsonStatusObject.toString());
		String errorCode = jsonStatusObject.getString("errorCode");
		// Only errorCode "0" copies the datas array. Any other code returns an empty array.
		if (errorCode.equals("0")) {
			JSONArray currDataArray = jsonObject.getJSONArray("datas");
			if (currDataArray != null) {
				dataArray.addAll(currDataArray);
			}
		}
		return dataArray;
	}

	/**
	 * 获取携程账单
	 *
	 */
	public static void getCheckingBillByBatchNo(String businessType) {

		// Every batch number in this run uses the same start date, taken from the previous month's
		// contract day.
		String startDate = getLastMonthContractDate();

		DynamicObject mainAccountObject = BusinessDataServiceHelper.loadSingleFromCache("er_corpaccountsetting", "id,number,entryentity,entryentity.mainaccountname", new QFilter[0]);
		if (mainAccountObject == null) {
			throw new KDBizException(ResManager.loadKDString("根据批次号获取携程结算单数据，主账户为空。", "CorpSync_0", "fi-er-business", new Object[0]));
		}
		String corpID = mainAccountObject.getString("number");
		DynamicObjectCollection mainAccountEntry = mainAccountObject.getDynamicObjectCollection("entryentity");
		// The set drops duplicate main account names, so each account is synced at most once per
		// run.
		Set<String> mainaccountList = new HashSet<>();
		for (DynamicObject accountObject : mainAccountEntry) {
			String mainaccountname = accountObject.getString("mainaccountname");
			mainaccountList.add(mainaccountname);
		}
		logger.info("商旅集成,携程结算单,主账户集合大小:" + mainaccountList.size());
		// 每次执行前清除缓存KEY
		ErCommonUtils.removeKeyFromAppCache("CTripCheckingInvoke" + RequestContext.get().getTenantId());
		for (String mainAccount : mainaccountList) {
			Map<String, String> params = new HashMap<>();
			// The batch number has the shape corpID_mainAccount_yyyyMMdd, so it combines the corp
			// number, one account name and the start date.
			String batchNo = corpID + "_" + mainAccount + "_" + startDate;
			params.put("BatchNo", batchNo);
			params.put("businessType", businessType);
			ITripService tripService = TripServiceFactory.getTripService("CTripService");
			try {
				// A failure for one account is logged, and the loop goes on to the next account.
				tripService.synSettlementsFromTrip(params);
			} catch (Exception e) {
				logger.error("商旅集成,携程结算单,获取对账单异常:",e);
			}
		}
	}

	private static String getLastMonthContractDate() {
		Map<String, String> serviceInfoMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
		// reservedfield2 holds the contract day of the month. If it is blank it defaults to 1, and
		// text that is not a number makes parseInt throw NumberFormatException.
		String contractDateStr = serviceInfoMap.get("reservedfield2");
		if (contractDateStr == null || StringUtils.isBlank(contractDateStr)) {
			contractDateStr = "1";
		}
		int contractDate = Integer.parseInt(contractDateStr);
		Calendar cal = Calendar.getInstance();
		// The month is stepped back before the day is set. Calendar is lenient, so a day past the
		// month's end rolls forward: day 31 in a 30-day month becomes the 1st of the following
		// month.
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, contractDate);
		return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
	}

	@SdkDeprecated
	public static String splicOrderNumNotype(String orderNumber, String traveler, String endCityName) {
		// With a null city the key has two parts, orderNumber-traveler. Otherwise the city is
		// added as a third part.
		if (endCityName == null) {
			return orderNumber + "-" + traveler;
		} else {
			return orderNumber + "-" + traveler + "-" +endCityName;
		}
	}

	public static String splicOldOrderNum(String orderNumber, String traveler, String ordertype) {
		// Order type "O" is left out of the key. Any other value is appended, and a null type is
		// appended as the text "null".
		if ("O".equals(ordertype)) {
			return orderNumber + "-" + traveler;
		}else{
			return orderNumber + "-" + traveler + "-" + ordertype;
		}
	}


}
