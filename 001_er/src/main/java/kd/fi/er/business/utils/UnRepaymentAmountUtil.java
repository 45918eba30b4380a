/*
 * Computes two amounts for expense bills: the applier's personal loan balance for the bill
 * currency, and the summed balance of er_prepaybill rows for the bill's payer and cost company. On
 * save or submit it writes both into the form model. Each amount can be computed from an open form
 * view's current data entity or from a bill loaded by entity id and primary key. Both routes end
 * in the same private calculation, and missing fields or empty values yield zero rather than an
 * error.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

public class UnRepaymentAmountUtil {
	/**
	 * Both fields are written only when the operation key is save or submit (case ignored) and
	 * billstatus is A or D. Each is set only if the form defines that property, so a form lacking
	 * one keeps it unchanged.
	 */
	public static void setUnrepaymentAmountAndBillPayerAmount(IFormView billView, FormOperate operate) {
		String operateKey = operate.getOperateKey();
		IDataModel model = billView.getModel();
		// 只对暂存或被打回单据的提交、保存赋值
		if ((StringUtils.equalsIgnoreCase(operateKey, "save") || StringUtils.equalsIgnoreCase(operateKey, "submit"))
				&& (ErBillStatusEnum.A.name().equals(model.getValue("billstatus")) || ErBillStatusEnum.D.name().equals(model.getValue("billstatus")) )) {
			if (model.getProperty("unrepaymentamount") != null) {
				model.setValue("unrepaymentamount", UnRepaymentAmountUtil.getUnrepaymentAmount(billView));
			}
			if (model.getProperty("billpayeramount") != null) {
				model.setValue("billpayeramount", UnRepaymentAmountUtil.getBillPayerAmount(billView));
			}
		}
	}

	public static BigDecimal getUnrepaymentAmount(String entityId, Object pkid) {
		// Works on the bill as loaded by primary key, not on a form's in-memory entity; the view
		// overload below uses the latter.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkid, entityId);
		return getUnrepaymentAmount(bill);
	}

	public static BigDecimal getUnrepaymentAmount(IFormView billView) {
		DynamicObject bill = billView.getModel().getDataEntity(true);
		return getUnrepaymentAmount(bill);
	}

	/**
	 * 网报获取个人借款余额
	 */
	private static BigDecimal getUnrepaymentAmount(DynamicObject bill) {
		DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
		// Bill types that lack applier or currency always get zero.
		if (properties.containsKey("applier") && properties.containsKey("currency")) {
			Object user = bill.get("applier");
			String entityId = bill.getDynamicObjectType().getName();
			Object currency = bill.get("currency");
			if (user == null || entityId == null || currency == null) {
				return BigDecimal.ZERO;
			}
			// For trip request bills the balance is looked up only when isloan is true. For
			// example, a trip request with isloan false returns zero whatever the applier's loans
			// are.
			if (ErEntityTypeUtils.isTripReqBill(entityId)) {
                boolean isloan = (Boolean) bill.get("isloan");
                if (!isloan){
                    return BigDecimal.ZERO;
                }
			}

			return LoanBalanceServiceHelper.getPersonalLoanBalance(ErCommonUtils.getPk(user),
					ErCommonUtils.getPk(currency));
		} else {
			return BigDecimal.ZERO;
		}
	}


	/**
	 * 	 费用承担方金额:按费用承担方和费用承担公司汇总 er_prepaybill 的余额
	 */
	private static BigDecimal getBillPayerAmount(DynamicObject bill) {
		DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
		if (properties.containsKey("billpayerid") && properties.containsKey("costcompany")) {
			Object billPayerId = bill.get("billpayerid");

			Object costcompany = bill.get("costcompany");

			if (billPayerId == null || costcompany == null) {
				return BigDecimal.ZERO;
			}
			// Rows must match both the payer and the cost company. For example, two matching rows
			// with balances 100 and 50 sum to 150, and no matching rows give zero.
			QFilter qFilter = new QFilter("billpayerid", "=", ErCommonUtils.getPk(billPayerId));
			qFilter.and("costcompany","=",ErCommonUtils.getPk(costcompany));

			DynamicObjectCollection collection = QueryServiceHelper.query("er_prepaybill", "balanceamount", new QFilter[]{qFilter});

			BigDecimal balanceamount = collection.stream().map(m -> m.getBigDecimal("balanceamount")).reduce(BigDecimal.ZERO,BigDecimal::add);

			return balanceamount;

		} else {
			return BigDecimal.ZERO;
		}

	}


	public static BigDecimal getBillPayerAmount(String entityId, Object pkid) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkid, entityId);
		return getBillPayerAmount(bill);
	}

	public static BigDecimal getBillPayerAmount(IFormView billView) {
		DynamicObject bill = billView.getModel().getDataEntity(true);
		return getBillPayerAmount(bill);
	}



}
