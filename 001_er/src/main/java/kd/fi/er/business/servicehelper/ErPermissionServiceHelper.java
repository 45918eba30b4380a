/*
 * Finds the organizations or companies on which the current user holds a permission item for an
 * app and entity. getOrgResultWithPerm resolves the app id and current user, asks the permission
 * service and logs the answer. The public methods then differ in how they handle a user with
 * all-organization permission. getOrgListWithPerm expands it to every enabled bos_org id, and
 * getCompanyListWithPerm to every org passing the pattern-type filter. getCompanyListByPerm
 * returns an empty list in that case. setOrgFilterByPerm adds no filter then. The query-permission
 * variants pass a fixed permission item id.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ErPermissionServiceHelper {
	/**
	 * Logs under ReimburseControlUtils' category, so these entries appear with that class's
	 * output.
	 */
	private static final Log logger = LogFactory.getLog(ReimburseControlUtils.class);
	/**
	 * Class name passed as the source tag of the dataset query.
	 */
	private static final String ALGO = ErPermissionServiceHelper.class.getName();

	@SdkDeprecated
	/**
	 * @description 获取当前用户具有查看权限的组织列表
	 * @param appNum 应用编号
	 * @param entityId 实体编号
	 * @return List<Long>
	 */
	public static List<Long> getOrgListWithQueryPerm(final String appNum, final String entityId) {
		// Fixed permission item id, also used by getCompanyListWithQueryPerm and as the default in
		// setOrgFilterByPerm.
		final String permItemId = "47150e89000000ac";
		return getOrgListWithPerm(appNum, entityId, permItemId);
	}

	@SdkDeprecated
	/**
	 * @description 获取当前用户具有指定权限的组织列表
	 * @param appNum 应用编号
	 * @param entityId 实体编号
	 * @param permItemId 权限项ID
	 * @return List<Long>
	 */
	public static List<Long> getOrgListWithPerm(final String appNum, final String entityId, final String permItemId) {
		final HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityId, permItemId);
		// With all-org permission, returns the id of every bos_org row whose enable is "1"; the
		// try-with-resources closes the DataSet.
		if (orgsResult.hasAllOrgPerm()) {
			final QFilter filter = new QFilter("enable", "=", "1");
			List<Long> result = new ArrayList<>();
			try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bos_org", "id", new QFilter[] { filter }, null)) {
				for (Row row : ds) {
					result.add(row.getLong("id"));
				}
			}
			return result;
		} else {
			return orgsResult.getHasPermOrgs();
		}
	}

	@Deprecated
	/**
	 * @description 获取当前用户具有查询权限的公司
	 * @param appNum 应用编号
	 * @param entityId 实体编号
	 * @return List<Long>
	 */
	public static List<Long> getCompanyListWithQueryPerm(final String appNum, final String entityId) {
		final String permItemId = "47150e89000000ac";
		return getCompanyListWithPerm(appNum, entityId, permItemId);
	}

	@Deprecated
	/**
	 * @description 获取当前用户具有自定义权限的公司
	 * @param appNum 应用编号
	 * @param entityId 实体编号
	 * @param permItemId 权限项ID
	 * @return List<Long>
	 */
	public static List<Long> getCompanyListWithPerm(final String appNum, final String entityId,
			final String permItemId) {
		// Stays null when the user has all-org permission, so only the pattern-type filter narrows
		// the query.
		QFilter orgFilter = null;
		List<Long> companyIds = Lists.newArrayList();
		final HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityId, permItemId);
		final boolean isHasAllOrgPerm = orgsResult.hasAllOrgPerm();
		if (!isHasAllOrgPerm) {
			final List<Long> orgsList = orgsResult.getHasPermOrgs();
			// A restricted user with no orgs returns an empty list before any query runs.
			if (orgsList.isEmpty()) {
				ErPermissionServiceHelper.logger.warn("当前用户对" + entityId + "有查询权限的公司为空");
				return companyIds;
			}
			orgFilter = new QFilter("id", "in", orgsList);
		}
		final DynamicObject[] companyDOs = QueryServiceHelper.query("bos_org", "id",
				new QFilter[] { getCompanyFilter(), orgFilter }).toArray(new DynamicObject[0]);
		if (companyDOs.length <= 0) {
			ErPermissionServiceHelper.logger.warn("当前用户对" + entityId + "有查询权限的公司为空");
			return companyIds;
		}
		// Keeps only the ids; the full rows are serialized to the log below.
		companyIds = Arrays.stream(companyDOs).map(company -> company.getLong("id")).collect(Collectors.toList());
		ErPermissionServiceHelper.logger
				.info("当前用户对" + entityId + "有查询权限的公司为:" + SerializationUtils.toJsonString(companyDOs));
		return companyIds;
	}

	@Deprecated
	/**
	 * @description 获取当前用户具有自定义权限的公司
	 * @param appNum 应用编号
	 * @param entityId 实体编号
	 * @param permItemId 权限项ID
	 * @return List<Long>
	 */
	public static List<Long> getCompanyListByPerm(final String appNum, final String entityId,
			final String permItemId) {
		// Returns the permitted orgs only for restricted users. Unlike getOrgListWithPerm, an
		// all-org user gets an empty list rather than every org.
		final HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityId, permItemId);
		final boolean isHasAllOrgPerm = orgsResult.hasAllOrgPerm();
		if (!isHasAllOrgPerm) {
			return orgsResult.getHasPermOrgs();
		}
		return new ArrayList<>(0);
	}

	@SdkDeprecated
	/**
	 * @description 根据orgFilterField字段过滤有权限对应的组织
	 * @param qFilters 过滤条件
	 * @param orgFilterField 过滤字段（一般是公司字段）
	 * @param appNum 应用编号
	 * @param entityNum 业务实体编码
	 * @param permItemId 权限项ID
	 */
	public static void setOrgFilterByPerm(final List<QFilter> qFilters, String orgFilterField, String appNum,
			final String entityNum, String permItemId) {
		// A null list is a no-op. Null or empty arguments fall back to the fixed permission item,
		// app "em" and field "company".
		if (qFilters == null) {
			return;
		}
		if (permItemId == null) {
			permItemId = "47150e89000000ac";
		}
		if (appNum == null || appNum.isEmpty()) {
			appNum = "em";
		}
		if (orgFilterField == null || orgFilterField.isEmpty()) {
			orgFilterField = "company";
		}
		final HasPermOrgResult orgsResult = getOrgResultWithPerm(appNum, entityNum, permItemId);
		final boolean isHasAllOrgPerm = orgsResult.hasAllOrgPerm();
		if (!isHasAllOrgPerm) {
			List<Long> orgsList = orgsResult.getHasPermOrgs();
			// Added only for restricted users, so an unrestricted query keeps its original
			// filters.
			qFilters.add(new QFilter(orgFilterField, "in", orgsList.toArray(new Long[0])));
		}
	}

	private static HasPermOrgResult getOrgResultWithPerm(String appNum, final String entityId, String permItemId) {
		// Turns the app number into its app id before the permission call.
		final String appId = AppMetadataCache.getAppInfo(appNum).getAppId();
		final Long userId = CommonServiceHelper.getCurrentUserID();
		HasPermOrgResult orgsResult = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
		ErPermissionServiceHelper.logger
				.info(String.format("当前用户:%s,对应用:%s,实体:%s,权限项id:%s,是否具有全部组织权限:%s,具有权限的组织为:%s", userId, appNum, entityId,
						permItemId, orgsResult.hasAllOrgPerm(), SerializationUtils.toJsonString(
								orgsResult.getHasPermOrgs())));
		return orgsResult;
	}

	private static QFilter getCompanyFilter() {
		// Keeps bos_org rows whose orgpattern.patterntype is "1" or "2"; getCompanyListWithPerm
		// treats these as companies.
		return new QFilter("orgpattern.patterntype", "in", new String[] { "1", "2" });
	}

}
