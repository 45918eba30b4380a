/*
 * Base class for pluggable quick reimbursement services. It holds the configuration that setConfig
 * assigns.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice;

import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * 一键报销的报销流程服务：由配置（er_reimservicepg.classname）指定实现类，工厂创建后设置一键报销配置
 */
public abstract class AbstractQuickReimburseService {

    /**
     * 一键报销配置
     */
    protected QuickConfigBo config;

    /**
     * config stays null until this is called.
     */
    public void setConfig(QuickConfigBo config) {
        this.config = config;
    }
}
