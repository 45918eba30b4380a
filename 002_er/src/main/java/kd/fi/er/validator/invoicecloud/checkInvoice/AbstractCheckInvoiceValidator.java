/*
 * Checks the invoice data of each bill being validated and attaches errors or warnings to it. For
 * every data entity that has a "company", it runs six checks in a fixed order: image template,
 * currency, no-invoice exemption, must-map, amounts, then buyer title and tax number. A check that
 * reports does not stop the ones after it. Subclasses supply the bill-specific parts: the mapping
 * type, how expense detail rows are listed with their row and parent indexes, the per-row amount,
 * item, invoice and currency checks, and the message wording. Subclasses may also rename the
 * company and cost-company fields.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 单据发票信息校验
 */
public abstract class AbstractCheckInvoiceValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(AbstractCheckInvoiceValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateEachDataEntity(dataEntity);
        }
    }

    /**
     * The early return on a missing "company" guards checkNoInvoice and checkInvoiceAmount, which
     * read "company" and call getPkValue on it without a null check.
     */
    private void validateEachDataEntity(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject company = bill.getDynamicObject("company");

        // 没有公司时不校验
        if (company == null) {
            return;
        }

        // 是否集成了发票云，是否设置了单据皮与单据的关联关系
        this.checkInvoiceImageTemp(bill, dataEntity);
        // 发票币种校验
        this.checkCurrency(bill, dataEntity);
        // 免票校验
        this.checkNoInvoice(bill, dataEntity);
        // 必须拾取校验
        this.checkMustMapInvoice(bill, dataEntity);

        // 发票金额必须大于等于费用明细金额; 非0一致时，超额时提醒，弹窗
        this.checkInvoiceAmount(bill, dataEntity);

        // 抬头和纳税人
        this.checkInvoiceTitle(bill, dataEntity);
    }




    /**
     * Returns without checking when the company's parameter does not require invoices, when the
     * bill asks for invoices to be supplied later, or when the header is flagged noinvoice.
     * Otherwise each detail row goes through the amount check, then the item check, then the
     * invoice check. Only a failed invoice check calls addNoneInvoiceErrorMessage.
     */
    protected void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        DynamicObject company = bill.getDynamicObject("company");
        Long companyId = (Long) company.getPkValue();

        Boolean invoiceIsMust = ReimburseControlUtils.invoiceIsMust(companyId);
        // 不需要发票时
        if (!invoiceIsMust) {
            return;
        }

        // 单头补录
        boolean supplementInvoice = false;
        // Not every bill type defines needsuppleinvoice, so it is read only when the property
        // exists and is treated as false otherwise.
        if (bill.containsProperty("needsuppleinvoice")) {
            supplementInvoice = bill.getBoolean("needsuppleinvoice");
        }
        if (supplementInvoice) {
            return;
        }

        Boolean billHeadNoInvoice = bill.getBoolean("noinvoice");
        if (billHeadNoInvoice) {
            return;
        }

        List<DetailExpenseModel> detailExpenseEntry = this.getDetailExpenseEntry(bill, dataEntity);
        for (DetailExpenseModel expenseModel : detailExpenseEntry) {
            DynamicObject expenseEntry = expenseModel.getDynamicObject();

            int rowIndex = expenseModel.getRowIndex();
            int parentIndex = expenseModel.getParentIndex();
            // A false from the amount or item hook skips the rest of this row, so that row never
            // reaches the invoice check.
            boolean amountOk = this.checkReimAmount(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            if (!amountOk) {
                continue;
            }

            boolean itemOk = this.checkItem(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            if (!itemOk) {
                continue;
            }

            // 费用明细是否免票
            boolean invoiceOk = this.checkDetailExpenseInvoice(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            if (!invoiceOk) {
                this.addNoneInvoiceErrorMessage(dataEntity, bill, rowIndex, parentIndex);
            }
        }
    }

    /**
     * Runs only when the bill has invoice rows and the company's parameter maps invoices to the
     * invoice cloud image. In that case a blank print template number for this entity and company
     * gives an error.
     */
    protected void checkInvoiceImageTemp(DynamicObject bill, ExtendedDataEntity dataEntity) {
        DynamicObjectCollection invoiceEntries = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntries.size() <= 0) {
            log.info("发票分录没有发票，不进行校验");
            return;
        }

        DynamicObject company = bill.getDynamicObject("company");
        // The entity type name serves as the form id when looking up the configured print
        // template.
        String mainEntityId = bill.getDataEntityType().getName();
        if (company == null) {
            log.info("申请人公司为空，不进行校验");
            return;
        }

        Long companyId = (Long) company.getPkValue();
        boolean isImageTemp = SystemParamterUtil.isMapInvoiceCloudImage(companyId);
        if (isImageTemp) {
            String configPrintTemplateFormId = ImageServiceHelper
                    .getConfigedPrintTplFormNumber(bill, mainEntityId, companyId);
            if (StringUtils.isBlank(configPrintTemplateFormId)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("未设置单据影像模板，请联系管理员。", "AbstractCheckInvoiceValidator_0",
                                "fi-er-opplugin", new Object[0]));
            }
        } else {
            log.info("没有集成发票云影像，不进行校验");
        }
    }


    /**
     * Runs only when the standard config requires invoices to go with expenses, and turns each
     * returned message into an error.
     */
    protected void checkMustMapInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        if (ErStdConfig.getInvoiceMustWithExpense()) {
            List<String> results = InvoiceUtils.checkUnbindInvoice(bill,dataEntity);
            for (String result : results) {
                this.addErrorMessage(dataEntity, result);
            }
        }
    }




    /**
     * 发票总金额校验
     */
    protected void checkInvoiceAmount(DynamicObject bill, ExtendedDataEntity dataEntity) {

        // Works in three steps: a total-amount check, an excess-reimbursement check whose level
        // comes from a parameter, and a check that each invoice header total matches its item
        // lines.
        InvoiceBillMappingType billType = getEntityType();
        // 发票总金额必须大于等于费用明细金额
        DynamicObject companyDO = bill.getDynamicObject("company");
        Long companyId = (Long) companyDO.getPkValue();
        // The total-amount messages become errors only when this company parameter is false.
        Boolean mustCheck = SystemParamterUtil.isAmountOverInvoice(companyId);
        if (!mustCheck) {
            List<String> results = InvoiceUtils.checkTotalAmount(bill,billType);
            for (String result : results) {
                this.addErrorMessage(dataEntity, result);
            }
        }

        // With tipType "0" the excess check is skipped and with "2" each result is an error. Any
        // other value gives a warning. Each result fills the %s slot, so a result of "100.00"
        // reads "...超出发票金额(100.00)...".
        String tipType = SystemParamterUtil.isExcessReim(companyId);
        if (!"0".equals(tipType)) {
            // 超额系统是否控制
            List<String> results = InvoiceUtils.checkCurrAmount(bill,billType);
            for (String result : results) {
                if ("2".equals(tipType)) {
                    String tip = ResManager.loadKDString("整单报销金额超出发票金额(%s)，请修改。",
                            "InvoiceUtils_6","fi-er-business",new Object[0]);
                    tip = String.format(tip, result);
                    this.addErrorMessage(dataEntity, tip);
                }else {
                    String tip = ResManager.loadKDString("整单报销金额超出发票金额(%s)，是否提交？",
                            "InvoiceUtils_7","fi-er-business",new Object[0]);
                    tip = String.format(tip, result);
                    this.addWarningMessage(dataEntity, tip);
                }
            }
        }
        DynamicObjectCollection invoiceEntryDc = bill.getDynamicObjectCollection("invoiceentry");
        // 发票分录是否校验
        String checkEquals = ErStdConfig.getInvoiceTotalAmountCheck();
        // Needs config value "2" and an invoiceitemequal field on the invoice rows. Rows whose
        // item total does not match and whose type is in the proforma set produce one warning in
        // total, however many rows there are.
        if("2".equals(checkEquals) && bill.containsProperty("invoiceentry")){
            DynamicObjectCollection invoiceEntry = invoiceEntryDc;
            if(invoiceEntry.getDynamicObjectType().getProperty("invoiceitemequal") != null){
                //获取发票类型配置
                Set<String> proformaInvoiceTypes = InvoiceTypeUtils.loadProformaInvoiceTypes();
                List<DynamicObject> notEqualsList = invoiceEntry.stream()
                        .filter(invoice -> !invoice.getBoolean("invoiceitemequal")
                                && proformaInvoiceTypes.contains(invoice.getString("invoicetype"))).collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(notEqualsList)){
                    this.addWarningMessage(dataEntity,ResManager.loadKDString("发票头价税合计与发票明细含税金额的汇总不相等，可能影响报销费用明细金额，是否提交？", "EM-D-873743",
                            "fi-er-opplugin", new Object[0]));
                }
            }
        }
    }


    /**
     * The first call passes false and any results are errors. Only when it returns nothing is the
     * check repeated with true, and those results are warnings. The tax-number messages therefore
     * appear only after the title check passes. The organisation is read from the cost-company
     * field.
     */
    private void checkInvoiceTitle(DynamicObject bill, ExtendedDataEntity dataEntity) {
        DynamicObject invoiceOrgDO = bill.getDynamicObject(this.getCostCompanyField());
        //校验发票抬头，如果有一个与发票抬头的一个不一致，则提示errorMessage
        List<String> results = InvoiceUtils.checkBuyerNameAndTaxNo(bill,ErCommonUtils.getPk(invoiceOrgDO),invoiceOrgDO,false);

        ErrorLevel level;
        if(results.size() > 0){
            level = ErrorLevel.Error;
        }else{
            //校验税号
            level = ErrorLevel.Warning;
            results = InvoiceUtils.checkBuyerNameAndTaxNo(bill,ErCommonUtils.getPk(invoiceOrgDO),invoiceOrgDO,true);
        }
        for (String result : results) {
            this.addMessage(dataEntity, result,level);
        }
    }

    /**
     * 币种校验
     */
    private void checkCurrency(DynamicObject billObject, ExtendedDataEntity dataEntity) {
        this.getEntityType();
        // The company field decides whether currencies are checked. The cost company decides
        // whether the withholding-tax currency check runs.
        DynamicObject companyDynamicObj = billObject.getDynamicObject(getCompanyField());
        DynamicObject costCompanyDynamicObj = billObject.getDynamicObject(getCostCompanyField());

        //发票币种和单据币种是否一致 0不校验 1提示 2不允许提交
        String checkType = SystemParamterUtil.checkInvoiceCurrencyType(ErCommonUtils.getPk(companyDynamicObj));
        if(!"0".equals(checkType)) {
            //币种过滤
            ErrorLevel errorLevel = "2".equals(checkType) ? ErrorLevel.Error : ErrorLevel.Warning;
            List<DetailExpenseModel> detailExpenseEntry = getDetailExpenseEntry(billObject, dataEntity);
            for (DetailExpenseModel expenseModel : detailExpenseEntry) {
                int rowIndex = expenseModel.getRowIndex();
                int parentIndex = expenseModel.getParentIndex();
                DynamicObject detailExpense = expenseModel.getDynamicObject();
                this.checkDetailCurrency(detailExpense, billObject, dataEntity, errorLevel, rowIndex, parentIndex);
            }
        }

        // Needs a world config for the cost company with withholding tax enabled. The base
        // checkWhTaxCurrency does nothing.
        if(ErWorldConfig.hasConfig(ErCommonUtils.getPk(costCompanyDynamicObj))){
            WorldConfigBo config = ErWorldConfig.getConfigBO(ErCommonUtils.getPk(costCompanyDynamicObj));
            if(config.enableWithholdingTax()){
                this.checkWhTaxCurrency(billObject, dataEntity);
            }
        }

    }

    /**
     * 费用承担公司
     */
    public String getCostCompanyField() {
        return "costcompany";
    }

    /**
     * 公司字段
     */
    public String getCompanyField() {
        return "company";
    }

    public abstract InvoiceBillMappingType getEntityType();

    /**
     * Returns the expense rows, each with its row index and parent index.
     */
    public abstract List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity);

    /**
     * Returning false skips the row for the rest of checkNoInvoice.
     */
    public abstract boolean checkReimAmount(DynamicObject detailExpense,
                                            DynamicObject billObject, ExtendedDataEntity dataEntity,
                                            int rowIndex, int parentIndex);
    public abstract boolean checkItem(DynamicObject detailExpense,
                                      DynamicObject billObject,
                                      ExtendedDataEntity dataEntity,
                                      int rowIndex, int parentIndex);

    /**
     * Called once per detail row, and only when the currency parameter is not "0".
     */
    public abstract void checkDetailCurrency(DynamicObject detailExpense,
                                             DynamicObject billObject,
                                             ExtendedDataEntity dataEntity,
                                             ErrorLevel errorLevel,
                                             int rowIndex,
                                             int parentIndex);

    public void checkWhTaxCurrency(DynamicObject billObject, ExtendedDataEntity dataEntity){

    }

    /**
     * Returning false makes checkNoInvoice call addNoneInvoiceErrorMessage for this row.
     */
    public abstract boolean checkDetailExpenseInvoice(DynamicObject detailExpense,
                                                      DynamicObject billObject,
                                                      ExtendedDataEntity dataEntity,
                                                      int rowIndex,
                                                      int parentIndex);

    /**
     * Empty by default, so a failed invoice check reports nothing unless a subclass overrides
     * this.
     */
    public void addNoneInvoiceErrorMessage(ExtendedDataEntity dataEntity,
                                           DynamicObject billObject,
                                           int rowIndex,
                                           int parentIndex) {

    }

    /**
     * Empty by default. The base class never calls it, and subclasses call it from
     * checkDetailCurrency.
     */
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity,
                                        DynamicObject billObject,
                                        ErrorLevel errorLevel,
                                        int rowIndex,
                                        int parentIndex) {
    }
}
