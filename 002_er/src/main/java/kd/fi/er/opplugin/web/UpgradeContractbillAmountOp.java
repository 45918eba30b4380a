/*
 * Upgrades contract ledger bill amounts through PublicBillUtil. The validator rejects change and
 * termination bills by detail type. When the transaction begins, the operation key picks the
 * scope. "upgradeallcontractdata" upgrades all contract data in one call. "upgradecontractdata"
 * upgrades only those selected contract bills that are apply bills and not framework contracts.
 * Any other key does nothing.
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

public class UpgradeContractbillAmountOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(UpgradeContractbillAmountOp.class);
	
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
					// Other detail types pass here; the narrower apply-bill filter is only applied
					// later, inside the transaction.
					if("biztype_changebill".equals(bill.getString("detailtype"))){
						addErrorMessage(entity, ResManager.loadKDString("合同台账变更单无需升级。", "EM-P-427513", "fi-er-opplugin"));
					}else if("biztype_stopbill".equals(bill.getString("detailtype"))){
						addErrorMessage(entity, ResManager.loadKDString("合同台账终止单无需升级。", "EM-P-427314", "fi-er-opplugin"));
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		// The all-data path ignores the selected bills and upgrades everything the helper covers.
		if("upgradeallcontractdata".equals(key)){//升级合同所有单据
			PublicBillUtil.upgradeAllContractData();
		}else if("upgradecontractdata".equals(key)){//升级合同单据
			DynamicObject[] dataEntities = e.getDataEntities();
			// A null or empty selection does nothing.
			if(dataEntities != null && dataEntities.length > 0){
				for (DynamicObject bill : dataEntities) {
					// Selected bills that are not contract bills are skipped without a message.
					if(ErEntityTypeUtils.isContractBill(bill.getDataEntityType().getName())){
						Boolean frameworkcontract = bill.getBoolean("frameworkcontract");
						// Both conditions must hold: e.g. a non-framework bill of detail type
						// biztype_applybill is upgraded, while a framework contract or a change
						// bill is skipped.
						if(!frameworkcontract && "biztype_applybill".equals(bill.getString("detailtype"))){
							PublicBillUtil.upgradeContractData(bill);
						}
					}
				}
			}
		}
	}
	
}
