/*
 * Looks up the enabled invoice setting for one service provider and flattens its entry rows into a
 * list of string maps, one map per row. The deprecated overload keeps its result in the per-action
 * local cache, so repeated calls for the same provider within one request trace reuse one list.
 * When the cache has no entry, it loads "er_invoicesetting" filtered on provider and enabled flag,
 * then hands the record to the second overload, which does the flattening.
 */
package kd.fi.er.business.servicehelper.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票设置缓存
 **/
public class GenerateInvoicerAssistant {

    private static final String INVOICESET_DYNAMIC_OBJECT_MAP = GenerateInvoicerAssistant.class.getName() + ".INVOICESET_DYNAMIC_OBJECT_MAP";

    /**
     * 已废弃，不要再使用
     */
    @SdkDeprecated
    public static List<Map<String, String>> getInvoiceSetting(String server, Object companyId) {
        // The key joins the provider with the current trace id, so each provider gets its own
        // entry within a trace and a new trace builds the list again.
        return ActionLocalCache.get().get(INVOICESET_DYNAMIC_OBJECT_MAP, server + RequestContext.get().getTraceId(), () -> {
            List<Map<String, String>> ret = new ArrayList<>();
            QFilter[] filters =new QFilter[]{new QFilter("isp", "=", server).and(new QFilter("enable", "=", "1"))};
            DynamicObject invoiceSettingObject =  BusinessDataServiceHelper.loadSingleFromCache("er_invoicesetting", filters);
            // With no enabled setting for this provider, the result is an empty list, not null.
            if (invoiceSettingObject != null) {
                ret = getInvoiceSetting(invoiceSettingObject, server);
            }
            return ret;
        });
    }

    /**
     * 获取发票设置数据
     */
    public static List<Map<String, String>> getInvoiceSetting(DynamicObject invoiceSettingObject, String server){
        List<Map<String, String>> ret = new ArrayList<>();  //发票设置结果
        DynamicObjectCollection collection = invoiceSettingObject.getDynamicObjectCollection("entryentity");
        // Every map carries the provider passed in, so rows stay tied to their provider once lists
        // are combined.
        collection.stream().forEach(v -> {
            Map<String, String> map = new HashMap<>();
            map.put("operationtype", v.getString("operationtype"));
            map.put("serviceitem", v.getString("serviceitem"));
            map.put("brief", v.getString("brief"));
            map.put("invoicetype", v.getString("invoicetype"));
            map.put("server", server);
            map.put("isdeductible", v.getString("isdeductible"));
            // The stored rate is a percentage and is put in the map as a fraction, for example 6
            // becomes "0.06". When the rate is null, the key is left out of the map.
            if (v.getBigDecimal("deductrate") != null) {
                map.put("deductrate", v.getBigDecimal("deductrate").divide(new BigDecimal("100")).toString());
            }
            ret.add(map);
        });

        return ret;
    }

}
