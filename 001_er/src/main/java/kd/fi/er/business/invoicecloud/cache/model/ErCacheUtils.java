/*
 * Provides thin wrappers over the "er" application cache and a form's page cache, and converts an
 * invoice-cloud configuration object into an InvoiceCloudCfgBO. Application-cache keys join region
 * and key with "::", so region "cfg" and key "100" become "cfg::100". Page-cache values are stored
 * as JSON text and parsed back into a given class, so putValueToPageCache and
 * getValueFromPageCache work as a pair. The conversion copies settings through
 * initInvoiceCloudCfgBO, then normalises the firm name.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IPageCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class ErCacheUtils {
    /**
     * Same separator the methods below write inline when building keys.
     */
    public static final String KEY_APLIT = "::";

    public ErCacheUtils() {
    }

    public static void put(String region, String key, Object value) {
        // Default lifetime 3600, in the same unit as releaseTime in the overload below.
        AppCache.get("er").put(region + "::" + key, value, 3600);
    }

    public static void put(String region, String key, Object value, int releaseTime) {
        AppCache.get("er").put(region + "::" + key, value, releaseTime);
    }

    public static <T> T get(String region, String key, Class<T> tClass) {
        return AppCache.get("er").get(region + "::" + key, tClass);
    }

    public static void remove(String region, String key) {
        AppCache.get("er").remove(region + "::" + key);
    }

    /**
     * A null config yields null rather than an empty object.
     */
    public static InvoiceCloudCfgBO transferInvoiceCfgDyoToInvoiceCloudCfgBO(DynamicObject config) {
        if (config == null) {
            return null;
        } else {
            InvoiceCloudCfgBO invoiceCloudCfgBO = new InvoiceCloudCfgBO();
            initInvoiceCloudCfgBO(invoiceCloudCfgBO, config);
            String firmName = config.getString("firmname");
            // Regex-escaped half-width parentheses become full-width ones, e.g. "ABC(East)"
            // becomes "ABC（East）". The normalised name is used both on the object and in the
            // single title/tax entry, so the two agree.
            firmName = firmName.replaceAll("\\(", "（");
            firmName = firmName.replaceAll("\\)", "）");
            invoiceCloudCfgBO.setFirmname(firmName);
            invoiceCloudCfgBO.setTaxRegnum(config.getString("taxregnum"));
            InvoiceTitleTax titleTax = new InvoiceTitleTax(firmName, config.getString("taxregnum"));
            invoiceCloudCfgBO.setTitleTaxList(Collections.singletonList(titleTax));
            return invoiceCloudCfgBO;
        }
    }

    public static void initInvoiceCloudCfgBO(InvoiceCloudCfgBO invoiceCloudCfgBO, DynamicObject config) {
        invoiceCloudCfgBO.setClientId(config.getString("client_id"));
        invoiceCloudCfgBO.setClientSecret(config.getString("client_secret"));
        invoiceCloudCfgBO.setEncryptKey(config.getString("encrypt_key"));
        invoiceCloudCfgBO.setReimedCi(config.getString("reimed_ci"));
        invoiceCloudCfgBO.setNameNotMatchCi(config.getString("namenotmatch_ci"));
        invoiceCloudCfgBO.setTaxNumNotMatchCi(config.getString("taxnumnotmatch_ci"));
        invoiceCloudCfgBO.setCheckNotPassCi(config.getString("checknotpass_ci"));
        invoiceCloudCfgBO.setBuyerNameLessEqual5Ci(config.getString("buyernamele5_ci"));
        // Optional fields are read only when the config's type declares them, so older
        // configuration types still convert. The three non-offset settings are copied only when
        // the first one exists.
        if (config.getDynamicObjectType().getProperty("deductibleoftaxpayer") != null) {
            invoiceCloudCfgBO.setDeductibleoftaxpayer(config.getString("deductibleoftaxpayer"));
        }

        if (config.getDynamicObjectType().getProperty("nonoffsetcomputoutaount") != null) {
            invoiceCloudCfgBO.setNonOffsetComputOutAount(config.getString("nonoffsetcomputoutaount"));
            invoiceCloudCfgBO.setNonOffsetImportTaxAmount(config.getString("nonoffsetimporttaxamout"));
            invoiceCloudCfgBO.setOffsetOnlyFromInvoice(config.getString("offsetonlyfrominvoice"));
        }

        if (config.containsProperty("identicalpartyinvcom")) {
            invoiceCloudCfgBO.setIsSameWLUnitInvoice(config.getString("identicalpartyinvcom"));
        }

        if (config.containsProperty("invoicecurrency")) {
            // Uses the primary key of the referenced currency, falling back to 1L when the
            // reference or its key is missing.
            Long invoiceCurrency = Optional.ofNullable(config.getDynamicObject("invoicecurrency")).map(ErCommonUtils::getPk).filter(Objects::nonNull).orElse(1L);
            invoiceCloudCfgBO.setInvoiceCurrency(invoiceCurrency);
        }

    }

    public static <T> void putValueToPageCache(IPageCache pageCache, String key, T value) {
        // Null keys or values are ignored rather than stored.
        if (key != null && value != null) {
            pageCache.put(key, JSON.toJSONString(value));
        }
    }

    @SdkDeprecated
    public static <T> T getValueFromPageCache(IPageCache pageCache, String key, Class<T> valClass) {
        // Returns null for a null key or class, or when the cached text is blank.
        if (key != null && valClass != null) {
            String value = pageCache.get(key);
            if (StringUtils.isNotBlank(value)) {
                return JSON.parseObject(value, valClass);
            }
        }

        return null;
    }

    @SdkDeprecated
    public static void removeInPage(IPageCache pageCache, String key) {
        if (key != null) {
            pageCache.remove(key);
        }
    }
}
