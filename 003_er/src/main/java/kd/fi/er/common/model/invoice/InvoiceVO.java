package kd.fi.er.common.model.invoice;

/**
 * 发票信息
 */
public class InvoiceVO {
}
