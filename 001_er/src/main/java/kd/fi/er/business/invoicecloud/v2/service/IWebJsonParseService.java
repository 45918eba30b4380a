package kd.fi.er.business.invoicecloud.v2.service;

import java.util.Set;

import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Duplicate serial numbers collapse in the returned set, so its size can be smaller than the
 * number of invoices selected.
 */
@SdkDeprecated
public interface IWebJsonParseService {
    /**
     *  从返回数据中解析发票序列号
     *  返回元素>=1
     * @param rawStr 返回数据
     * @return 发票序列号
     * @throws InvoiceCloudException 解析失败或未选中发票
     */
    Set<String> getSerialNosFromWeb(String rawStr) throws InvoiceCloudException;

}
