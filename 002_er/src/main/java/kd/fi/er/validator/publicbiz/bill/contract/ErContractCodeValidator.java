/*
 * Passes the bill's standard bill type, contract code and bill number to
 * ContractUtil.checkContractCode and adds any non-blank message it returns as the bill's error.
 */
package kd.fi.er.validator.publicbiz.bill.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.pub.ContractUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同台账单合同号校验器：合同号不能与其他合同台账单重复（标准合同台账沿用原单号时除外）。
 */
public class ErContractCodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bill types without stdbilltype pass null instead of reading the field.
            DynamicObject stdBillType = bill.getDynamicObjectType().getProperty("stdbilltype") == null ? null
                    : bill.getDynamicObject("stdbilltype");
            String msg = ContractUtil.checkContractCode(stdBillType, bill.getString("contractcode"), bill.getString("billno"));
            // A null or blank result means the code passed.
            if (StringUtils.isNotBlank(msg)) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
