/*
 * For a bill whose bizitem is set, loads the sensitive-word configuration of that business item
 * through FeeStandardHelper and, when the check fails, adds each message it passed back. Bills
 * without bizitem, with an empty or 0 id, or with an empty configuration are skipped.
 */
package kd.fi.er.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 敏感字提交校验：单据业务事项（费控规则）上配置的字段不能包含配置的敏感字。
 */
public class SensetiveFieldSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObjectType().getProperty("bizitem") == null) {
                continue;
            }
            Long bizItemId = ErCommonUtils.getPk(bill.get("bizitem"));
            // 0 is treated like empty, so an unset reference never triggers a configuration
            // lookup.
            if (bizItemId == null || bizItemId == 0L) {
                continue;
            }
            Map<String, String> sensetiveMap = FeeStandardHelper.getSensetiveField(bizItemId);
            if (sensetiveMap.isEmpty()) {
                continue;
            }
            OutValue outValue = new OutValue();
            // OutValue carries the messages out of checkSensetive; the loop below expects a List
            // in it whenever the check returns false.
            if (!FeeStandardHelper.checkSensetive(bill, sensetiveMap, outValue)) {
                for (Object msg : (List<?>) outValue.get()) {
                    addErrorMessage(dataEntity, String.valueOf(msg));
                }
            }
        }
    }
}
