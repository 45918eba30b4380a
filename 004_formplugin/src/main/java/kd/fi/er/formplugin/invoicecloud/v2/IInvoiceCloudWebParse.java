package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;

/**
 * 发票云页面返回数据的解析：导入发票的插件给出解析发票云返回报文的服务
 */
public interface IInvoiceCloudWebParse {

    /**
     * 解析发票云页面返回报文的服务
     */
    IWebJsonParseService getWebParaParse();
}
