/*
 * Static helpers for the expense module: company-level parameter lookups, money and date
 * formatting, JSON conversion, small collection utilities, and helpers for forms and data models.
 * Most parameter getters call getEMParameter(long, String). That method loads the company's whole
 * parameter map once per thread and caches it in ThreadCache under THREAD_CACHE_KEY plus the
 * company id. It then reads a lower-cased key, and each getter applies its own default when the
 * value is absent. saveEMParameter writes to the parameter store and replaces that thread cache
 * entry. A counter kept in the "er" AppCache alternates between 0 and 1 to limit resends.
 */
package kd.fi.er.business.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.model.EntityInfo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 费用云公共函数库<br>
 */
public class ErCommonUtils {
    private static final Log log = LogFactory.getLog(ErCommonUtils.class);
    /**
     * Sentinel stored in ThreadCache when a company has no parameter map. It lets getEMParameter
     * tell "loaded, but nothing there" apart from "not loaded yet", so an empty result is not
     * fetched again within the same thread.
     */
    private static final Object NULL_OBJECT = new Object();
    /**
     * Prefix of the per-company thread cache key, joined to the company id as "prefix,companyId".
     * getEMParameter and saveEMParameter must build the key the same way to share the entry.
     */
    private static final String THREAD_CACHE_KEY = "kd.fi.er.business.utils.ErCommonUtils.getEMParameter(long, String)";
    /**
     * Value at which getResendCountFromAppCache removes its counter instead of incrementing it.
     */
    public static final int RESEND_COUNT = 1;


    public static boolean isResearchEnvironment() {
        String tenantId = RequestContext.get().getTenantId();
        // The names are joined with commas into one string, and the tenant id is tested with
        // String.contains. The result is therefore a substring match against that combined text,
        // not an element match.
        String researchEnvs = String.join(",",new String[]{"tenant_devfi_dev","tenant_devfi_test","tenant_patchfi_dev","tenant_feature_sit_fi_dev","baseline_a","baseline_b","baseline_c"});
        return researchEnvs.contains(tenantId);
    }

    /**
     * 生成单据ID
     * @param dataModel
     * @return
     */
    public static Long genBillIdIfNotExist(IDataModel dataModel) {
        // Delegates to the DynamicObject overload using the model's root data entity, so the
        // generated id is written into the model's own entity.
        return genBillIdIfNotExist(dataModel.getDataEntity());
    }

    /**
     * 生成单据ID
     */
    public static Long genBillIdIfNotExist(DynamicObject dataEntity) {
        // The primary key is cast to Long, so the entity's key must be a Long or null. Both null
        // and 0 count as "no id yet".
        Long billId = (Long)dataEntity.getPkValue();
        if(billId == null || Objects.equals(billId, 0L)) {
            // A new id is generated for this entity's type and written to the "id" field. A later
            // call that sees the set key returns the same id instead of generating another.
            billId = ORM.create().genLongId(dataEntity.getDataEntityType());
            dataEntity.set("id", billId);
        }
        return billId;
    }


