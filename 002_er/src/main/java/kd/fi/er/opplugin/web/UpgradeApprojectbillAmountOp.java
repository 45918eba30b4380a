/*
 * Upgrades project approval bill amounts through PublicBillUtil. Its validator rejects change
 * bills and share bills by detail type, each with its own message. When the transaction begins,
 * the operation key sets the scope. "upgradeapplyproject" upgrades all such data in one call, and
 * "upgradeselectapplyproject" upgrades only the selected bills whose entity type is a project
 * approval bill. Any other key does nothing here.
 */
package kd.fi.er.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;

public class UpgradeApprojectbillAmountOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(UpgradeApprojectbillAmountOp.class);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Requests every field of the bill entity for this operation.
		OperateUtils.addAllFields(e, billEntityType, operateMeta);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity entity : getDataEntities()) {
					DynamicObject bill = entity.getDataEntity();
					// Bills with any other detail type, including null, pass without a message.
					if("biztype_changebill".equals(bill.getString("detailtype"))){
						addErrorMessage(entity, ResManager.loadKDString("立项变更单无需升级。", "EM-P-365022", "fi-er-opplugin"));
					}else if("biztype_sharebill".equals(bill.getString("detailtype"))){
						addErrorMessage(entity, ResManager.loadKDString("立项分摊单无需升级。", "EM-P-043241", "fi-er-opplugin"));
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		// The all-data path calls the helper with no arguments, so the selected bills do not limit
		// what it upgrades.
		if("upgradeapplyproject".equals(key)){//升级立项所有单据
			PublicBillUtil.upgradeApplyProjectData();
		}else if("upgradeselectapplyproject".equals(key)){//升级立项单据
			DynamicObject[] dataEntities = e.getDataEntities();
			// A null or empty selection does nothing.
			if(dataEntities != null && dataEntities.length > 0){
				for (DynamicObject bill : dataEntities) {
					// Selected bills of other entity types are skipped without a message.
					if(ErEntityTypeUtils.isApplyProjectBill(bill.getDataEntityType().getName())){
						PublicBillUtil.upgradeApplyProjectData(bill);
					}
				}
			}
		}
	}
	
	


}
