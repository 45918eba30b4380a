/*
 * Resets a bill's base currency when its company and cost-bearing company map to a currency
 * different from the one on the form. refreshCurrency checks the preconditions and decides whether
 * to change. clearFormData then deletes the entries whose amounts depend on the old currency.
 * After that, updateCurrency writes the new currency and toggles iscurrency so its change handling
 * runs. For new-style trip reimbursements, clearFormData writes the currency itself before
 * re-seeding the default trip row, so that row picks up the new currency.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.annotation.SdkDeprecated;

public class DailyBillServiceHelper {

	/**
	 * Used by clearFormData to record which entries were cleared.
	 */
	private static final Log log = LogFactory.getLog(DailyBillServiceHelper.class);

	@SdkDeprecated
	/**
	 * @description 公用单据本位币重设方法
	 * @param view 单据视图
	 * @param valueSet 改变字段信息
	 */
	public static void refreshCurrency(IFormView view, ChangeData[] valueSet) {
		IDataModel model = view.getModel();
		// Vehicle bills are left untouched; the formid field is read only when the form declares
		// it.
		if (model.getProperty("formid") != null) {
			String billtype = (String) model.getValue("formid");
			if (ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				return;
			}
		}
		DynamicObject company = (DynamicObject) model.getValue("company");// 组织单位
		DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");// 费用承担主体
		Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));// 本位币
		// Does nothing while the company is empty; once the company is set, a missing cost company
		// is an error.
		if (company != null && company.getPkValue() != null) {
			if (costCompany == null) {
				throw new KDBizException(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
						"ErExpenseBaseEdit_2",
						"fi-er-formplugin", new Object[0]));
			}
			// A null or 0 id means no base currency is configured and raises an error.
			Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
			if ((baseCurrencyId != null) && (baseCurrencyId.compareTo((Long) 0L) != 0)) {
				// Clears and resets only when no currency is set yet or it differs: old 5 and base
				// 5 leave the form as is, old null or 7 resets it to 5.
				if (oldCurrency == null) {
					clearFormData(view, model, baseCurrencyId);// 清空数据
					updateCurrency(model, baseCurrencyId);// 本位币重设
				} else if (!oldCurrency.equals(baseCurrencyId)) {
					clearFormData(view, model, baseCurrencyId);// 清空数据
					updateCurrency(model, baseCurrencyId);// 本位币重设
				}
			} else {
				throw new KDBizException(ResManager.loadKDString("请联系管理员设置本位币。",
						"DailyBillServiceHelper_0",
						"fi-er-formplugin", new Object[0]));
			}
		}
	}

	private static void updateCurrency(IDataModel model, Long baseCurrencyId) {// 本位币重设
		model.setValue("currency", baseCurrencyId);
		// Forms without an iscurrency field only get the currency value.
		if (model.getProperty("iscurrency") != null) {
			Boolean iscurrency = (Boolean) model.getValue("iscurrency");
			model.setValue("iscurrency", !iscurrency);// 先取反再还原，触发值变更
			model.setValue("iscurrency", iscurrency);
		}
	}

	/**
	 * Trip bills lose all trip rows; other bills lose their expense rows. Every bill then loses
	 * each optional entry its entity declares, and the cleared names are logged.
	 */
	private static void clearFormData(IFormView view, IDataModel model, Long baseCurrencyId) {
		String entityId = view.getEntityId();// 切换本位币，需要清空数据一同清空
		StringBuilder logmsg = new StringBuilder("basecurrency change,clean data:");
		if (ErEntityTypeUtils.isTripReqBill(entityId) || ErEntityTypeUtils.isTripReimburseBill(entityId)
				|| ErEntityTypeUtils.isTripReqBillInter(entityId)
				|| ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
			int tripCount = model.getEntryRowCount("tripentry");
			// Builds every row index, e.g. 3 rows give [0, 1, 2], and logs the rows before they
			// are deleted.
			int[] tripIndexs = IntStream.range(0, tripCount).toArray();
			InvoiceUtils.outLog(model, "tripentry", tripIndexs);
			model.deleteEntryRows("tripentry", tripIndexs);
			if (model.getProperty("entryentity") != null) {
				view.updateView("entryentity");
			}
			// Reimbursements also drop write-off applications and, if present, the trip write-off
			// relations.
			if ((ErEntityTypeUtils.isTripReimburseBill(entityId))
					|| (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId))) {
				model.deleteEntryData("writeoffapply");
				if (model.getProperty("writeofftriprelate") != null) {
					model.deleteEntryData("writeofftriprelate");
				}
			}
			// New-style trip reimbursements get the currency set and a default trip row rebuilt.
			// Other bills, except card-grid ones, get a full view refresh.
			if (isNewTripReim(model)) {
				updateCurrency(model, baseCurrencyId);// 本位币重设
				initEntryForNewTripReim(model);
			} else if (!ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
				view.updateView();
			}
		} else {
			DynamicObjectCollection expenseentryentity = model
					.getEntryEntity("expenseentryentity");
			if (expenseentryentity != null) {
				// Each expense row is reset to the header currency, rate 1.0 and zero amount
				// before the whole entry is deleted.
				for (int i = 0; i < (expenseentryentity).size(); i++) {
					model.setValue("entrycurrency", model.getValue("currency"), i);
					model.setValue("exchangerate", "1.0", i);
					model.setValue("expenseamount", BigDecimal.ZERO, i);
				}

				model.deleteEntryData("expenseentryentity");
				logmsg.append("expenseentryentity;");
				view.updateView("expenseentryentity");
			}
		}

		// Each optional entry is deleted only if the entity declares it, so one method serves bill
		// types with different layouts.
		if (model.getDataEntityType().getProperty("invoiceentry") != null) {
			model.deleteEntryData("invoiceentry");
			logmsg.append("invoiceentry;");
		}
		if (model.getDataEntityType().getProperty("invoiceitementry") != null) {
			model.deleteEntryData("invoiceitementry");
			logmsg.append("invoiceitementry;");
		}
		if (model.getDataEntityType().getProperty("invoiceandexpense") != null) {
			model.deleteEntryData("invoiceandexpense");
			logmsg.append("invoiceandexpense;");
		}
		if (model.getDataEntityType().getProperty("accountentry") != null) {
			model.deleteEntryData("accountentry");
			logmsg.append("accountentry;");
			// On mobile, the emptied account section and its add button are hidden.
			if ((view instanceof IMobileView)) {
				view.setVisible(false, new String[] { "accountflexhead", "accountentry", "btn_account_add" });
			}
		}
		if (model.getDataEntityType().getProperty("withholdingentry") != null) {
			model.deleteEntryData("withholdingentry");
			logmsg.append("withholdingentry;");
		}
		if (model.getDataEntityType().getProperty("expenseentryentity_rule") != null) {
			model.deleteEntryData("expenseentryentity_rule");
			logmsg.append("expenseentryentity_rule;");
		}
		if (model.getDataEntityType().getProperty("writeoffapply") != null) {
			model.deleteEntryData("writeoffapply");
			logmsg.append("writeoffapply;");
		}
		if (model.getDataEntityType().getProperty("contractentry") != null) {
			model.deleteEntryData("contractentry");
			logmsg.append("contractentry;");
		}
		if (model.getDataEntityType().getProperty("writeoffmoney") != null) {
			model.deleteEntryData("writeoffmoney");
			logmsg.append("writeoffmoney;");
		}
		if (model.getDataEntityType().getProperty("projectentryentity") != null) {
			model.deleteEntryData("projectentryentity");
			logmsg.append("projectentryentity;");
		}
		log.info(logmsg.toString());
	}

	/**
	 * billkind "1" marks a new-style trip reimbursement; forms without the field return false.
	 */
	public static boolean isNewTripReim(IDataModel model) {
		if ((model.getProperty("billkind") != null) && (("1").equals(model.getValue("billkind")))) {
			return true;
		}
		return false;
	}

	/**
	 * Same billkind test, applied to a loaded data entity instead of a form model.
	 */
	@SdkDeprecated
	public static boolean isNewTripReim(DynamicObject dataEntity) {
		if ("1".equals(dataEntity.get("billkind"))) {
			return true;
		}
		return false;
	}

	/**
	 * Acts only when the trip entry is empty. It adds one row, fills applier defaults from the
	 * current user if none is set, and gives the row the base currency. It then adds the row's
	 * default expense entry.
	 */
	public static void initEntryForNewTripReim(IDataModel model) {
		// 初始化行程 费用信息 并添加默认行
		int entryCurrentRowIndex = model.getEntryRowCount("tripentry");
		if (entryCurrentRowIndex == 0) {
			// 创建行
			int rowIndex = model.createNewEntryRow("tripentry");
			// 默认申请人信息
			if (model.getValue("applier") == null) {
				Map<String, Object> billMap = CoreBaseBillServiceHelper
						.createNewData(Long.valueOf(RequestContext.get().getUserId()));
				CoreBaseBillServiceHelper.initObjByMap(model, billMap);
			}
			// 币别
			if ((model.getValue("tripcurrency", entryCurrentRowIndex) == null)) {
				// entryCurrentRowIndex is 0 here, so this targets the row just created.
				Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"),
						model.getValue("costcompany"));
				model.setValue("tripcurrency", baseCurrencyId, entryCurrentRowIndex);
			}
			CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(model, rowIndex);
		}

	}
}