    /**
     * 数据连接,仅用于临时用途,主要解决中间可能有空值的情况,不适合大规模使用
     *
     * @param arr
     * @param separator
     * @return
     */
    public static String join(String[] arr, String separator) {
        StringBuilder sb = new StringBuilder();
        // Every element is appended with a trailing separator, and StringBuilder writes null
        // elements as the text "null". For example, {"a", null, "b"} with "," gives "a,null,b".
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]).append(separator);
        }
        // The final separator is cut off at its last occurrence. An empty array leaves the builder
        // empty, so the method returns null rather than an empty string.
        if (sb.length() > 0) {
            return sb.substring(0, sb.lastIndexOf(separator));
        }
        return null;
    }

    /**
     * 数据连接,仅用于临时用途,主要解决中间可能有空值的情况,不适合大规模使用
     * 尽量使用commons里面的类似函数,聚集在org.apache.commons.lang.StringUtils.join函数的重载中
     *
     * @param arr
     * @param separator
     * @return
     */
    public static String join(Collection arr, String separator) {
        StringBuilder sb = new StringBuilder();
        // Same scheme as the array version: elements go through String.valueOf semantics, and an
        // empty collection returns null.
        for (Object obj : arr) {
            sb.append(obj).append(separator);
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.lastIndexOf(separator));
        }
        return null;
    }

    /**
     * 数据连接,仅用于临时用途,主要解决中间可能有空值的情况,不适合大规模使用
     *
     * @param arr
     * @param separator
     * @return
     */
    public static String join(String separator, String... arr) {
        // The varargs array is cloned before delegating to the array version, which builds the
        // joined text.
        String[] arrnew = arr.clone();
        return join(arrnew, separator);
    }


    /**
     * @param entity
     * @return
     */
    @SdkDeprecated
    public static Long getPk(Object entity) {
        // A DynamicObject's key is returned directly when it is a Long; any other key type is
        // parsed from its toString, so a String key "123" becomes 123L. Raw Long and Integer
        // inputs are widened the same way, and all other types return null.
        if (entity instanceof DynamicObject) {
            Object pkValue = ((DynamicObject) entity).getPkValue();
            if (pkValue instanceof Long) {
                return (Long) pkValue;
            } else {
                return Long.valueOf(pkValue.toString());
            }
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else if (entity instanceof Integer) {
            return Long.valueOf(entity.toString());
        } else {
            return null;
        }
    }

    /**
     * 将pojo对象转换为json字符串
     *
     * @param obj
     * @return
     */
    public static String pojo2Json(Object obj) {
        try {
            // A fresh ObjectMapper is built on each call. NON_NULL drops null-valued properties
            // from the output, and any Jackson exception is rethrown wrapped in a
            // RuntimeException.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 将json字符串转换为pojo对象
     *
     * @param type
     * @param json
     * @return
     */
    public static <T> T json2Pojo(Class<T> type, String json) {
        try {
            // Deserializes json into the given class with a fresh mapper and wraps any failure in
            // a RuntimeException, so callers never see checked exceptions.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.readValue(json, type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null and empty are treated alike by these isEmpty overloads.
     */
    public static boolean isEmpty(Map map) {
        return null == map || map.isEmpty();
    }

    public static boolean isEmpty(Collection collection) {
        return null == collection || collection.size() == 0;
    }

    public static boolean isEmpty(Object[] arr) {
        return null == arr || arr.length == 0;
    }


    /**
     * 将Collection转化为map
     *
     * @param collection
     * @return
     */
    public static Map key2Map(Collection collection) {
        // Each element becomes both key and value, so duplicate elements collapse into one entry.
        // The map serves as a hash lookup set for filter.
        Map map = Maps.newHashMapWithExpectedSize(collection.size());
        for (Object value : collection) {
            map.put(value, value);
        }
        return map;
    }

    /**
     * 将Array转化为map
     *
     * @param arr
     * @return
     */
    public static Map key2Map(Object[] arr) {
        Map map = Maps.newHashMapWithExpectedSize(arr.length);
        for (Object value : arr) {
            map.put(value, value);
        }
        return map;
    }

    /**
     * Returns the elements of list that do not appear in filterList, keeping their order and any
     * repeats. For example, list [1,2,2,3] with filterList [2] gives [1,3]. Membership uses
     * equals/hashCode through key2Map.
     */
    public static List filter(List filterList, List list) {
        List retList = new ArrayList<>();
        Map filterMap = key2Map(filterList);
        for (Object obj : list) {
            if (!filterMap.containsKey(obj)) {
                retList.add(obj);
            }
        }
        return retList;
    }


    /**
     * Array version of filter. It returns a new Object[] holding the elements of arr that are
     * absent from filterArr, in the original order.
     */
    public static Object[] filter(Object[] filterArr, Object[] arr) {
        List retList = new ArrayList<>();
        Map filterMap = key2Map(filterArr);
        for (Object obj : arr) {
            if (!filterMap.containsKey(obj)) {
                retList.add(obj);
            }
        }
        return retList.toArray();
    }


    /**
     * 获取借款单金额校验类型（关联预算、关联费用申请单）
     *
     * @param companyId
     * @return
     */
    @SdkDeprecated
    public static Object getLoanCheckType(long companyId) {
        // Reads company parameter er010 and returns its string form, or "2" when the parameter is
        // not set.
        Object loanCheckType = getEMParameter(companyId, "er010");
        return (loanCheckType == null) ? "2" : loanCheckType.toString();
    }

    /**
     * 关联费用申请单时，是否可关联交通报销单
     *
     * @return
     * @isEnableTripStandard 返回true可关联，返回false不可关联
     */
    @Deprecated
    public static boolean getEnableTripStandard(long companyId) {
        return SystemParamterUtil.isEnableTripStandard(companyId);
    }

    /**
     * 根据单据状态更新费用申请单行程明细行的状态
     *
     * @param bill
     * @param billState
     */
    @Deprecated
    public static void updateBillEntryState(DynamicObject bill, String billState) {
        // Every row of the tripentry collection gets the same status value. Nothing is saved here;
        // the change stays on the passed bill object.
        DynamicObjectCollection tripenrtys = bill.getDynamicObjectCollection("tripentry");
        for (DynamicObject tripenrty : tripenrtys) {
            tripenrty.set("tripentrystatus", billState);
        }
    }

    /**
     * 补贴天数
     *
     * @return
     */
    @Deprecated
    public static int getSubsidiesDays(long companyId) {
        // A missing parameter gives 0. A value whose text is not an integer makes Integer.parseInt
        // throw NumberFormatException.
        Object value = getEMParameter(companyId, "subsidiesdays");
        if (value == null) {
            return 0;
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * 从缓存中获取重发次数，达到RESEND_COUNT时清除缓存，否则次数加1后写回缓存，
     * 作为重发次数的判断标志，避免陷入死循环
     *
     * @param key
     * @return
     */
    public static int getResendCountFromAppCache(String key) {
        // Trace from an empty cache. The first call sees null, returns 0 and stores 1. The second
        // call reads 1, which equals RESEND_COUNT, so it removes the key and returns 1. A third
        // call starts over at 0. Callers therefore get 0 and 1 alternately per key.
        Integer count = AppCache.get("er").get(key, Integer.class);
        int countFlag = 0;
        int result = 0;
        if (null != count) {
            result = countFlag = count;
            countFlag++;
        } else {
            result = countFlag;
            countFlag++;
        }
        if (result == RESEND_COUNT) {
            AppCache.get("er").remove(key);
        } else {
            AppCache.get("er").put(key, countFlag);
        }
        return result;
    }

    /**
     * 清除appcache中的key
     *
     * @param key
     */
    public static void removeKeyFromAppCache(String key) {
        AppCache.get("er").remove(key);
    }

    /**
     * 放到appcache
     *
     * @param key
     * @param value
     */
    @SdkDeprecated
    public static void putKeyValueToAppCache(String key, Object value) {
        AppCache.get("er").put(key, value);
    }

    /**
     * 从appcache中获取
     *
     * @param key
     * @param clazz
     * @param <T>
     * @return
     */
    @SdkDeprecated
    public static <T> T getKeyValueFromAppCache(String key, Class<T> clazz) {
        return AppCache.get("er").get(key, clazz);
    }

    /**
     * 通过部门id获取公司id
     *
     * @param orgId
     * @return
     */
    public static Long getCompanyIdByOrgId(Long orgId) {
        // Takes the "id" entry of the company map that OrgUnitServiceHelper resolves for the org
        // and casts it to Long.
        return (Long) OrgUnitServiceHelper.getCompanyfromOrg(orgId).get("id");
    }

    /**
     * 是否支持发票后置,默认启用
     *
     * @param companyId
     * @return
     */
    public static int getEnableInvoiceAfterReimburse(long companyId) {
        // Absent parameter means enabled (1). Otherwise the stored value is parsed as an int.
        Object emParameter = getEMParameter(companyId, "invoiceAfterReimburse");
        if (emParameter != null) {
            return Integer.parseInt(emParameter.toString());
        }
        return 1;
    }

    /**
     * 是否支持支付后置,默认关闭
     *
     * @param companyId
     * @return
     */
    public static int getEnablePayAfterInvoice(long companyId) {
        // Absent parameter means disabled (0). Otherwise the stored value is parsed as an int.
        Object emParameter = getEMParameter(companyId, "payAfterInvoice");
        if (emParameter != null) {
            return Integer.parseInt(emParameter.toString());
        }
        return 0;
    }

    /**
     * 是否启用变更审批流程中调整项目费用承担
     *
     * @return
     */
    @Deprecated
    public static int getEnableAlterCostBear(long companyId) {
        // Absent parameter gives 0, which getAlterCostBearFromPageCache reads as "not enabled".
        Object emParameter = getEMParameter(companyId, "alterCostBear");
        if (emParameter != null) {
            return Integer.parseInt(emParameter.toString());
        }
        return 0;
    }

    /**
     * 获取原费用承担项显示类型
     * 0:全部显示 1: 只显示启用费用承担项 2.只显示停用费用承担项 3：都不显示
     */
    @SdkDeprecated
    public static int getExpenseAssumeShowTypes(long companyId) {
        // Absent parameter gives display type 1 from the scale in the Javadoc.
        Object emParameter = getEMParameter(companyId, "expensesassumeshowtypes");
        if (emParameter != null) {
            return Integer.parseInt(emParameter.toString());
        }
        return 1;
    }

    /**
     * 存储限制，判断单据类型是否在存储限制参数配置的单据列表中
     */
    public static boolean storageLimits(Long companyId, String entityType) {
        // companyId is unboxed for getEMParameter, so it must not be null. The stored value is
        // cast to String.
        String value = (String) getEMParameter(companyId, "storageLimits");
        if (value == null || StringUtils.isEmpty(value)) {
            return false;
        }
        // The value is split on commas with no trimming. An entity type matches only when it
        // equals one piece exactly, so "a, b" matches "a" and " b" but not "b".
        List<String> billList = Arrays.asList(value.split(","));
        return billList.contains(entityType);
    }

    /**
     * 费用云获取公司级参数
     *
     * @param companyId     公司ID
     * @param parameterName
     * @return
     */
    @SdkDeprecated
    public static Object getEMParameter(long companyId, String parameterName) {
        // One cache entry per company holds that company's whole parameter map, and every
        // parameter name for that company is read from the same entry.
        String key = String.format("%s,%s", THREAD_CACHE_KEY, companyId);
        Object paramData = null;
        Object value = null;
        // Cache hit: the sentinel is turned back into null, and the lookup is done on the
        // lower-cased parameter name. Hits return before the log line, so logging happens only on
        // the first load per company in a thread.
        if (ThreadCache.exists(key)) {
            paramData = ThreadCache.get(key);
            if (paramData == NULL_OBJECT) {
                paramData = null;
            }
            if (null != paramData) {
                value = ((Map<String, Object>) paramData).get(parameterName.toLowerCase());
            }
            return value;
        }
        // Cache miss: the map is loaded once through the system parameter cache and stored even
        // when absent (as NULL_OBJECT), so later calls in this thread skip the load.
        AppParam appParam = getAppParam(companyId);
        paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (null == paramData) {
            ThreadCache.put(key, NULL_OBJECT);
        } else {
            ThreadCache.put(key, paramData);
        }
        if (null != paramData) {
            value = ((Map<String, Object>) paramData).get(parameterName.toLowerCase());
        }
        log.info("费用获取参数>>>> companyId: " + companyId
                + ", parameterName : " + parameterName
                + ", value : " + (value == null ? ("") : (value)));
        return value;
    }

    /**
     * 根据组织id列表批量获取某公司级参数值
     * @param companyIds
     * @param parameterName
     * @return
     */
    public static Map<Long, Object> getEMParameter(List<Long> companyIds, String parameterName) {
        // The AppParam is built from the first company id, so the list must be non-empty. The
        // batch loader then fetches all listed companies at once.
        AppParam appParam = getAppParam(companyIds.get(0));
        Map<String, Map<String, Object>> paramsMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, companyIds);
        Map<Long, Object> result = new HashMap<>(paramsMap.size());
        // The loader's String keys are parsed back to Long. Each company maps to its value for the
        // lower-cased parameter name, which is null when that company's map lacks the name.
        paramsMap.forEach((k, v) -> result.put(Long.valueOf(k), v.get(parameterName.toLowerCase())));
        return result;
    }

    /**
     * 查询固定资产参数
     *
     * @param companyId
     * @param parameterName
     * @return
     */
    public static Object getFAParameter(long companyId, String parameterName) {
        // No thread cache is used here. Each call goes to the system parameter cache with the
        // fixed-asset AppParam from getFaParam.
        Object paramData = null;
        log.info("开始调用接口获取paramData>>>> companyId: " + companyId);
        AppParam appParam = getFaParam(companyId);
        paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        log.info("结束调用接口获取paramData>>>> companyId: " + companyId);
        Object value = null;
        if (null != paramData) {
            value = ((Map<String, Object>) paramData).get(parameterName.toLowerCase());
        }
        log.info("固定资产获取参数>>>> companyId: " + companyId
                + ", parameterName : " + parameterName
                + ", value : " + (value == null ? ("") : (value)));
        return value;
    }

    /**
     * 是否启用扫描云影像识别发票(差旅报销单系统参数)
     *
     * @return
     */
    public static boolean isNeedImageScan(boolean imageParam, DynamicObject company, boolean isNoInvoice, String isAllInvoice) {

        // 无纸化报账时，无发票状态不需要影像扫描
        boolean paperlessParam = false;
        if (company != null) {
            // The company's key is cast to Long before the paperless-report setting is read. With
            // no company, paperless is treated as off.
            Long companyId = (Long) company.getPkValue();
            paperlessParam = SystemParamterUtil.isPaperlessReport(companyId);
        }
        // The method returns false only when image integration is on, paperless reporting is on,
        // and the bill either has no invoice or has an isAllInvoice state of "1" or "0". Every
        // other combination returns true, including when imageParam is false.
        if (imageParam) {
            if (!paperlessParam) {
                return true;
            } else {
                // This check always passes inside the else branch, since paperlessParam is already
                // known to be true there.
                if (paperlessParam) {
                    if (isNoInvoice || StringUtils.equals(isAllInvoice, "1") || StringUtils.equals(isAllInvoice, "0")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean isNeedImageScan(boolean imageParam, DynamicObject company, boolean isNoInvoice, String isAllInvoice, boolean needUploadInvoice) {

        // 无纸化报账时，无发票状态仅在有待上传的纸票/附件时需要影像扫描
        boolean paperlessParam = false;
        if (company != null) {
            Long companyId = (Long) company.getPkValue();
            paperlessParam = SystemParamterUtil.isPaperlessReport(companyId);
        }
        log.info("是否集成发票云影像：" + imageParam + "，发票状态：" + isAllInvoice + "，有待上传的纸票/附件：" + needUploadInvoice + "，无纸化报账：" + paperlessParam);
        // Same decision as the four-argument version, except that in the paperless no-invoice case
        // the result follows needUploadInvoice. Pending paper invoices or attachments still
        // require a scan.
        if (imageParam) {
            if (!paperlessParam) {
                return true;
            } else {
                if (isNoInvoice || StringUtils.equals(isAllInvoice, "1") || StringUtils.equals(isAllInvoice, "0")) {
                    if (needUploadInvoice) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 费用云获取公司级参数
     *
     * @param companyId
     * @param parameterName
     * @return
     */
    public static Object getEMParameterUpdate(Long companyId, String parameterName) {
        // Unlike getEMParameter, this reads the system parameter cache directly on every call
        // without the per-thread copy. It expects the loaded map to be non-null.
        AppParam appParam = getAppParam(companyId);
        Map<String, Object> appParaCache = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return appParaCache.get(parameterName.toLowerCase());
    }

    /**
     * 保存费用云公司级参数
     *
     * @param companyId
     * @param parameterName
     * @param value
     */
    public static void saveEMParameter(long companyId, String parameterName, Object value) {
        AppParam appParam = getAppParam(companyId);
        // The company's current map is loaded, updated in place under parameterName exactly as
        // given, and saved back whole with the same app, view type, org and account book.
        Map<String, Object> paramCacheMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        paramCacheMap.put(parameterName, value);
        SystemParamServiceHelper.saveAppParameter(appParam.getAppId(), appParam.getViewType(), appParam.getOrgId(), appParam.getActBookId(), paramCacheMap);

        // The saved map replaces the company's entry that getEMParameter reads from the thread
        // cache, so a later read in the same thread sees the new value.
        ThreadCache.put(String.format("%s,%s", THREAD_CACHE_KEY, companyId), paramCacheMap);
    }

    /**
     * Both getAppParam overloads build the same AppParam: a fixed app id, view type "01", the
     * company as org, and account book 0. The boxed overload serves callers holding a Long, such
     * as getEMParameterUpdate.
     */
    private static AppParam getAppParam(long companyId) {
        String appId = "10MYBGBYHXDU";
        String viewType = "01";
        Long orgId = companyId;
        Long actBookId = 0L;
        return new AppParam(appId, viewType, orgId, actBookId);
    }

    private static AppParam getAppParam(Long companyId) {
        String appId = "10MYBGBYHXDU";
        String viewType = "01";
        Long orgId = companyId;
        Long actBookId = 0L;
        return new AppParam(appId, viewType, orgId, actBookId);
    }

    /**
     * Same layout as getAppParam but with a different fixed app id, which getFAParameter uses for
     * fixed-asset parameters.
     */
    private static AppParam getFaParam(long companyId) {
        String appId = "83bfebc800001aac";
        String viewType = "01";
        Long orgId = companyId;
        Long actBookId = 0L;
        return new AppParam(appId, viewType, orgId, actBookId);
    }

    /*
     * java8 提供 Date和LocalDate转换方法如下：
     * 1、public static Date from(Instant instant)
     * 该方法将一个Instant对象转换为Date。
     * 2、public Instant toInstant()
     * 这是一个默认方法，在Date中定义的。该方法将Date转换为Instant，结果的Instant对象可以转换回Date。
     * 因此，将Date转换为LocalDate的策略是：将Date转换为Instant，然后将Instant转换为LocalDate。
     */

    /*
     *将java.util.Date转换为java.time.LocalDate。默认采用系统时区作为参照.
     * from()可以理解为Instant其中的一种构造模式
     * 将Date对象转换为LocalDate对象的第一步是将其转换为Instant对象；
     * 一旦拥有Instant对象，所需要做的就是使用系统默认时区转换它的工作。
     */
    @SdkDeprecated
    public static LocalDate getLocalDateFromDate(Date date) {
        // Null in gives null out. The conversion uses the JVM default zone, so the same Date can
        // map to different LocalDates on servers in different zones.
        if (date == null) {
            return null;
        }
        Instant instant = date.toInstant();
        ZoneId zoneId = ZoneId.systemDefault();
        return instant.atZone(zoneId).toLocalDate();
    }

    /*
     *将java.time.LocalDate转换为java.util.Date。默认采用系统时区作为参照.
     * 将LocalDate对象转换为Date对象刚好与将Date对象转换为LocalDate对象相反；
     * 首先将LocalDate对象转换为Instant对象，并从Instant创建一个新的Date
     */
    @SdkDeprecated
    public static Date getDateFromLocalDate(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }
        // The result is midnight at the start of that day in the JVM default zone. Converting it
        // back with getLocalDateFromDate under the same zone returns the original LocalDate.
        ZoneId zoneId = ZoneId.systemDefault();
        Instant instant = localDate.atStartOfDay(zoneId).toInstant();
        return Date.from(instant);
    }

    /**
     * 获取带币别符号的金额
     *
     * @return
     * @deprecated 建议直接使用currencyBO.formatCurrency来格式化金额,并带币别符号
     */
    @Deprecated
    @SdkDeprecated
    public static String getMoneyStringWithSymbol(BigDecimal amount, CurrencyBO currencyBO) {

        // The placeholder is overwritten on the next line by the currency-specific formatting.
        String formattedAmount = "0.00";
        formattedAmount = getFormattedMoneyString(amount, currencyBO);

        String language = ResManager.getLanguage();
        if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
            // 中文环境币别符号在前
            return currencyBO.getSymbol() + formattedAmount;
        } else {
            // 其他语言环境币别符号在后
            return formattedAmount + currencyBO.getSymbol();
        }
    }

    /**
     * 格式化金额(不带币别符号)
     *
     * @param amount
     * @param currencyBO
     * @return
     * @deprecated 建议直接使用currencyBO.formatCurrency来格式化金额
     */
    @Deprecated
    @SdkDeprecated
    public static String getFormattedMoneyString(BigDecimal amount, CurrencyBO currencyBO) {
        // A null amount is formatted as zero. It is rounded half-even to the currency's precision
        // before the currency's own DecimalFormat is applied.
        amount = Objects.isNull(amount) ? BigDecimal.ZERO : amount;
        amount = amount.setScale(currencyBO.getPrecision(), RoundingMode.HALF_EVEN);
        return currencyBO.getDefaultDecimalFormat().format(amount);
    }

    /**
     * 格式化金额(不带币别符号)
     *
     * @param amount
     * @param precision 币别精度
     * @return
     */
    public static String getFormattedMoneyString(BigDecimal amount, int precision) {
        // Half-even rounding sends a tie to the even digit. At precision 2, 2.345 becomes 2.34 and
        // 2.355 becomes 2.36.
        amount = Objects.isNull(amount) ? BigDecimal.ZERO : amount;
        amount = amount.setScale(precision, RoundingMode.HALF_EVEN);

        // The pattern groups thousands and has exactly precision fraction digits. Precision 2
        // gives ",##0.00" and 0 gives ",##0", with no decimal point.
        String formatStr = precision > 0 ? ",##0." + StringUtils.repeat("0", precision) : ",##0";
        DecimalFormat decimalFormat = new DecimalFormat();
        String language = ResManager.getLanguage();
        if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
            // For zh_CN and zh_TW the pattern uses the default-locale symbols. Under a default
            // locale with "," grouping and "." decimal, 1234567.5 at precision 2 formats as
            // "1,234,567.50".
            decimalFormat = new DecimalFormat(formatStr);
        } else {
            // Outside zh_CN and zh_TW, the symbols of the user's language are used. For 1234.5 at
            // precision 2 this gives "1,234.50" for en_US.
            Locale locale = language == null ? Locale.getDefault() : Locale.forLanguageTag(language.replace('_', '-'));
            decimalFormat = new DecimalFormat(formatStr, new DecimalFormatSymbols(locale));
        }
        String formattedAmount = decimalFormat.format(amount);

        return formattedAmount;
    }

    /**
     * 格式化金额，返回金额及单位
     *
     * @param amount
     * @param precision 币别精度
     * @return
     */
    public static String[] getFormattedMoneyStringWithUnit(BigDecimal amount, int precision) {

        String[] moneyString = new String[2];

        // Negative amounts also fall into this first branch. The amount is shown in full with two
        // decimals and the 元 unit.
        if (amount.compareTo(new BigDecimal("1000")) < 0) {
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("元", "ErCommonUtils_1", "fi-er-business");
        } else if (amount.compareTo(new BigDecimal("1000")) >= 0 && amount.compareTo(new BigDecimal("1000000")) < 0) {
            // Amounts from 1000 up to but not including 1000000 are divided by 10000 and rounded
            // half-up to two places. For example, 5000 becomes 0.50 with the 万元 unit and 250000
            // becomes 25.00.
            amount = amount.divide(new BigDecimal("10000"), 2, BigDecimal.ROUND_HALF_UP);
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("万元", "ErCommonUtils_2", "fi-er-business");
        } else if (amount.compareTo(new BigDecimal("1000000")) >= 0 && amount.compareTo(new BigDecimal("100000000")) < 0) {
            // Amounts from 1000000 up to but not including 100000000 are divided by 1000000, so
            // 2500000 becomes 2.50 with the 百万元 unit.
            amount = amount.divide(new BigDecimal("1000000"), 2, BigDecimal.ROUND_HALF_UP);
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("百万元", "ErCommonUtils_3", "fi-er-business");
        } else if (amount.compareTo(new BigDecimal("100000000")) >= 0 && amount.compareTo(new BigDecimal("1000000000")) < 0) {
            // Amounts from 100000000 up to but not including 1000000000 are divided by 100000000,
            // so 300000000 becomes 3.00 with the 亿元 unit.
            amount = amount.divide(new BigDecimal("100000000"), 2, BigDecimal.ROUND_HALF_UP);
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("亿元", "ErCommonUtils_4", "fi-er-business");
        } else {
            // 1000000000 and above are not scaled. They are shown in full with the 元 unit, like
            // small amounts.
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("元", "ErCommonUtils_1", "fi-er-business");
        }

        return moneyString;
    }

    /**
     * 有来源单据时，按公司参数判断是否启用变更调整费用承担
     *
     * @param model
     * @return
     */
    @Deprecated
    @SdkDeprecated
    public static boolean getAlterCostBearFromPageCache(IDataModel model) {
        DynamicObject company = (DynamicObject) model.getValue("company");
        String sourcebillId = (String) model.getValue("sourcebillid");
        int alterFlag = 0;
        // The company parameter is consulted only for a bill that has a company and a non-blank
        // source bill id. Otherwise the result is false.
        if (company != null && StringUtils.isNotBlank(sourcebillId)) {
            long companyId = (Long) company.getPkValue();
            alterFlag = ErCommonUtils.getEnableAlterCostBear(companyId);
        }
        if (alterFlag == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取用户非兼职组织的公司id
     *
     * @param userId
     * @return
     */
    public static Long getCompany(Long userId) {
        // The user is loaded from the data cache. Only org entries not flagged as part-time jobs
        // are kept.
        DynamicObject userDO = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        List<DynamicObject> isNotPartEntrys = userDO.getDynamicObjectCollection("entryentity").stream().filter(entry -> !entry.getBoolean("ispartjob")).collect(Collectors.toList());
        // With no non-part-time entry, a warning is logged and null is returned instead of a
        // company id.
        if (isNotPartEntrys == null || isNotPartEntrys.isEmpty()) {
            log.warn(String.format("数据错误: 用户(%s)未找到非兼职组织", ErCommonUtils.getPk(userDO)));
            return null;
        }
        if (isNotPartEntrys.size() > 1) {
            // When several entries qualify, the whole user and the entries are serialized into the
            // warning, and the first entry is used.
            log.warn(String.format("数据错误: 用户(%s)找到多个非兼职组织(%s), 随便取其中一个组织(%s)", SerializationUtils.toJsonString(userDO), SerializationUtils.toJsonString(isNotPartEntrys), SerializationUtils.toJsonString(isNotPartEntrys.get(0))));
        }
        // That entry's department id is resolved to its company through getCompanyIdByOrgId.
        Long deptId = (Long) isNotPartEntrys.get(0).getDynamicObject("dpt").getPkValue();
        return ErCommonUtils.getCompanyIdByOrgId(deptId);
    }


    /**
     * 返回对象值
     * 对象值如果是动态对象，去id，如果是其它值，返回原值
     *
     * @param entity
     * @return
     */
    @SdkDeprecated
    public static Object getObjectValue(Object entity) {
        if (entity instanceof DynamicObject) {
            // A DynamicObject is replaced by its primary key, which is cast to Long. Any other
            // value, including null, is returned unchanged.
            return (Long) ((DynamicObject) entity).getPkValue();
        }
        return entity;
    }

    @SdkDeprecated
    public static void setIsBatchExcelImportExpenseEnry(IPageCache pageCache, boolean isBatch) {
        // The flag is kept in the page cache as the text "true" or "false". The reader below
        // parses it back.
        pageCache.put("isBatchExcelImportExpenseEnry", Boolean.toString(isBatch));
    }

    @SdkDeprecated
    public static boolean isBatchExcelImportExpenseEnry(IPageCache pageCache) {
        String isBatchStr = pageCache.get("isBatchExcelImportExpenseEnry");
        // A missing or blank entry means "not a batch import".
        if (StringUtils.isBlank(isBatchStr)) {
            return false;
        } else {
            return Boolean.parseBoolean(isBatchStr);
        }
    }

    /**
     * QFilter 生成序列化字符串
     *
     * @param qFilter
     * @return
     */
    public static String serializeQFilter(QFilter qFilter) {
        // A null filter gives an empty string rather than null. Otherwise the filter's own
        // toString form is returned.
        if (qFilter == null)
            return "";
        return qFilter.toString();
    }

    /**
     * 仅更新视图中存在控件的字段
     *
     * @param view
     * @param rowIndex
     * @param fields
     */
    @SdkDeprecated
    public static void updateView(IFormView view, int rowIndex, String... fields) {
        for (String field : fields) {
            // Fields with no control on this view are skipped. An out-of-range row only logs an
            // error, so the remaining fields are still refreshed.
            if (view.getControl(field) != null) {
                try {
                    view.updateView(field, rowIndex);
                } catch (IndexOutOfBoundsException e) {
                    log.error("在更新" + field + "字段时出错, rowIndex=" + rowIndex, e);
                }
            }
        }
    }

    /**
     * 仅更新视图中存在控件的字段
     *
     * @param view
     * @param rowIndex
     * @param parentRowIndex
     * @param fields
     */

    public static void updateView(IFormView view, int rowIndex, int parentRowIndex, String... fields) {
        for (String field : fields) {
            // Same as the row-only version, but addresses a row inside a parent entry row. Index
            // errors are logged per field and do not stop the loop.
            if (view.getControl(field) != null) {
                try {
                    view.updateView(field, rowIndex, parentRowIndex);
                } catch (IndexOutOfBoundsException e) {
                    log.error("在更新" + field + "字段时出错，rowIndex=" + rowIndex + "，parentRowIndex=" + parentRowIndex, e);
                }
            }
        }
    }

    /**
     * 是否允许编辑公共费用含税金额和税额<br>
     */
    @SdkDeprecated
    public static boolean isAllowEditTaxAndTaxrate(Long companyId) {
        // A missing company id or an unset parameter both allow editing. Only a set value other
        // than "1" forbids it.
        if (companyId == null) {
            log.info("isAllowEditTaxAndTaxrate companyId is Null");
            return true;
        }

        String result = (String) ErCommonUtils.getEMParameter(companyId, "itemamountedit");
        if (StringUtils.isBlank(result)) {
            return true;
        }

        return StringUtils.equals(result, "1");
    }

    /**
     * 根据用户ID获取用户头像全路径
     *
     * @param userId
     * @return 用户头像全路径
     */
    @SdkDeprecated
    public static String getUserImageFullPath(Long userId) {
        // The avatar service takes a list, so a one-element list is built. An empty result map
        // yields null. A non-empty map without this user also yields null through Map.get.
        List<Long> id = new ArrayList<>(1);
        id.add(userId);
        Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(id, true);
        if (userAvatarPath.size() > 0) {
            return userAvatarPath.get(userId);
        }
        return null;
    }

    /**
     * 获取行程明细中行程区域字段的组织属性，未设置时返回company<br>
     */
    @SdkDeprecated
    public static String getTripAreaOrgType() {
        // Reads the metadata of the er_tripentryedit entity and takes the org property that the
        // tripArea basedata field is bound to.
        final MainEntityType tripEntityType = EntityMetadataCache.getDataEntityType("er_tripentryedit");
        BasedataProp tripAreaProp = (BasedataProp) tripEntityType.getProperty("tripArea");
        String orgType = tripAreaProp.getOrgProp();
        return orgType == null ? "company" : orgType;
    }

    /**
     * 【费控-受控组织取值参数】根据此参数值决定报账中的受控部门字段：<br>
     * 参数值为费用承担部门(2)时取entrycostdept，否则取org<br>
     *
     * @return
     */
    @SdkDeprecated
    public static String getReimCtlDeptFieldName(Long companyId) {
        final String COST_DEPT = "2";
        String controlOrgName = (String) ErCommonUtils.getEMParameter(companyId, "reimcontrolorgname");
        // Any value other than "2", including an unset parameter, selects the org field.
        if (org.apache.commons.lang.StringUtils.equals(controlOrgName, COST_DEPT)) {
            return "entrycostdept";
        }else{
            return "org";
        }
    }
	

	/**
	 * 返回智能化控制参数，是否开启费用类型智能化：<br>
	 * 参数值为1时返回true，否则返回false<br>
	 */
	public static boolean isEnableIntelligentExpenseItem(Long companyId) {
		String enableIntelligent = (String) ErCommonUtils.getEMParameter(companyId, "intelligentexpenseitem");
		// Null and any value other than "1" both give false.
		if (org.apache.commons.lang3.StringUtils.equals(enableIntelligent, "1")) {
			return true;
		} else {
			return false;
		}
	}
    /**
     * 从页面模型中获取 指定父行的 指定子分录中 指定字段的值
     * @param model
     * @param propName
     * @param entityName
     * @param rowIndex
     * @param parentEntityName
     * @param parentRowIndex
     * @return
     */
    public static Object getValueInModel(IDataModel model, String propName, String entityName, int rowIndex,
                                         String parentEntityName, int parentRowIndex){
        // The parent row comes from the model's entry parentEntityName. The sub-entry collection
        // is taken from that row, and the field is read at rowIndex, which must be a valid index
        // in that collection.
        DynamicObject parentRow = model.getEntryRowEntity(parentEntityName,parentRowIndex);
        DynamicObjectCollection subRows = parentRow.getDynamicObjectCollection(entityName);
        return subRows.get(rowIndex).get(propName);
    }

    /**
     * 根据年份和季度 取季度开始、结束日
     * @param year
     * @param quarter
     * @return
     */
    public static Map<String,LocalDate> getQuarterPeriod(int year, int quarter){
        // quarter times 3 gives the quarter's last month, so quarter must be 1 to 4. Quarter 0 or
        // 5 gives month 0 or 15, and withMonth throws.
        LocalDate localDate = LocalDate.of(year, 1, 1);
        LocalDate quarterEndDate = localDate.withMonth(quarter * 3);
        Month firstMonthOfQuarter = quarterEndDate.getMonth().firstMonthOfQuarter();
        Month endMonthOfQuarter = quarterEndDate.getMonth();
        // Trace for quarter 2: withMonth(6) gives JUNE, whose quarter starts in APRIL. The result
        // is April 1 to June 30 of the given year.
        LocalDate start = LocalDate.of(localDate.getYear(), firstMonthOfQuarter, 1);
        LocalDate end = LocalDate.of(localDate.getYear(), endMonthOfQuarter, endMonthOfQuarter.length(localDate.isLeapYear()));
        Map<String,LocalDate> quarterPeriod = new HashMap<>(2);
        quarterPeriod.put("start", start);
        quarterPeriod.put("end", end);
        return quarterPeriod;
    }

    /**
     * 根据所在月份，获取季度的起始日、结束日
     * @param yearMonth
     * @return
     */
    public static Map<String,LocalDate> getQuarterPeriod(YearMonth yearMonth){
        // The quarter comes from the first month of the month's quarter. For May that is APRIL
        // (4), and (4 + 2) / 3 gives 2.
        int quarter = ((yearMonth.getMonth().firstMonthOfQuarter().getValue() + 2)/3);
        return getQuarterPeriod(yearMonth.getYear(),quarter);
    }


    /**
     * 设置动态对象中指定字段的bizchanged状态
     * @param dyo
     * @param propName
     * @param value
     */
    private static void setBizChanged(DynamicObject dyo, String propName, boolean value){

        // Nothing happens for a null object or blank name. A name with no matching property fails
        // when its ordinal is read, so the property must exist on the object's type.
        if(dyo != null && !org.apache.commons.lang3.StringUtils.isBlank(propName)){
            DynamicProperty property = dyo.getDynamicObjectType().getProperty(propName);
            dyo.getDataEntityState().setBizChanged(property.getOrdinal(), value);
        }
    }

    /**
     * The value is set through the model, which marks it as a business change. The bizChanged flag
     * on the root entity is then cleared, so the field no longer counts as a business change.
     */
    public static void setValueWithoutDBField(IDataModel model, String propertyName, Object value){
        model.setValue(propertyName,value);
        //设置bizchanged状态为false
        setBizChanged(model.getDataEntity(),propertyName,false);
    }

    /**
     * 设置行政组织字段的值
     * @param view
     * @param unitId
     */
    public static void setDealUnit(IFormView view, Long unitId){
        String formId = view.getEntityId();
        // For public reimbursement and prepayment bills, a non-null, non-zero unit id is written
        // to billpayerid between beginInit and endInit, so the assignment happens in the model's
        // init mode. Because of that, the accountentry grid is refreshed explicitly afterwards.
        if(ErEntityTypeUtils.isPublicReimburseBill(formId) || ErEntityTypeUtils.isPrePayBill(formId)){
            if (unitId != null && unitId != 0){
                view.getModel().beginInit();
                view.getModel().setValue("billpayerid",unitId);
                view.getModel().endInit();

                view.updateView("accountentry");
            }
        }else{
            // For other bill types, the id is only stored in the page cache under headUnit. A null
            // id is stored as the text "null" by String.valueOf.
            view.getPageCache().put("headUnit",String.valueOf(unitId));
        }
    }

    /**
     * 获取费用承担部门的使用方式
     * 0：单成员模式，只启用本级，默认0
     * 1：集团一体化，启用上级及以下组织
     * 2：所有组织模式
     * @param companyId
     * @return
     */
    @SdkDeprecated
    public static String getCostOrgUseMode(Long companyId){
        String useMode = (String)ErCommonUtils.getEMParameter(companyId,"costorgusemode");
        // An unset parameter maps to "0", the single-member mode in the Javadoc scale.
        return useMode==null?"0":useMode;
    }

    /**
     *  是否隐藏已停用的费用承担项，取值于费控单据公共参数，默认1
     *  1、隐藏 0、不隐藏
     * @return
     */
    public static int getCostCenterSelect(Long companyId){
        // An unset parameter gives 1, meaning disabled items are hidden. Otherwise the stored
        // value is parsed as an int.
        Object emParameter = getEMParameter(companyId, "costcenterselectrange");
        if(emParameter!=null){
            return Integer.parseInt(emParameter.toString());
        }
        return 1;
    }

    /**
     * 获取费用申请单-行程明细-出差日期录入或选择规则，取值费控公共类参数
     * 默认0
     * 0：默认不控制，可录入或选择
     * 1：起始日期≤出差日期≤结束日期。与起始日期结束日期精确到天，与出差日期精确到天
     * 2：自然月内，取起始日期的所在的自然月，和出差日期的自然月在同一月内
     * 3：自然季度内，同上，比较的是自然季度
     * 4：申请单起始日期≤出差日期
     * 5：出差日期≤申请单结束日期
     * @return
     */
    @SdkDeprecated
    public static String getTripDateSelectRange(Long companyId){
        // An unset parameter maps to "0", the no-control rule in the Javadoc list.
        String range = (String)ErCommonUtils.getEMParameter(companyId, "tripdateselectrange");
        return range==null?"0":range;
    }

    /**
     * 判断是否存在引用该单据且处于在途状态的下游单据
     * @param sBillType
     * @param sBillId
     * @param downBillInfos
     * @return
     */
    public static boolean isHasOnWayDownBill(String sBillType, Long sBillId, List<EntityInfo> downBillInfos){
        // One query per downstream entity type. It looks for bills whose entry source field equals
        // sBillId and whose billstatus is in that type's status list.
        for(EntityInfo info : downBillInfos){
            String selectedProperties = String.join(",",new String[]{"id", "billstatus", info.entryName+".id",info.entryName+"."+info.sourceName});

            QFilter f = new QFilter(info.entryName+"."+info.sourceName, "=", sBillId);
            f.and("billstatus", "in", info.status);

            DynamicObjectCollection onWayBills = QueryServiceHelper.query(info.entityName,selectedProperties,new QFilter[]{f});

            // Returns true on the first type that has any match, without querying the rest. An
            // empty downBillInfos list gives false.
            if(onWayBills != null && onWayBills.size() > 0)
                return true;
        }
        return false;
    }

    /**
     * 是否是星空模式
     * @return
     */
    public static boolean isXkModeType(){
        // True only when the license mode type equals 4.
        if(LicenseServiceHelper.getModeType()== 4){
            return true;
        }
        return false;
    }

    /**
     * 判断费用承担部门是否仅允许明细部门
     * 星空模式下返回false；否则参数costcompanyonlyleaf为2时返回false，其余返回true
     * @return
     */
    public static boolean costcompanyonlyleaf(){
        // The config value is compared as a string with "2" on the left, so an unset config does
        // not throw and the result is true.
        if(ErCommonUtils.isXkModeType() || "2".equals(ErStdConfig.get("costcompanyonlyleaf"))){
            return false;
        }
        return true;
    }

    public static String formatDate(Date date){

        if (date == null) {
            return "";
        } else {
            // A new SimpleDateFormat is created per call because instances of that class are not
            // thread-safe to share. A null date gives an empty string.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            return format.format(date);
        }
    }

    /**
     * 根据dynamicObject获取当前语言的name
     *
     * @param dyn
     * @return
     */
    public static String getDynObjLocalName(DynamicObject dyn){
        if(dyn == null){
            return "";
        }

        // Returns the current-language value of the "name" field. A null object or null localized
        // field both give an empty string.
        return dyn.getLocaleString("name") == null ? "" : dyn.getLocaleString("name").getLocaleValue();
    }

    /**
     * 判断obj是否包含属性propName，支持表头、数据实体、动态对象、表单视图
     * @param obj
     * @param propNames
     * @return
     */
    public static boolean hasProperties(Object obj, String... propNames){
        // For the supported types, the result is true only when every name is non-blank and
        // resolves to a property. The first blank or unknown name returns false. With no names
        // passed, a supported type returns true.
        if(obj instanceof DynamicObject){
            for(String propName : propNames){
                if(StringUtils.isBlank(propName))
                    return false;

                DynamicProperty property = ((DynamicObject) obj).getDynamicObjectType().getProperty(propName);
                if(property == null)
                    return false;
            }
        }else if(obj instanceof IFormView){
            IDataModel model = ((IFormView) obj).getModel();

            // A form view is checked through its data model, using the IDataModel branch.
            return hasProperties(model,propNames);
        }else if(obj instanceof IDataModel){
            for(String propName : propNames){
                if(StringUtils.isBlank(propName))
                    return false;

                if(((IDataModel) obj).getProperty(propName) == null)
                    return false;
            }
        }else if(obj instanceof DynamicObjectCollection){
            // For a collection, names are looked up on the collection's element type, so the check
            // works even when the collection is empty.
            DynamicObjectType objectType = ((DynamicObjectCollection) obj).getDynamicObjectType();

            for(String propName : propNames){
                if(StringUtils.isBlank(propName))
                    return false;

                DynamicProperty property = objectType.getProperty(propName);
                if(property == null)
                    return false;
            }
        }else {
            // Any other object type, including null, is reported as lacking the properties.
            return false;
        }
        return true;
    }





}
