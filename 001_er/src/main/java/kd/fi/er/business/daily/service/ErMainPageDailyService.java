package kd.fi.er.business.daily.service;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 首页日常业务的扩展服务：由界面服务提供时，按扩展实现取当前用户的费用承担公司
 */
public interface ErMainPageDailyService {

    /**
     * 当前用户的费用承担公司
     */
    Long getCostCompanyId(AbstractFormPlugin formPlugin);
}
