/*
 * Writes mobile trip expense detail rows into the bound data model, using the expense entry BOs
 * held by the invoice context. process drops each BO whose total amount is within one millionth of
 * zero and passes the rest to the inherited genExpenseItemEntry. createExpenseItemEntry, the hook
 * overridden here, then picks one of two fill paths from the BO's item source. Trip-business rows
 * get only their source and the invoice code and number links. Other rows also get currency,
 * exchange rate, expense item, amounts, tax fields and seat grades. The isOrgOffset flag, taken
 * from the invoice config, decides whether the tax fields come from the BO or are zeroed.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CreateTripItemEntryServiceImplForMob extends CreateEntryService {
    private static final Log log = LogFactory.getLog(CreateTripItemEntryServiceImplForMob.class);

    /**
     * Stores the model that the inherited helpers write to, and reads isOrgOffset from the
     * context's invoice config.
     */
    public CreateTripItemEntryServiceImplForMob(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    /**
     * Runs the main constructor first and then replaces the config-derived isOrgOffset with the
     * caller's flag, so the config value is discarded.
     */
    @Deprecated
    public CreateTripItemEntryServiceImplForMob(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
        this(invoiceContext, dataModel);
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // With no BOs, only a log line is written and the model is left untouched.
        if (expenseEntryBOs.size() <= 0) {
            log.info("未导入任何有效发票");
            return;
        }
        // Every BO needs a non-null total for this filter. A total of 0.0000005 or -0.0000005 is
        // dropped, while 0.01 is kept.
        List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream()
                .filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0)
                .collect(Collectors.toList());
        for (int i = 0; i < expenseEntryExcludeZeroBOs.size(); i++) {
            // Both row index and parent index are passed as -1.
            genExpenseItemEntry(invoiceContext, expenseEntryExcludeZeroBOs.get(i), - 1, - 1);
        }
    }

    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        log.info("【发票导入】CreateTripItemEntryServiceImplForMob 差旅明细信息: " + expenseEntryBO + "， rowIndex：" + rowIndex + ", parentIndex：" + parentIndex);
        String itemFrom = expenseEntryBO.getItemFrom();
        // Any item source other than trip business takes the normal invoice-cloud path.
        if (ItemFrom.TripBusiness.equalsFrom(itemFrom)) {
            createTripBusinessExpense(expenseEntryBO, rowIndex, parentIndex);
        } else {
            createNormalExpense(expenseEntryBO, rowIndex, parentIndex);
        }
    }

    private void createTripBusinessExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        dataModel.setValue("itemfrom", ItemFrom.TripBusiness.getValue());
        // abbreviate caps the text at 129 characters. For example, a 200-character code becomes
        // its first 126 characters plus "...". A null value passes through as null.
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129));
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129));
    }

    private void createNormalExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue());
        dataModel.setValue("invoicetypeitem", expenseEntryBO.getInvoiceType());
        dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId());
        //根据汇率方案设置汇率
        Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(expenseEntryBO.getEntryCurrencyId(),
                dataModel, dataModel.getDataEntity(), 2);
        // When the rate map lacks these entries, the quote type falls back to "0" and the rate to
        // 1.
        String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        // The quote-type field is written only when this form's model defines it.
        if(dataModel.getProperty("detailquotetype") != null){
            dataModel.setValue("detailquotetype", quoteType);
        }
        dataModel.setValue("exchangerate", exchangeRate);
        DynamicObject oldExpenseItemDO = (DynamicObject) dataModel.getValue("expenseitem");
        // If the row already has an expense item, that item wins, and its id is copied back into
        // the BO so the icon lookup below uses it.
        if (oldExpenseItemDO == null) {
            dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId());
        } else {
            expenseEntryBO.setExpenseItemId((Long) oldExpenseItemDO.getPkValue());
        }
        // A null or 0 expense item id means there is no item, so no icon is set.
        if (expenseEntryBO.getExpenseItemId() == null || expenseEntryBO.getExpenseItemId().equals(0L)) {
        } else {
            DynamicObject selectExpenseitem = CommonServiceHelper.getObjById("er_tripexpenseitem",
                    expenseEntryBO.getExpenseItemId());
            if (selectExpenseitem != null) {
                dataModel.setValue("pic", selectExpenseitem.getString("expenseitemicon"));
            }
        }
        // The rate, currency and quote-type fields are set above, before refreshCurrAmount is
        // handed their names to derive entryamount from the total.
        dataModel.setValue("orientryamount", expenseEntryBO.getTotalAmount());
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(), "entryamount", "exchangerate", "entrycurrency",
                "detailquotetype");
        dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee());
        // Without org offset, the whole total counts as the no-tax amount, e.g. total 100 gives
        // notaxamount 100 and taxamount 0. With offset, the BO's fractional rate is scaled, e.g.
        // 0.06 becomes 6.
        if (!isOrgOffset) {
            dataModel.setValue("taxrate", BigDecimal.ZERO);
            dataModel.setValue("taxamount", BigDecimal.ZERO);
            dataModel.setValue("notaxamount", expenseEntryBO.getTotalAmount());
            dataModel.setValue("deductibletax", BigDecimal.ZERO);
            dataModel.setValue("iteminoutamount", BigDecimal.ZERO);
        } else {
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)));
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount());
            dataModel.setValue("notaxamount", expenseEntryBO.getNotIncludeTaxAmount());
            dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount());
            dataModel.setValue("iteminoutamount", expenseEntryBO.getItemInOutAmount());
        }
        dataModel.setValue("isvactax", expenseEntryBO.getIsSpecialInvoice());
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId());
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129));
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129));
        dataModel.setValue("comment", expenseEntryBO.getRemark());
        // Seat grades are filled only on forms whose model has the multi-select seat field.
        if (dataModel.getProperty("mulseatgrade") != null) {
            //设置明细的舱位信息
            genSeatGrade(expenseEntryBO);
        }
    }

    /**
     * getSeatGradle returns the grade set and puts the attribute name into attrRef. The matching
     * seat records' ids then fill the multi-select field, and no match clears it. An empty set or
     * an empty attribute leaves the field as it was.
     */
    private void genSeatGrade(ExpenseEntryBO expenseEntryBO) {
        //生成多选舱位
        DynamicObject expenseItemDO = (DynamicObject) dataModel.getValue("expenseitem");
        RefObject<String> attrRef = new RefObject<>();
        Set seatGrade = getSeatGradle(expenseEntryBO, expenseItemDO, attrRef);
        if (!seatGrade.isEmpty() && StringUtils.isNotEmpty(attrRef.getValue())) {
            DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attrRef.getValue(), seatGrade);
            if (seatGradeArr != null && seatGradeArr.length > 0) {
                Object[] seats = Arrays.stream(seatGradeArr).map(seat -> seat.get("id")).toArray();
                dataModel.setValue("mulseatgrade", seats);
            } else {
                dataModel.setValue("mulseatgrade", null);
            }
        }
    }
}
