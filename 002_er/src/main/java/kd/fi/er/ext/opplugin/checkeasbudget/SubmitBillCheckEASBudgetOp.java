/*
 * Runs a budget check in an external system as a validator on the bill operation; each bill gets
 * its own error message and the rest of the batch keeps being checked. For each bill it builds the
 * target JSON payload, confirms that a connection configuration exists and calls the remote
 * "checkEASBillBudget" facade. Any failure becomes an error on that bill, and the message depends
 * on whether the stack trace shows a budget-control exception. onPreparePropertys loads every
 * field so the payload builder can read any property.
 */
package kd.fi.er.ext.opplugin.checkeasbudget;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.utils.OperateUtils;

/**
 * 提交单据且提交单据进行EAS预算检查
 */
@Deprecated
public class SubmitBillCheckEASBudgetOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SubmitBillCheckEASBudgetOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All fields are loaded because the JSON builder reads properties that are not listed
        // here, and fields that are not loaded are not available during validation.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = getDataEntities();
                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject srcBill = billEntity.getDataEntity();

                    // The integration number chooses the payload mapping and is also the key for
                    // the fallback connection lookup below.
                    String number = IscHelper.getEasBgIscNumber(srcBill);
                    String targetJson;
                    try {
                        targetJson = IscHelper.buildTargetBillJson(srcBill, number);
                    } catch (KDBizException e) {
                        // A business exception carries a message meant for the user, so it is
                        // shown as it is and the bill is skipped.
                        addErrorMessage(billEntity, e.getMessage());
                        continue;
                    }catch (RuntimeException e){
                        // Any other runtime failure while building the payload is logged and
                        // reported as a connection timeout, not with its raw message.
                        logger.info("EAS集成,预算检查失败:获取目标系统连接超时,异常信息为:" + e.getMessage());
                        addErrorMessage(billEntity, ResManager.loadKDString("预算检查失败：获取目标系统连接超时，请联系管理员。","SubmitBillCheckEASBudgetOp_0", "fi-er-opplugin", new Object[]{}));
                        continue;
                    }
                    try {
                        // 获取配置的链接方式
                        Map<String, Object> linkMap = Maps.newHashMap();
                        // The expense-specific link configuration is tried first; only when it is
                        // null or empty does the lookup fall back to the configuration for this
                        // integration number.
                        linkMap = IscHelper.getErLinkMap();
                        if (linkMap == null || linkMap.size() < 1) {
                            linkMap = IscHelper.getIscLinkMap(number);
                        }

                        if (linkMap == null || linkMap.size() < 1) {
                            addErrorMessage(billEntity, ResManager.loadKDString("预算检查失败：未获取到目标系统连接配置信息，请联系管理员。",
                                "SubmitBillCheckEASBudgetOp_1", "fi-er-opplugin", new Object[]{}));
                            continue;
                        }

                        // 调用目标系统进行预算检查
                        IscHelper.doEASFacade("checkEASBillBudget", targetJson);

                    } catch (Exception e) {
                        String detail = ErExceptionServiceHelper.getStackTrace(e);
                        logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败:"+detail);
                        // The last "BgControlException:" marker in the full trace marks a
                        // budget-control failure; -1 means some other kind of error.
                        int start = detail.lastIndexOf("BgControlException:");
                        boolean isShowIscAllExcepetion = IscHelper.isShowIscAllExcepetion();
                        // The bare message is used only when no budget marker is present and the
                        // show-all switch is off; otherwise the description taken from the trace
                        // is appended, for example a budget-control trace always gets details.
                        if(start == -1 && !isShowIscAllExcepetion){
                            addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足，请联系管理员。", "EM-W-051134",
                                    "fi-er-opplugin",new Object[0])));
                        }else {
                            addErrorMessage(billEntity, String.format(ResManager.loadKDString("预算不足，请联系管理员。详细信息为：%s",
                                    "SubmitBillCheckEASBudgetOp_2", "fi-er-opplugin", new Object[0]),
                                    IscHelper.getExceptionDescription(detail)));
                        }
                    }
                }
            }
        });
    }
}
