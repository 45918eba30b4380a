/*
 * Computes the payable amount for loan and prepayment bills as the approved expense amount minus
 * withholding tax. The tax is subtracted only when the cost company's environment config enables
 * withholding and the bill bears the tax. The current pay amount is read straight from the bill's
 * approveamount field.
 */
package kd.fi.er.business.domain.amount.imp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.ILoanBillAmountService;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;

import org.apache.commons.lang3.StringUtils;

public class DailyLoanBillAmountServiceImp implements IBillAmountService, ILoanBillAmountService {

    @Override
    public BigDecimal calcPayAmount(DynamicObject dataEntity) {
        DynamicObjectCollection expenseEntryCollection = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // This is the approved amount from the expense entries; the tax stays zero unless every
        // condition below holds.
        BigDecimal totalCurAmount = AmountUtils.getEntryAmount(expenseEntryCollection, "expeapprovecurramount");
        BigDecimal totalCurWhTaxAmount = BigDecimal.ZERO;

        // 判断是否开启代扣代缴
        String name = dataEntity.getDynamicObjectType().getName();
        // Bill types without an invoice mapping skip the withholding logic, so the result is the
        // approved amount alone.
        InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(name);
        if (invoiceMappingType != null) {
            DynamicObject costCompany = null;
            // When the mapping has no cost-company key, costCompany stays null and is passed to
            // getPk as null.
            if (StringUtils.isNotEmpty(invoiceMappingType.costCompanyKey)) {
                costCompany = dataEntity.getDynamicObject(invoiceMappingType.costCompanyKey);
            }
            Long costCompanyId = ErCommonUtils.getPk(costCompany);
            // 成本公司的环境配置
            if (ErWorldConfig.hasConfig(costCompanyId)) {
                WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                if (configBO.enableWithholdingTax()) {
                    WhDetailType whTaxType = configBO.getCalWithholdingTaxType(dataEntity);
                    WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
                    // 该单据是否开启代扣代缴
                    boolean whTaxBear = true;
                    if (dataEntity.containsProperty("whtaxbear")) {
                        whTaxBear = dataEntity.getBoolean("whtaxbear");
                    }
                    DynamicObjectCollection whEntrys = dataEntity.getDynamicObjectCollection(whTaxType.getEntryKey());
                    // Checking that the entry type has the parent tax field avoids reading a
                    // property the entry lacks; when the field is absent, the tax stays zero.
                    if(whTaxBear && whEntrys.getDynamicObjectType().getProperty(whTaxField.parentCurTaxAmount) != null){
                        totalCurWhTaxAmount = AmountUtils.getEntryAmount(whEntrys, whTaxField.parentCurTaxAmount);
                    }
                }
            }
        }
        // For example, an approved amount of 1000 with withholding tax of 100 gives 900.
        return totalCurAmount.subtract(totalCurWhTaxAmount);
    }

    @Override
    public BigDecimal getPayAmountNow(DynamicObject dataEntity) {
        return dataEntity.getBigDecimal("approveamount");
    }
}
