/*
 * Rejects a prepayment bill for each payee row whose payertype equals the type of
 * PayerTypeEnum.PAYER, adding one message per such row with its 1-based number. Bills of other
 * types or without accountentry are skipped.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.PayerTypeEnum;

/**
 * 预付单提交校验：预付款付给往来单位，收款信息中的收款人不能是个人。
 * 其他单据（与借款单共用提交插件）不校验。
 */
public class PrepayBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!ErEntityTypeUtils.isPrePayBill(bill.getDynamicObjectType().getName())
                    || bill.getDynamicObjectType().getProperty("accountentry") == null) {
                continue;
            }
            DynamicObjectCollection accountEntries = bill.getDynamicObjectCollection("accountentry");
            for (int i = 0; i < accountEntries.size(); i++) {
                // equals is called on the enum's type, so a row with an empty payertype simply
                // does not match.
                if (PayerTypeEnum.PAYER.getType().equals(accountEntries.get(i).getString("payertype"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款信息第%s行，预付单的收款人类型不能为个人。",
                            "PrepayBillSubmitValidator_0", "fi-er-opplugin"), i + 1));
                }
            }
        }
    }
}
