/*
 * Sets the contract for provider bill-sync processors. getProvider gives the key that
 * CheckBillSyncFactory registers a processor under, and syncBill does the pull and reports to the
 * form. dealCheckFieldMappingResult turns a scheme reply into a map that holds either data or a
 * localised msg, and callers test for msg.
 */
package kd.fi.er.formplugin.trip.checking.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;

public interface ICheckBillSyncProcessor {

    Log logger = LogFactory.getLog(ICheckBillSyncProcessor.class);

    String getProvider();

    void syncBill(CheckBillSyncRequest request);

    /**
     * Only the first list element is read. It must be a map whose success is Boolean true and
     * whose data is not null, otherwise msg is set. An empty list throws from get(0), and a
     * success value that is not a Boolean throws on the cast.
     */
    default Map<String, Object> dealCheckFieldMappingResult(Object list) {
        Map<String, Object> returnResult = new HashMap<>(8);
        if (!(list instanceof List)) {
            logger.info("商旅集成,方案返回数据异常1:{}", list);
            returnResult.put("msg", ResManager.loadKDString("获取账单失败，请联系管理员。", "GetCheckingBillPlugin_3", "fi-er-formplugin", new Object[0]));
            return returnResult;
        } else {
            List<Map<String, Object>> ls = (List)list;
            Map<String, Object> result = ls.get(0);
            if (null == result || !(Boolean)result.getOrDefault("success", Boolean.FALSE)) {
                logger.info("商旅集成,方案返回数据异常2:{}", list);
                returnResult.put("msg", ResManager.loadKDString("获取账单失败，请联系管理员。", "GetCheckingBillPlugin_3", "fi-er-formplugin", new Object[0]));
                return returnResult;
            } else {
                Map<String, Object> re = result;
                Object success = re.get("success");
                Object dataob = re.get("data");
                if (success instanceof Boolean && null != dataob) {
                    returnResult.put("data", dataob);
                    return returnResult;
                } else {
                    logger.info("商旅集成,方案返回数据异常3:{}", list);
                    returnResult.put("msg", ResManager.loadKDString("获取账单失败，请联系管理员。", "GetCheckingBillPlugin_3", "fi-er-formplugin", new Object[0]));
                    return returnResult;
                }
            }
        }
    }
}
