/*
 * Turns the invoice cloud's invoice-detail JSON into model objects with fastjson.
 * parseInvoiceDetailReturnVO parses the whole response with a per-call parser config that routes
 * Date fields through InvoiceDateFormatDeserializer, and parseInvoiceVO builds on it to return
 * just the invoice list. Any failure while parsing surfaces as an InvoiceCloudException.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceDateFormatDeserializer;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票json处理类
 */
public class InvoiceJsonParseUtils {
    private static final Log log = LogFactory.getLog(InvoiceJsonParseUtils.class);

    /**
     * 解析发票云invoiceDetailRetrunVO#getData()
     *
     * @param apiReturnJson 发票云返回json
     * @return 发票列表，无数据时返回空List，不是null
     */
    @SdkDeprecated
    public static List<InvoiceVO> parseInvoiceVO(String apiReturnJson) throws InvoiceCloudException {
        // Both a null detail object and a null or empty data list give Collections.emptyList(),
        // which is immutable, so callers can read it but not add to it.
        InvoiceDetailRetrunVO invoiceDetailRetrunVO = parseInvoiceDetailReturnVO(apiReturnJson);
        if (invoiceDetailRetrunVO == null) {
            return Collections.emptyList();
        }
        List<InvoiceVO> invoice = invoiceDetailRetrunVO.getData();
        if (invoice == null || invoice.isEmpty()) {
            return Collections.emptyList();
        }
        // A non-empty list is the parsed object's own list, not a copy.
        return invoice;
    }

    /**
     * 解析发票云invoiceDetailRetrunVO
     *
     * @param apiReturnJson 发票云返回json
     * @return 发票详情，可能为null，需要判断！
     */
    @SdkDeprecated
    public static InvoiceDetailRetrunVO parseInvoiceDetailReturnVO(String apiReturnJson) throws InvoiceCloudException {
        InvoiceDetailRetrunVO invoiceDetailRetrunVO = null;
        try {
            // A new ParserConfig on each call keeps the custom Date deserializer out of fastjson's
            // global configuration.
            ParserConfig config = new ParserConfig();
            //日期字段反序列化
            config.putDeserializer(Date.class, InvoiceDateFormatDeserializer.getInstance());
            // Only the default parser features apply; the empty Feature array adds none.
            invoiceDetailRetrunVO = JSON.parseObject(apiReturnJson, InvoiceDetailRetrunVO.class, config,
                    JSON.DEFAULT_PARSER_FEATURE, new Feature[0]);
        } catch (Exception e) {
            // Any exception is wrapped, not just syntax errors, and the message carries the raw
            // response text so the failing payload stays with the exception.
            throw new InvoiceCloudException(new StringBuilder(ResManager.loadKDString("发票云返回的发票详情解析异常，请联系管理员。", "InvoiceJsonParseUtils_0"
                    , "fi-er-business")).append(",apiReturnJson:").append(apiReturnJson).toString(), e);
        }
        // A null from fastjson is passed back unchanged, which is why parseInvoiceVO checks for
        // it.
        return invoiceDetailRetrunVO;
    }
}
