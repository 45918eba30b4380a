/*
 * Shows the remaining reimbursable quota for a trip-expense detail row of a trip reimbursement
 * bill, as formatted money or "--". Every handler returns early unless the parent view is a trip
 * reimbursement bill, and head values such as company, billstatus and currency are read from that
 * parent's model. The balance is refreshed after binding and whenever a field listed in
 * reimburseControlRelativeFields changes. When the company enables quota control, the
 * tripexpenseitem handler also limits "travelers" to one person, both in the F7 and by resetting
 * the field. Writing the balance always restores the model's dataChanged flag, so showing the
 * amount does not mark the bill as edited.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * @Description 差旅报销单-可报销金额控制-明细-PC端
 *
 */

public class TripReimAmountControlPCEntryFormPlugin extends AbstractBillPlugIn {

    private final static Log log = LogFactory.getLog(TripReimAmountControlPCEntryFormPlugin.class);

    /**
     * Changing any of these fields in propertyChanged triggers showExpenseBalanceAmount.
     */
    protected final static String[] reimburseControlRelativeFields = { "tripexpenseitem", "triphappendate",
				"tripcurrency", "travelers", "entrycostdept" };

    /**
     * The parent view being null or of another entity type both mean "not a trip reimbursement
     * bill".
     */
    private boolean isTripReimBill() {
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return false;
        }
        if (!ErEntityTypeUtils.isTripReimburseBill(parentView.getEntityId())) {
            return false;
        }
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (!isTripReimBill()) {
            return;
        }
        // The travelers F7 filter is registered only for trip reimbursement bills.
        addTravelersF7BeforeFilter();
    }

    private void addTravelersF7BeforeFilter() {
        MulBasedataEdit applierF7 = (MulBasedataEdit) this.getControl("travelers");
        if (applierF7 != null) {
            applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject tripexpenseitem = (DynamicObject) getEntryValue("tripexpenseitem");
                if (tripexpenseitem != null) {
                    String isreimburseamountctl = tripexpenseitem.getString("isreimburseamountctl");
                    // Multi-select is turned off only when the current row's expense item has
                    // isreimburseamountctl "1". Otherwise the F7 keeps its default mode.
                    if ("1".equals(isreimburseamountctl)) {
                        listShowParameter.setMultiSelect(false);
                    }
                }
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        if (!isTripReimBill()) {
            return;
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        // The allowed happen-date range comes from the parent bill model and is applied to this
        // form's triphappendate control.
        QuotaCtrlUtil.setHappenDateSelectedRange(
            parentModel, new DateEdit[] { this.getControl("triphappendate") });
        showExpenseBalanceAmount();	
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!isTripReimBill()) {
            return;
        }
        IFormView view = this.getView();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used, giving both the new value and the row
        // that is written back.
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "tripexpenseitem":
                if(propValue == null) {
                    break;
                }
                DynamicObject tripexpenseitem = (DynamicObject) propValue;
                String isreimburseamountctl = tripexpenseitem.getString("isreimburseamountctl");
                List<String> empCltList = SystemParamterUtil
                    .getEmpCltBillList(ErCommonUtils.getPk(getHeadValue("company")));
                // The single-traveler rule applies only when three things hold: company control is
                // on, the item's mode is "1", and ReimburseControlUtils.enableQuota accepts the
                // parent page's entity name with the company's employee control list.
                if(getIsEnableControl() && "1".equals(isreimburseamountctl)
                    && ReimburseControlUtils.enableQuota(
                        view.getViewNoPlugin(view.getFormShowParameter()
                            .getParentPageId()).getModel().getDataEntityType().getName(),
                        empCltList)) {
                    // 当自选个人时，出差人最多选一个，如果此时填了多个则重置为申请人
                    DynamicObjectCollection travelers =
                        (DynamicObjectCollection) this.getEntryValue("travelers");
                    if (travelers.size() > 1) {
                        DynamicObject applierOb = (DynamicObject) this.getView()
                            .getParentView()
                            .getModel()
                            .getValue("applier");
                        Long pkid = (Long) applierOb.getPkValue();
                        Long[] applierIds = new Long[] { pkid };
                        // Writing a one-element id array replaces every selected traveler with the
                        // parent bill's applier, on the row that changed.
                        this.getModel().setValue("travelers", applierIds, rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString(
                            "个人额度控制不支持“多出差人”场景，出差人已重置，请重新选择单个出差人。",
                            "TripReimAmountControlPCEntryFormPlugin_1", "fi-er-formplugin",
                            new Object[0]));
                    }
                }
                break;
            case "triphappendate":
                this.getView().getParentView().getModel();
                break;
        }
        // A cleared tripexpenseitem breaks out above, so this refresh also runs for that change.
        if (Arrays.asList(reimburseControlRelativeFields).contains(propName)) {
            showExpenseBalanceAmount();
        }
    }

    private void showExpenseBalanceAmount() {
		// Every guard below ends in setBalanceAmountDefaultValue, so any missing input shows "--"
		// instead of leaving a stale amount.
		if (this.getEntryValue("tripcurrency") == null) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		DynamicObject company = (DynamicObject) this.getHeadValue("company");
		if (company == null) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		String billstatus = (String) this.getHeadValue("billstatus");
		// A null status passes this check. Any status other than A, D, B or C shows the default.
		if (billstatus != null && !Arrays.asList(new String[] { "A", "D", "B", "C" }).contains(billstatus)) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		Date triphappendate = (Date) this.getEntryValue("triphappendate");
		if (triphappendate == null) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		DynamicObject expenseitem = (DynamicObject) this.getEntryValue("tripexpenseitem");
		if (expenseitem == null) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
		// Modes "0" and "3" have no balance to show. Mode "1" needs exactly one traveler, and
		// other modes go on to the company checks.
		if ("0".equals(isreimburseamountctl) || "3".equals(isreimburseamountctl)) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		if ("1".equals(isreimburseamountctl)) {
			DynamicObjectCollection travelers = (DynamicObjectCollection) this.getEntryValue("travelers");
			if (travelers == null || travelers.size() != 1) {
				this.setBalanceAmountDefaultValue();
				return;
			}
			// "fbasedataid.id" reads the referenced id stored in the multi-base-data row.
			Long trip2travelers = (Long) travelers.get(0).get("fbasedataid.id");
			if (trip2travelers == null) {
				this.setBalanceAmountDefaultValue();
				return;
			}
		}

		if (!SystemParamterUtil.isEnableReimburseControlByCompany(ErCommonUtils.getPk(company))) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		DynamicObject amountControlCompanyDO = ReimburseControlUtils
				.getReimburseControlCompany(this.getView().getParentView().getModel().getDataEntity(true));
		if (amountControlCompanyDO == null) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		List<String> empCltList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));
		List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(ErCommonUtils.getPk(company));
		// The balance is computed only if either the employee or the department control list
		// contains "2".
		if (!empCltList.contains("2") && !deptCltList.contains("2")) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		QuotaAmountBO reimAmountBO = new QuotaAmountBO();
		reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());
		reimAmountBO.setEmpCtlBill(empCltList);
		reimAmountBO.setDeptCtlBill(deptCltList);
		reimAmountBO.setExpenseItemId((Long) expenseitem.getPkValue());
		reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
		reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
		reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
		reimAmountBO.setCtrlMode(isreimburseamountctl);
		DynamicObject tripcurrency = (DynamicObject) this.getEntryValue("tripcurrency");
		// A missing currency is passed on as 0L rather than null.
		Long tripcurrencyId = tripcurrency == null ? Long.valueOf(0L) : (Long) tripcurrency.getPkValue();
		DynamicObject currency = (DynamicObject) this.getHeadValue("currency");
		Long currencyId = currency == null ? Long.valueOf(0L) : (Long) currency.getPkValue();
		// Mode "1" fills the quota for the single traveler in the person-control currency. Mode
		// "2" fills it for the department that QuotaCtrlUtil derives from the row's cost
		// department, in the department-control currency.
		if ("1".equals(isreimburseamountctl)) {
			DynamicObjectCollection travelers = (DynamicObjectCollection) this.getEntryValue("travelers");
			Long travelerId = (Long) travelers.get(0).get("fbasedataid.id");
			reimAmountBO.setUserOrDeptId(travelerId);
			String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(company));
			QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, tripcurrencyId, currencyId);
		} else if ("2".equals(isreimburseamountctl)) {
			DynamicObject costDept = (DynamicObject) this.getEntryValue("entrycostdept");
			Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(expenseitem, costDept, this.getView().getParentView().getModel());
			reimAmountBO.setUserOrDeptId(quotaCtrlDeptId);
			String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(company));
			QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, tripcurrencyId, currencyId);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(triphappendate);
		// Calendar MONTH is zero-based, so a happen date in March gives get(2) = 2 and YearMonth
		// month 3.
		reimAmountBO.setHappenDate(YearMonth.of(calendar.get(1), calendar.get(2) + 1));
		boolean isAduit = false;
		// For statuses B and C, the bill's own pk is added to notInIds, so its amounts are left
		// out of the balance query.
		if (Arrays.asList(new String[] { "B", "C" }).contains(billstatus)) {
			isAduit = true;
		}
		List<Long> excludeReimbureBillIds = new ArrayList<Long>();
		if (isAduit) {
			excludeReimbureBillIds
					.add((Long) this.getView().getParentView().getModel().getDataEntity().getPkValue());
			log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
		}
		reimAmountBO.setNotInIds(excludeReimbureBillIds);
		QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
		BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
		// A null balance with ctrl type "2" shows "--". With any other ctrl type, null is shown as
		// zero in the quota currency.
		if ("2".equals(reimAmountBO.getCtrlType())
				&& balanceAmount == null) {
			this.setBalanceAmountDefaultValue();
			return;
		}
		if (balanceAmount == null) {
			balanceAmount = BigDecimal.ZERO;
		}
		String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount,
				new CurrencyBO(reimAmountBO.getCurrencyId()));
		// The flag is read before setValue and restored after updateView, so the computed text
		// never counts as a user edit.
		boolean ischange = this.getModel().getDataChanged();
		this.getModel().setValue("tripbalanceamount", balanceAmountStr);
		if (this.getView() instanceof IMobileView) {
			// A mobile view refreshes the field at row 0, while a PC view refreshes it without a
			// row index.
			this.getView().updateView("tripbalanceamount", 0);
		} else {
			this.getView().updateView("tripbalanceamount");
		}
		this.getModel().setDataChanged(ischange);
	}

    private void setBalanceAmountDefaultValue() {
        boolean ischange = this.getModel().getDataChanged();
        this.getModel().setValue("tripbalanceamount", "--");
        if (this.getView() instanceof IMobileView) {
            this.getView().updateView("tripbalanceamount", 0);
        } else {
            this.getView().updateView("tripbalanceamount");
        }
        this.getModel().setDataChanged(ischange);
    }

    /**
     * A mobile view reads the first row of the entry. A PC view calls getValue without a row
     * index.
     */
    private Object getEntryValue(String propName) {
        IFormView view = this.getView();
        if (view instanceof IMobileView) {
            return this.getModel().getValue(propName, 0);
        }
        return this.getModel().getValue(propName);
    }

    /**
     * Head fields are read from the parent bill, so this requires a parent view, which
     * isTripReimBill has already confirmed.
     */
    private Object getHeadValue(String propName) {
        return this.getView()
            .getParentView()
            .getModel()
            .getValue(propName);
    }

    /**
     * With no company on the head, control counts as disabled.
     */
    private Boolean getIsEnableControl() {
        DynamicObject company = (DynamicObject) getHeadValue("company");
        if (company == null) {
            return Boolean.FALSE;
        }
        return SystemParamterUtil
            .isEnableReimburseControlByCompany((Long) company.getPkValue());
    }
}
