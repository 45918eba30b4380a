/*
 * Flags each trip row whose start date is earlier than the end date of the trip row just before
 * it. Bills without a tripentry property, bills with more than one traveler, and bills that have
 * iscrossvalidation explicitly false are skipped.
 */
package kd.fi.er.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 行程期间不能早于上一个行程期间
 */
public class TripDateValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject item = dataEntity.getDataEntity();
            // 没有行程分录的单据不处理
            if(item.getDynamicObjectType().getProperties().get("tripentry") == null){
                continue;
            }
            DynamicObjectCollection multitravelers = item.getDynamicObjectCollection("multitravelers");
            if (multitravelers != null && multitravelers.size() > 1){ //多选人员不处理
                continue;
            }
            // The property is tested first, so bill types lacking iscrossvalidation are still
            // checked.
            if (item.containsProperty("iscrossvalidation")&&Boolean.FALSE.equals(item.getBoolean("iscrossvalidation"))){
                continue;
            }
            DynamicObjectCollection tripentryCollection = item.getDynamicObjectCollection("tripentry");
            Date endDate = null;
            // The loop is 1-based so the message can show trip numbers directly: the first row
            // only seeds endDate.
            for (int index = 1; index <= tripentryCollection.size(); index++){
                DynamicObject dynamicObject = tripentryCollection.get(index - 1);
                if (index == 1){
                    endDate = dynamicObject.getDate("enddate");
                } else {
                    Date startDate = dynamicObject.getDate("startdate");
                    // For example, trip 1 ends on the 10th and trip 2 starts on the 9th, which
                    // gives "trip 2 ... trip 1". Each overlapping pair adds its own error.
                    if ((endDate != null && startDate != null) && endDate.after(startDate)){
                        String errorMessage = String.format(ResManager.loadKDString("行程%1$s期间不能早于行程%2$s期间。", "TripEntryEdit_12", "fi-er-formplugin", new Object[0]), index, index - 1);
                        this.addErrorMessage(dataEntity, errorMessage);
                    }
                    // endDate always moves to the current row, so each trip is compared only with
                    // the one directly before it.
                    endDate = dynamicObject.getDate("enddate");
                }
            }
        }
    }
}
