package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.image.pojo.ImageInfo;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;

/**
 * @Description 影像同步至云影像二开服务
 *
 */
public interface ImageExtServiceI {

    /**
     * 通知影像前调用
     *
     * @param proxyDynamicObject
     * @param imageInfo
     */
    void beforeNotifyImage(InvoiceServiceProxyDynamicObject proxyDynamicObject, ImageInfo imageInfo);

}
