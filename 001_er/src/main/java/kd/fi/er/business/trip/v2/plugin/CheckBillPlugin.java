/*
 * Merges invoice entries from a supplier's sync response into a checking bill and normalizes
 * settlement-company values. getInvoiceentry parses the response stored on the sync log and finds
 * the data item whose billnum equals the map's pkvalue. It writes each of that item's invoice
 * entries into the matching row, or a new row, of the bill's invoiceentry collection, then puts
 * the bill back into the map. getSettleMain extracts a company id from the last parentheses of a
 * value for one supplier and returns other values unchanged. Both methods read the server through
 * BizInfoPlugin's cached getServer.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 清单类信息
 */
public class CheckBillPlugin {
    private static final Log logger = LogFactory.getLog(CheckBillPlugin.class);

    private static class loadClass {
        private static CheckBillPlugin service = new CheckBillPlugin();
    }

    public static CheckBillPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * Returns null on every path; the useful result is the update to the bill stored under
     * "dynamicObject" in the map.
     */
    public Object getInvoiceentry(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object invoiceentryJson = tripSyncLogParam.getResponsedata();
        if (null == invoiceentryJson) {
            return null;
        }
        JSONObject jsonObject = JSON.parseObject(invoiceentryJson.toString());
        DynamicObject checkDynamicObject = (DynamicObject) map.get("dynamicObject");
        if (null == checkDynamicObject) {
            return null;
        }
        String pkvalue = (String) map.get("pkvalue");
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return null;
        }
        //取对应单据的发票分录
        JSONArray invoiceentryArr = null;
        // The response must contain a tripSync object with a data array. Matching against pkvalue
        // is exact string equality on billnum, and the first match wins.
        JSONArray datas = jsonObject.getJSONObject("tripSync").getJSONArray("data");
        for (Object datum : datas) {
            JSONObject data = (JSONObject) datum;
            String billno = data.getString("billnum");
            if (billno.equals(pkvalue)) {
                invoiceentryArr = data.getJSONArray("invoiceentry");
                break;
            }
        }
        if (null == invoiceentryArr || invoiceentryArr.isEmpty()) {
            return null;
        }
        //获取server数据
        DynamicObject server = BizInfoPlugin.getInstance().getServer(map, tripSyncLogParam);
        for (Object o : invoiceentryArr) {
            JSONObject invoiceJsonObject = (JSONObject) o;
            // The collection is read again for each JSON entry, so rows added for earlier entries
            // are also candidates for later ones.
            DynamicObjectCollection invoiceentry = checkDynamicObject.getDynamicObjectCollection("invoiceentry");
            DynamicObject dynamicObject = null;
            for (DynamicObject object : invoiceentry) {
                // 按照checkingbillno找到对应的分录
                if (null != invoiceJsonObject.get("checkingbillno")) {
                    if (null != object.get("checkingbillno")) {
                        if (object.getString("checkingbillno").equals(invoiceJsonObject.getString("checkingbillno"))) {
                            dynamicObject = object;
                            break;
                        }
                    }
                }
            }
            if (null == dynamicObject) {
                dynamicObject = checkDynamicObject.getDynamicObjectCollection("invoiceentry").addNew();
            }
            //能取到值，赋值上
            Set<String> keys = invoiceJsonObject.keySet();
            // Only keys that are properties of the row are copied, each as a string; other keys
            // are ignored. For example, keys checkingbillno, downloadurl and foo set the first two
            // and skip foo.
            for (String key : keys) {
                if (dynamicObject.containsProperty(key)) {
                    dynamicObject.set(key, invoiceJsonObject.getString(key));
                    //下载链接转换为内部下载链接
                    if ("downloadurl".equals(key) && null != server) {
                        dynamicObject.set("innerdownloadurl", TripCheckingInvoiceImageInfoUtil.convertKDDownLoadLink(invoiceJsonObject.getString(key), (String) map.get("pkvalue"), server.getString("number")));
                    }
                }
            }
        }
        // Stores the bill back under "dynamicObject", so the caller sees the same object with its
        // updated rows.
        map.put("dynamicObject", checkDynamicObject);
        return null;
    }
    public Object getSettleMain(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        Object jsonValue = map.get("jsonvalue");
        DynamicObject server = BizInfoPlugin.getInstance().getServer(map, tripSyncLogParam);
        // With no server or no value, the value is returned unchanged.
        if (server == null || jsonValue == null) {
            return jsonValue;
        }
        //美亚：取最后一对括号中的内容
        if (Supplier.MEIYA.getValue().equals(server.getString("number")) &&
                StringUtils.isNotBlank(jsonValue.toString())) {
            String companyId = jsonValue.toString();
            // For the MEIYA supplier, a value with no closing parenthesis is returned as is.
            // "Sales Co(C001)" gives "C001", and "A(x)B(y)" gives "y". With no "(", the text
            // before the last ")" is returned; if the last "(" comes after the last ")",
            // StringUtils.substring gives an empty string.
            if (companyId.lastIndexOf(")") < 0) {
                return jsonValue;
            }
            return StringUtils.substring(companyId, companyId.lastIndexOf("(") + 1, companyId.lastIndexOf(")"));
        } else {
            //其他供应商返回原值
            return jsonValue;
        }
    }
}
