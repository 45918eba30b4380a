/*
 * Rejects a trip reimbursement bill that has no trip request linked to it, when the company's
 * needtripreq parameter is "1". validate reads the parameter for each bill, and haveTripReq looks
 * for a link in two entry collections.
 */
package kd.fi.er.validator.trip.checking;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 *@Description 差旅报销关联校验，若参数“差旅报销是否必须关联出差申请”开启，且单据上无关联出差申请，则提示“请关联出差申请后再提交。”
 */
public class TripReimburseBillRelValidator extends AbstractValidator {

	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			// The company field must be filled in, and its primary key is cast to Long.
			Long companyId =  (Long)dynamicObject.getDynamicObject("company").getPkValue();
			String need = (String)ErCommonUtils.getEMParameter(companyId, "needtripreq");
			// Only the exact string "1" turns the check on, so null or any other value skips it.
			boolean needTripReq = need != null && need.equals("1");
			if(needTripReq){
				if(!haveTripReq(dataEntity)) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("请关联出差申请后再提交。", "TripReimburseBillRelValidator_0", "fi-er-opplugin"));
				}
			}
		}
	}
	
	/**
	 * 是否关联了出差申请
	 * @param dataEntity
	 * @return
	 */
	private boolean haveTripReq(ExtendedDataEntity dataEntity) {
		DynamicObjectCollection writeoffapply = dataEntity.getDataEntity().getDynamicObjectCollection("writeoffapply");
		// Any row in writeoffapply counts as a link, whatever it contains.
		if(writeoffapply.size()>0){
			return true;
		}
		DynamicObjectCollection clearloanentry = dataEntity.getDataEntity().getDynamicObjectCollection("clearloanentry");
		// Failing that, a clear-loan row counts only if its source bill type is one of the two
		// trip request bill types.
		return clearloanentry.stream().anyMatch(v-> "er_tripreqbill".equals(v.getString("srcbilltype"))
				|| "er_tripreqbill_inter".equals(v.getString("srcbilltype")));
	}

}
