/*
 * Reads user records for a travel-service integration and turns them into flat maps: a full page
 * of users, a page of user change records joined with user data, or a page of recently modified
 * users. Each public query method first asks getSyncType which mode the parameter map selects
 * (listed users, listed organizations, or incremental). It then builds its filters through
 * getQfilter or getQfilterNew and pages the query with getStart. Change records are joined to user
 * rows in getList and genUserChangeInfo, while genChangedUserInfo and genUserChangeDeptInfo add
 * department, person in charge and company, caching company lookups per department for one call.
 * getUserInfosByTimeNew also writes an isover flag back into the caller's parameter map.
 */
package kd.fi.er.business.trip.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

@KSObject
public class UserHelper {

    private static Log logger = LogFactory.getLog(UserHelper.class);
    /**
     * 用户实体
     */
    public static final String entityID_user = "bos_user";
    public static final String entityID_userposition = "bos_userposition";
    public static final String entityID_userChange = "bos_userchange";
    public static final String entityID_uitheme = "bas_uitheme";
    public static final String entityID_useruitheme = "bas_useruitheme";

    /**
     * Field name passed to getQfilter when filtering change records, whose user reference column
     * is named user; the user entity itself is filtered on id.
     */
    public static final String USER = "user";
    public static final String ORG = "org";
    public static final String cacheKey = "userservice";
    public static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
    //能源橙色主题
    public static final int ENERGY_ORANGE_COLOR_ID = 1;

    /**
     * 查询人员个数
     *
     * @return
     */
    public static Integer getCountByTime(Date changetime, Map<String,Object> map) {
        // In incremental mode this counts change records from changetime onwards. In user or org
        // mode the time filter is replaced by the list filter, whose org branch applies each org's
        // own time instead.
        QFilter changeTimeFilter = new QFilter("changetime", ">=", changetime);
        QFilter[] filters = new QFilter[]{changeTimeFilter};
        QFilter qFilter = getQfilter(USER,map);
        // Org mode where no listed org yields any user (getUserListByOrgs returned null) returns
        // zero at once.
        if(getSyncType(map) == SyncUserTypeEnum.SYNC_BY_ORG && qFilter == null){
            return 0;
        }
        if(getSyncType(map) != SyncUserTypeEnum.SYNC_BY_INCREMENT){
            filters = new QFilter[]{qFilter};
        }
        ORM orm = ORM.create();
        return orm.count("kd.fi.er.business.trip.util.UserHelper.getCountByTime", entityID_userChange, filters);
    }

