/*
 * Supplies default-method form logic for a trip reimbursement bill: a header, a card entry of
 * trips (tripentry) that each hold a grid of expense details (entryentity), plus loan-clearing,
 * invoice and summary entries. Field-change handlers react to edits of detail amounts, tax,
 * expense item and loan-clearing amounts, and pass the arithmetic to AmountUtils, AmountChangeUtil
 * and OffsetUtils. Totals move upward from details to trip rows (updateTripEntryAmount) and into a
 * per-currency summary (sumAmountInfo). Defaulting methods copy header values down to trips and
 * trip values down to details. copyTripBefore must run before copyTripAfter, because they share a
 * page-cache flag. Many writes sit inside beginInit/endInit blocks or save and restore the model's
 * data-changed flag, so those writes do not mark the bill as edited.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.bizinterface.common.reimburse.ITripReimburseBillService;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.SettlementTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.util.DateUtils;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public interface INewTripReimburseBillService extends ITripReimburseBillService {
    /**
     * Interface fields are implicitly public static final, so every implementing class shares this
     * one logger.
     */
    static Log log = LogFactory.getLog(INewTripReimburseBillService.class);

    /**
     * Sums detail "amount" across trips: a negative parentIndex covers every trip, while an index
     * covers only that trip. Example: trips holding details 10+20 and 5 give 35 for -1, 30 for 0
     * and 5 for 1. An out-of-range index gives zero.
     */
    default BigDecimal calcuAmount(IDataModel model, int parentIndex) {
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
        for (int i = 0; i < tripentry.size(); i++) {
            if ((parentIndex < 0) || (parentIndex == i)) {
                DynamicObject d = tripentry.get(i);
                amount = amount.add(d.getDynamicObjectCollection("entryentity").stream()
                        .map(m -> m.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
        }
        return amount;
    }

    /**
     * Routes a hyperlink click by field name: loanbillno opens the source loan bill, applybillno
     * opens the source application bill, and applyamount opens the route form in a modal. Every
     * other field does nothing.
     */
    default void linkClick(IFormView view, HyperLinkClickEvent hyperLinkClickEvent) {
        IDataModel model = view.getModel();
        String openBillId = null;
        String openBillType = null;
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if ("loanbillno".equals(hyperLinkClickEvent.getFieldName())) {
            openBillId = model.getValue("loanbillid", rowIndex) != null ? String.valueOf(model.getValue("loanbillid", rowIndex)) : "";
            openBillType = (String) model.getValue("srcbilltype", rowIndex);
        } else if (!"applybillno".equals(hyperLinkClickEvent.getFieldName())) {
            // This branch uses the current row of writeoffapply, not the clicked row index, to
            // read the application bill number and type.
            if ("applyamount".equals(hyperLinkClickEvent.getFieldName())) {
                //获取当前的行,从模型中获得对应的行中数据
                int currentRowIndex = model.getEntryCurrentRowIndex("writeoffapply");
                String applybillNo = (String) model.getValue("applybillno", currentRowIndex);
                String srcBillIdStr = (String) model.getValue("sourceapplybillid", currentRowIndex);
                String srcapplybilltype = (String) model.getValue("srcapplybilltype", currentRowIndex);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("er_tripreqbilltravelroute");
                formShowParameter.setCustomParam("billno", applybillNo);
                formShowParameter.setCustomParam("billno", applybillNo);
                formShowParameter.setCustomParam("srcapplybilltype", srcapplybilltype);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                view.showForm(formShowParameter);
                return;
            }
            // Any other hyperlink field outside loanbillno and applybillno is ignored.
            return;
        } else {
            openBillId = (String) model.getValue("sourceapplybillid", rowIndex);
            openBillType = (String) model.getValue("srcapplybilltype", rowIndex);
        }
        // A loan id that is null becomes "" above, so an empty id reports a misconfigured
        // conversion rule and opens nothing.
        if (openBillId == null || StringUtils.isEmpty(openBillId)) {
            view.showErrorNotification(ResManager.loadKDString("业务转换规则配置有误：业务转换规则中未配置上游单据ID。请联系管理员。", "ErDailyReimburseBotpUpPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        // With an id but a blank bill type, the method returns silently without opening a form.
        if (StringUtils.isNotBlank(openBillType)) {
            ShowPageUtils.openLinkedForm(openBillId, openBillType, view);
        }
    }

    /**
     * After trip rows are deleted, if the first row was among them, the new first trip's cost
     * department (and, for show type 2, its cost company) is copied to the header. Header values
     * stay in line with the top trip. Nothing happens once no trips remain.
     */
    default void setHeadCost(IFormView view, AfterDeleteRowEventArgs e) {
        IDataModel model = view.getModel();
        int[] rowIndexs = e.getRowIndexs();
        int count = model.getEntryRowCount("tripentry");
        if (count == 0) {
            return;
        }
        for (int row : rowIndexs) {
            if (row == 0) {
                DynamicObject company = (DynamicObject) model.getValue("company");
                int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
                Object entrycostcompany = model.getValue("entrycostcompany", 0);
                Object costDept = model.getValue("entrycostdept", 0);
                if (costDept != null) {
                    // Show types 2 and 3 both sync the department. Only type 2 also syncs the
                    // company, and it does so only when the first trip has one.
                    if (((showType == 2) || (showType == 3))) {
                        // The department is written inside an init block, so the view is refreshed
                        // explicitly afterwards. The company write below is outside the block and
                        // goes through normal change handling.
                        model.beginInit();
                        model.setValue("costdept", costDept);
                        model.endInit();
                        view.updateView("costdept");
                        if (entrycostcompany != null) {
                            if (showType == 2) {
                                model.setValue("costcompany", entrycostcompany);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles edits to a loan-clearing row in either original currency (loanclearoriamount) or
     * accounting currency (loanclearamount). It keeps the two amounts in step, then refreshes the
     * payable amount and the header total checkloanamount. The early returns that revert or zero a
     * value skip that final refresh.
     */
    default void loanClearAamountChange(IFormView view, String fieldName, BigDecimal old, BigDecimal newValue, int rowIndex) {
        IDataModel model = view.getModel();
        String loanType = getLoanCheckType(model);
        if ("loanclearoriamount".equals(fieldName)) {
            BigDecimal loanBalanceAMount = (BigDecimal) model.getValue("loanoribalanceamount", rowIndex);
            // An amount above the row's original-currency loan balance is rejected by restoring
            // the old value. Example: balance 100, new 120 gives back the old value.
            if (loanBalanceAMount.compareTo(newValue) < 0) {
                model.setValue("loanclearoriamount", old, rowIndex);
                return;
            } else {
                // Only loan check type "1" validates the currency and converts. For other types
                // the original amount is kept as entered, and control falls through to the payment
                // refresh.
                if (StringUtils.equals("1", loanType)) {
                    // Collects the currency id of every expense detail in every trip. A loan row
                    // in a currency that no detail uses cannot clear a positive amount.
                    Set<Long> currencyIds = model.getDataEntity(true)
                            .getDynamicObjectCollection("tripentry")
                            .stream().flatMap(card -> {
                                DynamicObjectCollection entry = card
                                        .getDynamicObjectCollection("entryentity");
                                return entry.stream();
                            }).map(row -> {
                                return ErCommonUtils.getPk(row.get("entrycurrency"));
                            }).collect(Collectors.toSet());
                    BigDecimal clearAmount = (BigDecimal) model.getValue("loanclearoriamount", rowIndex);
                    if (!currencyIds.contains(ErCommonUtils.getPk(model.getValue("loancurrency", rowIndex))) && clearAmount.compareTo(BigDecimal.ZERO) > 0) {
                        view.showTipNotification(ResManager.loadKDString("该币种不在差旅明细中，不能冲销。", "ErReimburseBaseBillEdit_2", "fi-er-formplugin", new Object[0]));
                        model.setValue("loanclearoriamount", 0d, rowIndex);
                        model.setValue("loanclearamount", 0d, rowIndex);
                        return;
                    } else {
                        model.beginInit();
                        // Converts the new original amount into loanclearamount with the row's
                        // exchange rate and quote type. The init block keeps that derived write
                        // from re-entering this handler as a loanclearamount change.
                        AmountUtils.refreshCurrAmount(model, newValue, "loanclearamount", "loanexchangerate", "loanentryquotetype", rowIndex);
                        model.endInit();
                        view.updateView("loanclearamount", rowIndex);
                    }
                }
            }
        } else if ("loanclearamount".equals(fieldName)) {
            BigDecimal loanBalance = (BigDecimal) model.getValue("loanaccbalanceamount", rowIndex);
            // The accounting-currency amount is checked against the accounting balance, not the
            // original balance.
            if (loanBalance.compareTo(newValue) < 0) {
                model.setValue("loanclearamount", old, rowIndex);
                return;
            }
            model.beginInit();
            BigDecimal loanexchangerate = (BigDecimal) model.getValue("loanexchangerate", rowIndex);
            BigDecimal loanclearamount = (BigDecimal) model.getValue("loanclearamount", rowIndex);
            BigDecimal loanclearoriamount = BigDecimal.ZERO;
            // A rate at or below 1e-6 in magnitude is treated as missing, and the original amount
            // becomes zero, which avoids dividing by a near-zero rate. Otherwise the
            // back-conversion is rounded to the loanclearoriamount field's precision.
            if (loanexchangerate.abs().compareTo(BigDecimal.valueOf(1e-06)) > 0) {
                DynamicObject curClearLoanEntry = model
                        .getDataEntity(true)
                        .getDynamicObjectCollection("clearloanentry")
                        .get(rowIndex);
                int precision = AmountUtils.getAmountFieldPrecision(curClearLoanEntry, "loanclearoriamount");
                loanclearoriamount = AmountUtils.getOriAmount(loanclearamount, loanexchangerate, precision, (String) model.getValue("loanentryquotetype", rowIndex));
            }
            model.setValue("loanclearoriamount", loanclearoriamount, rowIndex);
            model.endInit();
        }
        AmountChangeUtil.refreshPayAmount(view, model, loanType);
        // checkloanamount is the sum of loanclearamount over all clearing rows, recomputed after
        // every accepted edit.
        BigDecimal totalClearLoanAmount = AmountUtils.getEntryAmount(model, "clearloanentry", "loanclearamount");
        model.setValue("checkloanamount", totalClearLoanAmount);
    }


    /**
     * 申请金额（原币）变化
     *
     * @param view
     */
    default void orientryAppAmountChange(IFormView view, String name, ChangeData changeData) {
        // Uses the detail row plus the parent trip row from the change event to address a cell in
        // the nested entry.
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        BigDecimal reimburseAppAmountOri = (BigDecimal) newValue;
        //申请金额大于该明细的报销金额时不处理
        BigDecimal oriEntryAmount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
        // Example: the detail's reimbursement amount is 100 and the new approved amount is 120.
        // The method returns, leaving the value entered but not propagating any conversion, tax or
        // price update.
        if (reimburseAppAmountOri.compareTo(oriEntryAmount) > 0) {
            return;
        }
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
        AmountUtils.refreshCurrAmount(model, (BigDecimal) newValue, "entryappamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);

        // The boolean passed here and to the deductible-tax update is true only when the detail's
        // tax rate is non-zero.
        AmountChangeUtil.updateTripApproveInfo(model, view, parentIndex, rowIndex, BigDecimal.ZERO.compareTo(taxRate) != 0);

        //更新含不含税金额以及进项税、进项税可抵扣额、不允许抵扣税额
        OffsetUtils.updateDeductibleTax(view, rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate) != 0, name);

        //更新单价
        AmountChangeUtil.updatePrice(model, view, "entryentity", "orientryappamount", rowIndex, parentIndex, "entrycurrency", ChangeField.ORIENTRYAPP_AMOUNT);
    }

    /**
     * 税额变化
     *
     * @param view
     */
    default void taxamountChange(IFormView view, String name, ChangeData changeData) {
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        // Recalculates tax from the edited tax amount, then mirrors it into approvetax, so the
        // approved tax follows a manual tax change.
        AmountChangeUtil.updateTaxAmount(view, rowIndex, parentIndex, false);//包含原币本位币

        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
        model.setValue("approvetax", taxAmount, rowIndex, parentIndex);

        //更新进项税可抵扣额、不允许抵扣税额
        OffsetUtils.updateDeductibleTax(view, rowIndex, parentIndex, false, name);

        //刷新进项、出项金额
        AmountChangeUtil.updateInOutAmount(model, rowIndex, parentIndex, ChangeField.TAX_AMOUNT);
    }

    /**
     * 费用项目值改变事件监听
     */
    default void expenseitemChange(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        Object settlementType = model.getValue("settlementtype", rowIndex, parentIndex);
        // Monthly-settled details (settlement type "2") ignore expense item changes entirely.
        if ("2".equals(settlementType)) {
            return;
        }
        // Clearing the expense item is undone by writing the old value back, so a detail whose
        // item was set cannot be left empty.
        if (newValue == null && oldValue != null) {
            model.setValue("expenseitem", oldValue, rowIndex, parentIndex);
        }
        if (newValue != null) {
            //更改税率
            InvoiceUtils.updateTaxWhenItemChange(view, model, newValue.getBigDecimal("taxrate"), rowIndex, parentIndex);
            //系统自动抵消属性是否与与单据体属性值一致
            InvoiceUtils.updateOffsetWhenItemChange(view, model, newValue.getBoolean("isoffset"), rowIndex, parentIndex);

            //若不是机建燃建，机建燃油费清零
            String attribute = newValue.getString("attribute");
            // Attribute "2" identifies the item type that carries the airport construction fee.
            // Every other item forces that fee to zero.
            if (!StringUtils.equals(attribute, "2")) {
                model.setValue("airportconstructionfee", BigDecimal.ZERO, rowIndex, parentIndex);
            }
        }
    }

    /**
     * 进项税可抵扣额修改
     */
    default void deductibletaxChange(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        //更新含不含税金额
        AmountChangeUtil.updatePrice(model, view, "entryentity", "orientryappamount", rowIndex, parentIndex,
                "entrycurrency", ChangeField.DEDUCTIBLE_TAX);

        //刷新进项、出项金额
        AmountChangeUtil.updateInOutAmount(model, rowIndex, parentIndex, ChangeField.DEDUCTIBLE_TAX);
        //预警
        InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentIndex);
    }

    /**
     * 差旅明细系统自动抵消值改变事件监听
     *
     * @param view
     */
    default void offSetChange(IFormView view, String name, ChangeData changeData) {
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        //更新进项税可抵扣额、不允许抵扣税额
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
        OffsetUtils.updateDeductibleTax(view, rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate) != 0, name);

        //刷新进项、出项金额
        InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentIndex);
    }

    /**
     * 报销金额（原币）变化
     *
     * @param view
     */
    default void orientryamountChange(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        Object newValue = changeData.getNewValue();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        // Converts the new original amount into the accounting-currency entryamount, then
        // recalculates tax with a flag that is true only when the tax rate is non-zero.
        AmountUtils.refreshCurrAmount(model, (BigDecimal) newValue, "entryamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
        AmountChangeUtil.updateTaxAmount(view, rowIndex, parentIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);//包含原币本位币
        // The approved amount is overwritten with the new reimbursement amount, so editing the
        // reimbursement amount resets any earlier approved figure.
        model.setValue("orientryappamount", (BigDecimal) newValue, rowIndex, parentIndex);
    }

    /**
     * 复制明细之前事件
     *
     * @param view
     * @param args
     */
    default void copyTripBefore(IFormView view, BeforeDoOperationEventArgs args) {
        // Only the copyentryentityrow operation matters. Its optional entryId parameter selects
        // which grid's selection to check, and entryentity is the fallback.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (org.apache.commons.lang.StringUtils.equals(operateKey, "copyentryentityrow")) {
            String entryId = "entryentity";
            CopyEntryRow copyEntryRow = (CopyEntryRow) args.getSource();
            if (copyEntryRow.getParameter().containsKey("entryId")) {
                entryId = copyEntryRow.getParameter().get("entryId").toString();
            }
            EntryGrid grid = view.getControl(entryId);
            int[] rowsIndex = grid.getSelectRows();
            // The page-cache flag is set only when at least one row is selected, so the following
            // add-row event can tell a copy from a plain insert.
            if (rowsIndex.length > 0) {
                view.getPageCache().put("istripentrycopy", "true");
            }
        }
    }

    /**
     * 新增行之后事件
     *
     * @param view
     * @param e
     */
    default void copyTripAfter(IFormView view, AfterAddRowEventArgs e) {
        // Reads and removes the copy flag on every add-row event, for any entry, so the flag never
        // leaks into a later insert. A missing cache value parses to false.
        String entryName = e.getEntryProp().getName();
        IDataModel model = view.getModel();
        Boolean isCopy = Boolean.valueOf(view.getPageCache().get("istripentrycopy"));
        view.getPageCache().remove("istripentrycopy");
        isCopy = (isCopy == null) ? Boolean.FALSE : isCopy;
        if (org.apache.commons.lang.StringUtils.equals(entryName, "entryentity")) {
            // Copied detail rows are assumed to belong to the currently selected trip card.
            int parentIndex = model.getEntryCurrentRowIndex("tripentry");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities.length > 0) {
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    if (isCopy) {//复制行：先清零再回填原币金额，触发金额重新计算
                        BigDecimal amount = BigDecimal.ZERO;
                        try {
                            // A copied row whose amount cannot be read falls back to zero.
                            amount = rowDataEntity.getDataEntity().getBigDecimal("orientryamount");
                        } catch (Exception msg) {
                            amount = BigDecimal.ZERO;
                        }
                        model.setValue("orientryamount", BigDecimal.ZERO, rowIndex, parentIndex);
                        model.setValue("orientryamount", amount, rowIndex, parentIndex);
                    }
                }
            }
        }
    }

    /**
     * 计算报销金额
     *
     * @param view
     */
    default void calcuReimburseAmount(IFormView view, int rowIndex, int tripIndex) {
        // Recomputes a detail's accounting-currency reimbursement and approved amounts from its
        // original amounts and exchange rate. It is a no-op when tripIndex or rowIndex is past the
        // end of its collection.
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();
        if (tripEntrySize > 0) {
            if (tripEntrySize > tripIndex) {
                DynamicObjectCollection tripentrys = dataEntity.getDynamicObjectCollection("tripentry");
                if (tripentrys.size() > tripIndex) {
                    DynamicObjectCollection reimburseDetails = tripentrys.get(tripIndex).getDynamicObjectCollection("entryentity");
                    if (reimburseDetails.size() <= rowIndex) {
                        return;
                    }
                    DynamicObject reimburseDetail = reimburseDetails.get(rowIndex);
                    BigDecimal reimburseAmountOri = reimburseDetail.getBigDecimal("orientryamount");
                    BigDecimal reimburseAppAmountOri = reimburseDetail.getBigDecimal("orientryappamount");
                    BigDecimal exchangeRate = reimburseDetail.getBigDecimal("exchangerate");
                    // A missing quote type defaults to "0". Precision comes from the header
                    // currency field, not the detail's own currency.
                    String detailQuoteType = ObjectUtils.defaultIfNull(reimburseDetail.getString("detailquotetype"), "0");
                    int precision = AmountUtils.getCurrencyPrecision(model, "currency");
                    // Example: original 100, rate 7 and quote type "0", at the header currency's
                    // precision, give the amount AmountUtils derives for that quote type. The
                    // approved amount goes through the same conversion.
                    BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(reimburseAmountOri, exchangeRate, precision, detailQuoteType);
                    BigDecimal currencyAppAmount = AmountUtils.getCurrencyAmount(reimburseAppAmountOri, exchangeRate, precision, detailQuoteType);
                    model.setValue("entryamount", currencyAmount, rowIndex, tripIndex);
                    model.setValue("entryappamount", currencyAppAmount, rowIndex, tripIndex);
                }
            }
        }
    }

    default void calcuTripAmount(final IFormView view, final int rowIndex, final int tripIndex) {

    }

    /**
     * 新增行程的时候，给明细赋初始值
     */
    default void setExpenseEntryDefaultValue(final IDataModel model, final int rowIndex, final int tripIndex) {
        // Initializes a newly added detail row from its parent trip: travelers and their count,
        // the header currency, and the trip's cost company, cost department, occurrence date,
        // expense item and cost center.
        final DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripIndex);
        final int tripday = tripEntry.getInt("tripday");
        final DynamicObjectCollection tripTravlers = tripEntry.getDynamicObjectCollection("travelers");
        final DynamicObjectCollection expenseEntry = tripEntry.getDynamicObjectCollection("entryentity");
        if ((expenseEntry != null) && !expenseEntry.isEmpty() && expenseEntry.size() > rowIndex) {
            //月结明细不同步出行人
            if (!SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(model.getValue("settlementtype", rowIndex, tripIndex))) {
                model.setValue("trip2travelers", tripTravlers, rowIndex, tripIndex);
                model.setValue("trip2travelerscount", tripTravlers == null ? 0 : tripTravlers.size(), rowIndex, tripIndex);
            }
            model.setValue("entrycurrency", model.getValue("currency"), rowIndex, tripIndex);
            // Each pair is (trip field, detail field). The helper reads the first from the trip
            // row and writes it into the second on this detail.
            setExpenseByTrip(model, "entrycostcompany", "travelcostcompany", rowIndex, tripIndex);
            setExpenseByTrip(model, "entrycostdept", "travelcostdept", rowIndex, tripIndex);
            setExpenseByTrip(model, "triphappendate", "travelhappendate", rowIndex, tripIndex);
            setExpenseByTrip(model, "tripexpenseitem", "travelexpenseitem", rowIndex, tripIndex);
            setExpenseByTrip(model, "std_entrycostcenter", "travelcostcenter", rowIndex, tripIndex); // 费用承担中心
        }
        // The detail row also gets a fresh id from the t_er_nreimburseentry sequence, written
        // directly on the data object rather than through the model.
        if ((expenseEntry != null) && expenseEntry.size() > rowIndex) {
            final long[] ids = DBServiceHelper.genLongIds("t_er_nreimburseentry", 1);
            final DynamicObject expenseEntryRow = expenseEntry.get(rowIndex);
            expenseEntryRow.set("id", ids[0]);
        }
    }

    /**
     * 根据出差信息把某个字段值赋给明细字段
     * tripPropertyName: 行程字段名称
     * propertyName: 明细字段名称
     */
    default void setExpenseByTrip(final IDataModel model, final String tripPropertyName, final String propertyName, final int rowIndex, final int tripIndex) {
        // Copies one trip-row field into a detail field: rowIndex -1 fills every detail of the
        // trip, an in-range index fills that row, and any other index does nothing.
        final DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripIndex);
        final DynamicObjectCollection entryEntity = tripEntry.getDynamicObjectCollection("entryentity");
        final int size = entryEntity.size();
        if (rowIndex == -1) {
            for (int i = 0; i < size; i++) {
                model.setValue(propertyName, tripEntry.get(tripPropertyName), i, tripIndex);
            }
        } else if (rowIndex < size) {
            model.setValue(propertyName, tripEntry.get(tripPropertyName), rowIndex, tripIndex);
        }
    }

    /**
     * 设置配额部门
     *
     * @param model
     * @param tripIndex
     * @param rowIndex
     */
    default void setQuotaDeptId(final IDataModel model, final int tripIndex, final int rowIndex) {
        // Derives the quota-control department for one detail from its own cost department and
        // expense item, and stores it on that detail.
        final DynamicObject entryEntity = model.getEntryRowEntity("entryentity", rowIndex, tripIndex);
        final DynamicObject entryCostdept = entryEntity.getDynamicObject("travelcostdept");
        final DynamicObject entryExpenseitem = entryEntity.getDynamicObject("travelexpenseitem");

        final Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(entryExpenseitem, entryCostdept, model);
        model.setValue("travelquotactldept", quotaDeptId, rowIndex, tripIndex);
    }

    //更新每笔行程的费用明细金额合计
    default void updateTripEntryAmount(final IDataModel model, final int tripIndex) {
        // Recomputes a trip row's subtotals from its details. Tax and tax-exclusive totals are
        // written inside an init block.
        final DynamicObject dataEntity = model.getDataEntity(true);
        final DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(tripIndex).getDynamicObjectCollection("entryentity");
        model.beginInit();
        model.setValue("taxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "taxamount"), tripIndex);
        model.setValue("notaxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "notaxamount"), tripIndex);
        // The dirty flag is captured here and restored after the next two writes. The
        // tax-exclusive price and deductible-tax totals therefore never mark the bill as changed
        // by themselves.
        final boolean ischanged = model.getDataChanged();
        model.setValue("tripappnottaxamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "curprice"), tripIndex);
        model.setValue("tripdeductibletax", AmountChangeUtil.sumAmountBy(reimburseDetails, "deductibletax"), tripIndex);
        model.setDataChanged(ischanged);
        model.endInit();
        // The reimbursement and approved totals are written after endInit, so their change
        // handling runs as a normal edit would.
        model.setValue("tripamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "entryamount"), tripIndex);
        model.setValue("tripappamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "entryappamount"), tripIndex);
    }

    /**
     * 计算金额汇总
     */
    default void sumAmountInfo(DynamicObject bill) {
        /** 行程-明细 */
        List<DynamicObject> entrys = bill.getDynamicObjectCollection("tripentry").stream()
            .flatMap(card ->
                card.getDynamicObjectCollection("entryentity").stream())
            .collect(Collectors.toList());
        /** 金额汇总(原币) */
        DynamicObjectCollection sumEntry = bill.getDynamicObjectCollection("summaryamountentry");

        // With no details in any trip the summary entry is emptied and nothing else is computed.
        if (entrys.size() == 0) {
            sumEntry.clear();
            return;
        }

        // Groups details by currency id plus whether they came from source "4": key
        // "<currencyId>_y" for those, "<currencyId>_n" otherwise, and "0_..." when the currency is
        // empty. Example: two CNY details, one from source "4", yield two groups for the same
        // currency.
        Map<String, List<DynamicObject>> map = entrys.stream().collect(Collectors.groupingBy(bo -> {
            Long entryCurrency = ErCommonUtils.getPk(bo.get("entrycurrency"));
            String value = "4".equals(bo.getString("itemfrom")) ? "y" : "n";
            return entryCurrency == null ? "0" + "_" + value : entryCurrency + "_" + value;
        }));
        sumEntry.clear();

        //发票
        DynamicObjectCollection invoiceentry = bill.getDynamicObjectCollection("invoiceentry");
        // Invoices without a currency are left out. The rest are grouped by currency id so their
        // tax and offset totals can be attached to each summary row of that currency.
        Map<Long, List<DynamicObject>> invoiceMap = invoiceentry.stream()
            .filter(m -> m.get("invoicecurrency") != null)
            .collect(Collectors.groupingBy(bo -> ErCommonUtils.getPk(bo.get("invoicecurrency"))));
        // 特殊情况一：有些币种没有发票，那么汇总的金额中发票是重复的，特殊处理
        // 特殊情况二：两个币种，一个没有则另外一个也处理
        Set currencys = new HashSet(4), duplacited = new HashSet(4);
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            DynamicObject e = sumEntry.addNew();
            List<DynamicObject> list = entry.getValue();
            // Recovers the currency id from the text before "_". For example "0_n" gives 0, which
            // matches no invoice group and so gets zero invoice totals.
            Long currency = Long.valueOf(entry.getKey().substring(0, entry.getKey().indexOf("_")));

            // The summary currency is taken from the first detail of the group. For the "0" key
            // that value is null.
            e.set("sumcurrency", entry.getValue().get(0).get("entrycurrency"));

            e.set("sumoritripamount", list.stream().map(m -> m.getBigDecimal("orientryamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumtripamount", list.stream().map(m -> m.getBigDecimal("entryamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumoritripappamount", list.stream().map(m -> m.getBigDecimal("orientryappamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumtripappamount", list.stream().map(m -> m.getBigDecimal("entryappamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumtaxamount", list.stream().map(m -> m.getBigDecimal("taxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumdeductibletax", list.stream().map(m -> m.getBigDecimal("deductibletax"))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumtaxamountinvoice", invoiceMap.get(currency) == null ? BigDecimal.ZERO : invoiceMap.get(currency).stream()
                .map(m -> m.getBigDecimal("taxamount_invoice")).reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumoffsetamount", invoiceMap.get(currency) == null ? BigDecimal.ZERO : invoiceMap.get(currency).stream()
                .map(m -> m.getBigDecimal("offsetamount")).reduce(BigDecimal.ZERO, BigDecimal::add));

            // Groups built from source "4" details are flagged as month-settled summary rows.
            if (entry.getKey().endsWith("y")) e.set("summonthsettle", "1");

            // A currency seen a second time (both a "_y" and a "_n" group) is recorded as
            // duplicated. Map iteration order decides which of the two rows is processed first.
            if (!currencys.add(currency)) duplacited.add(currency);
            // If any summary row built so far has a duplicated currency, the row just added gets
            // zero invoice tax and offset. This stops one currency's invoice totals from being
            // counted in two rows.
            for (DynamicObject d: sumEntry) {
                if (duplacited.contains(ErCommonUtils.getPk(d.get("sumcurrency")))) {
                    e.set("sumtaxamountinvoice", BigDecimal.ZERO);
                    e.set("sumoffsetamount", BigDecimal.ZERO);
                }
            }
        }
    }

    default void sumAmountInfoWhenValChange(IFormView view, String name) {
        // Only edits to detail amounts, tax, deductible tax, detail currency or invoice tax and
        // offset rebuild the summary. Other fields leave it as is.
        if (Arrays.asList("orientryamount", "entryamount", "orientryappamount", "entryappamount", "taxamount",
            "deductibletax", "entrycurrency", "taxamount_invoice", "offsetamount")
            .contains(name)) {
            sumAmountInfo(view);
        }
    }

    default void sumAmountInfo(IFormView view) {
        // Rebuilds the summary on the model's live data entity, then refreshes the
        // summaryamountentry control, because the entity was changed directly rather than through
        // setValue.
        sumAmountInfo(view.getModel().getDataEntity(true));
        view.updateView("summaryamountentry");
    }

    default void setTripTitle(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        CardEntry cardEntry = view.getControl("tripentry");
        // Sets a heading on every trip card, in order.
        for (int i = 0; i < trips.size(); i++) {
            setTripTitle(view, i);
        }
    }

    default void setTripTitle(IFormView view, int i) {
        CardEntry cardEntry = view.getControl("tripentry");
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> mapProperty = new HashMap<>(1);
        // The heading is a localized text with the trip number counted from 1, so card index 0
        // shows 1.
        mapProperty.put("text", String.format(
            ResManager.loadKDString("第%1$s行程：行程&费用信息", "", "fi-er-business"), (i + 1)));
        map.put("tripcardpanelap", mapProperty);
        // Custom properties are keyed by the card entry's key and the row index, targeting the
        // tripcardpanelap panel inside that card.
        cardEntry.setCustomProperties(cardEntry.getKey(), i, map);
    }

    default void setFlexAbstract(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            setFlexAbstract(view, i);
        }
    }

    default void setFlexAbstract(IFormView view, int tripIndex) {
        DynamicObjectCollection trips = view.getModel().getEntryEntity("tripentry");
        // Does nothing when there are no trips or the index is negative. An index past the end is
        // not checked here.
        if (CollectionUtils.isEmpty(trips) || tripIndex < 0) return;
        CardEntry cardEntry = view.getControl("tripentry");
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> mapProperty = new HashMap<>(1);
        mapProperty.put("text", String.format(
            ResManager.loadKDString("第%1$s行程：行程&费用信息", "", "fi-er-business"), (tripIndex + 1)));
        // Adds a one-line trip summary (dates, day count, route, subtotal) under the same numbered
        // heading that setTripTitle produces.
        mapProperty.put("flexabstract", buildTripInfo(cardEntry.getView(), tripIndex));
        map.put("tripcardpanelap", mapProperty);
        cardEntry.setCustomProperties(cardEntry.getKey(), tripIndex, map);
    }

    default String buildTripInfo(IFormView view, int tripIndex) {
        IDataModel model = view.getModel();
        StringBuilder sb = new StringBuilder();
        // Builds "start~end". If both dates format to empty only the "~" remains, and the length
        // check below drops the part.
        String dateStr = ErCommonUtils.formatDate((Date) model.getValue("startdate", tripIndex))
            + "~" + ErCommonUtils.formatDate((Date) model.getValue("enddate", tripIndex));
        if (dateStr.length() > 1) {
            sb.append(dateStr).append(",");
        }
        // The day count is always appended, even when the date part was dropped.
        Long dayCount = CommonServiceHelper.calcDays(
            (Date) model.getValue("startdate", tripIndex),
            (Date) model.getValue("enddate", tripIndex));
        String dayCountStr = ResManager.loadKDString("合计%1$s天", "INewTripReimburseBillService_1", "fi-er-business");
        sb.append(String.format(dayCountStr, dayCount)).append(",");
        // The route is "from-to" using the city names. When both cities are missing only "-" is
        // left, and it is skipped like the date part.
        String cityStr = formatCity((DynamicObject) model.getValue("from", tripIndex))
            + "-"
            + formatCity((DynamicObject) model.getValue("to", tripIndex));
        if (cityStr.length() > 1) {
            sb.append(cityStr).append(",");
        }
        String tripAmount = ResManager.loadKDString("行程报销金额小计：", "INewTripReimburseBillService_0", "fi-er-business");
        // Ends with the localized subtotal label followed by the trip's tripamount, formatted by
        // its currency.
        sb.append(tripAmount).append(getAmountFormatStrByCurrency(model, "tripamount", tripIndex));
        return sb.toString();
    }

    default String formatCity(DynamicObject city) {
        // A missing city contributes an empty string, so the route can still be built from the
        // other end.
        if (city == null) {
            return "";
        }
        return city.getString("name");
    }

    default void handleExpenseFieldDefaultValue(IDataModel model) {
        // Fills missing defaults top-down without marking the bill edited: the dirty flag captured
        // here is restored after all writes. Header cost company, cost department and expense item
        // fill empty trip fields. Each trip's values then fill its empty detail fields.
        final boolean ischanged = model.getDataChanged();
        final DynamicObject bill = model.getDataEntity(true);
        final DynamicObject costcompany = bill.getDynamicObject("costcompany");
        final DynamicObject costdept = bill.getDynamicObject("costdept");
        final DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");
        final DynamicObject company = bill.getDynamicObject("company");
        // A bill without a company uses id 0 to look up the cost-organization use mode.
        final String costMode = ErCommonUtils.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long) company.getPkValue());

        final DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");
        if (tripEntrys != null && tripEntrys.size() > 0) {
            for (int i = 0; i < tripEntrys.size(); ++i) {
                final DynamicObject tripEntry = tripEntrys.get(i);
                final DynamicObject tripEntryCostcompany = tripEntry.getDynamicObject("entrycostcompany");
                // Each trip-level default is applied only when the trip's own value is empty, so
                // user choices are kept.
                if (tripEntryCostcompany == null) {
                    model.setValue("entrycostcompany", costcompany, i);
                }
                final DynamicObject tripEntryCostdept = tripEntry.getDynamicObject("entrycostdept");
                if (tripEntryCostdept == null) {
                    model.setValue("entrycostdept", costdept, i);
                }
                final DynamicObject tripEntryExpenseitem = tripEntry.getDynamicObject("tripexpenseitem");
                if (tripEntryExpenseitem == null) {
                    model.setValue("tripexpenseitem", headexpenseitem, i);
                }
                final DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
                {
                    Boolean isSettlementtype = false;
                    if (entryEntrys != null && entryEntrys.size() > 0) {
                        for (int j = 0; j < entryEntrys.size(); ++j) {
                            final DynamicObject entry = entryEntrys.get(j);
                            model.beginInit();
                            // Detail fields are read back from the trip row after the trip
                            // defaults above. A detail thus inherits the header value when the
                            // trip had none.
                            final DynamicObject entryCostcompany = entry.getDynamicObject("travelcostcompany");
                            if (entryCostcompany == null) {
                                model.setValue("travelcostcompany", tripEntry.getDynamicObject("entrycostcompany"), j, i);
                            }
                            final DynamicObject entryCostdept = entry.getDynamicObject("travelcostdept");
                            if (entryCostdept == null) {
                                model.setValue("travelcostdept", tripEntry.getDynamicObject("entrycostdept"), j, i);
                            }
                            // Cost-center initialization is skipped when the cost-organization
                            // mode is "0".
                            if (!"0".equals(costMode)) {
                                ErCostCenterUtil.initEntryCostCenter(model, "entryentity", j, i);
                            }
                            final DynamicObject entryExpenseitem = entry.getDynamicObject("travelexpenseitem");
                            // When the expense item is filled in by default, the quota-control
                            // department is recomputed from the new item and the detail's cost
                            // department.
                            if (entryExpenseitem == null) {
                                model.setValue("travelexpenseitem", tripEntry.getDynamicObject("tripexpenseitem"), j, i);
                                final Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) model.getValue("travelexpenseitem", j, i),
                                        (DynamicObject) model.getValue("travelcostdept", j, i), model);
                                model.setValue("travelquotactldept", quotaCtrlDeptId, j, i);
                            }
                            final Date entryHappendate = entry.getDate("travelhappendate");
                            if (entryHappendate == null) {
                                model.setValue("travelhappendate", tripEntry.getDate("triphappendate"), j, i);
                            }
                            model.endInit();
                            //是否有月结明细
                            String settlementtype = entry.getString("settlementtype");
                            // Any detail with settlement type "2" marks the trip as having
                            // monthly-settled details. A trip with no details gets false.
                            if ("2".equals(settlementtype)) {
                                isSettlementtype = true;
                            }
                            //初始化每行的币种
                            DynamicObject entryCurrency = entry.getDynamicObject("entrycurrency");
                            // The detail currency is set outside the init block, so its normal
                            // change handling still runs.
                            if (entryCurrency == null) {
                                model.setValue("entrycurrency", model.getValue("currency"), j, i);
                            }
                        }
                    }
                    model.setValue("isexistmonthly", isSettlementtype, i);
                }
            }
        }
        model.setDataChanged(ischanged);
        // Only for bills created by push-down: the first trip's approved amount is set one higher
        // inside init, then restored outside init. Example: 500 is set to 501 silently, then back
        // to 500 as a real change, which refreshes header data.
        if (model.getDataEntity().getDataEntityState().isPushChanged()) {
            if (tripEntrys != null && tripEntrys.size() > 0) {
                // 下推生成时重新触发首行审批金额的变化，以更新表头数据
                DynamicObject row = tripEntrys.get(0);
                final BigDecimal approveCurrAmountOld = row.getBigDecimal("tripappamount");
                model.beginInit();
                model.setValue("tripappamount", approveCurrAmountOld.add(BigDecimal.ONE), 0);
                model.endInit();
                model.setValue("tripappamount", approveCurrAmountOld, 0);
            }
            // Push-generated international-travel bills are also marked as foreign-currency bills.
            setIscurrency(model);
        }
    }

    default void setTripDateRangeMax(final IFormView view) {
        final IDataModel model = view.getModel();
        final DateRangeEdit tripDate = view.getControl("daterange");
        final LocalDate now = LocalDate.now();
        final Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Company parameter "0" caps the selectable trip date at today. Any other value leaves the
        // maximum untouched.
        if (StringUtils.equals("0", SystemParamterUtil.getTripReimDateSelectRange(companyId))) {
            tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        }

    }

    default void setTripDateRangeMin(final IFormView view, final int tripIndex) {
        final IDataModel model = view.getModel();
        final DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // Invalid indexes and forms without the isopentripstd property leave the date range
        // unchanged.
        if (tripEntry.size() == 0 || tripIndex >= tripEntry.size() || tripIndex < 0) return;
        final DateRangeEdit tripDate = view.getControl("daterange");
        if (model.getProperty("isopentripstd")==null ) return;
        final Object company = model.getValue("company");
        // Chaining applies only when traveler mode is off, company date control is on, trip
        // standards are enabled and there are at least two trips.
        if (!(Boolean) model.getValue("istravelers") && SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(company))
                && (Boolean) model.getValue("isopentripstd") && model.getEntryRowCount("tripentry") >= 2) {
            // The first trip gets a fixed early minimum. Each later trip cannot start before the
            // previous trip's end date.
            if (tripIndex == 0) {
                tripDate.setMinDate(DateUtils.dateFomat("2000-01-01", "yyyy-MM-dd"));
                return;
            } else {
                final DynamicObject preRow = tripEntry.get(tripIndex - 1);
                final Date minDate = preRow.getDate("enddate");
                tripDate.setMinDate(minDate);
                return;
            }
        }
    }

    default void createTripEntry(final IFormView view) {
        final IDataModel model = view.getModel();
        // Guarantees at least one trip card. An existing row is never duplicated.
        if (model.getEntryRowCount("tripentry") == 0) {
            model.createNewEntryRow("tripentry");
        }
    }

    default void setExpenseItemRange(final IFormView view) {
        final IDataModel model = view.getModel();
        final BasedataEdit expenseitem = view.getControl("expenseitem");
        if (null != expenseitem) {
            // The filter is applied when the F7 list opens, so it follows the business item
            // selected at that moment. Without a business item or its trip expense list, the full
            // list is shown.
            expenseitem.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                final DynamicObject bizItem = (DynamicObject) model.getValue("bizitem");
                if (bizItem != null && CollectionUtils.isNotEmpty(bizItem.getDynamicObjectCollection("tripexpenseitementity"))) {
                    final DynamicObjectCollection expenses = bizItem.getDynamicObjectCollection("tripexpenseitementity");
                    final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Restricts selectable expense items to the ids in the business item's trip
                    // expense list, skipping entries without an item.
                    showParameter.getListFilterParameter().setFilter(new QFilter("id",
                        "in",
                        expenses.stream().filter(m -> m.get("tripexpenseitem") != null)
                            .map(m -> ErCommonUtils.getPk(m.get("tripexpenseitem"))).toArray()));
                }
            });
        }
    }

    default void setIscurrency(final IDataModel model) {
        final DynamicObject bizitem = (DynamicObject) model.getValue("bizitem");
        // Only the InternationalTravel business item sets iscurrency to true. The flag is never
        // cleared here.
        if (bizitem != null && "InternationalTravel".equals(bizitem.getString("number"))) {
            model.setValue("iscurrency", true);
        }
    }

    default void setTripTypeRange(final IFormView view) {
        final IDataModel model = view.getModel();
        final BasedataEdit triptype = view.getControl("triptype");
        if (triptype != null) {
            triptype.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                final DynamicObject bizItem = (DynamicObject) model.getValue("bizitem");
                // InternationalTravel limits trip types to international ones and DomesticTravel
                // to domestic ones. Any other business item leaves the list unfiltered.
                if (bizItem != null && "InternationalTravel".equals(bizItem.getString("number"))) {
                    final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(new QFilter("isinternational", "=", true));
                } else if (bizItem != null && "DomesticTravel".equals(bizItem.getString("number"))) {
                    final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(new QFilter("isinternational", "=", false));
                }
            });
        }
    }

    default void updateDetailPropertyByTripEntry(final IDataModel model, final String propName, final Object newValue, final int tripEntryIndex) {
        final DynamicObject dataEntity = model.getDataEntity(true);
        final DynamicObjectCollection tripColl = dataEntity.getDynamicObjectCollection("tripentry");
        // Pushes one value into every detail of the given trip. An index past the end does
        // nothing.
        if (tripColl.size() > tripEntryIndex) {
            final DynamicObjectCollection detailColl = tripColl.get(tripEntryIndex).getDynamicObjectCollection("entryentity");
            for (int detailIndex = 0; detailIndex < detailColl.size(); detailIndex++) {
                // Traveler and trip date fields are not pushed into monthly-settled details,
                // matching setExpenseEntryDefaultValue.
                if ((Arrays.asList("trip2travelers", "trip2startdate", "trip2enddate", "trip2travelerscount").contains(propName)) && (SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(detailColl.get(detailIndex).get("settlementtype")))) {
                    continue;
                }
                model.setValue(propName, newValue, detailIndex, tripEntryIndex);
            }
        }
    }

    default void setDeleteentryOperationVisible(IFormView view) {
        IDataModel model = view.getModel();
        String billStatus = (String) model.getValue("billStatus");
        // For any bill status other than A or D, the delete-row and insert-row operations are
        // removed from the entryentity control's metadata, so details cannot be added or removed
        // there.
        if (!ErBillStatusEnum.A.toString().equals(billStatus) && !ErBillStatusEnum.D.toString().equals(billStatus)) {
            Map<String, Object> ctrl = new HashMap(4);
            ctrl.put("deleteentryOperation", null);
            ctrl.put("insertentryOperation", null);
            view.updateControlMetadata("entryentity", ctrl);
        }
    }
}
