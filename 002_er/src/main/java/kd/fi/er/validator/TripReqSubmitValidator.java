/*
 * Requires at least one trip row on a trip application and reports each row whose start date is
 * after its end date, numbered from 1. Bill types without tripentry are skipped, and an empty
 * collection gives one error and no row checks.
 */
package kd.fi.er.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 出差申请单提交校验器：必须有行程，且每个行程的开始日期不能晚于结束日期。
 */
public class TripReqSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObjectType().getProperty("tripentry") == null) {
                continue;
            }
            DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
            if (tripEntries.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写行程信息。", "TripReqSubmitValidator_0", "fi-er-opplugin"));
                continue;
            }
            for (int i = 0; i < tripEntries.size(); i++) {
                Date startDate = tripEntries.get(i).getDate("startdate");
                Date endDate = tripEntries.get(i).getDate("enddate");
                // after is strict and compares full timestamps, so equal dates pass, a start on
                // the 12th with an end on the 10th fails, and a row with either date empty is not
                // checked.
                if (startDate != null && endDate != null && startDate.after(endDate)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程%s的开始日期不能晚于结束日期。",
                            "TripReqSubmitValidator_1", "fi-er-opplugin"), i + 1));
                }
            }
        }
    }
}
