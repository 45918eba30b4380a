/*
 * Adds a warning, not an error, when a bill whose business type calls for related contracts has an
 * empty contract entry. It runs only when the company's relation-contract parameter is "1" and the
 * bill has both contractentry and ispush fields. Three cases qualify: a cost-estimate bill whose
 * relatedbiz is the contract type and that was not pushed, a prepayment bill whose detailtype is
 * the contract type and that was not pushed, and a public reimbursement bill whose detailtype is
 * the contract type, pushed or not.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidatePriority;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class PublicReimContractEntryValidator extends AbstractValidator {
    /**
     * Running last lets the check below see Error-level messages added by validators that ran
     * earlier on the same entities.
     */
    @Override
    public ValidatePriority getValidatePriority() {
        return ValidatePriority.Last;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            String relationcontract = SystemParamterUtil.getRelationContract(ErCommonUtils.getPk(bill.getDynamicObject("company")));
            DataEntityPropertyCollection collection = bill.getDataEntityType().getProperties();
            String entityId = bill.getDynamicObjectType().getName();
            if ("1".equals(relationcontract) && collection.containsKey("contractentry") && collection.containsKey("ispush")) {
                //存在必录约束的提交校验,非必录的追加提醒
                boolean condition = false;
                if (collection.containsKey("relatedbiz") && ErEntityTypeUtils.isCostEstimateBill(entityId) && "biztype_contract".equals(bill.get("relatedbiz")) && !bill.getBoolean("ispush")) {
                    condition = true;
                } else if (collection.containsKey("detailtype") && ErEntityTypeUtils.isPrePayBill(entityId) && "biztype_contract".equals(bill.get("detailtype")) && !bill.getBoolean("ispush")) {
                    condition = true;
                } else if (collection.containsKey("detailtype") && ErEntityTypeUtils.isPublicReimburseBill(entityId) && "biztype_contract".equals(bill.get("detailtype"))) {
                    condition = true;
                }
                DynamicObjectCollection contractList = bill.getDynamicObjectCollection("contractentry");
                // A null collection and an empty one are treated the same.
                if (condition && (contractList == null || contractList.size() == 0)) {
                    //判断是否已经存在其他校验错误
                    boolean exist = validateResult.getAllErrorInfo().stream().anyMatch(m -> ErrorLevel.Error.name().equals(m.getErrorLevel())
                            && Objects.equals(m.getDataEntityIndex(), dataEntity.getDataEntityIndex()));
                    // The warning is skipped when this entity already holds an Error-level
                    // message, matched by entity index. Messages at other levels do not suppress
                    // it.
                    if (!exist) {
                        addMessage(dataEntity, ResManager.loadKDString("关联合同分录未添加合同台账。", "PublicReimContractEntryValidator_1", "fi-er-opplugin"), ErrorLevel.Warning);
                    }
                }
            }
        }
    }
}
