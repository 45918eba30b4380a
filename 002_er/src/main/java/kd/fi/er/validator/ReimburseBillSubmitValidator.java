/*
 * Requires the applicant company on the bill and an expense item on every expense row. A missing
 * company adds one error and skips the row checks for that bill; otherwise each row without
 * expenseitem gets its own message with its 1-based row number.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 费用报销单提交校验器：申请人公司必须有值，费用明细每行必须填写费用项目。
 */
public class ReimburseBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObject("company") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                        "ReimburseBillSubmitValidator_0", "fi-er-opplugin"));
                // Skipping here means a bill missing both the company and some items reports only
                // the company error.
                continue;
            }
            // Bill types without an expense collection pass once the company is present.
            if (bill.getDynamicObjectType().getProperty("expenseentryentity") == null) {
                continue;
            }
            DynamicObjectCollection expenseEntries = bill.getDynamicObjectCollection("expenseentryentity");
            for (int i = 0; i < expenseEntries.size(); i++) {
                if (expenseEntries.get(i).getDynamicObject("expenseitem") == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用明细第%s行，请填写“费用项目”。",
                            "ReimburseBillSubmitValidator_1", "fi-er-opplugin"), i + 1));
                }
            }
        }
    }
}
