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

    /** Currency and rate table of the org's accounting book: none in the stand-in. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        return new HashMap<>();
    }

    public static BigDecimal getExchangeRate(Long exrateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        return null;
    }

    public static Map<String, Object> getExchangeRateMap(Long sourceCurrencyId, Long targetCurrencyId, Long exrateTableId, Date date) {
        return new HashMap<>();
    }
}
