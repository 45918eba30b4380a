package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

/**
 * 电脑端导入发票：发票云页面关闭时以关闭回调把结果返回给单据（标记接口）
 */
public interface InvoicePcClientInterface {
}
