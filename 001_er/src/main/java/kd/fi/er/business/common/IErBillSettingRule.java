package kd.fi.er.business.common;

import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;

/**
 * 单据配置规则抽象接口
 */
public interface IErBillSettingRule {

    /**
     * 接口默认实现方式
     */
    default void billSettingRule(){
        // 单据配置信息
        BillSettingRuleInfo billSettingRuleInfo =
                BillSettingRuleUtil.getBillSettingRuleInfo(getFormView().getModel());
        // 设置界面标题
        BillSettingRuleUtil.setFormTitleForMob(billSettingRuleInfo, getFormView());
        // 设置字段名称
        BillSettingRuleUtil.setFieldNameForMob(billSettingRuleInfo, getFormView());
        // 设置字段是否隐藏
        BillSettingRuleUtil.setFieldHidden(billSettingRuleInfo, getFormView());
        // 设置字段是否必录
        BillSettingRuleUtil.setFieldMustInput(billSettingRuleInfo, getFormView());
        // 设置字段锁定状态
        BillSettingRuleUtil.setFieldLock(billSettingRuleInfo, getFormView());
    }

    /**
     * 返回View
     * @return  View
     */
    IFormView getFormView();

}
