/*
 * Builds operation log records for a form or list view, filling in user, client, IP and org from
 * RequestContext, the app and entity from the view, and the time from TimeService. The
 * six-argument recordLogInfo only builds an OpLogAppInfo. saveLogInfo builds one the same way and
 * passes it to ILogService.addLog. The string overload wraps its texts in MultiLangEnumBridge,
 * calls the builder with an empty bill number and operation key, and returns the record without
 * saving it.
 */
package kd.fi.er.business.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;

import org.apache.commons.lang3.StringUtils;

public class OperationLogUtil {

    /**
     * 操作明细日志记录功能
     *
     * @param billno : 单据编号，
     * @param msg : 日志消息内容，
     * @param orgId : 组织id，为空或0时取当前登录组织，
     * @param opKey : 操作标识，系统常用的如audit/save等，如果有自定义的操作，建议以submit_开头，
     * @param opName : 操作名称，
     * @param view : 当前视图
     *
     */
    public static OpLogAppInfo recordLogInfo(String billno, MultiLangEnumBridge msg,
                                             Long orgId, String opKey, MultiLangEnumBridge opName,
                                             IFormView view) {
        // A fresh record is built on each call, and nothing is sent to the log service in this
        // method.
        OpLogAppInfo logInfo = new OpLogAppInfo();
        // 获取当前登录人信息
        logInfo.setUserID(RequestContext.get().getCurrUserId());

        // 业务应用id，对应应用标识，
        String appNumber = view.getFormShowParameter().getAppId();
        // Falls back to a single space when the view has no app number or the metadata cache has
        // no AppInfo for it.
        String appId=" ";
        if (StringUtils.isNotEmpty(appNumber)){
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if(null != appInfo){
                appId=appInfo.getId();
            }
        }
        logInfo.setBizAppID(appId);

        // 业务对象id
        String entityId = "";
        // A list view gives its entity through the list model, and any other view through its
        // model's data entity type. view must be non-null.
        if (view instanceof ListView){
            entityId = ((ListView) view).getListModel().getEntityId();
        } else {
            entityId = view.getModel().getDataEntityType().getName();
        }
        logInfo.setBizObjID(entityId);

        // 组织id为空或0时取当前登录组织
        if(orgId != null && 0 != Long.compare(0L, orgId)){
            logInfo.setOrgID(orgId);
        } else {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        }

        // 操作对象name
        logInfo.setKeyWord(billno);
        // 操作时间
        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        // 用户端/管理端客户端标识
        logInfo.setClientType(RequestContext.get().getClient());
        // ip地址
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        // 操作日志的详细描述
        logInfo.setOpDesc(msg);
        // 操作标识及操作名称
        logInfo.setOpName(opKey, opName);
        return logInfo;
    }


    /**
     * 操作明细日志记录功能
     *
     * @param msg : 日志消息内容，
     * @param orgId : 组织id，为空或0时取当前登录组织，
     * @param opName : 操作名称，用来显示在页面中的消息描述
     * @param view : 当前视图
     *
     */
    public static AppLogInfo recordLogInfo(String msg, Long orgId,
                                           String opName, IFormView view) {
        // Both bridges share the resource id "LogOperateCommon_0" and the project
        // "bos-log-formplugin", and the passed strings act as their text.
        MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge(opName, "LogOperateCommon_0", "bos-log-formplugin");
        MultiLangEnumBridge msgEnumBridge = new MultiLangEnumBridge(msg, "LogOperateCommon_0", "bos-log-formplugin");
        return recordLogInfo("", msgEnumBridge, orgId, "", langEnumBridge, view);
    }

    /**
     * 保存操作明细日志
     *
     * @param billno : 单据编号，
     * @param msg : 日志消息内容，
     * @param orgId : 组织id，为空或0时取当前登录组织，
     * @param opKey : 操作标识，系统常用的如audit/save等，如果有自定义的操作，建议以submit_开头，
     * @param opName : 操作名称，
     * @param view : 当前视图
     *
     */
    public static void saveLogInfo(String billno, MultiLangEnumBridge msg,
                                   Long orgId, String opKey, MultiLangEnumBridge opName,
                                   IFormView view){
        OpLogAppInfo opLogAppInfo = recordLogInfo(billno, msg, orgId, opKey, opName, view);
        // The service is looked up on each call, and the record is handed to it as soon as it is
        // built.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        logService.addLog(opLogAppInfo);
    }

}
