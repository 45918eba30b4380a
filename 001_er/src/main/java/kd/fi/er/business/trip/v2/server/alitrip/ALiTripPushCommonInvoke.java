/*
 * Adds the ALI supplier's app key and the cached corporate token to each push URL before the base
 * post. The app key is fetched through ActionLocalCache under "appkey"/"aliAppKey", and the
 * supplier lookup runs as the loader for that entry.
 */
package kd.fi.er.business.trip.v2.server.alitrip;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.plugin.alitrip.ALiTripPlugin;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * 推送各实体信息（人员除外）
 */
public class ALiTripPushCommonInvoke extends PushInvoke {

	@Override
	public String httpPost(String url, Object o) {
		// 参数添加应用信息
		Object appKey = ActionLocalCache.get().get("appkey", "aliAppKey", () -> {
			DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache(
					"er_biz_info", "appkey", new QFilter[]{new QFilter("number", "=", Supplier.ALI.getValue())});
			// When no ALI supplier record exists, the key becomes an empty string, so the URL gets
			// an empty app_key parameter instead of failing here.
			return server != null ? server.get("appkey") : "";
		});

		// 企业出差token
		String cacheToken = ALiTripPlugin.getCacheToken((String) appKey);
		url = url + "?app_key=" + appKey + "&so_corp_token=" + cacheToken;
		tripSyncLogParam.setRequesturl(url);
		return super.httpPost(url, o);
	}

}