    /**
     * 根据更新时间查询增量人员数据
     *
     * @param pageIndex
     * @param pageSize
     * @param changetime
     * @return
     */
    public static List<Map<String, Object>> getUserInfosByTimeNew(Integer pageIndex, Integer pageSize, Date changetime,Map<String, Object> paramMap) {
        Long start = System.currentTimeMillis();
        QFilter qFilter = null;
        SyncUserTypeEnum userTypeEnum = getSyncType(paramMap);
        Boolean deleteflag = (Boolean) paramMap.getOrDefault("deleteflag", false);
        // In user mode no time window is applied at all; rows are selected only by the listed ids.
        if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER) {
            //同步用户的增量情况下，不止需要同步这些用户中修改的信息，同时需要包含离职用户的信息，否则离职用户无法同步为离职状态。
            if (deleteflag) {
                // With deleteflag the listed ids are matched against the user field instead of id,
                // and the id is later read from that same column.
                qFilter = getQfilterNew("user", paramMap);
            } else {

                qFilter = getQfilterNew("id", paramMap);
            }
        } else {
            // Org mode starts the window from the earliest non-null time among all listed orgs, so
            // no org's changes fall outside it. Example: org times on day 5 and day 8 give day 5;
            // if no org has a time, the passed changetime stays.
            if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG && paramMap.get("orgList") instanceof List) {
                List<Map<Long, Date>> list = (List) paramMap.get("orgList");
                ArrayList<Date> dateList = new ArrayList<>();
                for (Map<Long, Date> longDateMap : list) {
                    longDateMap.values()
                               .stream()
                               .filter(Objects::nonNull)
                               .forEach(dateList::add);
                }
                changetime = dateList.stream()
                                     .filter(Objects::nonNull)
                                     .min((Comparator.comparing(v -> v)))
                                     .orElse(changetime);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(changetime);
            // params_sbaccount widens the window by that many extra days before the fixed one-day
            // step back. Example: changetime on day 10 with params_sbaccount 2 gives a lower bound
            // on day 7; with 0 or a negative value it gives day 9.
            int subAccount = (int) paramMap.getOrDefault("params_sbaccount", 0);
            if (subAccount > 0) {
                cal.add(Calendar.DAY_OF_MONTH, -subAccount);
            }
            cal.add(Calendar.DAY_OF_MONTH, -1);
            QFilter timeFilter = new QFilter("modifytime", ">=", cal.getTime());
            // In org mode this keeps users whose department id is one of the listed org ids; in
            // incremental mode getQfilterNew returns null and only the modify-time filter remains.
            qFilter = getQfilterNew("entryentity.dpt.id", paramMap);
            if (null == qFilter) {
                qFilter = timeFilter;
            } else {
                qFilter.and(timeFilter);
            }
        }
        String selectFields = "id ,gender,disabledate,fuid,number,name,phone,email,enable," +
                "entryentity.dpt.id dpt," +
                "entryentity.dpt.number dptnumber," +
                "entryentity.dpt.name dptname, country.name country,modifytime,isforbidden" +
                ",entryentity.superior.number supernumber";
        String entryname = entityID_user;
        // Only users whose user type set contains 1 are returned, and only department entries not
        // marked part-time (or with the flag unset).
        QFilter userTypeFilter = new QFilter("usertypes.fbasedataid", "in", 1);
        QFilter ispartjobFilter = new QFilter("entryentity.ispartjob", "=", "0");
        //为空的时候也认为是否兼职为否
        ispartjobFilter = ispartjobFilter.or(QFilter.isNull("entryentity.ispartjob"));
        QFilter[] filters = new QFilter[]{qFilter,userTypeFilter,ispartjobFilter};
        ORM orm = ORM.create();
        List<Map<String, Object>> userMapList = new ArrayList<>();
        // Rows are sorted by id and paged with getStart; a user can appear on several rows when
        // several department entries match, which is why duplicates are removed below.
        try (DataSet dataSet = orm.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getUserInfosByTimeNew", entryname, selectFields, filters, "id", getStart(pageIndex, pageSize), pageSize)) {
            List<Long> userIds = new ArrayList<>();
            // Per-call caches keyed by the department id string, so each department's company and
            // cost company ids are looked up once per page.
            Map<String,Object> orgCompanyMap = new HashMap<>();
            Map<String,Object> orgCostCompanyMap = new HashMap<>();
            try {
                Iterator<Row> iterator = dataSet.iterator();
                // isover is written back to paramMap for the caller: true when this page returned
                // no rows, false otherwise.
                if (dataSet.hasNext()) {
                    paramMap.put("isover", false);
                } else {
                    paramMap.put("isover", true);
                }
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Long userId = 0l;
                    if (deleteflag) {
                        userId = row.getLong("user");
                    } else {
                        userId = row.getLong("id");
                    }
                    // Keeps only the first row seen for each user id; userIds is a list, so each
                    // check scans all ids kept so far.
                    if (!userIds.contains(userId)) {
                        //避免重复
                        userIds.add(userId);
                        boolean isExit = false;
                        // With deleteflag, ids still present in the user entity are skipped, so
                        // only ids no longer found there are returned.
                        if (deleteflag) {
                            isExit = QueryServiceHelper.exists(entityID_user, userId);
                        }
                        if (isExit) {
                            continue;
                        }
                        Map<String, Object> baseMap = new HashMap<>(20);
                        baseMap.put("id", userId);
                        baseMap.put("number", row.getString("number"));
                        baseMap.put("name", row.getString("name"));
                        baseMap.put("phone", row.getString("phone"));
                        baseMap.put("email", row.getString("email"));
                        baseMap.put("country", row.getString("country"));
                        baseMap.put("gender", row.getString("gender"));
                        baseMap.put("dptId", row.getString("dpt"));
                        baseMap.put("dptName", row.getString("dptname"));
                        baseMap.put("dptNumber", row.getString("dptnumber"));
                        baseMap.put("enable", row.getString("enable"));
                        baseMap.put("isforbidden", row.getString("isforbidden"));
                        baseMap.put("supernumber", row.getString("supernumber"));

                        // A null cache value (no entry yet, or a department stored without a
                        // company) triggers the service lookup again, and the result, even null,
                        // is stored back; the same pattern follows for the cost company.
                        Long companyId= (Long) orgCompanyMap.get(row.getString("dpt"));
                        if(companyId==null){
                            companyId = CoreBaseBillServiceHelper.initCompanyByDept(row.getLong("dpt"));
                        }
                        if (companyId != null) {
                            baseMap.put("companyId", companyId);
                        }
                        orgCompanyMap.put(row.getString("dpt"),companyId);
                        Long costcompanyId = (Long)orgCostCompanyMap.get(row.getString("dpt"));
                        if(costcompanyId==null){
                            costcompanyId = CoreBaseBillServiceHelper.getAccountOrgId(row.getLong("dpt"));
                        }
                        if (costcompanyId != null) {
                            baseMap.put("costCompanyId", costcompanyId);
                        }
                        orgCostCompanyMap.put(row.getString("dpt"),costcompanyId);
                        baseMap.put("deleteflag", deleteflag);
                        //增量同步必须设置同步时间
                        baseMap.put("modifytime", row.getDate("modifytime"));
                        userMapList.add(baseMap);
                    }
                }
                logger.info("商旅集成，查询人员，记录 查询数量：{}", userMapList.size());
            } catch (KDBizException e) {
                // A KDBizException raised while reading rows is replaced by a generic failure
                // error with code 500; other exception types pass through unchanged.
                throw new KDBizException(new ErrorCode("500", ResManager.loadKDString("人员获取失败。", "userHelper_01", "fi-er-business", new Object[0])), new Object[0]);
            }
        }
        logger.info("kd.fi.er.business.trip.util.UserHelper.getUserInfosByTimeNew bytime 耗时：{}", System.currentTimeMillis()-start);
        logger.info("kd.fi.er.business.trip.util.UserHelper.getUserInfosByTimeNew 商旅集成，查询人员，增量人员数量：{}",userMapList.size());
        return userMapList;
    }

    /**
     * 根据变更时间查询人员变更记录
     *
     * @param pageIndex
     * @param pageSize
     * @param changetime
     * @return
     */

    public static List<Map<String, Object>> getUserChangeInfosByTime(Integer pageIndex, Integer pageSize, Date changetime, Map<String, Object> paramMap) {
        Long start = System.currentTimeMillis();
        // Both flags are fixed to true here, so department heads and companies are always filled
        // in by getList.
        final boolean includeDptAdmin = true;
        final boolean includeCompany = true;
        //变更的用户表头
        List<Map<String, Object>> userChangeList = new ArrayList<>();
        //在人员操作记录上获取变更人员列表
        String selectChangeFields = "id,type,user,changetime";

        Calendar cal = Calendar.getInstance();
        cal.setTime(changetime);
        // Same window as in getUserInfosByTimeNew: the lower bound is changetime moved back
        // params_sbaccount days (when positive) and then one more day.
        int subAccount = (int) paramMap.getOrDefault("params_sbaccount", 0);
        if (subAccount > 0) {
            cal.add(Calendar.DAY_OF_MONTH, -subAccount);
        }
        cal.add(Calendar.DAY_OF_MONTH,-1);
        QFilter changeTimeFilter = new QFilter("changetime", ">=", cal.getTime());
        QFilter[] filters = new QFilter[]{changeTimeFilter};
        // As in getCountByTime, user or org mode replaces the shifted time filter with the list
        // filter; an org list with no matching users returns an empty list.
        QFilter qFilter = getQfilter(USER,paramMap);
        if(getSyncType(paramMap) == SyncUserTypeEnum.SYNC_BY_ORG && qFilter == null){
            return new ArrayList<>();
        }
        if(getSyncType(paramMap) != SyncUserTypeEnum.SYNC_BY_INCREMENT){
            filters = new QFilter[]{qFilter};
        }
        //变更人员和变更时间
        Set<Long> changeUserIds = new HashSet<>();
        // Keyed by change record id and insertion-ordered, so the changetime order of the page
        // carries through genUserChangeInfo into the output.
        Map<Long, Map<String, Object>> changeInfoMap = new LinkedHashMap<>();

        ORM orm = ORM.create();
        // Change records are sorted by changetime and paged with getStart.
        try (DataSet dataSet = orm.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getUserChangeInfosByTime", entityID_userChange, selectChangeFields, filters, "changetime", getStart(pageIndex, pageSize), pageSize)) {
            Iterator iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                long id = row.getLong("id");
                long userId = row.getLong("user");
                // A set, so a user changed several times is looked up once in getList, while each
                // of that user's change records is still kept in changeInfoMap.
                changeUserIds.add(userId);
                Map<String, Object> allUserInfoMap = new HashMap<>();
                allUserInfoMap.put("id", id);
                allUserInfoMap.put("user", userId);
                allUserInfoMap.put("type", row.get("type"));
                allUserInfoMap.put("changetime", row.get("changetime"));
                changeInfoMap.put(id, allUserInfoMap);
            }
        }
        logger.info("商旅集成，查询人员，增量操作记录查询数量：{}", changeInfoMap.size());
        return getList(pageIndex, pageSize, start, includeDptAdmin, includeCompany, userChangeList, changeUserIds, changeInfoMap);
    }

    /**
     * 组装用户异动信息
     *
     * @param userChangeList
     * @param changeInfoMap
     * @param allUserInfoMap
     */
    private static void genUserChangeInfo(List<Map<String, Object>> userChangeList, Map<Long, Map<String, Object>> changeInfoMap, Map<Long, Map<String, Object>> allUserInfoMap) {
        // Emits one map per change record, in changeInfoMap order: the change's user as id, its
        // type and changetime, plus every field of that user's info map. Change records whose user
        // has no entry in allUserInfoMap are dropped.
        Map<String, Object> userInfoMap = null;
        Map<String, Object> userChangeInfoMap = null;
        Iterator<Entry<Long, Map<String, Object>>> entryIterator = changeInfoMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Entry<Long, Map<String, Object>> changeEntry = entryIterator.next();
            Map<String, Object> changeRow = changeEntry.getValue();
            userChangeInfoMap = new HashMap<>();
            userChangeInfoMap.put("id", changeRow.get("user"));
            userChangeInfoMap.put("type", changeRow.get("type"));
            userChangeInfoMap.put("changetime", changeRow.get("changetime"));
            //把人员信息加入userChangeInfoMap
            long userId = Long.parseLong(changeRow.get("user").toString());
            userInfoMap = allUserInfoMap.get(userId);
            if (userInfoMap != null) {
                userChangeInfoMap.putAll(userInfoMap);
                userChangeList.add(userChangeInfoMap);
            }
        }
    }

    /**
     * 生成用户数据变更表头数据
     *
     * @param userRow
     * @param dptChargerMap
     * @param orgCompanyMap
     * @param includeDptAdmin 是否需要部门负责人
     * @param includeCompany  是否需要公司信息
     * @return
     */
    private static Map<String, Object> genChangedUserInfo(Row userRow, Map<Long, Map<String, Object>> dptChargerMap, Map<Long, Map<String, Object>> orgCompanyMap,
                                                          boolean includeDptAdmin, boolean includeCompany) {
        // Returns an empty map for a null row; otherwise the basic user fields plus department
        // data from genUserChangeDeptInfo. No id key is set here; callers add the id, type and
        // changetime themselves.
        Map<String, Object> userChangeInfoMap = new HashMap<>();
        if (userRow != null) {
            userChangeInfoMap.put("uid", userRow.getString("fuid"));
            userChangeInfoMap.put("number", userRow.getString("number"));
            userChangeInfoMap.put("name", userRow.getString("name"));
            userChangeInfoMap.put("phone", userRow.getString("phone"));
            userChangeInfoMap.put("email", userRow.getString("email"));
            userChangeInfoMap.put("country", userRow.getString("country"));
            userChangeInfoMap.put("supernumber", userRow.getString("supernumber"));
            //获取人员分录第一条数据的部门、部门管理员、所属公司
            genUserChangeDeptInfo(userChangeInfoMap, userRow, dptChargerMap, orgCompanyMap, includeDptAdmin, includeCompany);
        }
        return userChangeInfoMap;
    }

    /**
     * 获取人员分录第一条数据的部门、部门管理员、所属公司
     *
     * @param mapUser
     * @param row
     * @param dptChargerMap
     * @param orgCompanyMap
     * @param includeDptAdmin
     * @param includeCompany
     */
    private static void genUserChangeDeptInfo(Map<String, Object> mapUser, Row row, Map<Long, Map<String, Object>> dptChargerMap, Map<Long, Map<String, Object>> orgCompanyMap, boolean includeDptAdmin, boolean includeCompany) {
        //部门
        long dptId = row.getLong("dpt");
        // A zero department id leaves the department, person in charge and company keys all unset.
        if (dptId != 0) {
            mapUser.put("dptId", dptId);
            mapUser.put("dpt", row.getString("dptname"));
            //部门管理员
            if (includeDptAdmin) {
                // Looked up by department id in the map from getDepartmentAdminMap, which is keyed
                // by the org of each in-charge position.
                Map<String, Object> charger = dptChargerMap.get(dptId);
                if (charger != null) {
                    mapUser.put("chargerName", charger.get("name"));
                    mapUser.put("chargerNumber", charger.get("number"));
                }
            }
            //所属公司
            if (includeCompany) {
                Map<String, Object> company = orgCompanyMap.get(dptId);
                // Departments with no company are cached as an empty map, so later rows with that
                // department find a non-null entry and skip the service call, while the empty map
                // adds no company keys.
                if (company == null) {
                    company = OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(dptId));
                }
                if (company != null && !company.isEmpty()) {
                    mapUser.put("companyName", company.get("name"));
                    mapUser.put("companyId", company.get("id"));
                } else {
                    company = new HashMap<>(0);
                }
                orgCompanyMap.put(dptId, company);
            }
        }
    }

    /**
     * 获取所有部门管理员map
     *
     * @return
     */
    private static Map<Long, Map<String, Object>> getDepartmentAdminMap() {
        // Loads every in-charge position once per call, keyed by org id; when an org has several
        // in-charge rows, the last one read replaces the earlier ones, and no sort order is given.
        Map<Long, Map<String, Object>> dptChargerMap = new HashMap<>();
        String selectFields = "id,user,user.number number,user.name name,org";
        //获取所有部门负责人记录
        QFilter filter = new QFilter("isincharge", "=", "1");
        QFilter[] filters = new QFilter[]{filter};
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getDepartmentAdminMap", entityID_userposition, selectFields, filters, "")) {
            Iterator<Row> rowIterator = ds.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Map<String, Object> charger = new HashMap<>();
                charger.put("id", row.getLong("user"));
                charger.put("number", row.getString("number"));
                charger.put("name", row.getString("name"));
                dptChargerMap.put(row.getLong("org"), charger);
            }
        }
        return dptChargerMap;
    }

    /**
     * Counts users: by the listed ids in user mode, by the ids from getUserListByOrgs in org mode
     * (narrowed to users with change records since each org's non-initial time), or all users in
     * incremental mode.
     */
    public static Integer getCount(Map<String, Object> map) {
        QFilter[] qFilters = new QFilter[0];
        ORM orm = ORM.create();
        QFilter qFilter = getQfilter("id",map);
        if(getSyncType(map) == SyncUserTypeEnum.SYNC_BY_ORG && qFilter == null){
            return 0;
        }
        if(getSyncType(map) != SyncUserTypeEnum.SYNC_BY_INCREMENT){
            qFilters = new QFilter[]{qFilter};
        }
        return orm.count("kd.fi.er.business.trip.util.UserHelper.getCount", entityID_user, qFilters);
    }

    /**
     * 页面同步用户
     * 查询所有用户
     *
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public static List<Map<String, Object>> getAllUserChangeInfos(Integer pageIndex, Integer pageSize, Map<String, Object> map) {
        Long start = System.currentTimeMillis();
        final boolean includeDptAdmin = true;
        final boolean includeCompany = true;
        // Each user row is shaped like a change record: type is the constant '1', user repeats id
        // and createtime serves as changetime.
        String selectFields = "'1' as type,id,id user, "
                + "gender,createtime changetime,"
                + "disabledate,fuid,number,name,phone,email,enable,entryentity.dpt.id dpt,"
                + "entryentity.dpt.number dptnumber,"
                + "entryentity.dpt.name dptname, country.name country" +
                ",entryentity.superior.number supernumber";
        List<Map<String, Object>> userChangeList = new ArrayList<>();
        QFilter userTypeFilter = new QFilter("usertypes.fbasedataid", "in", 1);
        QFilter ispartjobFilter = new QFilter("entryentity.ispartjob", "=", "0");
        //为空的时候也认为是否兼职为否
        ispartjobFilter = ispartjobFilter.or(QFilter.isNull("entryentity.ispartjob"));
        List<QFilter> list = new ArrayList<>();
        list.add(userTypeFilter);
        list.add(ispartjobFilter);

        QFilter userQfilter = getQfilter("id",map);
        if(getSyncType(map) == SyncUserTypeEnum.SYNC_BY_ORG && userQfilter == null){
            return new ArrayList<>();
        }
        QFilter[] filters = list.toArray(new QFilter[0]);
        // In user or org mode the user-type filter is left out, and only the list filter and the
        // part-time filter apply.
        if(getSyncType(map) != SyncUserTypeEnum.SYNC_BY_INCREMENT){
            filters = new QFilter[]{userQfilter,ispartjobFilter};
        }
        // Department heads are loaded once per call, before the page query, and shared by every
        // row of the page.
        Map<Long, Map<String, Object>> dptChargerMap = getDepartmentAdminMap();

        ORM orm = ORM.create();
        try (DataSet dataSet = orm.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getAllUserChangeInfos", entityID_user, selectFields, filters, "", getStart(pageIndex, pageSize), pageSize)) {
            genAllUserChangeInfo(userChangeList, dataSet, dptChargerMap, includeDptAdmin, includeCompany);
            logger.info("商旅集成，全量人员查询数量：{}", userChangeList.size());
        }
        logger.info("getAllUserChangeInfos耗时：{}", System.currentTimeMillis()-start);
        return userChangeList;
    }

    /**
     * 组装${ENTITY_USERCHANGE}对应实体结构
     * 判断人员是否禁用，如果禁用，生成禁用的记录，保证变更类型4被推送。
     * @param userChangeList
     * @param dataSet
     * @param dptChargerMap
     * @param includeDptAdmin
     * @param includeCompany
     */
    private static void genAllUserChangeInfo(List<Map<String, Object>> userChangeList, DataSet dataSet, Map<Long, Map<String, Object>> dptChargerMap, boolean includeDptAdmin, boolean includeCompany) {
        // orgCompanyMap caches company lookups per department for this page; allUserChangeMap
        // keeps one map per user id, so later rows for an already-seen user are ignored.
        Map<Long, Map<String, Object>> orgCompanyMap = new HashMap<>();
        Map<Long, Map<String, Object>> allUserChangeMap = new HashMap<>();
        Map<String, Object> userChangeInfoMap = null;
        Iterator<Row> rowIterator = dataSet.iterator();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            long changeInfoId = row.getLong("id");
            if (!allUserChangeMap.containsKey(changeInfoId)) {
                userChangeInfoMap = genChangedUserInfo(row, dptChargerMap, orgCompanyMap, includeDptAdmin, includeCompany);
                userChangeInfoMap.put("id", row.getString("user"));
                userChangeInfoMap.put("type", row.getString("type"));
                userChangeInfoMap.put("changetime", row.getDate("changetime"));
                userChangeInfoMap.put("gender", row.getString("gender"));
                allUserChangeMap.put(changeInfoId, userChangeInfoMap);
                // A disabled user yields only the copy with type '4', not the type '1' map. Its
                // changetime is the disable date, or the current time when that date is missing.
                if (!row.getBoolean("enable")) {
                    //如果人员被禁用，构造一个当前操作为禁用的数据
                    Map<String, Object> disableUserMap = new HashMap<>(userChangeInfoMap);
                    disableUserMap.put("type","4");
                    //禁用日期为空，用当前时间填充
                    Date disabledate = row.getDate("disabledate");
                    if (disabledate == null) {
                        disabledate = new Date();
                    }
                    disableUserMap.put("changetime", disabledate);
                    userChangeList.add(disableUserMap);
                } else {
                    userChangeList.add(userChangeInfoMap);
                }
            }
        }
    }

    /**
     * Converts a 1-based page index into a row offset: page 3 with size 50 starts at row 100, and
     * page 1 starts at row 0.
     */
    private static Integer getStart(Integer pageIndex, Integer pageSize) {
        return (pageIndex - 1) * pageSize;
    }

    /**
     * Builds the list filter on the given field. Listed user ids take precedence over listed orgs,
     * a value that is not a List is ignored, and a null map or neither list gives null.
     */
    private static QFilter getQfilter(String userOrId, Map<String, Object> map){
        if(map == null){
            return null;
        }
        if(map.get("userList") != null && map.get("userList") instanceof List){
            return new QFilter(userOrId, "in",  (List)map.get("userList") );
        }
        if(map.get("orgList") != null && map.get("orgList") instanceof List){
            return getUserListByOrgs(userOrId, (List)map.get("orgList"));
        }
        return null;
    }

    /**
     * Unlike getQfilter, org mode here filters directly on the org ids (the keys of every map,
     * null keys skipped) without looking up users or applying each org's time.
     */
    private static QFilter getQfilterNew(String userOrId, Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        if (map.get("userList") != null && map.get("userList") instanceof List) {
            return new QFilter(userOrId, "in", (List) map.get("userList"));
        } else if (map.get("orgList") != null && map.get("orgList") instanceof List) {
            //获取组织ID
            List<Map<Long, Date>> list = (List) map.get("orgList");
            List<Long> ids = new ArrayList<>(list.size());
            for (Map<Long, Date> longDateMap : list) {
                for (Entry<Long, Date> longDateEntry : longDateMap.entrySet()) {
                    //空判断
                    if (null != longDateEntry.getKey()) {
                        ids.add(longDateEntry.getKey());
                    }
                }
            }
            // If no key is found the in-list is empty rather than the filter being null.
            return new QFilter(userOrId, "in", ids);
        } else {
            return null;
        }
    }

    /**
     * Builds one filter per org and joins them with or, keeping only orgs that produced at least
     * one user id; returns null when none did, which callers treat as nothing to sync.
     */
    private static QFilter getUserListByOrgs(String userOrId, List<Map<Long, Date>> orgs) {
        boolean firstQfi = true;
        QFilter firstQfilter = null;
        for (Map<Long, Date> m : orgs) {
            //根据组织获取人员列表，然后按时间过滤
            Long id = (Long)m.keySet().toArray()[0];
            QFilter filter = new QFilter("entryentity.dpt.id", "=", id);

            // One query per org, collecting every user with an entry in that department.
            DynamicObjectCollection collection = QueryServiceHelper.query(entityID_user, "id", new QFilter[]{filter});

            List<Long> userIds = collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

            QFilter qFilter = new QFilter(userOrId, "in", userIds);
            //初始化时间没必要过滤
            if(!TripCommonUtil.isInitTime(m.get(id)) && "user".equals(userOrId)){
                QFilter changeTimeFilter = new QFilter("changetime", ">=", m.get(id));
                qFilter.and(changeTimeFilter);
            }
            //按变更记录过滤员工查询条件
            else if("id".equals(userOrId) && !TripCommonUtil.isInitTime(m.get(id))){
                QFilter changeTimeFilter = new QFilter("changetime", ">=", m.get(id));
                QFilter userQfilter = new QFilter("user","in",userIds);
                QFilter[] filters = {userQfilter,changeTimeFilter};
                DynamicObjectCollection users = QueryServiceHelper.query(entityID_userChange,"user", filters);
                userIds = users.stream().map(e -> e.getLong("user")).distinct().collect(Collectors.toList());
                qFilter = new QFilter(userOrId, "in", userIds);
            }
            // An org with no users, or whose users had no change since its time, adds nothing to
            // the result.
            if (userIds.size() > 0) {
                if (firstQfi) { //记录第一个
                    firstQfilter = qFilter;
                    firstQfi = false;
                } else if (firstQfilter != null) {
                    // Later org filters are or-ed into the first one, so the result matches users
                    // of any listed org that contributed.
                    firstQfilter.or(qFilter);
                }
            }
        }
        return firstQfilter;
    }

    /**
     * 运行同步类型
     *
     * @param map
     * @return
     */
    public static SyncUserTypeEnum getSyncType(Map<String, Object> map) {
        // 未指定，按增量处理
        if(map == null){
            return SyncUserTypeEnum.SYNC_BY_INCREMENT;
        }
        // 传递了指定列表？
        if(map.get("userList") != null){
            // 指定人员的列表
            return SyncUserTypeEnum.SYNC_BY_USER;
        }
        // Reached only when userList is null, so a map holding both lists counts as user mode;
        // only presence is checked, not the value's type.
        if(map.get("orgList") != null){
            // 指定组织的列表
            return SyncUserTypeEnum.SYNC_BY_ORG;
        }
        // 增量同步模式
        return SyncUserTypeEnum.SYNC_BY_INCREMENT;
    }

    /**
     * 指定人员/指定时间查询共用
     *
     * @param pageIndex
     * @param pageSize
     * @param start
     * @param includeDptAdmin
     * @param includeCompany
     * @param userChangeList
     * @param changeUserIds
     * @param changeInfoMap
     * @return
     */
    private static List<Map<String, Object>> getList(Integer pageIndex, Integer pageSize, Long start, boolean includeDptAdmin, boolean includeCompany, List<Map<String, Object>> userChangeList, Set<Long> changeUserIds, Map<Long, Map<String, Object>> changeInfoMap) {
        // With no changed users the caller's list is returned as passed in, which is still empty
        // at this point.
        if (changeUserIds.isEmpty()) {
            return userChangeList;
        }
        Map<Long, Map<String, Object>> dptChargerMap = getDepartmentAdminMap();
        int count = changeUserIds.size();
        Map<Long, Map<String, Object>> orgCompanyMap = new HashMap<>(count);
        Map<Long, Map<String, Object>> allUserInfoMap = new HashMap<>(count);
        String commonFields = "disabledate,fuid,number,name,phone,email,enable,entryentity.dpt.id dpt,entryentity.dpt.number dptnumber,entryentity.dpt.name dptname, country.name country,entryentity.superior.number supernumber";
        String selectFields = "id,id user," + commonFields;
        // User rows are fetched by id with usertype 1 and ordered by the part-time flag, so the
        // row kept for each user is the one whose flag sorts lowest.
        QFilter idFilter = new QFilter("id", "in", changeUserIds);
        QFilter userTypeFilter = new QFilter("usertype", "=", "1");
        QFilter[] filters = new QFilter[]{idFilter, userTypeFilter};
        //先从正式表中查
        try (DataSet userDataSet = QueryServiceHelper.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getUserChangeInfosByTime.user", entityID_user, selectFields, filters, "entryentity.ispartjob")) {
            List<Long> selectedUserIds = new ArrayList<>(count);
            Iterator<Row> rowIterator = userDataSet.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                long userId = row.getLong("user");
                //从表中去重
                if(!selectedUserIds.contains(userId)){
                    selectedUserIds.add(userId);
                    Map<String, Object> map = genChangedUserInfo(row, dptChargerMap, orgCompanyMap, includeDptAdmin, includeCompany);
                    allUserInfoMap.put(userId, map);
                }
            }
            // Users found in the main table are removed from the caller's set, leaving only the
            // ids to look up in the history table.
            changeUserIds.removeAll(selectedUserIds);
            logger.info("商旅集成，查询人员，记录 查询数量：{}", allUserInfoMap.size());
            if (!changeUserIds.isEmpty()) {
                //正式表中查询不到的再到历史表中查
                selectFields = "id,user user," + commonFields;
                //如果有多条记录，按修改时间倒序取最新的一条记录
                idFilter = new QFilter("user", "in", changeUserIds);
                userTypeFilter = new QFilter("usertype", "=", "1");
                filters = new QFilter[]{idFilter, userTypeFilter};
                // Sorted by modifytime descending, so the first row kept for each user is that
                // user's latest history row.
                try (DataSet historyDataSet = QueryServiceHelper.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getUserChangeInfosByTime.userHistory", entityID_user + "_history", selectFields, filters, "modifytime desc,entryentity.ispartjob")) {
                    selectedUserIds = new ArrayList<>(count);
                    rowIterator = historyDataSet.iterator();
                    while (rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        long userId = row.getLong("user");
                        //从表中去重
                        if(!selectedUserIds.contains(userId)){
                            selectedUserIds.add(userId);
                            Map<String, Object> map = genChangedUserInfo(row, dptChargerMap, orgCompanyMap, includeDptAdmin, includeCompany);
                            allUserInfoMap.put(userId, map);
                        }
                    }
                    logger.info("商旅集成，查询人员，人员记录查询数量：{}", allUserInfoMap.size());
                }
            }
            //组合人员和人员变动记录
            genUserChangeInfo(userChangeList, changeInfoMap, allUserInfoMap);
            logger.info("bytime 耗时：{}，数量：", System.currentTimeMillis()-start,userChangeList.size());
            return userChangeList;
        }
    }

}
