/*
 * Fills the expense detail entry of a bill's data model from the invoice-derived expense entries
 * in the invoice context. process drops near-zero amounts only when a standard configuration value
 * says so, orders entries by occurrence date, and reuses the row whose id matches each entry or
 * creates one. Each entry is then handed to the inherited genExpenseItemEntry.
 * createExpenseItemEntry sends trip-business entries to a writer that stamps only the source and
 * invoice references. All other entries go to a writer that fills type, date, offset flag,
 * amounts, tax, invoice references and cost bearers through the inherited setValueIfExist.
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
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 用于生成明细
 */
public class CreateExpenseItemEntryServiceImpl extends CreateEntryService {
    private static final Log log = LogFactory.getLog(CreateExpenseItemEntryServiceImpl.class);

    private final String EXPENSE_ITEM_ENTRY = "expenseentryentity";

    /**
     * Does not assign dataModel, which process and both writers read.
     */
    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        this.dataModel = model;
    }

    /**
     * isOrgOffset is taken from the caller; the other constructors leave it as the superclass sets
     * it.
     */
    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model, boolean isOrgOffset) {
        this(invoiceContext, model);
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // 配置为0时，0金额发票不创建明细
        String zeroCreate = ErStdConfig.getInvoiceZeroAmountCreateItem();
        // Only the exact value "0" removes entries whose absolute total is at most 0.000001. Any
        // other value keeps zero-amount invoices, so they still get rows.
        if (StringUtils.equals(zeroCreate, "0")) {
            expenseEntryBOs = expenseEntryBOs.stream().filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(1e-6)) > 0).collect(Collectors.toList());
        }
        // This check runs after the optional filter, so a list that held only zero amounts ends
        // here when the filter is on.
        if (expenseEntryBOs.size() <= 0) {
            log.info("未导入任何有效发票");
            return;
        }
        DynamicObjectCollection expenseEntrys = dataModel.getDataEntity(true).getDynamicObjectCollection(EXPENSE_ITEM_ENTRY);

        // Existing rows are indexed by id so a re-imported entry overwrites its earlier row. When
        // ids repeat, the later index wins.
        Map<Long, Integer> rowIndexByEntryId = new HashMap<>(expenseEntrys.size());
        for (int i = 0; i < expenseEntrys.size(); i++) {
            rowIndexByEntryId.put(expenseEntrys.get(i).getLong("id"), i);
        }

        // 按照发生日期排序，无日期时按当天处理
        expenseEntryBOs.sort((entry1, entry2) -> {
            // Missing dates sort as today, and the stable sort keeps ties in incoming order. When
            // no filter ran, this sorts the context's own list in place, since only the filter
            // builds a new list.
            Date today = ErCommonUtils.getDateFromLocalDate(LocalDate.now());
            return ObjectUtils.defaultIfNull(entry1.getHappenDate(), today)
                    .compareTo(ObjectUtils.defaultIfNull(entry2.getHappenDate(), today));
        });

        for (ExpenseEntryBO expenseEntryBO : expenseEntryBOs) {
            int rowIndex;
            // A known entry id reuses its row index. An unknown id appends a new row.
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
        log.info("【发票导入】CreateExpenseItemEntryServiceImpl 费用明细信息: " + expenseEntryBO + "， rowIndex：" + rowIndex + ", parentIndex：" + parentIndex);
        String itemFrom = expenseEntryBO.getItemFrom();
        // Entries whose item source matches TripBusiness take the short path; every other source
        // is written as invoice-cloud.
        if (ItemFrom.TripBusiness.equalsFrom(itemFrom)) {
            createTripBusinessExpense(expenseEntryBO, rowIndex, parentIndex);
        } else {
            createNormalExpense(expenseEntryBO, rowIndex, parentIndex);
        }
    }

    private void createTripBusinessExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        DynamicObject expenseEntryDO = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        // Storing the entry id on the row lets the id map in process match this row on a later
        // import.
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());
        dataModel.setValue("itemfrom", ItemFrom.TripBusiness.getValue(), rowIndex);
        // Invoice code and number are passed through abbreviate with a limit of 129 before
        // storing.
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex);
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex);
    }

    private void createNormalExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        DynamicObject expenseEntryDO = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());
        setValueIfExist("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex);
        //InvoiceCloud
        setValueIfExist("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex);
        // 是否满足自动回写发票类型、ID，日期、消费明细
        setValueIfExist("invoicetypeitem", expenseEntryBO.getInvoiceType(), rowIndex);
        setValueIfExist("invoicetypeiditem", expenseEntryBO.getInvoiceTypeId(), rowIndex);
        setValueIfExist("happendate", expenseEntryBO.getHappenDate(), rowIndex);
        setValueIfExist("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex);

        // The opposite flag is written in init mode first, so the real value written afterwards
        // always changes the field. Here the flag follows the invoice alone, not the org setting.
        dataModel.beginInit();
        setValueIfExist("offset", !expenseEntryBO.getIsOffset(), rowIndex);
        dataModel.endInit();
        setValueIfExist("offset", expenseEntryBO.getIsOffset(), rowIndex);
        setValueIfExist("expenseamount", expenseEntryBO.getTotalAmount(), rowIndex);
        setValueIfExist("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex);

        // 组织是否可抵扣
        if (!isOrgOffset) {
            // In a non-offset org, rate, tax, deductible tax and the in/out amount are zeroed, and
            // the full total becomes the pre-tax amount, e.g. 106.00 stays 106.00.
            setValueIfExist("taxrate", BigDecimal.ZERO, rowIndex);
            setValueIfExist("taxamount", BigDecimal.ZERO, rowIndex);
            setValueIfExist("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex);
            setValueIfExist("deductibletax", BigDecimal.ZERO, rowIndex);
            setValueIfExist("iteminoutamount", BigDecimal.ZERO, rowIndex);
        } else {
            // The rate is scaled by 100 before storing, e.g. 0.06 becomes 6.00.
            setValueIfExist("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), rowIndex);
            setValueIfExist("taxamount", expenseEntryBO.getTaxAmount(), rowIndex);
            setValueIfExist("orientryamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex);
            setValueIfExist("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex);
            setValueIfExist("iteminoutamount", expenseEntryBO.getItemInOutAmount(), rowIndex);
        }

        setValueIfExist("is_special_invoice", expenseEntryBO.getIsSpecialInvoice(), rowIndex); // 是否专票
        setValueIfExist("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex);// 税收分类编码

        setValueIfExist("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex);
        setValueIfExist("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex);
        // 新增字段货物/劳务名称写入消费明细
        IDataEntityProperty goodsNameProp = dataModel.getProperty("expensegoodsname");
        if (goodsNameProp != null) {
            setValueIfExist("expensegoodsname", expenseEntryBO.getGoodName(), rowIndex);
        }
        // Cost bearers are filled after the amounts and invoice references and before the remark.
        copyItem(rowIndex);
        setValueIfExist("remark", expenseEntryBO.getRemark(), rowIndex);
    }

    private void copyItem(int rowIndex) {
        // A selected item overwrites company, department and project with its primary keys,
        // whatever the row already holds.
        if (this.curSelectedItem != null) {
            setValueIfExist("entrycostcompany", ErCommonUtils.getPk(curSelectedItem.get("entrycostcompany")), rowIndex);
            setValueIfExist("entrycostdept", ErCommonUtils.getPk(curSelectedItem.get("entrycostdept")), rowIndex);
            setValueIfExist("std_project", ErCommonUtils.getPk(curSelectedItem.get("std_project")), rowIndex);
        } else {
            //没有选中明细时，从表头带出费用承担公司、费用承担部门
            if (null == getValueIfExist("entrycostcompany", rowIndex)) {
                setValueIfExist("entrycostcompany", ErCommonUtils.getPk(getValueIfExist("costcompany")), rowIndex);
            }

            if (null == getValueIfExist("entrycostdept", rowIndex)) {
                dataModel.setValue("entrycostdept", ErCommonUtils.getPk(getValueIfExist("costdept")), rowIndex);
            }
        }
    }
}
