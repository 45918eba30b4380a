/*
 * Keeps a bill's trip rows (tripentry) and their nested expense-detail rows (entryentity)
 * consistent as fields are edited, deleted or first bound. The propertyChanged handler checks the
 * changed field name against a series of independent if-blocks. Each block reads values through
 * the model and passes the recalculation to the AmountChangeUtil, InvoiceUtils, OffsetUtils and
 * related helpers, addressing a detail row by (rowIndex, parentIndex). The delete hooks refresh
 * totals, loan offsetting and the set of locked invoice currencies. afterBindData sets a derived
 * display flag without marking the bill changed. When the "reimIsPushVar" ThreadCache entry
 * exists, a per-thread counter tracks how often propertyChanged runs.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 出差报销单单据插件--行程信息分录插件
 */
public class ErTripReimburseBillTripEntryFormPlugin extends AbstractFormPlugin {

    /**
     * Used only to log the propertyChanged call counter.
     */
    private static final Log log = LogFactory.getLog(ErTripReimburseBillTripEntryFormPlugin.class);

    /**
     * 月结类型
     */
    public static final String MONTHLY_TYPE = "2";

    /**
     * Reacts to one edited field. Only the first ChangeData is read, so rowIndex is the detail row
     * (or trip row for trip fields) and parentIndex is the owning trip row. Several blocks can end
     * with return, which skips the later blocks and the counter log at the end.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        propertyChangedCountIncrease();
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeValue = changeSet[0];
        Object propValue = changeValue.getNewValue();
        int rowIndex = changeValue.getRowIndex();
        int parentIndex = changeValue.getParentRowIndex();


        // Detail-row currency, rate and date block. The currency and dates look up a new rate. All
        // four fields then refresh the display amount, the converted amounts and the approval info
        // for this one detail row.
        if (StringUtils.equalsIgnoreCase(propertyName, "entrycurrency") || StringUtils.equalsIgnoreCase(propertyName, "exchangerate")
                || StringUtils.equalsIgnoreCase(propertyName, "trip2startdate") || StringUtils.equalsIgnoreCase(propertyName, "trip2enddate")) {
            if (StringUtils.equalsIgnoreCase(propertyName, "entrycurrency")
                    || StringUtils.equalsIgnoreCase(propertyName, "trip2startdate")
                    || StringUtils.equalsIgnoreCase(propertyName, "trip2enddate")) {
                // A cleared detail currency is not allowed; the old value is written back and used
                // for the lookup, so the row keeps a currency.
                if (propValue == null && StringUtils.equalsIgnoreCase(propertyName, "entrycurrency")) {
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    model.setValue("entrycurrency", propValue, changeValue.getRowIndex(), changeValue.getParentRowIndex());
                }
                // The detail row is fetched through its trip row, so parentIndex must be a valid
                // trip row here.
                DynamicObject cuentry = model.getEntryEntity("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity").get(rowIndex);
                Map<String, Object> exchangeMap = null;
                if (StringUtils.equalsIgnoreCase(propertyName, "entrycurrency")) {

                    // Every detail-row lookup in this block passes 2 as the last argument; the
                    // trip-row block passes 1 instead.
                    exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(propValue), model, cuentry, 2);
                } else {
                    DynamicObject entryCurrency = (DynamicObject) model.getValue("entrycurrency", changeValue.getRowIndex(), changeValue.getParentRowIndex());
                    if (entryCurrency == null) {
                        return;
                    }

                    DynamicObject company = (DynamicObject) model.getValue("company");
                    // A date change only re-fetches the rate when the company's rate-date setting
                    // matches that date: 2 for the start date, 3 for the end date. With any other
                    // setting the handler returns at once and no amount is recalculated.
                    int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(ErCommonUtils.getPk(company));
                    if (StringUtils.equalsIgnoreCase(propertyName, "trip2startdate")) {
                        if (exchangeRateFrom != 2) {
                            return;
                        }
                        exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(entryCurrency), model, cuentry, 2);
                    } else if (StringUtils.equalsIgnoreCase(propertyName, "trip2enddate")) {
                        if (exchangeRateFrom != 3) {
                            return;
                        }
                        exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(entryCurrency), model, cuentry, 2);
                    } else {
                        return;
                    }
                }

                // Missing map entries fall back to quote type "0" and rate 1. With rate 1, for
                // example, a 100.00 original amount stays 100.00 after conversion.
                String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0"); // 标价方式
                // 汇率默认给一
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE); // 汇率
                // The quote-type field is written only when the model defines it.
                if (model.getProperty("detailquotetype") != null) {
                    model.setValue("detailquotetype", quoteType, changeValue.getRowIndex(), changeValue.getParentRowIndex());
                }

                model.setValue("exchangerate", exchangeRate, changeValue.getRowIndex(), changeValue.getParentRowIndex());
            }
            // Runs for all four fields, including a manual exchangerate edit, which skips the
            // lookup above.
            getPropEntryCurrencyExchangeRate(this.getView(), model, changeValue);
            //重新计算申请本位币
            Integer entryRowIndex = changeSet[0].getRowIndex();
            AmountChangeUtil.recalcReimburseAmountField(this.getView(), model, changeSet[0].getParentRowIndex(), Lists.newArrayList(entryRowIndex), false);
            AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), changeSet[0].getParentRowIndex(), entryRowIndex, false);
            // After a manual rate change, curprice is rebuilt from price using the new rate, the
            // bill currency's precision and the row's quote type.
            if (StringUtils.equalsIgnoreCase(propertyName, "exchangerate") && propValue != null) {
                BigDecimal price = (BigDecimal) model.getValue("price", changeValue.getRowIndex(), changeValue.getParentRowIndex());
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                String detailquotetype = (String) model.getValue("detailquotetype", changeValue.getRowIndex(), changeValue.getParentRowIndex());// 账单明细中的标价方式,可能是已选择,可能是未选择
                model.setValue("curprice", AmountUtils.getCurrencyAmount(price, (BigDecimal) propValue, AmountUtils.getCurrencyPrecision(currency.getPkValue()), detailquotetype), changeValue.getRowIndex(), changeValue.getParentRowIndex());
            }
        }

        // Trip-row counterpart of the detail block: same restore, date-setting and default rules,
        // but on the trip fields tripcurrency, tripexchangerate and tripquotetype, addressed by
        // the trip row index alone.
        if (StringUtils.equalsIgnoreCase(propertyName, "tripcurrency") || StringUtils.equalsIgnoreCase(propertyName, "tripexchangerate")
                || StringUtils.equalsIgnoreCase(propertyName, "startdate") || StringUtils.equalsIgnoreCase(propertyName, "enddate")) {
            if (StringUtils.equalsIgnoreCase(propertyName, "tripcurrency")
                    || StringUtils.equalsIgnoreCase(propertyName, "startdate")
                    || StringUtils.equalsIgnoreCase(propertyName, "enddate")) {
                if (propValue == null && StringUtils.equalsIgnoreCase(propertyName, "tripcurrency")) {
                    propValue = propValue == null ? changeValue.getOldValue() : propValue;
                    model.setValue("tripcurrency", propValue, changeValue.getRowIndex());
                }
                // Here rowIndex is the trip row, since these fields live on tripentry.
                DynamicObject cuentry = model.getEntryEntity("tripentry").get(changeValue.getRowIndex());
                Map<String, Object> currentEntryExchangeRate = null;
                if (StringUtils.equalsIgnoreCase(propertyName, "tripcurrency")) {
                    currentEntryExchangeRate = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(propValue), model, cuentry, 1);
                } else {
                    DynamicObject tripCurrency = (DynamicObject) model.getValue("tripcurrency", changeValue.getRowIndex());
                    if (tripCurrency == null) {
                        return;
                    }

                    DynamicObject company = (DynamicObject) model.getValue("company");
                    int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(ErCommonUtils.getPk(company));
                    if (StringUtils.equalsIgnoreCase(propertyName, "startdate")) {
                        if (exchangeRateFrom != 2) {
                            return;
                        }
                        currentEntryExchangeRate = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(tripCurrency), model, cuentry, 1);
                    } else if (StringUtils.equalsIgnoreCase(propertyName, "enddate")) {
                        if (exchangeRateFrom != 3) {
                            return;
                        }
                        currentEntryExchangeRate = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(tripCurrency), model, cuentry, 1);
                    } else {
                        return;
                    }
                }

                String tripQuoteType = (String) ObjectUtils.defaultIfNull(currentEntryExchangeRate.get("quoteType"), "0"); // 标价方式
                // 汇率默认给一
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) currentEntryExchangeRate.get("exchangeRate"), BigDecimal.ONE); // 汇率
                if (model.getProperty("tripquotetype") != null) {
                    model.setValue("tripquotetype", tripQuoteType, changeValue.getRowIndex());
                }
                model.setValue("tripexchangerate", exchangeRate, changeValue.getRowIndex());
            }
            getPropEntryCurrencyExchangeRate(this.getView(), model, changeValue);
            /**
             * 根据汇率或币别变化,刷新当前行程下所有费用明细的金额
             */
            DynamicObjectCollection entryItemEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(changeSet[0].getRowIndex())
                    .getDynamicObjectCollection("entryentity");
            // Unlike the detail block, a trip-level change recalculates every detail row under
            // that trip. For 3 rows the index list is [0, 1, 2]. A trip without detail rows is
            // skipped.
            if (!(entryItemEntrys == null || entryItemEntrys.isEmpty())) {
                // Builds the consecutive indices 0 to size-1 for the recalculation call.
                List<Integer> entryItemRows = Stream.iterate(0, i -> i + 1).limit(entryItemEntrys.size()).collect(Collectors.toList());
                AmountChangeUtil.recalcReimburseAmountField(this.getView(), this.getModel(), changeSet[0].getRowIndex(), entryItemRows, true);
            }
        }
        // A new original amount is converted into entryamount with the row's rate and quote type.
        // Tax is updated, passing whether the tax rate is non-zero. The same value is copied to
        // the original applied amount, and the trip and header totals are re-summed.
        if (StringUtils.equalsIgnoreCase(propertyName, "orientryamount")) {
            AmountUtils.refreshCurrAmount(this.getModel(), (BigDecimal) changeValue.getNewValue(), "entryamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);
            BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentIndex);
            AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
            //原币申请金额
            model.setValue("orientryappamount", changeValue.getNewValue(), rowIndex, parentIndex);
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
        }
        // Either converted amount changing refreshes the trip-entry title amount label.
        if (Arrays.asList("entryamount", "entryappamount").contains(propertyName)) {
            AmountChangeUtil.updateTripEntryTitleAmountLabel(this.getView(), this.getModel());
        }
        if ("curprice".equals(propertyName)) { //体现金额收含税标准也要变化
            // Recomputes the trip's tax-exclusive applied amount for the parent trip row.
            CalculateTripSumUtil.calculateAppnotaxamount(this.getView(), changeSet[0].getParentRowIndex());
        }

        // A tax-rate or airport-fee change always calls the tax update with true, then re-sums the
        // trip and header totals.
        if (StringUtils.equalsIgnoreCase(propertyName, "taxrate") || StringUtils.equalsIgnoreCase(propertyName, "airportconstructionfee")) {

            AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, true);
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);

        }
        // Applied original amount block. If it exceeds the row's original amount, nothing is
        // recalculated. For example, 120 applied against 100 returns here, while 80 against 100
        // continues.
        if (StringUtils.equalsIgnoreCase(propertyName, "orientryappamount")) {
            BigDecimal reimburseAppAmountOri = (BigDecimal) changeValue.getNewValue();
            BigDecimal oriEntryAmount = (BigDecimal) this.getModel().getValue("orientryamount", rowIndex, parentIndex);
            if (reimburseAppAmountOri.compareTo(oriEntryAmount) > 0) {
                return;
            }
            BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentIndex);
            // The converted applied amount is refreshed first, so the approval info, deductible
            // tax, price and totals below all work from it.
            AmountUtils.refreshCurrAmount(this.getModel(), (BigDecimal) changeValue.getNewValue(), "entryappamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);
            AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), parentIndex, rowIndex, BigDecimal.ZERO.compareTo(taxRate) != 0);
            OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate) != 0, propertyName);
            AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount", changeSet[0].getRowIndex(),
                    changeSet[0].getParentRowIndex(), "entrycurrency", ChangeField.ORIENTRYAPP_AMOUNT);
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
        }
        // A hand-edited tax amount runs the tax update with false, copies the tax into the
        // approved tax, then refreshes deductible tax, in/out amount and totals in that order.
        if (StringUtils.equalsIgnoreCase(propertyName, "taxamount")) {
            AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, false);
            //默认核定税额取税额
            setDefaultApproveTax(rowIndex, parentIndex);
            OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentIndex, false, propertyName);
            AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.TAX_AMOUNT);
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), parentIndex);
        }
        // Expense-item change. It returns early for monthly-settled rows (settlement type "2", the
        // same value as MONTHLY_TYPE), leaving the rest of the handler unrun.
        if (StringUtils.equalsIgnoreCase(propertyName, "expenseitem")) {
            Object settlementType = getModel().getValue("settlementtype", rowIndex, parentIndex);
            if ("2".equals(settlementType)) {
                // 月结的费用明细不随费用项目变化更新
                return;
            }
            DynamicObject tripItemDO = (DynamicObject) propValue;
            // Clearing an item that had a value writes the old item back; tripItemDO stays null,
            // so neither branch below runs for that change.
            if (tripItemDO == null && changeSet[0].getOldValue() != null) {
                model.setValue("expenseitem", changeValue.getOldValue(), rowIndex, parentIndex);
            }
            if (tripItemDO != null) {
                // A chosen item pushes its tax rate and offset flag onto the row.
                InvoiceUtils.updateTaxWhenItemChange(getView(), getModel(), tripItemDO.getBigDecimal("taxrate"), rowIndex, parentIndex);
                InvoiceUtils.updateOffsetWhenItemChange(getView(), getModel(), tripItemDO.getBoolean("isoffset"), rowIndex, parentIndex);
                String attribute = tripItemDO.getString("attribute");

                // Any item whose attribute is not "2" has its airport construction fee reset to
                // zero.
                if (!StringUtils.equals(attribute, "2")) {
                    model.setValue("airportconstructionfee", BigDecimal.ZERO, rowIndex, parentIndex);
                }
                // Over-check is the inverse of the item's no-invoice flag. It is applied only when
                // the model has the field and the item carries that property.
                if (getModel().getProperty("isovercheck") != null && tripItemDO.containsProperty("noinvoice")) {
                    boolean isNoInvoice = tripItemDO.getBoolean("noinvoice");
                    getModel().setValue("isovercheck", !isNoInvoice, rowIndex, parentIndex);
                }
            } else if (changeSet[0].getOldValue() == null) {
                // propValue is still null here and no old item was restored, so the row is
                // over-checked by default.
                getModel().setValue("isovercheck", Boolean.TRUE, rowIndex, parentIndex);
            }
        }

        // A deductible-tax change re-sums the trip's deductible total, then refreshes price,
        // in/out amount and the invoice offset amounts for the row.
        if (StringUtils.equalsIgnoreCase(propertyName, "deductibletax")) {
            ReimburseUtils.sumTripDeduxibleAmount(this.getModel(), parentIndex);
            AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount", rowIndex,
                    parentIndex, "entrycurrency", ChangeField.DEDUCTIBLE_TAX);
            AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.DEDUCTIBLE_TAX);

            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);

        }
        if (StringUtils.equals("price", propertyName)) {
            // Derives the row's curprice from the new price and the detail currency.
            AmountChangeUtil.setCurPrice(model, this.getView(), (BigDecimal) propValue, rowIndex, parentIndex, "entrycurrency");
        }
        if (StringUtils.equals("approvetax", propertyName)) {
            // An approved-tax change updates price and in/out amount, the same pair that
            // deductible tax updates.
            AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount",
                    rowIndex, parentIndex, "entrycurrency", ChangeField.APPROVE_TAX);
            AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.APPROVE_TAX);
        }
        if (StringUtils.equals("offset", propertyName)) {
            // Toggling offset recomputes deductible tax (passing whether the tax rate is non-zero)
            // before refreshing the invoice offset amounts.
            BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentIndex);
            OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate) != 0, propertyName);
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
        }
        if (StringUtils.equals("iteminoutamount", propertyName)) {
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
        }
        // Picking an invoice currency locks the view to that single currency id; clearing it does
        // nothing here.
        if (StringUtils.equals("invoicecurrency", propertyName) && propValue != null) {
            long pkValue = (long) ((DynamicObject) propValue).getPkValue();
            InvoiceUtils.lockCurrency(this.getView(), Collections.singleton(pkValue));

        }
        // Logs the running count only when the thread-cache entry exists.
        propertyChangedCountPrint();
    }

    /**
     * Counts calls to propertyChanged for the current thread. This only happens when the
     * "reimIsPushVar" map has been placed in ThreadCache; the map must then hold a
     * "reimPropertyChangedInvokeCount" entry.
     */
    private void propertyChangedCountIncrease() {
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map<String, AtomicInteger>) ThreadCache.get("reimIsPushVar");
            AtomicInteger propertyChangedCountAtomic = controlMap.get("reimPropertyChangedInvokeCount");
            propertyChangedCountAtomic.incrementAndGet();
        }
    }

    /**
     * Logs the counter that propertyChangedCountIncrease maintains, under the same ThreadCache
     * condition.
     */
    private void propertyChangedCountPrint() {
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map<String, AtomicInteger>) ThreadCache.get("reimIsPushVar");
            AtomicInteger propertyChangedCountAtomic = controlMap.get("reimPropertyChangedInvokeCount");
            log.info(" propertyTimes " + propertyChangedCountAtomic);
        }
    }

    /**
     * 重算行程分录或费用明细上的显示币别金额
     *
     * @param model the model
     */
    private void getPropEntryCurrencyExchangeRate(IFormView view, IDataModel model, ChangeData changeValue) {
        // Works out which trip row the change belongs to, then refreshes its display-currency
        // amounts at one of two levels.
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (changeValue == null || tripEntrys == null) {
            return;
        }
        Map<String, Object> changeValueEntryIndexMap = getChangeValueEntryIndex(changeValue);
        // getChangeValueEntryIndex always puts a trip index in the map, so this branch runs
        // whenever the trip collection and changeValue are present.
        if (changeValueEntryIndexMap.get("tripcurrentRowIndex") != null) {
            int tripcurrentRowIndex = (Integer) changeValueEntryIndexMap.get("tripcurrentRowIndex");
            boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(this.getModel().getValue("company")));
            // The company setting, outside the new trip-reimbursement mode, selects trip-level
            // display amounts; otherwise the detail level is refreshed.
            if (isCurrencyShowinTripentry && !DailyBillServiceHelper.isNewTripReim(model)) {
                DynamicObject curTripentry = tripEntrys.get(tripcurrentRowIndex);
                AmountChangeUtil.refreshCurrencyShowInTripEntryAmount(view, model, curTripentry);
            } else {
                DynamicObject curTripEntry = tripEntrys.get(tripcurrentRowIndex);
                DynamicObjectCollection curEntrys = curTripEntry.getDynamicObjectCollection("entryentity");
                if (curEntrys == null || curEntrys.isEmpty()) {
                    return;
                }
                // A detail-row change refreshes just that row. A change that came from a trip row
                // passes null as the detail row.
                if (changeValueEntryIndexMap.get("curEntryIndex") != null) {
                    int curEntryIndex = (int) changeValueEntryIndexMap.get("curEntryIndex");
                    DynamicObject curEntry = curEntrys.get(curEntryIndex);
                    AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripEntry, curEntry);
                } else {
                    AmountChangeUtil.refreshCurrencyShowInExpenseEntryAmount(view, model, curTripEntry, null);
                }
            }
        }
    }

    /**
     * 获取changevalue所在的行程分录行号,以及费用明细行号
     *
     * @param changeValue 变更值
     * @return 行索引
     */
    private Map<String, Object> getChangeValueEntryIndex(ChangeData changeValue) {
        // Maps the changed row to indices by the name of the entity type that holds it. A change
        // on "tripentry" gives its own row as the trip index. A change on "entryentity" gives both
        // the detail row and its parent trip row. Any other entity gives trip index 0 and no
        // detail index.
        Map<String, Object> changeValueEntryIndexMap = new HashMap<>();
        int tripcurrentRowIndex = 0;
        String entryName = changeValue.getDataEntity().getDataEntityType().getName();


        if (StringUtils.equalsIgnoreCase(entryName, "tripentry")) {
            tripcurrentRowIndex = changeValue.getRowIndex();
        } else if (StringUtils.equalsIgnoreCase(entryName, "entryentity")) {
            int curEntryIndex = changeValue.getRowIndex();
            // 父行号为-1时取第一行
            tripcurrentRowIndex = changeValue.getParentRowIndex() == -1 ? 0 : changeValue.getParentRowIndex();
            changeValueEntryIndexMap.put("curEntryIndex", curEntryIndex);
        }
        changeValueEntryIndexMap.put("tripcurrentRowIndex", tripcurrentRowIndex);
        return changeValueEntryIndexMap;
    }

    /**
     * 默认核定信息
     */
    private void setDefaultApproveTax(int rowIndex, int parentIndex) {
        // The approved tax is defaulted to the tax amount only on models that define approvetax.
        if (this.getModel().getProperty("approvetax") != null) {
            BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentIndex);
            this.getModel().setValue("approvetax", taxAmount, rowIndex, parentIndex);
        }
    }

    /**
     * 删除费用明细行，重算账单分录价税合计、头上的账单分录价税合计
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Dispatches on which entry lost rows.
        String entityName = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(entityName, "entryentity")) {
            // Re-sums using the currently selected trip row, which is assumed to be the one whose
            // detail row was removed. Loan offsetting is then re-spread by the bill's loan check
            // type.
            AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), this.getModel().getEntryCurrentRowIndex("tripentry"));
            // 需要更新关联的冲借款分摊
            String loanType = (String) this.getModel().getValue("loanchecktype");
            AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), loanType);
        } else if (StringUtils.equalsIgnoreCase(entityName, "tripentry")) {
            // After a trip row is removed, the header totals are rebuilt, then the loan offset is
            // spread again over the trips that remain.
            AmountChangeUtil.updateTitleAmountTotal(this.getModel());
            //行程删除后，根据冲借款金额按照现有行程进行重新分摊一次
            String loanType = (String) this.getModel().getValue("loanchecktype");
            AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), loanType);
        } else if (StringUtils.equalsIgnoreCase(entityName, "invoiceentry")) {
            // 删除票据信息时，统计出所有现有票据币别，重新锁定币别
            int rowCount = this.getModel().getEntryRowCount("invoiceentry");
            // With no invoice rows left, the lock is reset with an empty set.
            if (rowCount == 0) {
                InvoiceUtils.lockCurrency(getView(), Collections.emptySet());
            } else {
                // Otherwise, the currency ids of the remaining invoices are collected into a set,
                // so duplicates collapse. A row without a currency contributes 0L. For example,
                // two rows in one currency plus an empty row give {thatId, 0}.
                Set<Long> invoiceCurrencySet = this.getModel().getEntryEntity("invoiceentry").stream().map(invoiceEntry -> {
                    DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
                    if (invoiceCurrency == null) {
                        return 0L;
                    }
                    return (Long) invoiceCurrency.getPkValue();
                }).collect(Collectors.toSet());

                InvoiceUtils.lockCurrency(getView(), invoiceCurrencySet);
            }
        }
    }

    /**
     * Clearing the whole invoice entry resets the currency lock with an empty set; other entries
     * are ignored.
     */
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();
        switch (name) {
            case "invoiceentry":
                InvoiceUtils.lockCurrency(this.getView(), Collections.emptySet());
                break;
            default:
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // Sets the derived display flag after binding, then refreshes labels. It also re-applies
        // monthly-settled currencies on pushed bills and shows the encash label.
        IDataModel model = this.getModel();

        //这里询问数据变更状态
        boolean ischanged = model.getDataChanged();

        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // The flag is true only outside the new trip-reimbursement mode, with a company set and
        // the company setting enabled.
        boolean iscurrencyshowintripentry = !DailyBillServiceHelper.isNewTripReim(this.getModel()) && companyId != null
                && SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
        model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);

        //这里还原状态，不然会影响changedata的更新，设置值会导致数据变更
        model.setDataChanged(ischanged);

        AmountChangeUtil.updateTripEntryTitleAmountLabel(this.getView(), this.getModel());

        // Only for bills whose data entity state reports a push change. Each trip row holding a
        // monthly-settled detail row takes the currency of its first such row.
        if (getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            DynamicObjectCollection tripEntries = model.getEntryEntity("tripentry");
            for (int i = 0; i < tripEntries.size(); i++) {
                DynamicObject tripEntry = tripEntries.get(i);
                Optional<DynamicObject> findFirst = tripEntry.getDynamicObjectCollection("entryentity").stream().filter(v -> MONTHLY_TYPE.equals(v.getString("settlementtype"))).findFirst();
                if (findFirst.isPresent()) {
                    // The null is written inside beginInit/endInit, so the following setValue,
                    // made outside it, is a change from null to the detail row's currency.
                    model.beginInit();
                    model.setValue("tripcurrency", null, i);
                    model.endInit();
                    model.setValue("tripcurrency", ErCommonUtils.getPk(findFirst.get().get("entrycurrency")), i);
                }
            }
        }

        BigDecimal encashAmount = (BigDecimal) model.getValue("encashamount");
        // A positive encash amount shows the pay-amount label and then marks the model unchanged.
        if (encashAmount.compareTo(BigDecimal.ZERO) > 0) {
            AmountChangeUtil.showPayAmountLable(model, (Label) this.getControl("totalencashamountlabel"), "encashamount");
            model.setDataChanged(false);
        }
    }


    /**
     * Returns the order number only for details whose order form is "er_vehiclebill" and whose
     * expense item is not feeId. A detail with no expense item still returns its number; every
     * other case returns null.
     */
    private String getOrderNumFromReimburseDetail(DynamicObject reimburseDetail, Long feeId) {
        String orderFormId = reimburseDetail.getString("orderformid");
        if (!StringUtils.equals("er_vehiclebill", orderFormId)) {
            return null;
        }
        Long pk = ErCommonUtils.getPk(reimburseDetail.get("expenseitem"));
        if (pk != null && pk.equals(feeId)) {
            return null;
        }
        return reimburseDetail.getString("ordernum");
    }


    /**
     * Sets a detail entry's tax fields from the service-fee tax of each vehicle bill whose order
     * number equals entryOrderNum; null bills are skipped. When several bills match, each
     * overwrites the same entry fields, so the last one's values remain.
     */
    private static void calcServiceFee(List<DynamicObject> vehicleBills, String entryOrderNum, DynamicObject entry, Map<String, List<DynamicObject>> invoiceSettingObjectMap) {
        //通过关联带出服务费
        List<DynamicObject> vehicleBill = vehicleBills.stream()
                .filter(dynamicObject -> dynamicObject != null && dynamicObject.getString("ordernum").equals(entryOrderNum))
                .collect(Collectors.toList());
        for (DynamicObject orderBill : vehicleBill) {
            List<Map<String, String>> invoiceSetting = new ArrayList<>();
            String server = orderBill.getString("server");
            // Only the first invoice setting stored for the bill's server is used. With none, the
            // list stays empty and the grouping below finds no match.
            List<DynamicObject> invoiceSettingLst = invoiceSettingObjectMap.get(server);
            if (invoiceSettingLst != null && !invoiceSettingLst.isEmpty()) {
                invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(invoiceSettingLst.get(0), server);
            }
            Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
            // This may be null when no setting matches the bill's operation type; it is passed on
            // as it is.
            List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString("operationtype"));
            //总税额
            BigDecimal totalTax = BigDecimal.ZERO;
            //机票金额(不含服务费)
            BigDecimal ticketAmount = BigDecimal.ZERO;
            String producttype = orderBill.getString("producttype");
            // For product type "1", the ticket amount excludes the service fee. For example, a
            // total of 1000 with a service fee of 30 gives 970.
            if (producttype.equals("1")) {//机票
                ticketAmount = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
            }

            Map<String, Object> invoiceSetMap = TripReimCreateOrderEntrysUtil.calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, Serviceitem.SERVICE);
            BigDecimal taxamount = BigDecimal.ZERO;
            BigDecimal totalamount = entry.getBigDecimal("orientryamount");// 分录金额
            // A missing service tax counts as zero.
            BigDecimal serviceamounttax =  (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", BigDecimal.ZERO);// 服务费税额
            taxamount = serviceamounttax;
            // 税额同时设置为核定税额和可抵扣税额
            entry.set("taxamount", taxamount);
            entry.set("approvetax", taxamount);
            entry.set("deductibletax", taxamount);
            // Price and the tax-exclusive amount are both the entry's original amount minus the
            // tax. For example, 1030 minus 1.70 gives 1028.30.
            entry.set("notaxamount", totalamount.subtract(taxamount));
            entry.set("price", totalamount.subtract(taxamount));
        }
    }


}
