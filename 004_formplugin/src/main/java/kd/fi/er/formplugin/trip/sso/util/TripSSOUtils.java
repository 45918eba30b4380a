/*
 * Shared helpers for the trip main page: a supplier-code → control-key map, login launchers for
 * DiDi and for the other suppliers, the logic that shows or hides the supplier and sync buttons,
 * and a routine that fills an entry grid from request bills. ErMainPageSSOPlugin reads the map in
 * both directions, first to query supplier settings and set button visibility, later to work out
 * which supplier a clicked control belongs to. Login and visibility work only through the
 * IFormView they are given.
 */
package kd.fi.er.formplugin.trip.sso.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

public class TripSSOUtils {

	/**
	 * Filled once by the static block with ten supplier entries; each value is a control key on
	 * the main page, and those keys must stay distinct for the plugin's reverse lookup.
	 */
	public static final Map<String, String> SERVER_AND_CONTROLKEY_MAP = Maps.newHashMapWithExpectedSize(8);

	static {
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.CHAILVYIHAO.getValue(), "travelnoone_home");
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.XIECHENG.getValue(), "corp_home");
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.DIDI.getValue(), "didi_home");
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.MEITUAN.getValue(), "meituan_dinner");
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.GAODE.getValue(), "gaode_car");
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.TONGCHENG.getValue(), "dtg_home");
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.ALI.getValue(), "ali_home");
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.QICHENG.getValue(), "qicheng_home");
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.MEIYA.getValue(), "meiya_home");
		SERVER_AND_CONTROLKEY_MAP.put(Supplier.MEITUAN_NEW.getValue(), "mt_dinner");
	}

	/**
	 * 滴滴登录 跳转滴滴三方小项目
	 *
	 * @param key
	 * @param view
	 */
	public static void didiLogin(String key, IFormView view) {
		// 获取请求参数
		Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
		// 将view加入参数集合，便于取用
		paramMap.put("view", view);
		// Accepts several DiDi control keys, case-insensitively; the main page sends "didi_home",
		// which sets businessType "car", the same value as "didi_car". A key outside these pairs
		// leaves businessType unset.
		if (StringUtils.equalsIgnoreCase("didi_car", key)
				|| StringUtils.equalsIgnoreCase("didi_carlabelap", key)) {
			// 用车录入页面
			paramMap.put("businessType", "car");
		}
		else if (StringUtils.equalsIgnoreCase("didi_list",key)
				|| StringUtils.equalsIgnoreCase("didi_listabelap", key)) {
			// 订单列表
			paramMap.put("businessType", "orderlist");
		}
		else if (StringUtils.equalsIgnoreCase("didi_home", key)
				|| StringUtils.equalsIgnoreCase("didi_homeabelap", key)) {
			// 首页
			paramMap.put("businessType", "car");
		}
		ITripService tripService = TripServiceFactory.getTripService("DiDiTripService");
		tripService.login(paramMap);
	}

	/**
	 * 其他服务商 跳转对应三方小项目页面
	 *
	 * @param key
	 * @param view
	 */
	public static void commonLogin(String key, IFormView view) {
		// Parameters for the trip page: no request bill needed, a non-PC client, the current
		// user's employee number read from bos_user, and the clicked control key.
		Map<String, Object> paraMap = new HashMap<>(3);
		paraMap.put("dotneedreqbill", true);
		paraMap.put("isPC", false);
		//查询工号
		QFilter[] qFilters = {new QFilter("id", "=", RequestContext.get().getCurrUserId())};
		DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name", qFilters);
		paraMap.put("employeeNumber", userObject.get("number"));
		paraMap.put("key", key);
		TripCommonUtil.openTripPage(view, paraMap);
	}

	/**
	 * 判断是否试用组织
	 *
	 * @param view
	 * @param tmpList
	 */
	public static void judgeTrialOrg(IFormView view,Set<String> tmpList) {
		// Per-supplier flag maps (enablehome, enablecar, enabledinner) for the given codes, looked
		// up below by supplier code.
		Map<String, Map<String, Boolean>> map = TripCommonUtil.getTripBusinessServerTrialOrg(Lists.newArrayList(tmpList));
		//拉取订单、申请单同步按钮是否显示
		boolean enableRefreshOrder = Boolean.FALSE;
		boolean enableSyncApplyBill = Boolean.FALSE;
		//是否仅有美团业务
		boolean onlyMeiTuan = Boolean.FALSE;
		boolean otherServer = Boolean.FALSE;
		for (String server : tmpList) {
			Map<String, Boolean> enableMap = map.get(server);
			boolean enableHome = Boolean.FALSE;
			switch (server){
				case ("CHAILVYIHAO"):
				case ("XIECHENG"):
					// CHAILVYIHAO and XIECHENG fall through on purpose: they can turn on the
					// order-refresh button and are then also handled as home-tab suppliers.
					enableRefreshOrder = enableRefreshOrder || enableMap.getOrDefault("enablehome", Boolean.FALSE);
					// 继续按首页标签处理
				case ("TONGCHENG"):
				case ("ALI"):
				case ("QICHENG"):
				case ("MEIYA"):
					enableHome = enableMap.getOrDefault("enablehome", Boolean.FALSE);
					// otherServer, like enableSyncApplyBill below, stays true once any non-Meituan
					// supplier is enabled.
					otherServer = otherServer ? otherServer : enableHome ;
					break;
				case ("GAODE"):
				case ("DIDI"):
					// 用车相关标签页
					enableHome = enableMap.getOrDefault("enablecar", Boolean.FALSE);
					otherServer = otherServer ? otherServer : enableHome ;
					break;
				case ("MEITUAN"):
					// 美团订餐，只有美团
					enableHome = enableMap.getOrDefault("enabledinner", Boolean.FALSE);
					// The Meituan cases set onlyMeiTuan directly instead of accumulating, so the
					// value comes from whichever Meituan entry the loop visits last.
					onlyMeiTuan = enableHome;
					break;
				case ("MEITUAN_NEW"):
					// 新美团订餐，只有美团
					enableHome = enableMap.getOrDefault("enabledinner", Boolean.FALSE);
					onlyMeiTuan = enableHome;
					break;
				default:
					break;
			}
			// Example: if only GAODE has enablecar true, its button shows, enableSyncApplyBill
			// becomes true and the "er_trip" area stays visible.
			enableSyncApplyBill = enableSyncApplyBill ? enableSyncApplyBill : enableHome;
			//不可用的服务商按钮隐藏
			view.setVisible(enableHome, SERVER_AND_CONTROLKEY_MAP.get(server));
		}
		//仅有美团业务时隐藏申请单同步
		if (onlyMeiTuan && !otherServer) {
			view.setVisible(otherServer, "pushapplybill");
		}
		// The refresh button is shown only when CHAILVYIHAO or XIECHENG has enablehome true.
		view.setVisible(enableRefreshOrder, "refreshorderbill");

		// The whole area is hidden when no supplier ended up enabled.
		view.setVisible(enableSyncApplyBill, "er_trip");
	}

	/**
	 * Copies request bills into the named entry; with prefix "x", the fields written are xbillno,
	 * xdate (bizdate as yyyy-MM-dd) and xreason (description).
	 */
	public static void setBillDatas(DynamicObjectCollection datas, IDataModel model, String prefix,
			String entryName) {
		if (CollectionUtils.isEmpty(datas)) {
			// With empty input it returns before clearing, so existing rows stay.
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		DynamicObjectCollection entryEntity = model.getDataEntity().getDynamicObjectCollection(entryName);
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			// Clearing first makes the entry hold exactly the rows from datas instead of appending
			// to earlier ones.
			entryEntity.clear();
		}
		for (DynamicObject reqBill : datas) {
			DynamicObject dynamicObject = entryEntity.addNew();
			dynamicObject.set(prefix + "billno", reqBill.getString("billno"));
			dynamicObject.set(prefix + "date", format.format(reqBill.getDate("bizdate")));
			dynamicObject.set(prefix + "reason", reqBill.getString("description"));
		}
	}
}
