/*
 * Assigns enterprise travel sub-account names to users. For each configured sub-account, it
 * collects the users of the linked organization and its subordinates, plus the users of
 * organizations that collaborate into it. It keeps only users whose er_corpusersubaccount record
 * is not manually modified and writes the sub-account name into T_SEC_USER_E. generateCorpAccount
 * drives the flow: it first calls innerusere so every T_SEC_USER row has an extension row, then
 * uses getPerson, getFromOrgs and getOrgRelationId to fill ChooseEntry holders. Each sub-account
 * is written in its own transaction, and the returned message counts distinct users updated
 * against users that failed.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * description: 差旅云企业子账户工具类
 *
 */
public class CorpAccountSettingUtils {

	private static Log logger = LogFactory.getLog(CorpAccountSettingUtils.class);

	/**
	 * Returns a localized summary whose first number is the count of distinct users whose
	 * sub-account name was written and whose second is the distinct users collected minus that
	 * count. For example, entries A with users 1 and 2 and B with user 3, where B's update throws,
	 * give 2 succeeded and 1 failed. Selected rows of subAccountEntry whose sub-account succeeded
	 * get the generation time stamped on them.
	 */
	public static String generateCorpAccount(List<DynamicObject> subAccountList, List<Integer> selectRows,
			DynamicObjectCollection subAccountEntry, Boolean isTask) {
		Set<Long> userIds = new HashSet<>();
		Set<Long> updateUserIds = new HashSet<>();
		int sucessCount = 0;
		StringBuilder operationInfos = new StringBuilder();
		SimpleDateFormat longformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// With no rows selected there is nothing to stamp, so it returns zero and zero before
		// running any query.
		if (selectRows.size() == 0) {
			return String.format(ResManager.loadKDString("总共批量成功生成%1$s条，生成失败%2$s条。",
					"CorpAccountSettingEdit_1", "fi-er-formplugin", new Object[0]), sucessCount, 0);
		}
		List<ChooseEntry>  accountUserids = new ArrayList<>(subAccountList.size());
		for (DynamicObject d : subAccountList) {
			ChooseEntry entry = new ChooseEntry();
			entry.setSubName(d.getString("subaccountname"));
			entry.setOrgId(d.getLong("accountrelorg.id"));
			accountUserids.add(entry);
		}
		// 企业云用户和初始化用户信息行数不一致，同步两张基础资料中不存在的数据
		innerusere();
		List<Long> adminOrgUsersnull = Lists.newArrayList();
		// Look-back window in days for the task run; with the default 0 the task only picks
		// records whose sub-account name is blank.
		int value = TripSyncConfigUtil.getIntValue("Access_range_subaccount", 0);
		Date date = new Date();
		if (isTask) {
			// For the task, candidates are records with a blank sub-account name or, when the
			// window is positive, records modified within it; a value of 7 also picks records
			// modified in the last seven days.
			QFilter qFilter = new QFilter("subaccountname", "=", ' ');
            if (value > 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.DAY_OF_MONTH, -value);
				Date time = cal.getTime();
				qFilter.or(new QFilter("modifytime", ">=", time));
			}
			DataSet ds = QueryServiceHelper.queryDataSet(
					"kd.fi.er.business.utils.CorpAccountSettingUtils.generateCorpAccount", "er_corpusersubaccount", "id",
					new QFilter[]{qFilter}, null);
			try {
				Iterator<Row> rowIterator = ds.iterator();
				while (rowIterator.hasNext()) {
					Row data = rowIterator.next();
					Long userId = data.getLong("id");
					adminOrgUsersnull.add(userId);
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
			// A task run with no candidates returns the zero summary without touching any
			// sub-account.
			if (adminOrgUsersnull.isEmpty())  {
				return String.format(ResManager.loadKDString("总共批量成功生成%1$s条，生成失败%2$s条。",
						"CorpAccountSettingEdit_1", "fi-er-formplugin", new Object[0]), sucessCount, 0);
			}
		}
		accountUserids.forEach(entry -> {
			List<Long> orgsList = Collections.singletonList(entry.getOrgId());
			// Collects users of the organization and all its subordinates, plus users placed
			// directly in organizations that collaborate into it under relation types "01" to
			// "01".
			List<Long> adminOrgUsers = getPerson(orgsList, false, true);
			List<Long> fromOrgs = getFromOrgs("01", orgsList, "01");
			if (Utils.isListNotEmpty(fromOrgs)){
				List<Long> fromOrgUsers = getPerson(fromOrgs, false, false);
				adminOrgUsers.addAll(fromOrgUsers);
			}
			// The task keeps only users that are also candidates, so users assigned earlier and
			// outside the window are not rewritten.
			if (isTask) {
				List<Long> adminOrgUserList = Lists.newArrayList();
				for (Long id : adminOrgUsersnull) {
					if (adminOrgUsers.contains(id)) {
						adminOrgUserList.add(id);
					}
				}
				adminOrgUsers = adminOrgUserList;
			}
            // Users whose record is flagged as manually modified are dropped, and the resulting
            // ids replace this entry's list. An entry whose users all drop out is skipped below.
            QFilter qfilter = new QFilter("id", "in", adminOrgUsers).and("manualmodify", "=", '0');
			DataSet rows = QueryServiceHelper.queryDataSet("kd.fi.er.business.utils.CorpAccountSettingUtils.generateCorpAccount1", "er_corpusersubaccount",
					"id", new QFilter[] { qfilter }, null);
			try {
				Iterator<Row> iterator = rows.iterator();
				adminOrgUsers.clear();
				while (iterator.hasNext()) {
					Row data = iterator.next();
					Long userId = data.getLong("id");
					adminOrgUsers.add(userId);
				}
			} finally {
				if (rows != null) {
					rows.close();
				}
			}
			entry.setUserIds(adminOrgUsers);
		});

		logger.info("人员关联子账户map" + JSONObject.toJSONString(accountUserids));
		if (!accountUserids.isEmpty()) {
			Set<String> subAccountNameSet = new HashSet<>(16);
			Boolean barSavesubaccount = (Boolean) ActionLocalCache.get().getDefaultIfNull(
					"bar_savesubaccount", false);
			// Modify times in T_SEC_USER are bumped only for a task run without a window, or when
			// the action cache flag bar_savesubaccount is set.
			boolean needUpdatedTime = (isTask && (value == 0)) || barSavesubaccount;
			for (ChooseEntry entry : accountUserids) {
				if (Utils.isListNotEmpty(entry.getUserIds())) {
					List<Long> accountRelOrgids = Collections.singletonList(entry.getOrgId());
					// Each sub-account has its own transaction, so a failure rolls back only that
					// entry's updates and the loop goes on with the next entry.
					try (TXHandle h = TX.required()) {
						try {
							// Ids are inlined into the IN list as quoted strings, while the
							// sub-account name is passed as a bound parameter.
							String[] idsArray = toStringArray(entry.getUserIds().toArray());
							if (idsArray.length >= 1) {
								String updateSql = "UPDATE T_SEC_USER_E SET FSUBACCOUNTNAME = ? WHERE FID IN ('"
										+ String.join("','", idsArray) + "')";
								boolean execute = DB.execute(DBRoute.base, updateSql, new Object[] { entry.getSubName() });
								// The modify-time update runs only when DB.execute reports true
								// for the name update.
								if (needUpdatedTime && execute) {
									updateSql = "UPDATE T_SEC_USER SET FMODIFYTIME = ? WHERE FID IN ('"
											+ String.join("','", idsArray) + "')";
									DB.execute(DBRoute.base, updateSql, new Object[] { date });
								}
								// Counts these users as succeeded and records the name, so
								// matching form rows are stamped later.
								updateUserIds.addAll(entry.getUserIds());
								subAccountNameSet.add(entry.getSubName());
								if (Utils.isListNotEmpty(accountRelOrgids)) {
									operationInfos.append(
											operationInfo("sucess", entry.getSubName(), accountRelOrgids, entry.getUserIds().size()));
								}
							}
						} catch (Exception e) {
							h.markRollback();
							logger.error("子账户生成异常：" , e);
							if (Utils.isListNotEmpty(accountRelOrgids)) {
								operationInfos.append(
										operationInfo("fail", entry.getSubName(), accountRelOrgids, entry.getUserIds().size()));
							}
						}
					}
					// Every attempted user is added here whether it succeeded or not; the failure
					// count is this set minus the succeeded set.
					userIds.addAll(entry.getUserIds());
				}
			}
			// 循环修改单据
			for (int index : selectRows) {
				DynamicObject dynamicObject = subAccountEntry.get(index);
				// Rows are matched by sub-account name, so all selected rows sharing a succeeded
				// name get the same timestamp.
				if (subAccountNameSet.contains(dynamicObject.getString("subaccountname"))) {
					dynamicObject.set("generatetimestr", longformat.format(date));
					dynamicObject.set("generatetime", date);
				}
			}
		}
		// Sets deduplicate users that belong to more than one sub-account, so each user is counted
		// once.
		sucessCount = updateUserIds.size();
		return String.format(ResManager.loadKDString("总共批量成功生成%1$s条，生成失败%2$s条。",
				"CorpAccountSettingEdit_1", "fi-er-formplugin", new Object[0]), sucessCount,
				userIds.size() - sucessCount);
	}

	/**
	 * Inserts an extension row with audit status 'A' for each T_SEC_USER id missing from
	 * T_SEC_USER_E, so the later name update has a row to change for that user. Nothing is
	 * inserted when no ids are missing.
	 */
	public static void innerusere() {
		// 企业云用户和初始化用户信息行数不一致，同步两张基础资料中不存在的数据
		List<Object[]> idList = DB.query(DBRoute.base,"select fid from t_sec_user where fid not in (select fid from t_sec_user_e)",new ResultSetHandler<List<Object[]>>() {
			@Override
			public List<Object[]> handle(ResultSet rs) throws Exception {
				List<Object[]> list = new ArrayList<>(2);
				while(rs.next()) {
					list.add(new Object[]{rs.getLong("fid")});
				}
				return list;
			}
		});
		if (idList != null && !idList.isEmpty()) {
			String insertSql = "insert into t_sec_user_e (fid, fauditstatus) values (?, 'A')";
			DB.executeBatch(DBRoute.basedata, insertSql, idList);
		}
	}

	/**
	 * Working holder pairing a sub-account name and its related organization with the user ids
	 * resolved for it; the user list is replaced during resolution.
	 */
	private static class ChooseEntry {

	    private String subName;

	    private Long orgId;

	    private List<Long> userIds;

		public String getSubName() {
			return subName;
		}

		public void setSubName(String subName) {
			this.subName = subName;
		}

		public Long getOrgId() {
			return orgId;
		}

		public void setOrgId(Long orgId) {
			this.orgId = orgId;
		}

		public List<Long> getUserIds() {
			return userIds;
		}

		public void setUserIds(List<Long> userIds) {
			this.userIds = userIds;
		}
	}


	/**
	 * Builds a localized line naming the sub-account, its organizations, the result and the user
	 * count, or returns an empty string when the list is empty or no organization is found. Names
	 * are prepended each time, so organizations X then Y give "Y，X，".
	 */
	private static String operationInfo(String opResult, String subAccountName, List<Long> orglist, int userCount) {
		String operationInfo = "";
		if (Utils.isListNotEmpty(orglist)){
			QFilter idFilter = new QFilter("id", "in", orglist);
			QFilter[] filters = { idFilter };
			DynamicObjectCollection orgList = QueryServiceHelper.query("bos_org", "id,name", filters);
			if (orgList == null || orgList.size() == 0){
				return operationInfo;
			}
			String orgnames = "";
			for (DynamicObject orgObj : orgList) {
				String orgname = orgObj.getString("name");
				if (StringUtils.isEmpty(orgname)){
					continue;
				}
				orgnames = orgname + "，" + orgnames;
			}
			String result = opResult.equals("fail") ? ResManager.loadKDString("失败",
					"CorpAccountSettingEdit_5", "fi-er-formplugin", new Object[0]) : ResManager.loadKDString("成功",
							"CorpAccountSettingEdit_6", "fi-er-formplugin", new Object[0]);
			operationInfo = String.format(
					ResManager.loadKDString("%1$s：%2$s生成%3$s（%4$s条）。\n", "CorpAccountSettingEdit_7", "fi-er-formplugin",
							new Object[0]),
					subAccountName, orgnames, result, userCount);
		}
		return operationInfo;
	}

	/**
	 * 将Object[]转换为String[]
	 *
	 * @param longArray
	 *            需要转换的Object数组
	 * @return 转换后的String数组，如果异常则空值为null
	 */
	private static String[] toStringArray(Object[] longArray) {
		// Null or empty input yields an empty array, which the caller treats as nothing to update.
		if (longArray == null || longArray.length < 1) {
			return new String[0];
		}
		String[] stringArray = new String[longArray.length];
		for (int i = 0; i < stringArray.length; i++) {
			try {
				stringArray[i] = String.valueOf(longArray[i]);
			} catch (NumberFormatException e) {
				stringArray[i] = null;
			}
		}
		return stringArray;
	}

	/**
	 * 获取指定部门下的人员
	 * @param orgIds
	 * @param isIncludeDisable
	 * @return
	 */
	private static List<Long> getPerson(List<Long> orgIds, boolean isIncludeDisable, boolean isIncludeSubOrg) {
		// 排除兼职信息
		QFilter filter = new QFilter("entryentity.ispartjob", "=", false);
		if (isIncludeDisable == false) {
			QFilter enableFilter = new QFilter("enable", "=", true);
			filter = filter.and(enableFilter);
		}
		// With an empty organization list no department filter is added, so every enabled user
		// whose entry is not part-time matches.
		if (Utils.isListNotEmpty(orgIds)) {
			QFilter orgFilter = null;
			// Subordinate expansion goes through OrgUnitServiceHelper.getAllSubordinateOrgs with
			// the given ids included; otherwise only users placed directly in the listed
			// departments match.
			if (isIncludeSubOrg) {
				orgFilter = new QFilter("entryentity.dpt", "in",
						OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, true));
			} else {
				orgFilter = new QFilter("entryentity.dpt", "in", orgIds);
			}
			filter = filter.and(orgFilter);
		}
		return getPerson(filter);
	}

