/*
 * Sends invoice images from URLs to the invoice cloud through APIHelper and InvoiceService. One
 * path uploads each image under a user key built from the cost company, a trip-reimbursement key
 * and the bill number. The other asks the cloud to recognise and check each file, and keeps the
 * serial numbers of invoices that pass. The set-returning methods log failures instead of throwing
 * them.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

import org.apache.commons.lang3.StringUtils;

public class ImageUtils {

    private static Log log = LogFactory.getLog(ImageUtils.class);
    public static String pushInvoiceCloud(DynamicObject bill, Long costcompany, Long reimbursebillPK) throws InvoiceCloudException {
        // A null or zero cost company skips the upload: the order number is logged and an empty
        // string is returned.
        if (costcompany == null || costcompany == 0) {
            log.info("订单：{}影像信息推送发票云订单关联的差旅报销单费用承担公司为空。", bill.getString("ordernum"));
            return "";
        }

        String bxd_key = "er_tripreimbursebill_" + reimbursebillPK;
        String billno = bill.getString("reimbursenum");

        // 获取通用userKey
        String downloadlink = bill.getString("downloadlink");
        String userKey = APIHelper.getCommonUserKey(costcompany, bxd_key, billno);
        return APIHelper.uploadImage(downloadlink, userKey);
    }

    /**
     * One user key serves all the URLs. Any exception, from the key call or from an upload, ends
     * the loop and is only logged, so the result then holds just the uploads completed before the
     * failure.
     */
    public static Set<String> fetchInvoiceData(Set<String> urls, Long costCompany, String bxdKey, String billNo) {
        Set<String> result = Sets.newHashSetWithExpectedSize(urls.size());
        try {
            String userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, billNo);
            for (String url : urls) {
                result.add(APIHelper.uploadImage(url, userKey));
            }
        } catch (InvoiceCloudException e) {
            log.error("【发票云】" + e);
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }

    public static Set<String> fetchXhInvoiceData(Set<String> urls, Long costCompany) {
        Set<String> result = Sets.newHashSetWithExpectedSize(urls.size());
        try {
            for (String url : urls) {
                RecognitionCheckReqParam reqParam = new RecognitionCheckReqParam();
                String fileType = TripInvoiceUtils.getFileType(url);
                reqParam.setFileDownUrl(url);
                reqParam.setFileType(fileType);
                reqParam.setOrgId(costCompany);

                ValidateInvocieRespParam response = InvoiceService.getInstanceService().recognitionCheckInvoice(reqParam);

                // A URL is skipped, with the reason logged, when there is no response, the check
                // did not pass, or no serial number came back. An exception instead stops the
                // whole loop, and the partial set is returned.
                if (response == null
                        || !response.isPass()
                        || response.getInvoiceVO() == null
                        || StringUtils.isBlank(response.getInvoiceVO().getSerialNo())) {
                    String msg = response == null ? "" : response.getMsg();
                    log.info(String.format("fetchXhInvoiceData failed, url: %s, reason: %s", url, msg));
                    continue;
                }

                result.add(response.getInvoiceVO().getSerialNo());
            }
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }
}
