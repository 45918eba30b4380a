/*
 * Defines two ways of finding the invoice-cloud configuration for an invoice organization, as enum
 * constants sharing one contract. orgPattern loads the single enabled er_bd_kdinvoicecloudcfg
 * record whose org matches. groupPattern loads every enabled er_bd_kdinvoicecloudcfgct record
 * under the organization's base-data filter, picks a main record and merges the tax numbers and
 * firm names of all of them. Both memoize the result per organization in ThreadCache, storing the
 * shared NULL_OBJECT sentinel for a miss.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceTitleTax;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云配置模式的差异化操作定义
 */
enum InvoiceConfigPattern {
    /**
     * 按财务组织模式
     */
    orgPattern {
        @Override
        InvoiceCloudCfgBO getConfig(Long invoiceOrgId) {
            // The key carries the pattern name and the org id, so the two patterns never share
            // entries; a null id becomes the text "null" inside the key.
            String key = String.format("kd.fi.er.business.invoicecloud.kingdee.InvoiceConfigPattern.orgPattern.{...}.getConfig(Long),%s", invoiceOrgId);
            Object value = null;
            if (ThreadCache.exists(key)) {
                value = ThreadCache.get(key);
                // NULL_OBJECT marks a lookup already made that found nothing, so a missing config
                // is answered from the cache instead of queried again; it is turned back into null
                // before returning.
                if (value == NULL_OBJECT) {
                    value = null;
                }
            } else {
                value = _getConfig(invoiceOrgId);
                if ( value == null ) {
                    ThreadCache.put(key, NULL_OBJECT);
                } else {
                    ThreadCache.put(key, value);
                }
            }
            return (InvoiceCloudCfgBO)value;
        }

        // Returns null when the org has no enabled record; otherwise the converted BO is stamped
        // with the record id, this entity name and the requested org id.
        private InvoiceCloudCfgBO _getConfig(Long invoiceOrgId) {
            QFilter[] filters = new QFilter[]{
                    new QFilter("org.id", QCP.equals, invoiceOrgId),
                    new QFilter("enable", QCP.equals, true)
            };
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("er_bd_kdinvoicecloudcfg", filters);
            if (config == null) {
                return null;
            }
            InvoiceCloudCfgBO invoiceCloudCfgBO = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(config);
            long id = config.getLong("id");
            logger.info("获取组织模式发票云配置id: " + id);
            invoiceCloudCfgBO.setId(id);
            invoiceCloudCfgBO.setEntityName("er_bd_kdinvoicecloudcfg");
            invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
            return invoiceCloudCfgBO;
        }

        @Override
        boolean existConfig() {
            // Uses no filter, so disabled records and records of any org count toward the answer.
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfg", new QFilter[0]);
            return configMap != null && configMap.size() > 0;
        }
    },
    /**
     * 按集团模式
     */
    groupPattern {
        @Override
        InvoiceCloudCfgBO getConfig(Long invoiceOrgId) {
            String key = String.format("kd.fi.er.business.invoicecloud.kingdee.InvoiceConfigPattern.groupPattern.{...}.getConfig(Long),%s", invoiceOrgId);
            Object value = null;
            if (ThreadCache.exists(key)) {
                value = ThreadCache.get(key);
                if (value == NULL_OBJECT) {
                    value = null;
                }
            } else {
                value = _getConfig(invoiceOrgId);
                if ( value == null ) {
                    ThreadCache.put(key, NULL_OBJECT);
                } else {
                    ThreadCache.put(key, value);
                }
            }
            return (InvoiceCloudCfgBO)value;
        }

        private InvoiceCloudCfgBO _getConfig(Long invoiceOrgId) {
            // The base-data filter can let several records from different creating orgs through,
            // which is why a main record has to be chosen below.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_bd_kdinvoicecloudcfgct", invoiceOrgId);
            QFilter enableQFilter = new QFilter("enable", QCP.equals, true);
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct",
                    new QFilter[] {baseDataFilter, enableQFilter});

            if (configMap == null || configMap.isEmpty()) {
                return null;
            }

            Collection<DynamicObject> configs = configMap.values();
            // Same ordering as ErWorldConfig.getConfigBO: a record created by invoiceOrgId first,
            // then ctrlstrategy "7", then the newest modifytime, with missing times last.
            // configMap is non-empty here, so findFirst yields a record.
            DynamicObject mainConfig = configs.stream().sorted((c1, c2) -> {
                // 1.等于申请的费用承担公司
                Long createOrg1 = ErCommonUtils.getPk(c1.getDynamicObject("createorg"));
                Long createOrg2 = ErCommonUtils.getPk(c2.getDynamicObject("createorg"));
                if (Objects.equals(createOrg1, invoiceOrgId) && !Objects.equals(createOrg2, invoiceOrgId)) {
                    return -1;
                }
                if (Objects.equals(createOrg2, invoiceOrgId) && !Objects.equals(createOrg1, invoiceOrgId)) {
                    return 1;
                }
                // 2.考虑集团
                String ctlStrategy1 = c1.getString("ctrlstrategy");
                String ctlStrategy2 = c2.getString("ctrlstrategy");
                if (StringUtils.equals(ctlStrategy1, "7") && !StringUtils.equals(ctlStrategy2, "7")) {
                    return -1;
                }
                if (StringUtils.equals(ctlStrategy2, "7") && !StringUtils.equals(ctlStrategy1, "7")) {
                    return 1;
                }
                Date modifyDate1 = c1.getDate("modifytime");
                Date modifyDate2 = c2.getDate("modifytime");
                return dateCompare(modifyDate2, modifyDate1);
            }).findFirst().orElse(null);
            // Only the main record supplies the id and the other settings; the tax-number,
            // firm-name and title lists set after it come from all records.
            InvoiceCloudCfgBO invoiceCloudCfgBO = new InvoiceCloudCfgBO();
            long id = mainConfig.getLong("id");
            logger.info("获取集团模式发票云配置id: " + id);
            invoiceCloudCfgBO.setId(id);
            invoiceCloudCfgBO.setEntityName("er_bd_kdinvoicecloudcfgct");
            ErCacheUtils.initInvoiceCloudCfgBO(invoiceCloudCfgBO, mainConfig);
            invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
            // 获取集团所有版本的的信息
            String taxRegNums = configs.stream()
                    .map(config -> StringUtils.defaultIfBlank(config.getString("taxregnum"), ""))
                    .collect(Collectors.joining("="));
            // Both joined strings follow the iteration order of configMap.values(), not the sorted
            // order, and use "=" as the separator; a blank tax number becomes an empty slot, so
            // tax numbers A and blank give "A=". Firm names have ASCII parentheses replaced with
            // full-width ones before joining.
            String firmnames = configs.stream()
                    .map(config -> StringUtils.defaultIfBlank(
                            config.getString("firmname").replaceAll("\\(", "（").replaceAll("\\)", "）"), ""))
                    .collect(Collectors.joining("="));
            // Pairs each record's firm name, with the same parenthesis replacement, with its tax
            // number exactly as stored, without the blank-to-empty defaulting used above.
            List<InvoiceTitleTax> titleTaxList = configs.stream()
                    .map(config -> new InvoiceTitleTax(config.getString("firmname")
                            .replaceAll("\\(", "（").replaceAll("\\)", "）"), config.getString("taxregnum")))
                    .collect(Collectors.toList());
            invoiceCloudCfgBO.setTaxRegnum(taxRegNums);
            invoiceCloudCfgBO.setFirmname(firmnames);
            invoiceCloudCfgBO.setTitleTaxList(titleTaxList);
            return invoiceCloudCfgBO;
        }

        @Override
        boolean existConfig() {
            // Same unfiltered existence check as orgPattern, against the group entity.
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct",new QFilter[0]);
            return configMap != null && configMap.size() > 0;
        }
    };

    private static final Log logger = LogFactory.getLog(InvoiceConfigPattern.class);

    /**
     * Stands in for null inside ThreadCache and is compared by identity, so only this instance
     * means no config.
     */
    private static final Object NULL_OBJECT = new Object();

    /**
     * 按财务组织获取配置
     *
     * @param invoicOrgId 财务组织id
     *
     * @return 发票云配置信息
     */
    abstract InvoiceCloudCfgBO getConfig(Long invoicOrgId);

    /**
     * 查询是否存在配置
     *
     * @return 是否存在配置
     */
    boolean existConfig() {
        // Fallback for a constant that does not override it; both constants here do override it.
        return false;
    }

    /**
     * Orders nulls first and treats two nulls as equal; groupPattern calls it with its arguments
     * swapped so the sort runs newest first.
     */
    static int dateCompare(Date d1, Date d2) {
        if (null == d1 && null == d2) {
            return 0;
        } else if (null == d1) {
            return -1;
        } else if (null == d2) {
            return 1;
        } else {
            return d1.compareTo(d2);
        }
    }

}
