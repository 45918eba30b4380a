/*
 * For er_tripreqbill entities that have a tripentry property and are not flagged istravelers,
 * walks the trip rows in order and reports each row that starts before the previous row ends.
 */
package kd.fi.er.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 出差申请单日期校验器
 */

public class TripRequestDateValidator extends AbstractValidator {
	
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject item = dataEntity.getDataEntity();
			if("er_tripreqbill".equals(item.getDataEntityType().getName()) && item.getDynamicObjectType().getProperties().get("tripentry") != null && !item.getBoolean("istravelers")){
				DynamicObjectCollection tripentryCollection = item.getDynamicObjectCollection("tripentry");
				Date endDate = null;
				// The index runs from 1 so the message shows row numbers: if row 1 ends on the
				// 10th and row 2 starts on the 9th, the error names rows 2 and 1.
				for(int i = 1;i<=tripentryCollection.size();i++){
					DynamicObject dynamicObject = tripentryCollection.get(i-1);
					if(i == 1){
						endDate = dynamicObject.getDate("enddate");
					} else {
						Date start = dynamicObject.getDate("startdate");
						// A missing previous end date skips the comparison, and equal dates pass
						// because after() is strict.
						if(endDate != null && endDate.after(start)) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程%1$s期间不能早于行程%2$s期间。", "TripEntryEdit_12", "fi-er-formplugin"), i, i-1));
						}
						// The end date is replaced even after an error, so each row is compared
						// only with the row just before it.
						endDate = dynamicObject.getDate("enddate");
					}
				}
			}
		}
	}
}
