/*
 * Fills the expense detail entry of a bill's data model from the invoice-derived expense entries
 * held in the invoice context, and also reads a second, parent model. process drops near-zero
 * amounts, orders the rest by occurrence date, and matches each entry to the existing row with the
 * same entry id or to a new row. It then passes the entry and row to the inherited
 * genExpenseItemEntry. createExpenseItemEntry picks one of two writers: the trip-business writer
 * stamps only the source and invoice references, and the normal writer fills type, date, currency
 * and rate, amounts, tax, cost bearers and the offset flag. The row model, selected item and org
 * offset flag are inherited state that the constructors set before process runs.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.ObjectUtils;

public class CreateExpenseItemEntryForMobServiceImpl extends CreateEntryService {
    private static final Log log = LogFactory.getLog(CreateExpenseItemEntryServiceImpl.class);
    public static final String EXPENSE_ITEM_ENTRY = "expenseentryentity";

    /**
     * Parent model that is only read for its head costdept and costcompany values, which fill a
     * normal row's cost bearers when the row still has none.
     */
    private IDataModel pDataModel;

    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel model, IDataModel pDataModel) {
        super(invoiceContext);
        this.dataModel = model;
        this.pDataModel = pDataModel;
    }

    /**
     * Reads the org-level offset switch from the context's invoice configuration. A non-null
     * curSelectedItem supplies the cost company, department and project copied onto every normal
     * row.
     */
    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel model, IDataModel pDataModel, DynamicObject curSelectedItem) {
        this(invoiceContext, model, pDataModel);
        this.curSelectedItem = curSelectedItem;
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    /**
     * Same as the four-argument constructor, except that the org offset switch comes from the
     * caller instead of the invoice configuration.
     */
    @Deprecated
    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel model, IDataModel pDataModel, DynamicObject curSelectedItem, boolean isOrgOffset) {
        this(invoiceContext, model, pDataModel);
        this.curSelectedItem = curSelectedItem;
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // This check runs before the zero filter, so a list holding only zero amounts passes it
        // and then writes nothing. The filter keeps entries whose absolute total exceeds 0.000001:
        // -5.00 stays, 0.0000005 is dropped.
        if (expenseEntryBOs.size() <= 0) {
            log.info("未导入任何有效发票");
            return;
        }
        // 排除0金额的条目
        List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream().filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(1e-6)) > 0).collect(Collectors.toList());

        DynamicObjectCollection expenseEntry = dataModel.getDataEntity(true).getDynamicObjectCollection(EXPENSE_ITEM_ENTRY);

        // Existing rows are indexed by id so that a re-imported entry overwrites its earlier row
        // instead of adding a duplicate. If two rows share an id, the later index wins because put
        // overwrites.
        Map<Long, Integer> rowIndexByEntryId = new HashMap<>(expenseEntry.size());
        for (int i = 0; i < expenseEntry.size(); i++) {
            rowIndexByEntryId.put(expenseEntry.get(i).getLong("id"), i);
        }

        // 按照发生日期排序，无日期时按当天处理
        expenseEntryExcludeZeroBOs.sort((entry1, entry2) -> {
            // Missing dates sort as today. List.sort is stable, so entries with equal dates keep
            // their incoming order. Example: with today the 3rd, dates 5th, null, 1st order as
            // 1st, null, 5th.
            Date today = ErCommonUtils.getDateFromLocalDate(LocalDate.now());
            return ObjectUtils.defaultIfNull(entry1.getHappenDate(), today).compareTo(ObjectUtils.defaultIfNull(entry2.getHappenDate(), today));
        });

        for (ExpenseEntryBO expenseEntryBO : expenseEntryExcludeZeroBOs) {
            int rowIndex;
            // An entry id already in the map reuses that row index. Any other id appends a fresh
            // row, whose index is then filled by the writers.
            if (rowIndexByEntryId.containsKey(expenseEntryBO.getEntryId())) {
                rowIndex = rowIndexByEntryId.get(expenseEntryBO.getEntryId());
            } else {
                rowIndex = dataModel.createNewEntryRow(EXPENSE_ITEM_ENTRY);
            }
            int parentIndex = -1;
            genExpenseItemEntry(invoiceContext, expenseEntryBO, rowIndex, parentIndex);
        }
    }

    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        log.info("【发票导入】CreateExpenseItemEntryForMobServiceImpl 费用明细信息: " + expenseEntryBO + "， rowIndex：" + rowIndex + ", parentIndex：" + parentIndex);
        String itemFrom = expenseEntryBO.getItemFrom();
        // Only entries whose item source matches TripBusiness take the short path. Every other
        // source gets the full invoice-cloud treatment.
        if (ItemFrom.TripBusiness.equalsFrom(itemFrom)) {
            createTripBusinessExpense(expenseEntryBO, rowIndex, parentIndex);
        } else {
            createNormalExpense(expenseEntryBO, rowIndex, parentIndex);
        }
    }

    private void createTripBusinessExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        // Writing the entry id onto the row lets the id-to-row map in process find this row again
        // on a later import.
        DynamicObject expenseEntryDO = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());
        dataModel.setValue("itemfrom", ItemFrom.TripBusiness.getValue(), rowIndex);
        // Invoice code and number strings go through abbreviate with a limit of 129 before they
        // are stored on the row.
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex);
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex);
    }

    private void createNormalExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        DynamicObject expenseEntryDO = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex);
        // 是否满足自动回写发票类型、日期、消费明细
        dataModel.setValue("invoicetypeitem", expenseEntryBO.getInvoiceType(), rowIndex);
        dataModel.setValue("happendate", expenseEntryBO.getHappenDate(), rowIndex);
        dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex);

        // Copying happens before the cost-bearer fallbacks below. Values from the selected item
        // therefore take precedence, and head values fill only a field that is still empty.
        if (this.curSelectedItem != null) {
            copyItem(rowIndex, expenseEntryBO);
        }

        // 设置币别、汇率类型和汇率
        dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex);
        // The rate is looked up for the row currency. When the returned map lacks quoteType or
        // exchangeRate, the defaults "0" and 1 are written instead.
        Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(expenseEntryBO.getEntryCurrencyId(), dataModel, expenseEntryDO, 0);
        String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        // expquotetype is written only when the model defines that property.
        if (dataModel.getProperty("expquotetype") != null) {
            dataModel.setValue("expquotetype", quoteType, rowIndex);
        }
        dataModel.setValue("exchangerate", exchangeRate, rowIndex);
        // The requested amount and the approved amount both start as the invoice total.
        dataModel.setValue("expenseamount", expenseEntryBO.getTotalAmount(), rowIndex);
        dataModel.setValue("expeapproveamount", expenseEntryBO.getTotalAmount(), rowIndex);
        dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex);
        // If neither the selected item nor an earlier import set a cost department, the parent
        // model's costdept primary key is used.
        DynamicObject entrycostdeptDO = (DynamicObject) dataModel.getValue("entrycostdept", rowIndex);
        if (entrycostdeptDO == null) {
            dataModel.setValue("entrycostdept", ErCommonUtils.getPk(pDataModel.getValue("costdept")), rowIndex);
        }
        DynamicObject entrycostcompanyDO = (DynamicObject) dataModel.getValue("entrycostcompany", rowIndex);
        if (entrycostcompanyDO == null) {
            dataModel.setValue("entrycostcompany", ErCommonUtils.getPk(pDataModel.getValue("costcompany")), rowIndex);
        }
        // 组织是否可抵扣
        if (!isOrgOffset) {
            // Without org-level offset, the whole total counts as the pre-tax amount with zero
            // rate and tax. Example: a 106.00 invoice gives orientryamount 106.00 and taxamount 0.
            dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("taxamount", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex);
        } else {
            // The invoice tax rate is scaled by 100 before storing, e.g. 0.06 × 100 = 6.00.
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), rowIndex);
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount(), rowIndex);
            dataModel.setValue("orientryamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex);
        }

        dataModel.setValue("is_special_invoice", expenseEntryBO.getIsSpecialInvoice(), rowIndex); // 是否专票
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex);// 税收分类编码

        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex);
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex);

        // 新增字段货物/劳务名称写入消费明细
        IDataEntityProperty goodsNameProp = dataModel.getProperty("expensegoodsname");
        if (goodsNameProp != null) {
            dataModel.setValue("expensegoodsname", expenseEntryBO.getGoodName(), rowIndex);
        }
        // 是否抵扣
        boolean isOffset = expenseEntryBO.getIsOffset() && isOrgOffset;
        // The row is offset only when both the invoice and the org allow it; an offsettable
        // invoice in a non-offset org yields false. The opposite value is written first in init
        // mode, so the following write outside init always changes the stored value.
        dataModel.beginInit();
        dataModel.setValue("offset", !isOffset, rowIndex);
        dataModel.endInit();
        dataModel.setValue("offset", isOffset, rowIndex);
        // deductibletax takes the invoice's offset amount whether or not the org allows offset.
        dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex);
        dataModel.setValue("remark", expenseEntryBO.getRemark(), rowIndex);

    }

    private void copyItem(int rowIndex, ExpenseEntryBO expenseEntryBO) {
        // Overwrites the cost company, department and project with the selected item's primary
        // keys, even when the row already holds values.
        dataModel.setValue("entrycostcompany", ErCommonUtils.getPk(curSelectedItem.get("entrycostcompany")), rowIndex);
        dataModel.setValue("entrycostdept", ErCommonUtils.getPk(curSelectedItem.get("entrycostdept")), rowIndex);
        dataModel.setValue("std_project", ErCommonUtils.getPk(curSelectedItem.get("std_project")), rowIndex);
    }

}
