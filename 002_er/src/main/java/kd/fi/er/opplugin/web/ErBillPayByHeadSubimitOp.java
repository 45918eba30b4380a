/*
 * Registers, at submit, one validator that checks a bill's header-level external payment
 * information, picked by the bill's entity type. onAddValidators resolves the entity name to an
 * EntityTypeEnum through ErEntityTypeUtils and asks getPayByHeadValidator for the matching
 * validator. When the name cannot be resolved, an inline validator is registered instead, and it
 * marks every bill in the operation with a configuration error.
 */
package kd.fi.er.opplugin.web;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.validator.AbstractPayByHeadSubmitValidator;
import kd.fi.er.validator.DailyBillPayByHeadSubmitValidator;
import kd.fi.er.validator.TripLoanPayByHeadSubmitValidator;
import kd.fi.er.validator.TripReimPayByHeadSbumitValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据提交
 * 根据单据实体类型分发到实现类做单据的外部付款信息校验
 *
 */
public class ErBillPayByHeadSubimitOp extends AbstractOperationServicePlugIn {

    /**
     * 单据外部付款信息校验类（按单据实体类型分发到对应的校验类）
     * @param e 事件
     */
    @Override
    @SdkDeprecated
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityType = billEntityType.getName();
        EntityTypeEnum typeEnum = ErEntityTypeUtils.getEntityType(entityType);
        AbstractValidator payByHeadValidator;
        // A null enum means the entity name is not one ErEntityTypeUtils recognises, so the
        // fallback validator gives each data entity the "extended bill entity type set wrongly"
        // error message.
        if(typeEnum != null){
            payByHeadValidator = getPayByHeadValidator(typeEnum);
        } else {
            payByHeadValidator = new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("扩展单据实体类型设置错误，请联系管理员。",
                            "ErBillPayByHeadSubimitOp_0", "fi-er-opplugin", new Object[0]));
                    }
                }
            };
        }

        // getPayByHeadValidator returns null for enum values outside its switch, so those bill
        // types get no payment-info validator at all, and submit goes on without this check.
        if (payByHeadValidator != null) {
            e.addValidator(payByHeadValidator);
        }
    }

    /**
     * Daily reimbursement, daily loan and public reimbursement share
     * DailyBillPayByHeadSubmitValidator, while trip request and trip reimbursement each have their
     * own validator. Any other enum value leaves the result null.
     */
    private AbstractPayByHeadSubmitValidator getPayByHeadValidator(EntityTypeEnum typeEnum) {
        AbstractPayByHeadSubmitValidator validator = null;
        switch (typeEnum) {
            case DAILYREIMBURSEBILL:
            case DAILYLOANBILL:
            case PUBLICREIMBURSEBILL: {
                validator = new DailyBillPayByHeadSubmitValidator();
                break;
            }
            case TRIPREQBILL: {
                validator = new TripLoanPayByHeadSubmitValidator();
                break;
            }
            case TRIPREIMBURSEBILL: {
                validator = new TripReimPayByHeadSbumitValidator();
                break;
            }
        }
        return validator;
    }


}
