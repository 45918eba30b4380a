/*
 * Extension hooks around the billing pool: add bill data to the extension map before a bill is
 * generated and before its amount is written back, and add query fields for the write-back. Every
 * hook has a no-op default.
 */
package kd.sdk.fi.er.extpoint.invoicecloud;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：生成账单、回写账单金额前准备扩展参数。扩展标识 FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL。
 * 各方法默认不做处理。
 */
public interface IBeforeHandleBillPoolParamPrepare {

    /**
     * 生成账单前，向扩展参数放入单据的数据
     */
    default void prepareExtParamBeforeGenBillPool(DynamicObject dataEntity, Map<String, Object> extMap) {
    }

    /**
     * 回写账单金额前，向扩展参数放入单据的数据
     */
    default void prepareExtParamBeforeAmountBack(DynamicObject dataEntity, Map<String, Object> extMap) {
    }

    /**
     * 回写账单金额时，追加查询账单的字段
     *
     * @return 追加的字段，需自带前导逗号，如 ",field1,field2"；默认不追加
     */
    default String prepareSelectPropertiesBeforeAmountBack(Map<String, Object> extMap) {
        // An empty string is the "append nothing" case; any other value is used as written,
        // leading comma included.
        return "";
    }
}
