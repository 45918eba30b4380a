/*
 * Carries out a manual receipt on bills with a repayment entry. InnerValidator rejects bills whose
 * outstanding amount totalnotactrecamt is not positive or whose status is G.
 * beginOperationTransaction moves the whole amount into received, sets outstanding to zero and
 * copies each entry's repay amounts into its received amounts. endOperationTransaction then
 * records the bill's billstatus in an er_manualrepay record keyed by billno and formid.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 手动收款操作插件
 *
 */
public class ManualRepayOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Lists every field the validator and transaction hooks read or write, so that these
		// fields are loaded with the bills.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billno");
		fieldKeys.add("billstatus");

		fieldKeys.add("totalnotactrecamt");
		fieldKeys.add("amount");
		fieldKeys.add("totalactrecamt");
		fieldKeys.add("totalnotactrecamt");

		fieldKeys.add("repaymententry");
		fieldKeys.add("repaymententry.orirepayamount");
		fieldKeys.add("repaymententry.orirecamount");
		fieldKeys.add("repaymententry.recamount");
		fieldKeys.add("repaymententry.repayamount");

	}

	/**
	 * Both checks apply to every bill, so one bill can get two messages. An outstanding amount of
	 * 0 or below fails, and 0.01 passes.
	 */
	static class InnerValidator extends AbstractValidator {

		@Override
		public void validate() {
			for (ExtendedDataEntity entity : this.getDataEntities()) {
				DynamicObject bill = entity.getDataEntity();
				//1.待收款金额不大于0时,阻止手动收款
				BigDecimal totalnotactrecamt = bill.getBigDecimal("totalnotactrecamt");
				if (BigDecimal.ZERO.compareTo(totalnotactrecamt) >= 0) {
					addErrorMessage(entity, ResManager.loadKDString("待收款金额大于0才能手动收款。",
							"ManualRepayOp_0", "fi-er-opplugin", new Object[0]));
				}
				String billstatus = bill.getString("billstatus");
				//2.已收款的单据,不允许重复手动收款
				if ("G".equals(billstatus)) {
					addErrorMessage(entity,
							ResManager.loadKDString("已收款的单据不允许重复手动收款。",
									"ManualRepayOp_1", "fi-er-opplugin", new Object[0]));
				}
			}
		}
	}
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new InnerValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		for (DynamicObject bill : e.getDataEntities()) {
			QFilter billNoFilter = new QFilter("billno","=", bill.getString("billno"));
			QFilter formIdFilter = new QFilter("formid","=",bill.getDynamicObjectType().getName());
			// A record matching billno and formid is reused, so a repeated receipt overwrites
			// statusbeforerepay instead of adding a row.
			DynamicObject[] records =  BusinessDataServiceHelper.load("er_manualrepay","statusbeforerepay",new QFilter[]{billNoFilter,formIdFilter});
			DynamicObject record = null;

			if(records.length>0){
				record = records[0];
			}else {
				//添加进表单
				record = BusinessDataServiceHelper.newDynamicObject("er_manualrepay");
				record.set("billno", bill.get("billno"));
				record.set("formid", bill.getDynamicObjectType().getName());
			}
			//保存原状态
			record.set("statusbeforerepay",bill.get("billstatus"));
			SaveServiceHelper.save(new DynamicObject[] { record });
		}

	}

	/**
	 * 更新已收款金额、待收款金额及分录已收款金额
	 * @param e
	 */
	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		for (DynamicObject bill : e.getDataEntities()) {
			// For example, amount 1000 with totalnotactrecamt 300 ends as totalactrecamt 1000 and
			// totalnotactrecamt 0.
			BigDecimal amount = bill.getBigDecimal("amount");
			//本位币已收款金额
			bill.set("totalactrecamt", amount);
			//本位币待收款金额
			bill.set("totalnotactrecamt", BigDecimal.ZERO);
			DynamicObjectCollection repaymentEntries = bill.getDynamicObjectCollection("repaymententry");
			// Each entry's received amounts are set equal to its repay amounts in original and
			// base currency.
			for (DynamicObject repaymentEntry : repaymentEntries) {
				//原币已收款
				repaymentEntry.set("orirecamount", repaymentEntry.getBigDecimal("orirepayamount"));
				//本位币已收款
				repaymentEntry.set("recamount", repaymentEntry.getBigDecimal("repayamount"));
			}
		}

		}
}
