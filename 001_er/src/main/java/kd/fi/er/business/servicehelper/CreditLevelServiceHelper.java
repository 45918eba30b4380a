/*
 * Looks up an employee's credit archive through the remote task service, turns the JSON it returns
 * into a task_creditfiles record, and then either formats the record's level name and score as
 * text or opens it in a form. Each public lookup puts the given user id into a one-entry map under
 * USER_ID and passes it to getCreditInfoByTask. Remote-call or parsing failures are logged and
 * become null there. Callers therefore see an empty string or a "not found" message rather than an
 * exception. showCreditInfoForm does no lookup and only opens the credit-control form for a user
 * id.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

public class CreditLevelServiceHelper {
	/**
	 * Private so the helper is used only through its static methods.
	 */
	private CreditLevelServiceHelper() {
	}

	/**
	 * Key of the single entry in the parameter map sent to the task service by every lookup in
	 * this class.
	 */
	private static final String USER_ID = "userid";

	private static Log logger = LogFactory.getLog(CreditLevelServiceHelper.class);

	/**
	 * Returns an empty string when no archive comes back; otherwise the text built by
	 * getCreditLevelByParam.
	 */
	@Deprecated
	/**
	 * @description 员工信用档案查询
	 * @param appilerStr 具体某个人号码字符串
	 * @return String
	 */
	public static String getCreditLevelByTask(final Object appilerStr) {
		Map<String, Object> param = new HashMap<>();
		param.put(USER_ID, appilerStr);
		return getCreditLevelByParam(param);
	}

	@SdkDeprecated
	/**
	 * @description 员工信用档案查询
	 * @param userId 员工人员号码
	 * @param view   面单据上下文
	 * @return String
	 */
	public static String getCreditLevelByUserAndView(final Object userId, IFormView view) {
		Map<String, Object> param = new HashMap<>();
		param.put(USER_ID, userId);
		return getCreditLevelByParam(param);
	}

	/**
	 * Starts from an empty string and keeps it when the lookup yields null, so a missing archive
	 * and a failed call look the same to callers.
	 */
	private static String getCreditLevelByParam(Map<String, Object> param) {
		String creditLeveInfo = "";
		DynamicObject userArchive = getCreditInfoByTask(param);

		if (userArchive != null) {
			// Reads the name of the referenced credit level through the nested property path.
			String curLevName = userArchive.getString("creditlevel.name");

			// Scale 1 with ROUND_HALF_DOWN, so 87.25 becomes 87.2 and 87.26 becomes 87.3.
			BigDecimal curLevScoreBG = userArchive.getBigDecimal("creditvalue").setScale(1, BigDecimal.ROUND_HALF_DOWN);

			// Fills the localized template with the level name and the rounded score, e.g. level
			// "A" and 87.26 give "A 分数：87.3".
			creditLeveInfo = String.format(ResManager.loadKDString("%1$s 分数：%2$s", "CreditLevelServiceHelper_3",
					"fi-er-business", new Object[0]), curLevName, curLevScoreBG);
		}

		return creditLeveInfo;
	}

	/**
	 * @description 员工信用档案查询
	 * @param param 具体某个人号码对应的param对象
	 * @return DynamicObject 单条对象dy
	 */
	private static DynamicObject getCreditInfoByTask(final Map<String, Object> param) {
		// Declared outside the try so the catch block can log the raw response that failed to
		// parse.
		String msg = "";
		DynamicObject creditInfo = null;
		try {
			long startTime = System.currentTimeMillis();
			CreditLevelServiceHelper.logger.info("getCreditInfoByUserId - start");
			// Calls ITaskService.getCreditInfoByUserId in the ssc task app with the map as its
			// only argument and casts the reply to String.
			msg = (String) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "getCreditInfoByUserId",
					new Object[] { param });
			logger.info("getCreditInfoByUserId - end,cost {}ms", System.currentTimeMillis() - startTime);
			// If the reply is not a JSON object, the cast or the map lookup throws, and the catch
			// below returns null.
			Map<String, Object> creditMap = (Map) JSONObject.parse(msg);
			String credit = String.valueOf(creditMap.get("creditinfo"));
			if (StringUtils.isEmpty(credit)) {
				return creditInfo;
			}

			// Deserializes the credit text against the task_creditfiles metadata; only the first
			// resulting object is used.
			MainEntityType type = EntityMetadataCache.getDataEntityType("task_creditfiles");
			Object[] userArchives = DynamicObjectSerializeUtil.deserialize(credit, type);
			if (userArchives != null && userArchives.length != 0) {
				creditInfo = (DynamicObject) userArchives[0];

				return creditInfo;
			}

			return creditInfo;
		} catch (Exception e) {
			// Logs the raw reply with the exception and returns null, which callers treat as "no
			// archive".
			CreditLevelServiceHelper.logger.error("getCreditLevelByTask_msg:" + msg, e);
			return creditInfo;
		}
	}

	/**
	 * An empty userId, or a lookup that yields no primary key, shows the same "not found" message;
	 * otherwise the archive opens read-only in a modal window.
	 */
	@SdkDeprecated
	/**
	 * @description 员工信用档案表单展示
	 * @param view   面单据上下文
	 * @param userId 员工人员号码
	 */
	public static void showCreditFilesForm(IFormView view, String userId) {
		if (kd.bos.util.StringUtils.isEmpty(userId)) {
			view.showMessage(String.format(ResManager.loadKDString("未查询到编号%s的信用档案。",
					"CreditLevelServiceHelper_1", "fi-er-business", new Object[0]), userId));
		} else {
			// Resolves the archive's primary key through the same remote lookup used for the
			// credit level text.
			Object id = getCreditFilesID(userId, view);
			if (id != null && !StringUtils.isEmpty(id.toString())) {
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId("task_creditfiles");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCaption(ResManager.loadKDString("信用档案", "CreditLevelServiceHelper_2", "fi-er-business",
						new Object[0]));
				parameter.setStatus(OperationStatus.VIEW);
				parameter.setPkId(id);
				// Opens the form with rights granted, so the viewer's own permission on
				// task_creditfiles is not checked.
				parameter.setHasRight(true);
				Map<String, Object> map = new HashMap<>();
				// Custom parameters tell the opened form it came from the task list and which page
				// opened it.
				map.put("fromwhere", "tasklist");
				String pageid = view.getPageId();
				map.put("pageid", pageid);
				parameter.setCustomParams(map);
				view.showForm(parameter);
			} else {
				view.showMessage(String.format(ResManager.loadKDString("未查询到编号%s的信用档案。",
						"CreditLevelServiceHelper_1", "fi-er-business", new Object[0]), userId));
			}
		}
	}

	@Deprecated
	/**
	 * @description 员工信用档案ID查询
	 * @param userId 员工人员号码
	 * @return Object 信用档案主键
	 */
	public static Object getCreditFilesID(Object userId) {
		Map<String, Object> param = new HashMap<>();
		param.put(USER_ID, userId);
		return getCreditFilesID(param);
	}

	/**
	 * @description 员工信用档案ID查询
	 * @param userId 员工人员ID
	 * @param view   面单据上下文
	 */
	public static Object getCreditFilesID(Object userId, IFormView view) {
		Map<String, Object> param = new HashMap<>();
		param.put(USER_ID, userId);
		return getCreditFilesID(param);
	}

	/**
	 * Returns the archive's primary key, or null when the lookup failed or found nothing.
	 */
	private static Object getCreditFilesID(Map<String, Object> param) {
		DynamicObject creditInfo = getCreditInfoByTask(param);
		return creditInfo == null ? null : creditInfo.getPkValue();
	}

	/**
	 * @description 员工信用档控制表单
	 */
	public static void showCreditInfoForm(IFormView view, long userid, String targetContainerNum) {
		// Embeds task_creditfilecontrol read-only in the container named by targetContainerNum and
		// passes userid as a custom parameter for that form to use.
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("task_creditfilecontrol");
		parameter.getOpenStyle().setTargetKey(targetContainerNum);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setHasRight(true);
		Map<String, Object> map = new HashMap<>();
		map.put("userid", userid);
		parameter.setCustomParams(map);
		view.showForm(parameter);
	}
}
