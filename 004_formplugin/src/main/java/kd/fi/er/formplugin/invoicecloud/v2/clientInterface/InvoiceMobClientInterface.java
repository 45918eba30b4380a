package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

/**
 * 移动端导入发票：发票云页面通过自定义事件把结果返回给单据
 */
public interface InvoiceMobClientInterface {

    /**
     * 发票云返回结果的自定义事件名
     */
    String getCustomeEventName();
}
