/*
 * Records supplier call failures as er_exceptioninfo entities. buildErrorMap appends one plain map
 * per failure to a list owned by the caller. saveExceptionInfo turns each map in such a list into
 * one entity and stores them together in a single save call. deleteLastExceptionInfo removes the
 * stored entries for one form.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TTripExceptionUtil {
    private static Log logger = LogFactory.getLog(TTripExceptionUtil.class);

    /**
     * 构造异常信息实体
     *
     * @param entity    业务类型/表单标识
     * @param key       操作类型
     * @param errorList 需保存的异常信息集合
     * @param e         请求异常信息
     */
    public static void buildErrorMap(String entity, String key, List<Map<String, Object>> errorList, String e) {
        Map<String, Object> errorMap = new HashMap<String, Object>();
        // The entity argument is stored twice, as both businesstype and formid, so later lookups
        // by form identifier match the business type passed in.
        errorMap.put("businesstype", entity);
        errorMap.put("operate", key);
        errorMap.put("formid", entity);
        String errormsg = ResManager.loadKDString("连接超时，请检查服务商配置信息是否正确。", "TTripExceptionUtil_0", "fi-er-business", new Object[0]);
        // A null or blank message falls back to the localized connection-timeout text. Longer
        // messages are cut to 2000 characters: a 2500-character message keeps its first 2000
        // characters, and one of exactly 2000 passes unchanged.
        errorMap.put("messageinfo", StringUtils.isBlank(e) ? errormsg : e.length() >= 2000 ? e.substring(0, 2000) : e);
        errorList.add(errorMap);
    }

    /**
     * 保存错误日志
     *
     * @param errorList 异常信息列表
     */
    public static void saveExceptionInfo(List<Map<String, Object>> errorList) {
        // A null or empty list returns before any metadata lookup or save.
        if (errorList == null || errorList.size() < 1) {
            return;
        }
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_exceptioninfo");
        List<DynamicObject> dynamicObjects = new LinkedList<>();
        errorList.forEach(v -> {
            DynamicObject exceptionInfo = new DynamicObject(billType);
            // Every entity gets businessid 0 and the status string "1". The create and modify
            // times are both set to the moment of the build.
            exceptionInfo.set("businessid", 0);
            exceptionInfo.set("businesstype", v.get("businesstype"));
            exceptionInfo.set("operate", v.get("operate"));
            exceptionInfo.set("status", String.valueOf(1));
            exceptionInfo.set("messageinfo", v.get("messageinfo"));
            exceptionInfo.set("formid", v.get("formid"));
            exceptionInfo.set("createtime", new Date());
            exceptionInfo.set("modifytime", new Date());
            exceptionInfo.set("otherinfo", "");
            dynamicObjects.add(exceptionInfo);
        });
        SaveServiceHelper.save(billType, dynamicObjects.toArray());
    }

    /**
     * 删除当前时间之前保存的异常信息日志
     *
     * @param formid 表单标识
     */
    public static void deleteLastExceptionInfo(String formid) {
        // Matches this form's entries whose createtime is at or before the moment the filter is
        // built, so entries saved after this call are kept.
        QFilter filter = new QFilter("formid", "=", formid).and("createtime", "<=", new Date());
        try {
            DeleteServiceHelper.delete("er_exceptioninfo", new QFilter[]{filter});
        } catch (Exception e) {
            // 删除失败时仅记录日志
            logger.info("没有需要删除的异常信息对象！");
        }
    }


}
