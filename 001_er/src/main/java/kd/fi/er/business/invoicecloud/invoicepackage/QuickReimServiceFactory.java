/*
 * Chooses and builds the reimbursement process service for a one-click reimbursement
 * configuration. Both public entry points read the operation's client type: "0" leads to a lookup
 * in er_reimservicepg, "1" to the PC branch, and any other value returns null. The lookup creates
 * the configured class by reflection, or falls back to DefaultQuickReimService. Either way the
 * config is attached before the service is returned. Exceptions raised while choosing are logged
 * and shown on the view, and the caller then gets null.
 */
package kd.fi.er.business.invoicecloud.invoicepackage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.AbstractQuickReimburseService;
import kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.DefaultQuickReimService;
import kd.fi.er.common.model.invoice.QuickConfigBo;
import kd.fi.er.common.utils.InvoiceCloudUtil;

import org.apache.commons.lang3.StringUtils;

public class QuickReimServiceFactory {
    private static final Log log = LogFactory.getLog(QuickReimServiceFactory.class);

    /**
     * 功能描述 根据一键报销配置获取报销流程服务
     *
     * @param quickConfig
     * @return kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.AbstractQuickReimburseService
     */
    public AbstractQuickReimburseService getQuickReimburseService(QuickConfigBo quickConfig, IFormView view) {
        try{
            if ("0".equals(quickConfig.getOperation().getClientType())) {
                return this.getQuickReimburseServiceMob(quickConfig);
            } else if ("1".equals(quickConfig.getOperation().getClientType())) {
                return this.getQuickReimburseServicePc(quickConfig);
            }
            return null;
        }catch (Exception e){
            // The localized text has a %s slot that is filled with the exception message before it
            // is shown on the view.
            String error = ResManager.loadKDString("“一键报销”：获取报销流程服务异常%s。",
                    "QuickReimServiceFactory_0",
                    "fi-er-business", new Object[0]);
            log.error(error,e);
            view.showErrorNotification(String.format(error,e.getMessage()));
            return null;
        }
    }

    /**
     * 功能描述 根据配置数据构建一键报销配置后获取报销流程服务
     *
     * @param quickConfig
     * @return kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.AbstractQuickReimburseService
     */
    public AbstractQuickReimburseService getQuickReimburseService(DynamicObject quickConfig, IFormView view) {
        // Built outside the try block, so an exception from building the config goes to the caller
        // rather than becoming a notification.
        QuickConfigBo config = InvoiceCloudUtil.buildQuickConfigBo(quickConfig);
        try{
            if ("0".equals(config.getOperation().getClientType())) {
                return this.getQuickReimburseServiceMob(config);
            } else if ("1".equals(config.getOperation().getClientType())) {
                return this.getQuickReimburseServicePc(config);
            }
            return null;
        }catch (Exception e){
            String error = ResManager.loadKDString("“一键报销”：获取报销流程服务异常%s。",
                    "QuickReimServiceFactory_0",
                    "fi-er-business", new Object[0]);
            log.error(error,e);
            view.showErrorNotification(String.format(error,e.getMessage()));
            return null;
        }
    }

    private AbstractQuickReimburseService getQuickReimburseServicePc(QuickConfigBo config) {
        return null;
    }

    private AbstractQuickReimburseService getQuickReimburseServiceMob(QuickConfigBo config) throws Exception {
            // All four filters must match: same source form id, same bill group, client type "0",
            // and enabled.
            QFilter formId = new QFilter("formid", "=" , config.getSrcFormId());
            QFilter billType = new QFilter("billgroup", "=" , config.getGroup());
            QFilter clientType = new QFilter("clienttype", "=", "0");
            QFilter enable = new QFilter("enable", "=", "1");
            //根据单据及分组查找流程服务
            DynamicObject serviceConfig = BusinessDataServiceHelper.loadSingle("er_reimservicepg", "id,number,name,clienttype,classname"
                    , new QFilter[]{formId, clientType, billType, enable});
            // No matching row, or a row with an empty classname, falls through to the default
            // service below.
            if (serviceConfig != null) {
                String classname = serviceConfig.getString("classname");
                //查询得到实现类，调用
                if (StringUtils.isNotEmpty(classname)) {
                    // The named class must be loadable and have an accessible no-arg constructor.
                    // If it is not an AbstractQuickReimburseService, the cast throws, and the
                    // public caller catches that and shows it.
                    Class quickReimService = Class.forName(classname);
                    AbstractQuickReimburseService service = (AbstractQuickReimburseService) quickReimService.newInstance();
                    //赋值
                    if (service != null) {
                        service.setConfig(config);
                        return service;
                    }
                }
            }
            // Logged at info level because the fallback below is an expected path, not an error.
            log.info("【一键报销】移动端未加载到流程服务。" + config.getNumber());
            //默认实现，真正单据需要重写
            AbstractQuickReimburseService service = new DefaultQuickReimService();
            // The fallback gets the same config so callers can treat it like a configured service.
            service.setConfig(config);
            return service;

    }
}
