/*
 * Checks amount-related conditions on expense bills by reading the public fields of a
 * CommonAmountCheckCondition and applying each enabled one to the bill. validate narrows trip
 * request bills to those flagged as loans. doValidate then skips delete, unaudit and unsubmit
 * operations and skips saves of bills in status A or D. It also rejects bills without a company
 * and turns each non-blank condition message into an error. Any exception thrown while checking is
 * logged and does not become a validation error.
 */
package kd.fi.er.validator;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.datacheck.validator.CommonAmountCheckCondition;
import kd.fi.er.business.task.datacheck.util.ErDataCheckUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据基础金额参数关联校验
 */
@SdkDeprecated
public class BillAmountCheckValidator extends AbstractValidator {
    private Log logger = LogFactory.getLog(BillAmountCheckValidator.class);
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // ErDataCheckUtil appends the fields its conditions read, so they are loaded before
        // validate runs.
        ErDataCheckUtil.addPreparePropertys(preparePropertys);
        return preparePropertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String entryId = getEntityKey();
        // 出差申请单只有借款申请需要校验
        if (ErEntityTypeUtils.isTripReqBill(entryId)) {
            // Only trip request bills are filtered here. For example, three trip requests with
            // isloan true, false and true leave two entities to check, while other bill types pass
            // through whole.
            dataEntities = Arrays.stream(dataEntities).filter(dataEntity -> dataEntity.getDataEntity().getBoolean("isloan")).toArray(ExtendedDataEntity[]::new);
        }

        // A failure here, such as a reflection error, ends checking for the remaining bills and is
        // only logged, so the operation gets no error message from it.
        try {
            doValidate(dataEntities);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void doValidate(ExtendedDataEntity[] dataEntities) throws IllegalAccessException, InstantiationException {
        if(dataEntities.length == 0){
            return;
        }
        String operateType = getOperateType();
        String operateKey = getOperateKey();
        if (StringUtils.equalsAny(operateType, "delete", "unaudit", "unsubmit")) {
            // 删除、反审核、撤销提交不校验
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The status skip applies only to the save operation key; other operations that are
            // not excluded above still check bills in status A or D.
            if(StringUtils.equals(operateKey,"save") && isSkipStatus(bill)){
                continue;
            }
            // 申请人公司校验
            if(null == bill.get("company")){
                addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "BillAmountCheckValidator_2", "fi-er-opplugin"));
                continue;
            }

            // A fresh condition instance is built per bill by its no-arg constructor. getFields
            // returns only public fields, and each non-null value is cast to a Function from bill
            // to Boolean.
            Class<CommonAmountCheckCondition> commonAmountCheckConditionClass = CommonAmountCheckCondition.class;
            CommonAmountCheckCondition commonAmountCheckCondition = commonAmountCheckConditionClass.newInstance();
            Field[] fields = commonAmountCheckCondition.getClass().getFields();
            for (Field field : fields) {
                // The field name is the switch key, so a condition turned off in ErDataCheckUtil
                // is skipped for every bill.
                if(!ErDataCheckUtil.whetherExecuteValidator(field.getName())){
                    continue;
                }
                Object validator = field.get(commonAmountCheckCondition);
                if(validator != null){
                    // assertCondition yields the message to report; a blank result means the
                    // condition passed.
                    String msg = ErDataCheckUtil.assertCondition(bill,(Function<DynamicObject,Boolean>)validator);
                    if(StringUtils.isNotBlank(msg)){
                        addErrorMessage(dataEntity,msg);
                    }
                }
            }
        }
    }

    /**
     * 是否跳过状态
     * @param bill
     * @return
     */
    private boolean isSkipStatus(DynamicObject bill) {
        String billStatus = bill.getString( "billstatus");
        return StringUtils.equalsAny(billStatus, "A","D");
    }
}
