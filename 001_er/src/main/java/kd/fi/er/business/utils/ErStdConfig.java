/*
 * Turns rows of the er_stdconfig table, each a key with a string value, into typed settings with
 * fallbacks. Every accessor goes through get, which checks a per-thread ThreadCache first; on a
 * miss it calls _get, which checks the shared ErCacheUtils region and only then queries the table,
 * writing what it found back to the shared cache. Both layers also remember keys that are missing:
 * a sentinel object marks them per thread and a literal NULL marker marks them in the shared
 * region, so an absent setting is not queried again on every call. Accessors then parse the string
 * with a default. Blank values fall back, booleans come either from Boolean.parseBoolean or from
 * exact text matches, and numbers come from parsing inside a catch. Several URL helpers join a
 * protocol, a domain picked by isProduct and a relative path read from further keys.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.fi.er.common.invoice.utils.calFunction.InOutAmountFormula1Function;
import kd.fi.er.common.invoice.utils.calFunction.InOutAmountFormula2Function;
import kd.fi.er.common.invoice.utils.calFunction.PriceFormula1Function;
import kd.fi.er.common.invoice.utils.calFunction.PriceFormula2Function;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

public class ErStdConfig {

    /**
     * Serves both as the cache region name passed to ErCacheUtils and as the entity queried and
     * loaded, whose rows carry a "key" and a "value" field.
     */
    private static final String REGION = "er_stdconfig";

    /**
     * Stored in the ThreadCache for keys that resolved to null. Because exists then reports a hit,
     * a second lookup in the same thread skips _get. It is recognised by identity, not equality.
     */
    private static final Object NULL_OBJECT = new Object();

    private static final Log log = LogFactory.getLog(ErStdConfig.class);

    public static final String REPAYMENTBILL_RELATE_CASRECBILL = "repaymentbill_relate_casrecbill";

    /**
     * Returns the stored string, untrimmed, or null when the key is absent or blank. Within one
     * thread only the first call per key reaches _get, and later calls, including ones that found
     * nothing, are answered from the ThreadCache. The work runs inside a trace span tagged with
     * the key.
     */
    @SdkDeprecated
    public static String get(String key) {
        // key 加一层缓存处理
        try (EntityTraceSpan span = EntityTracer.create("stdconfig", "get", new EntityTraceHint(false))) {
            span.addTag("key", key);
            // Embeds the config key so entries never collide across keys. For example, key
            // httpProxy becomes kd.fi.er.business.utils.ErStdConfig.get(httpProxy).
            String threadCacheKey = String.format("kd.fi.er.business.utils.ErStdConfig.get(%s)", key);
            String value = null;
            if (ThreadCache.exists(threadCacheKey)) {
                Object rawValue = ThreadCache.get(threadCacheKey);
                // The sentinel must be turned back into null here, otherwise the cast in the else
                // branch would fail on the plain Object.
                if (rawValue == NULL_OBJECT)
                    value = null;
                else
                    value = (String) rawValue;
            } else {
                // On a cache miss the value comes from the shared cache or the table. A null
                // result is cached as NULL_OBJECT so that the next exists check in this thread
                // succeeds.
                value = _get(key);
                if (value == null)// 不存在的情况加一层缓存，统一用一个空对象做缓存值
                    ThreadCache.put(threadCacheKey, NULL_OBJECT);
                else
                    ThreadCache.put(threadCacheKey, value);
                // Logs only on a miss, so each key is logged at most once while the thread cache
                // holds it; a null value is logged as an empty string.
                log.debug("ErStdConfig--key:" + key + ",value:" + (value == null ? "" : value));
            }
            // The value tag is added only for realtime spans; the key tag above is always added.
            if (span.isRealtime())
                span.addTag("value", String.valueOf(value));
            return value;
        }
    }

    /**
     * Resolves in two tiers. First the shared cache is checked: the literal NULL (any case) means
     * known missing, and any non-blank text is returned directly. A blank or absent cache entry
     * falls through to a single-row query. Both a missing row and a whitespace-only value are
     * cached as NULL, so the next call returns null without querying.
     */
    private static String _get(String key) {
        String value = ErCacheUtils.get(REGION, key, String.class);
        if (StringUtils.equalsIgnoreCase(value, "NULL"))
            return null;
        if (StringUtils.isNotBlank(value))
            return value;
        // Fetches only the value field of a row whose key equals the requested key.
        DynamicObject queryOne = QueryServiceHelper.queryOne(REGION, "value", new QFilter[] { new QFilter("key", "=", key) });
        if (queryOne == null) {
            ErCacheUtils.put(REGION, key, "NULL");
            return null;
        }
        value = queryOne.getString("value");
        // Whitespace-only text is treated the same as a missing row, which is why callers of get
        // never see a blank non-null string.
        if (value == null || value.trim().equals("")) {
            ErCacheUtils.put(REGION, key, "NULL");
            return null;
        }
        ErCacheUtils.put(REGION, key, value);
        return value;
    }

    /**
     * Does nothing unless isUnitTest holds. It only updates the first existing row for the key and
     * never inserts one, then refreshes the shared cache. A value already held in the ThreadCache
     * by an earlier get in the same thread is not replaced here.
     */
    public static void set(String key, String value) {
        if (!isUnitTest())
            return;

        // Loads full data objects rather than using a plain query, because SaveServiceHelper needs
        // them to write the change back.
        DynamicObject[] configs = BusinessDataServiceHelper.load(REGION, "value", new QFilter("key", "=", key).toArray());
        if (configs.length > 0) {
            configs[0].set("value", value);
            SaveServiceHelper.save(configs);
            ErCacheUtils.put(REGION, key, value);
        }
    }

    /**
     * A null value gives false; otherwise only text equal to true, ignoring case, gives true. The
     * value is not trimmed, so " true", "1" or "yes" all read as false.
     */
    @SdkDeprecated
    public static boolean getBoolean(String key) {
        String value = get(key);
        if (value == null)
            return false;
        else
            return Boolean.parseBoolean(value);
    }

    /**
     * Development mode is read from the intranet key with getBoolean rules; both simulator
     * switches below depend on it.
     */
    @SdkDeprecated
    public static boolean isDev() {
        return getBoolean("intranet");
    }

    /**
     * 是否开启导出日志
     * 
     * @return
     */
    public static boolean isExportLog() {
        // Follows getBoolean rules, so the export log is off when the key is absent.
        return ErStdConfig.getBoolean("isexportlog");
    }

    /**
     * The stack check runs first and && short-circuits, so the disableUnitTest setting is only
     * read on threads that look like unit-test runs.
     */
    public static boolean isUnitTest() {
        return _isUnitTest() && !getBoolean("disableUnitTest");
    }

    private static boolean _isUnitTest() {
        // The last element of the stack trace is the bottom frame of this thread, its entry point.
        // Only when that frame's text starts with the kd.bos.unittest package is the thread taken
        // to be a unit-test run.
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        String rootTrace = stackTraces[stackTraces.length - 1].toString();
        return rootTrace.indexOf("kd.bos.unittest") == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 是否是生产环境
     * 
     * @return
     */
    public static boolean isProduct() {
        // A blank setting means production. Only a value that parses as true (ignoring case)
        // switches to test; any other text, such as yes, still counts as production.
        String notProduct = ErStdConfig.get("invoicecloud.not_prod");
        if (StringUtils.isBlank(notProduct)) {
            return true; // 默认为生产环境
        }
        return !Boolean.parseBoolean(notProduct);
    }

    /**
     * Because get never returns blank text, a non-null result is non-blank and is returned
     * trimmed; the fixed default applies only when the key is absent.
     */
    public static String gridParam() {
        String defaultGridParam = "1100";
        String result = get("invoicecloud.gridParam");
        if (result != null) {
            return result.trim();
        } else {
            return defaultGridParam;
        }
    }

    /**
     * 特定发票对一个分录多个发票的情况下是否合并，比如订房
     * 
     * @return
     */
    public static boolean isMergedWhenSpecialInvoice() {
        // The default is true only when the key is blank; any set value other than true (ignoring
        // case) turns merging off, for example "1" gives false.
        String isMerged = ErStdConfig.get("invoicecloud.specialinvoicemerge");
        if (StringUtils.isBlank(isMerged)) {
            return true; // 默认为合并
        }

        return Boolean.parseBoolean(isMerged);
    }

    /**
     * 增值税负数发票行合并
     * 
     * @return
     */
    public static boolean isMergeNegtiveInvoiceItem() {
        // Same parsing as the other merge switches: blank means true, otherwise
        // Boolean.parseBoolean decides.
        String isMergeNegtiveItem = ErStdConfig.get("invoicecloud.mergenegtiveinvoiceitem");
        if (StringUtils.isBlank(isMergeNegtiveItem)) {
            return true; // 默认为合并
        }

        return Boolean.parseBoolean(isMergeNegtiveItem);
    }

    /**
     * 特定发票（机票）是否合并，关闭时使用通用合并规则
     * 
     * @return
     */
    public static boolean isMergedWhenAirplaneInvoice() {
        // When this is false, callers fall back to the general merge rules; blank still means
        // true.
        String isMerged = ErStdConfig.get("invoicecloud.airplaneinvoicemerge");
        if (StringUtils.isBlank(isMerged)) {
            return true; // 默认为合并
        }

        return Boolean.parseBoolean(isMerged);
    }

    /**
     * 公司级启用了发票云多人报销
     * 
     * @return
     */
    public static boolean isCompanyMultiReimburser() {
        // Uses the 0/1 convention of isValueTrue with a default of false.
        return isValueTrue("scope_of_multi_reimburser", false);
    }

    /**
     * Recognises only the exact strings 0 and 1. Anything else, including true or false, returns
     * the given default; for example, "true" with default false returns false.
     */
    public static boolean isValueTrue(String key, boolean defaultValue) {
        String value = get(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        if ("0".equalsIgnoreCase(value)) {
            return false;
        }
        if ("1".equalsIgnoreCase(value)) {
            return true;
        }
        return defaultValue;
    }

    /**
     * Parses the untrimmed text, so " 5" or "5.0" throw inside the try and return the default, as
     * does an absent key.
     */
    public static int getIntValue(String key, int defaultValue) {
        String intValue = get(key);
        if (StringUtils.isBlank(intValue)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(intValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 图片传输公有云提供，参数控制只提供给特殊客户使用
     * 
     * @return
     */
    public static boolean isImageNotify() {
        // Case-sensitive exact match, so TRUE or " true" leave image notification off.
        String imageNotify = ErStdConfig.get("invoicecloud.imageNotify");
        if (StringUtils.equals("true", imageNotify)) {
            return true;
        }
        return false;
    }

    /**
     * pc端发票云发票协议配置
     * 
     * @return
     */
    public static String isHttpOfPC() {
        String httpOfPC = ErStdConfig.get("invoicecloud.httpOfPC");
        if (!StringUtils.isBlank(httpOfPC) && StringUtils.equals(httpOfPC, "http://")) {
            return httpOfPC;
        }
        return "https://";
    }

    /**
     * 查询是否绑定发票云
     * 
     * @return
     */
    public static String queryInvoic() {
        // Raw value with no default, so the result is null when the key is unset.
        return ErStdConfig.get("invoicecloud.queryInvoice");
    }

    /**
     * 控制是否显示发票云发票影像列表
     * 
     * @return
     */
    @SdkDeprecated
    public static boolean isShowInvoiceInH5() {
        String isShowInvoiceInH5Str = ErStdConfig.get("invoicecloud.isShowInvoiceInH5");
        if (StringUtils.isBlank(isShowInvoiceInH5Str)) {
            return false;
        } else {
            return Boolean.parseBoolean(isShowInvoiceInH5Str);
        }
    }

    /**
     * The production or test domain key is chosen by isProduct. The result is null when the chosen
     * key is not configured.
     */
    public static String getInvoiceCloudApiDomain() {
        if (ErStdConfig.isProduct()) {
            return ErStdConfig.get("invoicecloud.domain_prod");
        } else {
            return ErStdConfig.get("invoicecloud.domain_test");
        }
    }

    public static String getEventCodeUrl() {
        // Not backed by this table; the URL comes from AllInvoiceUrl.
        return AllInvoiceUrl.eventCodeUrl();
    }

    /**
     * 影像移动端H5域名
     *
     * @return
     */
    public static String getInvoiceMobH5Domain() {
        if (ErStdConfig.isProduct()) {
            return ErStdConfig.get("invoicecloud.prod.mobh5.domain");
        } else {
            return ErStdConfig.get("invoicecloud.test.mobh5.domain");
        }
    }

    /**
     * es移动端显示影像申请列表的url
     * 
     * @return
     */
    public static String getShowInvoiceListInMobH5Url() {
        // Concatenates protocol, domain and path with no separator added, so the stored domain and
        // path must carry their own slashes. A missing key appears as the text "null" in the
        // result, following Java string concatenation.
        String domain = getInvoiceMobH5Domain();
        String relativeUrl = ErStdConfig.get("invoicecloud.mobh5.invoicelisturl");
        return getInvoiceIframeUrlProtocal() + domain + relativeUrl;
    }

    /**
     * es移动端显示所有影像申请列表的url
     *
     * @return
     */
    public static String getShowAllInvoiceListInMobH4Url() {
        // Built the same way as the invoice list URL, using the all-invoice list path key.
        String domain = getInvoiceMobH5Domain();
        String relativeUrl = ErStdConfig.get("invoicecloud.mobh5.allinvoicelisturl");
        return getInvoiceIframeUrlProtocal() + domain + relativeUrl;
    }

    /**
     * 框架凭证/支出凭证预算扩展的特殊字段
     * 
     * @return
     */
    public static String getBudgetPropExt() {
        // Never returns null: a blank setting becomes an empty string, so callers can concatenate
        // or split it directly.
        String budgetPropExt = ErStdConfig.get("budget_prop_ext");
        if (StringUtils.isBlank(budgetPropExt)) {
            return "";
        }
        return budgetPropExt;
    }

    /**
     * Picks the production or test auth code key by isProduct; the result may be null if unset.
     */
    public static String getInvoiceUnbindAuthCode() {
        if (ErStdConfig.isProduct()) {
            return ErStdConfig.get("invoicecloud_auth_code");
        } else {
            return ErStdConfig.get("invoicecloud_auth_code_test");
        }
    }

    /**
     * Picks the production or test key by isProduct, with no default.
     */
    public static String getInvoiceUnbind() {
        if (ErStdConfig.isProduct()) {
            return ErStdConfig.get("invoicecloud_unbind_src");
        } else {
            return ErStdConfig.get("invoicecloud_unbind_src_test");
        }
    }

    /**
     * 发票根据抵扣税的，分摊生成默认的其他抵扣
     * 
     * @return
     */
    public static boolean getInvoiceCloudDeductible() {
        // Exact, case-sensitive match on true; everything else, including an absent key, gives
        // false.
        String invoiceCloudDeductible = ErStdConfig.get("invoicecloud.Deductible");
        if (StringUtils.equals(invoiceCloudDeductible, "true")) {
            return true;
        }
        return false;
    }

    /**
     * 抵扣生成的其他抵扣项类型，为空时同费用项目
     * 
     * @return
     */
    public static Long getInvoiceCloudOtherCharges(ItemEnum itemEnum) {
        // The setting holds the number of an item in the entity named by itemEnum. A blank value
        // or the exact text false disables the lookup and returns null, meaning callers use the
        // expense item itself.
        String invoiceCloudDeductible = ErStdConfig.get("invoicecloud.othercharges");
        if (StringUtils.isBlank(invoiceCloudDeductible) || StringUtils.equals(invoiceCloudDeductible, "false")) {
            return null;
        }

        QFilter numberFilter = new QFilter(itemEnum.getNumberName(), "=", invoiceCloudDeductible);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Looks the configured number up in itemEnum's own number field, keeping only enabled rows
        // (enable equals "1"). For example, a setting of F01 becomes the filters number = F01 and
        // enable = 1.
        DynamicObjectCollection dc = QueryServiceHelper.query(itemEnum.getEntityName(), "id", new QFilter[] { numberFilter, enableFilter });

        // When several rows match, the id of the first returned row is used; when none match, null
        // is returned, the same as when the feature is off.
        if (dc.size() > 0) {
            DynamicObject dobj = dc.get(0);
            return dobj.getLong("id");
        } else {
            return null;
        }
    }

    /**
     * 获取当前的app
     * 
     * @return
     */
    public static String getApp() {
        // Falls back to a fixed app code whenever the setting is blank.
        return StringUtils.defaultIfBlank(ErStdConfig.get("invoicecloud.app"), "yunzhijia");
    }

    /**
     * 影像取影像列表方式
     * 
     * @return
     */
    public static String getImportInvoiceUrlInMobH5() {
        // Same URL pattern as the other mobile helpers: protocol, then domain, then the relative
        // path from the importinvoice key.
        String domain = getInvoiceMobH5Domain();
        return getInvoiceIframeUrlProtocal() + domain + ErStdConfig.get("invoicecloud.mobh5.importinvoice");
    }

    /**
     * 影像取影像列表方式
     * 
     * @return
     */
    public static String getImportInvoiceFromInvoicePackage() {
        // Same URL pattern, with the path taken from the invoicePackage key.
        String domain = getInvoiceMobH5Domain();
        return getInvoiceIframeUrlProtocal() + domain + ErStdConfig.get("invoicecloud.mobh5.invoicePackage");
    }

    public static boolean getIncludeSubCompanyForReimburseAmount() {
        // Blank means false; otherwise Boolean.parseBoolean decides.
        String includeSubCompany = ErStdConfig.get("er_reimburseamount.includeSubCompany");
        if (StringUtils.isBlank(includeSubCompany)) {
            return false;
        }
        return Boolean.parseBoolean(includeSubCompany);
    }

    /**
     * 发票校验url
     * 
     * @return
     */
    @Deprecated
    public static String getInvoiceValidateUrl() {
        // Always uses https and the API domain, unlike the iframe helpers that read their protocol
        // from configuration.
        String domain = getInvoiceCloudApiDomain();
        return "https://" + domain + ErStdConfig.get("invoicecloud.validate.url");
    }

    /**
     * Immutable width and height pair returned for the import-invoice page size.
     */
    public static class PageSize {
        private final int width;
        private final int height;

        @SdkDeprecated
        public int getWidth() {
            return width;
        }

        @SdkDeprecated
        public int getHeight() {
            return height;
        }

        public PageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Used whenever the page size key is blank: width 900, height 640.
     */
    public static final PageSize DEFAULT_IMPORT_INVOICE_PAGESIZE = new PageSize(900, 640);

    @SdkDeprecated
    public static PageSize getImportInvoicePageSize() {
        // Expects the form width,height, with each part trimmed, so "1000, 700" gives width 1000
        // and height 700. A value without a comma throws ArrayIndexOutOfBoundsException, and
        // non-numeric parts throw NumberFormatException.
        String pageSize = ErStdConfig.get("invoicecloud.importinvoice.pagesize");
        if (StringUtils.isBlank(pageSize)) {
            return DEFAULT_IMPORT_INVOICE_PAGESIZE;
        }

        if (pageSize == null) {
            return new PageSize(0, 0);
        }

        // Parts after the second comma are ignored, so "800,600,1" still gives 800 by 600.
        String[] pageSizeParam = pageSize.split(",");
        return new PageSize(Integer.parseInt(pageSizeParam[0].trim()), Integer.parseInt(pageSizeParam[1].trim()));
    }

    /**
     * 发票列表必须带着承担项目或者费用项目，且不能删除发票分录行
     * 发票列表没有承担项目和费用项目不可删除
     *
     * @return
     */
    public static boolean getInvoiceMustWithExpense() {
        // Defaults to true; only the exact text false relaxes the rule.
        String value = ErStdConfig.get("invoiceinfo.without.expenseitem.must");
        if (StringUtils.equals(value, "false")) {
            return false;
        }
        return true;
    }

    /**
     * 影像单据与发票关联系数
     * 
     * @return
     */
    public static String getInvoiceRelationItemFactor() {
        // Raw value with no default; null when unset.
        return ErStdConfig.get("invoice.relation.item.factor");
    }

    /**
     * Expects hostname:port, with the whole value trimmed before splitting on colons, so
     * "proxy.local:8080" gives hostname proxy.local and port 8080. A value without exactly one
     * colon raises the localized RuntimeException. The port part is not trimmed, so "host: 8080"
     * fails in Integer.parseInt. An absent setting returns null.
     */
    @SdkDeprecated
    public static ProxyAddr getHttpProxy() {
        String httpProxy = ErStdConfig.get("httpProxy");
        if (httpProxy != null && !httpProxy.trim().equals("")) {
            String[] values = httpProxy.trim().split(":");
            if (values.length != 2)
                throw new RuntimeException(
                        ResManager.loadKDString("er_stdconfig后台表中，httpProxy参数格式不对，应当为：hostname:port。", "ErStdConfig_0", "fi-er-business", new Object[0]));
            return new ProxyAddr(values[0], Integer.parseInt(values[1]));
        } else {
            return null;
        }
    }

    /**
     * Plain holder with public final fields; it does no validation of the hostname or port range.
     */
    public static class ProxyAddr {
        public final String hostname;
        public final int port;

        public ProxyAddr(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }
    }

    /**
     * 影像关联发票时，系统校验影像与发票类型必须相同
     * 
     * @return
     */
    public static boolean isMustSameInvoiceTypeInRelatingInvoice() {
        // Blank means the check is off; otherwise Boolean.parseBoolean decides.
        String isMustSameTypeStr = ErStdConfig.get("invoicecloud.isMustSameInvoiceTypeInRelatingInvoice");
        if (StringUtils.isBlank(isMustSameTypeStr)) {
            return false; // 默认不校验
        } else {
            return Boolean.parseBoolean(isMustSameTypeStr);
        }
    }

    /**
     * 共享业务锁 业务2 与 业务1，业务2可以将业务1锁掉的数据再次锁上的应用
     * 
     * @return
     */
    public static List<String> getBillLockAppId() {
        // Splits on either an ASCII comma or a full-width comma and trims each piece, so "a, b，c"
        // gives [a, b, c]. Empty pieces between separators are kept as empty strings, and a blank
        // setting gives an empty mutable list.
        List<String> appIds = new ArrayList<>(2);
        String billlockappid = ErStdConfig.get("billlockappid");
        if (StringUtils.isNotBlank(billlockappid)) {
            String[] appIdStrs = billlockappid.split(",|，");
            for (String appIdStr : appIdStrs) {
                appIds.add(appIdStr.trim());
            }
            return appIds;
        }
        return appIds;
    }
    
   

	/**
	 * Does not read this table; it compares the trip reimbursement type returned by
	 * SystemParamterUtil for the current user with grid.
	 */
	@SdkDeprecated
   public static boolean isEnableGridStyleInTripReimMob() {
        String style = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
        return StringUtils.equals(style, "grid");
    }
   
   
   /**
    * True only when the reimctl.quotaIsZero.noCtrl key is exactly false; an absent key gives
    * false.
    */
   @SdkDeprecated
   public static boolean quotaZeroIsCtrl() {
	   String style = ErStdConfig.get("reimctl.quotaIsZero.noCtrl");
	   return StringUtils.equals(style, "false");
   }

    /**
     * 影响是否将影像的状态更新为闲置状态
     * 
     * @return
     */
    @SdkDeprecated
    public static boolean isSetInvoiceStatusUnusedWhenUnsubmit() {
        // Defaults to true when blank; otherwise Boolean.parseBoolean decides.
        String isSetStr = ErStdConfig.get("invoicecloud.isSetInvoiceStatusUnusedWhenUnsubmit");
        if (StringUtils.isNotBlank(isSetStr)) {
            return Boolean.parseBoolean(isSetStr);
        }
        return true;
    }

    /**
     * 差异为该值以下，前端以标准汇率进行汇率分摊计算
     * 
     * @return
     */
    public static BigDecimal taxDifferenceClear() {
        // A null value makes the BigDecimal constructor throw NullPointerException and a
        // non-numeric value throws NumberFormatException; both are caught and give zero. For
        // example, "0.05" gives 0.05 and an absent key gives 0.
        String isTaxDifferenceValidate = ErStdConfig.get("invoice.tax.difference.clear");
        try {
            return new BigDecimal(isTaxDifferenceValidate);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 发票和费用金额差异校验开关
     * 
     * @return
     */
    public static boolean isTaxDifferenceValidate() {
        // Exact, case-sensitive true turns the validation on; anything else leaves it off.
        String isTaxDifferenceValidate = ErStdConfig.get("invoice.tax.difference");
        if (StringUtils.equals("true", isTaxDifferenceValidate)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the raw configured value, or "1" when blank; the value itself is not checked against
     * known types.
     */
    public static String taxShareType() {
        String taxShareType = ErStdConfig.get("invoicecloud.tax.distribution");
        if (StringUtils.isBlank(taxShareType)) {
            return "1";// 默认打平
        }
        return taxShareType;
    }
    //新旧预算额度逻辑控制，默认false为新逻辑
  	public static boolean standardQuotaQuery() {
  	
			// True unless the Standardquotaquery key is exactly false, so an absent key keeps the
			// default branch.
			String standardQuotaQuery = ErStdConfig.get("Standardquotaquery");
			if (StringUtils.equals("false", standardQuotaQuery)) {
				return false;
			}
	  	return true;
  	}


    /**
     * 获取对接地方税务参数 开关
     * 
     * @return
     */
    public static String getDockingMode() {
        // Returns the text "false", not a boolean, when blank; otherwise returns the trimmed
        // configured text.
        String dockingMode = ErStdConfig.get("invoicecloud.mobh5.dockingMode");
        if (dockingMode == null || StringUtils.isBlank(dockingMode)) {
            return "false";
        }
        return dockingMode.trim();
    }

    /**
     * 发票包是否包含微信卡券发票 默认情况下是不包含，如果设置值为true 包含微信卡券发票
     * 
     * @return
     */

    public static String includeWechatCardInInvoicePackage() {
        // Same shape as getDockingMode: the string "false" by default, otherwise the trimmed
        // value.
        String includeWechatCard = ErStdConfig.get("invoicecloud.mobh5.wechatCard");
        if (includeWechatCard == null || StringUtils.isBlank(includeWechatCard)) {
            return "false";
        }
        return includeWechatCard.trim();
    }

    /**
     * 查询报销额度过滤条件的操作
     * 
     * @return
     */
    public static String getRecordPoolDrawFilter() {
        // Only 1 or 2 pass through; any other value, including an absent key, becomes 0, which
        // shows the current organisation.
        String value = ErStdConfig.get("record.pool.draw.filter");
        if (!StringUtils.equals(value, "1") && !StringUtils.equals(value, "2")) {
            // 默认取当前组织显示
            return "0";
        }
        return value;
    }

    public static String getInvoiceIframeUrlProtocal() {
        String protocol = ErStdConfig.get("invoicecloud.httpOfIframUrl");
        protocol = StringUtils.defaultIfBlank(protocol, "https://").trim();
        return protocol;
    }
    
    /**
     * 增加标准配置参数，出差申请单字段带出影像时，显示控制增加开关。
     */
    public static Boolean isInvokeMiniProgramInImportInvoice(){
        // Returns a boxed Boolean. A blank setting gives true; otherwise Boolean.valueOf on the
        // trimmed text gives true only for true (ignoring case).
        String invokeMiniStr = ErStdConfig.get("invokeMiniProgram");
        if(invokeMiniStr == null || StringUtils.isBlank(invokeMiniStr)){
            return true;
        }
        return Boolean.valueOf(invokeMiniStr.trim());
    }

    /**
     * 获取出差申请单的标识
     * 
     * @param formId
     * @return
     */
    public static String getExtTripReimFormId(String formId) {
        // The form id itself is used as the config key. If key A is stored with value B, the
        // result is B; with no such row, A is returned unchanged.
        String extFormId = ErStdConfig.get(formId);
        if (StringUtils.isBlank(extFormId)) {
            return formId;
        }
        return extFormId;
    }
    
    /**
     * 根据企业纳税人类型 化辅助资料配置默认账户税率、税额
     * 
     * @return 默认为all
     */
    public static String getDeductibleOfTaxPayerType() {
        // Defaults to the string all when blank.
        String deductibleOfTaxPayerType = ErStdConfig.get("deductible.of.tax.payer.type");
        if (StringUtils.isBlank(deductibleOfTaxPayerType)) {
            return "all";
        }
        return deductibleOfTaxPayerType;
    }

    /**
     * 获取标准配置下的accentryDiffRange相关参数
     *
     * @return
     */
    public static BigDecimal getAccentryDiffRange() {
        // Has no default: an absent key passes null to BigDecimal and throws NullPointerException,
        // and non-numeric text throws NumberFormatException. getSafeAccentryDiffRange is the
        // variant with a fallback.
        String getAccentryDiffRange = ErStdConfig.get("accentryDiffRange");
        return new BigDecimal(getAccentryDiffRange);
    }

    /**
     * 获取标准配置下的accentryDiffRange相关参数
     *
     * @return
     */
    public static BigDecimal getSafeAccentryDiffRange() {
        // Keeps 0.1 unless the value is non-blank and passes NumberUtils.isNumber, in which case
        // the text is converted to a BigDecimal.
        BigDecimal diff = new BigDecimal("0.1");
        String accentryDiffRange = ErStdConfig.get("accentryDiffRange");
        if (null != accentryDiffRange && !StringUtils.isBlank(accentryDiffRange) && NumberUtils.isNumber(accentryDiffRange)) {
            diff = new BigDecimal(accentryDiffRange.toCharArray());
        }
        return diff;
    }

    /**
     * 获取回写计算类型 默认为2
     * 
     * @return
     */
    @SdkDeprecated
    public static Integer getPostBackTeype() {
        // Only 1 and 3 are parsed; any other value, including 2 and an absent key, yields 2.
        String postBackTeype = ErStdConfig.get("invoice.postback.offsetamount");
        if (!StringUtils.equals(postBackTeype, "3") && !StringUtils.equals(postBackTeype, "1")) {
            return 2;
        }
        return Integer.parseInt(postBackTeype);
    }

    /**
     * 报销关联申请单 用1使用5.3的取价公式 核销关联报销单 用1使用5.3的取价公式
     * 
     * @return
     */
    public static String getApproveTaxFormulaType() {
        // Returns the raw formula code; getApproveTaxFormulaFunction reads the same key.
        return ErStdConfig.get("approvetax.formula");
    }

    /**
     * 报销关联申请单 核销关联取价公式 报销关联报销单 移支关联申请单（也就是借款单）
     * 
     * @return
     */
    public static AmountFunction getApproveTaxFormulaFunction() {
        // Exactly 1 selects PriceFormula1Function; anything else, including an absent key, selects
        // PriceFormula2Function. A new instance is created on each call.
        String formula = ErStdConfig.get("approvetax.formula");
        if ("1".equals(formula)) {
            return new PriceFormula1Function();
        } else {
            return new PriceFormula2Function();
        }
    }

    /**
     * 移支关联申请单（也就是借款单）公式
     * 
     * @return
     */
    public static AmountFunction getInoutAmountFormulaFunction() {
        // Same selection rule as the approve-tax formula, but driven by the transferouttax.formula
        // key.
        String formula = ErStdConfig.get("transferouttax.formula");
        if ("1".equals(formula)) {
            return new InOutAmountFormula1Function();
        } else {
            return new InOutAmountFormula2Function();
        }
    }

    /**
     * 发票的税额、不含税金额、金额都为0时，是否生成行，默认不生成 1-生成 其他不生成
     * 
     * @return
     */
    public static String getInvoiceZeroAmountCreateItem() {
        // Returns 1 only for the exact text 1, otherwise 0, so callers see just these two strings.
        String invoiceZeroAmountCreateItem = ErStdConfig.get("invoice.zeroamount.createitem");
        if (StringUtils.equals(invoiceZeroAmountCreateItem, "1")) {
            return invoiceZeroAmountCreateItem;
        }
        return "0";
    }

    /**
     * 获取控制影像模拟开关的值
     * 
     * @return
     */
    @SdkDeprecated
    public static boolean getShowImportInvoiceDataSimulatorPC() {
        // Requires both development mode (the intranet key) and the exact text true for the PC
        // simulator key.
        if (!isDev()) {
            return false;
        }
        String invoiceShowSimulator = ErStdConfig.get("invoice.show.simulator.pc");
        if (StringUtils.equals("true", invoiceShowSimulator)) {
            return true;
        }
        return false;
    }

    /**
     * 获取控制影像模拟开关的值
     * 
     * @return
     */
    @SdkDeprecated
    public static boolean getShowImportInvoiceDataSimulatorMOB() {
        // Same gate as the PC variant, reading the mobile simulator key instead.
        if (!isDev()) {
            return false;
        }
        String invoiceShowSimulator = ErStdConfig.get("invoice.show.simulator.mob");
        if (StringUtils.equals("true", invoiceShowSimulator)) {
            return true;
        }
        return false;
    }

    /**
     * 是否覆盖未审核报销的额度金额
     * 
     * @return
     */
    public static boolean getIsCoverAuditForReimburseAmount() {
        // Blank means false; otherwise Boolean.parseBoolean decides.
        String iscover = ErStdConfig.get("er_reimburseamount.iscover");
        if (StringUtils.isBlank(iscover)) {
            return false;
        }
        return Boolean.parseBoolean(iscover);
    }

    /**
     * 是否根据记账人数复制
     * 
     * @return
     */
    public static int getNumCopyAccountEntry() {
        // Defaults to 1 when the key is blank or not an integer; other parsed values, including 0
        // or negatives, are returned as they are.
        String copyNum = ErStdConfig.get("iscopyaccountentry");
        if (StringUtils.isBlank(copyNum)) {
            return 1;
        }
        try {
            return Integer.parseInt(copyNum);
        } catch (Exception e) {
            return 1;
        }
    }
    
    /**
     * 登录页引导流程：查看不同发票科目拆分效果，默认开启
     * Invoices.credits
     * @return
     */
    public static final boolean getInvoicesCredits() {
        // Blank means on; otherwise Boolean.parseBoolean decides.
        String invoicesCredits = ErStdConfig.get("Invoices.credits");
        if (StringUtils.isBlank(invoicesCredits)) {
            return true;
        }
        return Boolean.parseBoolean(invoicesCredits);
    }
    
    public static final Integer getExpenseDateValue() {
        // Falls back to StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE both when blank and when the
        // text is not an integer.
        String expenseDate = ErStdConfig.get("ExpenseDateValue");
        if (StringUtils.isBlank(expenseDate)) {
            return StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE;
        }
        try {
            return Integer.parseInt(expenseDate);
        } catch (Exception e) {
            return StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE;
        }
    }

    @SdkDeprecated
    public static String getApplyprojectbillRelated() {
        // Returns the trimmed value, or 1 when the key is absent.
        String value = ErStdConfig.get("ApplyprojectbillRelated");
        if (value != null) {
            return value.trim();
        } else {
            return "1";
        }
    }
    
    
    //报表报账单的日期字段 用 happendate 购置发生 1 bizdate 业务日期 2
    public static String getQuotaDateField() {
    	// Only the exact value 2 switches to bizdate; any other value, including 1, keeps the
    	// happendate field of the expense entry.
    	String quotaDateField="expenseentryentity.happendate";
        if("2".equals(ErStdConfig.get("quotaDateField"))) {
        	quotaDateField="bizdate";
        }
        return quotaDateField;
    }
    //框架下推采购单参数
    public static boolean getFrameworkcontractpushtopub() {
    		// Exact, case-sensitive true enables the push; an absent key gives false.
    		String value = ErStdConfig.get("frameworkcontractpushtopub");
    		if(StringUtils.equals(value, "true")) {
    			return true;
    		}else
    		return false;

    }
    
    //合同截止控制
    @SdkDeprecated
    public static boolean getContractDeadlineControl() {
    	
   		// Exact true only, as with the other contract switches.
   		String value = ErStdConfig.get("contractdeadlinecontrol");
		if(StringUtils.equals(value, "true")) {
			return true;
		}else
		return false;
	}
    
    //预算结果同步打开 需与预算沟通
    public static boolean getPurcontractIscErcontract() {
    	
  		// Exact true only; an absent key gives false.
  		String value = ErStdConfig.get("isreserveiscclounm_contract");
		if(StringUtils.equals(value, "true")) {
			return true;
		}else
		return false;
	}
    
    //费控的发票影像是否保存在影像云，true：保存在影像云，false:商城外部保存  
    public static boolean isSaveInvokeImage() {
    	
  		// Defaults to true; only the exact text false gives false.
  		String value = ErStdConfig.get("saveInvokeImage");
		if(StringUtils.equals(value, "false")) {
			return false;
		}else
		return true;
	}
    
    /**
     * 是否查询条形码影像
     * @return
     */
    public static boolean isShowBindingInvoice() {

		// True unless the value is exactly false.
		String value = ErStdConfig.get("showBindingInvoice");
		if (StringUtils.equals(value, "false")) {
			return false;
		} else
			return true;
	}
	
	/**
	 * 查询影像时长
	 * 
	 * @return
	 */
	public static final Integer getSynImportInvoiceValue() {
		// Falls back to StdConfigConstant.SYNIMPORT_INVOICE_VALUE_DEFAULT both when blank and when
		// parsing fails.
		String synImportInvoiceValue = ErStdConfig.get("SynImportInvoiceValue");
		if (StringUtils.isBlank(synImportInvoiceValue)) {
			return StdConfigConstant.SYNIMPORT_INVOICE_VALUE_DEFAULT;
		}
		try {
			return Integer.parseInt(synImportInvoiceValue);
		} catch (Exception e) {
			return StdConfigConstant.SYNIMPORT_INVOICE_VALUE_DEFAULT;
		}
	}
	
	/**
	 * 自定义拓展的获取影像的服务class
	 * 
	 * @return
	 */
	public static String getExtInvoiceServiceClass() {
		// Returns the class name as stored, or null when not set.
		String extInvoiceServiceClass = ErStdConfig.get("invoice.service.ext.class");

		return extInvoiceServiceClass;
	}
	
	/**
	 * 影像引用自动映射费用项目
	 * 
	 * @return
	 */
	public static boolean getInvoiceAutoMappingItem() {
		// Only the value 2 turns automatic mapping on.
		String autoMapping = ErStdConfig.get("MappingItem.AutoExpenseitem");
		if (StringUtils.equals(autoMapping, "2")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 调用影像-日志输出
	 * 
	 * @return
	 */
	public static boolean getImportInvoiceOutLog() {
		// Logging stays on unless the value is exactly false.
		String autoMapping = ErStdConfig.get("import.invoice.out.log");
		if (StringUtils.equals(autoMapping, "false")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 引用发票
	 * 
	 * @return
	 */
	public static boolean getInvoiceConfigFrom() {
		// True only for the exact value 2.
		String InvoiceConfigureValue = ErStdConfig.get("InvoiceConfigureValue");
		return StringUtils.isNotBlank(InvoiceConfigureValue) && StringUtils.equals("2", InvoiceConfigureValue);
	}
	
	public static List<String> getSourceOfUpstreamBill() {
		// Splits on ASCII commas only and does not trim, so "a, b" yields " b", unlike
		// getBillLockAppId. The non-empty result comes from Arrays.asList and is fixed-size, while
		// the empty one is a regular ArrayList.
		String sourceOfUpstreamBill = ErStdConfig.get("SourceOfUpstreamBill");
		if (StringUtils.isNotBlank(sourceOfUpstreamBill) && null != sourceOfUpstreamBill) {
			return Arrays.asList(sourceOfUpstreamBill.split(","));
		} else {
			return new ArrayList<>();
		}
	}
	
    /**
     * 报销单附件是否可同步至引用来源单据附件
     * @return
     */
    public static boolean isSyncAttach() {
        // Follows getBoolean rules, so syncing is off when the key is absent.
        return getBoolean("invoicecloud.syncattachmenttobill");
    }
    
    public static String getMultDimension() {
        // Only 1 is kept; every other value, including an absent key, gives 2.
        String value = ErStdConfig.get("invoice.mult.dimension");
        if ("1".equals(value)) {
            return "1";
        } else if ("2".equals(value)) {
            return "2";
        } else {
            // 默认使用开票金额
            return "2";
        }
    }
    
    /**
     * 影像余额校验逻辑
     * 
     * @return 1或2，默认为1
     */
    public static String getInvoiceAmountCheck() {
        // Values other than exactly 1 or 2 fall back to 1.
        String value = ErStdConfig.get("InvoiceAmountCheck");
        if (!StringUtils.equals(value, "1") && !StringUtils.equals(value, "2")) {
            return "1";
        }
        return value;
    }
    
    /**
     * 是否影像提单时，精度校验
     * 1:开启，2：关闭
     * @return
     */
    public static String getInvoiceTotalAmountCheck() {
        String value = ErStdConfig.get("invoice.totalAmount.check");
        // Only an exact 2 turns the check off; everything else gives 1.
        return "2".equals(value) ? "2" : "1";
    }
    
    /**
     * 费控银行账号字段是否只能录入数字和横线
     * 
     * @return 配置值，为空或无法解析时取默认值
     */
    public static final Integer getBankAccountValueControl() {
        // Falls back to StdConfigConstant.BANK_ACCOUNT_VALUE_CONTROL_DEFAULT when blank or not an
        // integer.
        String bankAccountValueControl = ErStdConfig.get("BankAccountValueControl");
        if (StringUtils.isBlank(bankAccountValueControl)) {
            return StdConfigConstant.BANK_ACCOUNT_VALUE_CONTROL_DEFAULT;
        }
        try {
            return Integer.parseInt(bankAccountValueControl);
        } catch (Exception e) {
            return StdConfigConstant.BANK_ACCOUNT_VALUE_CONTROL_DEFAULT;
        }
    }
    
    /**
     * 查询已存在的下游凭证 是否写入报销单据
     * @return
     */
    public static boolean isSaveDownstreamVoucher() {
        // Follows getBoolean rules, so this is off when the key is absent.
        return getBoolean("invoicecloud.saveDownstreamVoucher");
    }
    
    /**
     * 单据用于影像导入、影像核销的分录数上限
     * 
     * @return 配置值，为空或无法解析时取默认值
     */
    public static final Integer getEntryImportMaxValue() {
        // Same blank-or-unparsable fallback, to StdConfigConstant.ENTRY_IMPORT_MAX_VALUE_DEFAULT.
        String entryImportMaxValue = ErStdConfig.get("EntryImportMaxValue");
        if (StringUtils.isBlank(entryImportMaxValue)) {
            return StdConfigConstant.ENTRY_IMPORT_MAX_VALUE_DEFAULT;
        }
        try {
            return Integer.parseInt(entryImportMaxValue);
        } catch (Exception e) {
            return StdConfigConstant.ENTRY_IMPORT_MAX_VALUE_DEFAULT;
        }
    }
    
    /**
     * 单据用于费用分摊的分摊分录数上限
     * 
     * @return 配置值，为空或无法解析时取默认值
     */
    public static final Integer getShareDetailEntryMaxValue() {
        // Same fallback pattern, to StdConfigConstant.SHAREDETAIL_ENTRY_MAX_VALUE_DEFAULT.
        String shareDetailEntryMaxValue = ErStdConfig.get("ShareDetailEntryMaxValue");
        if (StringUtils.isBlank(shareDetailEntryMaxValue)) {
            return StdConfigConstant.SHAREDETAIL_ENTRY_MAX_VALUE_DEFAULT;
        }
        try {
            return Integer.parseInt(shareDetailEntryMaxValue);
        } catch (Exception e) {
            return StdConfigConstant.SHAREDETAIL_ENTRY_MAX_VALUE_DEFAULT;
        }
    }
    
    /**
     * 剩余额度显示精度参数
     * 
     */
    public static String getCosmicTripReqForecast() {
        // Accepts only 1 to 4 as exact strings; anything else, including an absent key, becomes 3.
        String value = ErStdConfig.get("cosmic.reqforecast");
        if (!StringUtils.equals(value, "1") && !StringUtils.equals(value, "2") && !StringUtils.equals(value, "3") && !StringUtils.equals(value, "4")) {
            // 默认为3
            return "3";
        }
        return value;
    }
    
    /**
     * 发票行关联费用做差异控制的反审核和删除类型
     * 
     */
    public static final Set<String> getClearDifOp() {
        // A null or empty value gives an empty HashSet. Otherwise the value is split on commas
        // without trimming, and duplicate names collapse into one set element.
        String invoiceClearDifOp = ErStdConfig.get("invoice.clear.dif.op");
        if (invoiceClearDifOp == null || invoiceClearDifOp.isEmpty()) {
            return new HashSet<>();
        }

        return Arrays.stream(invoiceClearDifOp.split(",")).collect(Collectors.toSet());
    }

    /**
     * 影像分摊附件个数规则 0: 附件取发票行去重的个数 1: 附件取发票个数 2: 附件仅取第一张发票的附件个数
     */
    public static final int getInvoiceAttachmentCountType() {
        // Uses the 0 default of getIntValue, so an absent or non-integer value selects the
        // de-duplicated invoice-line count.
        return ErStdConfig.getIntValue("invoice.attachment.count.type", 0);
    }
}
