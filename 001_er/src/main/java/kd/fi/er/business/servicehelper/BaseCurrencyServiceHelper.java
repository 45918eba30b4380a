/*
 * Resolves base-currency IDs, currency objects and exchange-rate table IDs for a company or cost
 * company. The company and cost-company entry points read the currency source from
 * SystemParamterUtil. For "company", they go through getBaseCurrencyAndExrateTable, which first
 * maps the company to its accounting org. For "costcompany", they pass the cost company straight
 * to BaseDataServiceHelper.getBaseAccountingInfo. Both paths yield a map read under the keys
 * "baseCurrencyID" and "exchangeRateTableID". Currency objects are then loaded from bd_currency by
 * ID.
 */
package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 取基础资料的一些公共方法:
 *    获取本位币、汇率表等基础信息
 */
public class BaseCurrencyServiceHelper {

    /**
     * Written to only by getBaseCurrencyAndExrateTable, which logs each accounting-info map it
     * fetches.
     */
    private static Log logger = LogFactory.getLog(BaseCurrencyServiceHelper.class);

    /**
     * 汇率表ID的缓存键
     */
    private static final String EXRATETABLEID_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper.EXRATETABLEID_DYNAMIC_OBJECT_MAP";

    /**
     * 获取人民币信息
     */
    public static DynamicObject getRMBCurrency() {
        DynamicObject currency = null;

        // 获取人民币对象
        QFilter qFilter = new QFilter("name", "=", ResManager.loadKDString("人民币", "BaseCurrencyServiceHelper_0", "fi-er-business"));
        // Matches on the localized currency name and selects only the id field, so the returned
        // row carries no other currency attributes.
        DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id", new QFilter[] {qFilter});
        // When several currencies share the name, the first row is used; when none match, null is
        // returned.
        if (currencys.size() > 0) {
            currency = currencys.get(0);
        }
        return currency;
    }

    /**
     * 获取币别
     *
     * @param currencyId 币别ID
     * @return 币别对象，不存在时为null
     */
    public static DynamicObject getCurrencyObjectById(Long currencyId) {
        if (currencyId == null) {
            return null;
        }
        //查询币别
        QFilter filter = new QFilter("id", "=", currencyId);
        String selectProperties = "id,number,name,amtprecision,priceprecision,sign,isshowsign";
        // The cached load returns a map keyed by primary key, so the result is read back with the
        // same currencyId; a missing ID yields null rather than an exception.
        Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", selectProperties, new QFilter[]{filter});
        if (currencyMap.get(currencyId) != null) {
            // 设置币别信息
            return currencyMap.get(currencyId);
        }
        return null;
    }

    /**
     * 获取基础资料-本位币对象
     *
     * @param company     公司 dynamicObect or pk value
     * @param costCompany 成本公司 dynamicObect or pk value
     * @return DynamicObject 本币对象
     * @see #getBaseCurrencyId(Object, Object)
     * @see #getBaseCurrencyObject(Long)
     */
    @SdkDeprecated
    public static DynamicObject getBaseCurrencyObject(Object company, Object costCompany) {
        // A null base-currency ID from the lookup makes getCurrencyObjectById return null, so a
        // null company or unmatched source ends as null here.
        Long baseCurrencyId = getBaseCurrencyId(company, costCompany);
        return getCurrencyObjectById(baseCurrencyId);
    }

    /**
     * 获取基础资料-本位币id
     *
     * @param company     公司 dynamicObect or pk value
     * @param costCompany 成本公司 dynamicObect or pk value
     * @return null if empty
     * @see #getBaseCurrencyObject(Object, Object)
     * @see #getBaseCurrencyId(Long)
     */
    @SdkDeprecated
    public static Long getBaseCurrencyId(Object company, Object costCompany) {
        if (company == null) {
            return null;
        }

        // The currency source chooses which org supplies the base currency; any value other than
        // the two handled below falls through to null.
        String currencySource = SystemParamterUtil.getCurrencySource(company);
        //行政组织
        if (StringUtils.equals("company", currencySource)) {
            // In the company case, costCompany is ignored entirely.
            return getBaseCurrencyId(ErCommonUtils.getPk(company));
        }
        //成本承担公司
        if (StringUtils.equals("costcompany", currencySource) && costCompany != null) {
            Map<String, Long> currencyAndExrateTable = BaseDataServiceHelper.getBaseAccountingInfo(ErCommonUtils.getPk(costCompany));
            return currencyAndExrateTable != null && !currencyAndExrateTable.isEmpty() ? currencyAndExrateTable.get("baseCurrencyID") : null;
        }
        return null;
    }

