/*
 * Parses invoice-cloud responses that carry errcode, description and a data array. Any parse
 * failure, null result or errcode other than the success code becomes an InvoiceCloudException. On
 * success, each data element is mapped to an attachment value object.
 */
package kd.fi.er.common.model.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 发票云响应（errcode、description、data）的解析
 */
public class Response {

    /**
     * Success errcode; anything else, a missing errcode included, counts as failure.
     */
    private static final String SUCCESS = "0000";

    /**
     * 解析查询单据关联附件的响应：errcode为"0000"时把 data 中的每一项附件转为 AttachVo，否则抛出带 description 的异常
     *
     * @param data 发票云响应json
     * @return 附件列表，无附件时为空列表
     */
    public static List<AttachVo> parseInvoiceData(String data) throws InvoiceCloudException {
        JSONObject response;
        // Malformed JSON is rethrown with the raw response text and the parser's cause attached.
        try {
            response = JSON.parseObject(data);
        } catch (Exception e) {
            throw new InvoiceCloudException(data, e);
        }
        // parseObject returns null for a null input, which is reported with the raw text.
        if (response == null) {
            throw new InvoiceCloudException(data);
        }
        // The exception carries the response's description, which may be null when the field is
        // absent.
        if (!SUCCESS.equals(response.getString("errcode"))) {
            throw new InvoiceCloudException(response.getString("description"));
        }
        List<AttachVo> attachVos = new ArrayList<>();
        // A missing data array gives an empty list, not an exception.
        JSONArray attachments = response.getJSONArray("data");
        if (attachments == null) {
            return attachVos;
        }
        // Each array element is bound to InvoiceAttachmentVo and then converted; the order of the
        // response is kept.
        for (InvoiceAttachmentVo attachment : attachments.toJavaList(InvoiceAttachmentVo.class)) {
            attachVos.add(attachment.toAttachVO());
        }
        return attachVos;
    }
}
