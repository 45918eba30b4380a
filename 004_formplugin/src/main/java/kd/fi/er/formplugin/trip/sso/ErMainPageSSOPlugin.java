/*
 * Controls the mobile trip main page: after data binding it decides whether the "er_trip" area
 * shows at all and, if it does, lets TripSSOUtils.judgeTrialOrg set each supplier button's
 * visibility. registerListener subscribes to clicks on every supplier control key in
 * TripSSOUtils.SERVER_AND_CONTROLKEY_MAP plus the two sync buttons. click first checks the trip
 * functional-group license, then either opens a floating sync form or maps the clicked control
 * back to its supplier and starts that supplier's login.
 */
package kd.fi.er.formplugin.trip.sso;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;

public class ErMainPageSSOPlugin extends AbstractMobFormPlugin {
	/**
	 * Functional-group code passed to LicenseServiceHelper.checkPerformGroup in both license-gated
	 * branches of click.
	 */
	public static final String TRIP_GROUP = "ESC_TRAIS";

	private final Log logger = LogFactory.getLog(ErMainPageSSOPlugin.class);

	@Override
	public void afterBindData(EventObject e) {

		IFormView view = getView();

		Map<String, String> tmpMap = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP;

		Set<String> tmpList = tmpMap.keySet();

		// Matches records whose number is one of the supplier codes (the map's keys) and whose
		// enable flag is "1"; reqBtnIsVisible decides from these whether the trip area is shown.
		QFilter[] qFilters = {new QFilter("number", "in", tmpList),
				new QFilter("enable", "=", "1")};

		Boolean isVisible = TripCommonUtil.reqBtnIsVisible(qFilters);
		// Returning early skips judgeTrialOrg, so the individual buttons are not evaluated when
		// the whole area is hidden.
		if (!isVisible) {
			view.setVisible(Boolean.FALSE, "er_trip");
			return;
		}
		TripSSOUtils.judgeTrialOrg(view, tmpList);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 打开三方页面服务商是否可用的所有按钮
		String[] keys = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.values().toArray(new String[0]);
		// The map's values are the supplier control keys; the two sync buttons are added to this
		// set so one addClickListeners call covers all of them.
		Set<String> keySet = Arrays.stream(keys).collect(Collectors.toSet());
		// 申请单同步，拉取订单同步
		keySet.add("pushapplybill");
		keySet.add("refreshorderbill");
		addClickListeners(keySet.toArray(new String[0]));
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		IFormView view = getView();
		List<String> applyOrPullBtn = Arrays.asList("pushapplybill", "refreshorderbill");
		// The sync buttons are tested before the supplier keys; neither "pushapplybill" nor
		// "refreshorderbill" is a value in the supplier map.
		if (applyOrPullBtn.contains(key)) {
			// 校验功能组许可
			LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(TRIP_GROUP);
			// Without a license, the form described by the JSON from the license check is shown
			// and nothing else happens.
			if(!checkResult.getHasLicense()){
				String parameter = checkResult.getCancelFormShowParameter();
				view.showForm(FormShowParameter.fromJsonString(parameter));
				return;
			}
			if ("refreshorderbill".equals(key)) {
				//拉取订单同步
				FormShowParameter showParameter = new MobileFormShowParameter();
				//设置要打开的页面
				showParameter.setFormId("er_trip_pull_order");
				//设置打开方式为弹窗
				showParameter.getOpenStyle().setShowType(ShowType.Floating);
				view.showForm(showParameter);
			} else if ("pushapplybill".equals(key)) {
				//申请单同步
				FormShowParameter showParameter = new MobileFormShowParameter();
				//设置要打开的页面
				showParameter.setFormId("er_trip_sync_applybill");
				//设置打开方式为弹窗
				showParameter.getOpenStyle().setShowType(ShowType.Floating);
				view.showForm(showParameter);
			}
		} else if (TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.containsValue(key)){
			// 校验功能组许可
			LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(TRIP_GROUP);
			// The same license gate as the sync buttons, repeated for every supplier login.
			if(!checkResult.getHasLicense()){
				String parameter = checkResult.getCancelFormShowParameter();
				view.showForm(FormShowParameter.fromJsonString(parameter));
				return;
			}
			// 根据控件标识反查服务商
			String server = TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey))
					.getOrDefault(key, "");
			// Cases are literal supplier names; a code that matches none of them does nothing.
			switch (server) {
				case ("DIDI"):
					TripSSOUtils.didiLogin(key, view);
					break;
				case ("MEITUAN"):
					// Meituan dinner opens through a generic URL helper with an empty
					// extra-parameter map instead of a login call.
					TripCommonUtil.openURL(server, "dinnner", new HashMap<>(), view);
					break;
				case ("GAODE"):
					TripCommonUtil.openFieldMappingLogin(view, key, server);
					break;
				case ("CHAILVYIHAO"):
				case ("XIECHENG"):
				case ("TONGCHENG"):
				case ("ALI"):
				case ("QICHENG"):
				case ("MEIYA"):
				case ("MEITUAN_NEW"):
					TripSSOUtils.commonLogin(key, view);
					break;
				default:
					break;
			}
		}
	}

}
