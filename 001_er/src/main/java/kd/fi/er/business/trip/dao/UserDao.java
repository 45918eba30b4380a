/*
 * Turns user change rows and user info maps into UserModel sets for a business-travel integration,
 * and adds each user's reimbursement level name and sub-account name. The public entry points
 * parse a "yyyy-MM-dd HH:mm:ss" timestamp, fetch a page of rows through UserHelper, and hand the
 * rows to a builder that keeps the latest row per user id and maps its fields. The reimbursement
 * level is looked up one user at a time: the user's first non-part-time entry gives a department,
 * the department gives a company, and the user-company pair selects a row of
 * er_reimbursesetting_rel. Sub-account names come from one batched load of er_corpusersubaccount.
 * The class holds only a logger and its own instance, so calls share no mutable state.
 */
package kd.fi.er.business.trip.dao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.trip.model.UserModel;
import kd.fi.er.business.trip.util.UserHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The private constructor allows one instance only; getInstance and the public userDao field
 * return that same object.
 */
public class UserDao {

    private static final Log logger = LogFactory.getLog(UserDao.class);


    public static final UserDao userDao = new UserDao();

    private UserDao() {
    }

    public static UserDao getInstance() {
        return userDao;
    }

    /**
     * Sets the Calendar to year 1900, month index 0 (January), day 1, keeping the current time of
     * day, and delegates to getChargePeople with that string as the earliest change time.
     */
    @Deprecated
    public Set<UserModel> getAllPeople() {
        Calendar cal = Calendar.getInstance();
        cal.set(1900, 0, 1);
        return getChargePeople(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()));
    }

    /**
     * Asks for page 1 with a page size of 1,000,000 and an empty parameter map, so one call can
     * return up to a million change rows.
     */
    public Set<UserModel> getChargePeople(String timestamp) {
        return getChargePeople(1, 1000000, timestamp, new HashMap<>(1));
    }

    /**
     * Builds the models through buildUserChange, so each user appears at most once, taken from the
     * row with its newest "changetime".
     */
    public Set<UserModel> getChargePeople(Integer pageIndex, Integer pageSize, String timestamp, Map<String, Object> map) {
        Set<UserModel> userModelSet = new HashSet<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(timestamp);
        } catch (Exception exception) {
            logger.info("商旅集成，获取变更人员数据, 时间转换异常 {}, {}：", timestamp, exception);
            throw new KDBizException(timestamp + exception.getMessage());
        }
        List<Map<String, Object>> userChangeInfos = UserHelper.getUserChangeInfosByTime(pageIndex, pageSize, date, map);
        buildUserChange(userModelSet, userChangeInfos);
        return userModelSet;
    }

    /**
     * Follows the same shape as getChargePeople but uses getUserInfosByTimeNew and
     * buildUserChangeNew. An unparsable timestamp is only logged here, so date stays null and is
     * passed to the helper as null.
     */
    public Set<UserModel> getChargePeopleNew(Integer pageIndex, Integer pageSize, String timestamp, Map<String, Object> map) {
        Set<UserModel> userModelSet = new HashSet<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(timestamp);
        } catch (Exception exception) {
            logger.info("商旅集成，获取变更人员数据", exception);
        }
        List<Map<String, Object>> userChangeInfos = UserHelper.getUserInfosByTimeNew(pageIndex, pageSize, date, map);
        buildUserChangeNew(userModelSet, userChangeInfos);
        return userModelSet;
    }

    /**
     * Takes no timestamp: it fetches one page of all change rows through getAllUserChangeInfos and
     * builds the models the same way as getChargePeople.
     */
    public Set<UserModel> getChargePeopleTotal(Integer pageIndex, Integer pageSize, Map<String, Object> map) {
        Set<UserModel> userModelSet = new HashSet<>();
        List<Map<String, Object>> userChangeInfos = UserHelper.getAllUserChangeInfos(pageIndex, pageSize, map);
        buildUserChange(userModelSet, userChangeInfos);
        return userModelSet;
    }

    /**
     * Collects the distinct ids first, so the reimbursement and sub-account maps are built once
     * for the whole batch. It then groups the rows by id, keeps the row with the greatest
     * "changetime" in each group and adds one UserModel per kept row to the caller's set. Every
     * row needs a non-null "id", or toString throws NullPointerException.
     */
    private void buildUserChange(Set<UserModel> userModelSet, List<Map<String, Object>> userChangeInfos) {
        Set<Long> userIDSet = new HashSet<>();
        if (userChangeInfos != null) {
            userIDSet = new HashSet<>(userChangeInfos.size());
            for (int i = 0; i < userChangeInfos.size(); i++) {
                Map<String, Object> map = userChangeInfos.get(i);
                // Parsing through toString accepts Long, Integer or numeric String ids; a
                // non-numeric id throws NumberFormatException.
                userIDSet.add(Long.valueOf(map.get("id").toString()));
            }
        }
        // If the row list is null, both lookups get an empty set, and each returns an empty map
        // without querying.
        Map<Long, String> paraMap = getReimburseLevel(userIDSet);
        Map<Long, String> accountMap = getSubAccountName(userIDSet);
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        if (userChangeInfos != null) {
            // 同一人员只保留变更时间最新的一条
            userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach((key, valueList) -> {
                // Rows with a null changetime are dropped, so a user whose rows all lack it yields
                // no model. The values are compared by natural order, so they must be mutually
                // Comparable. For example, rows for id 7 at times T1 < T2 keep the T2 row, and on
                // equal times the earlier row in list order wins.
                Map map = (Map) valueList.stream().filter(v -> v.get("changetime") != null).max(Comparator.comparing(v -> (Comparable) v.get("changetime"))).orElse(null);
                if (map != null) {
                    maxTimeUserChangeInfos.add(map);
                }
            });
        }
        maxTimeUserChangeInfos.forEach(v -> {
            UserModel user = new UserModel(ErCommonUtils.getPk(v.get("id")));
            // A missing value is mapped to "" explicitly, because String.valueOf(null) would give
            // the text "null".
            user.setEmployeeID(String.valueOf(null == v.get("number") ? "" : v.get("number")));
            user.setSuperiorEID(String.valueOf(null == v.get("supernumber") ? "" : v.get("supernumber")));
            user.setName(String.valueOf(null == v.get("name") ? "" : v.get("name")));
            user.setMobilePhone(String.valueOf(null == v.get("phone") ? "" : v.get("phone")));
            user.setEmail(String.valueOf(null == v.get("email") ? "" : v.get("email")));
            user.setDept1(String.valueOf(null == v.get("dpt") ? "" : v.get("dpt")));
            user.setDeptId(String.valueOf(null == v.get("dptId") ? "" : v.get("dptId")));
            // String.valueOf turns a missing type into "null", which falls into the enabled branch
            // below.
            String type = String.valueOf(v.get("type"));
            user.setType(type);
            // Only type "3" or "4" sets the flag to "N"; any other value, including "null", gives
            // "Y".
            if ("4".equals(type) || "3".equals(type)) {
                user.setEnableFlag("N");
            } else {
                user.setEnableFlag("Y");
            }
            // Both maps lack entries for users with no setting or no non-empty sub-account name,
            // so these model fields stay null for such users.
            String reimburseleveName = paraMap.get(Long.valueOf(String.valueOf(v.get("id"))));
            user.setReimburseleveName(reimburseleveName);
            String subaccountName = accountMap.get(Long.valueOf(String.valueOf(v.get("id"))));
            user.setSubaccountName(subaccountName);
            userModelSet.add(user);
        });
    }

    /**
     * Deduplicates like buildUserChange but keeps the newest "modifytime", reads the department
     * name from "dptName", and takes the enable flag from "enable" and "isforbidden" instead of
     * "type".
     */
    private void buildUserChangeNew(Set<UserModel> userModelSet, List<Map<String, Object>> userChangeInfos) {
        Set<Long> userIDSet = new HashSet<>();
        if (userChangeInfos != null) {
            userIDSet = new HashSet<>(userChangeInfos.size());
            for (int i = 0; i < userChangeInfos.size(); i++) {
                Map<String, Object> map = userChangeInfos.get(i);
                userIDSet.add(Long.valueOf(map.get("id").toString()));
            }
        }
        Map<Long, String> paraMap = getReimburseLevel(userIDSet);
        Map<Long, String> accountMap = getSubAccountName(userIDSet);
        logger.info("商旅集成,获取人员差量表数据: {}", null == userChangeInfos ? 0 : userChangeInfos.size());
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        if (userChangeInfos != null) {
            // 同一人员只保留修改时间最新的一条
            userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach((key, valueList) -> {
                // Rows with a null modifytime are dropped, and on equal times the first row in
                // list order is kept.
                Map map = (Map) valueList.stream().filter(v -> v.get("modifytime") != null).max(Comparator.comparing(v -> (Comparable) v.get("modifytime"))).orElse(null);
                if (map != null) {
                    maxTimeUserChangeInfos.add(map);
                }
            });
        }
        maxTimeUserChangeInfos.forEach(v -> {
            UserModel user = new UserModel(ErCommonUtils.getPk(v.get("id")));
            // Unlike the department and superior fields, these four are not null-guarded, so a
            // missing value becomes the text "null".
            user.setEmployeeID(String.valueOf(v.get("number")));
            user.setName(String.valueOf(v.get("name")));
            user.setMobilePhone(String.valueOf(v.get("phone")));
            user.setEmail(String.valueOf(v.get("email")));
            user.setDept1(String.valueOf(null == v.get("dptName") ? "" : v.get("dptName")));
            user.setDeptId(String.valueOf(null == v.get("dptId") ? "" : v.get("dptId")));
            user.setSuperiorEID(String.valueOf(null == v.get("supernumber") ? "" : v.get("supernumber")));
            user.setEnableFlag("Y");
            // Either condition alone disables the user. For example, enable "1" with isforbidden
            // "true" still gives "N", and a missing enable with isforbidden "false" stays "Y".
            if ((null != v.get("enable") && "0".equals(v.get("enable").toString()))
                    || (null != v.get("isforbidden") && "true".equals(v.get("isforbidden").toString()))) {
                logger.info("商旅集成，人员禁用：{}:{},{}", v.get("number"), v.get("enable"), v.get("isforbidden"));
                user.setEnableFlag("N");
            }

            String reimburseleveName = paraMap.get(Long.valueOf(String.valueOf(v.get("id"))));
            user.setReimburseleveName(reimburseleveName);
            String subaccountName = accountMap.get(Long.valueOf(String.valueOf(v.get("id"))));
            user.setSubaccountName(subaccountName);
            userModelSet.add(user);
        });
    }

    /**
     * Builds models directly from UserServiceHelper rows, without deduplication, department or
     * superior fields, and with a null primary key. The "id" of each row must be a String, because
     * of the cast below. If the service returns null, the result is an empty set.
     */
    public Set<UserModel> getPeopleInfoByID(List<Long> userID) {
        Set<UserModel> userModelSet = new HashSet<>();
        Set<Long> userIDSet = new HashSet<>();
        List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(userID);
        if (userInfos != null) {
            userIDSet = new HashSet<>(userInfos.size());
            for (int i = 0; i < userInfos.size(); i++) {
                Map<String, Object> map = userInfos.get(i);
                userIDSet.add(Long.valueOf((String) map.get("id")));
            }
            Map<Long, String> paraMap = getReimburseLevel(userIDSet);
            Map<Long, String> accountMap = getSubAccountName(userIDSet);
            userInfos.forEach(v -> {
                UserModel user = new UserModel(null);
                user.setEmployeeID(String.valueOf(v.get("number")));
                user.setName(String.valueOf(v.get("name")));
                user.setMobilePhone(String.valueOf(v.get("phone")));
                user.setEmail(String.valueOf(v.get("email")));
                String type = String.valueOf(v.get("type"));
                // Here only type "3" disables the user; buildUserChange also disables type "4".
                if ("3".equals(type)) {
                    user.setEnableFlag("N");
                } else {
                    user.setEnableFlag("Y");
                }
                String reimburseleveName = paraMap.get(Long.valueOf(String.valueOf(v.get("id"))));
                user.setReimburseleveName(reimburseleveName);
                String subaccountName = accountMap.get(Long.valueOf(String.valueOf(v.get("id"))));
                user.setSubaccountName(subaccountName);
                userModelSet.add(user);
            });
        }
        return userModelSet;
    }

    /**
     * Loads, in one query, the er_corpusersubaccount records whose id is in the given set and keys
     * each name by that record id. Only non-empty names are kept. A null or empty set skips the
     * query and returns an empty map.
     */
    private Map<Long, String> getSubAccountName(Set<Long> userIDSet) {
        Map<Long, String> paraMap = new HashMap<>();
        QFilter filter = null;
        if (userIDSet != null && userIDSet.size() > 0) {
            filter = new QFilter("id", "in", userIDSet);

            QFilter[] qFilters = {filter};
            DynamicObject[] Objets = BusinessDataServiceHelper.load("er_corpusersubaccount", "id, subaccountname", qFilters);
            int lenth = Objets.length;
            for (int i = 0; i < lenth; ++i) {
                DynamicObject object = Objets[i];
                Long userId = (Long) object.get("id");
                String subaccountname = object.getString("subaccountname");
                if (StringUtils.isNotEmpty(subaccountname)) {
                    paraMap.put(userId, subaccountname);
                }


            }
        }
        return paraMap;
    }

    private static Long getPk(Object entity) {
        if (entity instanceof DynamicObject) {
            return (Long) ((DynamicObject) entity).getPkValue();
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else {
            return entity instanceof Integer ? Long.valueOf(entity.toString()) : null;
        }
    }

    /**
     * Makes one cached user load, one org-to-company call and one setting query per user, so cost
     * grows with the set size. Users without a department entry, a company or a setting row are
     * absent from the result. The set must not be null, or iterator() throws.
     */
    public static Map<Long, String> getReimburseLevel(Set<Long> userIDSet) {
        Map<Long, String> paraMap = new HashMap();
        Iterator userIterator = userIDSet.iterator();

        while (userIterator.hasNext()) {
            Long user = (Long) userIterator.next();
            Map<String, Object> userMap = getUserMap(user);
            DynamicObject dept = (DynamicObject) userMap.get("org");
            if (dept != null) {
                Long deptId = (Long) dept.getPkValue();
                Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
                Long companyId = (Long) companyByOrg.get("id");
                // A null company id skips the user, so that user gets no reimbursement level.
                if (companyId != null) {
                    QFilter filter = new QFilter("user", "=", user);
                    filter.and(new QFilter("company", "=", companyId));
                    DynamicObject relOb = BusinessDataServiceHelper.loadSingle("er_reimbursesetting_rel", "reimburselevel", new QFilter[]{filter});
                    if (null != relOb) {
                        // The dotted path reads the name of the referenced reimbursement level,
                        // not its id.
                        paraMap.put(user, relOb.getString("reimburselevel.name"));
                    }
                }
            }
        }

        return paraMap;
    }

    /**
     * A batch variant: it loads every setting row for the listed users in one cached query, then
     * checks each input row against every loaded setting by user id and the row's "companyId".
     * Cost is input rows times settings. When a user's rows match several settings, the last match
     * overwrites the earlier ones.
     */
    public static Map<Long, String> getReimburseLevelNew(List<Map<String, Object>> userChangeInfos) {
        Map<Long, String> paraMap = new HashMap<>();

        Set<Long> ids = new HashSet(userChangeInfos.size());
        for (Map<String, Object> userChangeDO : userChangeInfos) {
            // "id" must be present here; the later getOrDefault("id", "0") never matters, because
            // a missing id already throws at this line.
            Long id = Long.parseLong(userChangeDO.get("id").toString());
            ids.add(id);
        }

        QFilter filter = new QFilter("user", "in", ids);
        Map<Object, DynamicObject> relObs = BusinessDataServiceHelper.loadFromCache("er_reimbursesetting_rel", "id,user,reimburselevel,company", new QFilter[]{filter});
        if (null == relObs || relObs.size() == 0) {
            return paraMap;
        }

        for (Map<String, Object> userChangeDO : userChangeInfos) {
            // A row without "companyId" uses -1, so it matches only a setting whose company id is
            // -1. For example, user 7 with companyId 100 matches only the setting for user 7 and
            // company 100.
            Long companyId = Long.parseLong(userChangeDO.getOrDefault("companyId", "-1").toString());
            Long id = Long.parseLong(userChangeDO.getOrDefault("id", "0").toString());
            Iterator<DynamicObject> iterator = relObs.values().iterator();
            while (iterator.hasNext()) {
                DynamicObject relOb = iterator.next();
                //未取到公司id的处理部分也在这里
                if (id.equals(relOb.getDynamicObject("user").getLong("id")) && companyId.equals(relOb.getDynamicObject("company").getLong("id"))) {
                    paraMap.put(id, relOb.getString("reimburselevel.name"));
                }
            }
        }

        return paraMap;
    }

    /**
     * Filters on the user set and the company set separately, so the query can return user-company
     * pairs that no input row has. The per-row loop keeps only exact pairs and returns the level
     * number, skipping settings whose level has no number.
     */
    public static Map<Long, String> getReimburseLevelNumberNew(List<Map<String, Object>> userChangeInfos) {
        Map<Long, String> paraMap = new HashMap<>();

        Set<Long> ids = new HashSet(userChangeInfos.size());
        Set<Long> companyIds = new HashSet<>(userChangeInfos.size());
        for (Map<String, Object> userChangeDO : userChangeInfos) {
            Long id = Long.parseLong(userChangeDO.get("id").toString());
            ids.add(id);
            if (null != userChangeDO.get("companyId")) {
                companyIds.add(Long.parseLong(userChangeDO.get("companyId").toString()));
            }
        }

        QFilter aFilter = new QFilter("user", "in", ids);
        QFilter bFilter = new QFilter("company", "in", companyIds);
        Map<Object, DynamicObject> reimbursesettingObs = BusinessDataServiceHelper.loadFromCache("er_reimbursesetting_rel", "id,user,company,reimburselevel", new QFilter[]{aFilter, bFilter});
        if (null == reimbursesettingObs || reimbursesettingObs.size() == 0) {
            return paraMap;
        }

        for (Map<String, Object> userChangeDO : userChangeInfos) {
            Long id = Long.parseLong(userChangeDO.getOrDefault("id", "0").toString());
            Long companyId = Long.parseLong(userChangeDO.getOrDefault("companyId", "-1").toString());
            Iterator<DynamicObject> iterator = reimbursesettingObs.values().iterator();
            while (iterator.hasNext()) {
                DynamicObject relOb = iterator.next();
                //未取到公司id的处理部分也在这里
                if (id.equals(relOb.getLong("user.id"))
                        && companyId.equals(relOb.getLong("company.id"))
                        && null != relOb.get("reimburselevel.number")) {
                    paraMap.put(id, relOb.getString("reimburselevel.number"));
                }
            }
        }

        return paraMap;
    }


    /**
     * Returns the phone (under "tel"), the name, the number, and the position and department of
     * the first non-part-time entry. A user who is not found gives an empty map, so callers see a
     * null "org".
     */
    private static Map<String, Object> getUserMap(Long userId) {
        Map<String, Object> resultMap = new HashMap();
        DynamicObject user = getUser(userId);
        if (user != null) {
            resultMap.put("tel", user.get("phone"));
            resultMap.put("name", user.get("name"));
            resultMap.put("number", user.get("number"));
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            Iterator entryIterator = userEntrys.iterator();

            // 取到第一个非兼职任职即返回
            while (entryIterator.hasNext()) {
                DynamicObject userEntry = (DynamicObject) entryIterator.next();
                boolean isPartjob = userEntry.getBoolean("ispartjob");
                // These values are written before the part-time check, so each part-time entry
                // overwrites the previous one. For example, entries [part-time A, full-time B]
                // return B's values, while all-part-time entries leave the last entry's values.
                resultMap.put("applierpositionstr", userEntry.getString("position"));
                DynamicObject dept = userEntry.getDynamicObject("dpt");
                resultMap.put("org", dept);
                if (!isPartjob) {
                    return resultMap;
                }
            }
        }

        return resultMap;
    }

    /**
     * Loads from cache only the listed fields; the entryentity fields are the ones getUserMap
     * reads.
     */
    private static DynamicObject getUser(Long userId) {
        QFilter qFilter = new QFilter("id", "=", userId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFields = "id,name,email,number,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
    }

    /**
     * Picks the format by length: 10 characters use "yyyy-MM-dd", which gives midnight of that
     * day, 19 characters use "yyyy-MM-dd HH:mm:ss", and any other length gives the current time. A
     * parse failure is logged and returns null, and a null timestamp throws at length().
     */
    protected Date getChangeTime(String timestamp) {
        Date changetime = null;
        try {
            // 10位时间戳
            if (timestamp.length() == 10) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                changetime = sdf.parse(timestamp);

                // 19位时间戳
            } else if (timestamp.length() == 19) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                changetime = sdf.parse(timestamp);

                // 其它
            } else {
                changetime = new Date();
            }
        } catch (ParseException e) {
            logger.info("日期时间字符串" + timestamp + "解释异常 " + changetime);
        }

        return changetime;
    }
}
