// Stand-in for the host platform: base-data control (which orgs may use which base data) and exchange rates.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * In the stand-in no base data is under org control: every stored row is usable by every org,
 * and no exchange rate is known.
 */
public class BaseDataServiceHelper {

    public static boolean checkBaseDataCtrl(String entityId) {
        return false;
    }

    public static DynamicObjectCollection getAllUseOrg(String entityId) {
        return new DynamicObjectCollection();
    }

    /** The filter of the rows the org may use: all stored rows. */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return QFilter.isNotNull("id");
    }

    public static QFilter getBaseDataIdInFilter(String entityId, Long orgId) {
        return QFilter.isNotNull("id");
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityId, Long orgId, QFilter filter, String selectFields) {
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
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

    public static BigDecimal getExchangeRate(Long exrateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        return null;
    }

    public static Map<String, Object> getExchangeRateMap(Long sourceCurrencyId, Long targetCurrencyId, Long exrateTableId, Date date) {
        return new HashMap<>();
    }
}