    /**
     * 获取基础参数-汇率表(按请求缓存)
     *
     * @param company 公司
     * @param costCompany 成本公司
     * @return 汇率表
     * @see #getExrateTableId(Long)
     */
    @SdkDeprecated
    public static Long getExrateTableId(Object company, Object costCompany) {
        if (company == null) {
            return null;
        }
        Long companyid = ErCommonUtils.getPk(company);
        Long costCompanyid = ErCommonUtils.getPk(costCompany);
        // The cache key joins both PKs and the request trace ID, so results are reused only within
        // one request. For example, company 100, no cost company and trace t1 give "100nullt1".
        // The supplier runs only on a cache miss.
        return ActionLocalCache.get().get(EXRATETABLEID_DYNAMIC_OBJECT_MAP, companyid + "" + costCompanyid + RequestContext.get().getTraceId(), () -> {
            Map<String, Long> exchangeRateTableMap = new HashMap<>();

            String currencySource = SystemParamterUtil.getCurrencySource(company);
            if (StringUtils.equals("company", currencySource)) {
                // Same routing as getBaseCurrencyId, but here the exchange-rate table entry is
                // read from the resulting map.
                exchangeRateTableMap = getBaseCurrencyAndExrateTable(ErCommonUtils.getPk(company));
            } else if (StringUtils.equals("costcompany", currencySource) && costCompany != null) {
                exchangeRateTableMap = BaseDataServiceHelper.getBaseAccountingInfo(ErCommonUtils.getPk(costCompany));

            }
            // A null or empty map from either branch, or an unhandled source, yields null.
            return exchangeRateTableMap != null && !exchangeRateTableMap.isEmpty() ? exchangeRateTableMap.get("exchangeRateTableID") : null;
        });

    }

    /**
     * 获取组织对象本位币的对象
     * @see #getBaseCurrencyId(Long)
     * @param orgId 组织ID
     * @return 本位币对象，不存在时为null
     */
    @SdkDeprecated
    public static DynamicObject getBaseCurrencyObject(Long orgId){
        if(orgId == null) {
            return null;
        }
        // Delegates the org-to-currency resolution, then loads the currency object; a null ID
        // gives null.
        Long currencyId = getBaseCurrencyId(orgId);
        return getCurrencyObjectById(currencyId);
    }
    /**
     * 获取组织对象本位币的ID
     * @see #getBaseCurrencyId(Object, Object)
     * @param orgId 组织ID
     * @return null if empty
     */
    @SdkDeprecated
    public static Long getBaseCurrencyId(Long orgId){
        if(orgId == null) {
            return null;
        }
        Map<String,Long> currency = getBaseCurrencyAndExrateTable(orgId);
        // Null map, empty map and missing key are all reported as null, so callers see a single
        // "not found" value.
        if(currency == null || currency.size()<1 || currency.get("baseCurrencyID")==null) {
            return null;
        }
        return currency.get("baseCurrencyID");
    }
    /**
     * 获取公司的汇率表的ID
     * @param orgId 组织ID
     * @return null if empty
     */
    @SdkDeprecated
    public static Long getExrateTableId(Long orgId){
        if(orgId == null) {
            return null;
        }
        Map<String,Long> exchangeRateTableMap = getBaseCurrencyAndExrateTable(orgId);
        // Uses the same null handling as getBaseCurrencyId, but applied to the exchange-rate table
        // key.
        if(exchangeRateTableMap == null || exchangeRateTableMap.size()<1 || exchangeRateTableMap.get("exchangeRateTableID")==null) {
            return null;
        }
        return exchangeRateTableMap.get("exchangeRateTableID");
    }

    /**
     * 获取组织对应的本位币和汇率表
     * @param companyId 行政组织ID
     * @return 本位币ID、汇率表ID，不存在时为null
     */
    public static Map<String,Long> getBaseCurrencyAndExrateTable(Long companyId){
        if(companyId == null) {
            return null;
        }
        //获取核算组织
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(companyId, false);
        // An accounting org ID of 0 is treated like a missing one and returns null.
        if(accountOrgId != null && accountOrgId.compareTo(Long.valueOf("0")) != 0) {
            Map<String, Long> currencyAndExrateTable = BaseDataServiceHelper.getBaseAccountingInfo(accountOrgId);
            // Logging happens before the emptiness check, so null or empty results are logged too.
            logger.info(" 获取的行政组织对应的本位币、汇率表" + SerializationUtils.toJsonString(currencyAndExrateTable));
            // An empty map is turned into null, so callers only need to test for null, though they
            // still check both.
            if (currencyAndExrateTable == null || currencyAndExrateTable.size() < 1) {
                return null;
            }
            return currencyAndExrateTable;
        }
        return null;
    }

}
