/*
 * Rejects a bill whose company is empty. Otherwise it asks LoanClearServiceHelper to check the
 * bill's amounts against the WriteOffFields given at construction, and adds a fixed error when
 * that check fails.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.loanclear.LoanClearServiceHelper;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;
import kd.sdk.annotation.SdkDeprecated;

public class LoanClearAmountSubmitValidator extends AbstractValidator {
	/**
	 * Field mapping passed unchanged to every validateCheckAmount call.
	 */
	private WriteOffFields fields;

	@SdkDeprecated
	public LoanClearAmountSubmitValidator(WriteOffFields fields){
		this.fields = fields;
	}
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			if (dynamicObject.getDynamicObject("company") == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
						"ErReimburseBaseBillEdit_0", "fi-er-formplugin", new Object[0]));
				// A bill without a company is not passed to the amount check.
				continue;
			}

			boolean pass = LoanClearServiceHelper.validateCheckAmount(dynamicObject, fields);
			if (!pass){
				String word_1 = LoanClearServiceHelper.cache.get().get(0);
				String word_2 = LoanClearServiceHelper.cache.get().get(1);
				String word_3 = LoanClearServiceHelper.cache.get().get(2);
				// The helper's cache is emptied after each failed check, once its first three
				// entries have been read.
				LoanClearServiceHelper.cache.get().clear();
				addErrorMessage(dataEntity, ResManager.loadKDString("冲销金额不能大于报销金额。", "LoanClearAmountSubmitValidator_0", "fi-er-opplugin", new Object[0]));
			}
		}
	}
}
