/*
 * Provides two mapping helpers for the supplier sync: a status value read from a request's params,
 * and an SHA-1 budget signature built from a bill and the supplier's stored appsecurity value. A
 * single instance is shared through getInstance. It is created when the nested holder class
 * loadClass is first initialized, which the JVM does on the first getInstance call.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class CtripPlugin {

    private static final Log logger = LogFactory.getLog(CtripPlugin.class);

    public static CtripPlugin getInstance() {
        return loadClass.service;
    }

    private static class loadClass {
        private static CtripPlugin service = new CtripPlugin();
    }

    /**
     * 返回params中的status状态,未设置时默认为1
     */
    public Object getStatusByParams(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // "params" must be a map or absent. If it is absent the result is "1". If the map lacks a
        // status key the result is also "1". A status key mapped to null returns null.
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return "1";
        }
        return params.getOrDefault("status", "1");
    }

    /**
     * 创建预算签名sign,如：
     * billno、approveamount、sha1(companySN)
     * 拼接字符串
     */
    public Object createBudgetSign(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Looked up by the enum's name(), not its getValue(). With no service info, the signature
        // is null and the bill is never read.
        Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        if (corpMap == null) {
            return null;
        }
        // 授权码
        String appSecurity = corpMap.get("appsecurity");

        // 单据编号
        DynamicObject bill = (DynamicObject) map.get("bill");
        // "bill" must be a DynamicObject that carries billno and approveamount.
        String billNo = bill.getString("billno");
        // 申请单金额,为0时统一为BigDecimal.ZERO
        java.math.BigDecimal amount = bill.getBigDecimal("approveamount");
        // compareTo ignores scale, so 0.00 counts as zero. Replacing it with BigDecimal.ZERO makes
        // append write "0" instead of "0.00". Non-zero amounts keep their scale, e.g. 120.50 is
        // appended as "120.50".
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            amount = BigDecimal.ZERO;
        }

        // 申请单编号 + 固定值543 + 申请单金额 + sha1(companySN)
        StringBuilder budgetStr = new StringBuilder();
        // Example: bill "B001" with a zero amount gives "B0015430" followed by the 40-character
        // hex SHA-1 of appsecurity. The returned value is the 40-character lowercase hex SHA-1 of
        // that whole string.
        budgetStr.append(billNo).append("543").append(amount)
                .append(DigestUtils.sha1Hex(appSecurity));
        // 对字符串加密
        return DigestUtils.sha1Hex(budgetStr.toString());
    }

}
