/*
 * Carries the state of one invoice-folder import as a mutable bean: the raw row string with the
 * service meant to parse it, the selected rows, the VOs and the entry lists built from them,
 * per-invoice results, config, form views and the cost company. Every list, set and map field
 * starts as an empty instance, so its getter returns a non-null collection until a setter replaces
 * it. Getters hand out the live collection, so whatever one step adds is seen by every later step
 * that reads the same context. No method checks call order or validates input.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 票夹导入上下文对象
 */
public class InvoiceContext {

    /**
     * Raw string handed in by the caller; this class only stores it and never reads it itself.
     */
    private String rowString;

    private IWebJsonParseService deserializeService;


    /**
     * Unlike the collection fields this starts as null, so getSelectItem returns null until
     * setSelectItem is called.
     */
    private List<DynamicObject> selectItems;
    /**
     * json解析出来的InvoiceVO集合
     */
    private List<InvoiceVO> invoiceVOs = new ArrayList<>();

    /**
     * Starts empty; setExpenseEntryBOs replaces the list rather than adding to it.
     */
    private List<ExpenseEntryBO> expenseEntryBOs = new ArrayList<>();

    /**
     * InvoiceVO转换出来的根据小timstamp分组出来的InvoiceEntryBO集合
     */
    private List<InvoiceEntryBO> invoiceEntryBOs = new ArrayList<>();

    /**
     * Kept apart from invoiceEntryBOs, so adding to one list does not show up in the other.
     */
    private List<InvoiceEntryBO> salesListInvoiceEntryBos = new ArrayList<>();

    /**
     * InvoiceVO转换出来的InvoiceItemEntryBO集合
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();

    /**
     * A set, so the same serial number added twice is kept once.
     */
    private Set<String> currentPageInvoiceSerialNos = new HashSet<>();

    /**
     * 解析票夹发票的时候出现不可重试异常的时候，记录下信息用于提示
     */
    private Map<String, InvoiceProcessResult> invoiceResult = new HashMap<>();

    /**
     * Created up front so getInvoiceConfig returns a usable default even if setInvoiceConfig is
     * never called.
     */
    private InvoiceConfig invoiceConfig = new InvoiceConfig();

    private IFormView view;

    private IFormView extView;

    /**
     * Raw Class with no type bound, so any class can be stored here.
     */
    private Class importInvoiceClass;

    /**
     * Boxed Long, null until setCostCompanyId is called.
     */
    private Long costCompanyId;

    /**
     * Returns the stored list itself, not a copy, or null if nothing was set.
     */
    public List<DynamicObject> getSelectItem() {
        return selectItems;
    }

    public void setSelectItem(List<DynamicObject> selectItems) {
        this.selectItems = selectItems;
    }

    public Class getImportInvoiceClass() {
        return importInvoiceClass;
    }

    public void setImportInvoiceClass(Class importInvoiceClass) {
        this.importInvoiceClass = importInvoiceClass;
    }

    @SdkDeprecated
    public IFormView getView() {
        return view;
    }

    @SdkDeprecated
    public void setView(IFormView view) {
        this.view = view;
    }

    public String getRowString() {
        return rowString;
    }

    public void setRowString(String rowString) {
        this.rowString = rowString;
    }

    public IWebJsonParseService getDeserializeService() {
        return deserializeService;
    }

    public void setDeserializeService(IWebJsonParseService deserializeService) {
        this.deserializeService = deserializeService;
    }

    @SdkDeprecated
    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    @SdkDeprecated
    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    @SdkDeprecated
    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return expenseEntryBOs;
    }

    public void setExpenseEntryBOs(List<ExpenseEntryBO> expenseEntryBOs) {
        this.expenseEntryBOs = expenseEntryBOs;
    }

    @SdkDeprecated
    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return invoiceEntryBOs;
    }

    @SdkDeprecated
    public void setInvoiceEntryBOs(List<InvoiceEntryBO> invoiceEntryBOs) {
        this.invoiceEntryBOs = invoiceEntryBOs;
    }

    @SdkDeprecated
    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    @SdkDeprecated
    public void setInvoiceItemEntryBOs(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        this.invoiceItemEntryBOs = invoiceItemEntryBOs;
    }

    @SdkDeprecated
    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        this.invoiceConfig = invoiceConfig;
    }

    /**
     * This getter is the only way to reach the result map, since there is no setter; results are
     * recorded by putting entries into the returned map, and that one map instance lasts for the
     * whole life of the context.
     */
    public Map<String, InvoiceProcessResult> getInvoiceResult() {
        return invoiceResult;
    }

    public Set<String> getCurrentPageInvoiceSerialNos() {
        return currentPageInvoiceSerialNos;
    }

    /**
     * Replaces the set outright, so a caller still holding the old set from the getter will not
     * see later additions.
     */
    public void setCurrentPageInvoiceSerialNos(Set<String> currentPageInvoiceSerialNos) {
        this.currentPageInvoiceSerialNos = currentPageInvoiceSerialNos;
    }

    public IFormView getExtView() {
        return extView;
    }

    @SdkDeprecated
    public void setExtView(IFormView extView) {
        this.extView = extView;
    }

    /**
     * Replaces the whole list; a null argument makes the getter return null afterwards.
     */
    public void setSalesListInvoiceEntryBos(List<InvoiceEntryBO> salesListInvoiceEntryBos) {
        this.salesListInvoiceEntryBos = salesListInvoiceEntryBos;
    }

    public List<InvoiceEntryBO> getSalesListInvoiceEntryBos() {
        return salesListInvoiceEntryBos;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    /**
     * Passing null clears the company id, and getCostCompanyId then returns null.
     */
    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }
}
