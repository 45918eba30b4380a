/*
 * Obtains a single sign-on URL for the Ali trip service and reports any failure on the form view.
 * The base flow hands the request JSON to buildUrl, which posts it through httpPost. httpPost
 * either returns the configured dev response or appends the ALI supplier's app key and corporate
 * token before delegating to the base post. Each failure path marks the shared tripSyncLogParam
 * with status "B" and a message. After super.execute, execute walks tripSyncLogParamList and shows
 * the first such failure as a tip.
 */
package kd.fi.er.business.trip.v2.server.alitrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.LoginInvoke;
import kd.fi.er.business.trip.v2.plugin.alitrip.ALiTripPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 获取单点登录url
 */
public class ALiTripLoginInvoke extends LoginInvoke {
	private static Log logger = LogFactory.getLog(ALiTripLoginInvoke.class);

	@Override
	public void execute(Map<String, Object> params) {
		super.execute(params);
		IFormView view = (IFormView) params.get("view");
		// tripSyncLogParamList is filled by super.execute; when it is null there is nothing to
		// report.
		if(null == tripSyncLogParamList){
			return;
		}

		for (TripSyncLogParam tripSyncLogParam: tripSyncLogParamList) {
			// Only entries in failure status "B" are reported; all others are skipped.
			if(!"B".equals(tripSyncLogParam.getStatus())){
				continue;
			}
			// A failure carrying a JSON response (set by buildUrl when the server answered with a
			// non-success code) shows the server's msg. A blank or non-JSON response, such as the
			// plain string stored in dev mode, falls through to the generic login error below.
			if(null != tripSyncLogParam.getResponsedata() && !tripSyncLogParam.getResponsedata().toString().trim().isEmpty()
					&& tripSyncLogParam.getResponsedata() instanceof JSONObject){
				JSONObject data = (JSONObject) tripSyncLogParam.getResponsedata();
				String code = data.getString("code");
				String message = data.getString("msg");
				if(!"success".equals(code)){
					// 阿里登录失败
					logger.error("\u963f\u91cc\u5355\u70b9\u767b\u5f55\u5931\u8d25{}", message);
					view.showTipNotification(ResManager.loadKDString("\u8df3\u8f6c\u963f\u91cc\u5546\u65c5\u5931\u8d25\uff0c\u963f\u91cc\u8fd4\u56de\u9519\u8bef\u4fe1\u606f\uff1a%s",
							"ALiTripLoginInvoke_0", "fi-er-business", new Object[] { message }));
					// The "error" custom parameter flags the failure on the form's show parameter,
					// so code reading that parameter can tell the jump failed.
					view.getFormShowParameter().setCustomParam("error", "true");
					return;
				}
				// A JSON response whose code is "success" is not an error, so the loop moves on to
				// the next entry.
				continue;
			}
			// Reaching here means a failed entry without usable JSON; its message is logged, and
			// the loop stops after this first such entry.
			logger.info(tripSyncLogParam.getMessage());
			view.showTipNotification(ResManager.loadKDString("\u767b\u5f55\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
					"ALiTripLoginInvoke_1", "fi-er-business", new Object[0]));
			return;
		}
	}

	@Override
	public String buildUrl(Object t) {
		if (t == null) {
			return null;
		}
		// 获取提交参数
		JSONObject requestJson = (JSONObject) t;
		// The target URL comes from the "fieldmap" mapping record in params. The request is
		// recorded before posting so the log holds it even when the post fails.
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		String url = fieldmapping.getString("url");
		tripSyncLogParam.setRequestdata(requestJson);
		// 发起http请求
		String result = httpPost(url, requestJson);
		// A blank result covers both an empty server reply and httpPost returning null after a
		// configuration error; a message already set by httpPost is kept, not overwritten.
		if (StringUtils.isBlank(result)) {
			tripSyncLogParam.setStatus("B");
			if(StringUtils.isBlank(tripSyncLogParam.getMessage())) {
				tripSyncLogParam.setMessage(ResManager.loadKDString("\u5355\u70b9\u767b\u5f55\u8bf7\u6c42\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a\u3002",
						"ALiTripLoginInvoke_2", "fi-er-business", new Object[0]));
			}
			return null;
		}

		JSONObject jsonObject =JSONObject.parseObject(result);
		// 成功
		if("success".equals(jsonObject.getString("code"))){
			JSONObject data = jsonObject.getJSONObject("data");
			return data.getString("url");

		}
		// 失败
		logger.info("\u963f\u91cc\u5355\u70b9\u8bf7\u6c42\u8fd4\u56de\u6570\u636e{}", result);
		tripSyncLogParam.setStatus("B");
		tripSyncLogParam.setMessage(jsonObject.getString("msg"));
		tripSyncLogParam.setResponsedata(jsonObject);
		return null;
	}

	@Override
	public String httpPost(String url, Object o) {
		// With the trip_isdev switch on, no request is sent: the mapping's datajson_tag text is
		// returned as the reply, and buildUrl parses it like a server response.
		if (TripSyncConfigUtil.getBoolean("trip_isdev")) {
			DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
			// 获取返回数据
			String datajson_tag = fieldmapping.getString("datajson_tag");
			tripSyncLogParam.setResponsedata(datajson_tag);
			return datajson_tag;
		}
		// 参数添加应用信息
		DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache(
				"er_biz_info", "appkey", new QFilter[]{new QFilter("number", "=", Supplier.ALI.getValue())});

		if(server == null){
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("\u8bf7\u68c0\u67e5\u670d\u52a1\u5546\u8bbe\u7f6e\u4e2d\u662f\u5426\u6709\u7f16\u7801\u4e3aALI\u7684\u670d\u52a1\u5546\u3002",
					"ALiTripLoginInvoke_4", "fi-er-business", new Object[0]));
			return null;
		}
		String appKey = server.getString("appkey");
		if(StringUtils.isBlank(appKey)){
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("\u8bf7\u68c0\u67e5\u963f\u91cc\u670d\u52a1\u5546\u8bbe\u7f6e\u4e2d\u7684\u201c\u63a5\u5165appkey\u201d\u662f\u5426\u6b63\u786e\u3002",
					"ALiTripLoginInvoke_3", "fi-er-business", new Object[0]));
			return null;
		}
		// 企业出差token
		String cacheToken = ALiTripPlugin.getCacheToken(appKey);
		// A base url U becomes U?app_key=<appkey>&so_corp_token=<token>, and this final URL is
		// recorded in the log before posting.
		url = url + "?app_key=" + appKey + "&so_corp_token=" + cacheToken;
		tripSyncLogParam.setRequesturl(url);
		return super.httpPost(url, o);
	}

	@Override
	public Object querycriteria() {
		// No query is built here; the mapping record is returned wrapped in a one-element array.
		DynamicObject[] info = {(DynamicObject)params.get("fieldmap")};
		return info;
	}
}
