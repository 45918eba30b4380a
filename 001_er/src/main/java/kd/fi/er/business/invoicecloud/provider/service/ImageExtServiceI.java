/*
 * One abstract callback invoked before the image service is notified, given the provider's service
 * proxy and the ImageInfo.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.image.pojo.ImageInfo;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;

public interface ImageExtServiceI {

    /**
     * 发送影像服务之前，通知扩展服务
     *
     * @param serviceProxy
     * @param imageInfo
     */
    void beforeNotifyImage(InvoiceServiceProxyDynamicObject serviceProxy, ImageInfo imageInfo);
}
