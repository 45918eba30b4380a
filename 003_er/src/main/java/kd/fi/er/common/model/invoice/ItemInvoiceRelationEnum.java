/*
 * Four relation kinds whose names read from the expense side, even when classifying invoices.
 */
package kd.fi.er.common.model.invoice;

/**
 * 费用明细与发票的对应关系：一对一、一对多、多对一、多对多
 */
public enum ItemInvoiceRelationEnum {
    IsOneForOne,
    IsOneForN,
    IsNForOne,
    IsNForN
}
