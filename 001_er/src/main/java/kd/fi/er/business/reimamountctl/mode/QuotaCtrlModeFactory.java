/*
 * Picks the quota control implementation for a QuotaAmountBO by its ctrlMode. "1" gives a new
 * EmpQuotaCtrlMode and "2" gives a new DeptQuotaCtrlMode. A null argument returns null, and any
 * other value, including "0" or null, throws a localized KDBizException.
 */
package kd.fi.er.business.reimamountctl.mode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 费用科目维度的额度管控方式工厂
 *
 */
public class QuotaCtrlModeFactory {

    /**
     * The private constructor blocks instances, so the static lookup is the only entry point.
     */
    private QuotaCtrlModeFactory(){}

    /**
     * 根据额度管控方式（个人/部门）获取对应的管控实现
     * @param reimAmountBO 额度管控需要参数
     * @return 管控实现
     */
    @SdkDeprecated
    public static QuotaCtrlMode getQuotaCtrlMode(QuotaAmountBO reimAmountBO) {
        if (reimAmountBO == null) {
            return null;
        }
        String ctrlMode = reimAmountBO.getCtrlMode();
        if ("1".equals(ctrlMode)) {
            return new EmpQuotaCtrlMode();
        }
        if ("2".equals(ctrlMode)) {
            return new DeptQuotaCtrlMode();
        }
        throw new KDBizException(ResManager.loadKDString("费用项目的额度控制方式为“无控制”，数据有误，请修正。", "QuotaCtrlModeFactory_0",
            "fi-er-business", new Object[0]));
    }
}
