/*
 * Mobile entry plugin for trip reimbursement that shows the remaining reimbursement quota of entry
 * row 0 in travelbalanceamount. showExpenseBalanceAmount runs after binding and whenever one of
 * the reimburseControlRelativeFields changes. It works through a chain of guards, and any failed
 * guard writes "--" through setBalanceAmountDefaultValue. Otherwise it builds a QuotaAmountBO and
 * asks the QuotaCtrlMode from QuotaCtrlModeFactory for the balance. When the expense item's
 * isreimburseamountctl is "1", the travelers picker becomes single-select, and a row that already
 * has several travelers is reset to the parent bill's applier. Both display writers restore the
 * model's data-changed flag afterwards, so showing the balance does not itself mark the bill as
 * changed.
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

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class NewTripReimAmountControlMobEntryPlugin
    extends AbstractMobBillPlugIn {

  private static final Log log = LogFactory.getLog(NewTripReimAmountControlMobEntryPlugin.class);

  /**
   * propertyChanged recomputes the balance only for properties named in this array; changes to
   * other fields leave the display as it is.
   */
  protected static final String[] reimburseControlRelativeFields = {"travelexpenseitem",
      "entrycurrency", "travelcostdept", "travelhappendate", "trip2travelers"};

  @Override
  public void registerListener(EventObject e) {
    addTravelersF7BeforeFilter();
  }

  private void addTravelersF7BeforeFilter() {
    MulBasedataEdit applierF7 = this.getControl("trip2travelers");

    // The listener reads row 0's expense item each time the picker opens, so the single-select
    // rule follows the item's current value.
    applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

      ListShowParameter listShowParameter =
          (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
      DynamicObject travelexpenseitem = (DynamicObject) this.getModel().getValue("travelexpenseitem", 0);
      // 按个人控制额度时，出差人只能单选
      if ( travelexpenseitem != null ){
        String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
        if ( "1".equals(isreimburseamountctl)){
          listShowParameter.setMultiSelect(false);
        }
      }
    });
  }

    @Override
    public void afterBindData(EventObject e) {
        // With no parent view, neither the happen-date range nor the balance is set up, since both
        // need parent data.
        if (this.getView().getParentView() == null) return;
        IDataModel parentModel = this.getView().getParentView().getModel();

        // The allowed range of travelhappendate is derived from the parent bill's model.
        QuotaCtrlUtil.setHappenDateSelectedRange(parentModel, new DateEdit[]{this.getControl("travelhappendate")});

        showExpenseBalanceAmount();
    }

    @Override
  public void propertyChanged(PropertyChangedArgs e) {

    String propName = e.getProperty().getName();

    // Only the first entry of the change set is used, and its row index picks which row's
    // travelers are checked.
    Object newValue = e.getChangeSet()[0].getNewValue();
    int rowindex = e.getChangeSet()[0].getRowIndex();

    switch (propName) {
      case "travelexpenseitem":
        if (newValue == null) {
          // A cleared expense item leaves the switch here, so the balance is still refreshed
          // below.
          break;
        }
        DynamicObject travelexpenseitem = (DynamicObject) newValue;
        String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");

        // 个人额度控制不支持多出差人
        List<String> empCltList =
            SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(this.getModel().getValue("company")));
        // The reset applies only when the item's mode is "1" and ReimburseControlUtils.enableQuota
        // accepts this entity name with the company's employee-control list.
        if ("1".equals(isreimburseamountctl)
            && ReimburseControlUtils.enableQuota(this.getModel().getDataEntityType().getName(),
            empCltList)) {

          DynamicObjectCollection trip2travelers =
              (DynamicObjectCollection) this.getModel().getValue("trip2travelers", rowindex);
          if (trip2travelers.size() > 1) {
            // 获取申请人作为出差人
            DynamicObject applierOb =
                (DynamicObject) this.getView().getParentView().getModel().getValue("applier");
            // The applier's primary key is cast to Long and written back as a one-element id
            // array, which replaces every traveler chosen before.
            Long pkid = (Long) applierOb.getPkValue();
            Long[] applierIds = {pkid};
            this.getModel().setValue("trip2travelers", applierIds, rowindex);

            this.getView().showTipNotification(
                    ResManager.loadKDString("个人额度控制不支持“多出差人”场景，出差人已重置，请重新选择单个出差人。",
                            "NewTripReimAmountControlMobEntryPlugin_0", "fi-er-formplugin"));
          }
        }
    }

      // This runs after the switch for every listed field, a cleared travelexpenseitem included.
      if (Arrays.asList(reimburseControlRelativeFields).contains(propName)) {
          showExpenseBalanceAmount();
      }

  }

    /**
     * Guards run in a fixed order: company, bill status, currency, happen date, expense item,
     * mode, traveler or department, company setting, control company, then control lists. The
     * first one that fails shows "--" and returns, so the quota service is only queried when all
     * of them pass.
     */
    private void showExpenseBalanceAmount() {
        // Captured first so the data-changed flag can be put back after travelbalanceamount is
        // written.
        boolean ischange = this.getModel().getDataChanged();
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company == null) {
            // UI处理,显示 --
            setBalanceAmountDefaultValue();
            return;
        }

        // 单据状态不在 A、D、B、C 之内时, 不需要调用额度控制
        String billstatus = (String) this.getModel().getValue("billstatus");
        // A null status passes this check; a non-null status outside A, D, B and C shows "--".
        if (billstatus != null && !(Arrays.asList("A", "D", "B", "C").contains(billstatus)) ) {
            // UI处理,显示 --
            setBalanceAmountDefaultValue();
            return;
        }

        DynamicObject entrycurrency = (DynamicObject) this.getModel().getValue("entrycurrency", 0);
        if (entrycurrency == null) {
            // UI处理,显示 --
            setBalanceAmountDefaultValue();
            return;
        }
        Date travelhappendate = (Date) this.getModel().getValue("travelhappendate", 0);
        if (travelhappendate == null) {
            // UI处理,显示 --
            setBalanceAmountDefaultValue();
            return;
        }
        DynamicObject expenseitem =
                (DynamicObject) this.getModel().getValue("travelexpenseitem", 0);
        if (expenseitem == null) {
            // UI处理,显示 --
            setBalanceAmountDefaultValue();
            return;
        }
        String isreimburseamountctl = expenseitem.getString("isreimburseamountctl");
        // Modes "0" and "3" never query a balance. Mode "1" requires exactly one traveler with a
        // readable id, and mode "2" requires a travelquotactldept.
        if ("0".equals(isreimburseamountctl)
                || "3".equals(isreimburseamountctl)) {
            // UI处理,显示 --
            setBalanceAmountDefaultValue();
            return;
        }

        if ("1".equals(isreimburseamountctl)) {
            DynamicObjectCollection travelers =
                    (DynamicObjectCollection) this.getModel().getValue("trip2travelers", 0);
            if (travelers == null || travelers.size() != 1) {
                // UI处理,显示 --
                setBalanceAmountDefaultValue();
                return;
            }
            Long travelerId = ErCommonUtils.getPk(travelers.get(0).get("fbasedataid.id"));
            if (travelerId == null) {
                // UI处理,显示 --
                setBalanceAmountDefaultValue();
                return;
            }
        } else if ("2".equals(isreimburseamountctl)) {
            DynamicObject travelquotactldept = (DynamicObject) this.getModel().getValue("travelquotactldept", 0);
            if (travelquotactldept == null) {
                // UI处理,显示 --
                setBalanceAmountDefaultValue();
                return;
            }
        }

        // Even when the entry is complete, the company-level setting can switch the balance off.
        if (!SystemParamterUtil.isEnableReimburseControlByCompany(ErCommonUtils.getPk(company))) {
            // UI处理,显示 --
            setBalanceAmountDefaultValue();
            return;
        }

        // The quota company is resolved from the full data entity, and it is this company's pk,
        // not the form's company, that goes into the BO.
        DynamicObject amountControlCompanyDO =
                ReimburseControlUtils.getReimburseControlCompany(this.getModel().getDataEntity(true));
        if (amountControlCompanyDO == null) {
            // UI处理,显示 --
            setBalanceAmountDefaultValue();
            return;
        }

        final List<String> empCltList =
                SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));
        final List<String> deptCltList =
                SystemParamterUtil.getDeptCltBillList(ErCommonUtils.getPk(company));
        // The quota is queried only when "2" appears in the employee-control list or the
        // department-control list.
        if (!empCltList.contains("2")
                && !deptCltList.contains("2")) {
            // UI处理,显示 --
            setBalanceAmountDefaultValue();
            return;
        }

        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId(ErCommonUtils.getPk(amountControlCompanyDO.getPkValue()));
        reimAmountBO.setEmpCtlBill(empCltList);
        reimAmountBO.setDeptCtlBill(deptCltList);
        reimAmountBO.setExpenseItemId(ErCommonUtils.getPk(expenseitem.getPkValue()));
        reimAmountBO.setCtrlCount(expenseitem.getInt("reimburseamountctlcount"));
        reimAmountBO.setCtrlMethod(expenseitem.getString("reimburseamountctlmethod"));
        reimAmountBO.setCtrlType(expenseitem.getString("reimctltype"));
        reimAmountBO.setCtrlMode(isreimburseamountctl);
        final Long tripcurrencyId =
                entrycurrency == null ? Long.valueOf(0L) : ErCommonUtils.getPk(entrycurrency.getPkValue());
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        final Long currencyId = currency == null ? Long.valueOf(0L) : ErCommonUtils.getPk(currency.getPkValue());
        // Mode "1" queries by the single traveler using the person-control currency setting; mode
        // "2" queries by the quota department using the department-control currency setting.
        if ("1".equals(isreimburseamountctl)) {
            DynamicObjectCollection travelers =
                    (DynamicObjectCollection) this.getModel().getValue("trip2travelers", 0);
            Long travelerId = ErCommonUtils.getPk(travelers.get(0).get("fbasedataid.id"));
            reimAmountBO.setUserOrDeptId(travelerId);

            String personCtrlCurrency =
                    SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(company));
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, tripcurrencyId,
                    currencyId);
        } else if ("2".equals(isreimburseamountctl)) {
            DynamicObject travelquotactldept = (DynamicObject) this.getModel().getValue("travelquotactldept", 0);
            reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(travelquotactldept.getPkValue()));
            String deptCtrlCurrency =
                    SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(company));
            QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, tripcurrencyId,
                    currencyId);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(travelhappendate);
        // Calendar.MONTH counts from 0, so a date in March gives 2 and the +1 turns it into month
        // 3 of the YearMonth.
        reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1));

        boolean isAduit = false;
        // For statuses B and C, the parent bill's own primary key is passed through setNotInIds so
        // the balance query leaves that bill out.
        if (Arrays.asList("B", "C").contains(billstatus)) {
            isAduit = true;
        }

        List<Long> excludeReimbureBillIds = new ArrayList<>();
        if (isAduit) {
            excludeReimbureBillIds.add((Long) this.getView().getParentView().getModel().getDataEntity().getPkValue());
            log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
        }
        reimAmountBO.setNotInIds(excludeReimbureBillIds);
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
        // When the control type is "2", a null balance shows "--"; for any other type a null
        // balance shows as zero with the currency symbol.
        if ( "2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null ){
            setBalanceAmountDefaultValue();
            return;
        }

        if ( balanceAmount == null ){
            balanceAmount = BigDecimal.ZERO;
        }
        String balanceAmountStr =
                ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
        this.getModel().setValue("travelbalanceamount", balanceAmountStr, 0);
        // UI处理
        this.getView().updateView("travelbalanceamount", 0);

        // Resets the flag captured at entry, so writing the display value leaves the model's
        // changed state as it was.
        this.getModel().setDataChanged(ischange);
  }

    /**
     * Writes "--" into row 0's travelbalanceamount and refreshes that cell, then restores the
     * data-changed flag read before the write.
     */
    private void setBalanceAmountDefaultValue() {
        boolean ischange = this.getModel().getDataChanged();
        // UI处理,显示 --
        this.getModel().setValue("travelbalanceamount","--", 0);
        // UI处理,显示 --
        this.getView().updateView("travelbalanceamount", 0);
        this.getModel().setDataChanged(ischange);
    }

}
