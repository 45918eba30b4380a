/*
 * Parses the JSON string returned by the invoice selection page into a PCReturnVO with fastjson
 * and returns the serial numbers of the chosen invoices as a set. Parse errors and a null parse
 * result both become an InvoiceCloudException with a localized message, after the raw input is
 * logged. A missing or empty invoice list raises a separate "no invoice selected" exception.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.pc.DataVO;
import kd.fi.er.common.model.invoice.pc.InvoiceDataVO;
import kd.fi.er.common.model.invoice.pc.PCReturnVO;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCloudDeserializeServicePC implements IWebJsonParseService {

    private static final Log log = LogFactory.getLog(InvoiceCloudDeserializeServicePC.class);

    @Override
    public Set<String> getSerialNosFromWeb(String rawStr) throws InvoiceCloudException {
        PCReturnVO pcReturnVO = getPCReturnVOFromStr(rawStr);
        DataVO dataVO = pcReturnVO.getData();
        // Checked after parsing, so a well-formed reply with no invoices is reported as no
        // selection rather than as a parse error.
        if (dataVO == null || dataVO.getInvoiceData() == null || dataVO.getInvoiceData().size() < 1) {
            throw new InvoiceCloudException(ResManager.loadKDString("未选中任何发票。",
                    "InvoiceCloudDeserializeServicePC_1", "fi-er-business", new Object[0]));
        }

        // 非空数据可以采用这种方式进行反序列化
        List<InvoiceDataVO> invoiceDatas = pcReturnVO.getData().getInvoiceData();
        // Collecting to a set drops duplicates: two entries with the same serial number give one
        // element.
        return invoiceDatas.stream().map(invoice -> invoice.getSerialNo()).collect(Collectors.toSet());
    }

    private PCReturnVO getPCReturnVOFromStr(String rawStr) throws InvoiceCloudException {
        String errorMsg = ResManager.loadKDString("选择的发票返回数据反序列化异常，请联系管理员。",
                "InvoiceCloudDeserializeServicePC_0", "fi-er-business", new Object[0]);
        try {
            PCReturnVO pcReturnVO = null;
            pcReturnVO = JSON.parseObject(rawStr, PCReturnVO.class);
            if (pcReturnVO == null) {
                log.info("反序列化前的数据:" + StringUtils.defaultIfBlank(rawStr, ""));
                throw new InvoiceCloudException(errorMsg);
            }
            return pcReturnVO;
        } catch (Exception e) {
            log.info("反序列化前的数据:" + StringUtils.defaultIfBlank(rawStr, ""), e);
            throw new InvoiceCloudException(errorMsg);
        }
    }
}
