/*
 * Builds a string key that identifies an expense detail entry by currency, expense item and the
 * values of the standard dimensions that apply to it, so entries with equal keys can be grouped as
 * repeats. The constructor computes the key once through buildDimensionKey, reading fields via
 * DetailEntryDynamicObjectWrapper, and getKey returns it.
 */
package kd.fi.er.opplugin.amount.trip.control;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

public class DimensionMonster {

    /**
     * Assigned only in the constructor, so changes made to the entry after construction are not
     * reflected in the key.
     */
    private String dimensionKey;

    public DimensionMonster(DynamicObject entry) {
        this.dimensionKey = buildDimensionKey(new DetailEntryDynamicObjectWrapper(entry));
    }

    public String getKey() {
        return this.dimensionKey;
    }

    @SuppressWarnings("unchecked")
    private String buildDimensionKey(DetailEntryDynamicObjectWrapper entry) {
        Long tripStandCurrencyId = null;
        // When the "TravelCurrencyControl" setting equals "1", the entry currency keys the entry;
        // any other value uses the standard entry currency.
        if ("1".equals(ErStdConfig.get("TravelCurrencyControl"))) {
            tripStandCurrencyId = ErCommonUtils.getPk(entry.getValueSafe("entrycurrency"));
        } else {
            tripStandCurrencyId = ErCommonUtils.getPk(entry.getValueSafe("stdentrycurrency"));
        }
        DynamicObject tripExpenseItem = (DynamicObject) entry.getValueSafe("expenseitem");

        StringBuilder dimensionVal = null;
        if (tripExpenseItem != null) {
            // The dimension fields are chosen from the entry's business item together with the
            // expense item's attribute.
            Set<String> dimensions = TripStandControlUtils.collectDimension(((DynamicObject) entry.getValueSafe("bizitem")),
                                                                            tripExpenseItem.getString("attribute"));  //当前分录的维度
            for (String field : dimensions) {
                // Fields missing from the entry's type are skipped, so only dimensions the entry
                // actually carries affect the key.
                if (entry.getDynamicObject().getDynamicObjectType().getProperty(field) != null) {
                    if (dimensionVal == null) dimensionVal = new StringBuilder(); else dimensionVal.append('|');
                    dimensionVal.append(toStr(entry, field));
                }
            }
        }
        // Dimension values are joined with a '|' separator. For example, currency 1, item 5 and
        // values 7 and "city:nl" give "cur:1,tim:5,dim:7|city:nl". With no expense item the key
        // ends "tim:n,dim:null".
        return String.format("cur:%1s,tim:%2s,dim:%3s", tripStandCurrencyId, (tripExpenseItem == null ? "n" : tripExpenseItem.getPkValue()), dimensionVal);
    }

    /**
     * 获取字段值，基础资料取主键，空值返回字段名占位串
     */
    private Object toStr(DetailEntryDynamicObjectWrapper entry, String field) {
        // A value that is neither base data nor null, such as a string or number, goes into the
        // key as it is.
        Object value = entry.getValueSafe(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return field + ":nl";
        }
        return value;
    }
}
