/*
 * For bills whose formid is er_tripreqbill, queries reimbursement bills that cite this bill as
 * their source and blocks closing when any of them has a status other than H, D or G. Status E is
 * the one exception, and it applies only when that bill's cash amount is zero.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 出差申请单关闭校验器
 */

public class TripRequestCloseBillValidator extends AbstractValidator {
	
	@SdkDeprecated
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			String formId = bill.getString("formid");
			if("er_tripreqbill".equals(formId)){
				// The bill key must be a Long for this cast; it is turned into a string to match
				// sourcebillid.
				Long billId = (Long) dataEntity.getBillPkId();
				QFilter billFilter = new QFilter("sourcebillid","=",billId.toString());
				DynamicObjectCollection reimBills = QueryServiceHelper.query("er_tripreimbursebill", "billstatus,encashamount", new QFilter[]{billFilter});
				if(reimBills != null && reimBills.size() > 0){
					for (DynamicObject reimbill : reimBills) {
						String billstatus = reimbill.getString("billstatus");
						if(!"H".equals(billstatus) &&
								!"D".equals(billstatus) &&
								!"G".equals(billstatus) ){
							// 状态为 E 的报销单仅在付现金额为零时不阻止关闭
							if(!"E".equals(billstatus) ||
									BigDecimal.ZERO.compareTo(reimbill.getBigDecimal("encashamount")) != 0){
								// One error is added per offending reimbursement bill, so statuses
								// E with cash 0 and C give one error, while C and F give two.
								this.addErrorMessage(dataEntity, ResManager.loadKDString("关闭失败。已存在下游单据。", "TripRequestCloseBillValidator_0", "fi-er-opplugin"));
							}

						}
					}
				}
			}
		}
	}
}
