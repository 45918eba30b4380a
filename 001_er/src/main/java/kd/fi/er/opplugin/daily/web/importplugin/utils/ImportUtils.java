/*
 * Static helpers for importing expense bills. They build the reference JSON objects that import
 * rows use to point at base data by number. They look up users, currencies, organizations, cost
 * centers, payers and expense items through the platform's data loaders, fetch exchange rates from
 * system parameters, and check dates and cost-department ranges. Apart from the platform's data
 * caches, the only shared state is the per-thread ThreadCache used by checkCostDeptSelectInRange;
 * for scope 8 it reads a value the caller must have put there first. Failures are either returned
 * as message strings, empty when the value is accepted, or reported through assertFalse on an
 * ImportLogger.
 */
package kd.fi.er.opplugin.daily.web.importplugin.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 报账单导入帮助类
 */
public class ImportUtils {

    /**
     * 封装成导入中父子关系节点值
     *
     * @param object
     * @return
     */
    @SdkDeprecated
    public static JSONObject packageJsonObject(DynamicObject object) {
        // A null object yields null, not a reference with empty number and name.
        if (object == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        // importprop set to "number" marks the reference as matched by its number field; the name
        // is carried alongside it.
        obj.put("importprop", "number");
        obj.put("number", object.getString("number"));
        obj.put("name", object.getString("name"));
        return obj;
    }

    /**
     * Builds the same reference shape as the overload above, but from raw values and with no null
     * check, so null values are stored as given.
     */
    public static JSONObject packageJsonObject(Object number, Object name) {
        JSONObject obj = new JSONObject();
        obj.put("importprop", "number");
        obj.put("number", number);
        obj.put("name", name);
        return obj;

    }

    /**
     * 参数读取
     *
     * @param user
     * @return
     */
    public static Map<String, Object> getUserMap(DynamicObject user) {
        // Starts from an empty map, so a null user gives an empty map and never null. Otherwise
        // the map comes from createNewData for the user's primary key.
        Map<String, Object> resultMap = new HashMap<>();
        if (user != null) {
            resultMap = CoreBaseBillServiceHelper.createNewData(ErCommonUtils.getPk(user));

        }
        return resultMap;
    }

    /**
     * 获取员工实体
     *
     * @param number 人员编码
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getUserByNumber(String number) {
        //数据获取
        QFilter qFilter = new QFilter("number", QCP.equals, number);

        // Selects the user's header fields plus each entryentity row's position, department,
        // part-time flag and org structure. The user is matched by number through the cached
        // single-object loader.
        QFilter[] qFilters = {qFilter};
        String selectFields = "id,name,enable,number,phone,entryentity,"
                + "entryentity.id,entryentity.position,entryentity.dpt,"
                + "entryentity.ispartjob,entryentity.orgstructure";

        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
    }


    /**
     * 未填项目负责人，默认为申请人
     *
     * @param data
     */
    public static void setProjectOwer(Map<String, Object> data) {
        // Replaces projectower with the applier's number and id when projectower is absent or not
        // a number-matched reference. In that case an applier entry with those keys must be
        // present.
        JSONObject projectOwerJSON = (JSONObject) data.get("projectower");
        if (projectOwerJSON == null || !projectOwerJSON.getString("importprop").equals("number")) {
            projectOwerJSON = new JSONObject();
            JSONObject applierJSON = (JSONObject) data.get("applier");
            projectOwerJSON.put("number", applierJSON.getString("number"));
            projectOwerJSON.put("id", applierJSON.getString("id"));
            data.put("projectower", projectOwerJSON);
        }
    }

    /**
     * 导入场景项目负责人默认值取报销单上的默认值规则
     *
     * @param companyid
     * @return
     */
    public static JSONObject getProjectower(Long companyid, JSONObject applierJson, JSONObject currentUser) {

        // The result depends on the company's default-project-owner parameter. "0" returns the
        // applier object itself, not a copy. "1" returns a new object whose number joins the
        // applier and current user numbers with a comma, e.g. "A01" and "B02" give "A01,B02". Any
        // other value, a missing applier or current user, or a null companyid returns an empty
        // JSONObject.
        JSONObject owers = new JSONObject();
        if (companyid != null) {
            String defaultProjectOwerParam = SystemParamterUtil.getDefaultProjectOwer(companyid);
            if ("0".equals(defaultProjectOwerParam) && null != applierJson) {
                return applierJson;
            } else if ("1".equals(defaultProjectOwerParam) && null != applierJson && null != currentUser) {
                String number = String.join(",", applierJson.getString("number"), currentUser.getString("number"));
                owers.put("number", number);
            }
        }
        return owers;
    }

    /**
     * Loads every er_payeer record whose payer number matches and returns the first one met with
     * isdefault set. If none is flagged, the last one iterated is returned, and no matches return
     * null.
     */
    public static DynamicObject getPayer(String number) {

        String selectFields = "id,name,number,payeraccount,isdefault";
        QFilter qFilter = new QFilter("payer.number", QCP.equals, number);
        QFilter[] qFilters = new QFilter[]{qFilter};

        Map<Object, DynamicObject> payerMap =
                BusinessDataServiceHelper.loadFromCache("er_payeer", selectFields, qFilters);
        DynamicObject payer = null;
        for (Map.Entry<Object, DynamicObject> entry : payerMap.entrySet()) {
            payer = entry.getValue();
            if (payer.getBoolean("isdefault")) {
                break;
            }
        }
        return payer;
    }

    /**
     * 获取汇率
     *
     * @param sourceCurrencyNumber
     * @param targetCurrencyNumber
     * @param companyNumber
     * @param bizdate
     * @param dys
     * @param rateTable
     * @return
     */
    public static BigDecimal getExchangeRate(String sourceCurrencyNumber, String targetCurrencyNumber, String companyNumber, Date bizdate,
                                             Object dys, int rateTable) {
        // Resolves both currencies by number among enabled currencies and the company by number.
        // Their primary keys are then passed, with dys and rateTable unchanged, to the
        // system-parameter rate lookup.
        DynamicObject sourceCurrency = getCurrencyIdByNumber(sourceCurrencyNumber);
        DynamicObject targetCurrency = getCurrencyIdByNumber(targetCurrencyNumber);
        //公司id
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                new QFilter[]{new QFilter("number", "=", companyNumber)});

        return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(sourceCurrency),
                ErCommonUtils.getPk(targetCurrency), ErCommonUtils.getPk(company),
                dys, bizdate, rateTable);
    }

    /**
     * Does the same lookup without dys and rateTable, using the getExchangeRateFromSysParams
     * overload that takes only currencies, company and date.
     */
    public static BigDecimal getExchangeRate(String sourceCurrencyNumber, String targetCurrencyNumber, String companyNumber, Date bizdate) {
        DynamicObject sourceCurrency = getCurrencyIdByNumber(sourceCurrencyNumber);
        DynamicObject targetCurrency = getCurrencyIdByNumber(targetCurrencyNumber);
        //公司id
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_org", "id",
                new QFilter[]{new QFilter("number", "=", companyNumber)});

        return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(sourceCurrency),
                ErCommonUtils.getPk(targetCurrency), ErCommonUtils.getPk(company), bizdate);
    }

    /**
     * Matches the company by id instead of by number. The company is still loaded, and its key is
     * read from the loaded object.
     */
    public static BigDecimal getExchangeRate(String sourceCurrencyNumber, String targetCurrencyNumber, Long companyId, Date bizdate) {
        DynamicObject sourceCurrency = getCurrencyIdByNumber(sourceCurrencyNumber);
        DynamicObject targetCurrency = getCurrencyIdByNumber(targetCurrencyNumber);
        //公司id
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache(
                "bos_org", "id",
                new QFilter[]{new QFilter("id", "=", companyId)});
        return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(sourceCurrency),
                ErCommonUtils.getPk(targetCurrency), ErCommonUtils.getPk(company), bizdate);
    }

    /**
     * 币别获取
     *
     * @param number
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getCurrencyIdByNumber(String number) {
        // Matches the number among enabled currencies only, and selects priceprecision along with
        // id, name and number.
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and(new QFilter("enable", "=", true));
        String selectFields = "id,name,number,priceprecision";

        QFilter[] qFilters = {qFilter};
        DynamicObject dys = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectFields, qFilters);

        return dys;
    }

    /**
     * 获取公司
     *
     * @param orgNumber
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getOrgByNumber(String orgNumber) {
        DynamicObject dys = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "",
                new QFilter[]{new QFilter("number", "=", orgNumber)});

        return dys;
    }

    public static DynamicObject getCostCenterByNumber(String number) {
        // Uses the non-cached loader and accepts only a cost center whose enable value is "1".
        DynamicObject dys = BusinessDataServiceHelper.loadSingle("bos_costcenter", new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")});

        return dys;
    }

    public static boolean orgFreeze(Long id) {
        // Defaults to the "01" organization view.
        return orgFreeze(id, "01");
    }

    public static boolean orgFreeze(Long id, String treeType) {
        // Returns true only when a structure row exists for the org in the given view and its
        // isfreeze flag is set. An org with no row in that view counts as not frozen.
        String selectFields = "isfreeze";
        QFilter qFilterView = new QFilter("view.number", QCP.equals, treeType);
        QFilter qFilterOrg = new QFilter("org", QCP.equals, id);
        QFilter[] qFilters = {qFilterView, qFilterOrg};
        DynamicObject orgStructure = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org_structure", selectFields, qFilters);

        if (orgStructure != null && orgStructure.getBoolean("isfreeze")) {
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static DynamicObject getCompany(String number) {
        // Matches the company by number among organizations whose structure is in view 10, not
        // frozen and enabled, and is a leaf node when costcompanyonlyleaf is on. Only the id is
        // selected.
        QFilter qFilter = new QFilter("number", QCP.equals, number);
        qFilter.and("structure.view", QCP.equals, 10);
        /*增加判断组织是否冻结*/
        qFilter.and("structure.isfreeze", QCP.equals, false);
        /*如果费用承担公司只能选择末级组织的参数打开，额外增加末级组织判断*/
        if (ErCommonUtils.costcompanyonlyleaf()) {
            qFilter.and("structure.isleaf", QCP.equals, true);
        }
        /*增加判断组织是否可用*/
        qFilter.and("enable", QCP.equals, true);
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{qFilter});
    }

    /**
     * 是否启用费用项目
     *
     * @param number
     * @return
     */
    @SdkDeprecated
    public static boolean isenableExpenseItem(String number, String entityName) {
        // An empty or null number always gives false.
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        // The item must be a leaf and enabled in er_expenseitemedit, and its er_expenseitembill
        // row for the bill type named entityName must also be enabled. A missing row at either
        // step gives false.
        DynamicObject expenseItem = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "enable,isleaf",
                new QFilter[]{new QFilter("number", QCP.equals, number), new QFilter("isleaf", QCP.equals, true)});
        if (expenseItem != null && expenseItem.getBoolean("enable")) {
            // 校验费用项目在该单据类型下是否启用
            DynamicObject billtype = QueryServiceHelper.queryOne("er_expenseitembill", "enable", new QFilter[]{new QFilter("expenseitem.number", QCP.equals, number), new QFilter("billtype.number", QCP.equals, entityName)});
            return billtype != null && billtype.getBoolean("enable");
        }
        return false;
    }

    /**
     * 格式化日期
     *
     * @param str
     * @throws Exception
     */
    public static Date formatDate(String str) throws Exception {

        // Chooses the pattern from the string length alone: 10 characters means date only, and 19
        // means date and time. Any other length throws NumberFormatException before parsing. The
        // formatter keeps SimpleDateFormat's default lenient parsing.
        DateFormat simpleDateFormat;
        int dateStrLen = str.length();
        if (dateStrLen == 10) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else if (dateStrLen == 19) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } else {
            throw new NumberFormatException();
        }
        return simpleDateFormat.parse(str);
    }

    // 是否属于费用承担范围之内
    @SdkDeprecated
    public static String checkCostDeptSelectInRange(long applierId, long currentCompanyId, long costDeptId) {

        // Returns an empty string when costDeptId is in the allowed set for the company's
        // costdeptscope parameter, or when the scope is not 2, 4, 6, 8 or 10. Otherwise it returns
        // a localized message naming the scope. Allowed sets are kept in ThreadCache, so later
        // calls on the same thread reuse them without reloading.
        String costdeptScope = (String) ErCommonUtils.getEMParameter(currentCompanyId, "costdeptscope");
        Set<Long> allSubOrgWithoutCompany = null;
        String scopeName = getScopeName(costdeptScope);
        Long costcompanyId = -1L;
        // Scopes 4 and 6 depend on the applier, so the applier is part of their cache key.
        Object cacheKey = "4".equals(costdeptScope) || "6".equals(costdeptScope)
                ? String.format("%s-%s-%s", currentCompanyId, applierId, costdeptScope) : currentCompanyId;
        //判断是否在流程缓存中存在组织集合
        if (!ThreadCache.exists(cacheKey)) {
            // Scopes 2 and 10 store their set under the bare company id, which is their cacheKey.
            // Scope 8 never writes under cacheKey, so it reaches its own key check inside its
            // case.
            switch (costdeptScope) {
                case "2":// 申请人公司及下级
                    // All subordinate orgs of the current company in view "01" form the allowed
                    // set.
                    allSubOrgWithoutCompany = OrgUnitServiceHelper.getAllSubordinateOrgs("01", Lists.newArrayList(currentCompanyId), true).stream().collect(Collectors.toSet());
                    ThreadCache.put(currentCompanyId, null == allSubOrgWithoutCompany ? new HashSet<>() : allSubOrgWithoutCompany);
                    break;
                case "4":// 申请人任职公司
                    QFilter qFilter = new QFilter("id", "=", applierId);
                    DynamicObject applier =
                            BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                                    "entryentity.dpt", new QFilter[]{qFilter});
                    // Each of the applier's position rows gives a department, which
                    // initCompanyByDept maps to a company. The allowed set is every subordinate
                    // org of those companies. applierId must name an existing user, because the
                    // loaded object is used directly.
                    DynamicObjectCollection depts = applier.getDynamicObjectCollection("entryentity");
                    List<Long> dpt = depts.stream().map(v -> ErCommonUtils.getPk(v.get("dpt"))).collect(Collectors.toList());
                    List<Long> companyIds = dpt.stream().map(CoreBaseBillServiceHelper::initCompanyByDept)
                            .collect(Collectors.toList());
                    allSubOrgWithoutCompany = OrgUnitServiceHelper.getAllSubordinateOrgs("01", companyIds, true).stream().collect(Collectors.toSet());
                    ThreadCache.put(cacheKey, null == allSubOrgWithoutCompany ? new HashSet<>() : allSubOrgWithoutCompany);
                    break;
                case "6":// 申请人任职部门
                    QFilter qf = new QFilter("id", "=", applierId);
                    DynamicObject applierv = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                            "entryentity.dpt", new QFilter[]{qf});
                    DynamicObjectCollection deptList = applierv.getDynamicObjectCollection("entryentity");
                    // Here the allowed set is only the applier's own department ids, with no
                    // subordinates.
                    allSubOrgWithoutCompany = deptList.stream().map(v -> ErCommonUtils.getPk(v.get("dpt"))).collect(Collectors.toSet());
                    ThreadCache.put(cacheKey, null == allSubOrgWithoutCompany ? new HashSet<>() : allSubOrgWithoutCompany);
                    break;
                case "8":// 费用承担公司
                    allSubOrgWithoutCompany = new HashSet<>();

                    // The cost company id is read from ThreadCache under
                    // "entrycostcompany.number", where the caller must have put it. When it is
                    // absent, the set stays empty and any department is rejected. A non-numeric
                    // value becomes -1.
                    Object val = ThreadCache.get("entrycostcompany.number");
                    if (null != val) {
                        costcompanyId = NumberUtils.toLong(val.toString(), -1);

                        // For example, company 100 and cost company 200 give the key "100-200". A
                        // hit reuses that set and leaves the switch.
                        String key = String.format("%s-%s", currentCompanyId, costcompanyId);
                        if (ThreadCache.exists(key)) {
                            allSubOrgWithoutCompany = (Set<Long>) ThreadCache.get(key);
                            break;
                        }

                        QFilter org = new QFilter("org.id", QCP.equals, costcompanyId);
                        QFilter filtertreeType = new QFilter("view.treetype", QCP.equals, "01");
                        DynamicObject orginfo = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[]{filtertreeType, org});
                        List<Long> costCompanyIds = Collections.singletonList(costcompanyId);
                        // Subordinates in view 1 are added only when the cost company has a
                        // structure row in tree type "01". Administrative-org relations of the
                        // cost company are added in either case.
                        if (null != orginfo) {
                            List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, costCompanyIds, true);
                            allSubOrgWithoutCompany.addAll(allOrgList);
                        }

                        List<Long> relationOrgList = OrgUnitServiceHelper.getAdminOrgRelation(costCompanyIds, true);
                        allSubOrgWithoutCompany.addAll(relationOrgList);

                        ThreadCache.put(key, null == allSubOrgWithoutCompany ? new HashSet<>() : allSubOrgWithoutCompany);
                    }
                    break;
                case "10":// 本公司
                    // 获取当前公司下级
                    List<Long> orgList = OrgUnitServiceHelper
                            .getSubOrgLimitLevel(Lists.newArrayList(currentCompanyId), 1, true);
                    // 本公司下级
                    Map<Object, DynamicObject> allSubOrgWithoutCompanyMap =
                            BusinessDataServiceHelper.loadFromCache(orgList.toArray(),
                                    MetadataServiceHelper.getDataEntityType("bos_org"));
                    allSubOrgWithoutCompany = new HashSet<>(orgList.size());
                    List<String> excludePattern = Arrays.asList("1", "2");
                    // Level-1 suborgs of the current company are loaded as bos_org objects. Null
                    // entries and ids that are null or 0 are skipped.
                    for (Map.Entry<Object, DynamicObject> companyEntry : allSubOrgWithoutCompanyMap.entrySet()) {
                        DynamicObject company = companyEntry.getValue();
                        if (company == null) {
                            continue;
                        }
                        Long companyPk = ErCommonUtils.getPk(company);
                        if (companyPk == null || companyPk == 0) {
                            continue;
                        }
                        // The current company is added before the pattern check, so it stays in
                        // the set even when it has no orgpattern or an excluded pattern type.
                        if (companyPk.compareTo(currentCompanyId) == 0) { // 本公司
                            allSubOrgWithoutCompany.add(companyPk);
                        }
                        DynamicObject orgpattern = company.getDynamicObject("orgpattern");
                        if (orgpattern == null) {
                            continue;
                        }
                        String patterntype = orgpattern.getString("patterntype");
                        // Other suborgs are kept unless their patterntype is "1" or "2".
                        if (excludePattern.contains(patterntype)) {
                            // 排除指定组织形态
                            continue;
                        }
                        allSubOrgWithoutCompany.add(companyPk);
                    }
                    ThreadCache.put(currentCompanyId, null == allSubOrgWithoutCompany ? new HashSet<>() : allSubOrgWithoutCompany);
                    break;
                default:
                    return "";
            }
        } else {
            // On a cache hit, the set stored by an earlier call on this thread is used as is.
            allSubOrgWithoutCompany = (Set<Long>) ThreadCache.get(cacheKey);
        }
        // Membership of costDeptId is the whole test. For example, scope 6 with departments {11,
        // 12} accepts 12 and rejects 13 with the scope-named message.
        if (null != allSubOrgWithoutCompany && allSubOrgWithoutCompany.contains(costDeptId)) {
            return "";
        } else {
            return String.format(ResManager.loadKDString(
                    "\u5f53\u524d\u7533\u8bf7\u4eba\u516c\u53f8\u7684\u8d39\u7528\u627f\u62c5\u90e8\u95e8\u9009\u62e9\u8303\u56f4\u662f\u201c%1$s\u201d\uff0c\u5bfc\u5165\u7684\u8d39\u7528\u627f\u62c5\u90e8\u95e8\u4e0d\u5728\u9009\u62e9\u8303\u56f4\u5185\u3002", "ImportUtils_2", "fi-er-business"),
                    scopeName);
        }
    }

    private static String getScopeName(String costdeptScope) {
        // Maps the scope code to its localized label for the message; unknown codes give an empty
        // label.
        switch (costdeptScope) {
            case "2":
                return ResManager.loadKDString("\u672c\u516c\u53f8\u53ca\u4e0b\u7ea7", "ImportUtils_0", "fi-er-business");
            case "4":
                return ResManager.loadKDString("\u4efb\u804c\u516c\u53f8", "ImportUtils_1", "fi-er-business");
            case "6":
                return ResManager.loadKDString("\u4efb\u804c\u90e8\u95e8", "ImportUtils_3", "fi-er-business");
            case "8":
                return ResManager.loadKDString("\u8d39\u7528\u627f\u62c5\u516c\u53f8", "ImportUtils_4", "fi-er-business");
            case "10":
                return ResManager.loadKDString("\u672c\u516c\u53f8", "ImportUtils_5", "fi-er-business");
            default:
                return "";
        }
    }

    public static boolean assertFalse(ImportLogger logger, int index, String msg) {
        // Logs msg against the row index, calls fail() on the logger, and returns false so that a
        // check can end with return assertFalse(...).
        logger.log(index, msg);
        logger.fail();
        return false;
    }

    public static boolean isValidDate(String dateString, String...dateFormat) {

        // Without a pattern argument, yyyy-MM-dd is used; only the first extra argument counts.
        String DATE_FORMAT = "yyyy-MM-dd";
        if (null != dateFormat && dateFormat.length > 0) {
            DATE_FORMAT = dateFormat[0];
        }
        // STRICT rejects out-of-range fields, so a 30th of February gives false.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT.replace("yyyy", "uuuu")).withResolverStyle(ResolverStyle.STRICT);
        ParsePosition position = new ParsePosition(0);
        // The date counts as valid only when it parses and resolves strictly (yyyy read as uuuu, as
        // STRICT resolves no year-of-era without an era) and parsing consumes the whole string.
        try {
            dateTimeFormatter.parse(dateString, position);
        } catch (DateTimeParseException e) {
            return false;
        }
        // A full match followed by extra text also fails: ten valid date characters plus one more
        // leave the index at 10 against a length of 11.
        if (position.getIndex() != dateString.length()) {
            return false;
        }
        return true;
    }


}
