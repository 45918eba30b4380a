/*
 * Checks trip change bills that name a source bill and whose business type matches code "2" in
 * TripReqInterUtil. Each such bill is tested first for in-progress changes on the same source, and
 * only when none exist for downstream bills of the source, so each bill gets at most one message.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.businessutil.TripReqInterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 行程变更申请单：提交校验器（校验源出差申请单是否存在在途变更或下游单据）
 */
public class TripReqInterSubmitValidator extends AbstractValidator {
	/**
	 * 校验
	 */
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			List<String> ids = new ArrayList(1);
			String sourceId = dynamicObject.getString("sourcebillid");
			if(!StringUtils.isEmpty(sourceId)){
				ids.add(sourceId);
				if (TripReqInterUtil.matchTripReqBiztype(dynamicObject, "2")) {
					// The lookup receives this bill's entity name, the source id and this bill's
					// own key; any non-empty result blocks the bill.
					if (TripReqInterUtil.existsTripReqChangeIng(dynamicObject.getDynamicObjectType().getName(), ids, dynamicObject.getPkValue()).size() > 0 ) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("无在途变更的出差申请单才能进行行程变更操作。", "EM-W-475283", "fi-er-formplugin"));
					} else {
						// The source id must parse as a number here, or Long.valueOf throws.
						String errMsg = TripReqInterUtil.existDownBill(dynamicObject.getDynamicObjectType().getName(),
								Long.valueOf(sourceId));
						// With one argument this is true only for a non-null, non-empty message.
						if (StringUtils.isNoneEmpty(errMsg)) {
							this.addErrorMessage(dataEntity, errMsg);
						}
					}
				}
			}
		}
	}
}
