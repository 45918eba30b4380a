/*
 * Carries one invoice's deduction data as a fastjson bean: serial number, deductible flag,
 * expense-entry amount, non-deductible amount and reason, and invoice source. Values are filled
 * through setters and read through getters, and nothing is checked or derived. Only canBeDeduction
 * has custom serialization. Through the nested BooleanObjectSerializer it is written as the string
 * "1" or "0" instead of a JSON boolean.
 */
package kd.fi.er.business.invoicecloud.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票数据信息
 */
public class AWSInvoiceData {
    /**
     * 流水号
     */
    private String serialNo;
    /**
     * 抵扣标志，序列化为 "1"/"0"
     */
    @JSONField(serializeUsing = AWSInvoiceData.BooleanObjectSerializer.class)
    private boolean canBeDeduction;
    /**
     * 费用明细金额
     */
    private BigDecimal entryAmount;
    /**
     * 不可抵扣发票金额
     */
    private BigDecimal outputAmount;
    /**
     * 不可抵扣发票原因
     */
    private String outputReason;

    /**
     * 发票来源
     */
    private String invoiceResource;


    public String getSerialNo() {
        return serialNo;
    }

    @SdkDeprecated
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * A primitive field, so it reads false until set.
     */
    public boolean getCanBeDeduction() {
        return canBeDeduction;
    }

    @SdkDeprecated
    public void setCanBeDeduction(boolean canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public BigDecimal getEntryAmount() {
        return entryAmount;
    }

    @SdkDeprecated
    public void setEntryAmount(BigDecimal entryAmount) {
        this.entryAmount = entryAmount;
    }

    public String getOutputReason() {
        return outputReason;
    }

    @SdkDeprecated
    public void setOutputReason(String outputReason) {
        this.outputReason = outputReason;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    @SdkDeprecated
    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }

    public static class BooleanObjectSerializer implements ObjectSerializer {
        @Override
        public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int feature) throws IOException {
            if (object instanceof Boolean) {
                Boolean value = (Boolean) object;
                serializer.write(value ? "1" : "0");
            }
        }
    }

}
