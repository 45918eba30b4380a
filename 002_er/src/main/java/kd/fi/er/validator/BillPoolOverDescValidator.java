/*
 * Scans each bill's invoice rows for one that has a nonzero billing-pool id and the excess flag
 * set. If such a row exists and the description is blank, the bill gets one error.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 票据池超额报销说明校验：发票分录中来自票据池且勾选了超额报销的发票，须在单头“说明”中写明原因。
 */
public class BillPoolOverDescValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObjectType().getProperty("invoiceentry") == null) {
                continue;
            }
            boolean overPool = false;
            for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
                // Rows whose type lacks either field are skipped.
                if (invoice.getDynamicObjectType().getProperty("isexcessreim") == null
                        || invoice.getDynamicObjectType().getProperty("billingpoolid") == null) {
                    continue;
                }
                // The scan stops at the first match, since one row is enough. A row with pool id 0
                // and the flag set does not count.
                if (invoice.getLong("billingpoolid") != 0L && invoice.getBoolean("isexcessreim")) {
                    overPool = true;
                    break;
                }
            }
            // A description made only of whitespace counts as blank.
            if (overPool && StringUtils.isBlank(bill.getString("description"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("存在票据池超额报销的发票，请在“说明”中填写超额原因。",
                        "BillPoolOverDescValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
