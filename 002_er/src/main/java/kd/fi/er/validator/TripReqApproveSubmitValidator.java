/*
 * For each bill being submitted, runs checks only when the loan flag is set: the repayment date
 * against the business date, at least one payee row, payee amounts summing to the cash amount, and
 * finally a loan balance lookup in LoanBalanceServiceHelper keyed by company, applier and the trip
 * rows' expense items. Errors attach to the bill under check, and a non-blank lookup message is
 * raised as a fatal error.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *  行程申请单提交校验器:
 */

public class TripReqApproveSubmitValidator extends AbstractValidator {
	
	/**
	 * 校验
	 */
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			boolean isLoan = dynamicObject.getBoolean("isloan");

			if(isLoan){
				Date repaydate = dynamicObject.getDate("repaymentdate");
				Date bizdate = dynamicObject.getDate("bizdate");
				// A missing repayment date fails; a date equal to the business date passes because
				// before() is strict.
				if(null == repaydate || repaydate.before(bizdate)){
					this.addErrorMessage(dataEntity,ResManager.loadKDString("预计还款日期必须晚于申请日期。", "TripReqApproveSubmitValidator_0", "fi-er-opplugin"));
				}
				DynamicObjectCollection accountEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
				if(null == accountEntrys || accountEntrys.size() == 0){
					this.addErrorMessage(dataEntity,ResManager.loadKDString("请填写收款人。", "TripReqApproveSubmitValidator_1", "fi-er-opplugin"));
				}
				// Payee amounts are summed and compared with compareTo, so scale is ignored: rows
				// of 60.00 and 40 against a cash amount of 100 give 100.00, which compares equal.
				BigDecimal totalReceiveAmount = BigDecimal.ZERO;
				for (DynamicObject accountEntry : accountEntrys) {
					BigDecimal receiveAmount = accountEntry.getBigDecimal("receiveamount");
					totalReceiveAmount = totalReceiveAmount.add(receiveAmount);
				}
				BigDecimal encashamount = dynamicObject.getBigDecimal("encashamount");
				if(totalReceiveAmount.compareTo(encashamount) != 0){
					this.addErrorMessage(dataEntity,ResManager.loadKDString("收款金额本位币之和应等于付现金额。", "TripReqApproveSubmitValidator_2", "fi-er-opplugin"));
					// Going on to the next bill here skips this bill's loan balance check below.
					continue;
				}
				// Collects the distinct, non-null primary keys of the expense items on the trip
				// rows; the set drops duplicates when several rows share one item.
				Set<Long> itemSet = dynamicObject.getDynamicObjectCollection("tripentry").stream()
						.map(row -> ErCommonUtils.getPk(row.getDynamicObject("tripexpenseitem")))
						.filter(pk -> pk != null)
						.collect(Collectors.toSet());
				String msg = LoanBalanceServiceHelper.getloanBillMsg(dynamicObject.getDynamicObject("company"),
						dynamicObject.getDynamicObject("applier"), itemSet);
				// A null, empty or whitespace-only message means the lookup reported nothing.
				if(StringUtils.isNotBlank(msg)){
					this.addFatalErrorMessage(dataEntity, msg);
				}
			}
		}
	}
}
