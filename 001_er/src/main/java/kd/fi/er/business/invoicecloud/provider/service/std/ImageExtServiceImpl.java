/*
 * Default image-sync extension whose beforeNotifyImage does nothing, leaving the ImageInfo
 * unchanged before the image notification.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.image.pojo.ImageInfo;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;

public class ImageExtServiceImpl implements ImageExtServiceI {
    @Override
    public void beforeNotifyImage(InvoiceServiceProxyDynamicObject proxyDynamicObject, ImageInfo imageInfo) {
        // 如果需要动态设置云影像的返回数据，可以在这个方法中加入二开代码
    }
}