	/**
	 * 获取人员
	 * @param filter
	 * @return
	 */
	private static List<Long> getPerson(QFilter filter) {
		QFilter[] filters = { filter };
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", "id,usertypes.fbasedataid", filters);
		if (Utils.isListEmpty(userCol)) {
			return new ArrayList<>(0);
		}
		// A user can come back in several rows, one per user type, so a set keeps each id once;
		// only rows whose user type id equals 1 are kept.
		Set<Long> userIds = new HashSet<>(userCol.size());
		for (DynamicObject userObj : userCol) {
			if (1 == userObj.getLong("usertypes.fbasedataid")) {
				userIds.add(userObj.getLong("id"));
			}
		}
		return new ArrayList<>(userIds);
	}

	/**
	 * 获取协作关系的转出组织
	 * @param toOrgType
	 * @param toOrgIds
	 * @param fromOrgType
	 * @return
	 */
	private static List<Long> getFromOrgs(String toOrgType, List<Long> toOrgIds, String fromOrgType) {
		// An empty type or an empty organization list is rejected with a KDBizException rather
		// than yielding an empty list.
		if (StringUtils.isEmpty(toOrgType) || toOrgIds.size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("未指定协作组织类型或受托组织，参数异常。", "CorpAccountSettingEdit_9", "fi-er-formplugin", new Object[0]));
		}
		// 获取协作关系的id
		long relationOrgId = getOrgRelationId(fromOrgType, toOrgType);
		// A relation id of 0 means no matching relation type exists, so there are no source
		// organizations.
		if (relationOrgId == 0) {
			return new ArrayList<>(0);
		}
		return getFromOrgs(relationOrgId, toOrgIds);
	}

	/**
	 * 获取协作关系的转出组织
	 * @param relationOrgId
	 * @param toOrgIds
	 * @return
	 */
	private static List<Long> getFromOrgs(long relationOrgId, List<Long> toOrgIds) {
		List<Long> fromOrgs = new ArrayList<>();
		String selectProperties = "id,fromorg";
		QFilter relationTypeFilter = new QFilter("typerelation", "=", relationOrgId);
		QFilter toOrgIdFilter = new QFilter("toorg", "in", toOrgIds);
		QFilter[] filters = { relationTypeFilter, toOrgIdFilter };
		// Ordered so that default source organizations come first; rows without a source
		// organization are skipped below.
		DynamicObjectCollection orgRelationList = QueryServiceHelper.query("bos_org_orgrelation", selectProperties,
				filters, "isdefaultfromorg desc");
		if (orgRelationList == null || orgRelationList.size() == 0) {
			return fromOrgs;
		}
		for (DynamicObject relationObj : orgRelationList) {
			if (relationObj.get("fromorg") == null) {
				continue;
			}
			fromOrgs.add(ErCommonUtils.getPk(relationObj.get("fromorg")));
		}
		return fromOrgs;
	}

	/**
	 * 获取协作关系的id
	 * @param fromOrgType
	 * @param toOrgType
	 * @return
	 */
	private static long getOrgRelationId(String fromOrgType, String toOrgType) {
		List<QFilter> filterList = new ArrayList<>();
		QFilter toTypeFilter = new QFilter("totype", "=", toOrgType);
		filterList.add(toTypeFilter);
		// An empty source type is matched against a single-space fromtype value.
		if (StringUtils.isEmpty(fromOrgType)) {
			QFilter fromTypeFilter = new QFilter("fromtype", "=", " ");
			filterList.add(fromTypeFilter);
		} else {
			QFilter fromTypeFilter = new QFilter("fromtype", "=", fromOrgType);
			filterList.add(fromTypeFilter);
		}
		QFilter[] filters = new QFilter[filterList.size()];
		for (int i = 0; i < filterList.size(); i++) {
			filters[i] = filterList.get(i);
		}
		String selectProperties = "id";
		DynamicObjectCollection relationTypeList = QueryServiceHelper.query("bos_org_typerelation", selectProperties,
				filters);
		// Only the first matching relation type is used, and 0 signals that none was found.
		if (relationTypeList == null || relationTypeList.size() == 0) {
			return 0;
		}
		return relationTypeList.get(0).getLong("id");
	}
}
