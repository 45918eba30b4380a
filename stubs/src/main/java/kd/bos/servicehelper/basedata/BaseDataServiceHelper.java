// Stand-in for the host platform: base-data control (which orgs may use which base data) and exchange rates.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.Convert;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Base data is under org control by its creating org: a stored row that names a "createorg" is usable by that org and
 * the orgs under it in the org tree (stored "bos_org" rows, "parent"); a row without one is usable by every org.
 * Exchange rates are the stored rate rows.
 */
public class BaseDataServiceHelper {

    public static boolean checkBaseDataCtrl(String entityId) {
        return false;
    }

    public static DynamicObjectCollection getAllUseOrg(String entityId) {
        return new DynamicObjectCollection();
    }

    /** The filter of the rows the org may use: "id in" their ids. */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return getBaseDataIdInFilter(entityId, orgId);
    }

    /** "id in" the ids of the rows the org may use (callers read the ids off the filter's value). */
    public static QFilter getBaseDataIdInFilter(String entityId, Long orgId) {
        java.util.List<Long> orgs = orgId == null ? new java.util.ArrayList<>()
                : OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
        if (orgId != null) {
            orgs.add(orgId);
        }
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (DynamicObject d : kd.bos.orm.datastore.MemoryStore.find(entityId)) {
            long createOrg = Convert.toLong(d.get("createorg"));
            if (createOrg == 0L || orgs.contains(createOrg)) {
                ids.add(d.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityId, Long orgId, QFilter filter, String selectFields) {
        QFilter orgFilter = getBaseDataIdInFilter(entityId, orgId);
        QFilter[] filters = filter == null ? new QFilter[]{orgFilter} : new QFilter[]{filter, orgFilter};
        return BusinessDataServiceHelper.loadFromCache(entityId, selectFields, filters);
    }

    /**
     * Currency and rate table of the org's accounting book ("baseCurrencyID", "exchangeRateTableID"), as the host
     * reads them off the org's base accounting system: here a stored "bd_accountingsys_base" row whose "baseacctorg"
     * is the org, its "basecurrrency" and "exratetable"; empty when none is stored.
     */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        if (orgId == null) {
            return info;
        }
        for (DynamicObject sys : kd.bos.orm.datastore.MemoryStore.find("bd_accountingsys_base")) {
            Object org = sys.get("baseacctorg");
            Object orgPk = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            if (orgPk != null && orgId.equals(Long.valueOf(orgPk.toString()))) {
                putPk(info, "baseCurrencyID", sys.get("basecurrrency"));
                putPk(info, "exchangeRateTableID", sys.get("exratetable"));
                break;
            }
        }
        return info;
    }

    private static void putPk(Map<String, Long> info, String key, Object value) {
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (pk != null) {
            info.put(key, Long.valueOf(pk.toString()));
        }
    }

    /** The rate of the stored rate row found (see getExchangeRateMap); null when none. */
    public static BigDecimal getExchangeRate(Long exrateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        DynamicObject rate = findRate(exrateTableId, sourceCurrencyId, targetCurrencyId, date);
        return rate == null ? null : rate.getBigDecimal("excval");
    }

    /**
     * The rate ("exchangeRate") and whether it is quoted indirectly ("quoteType") of the stored "bd_exrate_tree" row
     * of the rate table ("exctable") from the one currency ("orgcur") to the other ("cur") that is in effect on the
     * date ("effectdate" to "expirydate", either may be empty) and took effect last; empty when none.
     */
    public static Map<String, Object> getExchangeRateMap(Long sourceCurrencyId, Long targetCurrencyId, Long exrateTableId, Date date) {
        Map<String, Object> rateMap = new HashMap<>();
        DynamicObject rate = findRate(exrateTableId, sourceCurrencyId, targetCurrencyId, date);
        if (rate != null) {
            rateMap.put("exchangeRate", rate.getBigDecimal("excval"));
            rateMap.put("quoteType", rate.getBoolean("quotetype"));
        }
        return rateMap;
    }

    private static DynamicObject findRate(Long exrateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        DynamicObject found = null;
        Date foundEffect = new Date(Long.MIN_VALUE);
        for (DynamicObject rate : kd.bos.orm.datastore.MemoryStore.find("bd_exrate_tree")) {
            Date effect = rate.getDate("effectdate") == null ? new Date(Long.MIN_VALUE) : rate.getDate("effectdate");
            Date expiry = rate.getDate("expirydate");
            if (same(rate.get("exctable"), exrateTableId) && same(rate.get("orgcur"), sourceCurrencyId)
                    && same(rate.get("cur"), targetCurrencyId)
                    && (date == null || !effect.after(date) && (expiry == null || !expiry.before(date)))
                    && (found == null || effect.after(foundEffect))) {
                found = rate;
                foundEffect = effect;
            }
        }
        return found;
    }

    private static boolean same(Object stored, Long id) {
        return id != null && id == Convert.toLong(stored);
    }
}
