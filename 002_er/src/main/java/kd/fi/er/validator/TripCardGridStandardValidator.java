/*
 * When the trip standard is enabled for a bill's company, every detail row under every trip must
 * have a standard currency. Each empty row adds a message giving the 1-based trip and detail
 * numbers and the field's display name.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
* @description 行程报销单据，启用差旅标准时标准币别必填校验
* <br> 
*/
public class TripCardGridStandardValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// The parameter is read per bill from its company, so bills of different companies in
			// one batch can be treated differently.
			if (!SystemParamterUtil.isEnableTripStandard(ErCommonUtils.getPk(bill.get("company")))) {
				continue;
			}
			DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
			for (int i = 0; i < trips.size(); i++) {
				DynamicObjectCollection entrys = trips.get(i).getDynamicObjectCollection("entryentity");
				for (int j = 0; j < entrys.size(); j++) {
					// Walks the metadata from tripentry to entryentity to stdentrycurrency only to
					// get the field's label for the message; the result is the same for every row.
					DynamicCollectionProperty property = (DynamicCollectionProperty) bill.getDynamicObjectType()
                    .getProperties().get("tripentry");
                    property =  (DynamicCollectionProperty) property.getDynamicCollectionItemPropertyType()
                    .getProperties().get("entryentity");
                    IDataEntityProperty pro = property.getDynamicCollectionItemPropertyType()
                    .getProperties().get("stdentrycurrency");

					//标准币别必填
					if (entrys.get(j).get("stdentrycurrency") == null) {
						String errorMsg = String.format(
								ResManager.loadKDString("行程%1$s：第%2$s行明细，%3$s不允许为空。", "TripCardGridStandardValidator_0",
										"fi-er-opplugin", new Object[0]),
								1 + i, 1 + j, pro.getDisplayName().getLocaleValue());
						addErrorMessage(dataEntity, errorMsg);
					}
				}
			}
		}
	}
}
