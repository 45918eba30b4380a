/*
 * Handles the before-share operation on expense bills. A validator clears all share data on bills
 * whose share flag is off. On the other bills it checks the share rule and caps how many share
 * detail rows would be generated. Before the transaction, share entries are built for each bill
 * and an extension point may act on each bill. An amount-range validator then runs again, reusing
 * the context captured in onAddValidators, so that event must run first. If that check fails, its
 * errors go into the operation result, share detail rows are cleared on every bill and the
 * operation is cancelled.
 */
package kd.fi.er.opplugin.share;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.share.ERHandleBeforeShareService;
import kd.fi.er.business.share.ErVerifyShareRuleHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.amount.control.AmounRangeValidator;
import kd.sdk.fi.er.extpoint.share.IAfterHandleShareLogic;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据前分摊操作
 *
 */
public class ExspenseBeforeShareOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(ExspenseBeforeShareOpPlugin.class);

	/**
	 * Captured when validators are added and read in beforeExecuteOperationTransaction. If it is
	 * null, or holds no validators, the amount-range check is skipped.
	 */
	private AddValidatorsEventArgs validatorArgs;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Loads every field of the bill entity, so the share rule check and the share building can
		// read any entry they need.
		OperateUtils.addAllFields(e,this.billEntityType, operateMeta);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		validatorArgs = e;
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] billEntitys = this.getDataEntities();
				for (ExtendedDataEntity billEntity : billEntitys) {
					DynamicObject bill = billEntity.getDataEntity();
					Boolean isShare = bill.getBoolean("isbeforeshare");
					// A bill not flagged for sharing has its share dates, its shared flag, its
					// rule entries and its detail entries reset, and no further checks run on it.
					if (!isShare) {
						bill.set("sharerule_startdate", null);
						bill.set("sharerule_enddate", null);
						bill.set("isshared", false);
						DynamicObjectCollection shareEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
						if (shareEntrys != null && shareEntrys.size() > 0) {
							shareEntrys.clear();
						}
						DynamicObjectCollection shareDetailEntrys = bill.getDynamicObjectCollection("sharedetailentry");
						if (shareDetailEntrys != null && shareDetailEntrys.size() > 0) {
							shareDetailEntrys.clear();
						}
						continue;
					}
					// A non-blank message from the rule check is reported as an error, and the
					// row-count check is skipped for that bill.
					String msg = ErVerifyShareRuleHelper.getVerifyShareRuleMsg(bill);
					if (StringUtils.isNotBlank(msg)) {
						this.addErrorMessage(billEntity, msg);
						continue;
					}
					if (isShare) {
						IDataEntityType entityType = bill.getDataEntityType();
						String entityId = entityType.getName();
						boolean isTripBill = ErEntityTypeUtils.isTripReimburseBill(entityId);
						DynamicObjectCollection waitEntrys = isTripBill
								? bill.getDynamicObjectCollection("tripentry")
								: bill.getDynamicObjectCollection("expenseentryentity");

						// Estimates how many share detail rows building would produce, before any
						// rows are built.
						int size = 0;
						// On apply-project and cost-estimate bills, each waiting row carries its
						// own rule rows, so the estimate is their sum. For example, rows with 2
						// and 3 rule rows give 5.
						if (ErEntityTypeUtils.isApplyProjectBill(entityId)
								|| ErEntityTypeUtils.isCostEstimateBill(entityId)) {
							for (int i = 0; i < waitEntrys.size(); i++) {
								DynamicObject expenEntry = waitEntrys.get(i);
								DynamicObjectCollection ruleEntrys = expenEntry
										.getDynamicObjectCollection("expenseentryentity_rule");
								size += ruleEntrys.size();
							}
						} else {
							// On other bills the rule rows sit on the bill and apply to every
							// waiting row, so the estimate is a product. For example, 3 rule rows
							// and 4 waiting rows give 12.
							DynamicObjectCollection ruleEntrys = bill
									.getDynamicObjectCollection("expenseentryentity_rule");
							size = ruleEntrys.size() * waitEntrys.size();
						}

						int entryImportMaxValue = ErStdConfig.getShareDetailEntryMaxValue();
						// The comparison is strict, so a count equal to the configured maximum is
						// still allowed.
						if (size > entryImportMaxValue) {
							this.addErrorMessage(billEntity, String.format(
									ResManager.loadKDString("生成摊销明细行数不允许超过%1$s，请分批处理。", "EM-E-168263",
											"fi-er-business", new Object[0]),
									entryImportMaxValue));
							continue;
						}
					}
				}
			}

		});
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		for (DynamicObject bill : e.getDataEntities()) {
			ERHandleBeforeShareService.buildAndGetDoneEntrys(bill,false);

			// Lets implementations registered under this extension point act on the bill after its
			// done entries are built.
			PluginProxy<IAfterHandleShareLogic> shareLogicPluginProxy = PluginProxy.create(
					null, IAfterHandleShareLogic.class, "FI_ER_SHARE_AFTERHANLELOGIC", null);
			shareLogicPluginProxy.callReplace(logic -> {
				logic.handleLogicAfterBuildDoneEntry(bill);
				return null;
			});
		}

		if (null == validatorArgs) {
			return;
		}
		if (null == validatorArgs.getValidators() || validatorArgs.getValidators().isEmpty()) {
			return;
		}

		// The amount-range validator is run by hand here. It borrows the validation meta, entity
		// number, operate key and sub-entity type from the first registered validator's context.
		ValidateContext firstValidateContext = validatorArgs.getValidators().get(0).getValidateContext();

		// Only the still-valid entities are parsed into the set. The first bill's type is used as
		// the main entity type for all of them.
		ExtendedDataEntitySet set = new ExtendedDataEntitySet();
		set.Parse(
				e.getValidExtDataEntities().stream().map(ExtendedDataEntity::getDataEntity)
						.toArray(DynamicObject[]::new),
				(MainEntityType) (e.getDataEntities()[0].getDataEntityType()));

		ValidateContext validateContext = new ValidateContext(firstValidateContext.getValidationMeta(),
				firstValidateContext.getEntityNumber(), firstValidateContext.getOperateKey(), set);
		validateContext.setSubEntityType(firstValidateContext.getSubEntityType());
		// The setup order matters: context and entity set first, then configuration, then data
		// entities, then initialize, and only then validate.
		AmounRangeValidator amounRangeValidator = new AmounRangeValidator();
		amounRangeValidator.setValidateContext(validateContext);
		amounRangeValidator.setExtendedDataEntitySet(set);
		amounRangeValidator.initializeConfiguration();
		amounRangeValidator.setDataEntities(e.getValidExtDataEntities().toArray(new ExtendedDataEntity[0]));
		amounRangeValidator.initialize();
		amounRangeValidator.validate();
		ValidateResult res = amounRangeValidator.getValidateResult();
		if (!res.isSuccess()) {
			for (OperateErrorInfo operateErrorInfo : res.getAllErrorInfo()) {
				operationResult.addErrorInfo(operateErrorInfo);
			}
			// Share detail rows are cleared on every bill in the operation, not only on those with
			// errors, before the operation is cancelled.
			for (DynamicObject billEntity : e.getDataEntities()) {
				DynamicObjectCollection shareDetailEntrys = billEntity.getDynamicObjectCollection("sharedetailentry");
				if (shareDetailEntrys != null && shareDetailEntrys.size() > 0) {
					shareDetailEntrys.clear();
				}
			}
			e.cancel = true;
		}
	}

}
