/*
 * Maps each invoice source page to a stateless singleton service that turns the page's returned
 * data into imported invoices. The cloud service either reuses invoice details already placed in
 * the return data under the isquery key or queries details by the comma-separated serial numbers.
 * It then hands them to the plugin's executeProcess and refreshes attachments. The pool service
 * reads invoice data straight from the returned JSON and saves the attachments it carries. The
 * outside-reference service uses the cloud service's mobile path on the PC as well, and all three
 * share the query and empty-list guards in queryBySerialNos and importInvoices.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入发票插件的结果处理服务：
 * <ul>
 * <li>发票云：返回 state（0 为成功）与 msg（逗号分隔的发票序列号），按序列号查询发票明细后导入；</li>
 * <li>发票池：返回发票数据（invoiceData 或 data），直接导入；</li>
 * <li>外部参照：返回报文中带发票序列号，按序列号查询发票明细后导入。</li>
 * </ul>
 */
public class InvoicePluginServiceFactory {

    /**
     * Logs query failures before they are rethrown as KDException.
     */
    private static final Log log = LogFactory.getLog(InvoicePluginServiceFactory.class);

    /**
     * 已查询的发票明细（JSON数组），由导入前的判断放入返回数据，避免再次查询
     */
    private static final String IS_QUERY = "isquery";

    /**
     * None of the services has fields, so each instance is shared by every plugin; the getters
     * below only hand these out.
     */
    private static final InvoiceFormPluginService INVOICE_CLOUD = new InvoiceCloudService();
    private static final InvoiceFormPluginService XH_INVOICE = new XhInvoiceService();
    private static final InvoiceFormPluginService OUTSIDE_INVOICE = new OutSideInvoiceService();

    /**
     * Static access only.
     */
    private InvoicePluginServiceFactory() {
    }

    /**
     * 发票云
     */
    public static InvoiceFormPluginService getInstance() {
        return INVOICE_CLOUD;
    }

    /**
     * 发票池
     */
    public static InvoiceFormPluginService getXhInvoiceService() {
        return XH_INVOICE;
    }

    /**
     * 外部参照
     */
    public static InvoiceFormPluginService getOutSideInvoiceService() {
        return OUTSIDE_INVOICE;
    }

    /**
     * 按序列号查询发票明细
     */
    static List<InvoiceVO> queryBySerialNos(AbstractImportInvoicePlugin plugin, String serialNos) {
        // A blank serial number string skips the remote query and yields an empty list, so callers
        // can call isEmpty without a null check.
        if (StringUtils.isBlank(serialNos)) {
            return Collections.emptyList();
        }
        QueryInvoiceDetailBO queryBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNos);
        try {
            // The plugin's after-select proxy is passed along with the query object built from the
            // plugin and the serial numbers.
            return APIHelper.queryInvoiceDetailBySerialNo(queryBO, plugin.getAfterSelectInvoicePluginProxy());
        } catch (Exception e) {
            log.error(e);
            // Any query failure is logged and then raised as a KDException carrying the full
            // throwable text, which stops the import.
            throw new KDException(ThrowableHelper.toString(e));
        }
    }

    static void importInvoices(AbstractImportInvoicePlugin plugin, List<InvoiceVO> invoiceVOs) {
        // A null or empty list never reaches executeProcess, so no empty import run is started.
        if (invoiceVOs != null && !invoiceVOs.isEmpty()) {
            plugin.executeProcess(invoiceVOs);
        }
    }

    /**
     * 发票云：电脑端返回 Map（state、msg、可能已带 isquery），移动端返回报文字符串
     */
    private static class InvoiceCloudService implements InvoiceFormPluginService {

        @Override
        public void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
            Object returnData = event.getReturnData();
            // Anything other than a Map, including null when the page closes without data, is
            // ignored.
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // The state is compared as text, so both the number 0 and the string "0" count as
            // success; a missing state becomes "null" and fails.
            if (!"0".equals(String.valueOf(returnMap.get("state")))) {
                Object msg = returnMap.get("msg");
                // On failure msg holds the error text, which is shown only when it is not blank.
                if (msg != null && StringUtils.isNotBlank(msg.toString())) {
                    plugin.getView().showErrorNotification(msg.toString());
                }
                return;
            }
            // On success msg holds the serial numbers; details already queried under isquery are
            // parsed instead, so the same invoices are not fetched twice.
            Object queried = returnMap.get(IS_QUERY);
            List<InvoiceVO> invoiceVOs = queried != null
                    ? JSON.parseArray(queried.toString(), InvoiceVO.class)
                    : queryBySerialNos(plugin, (String) returnMap.get("msg"));
            importInvoices(plugin, invoiceVOs);
            // Attachments are refreshed even when no invoices were imported.
            InvoicePluginUtils.getInvoiceAttachments(plugin);
        }

        @Override
        public void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
            // On mobile, details that were already queried come from the plugin's cached query map
            // rather than from the event.
            Map queryMap = plugin.getQueryInvoiceMap();
            List<InvoiceVO> invoiceVOs;
            if (queryMap != null && queryMap.get(IS_QUERY) != null) {
                invoiceVOs = JSON.parseArray(queryMap.get(IS_QUERY).toString(), InvoiceVO.class);
            } else {
                Object returnData = event.getReturnData();
                // The event data is read as a string and its serial numbers are extracted before
                // the query; null data means nothing is imported.
                invoiceVOs = returnData == null ? Collections.emptyList()
                        : queryBySerialNos(plugin, InvoicePluginUtils.getOutSideInvoiceSerialNos(returnData.toString()));
            }
            importInvoices(plugin, invoiceVOs);
            InvoicePluginUtils.getInvoiceAttachments(plugin);
        }

        @Override
        public void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
            Object returnData = event.getReturnData();
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            if (!"0".equals(String.valueOf(returnMap.get("state")))) {
                return;
            }
            // The edited invoice replaces the current invoice row; without a current row there is
            // nothing to replace.
            int row = plugin.getView().getModel().getEntryCurrentRowIndex("invoiceentry");
            if (row < 0) {
                return;
            }
            // The old serial number is read before the query so editInvoice can find the row to
            // update. Only the first returned invoice is used, and an empty result leaves the bill
            // unchanged.
            String oldSerialNo = (String) plugin.getView().getModel().getValue("serialno", row);
            List<InvoiceVO> invoiceVOs = queryBySerialNos(plugin, (String) returnMap.get("msg"));
            if (!invoiceVOs.isEmpty()) {
                plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
            }
        }

        @Override
        public void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
            // Deleting an attachment only needs the bill's invoice attachments reloaded.
            InvoicePluginUtils.getInvoiceAttachments(plugin);
        }
    }

    /**
     * 发票池：返回发票数据本身
     */
    private static class XhInvoiceService extends InvoiceCloudService {

        /**
         * Only the PC import differs; mobile import, edit and attachment deletion are inherited
         * from the cloud service.
         */
        @Override
        public void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
            Object returnData = event.getReturnData();
            if (returnData == null) {
                return;
            }
            // Data that is not a JSONObject, such as a plain Map, is converted by serializing it
            // and parsing it again.
            JSONObject data = returnData instanceof JSONObject ? (JSONObject) returnData : JSON.parseObject(JSON.toJSONString(returnData));
            SimpleXhInvoiceVO simpleXhInvoiceVO = JSON.parseObject(data.toJSONString(), SimpleXhInvoiceVO.class);
            // invoiceData is tried first. When it is absent the top-level data array is used, and
            // if that is absent too, importInvoices skips the empty list.
            List<InvoiceVO> invoiceVOs = simpleXhInvoiceVO == null ? null : simpleXhInvoiceVO.getInvoiceData();
            if (invoiceVOs == null) {
                JSONArray array = data.getJSONArray("data");
                invoiceVOs = array == null ? Collections.emptyList() : array.toJavaList(InvoiceVO.class);
            }
            importInvoices(plugin, invoiceVOs);
            // Attachments arrive with the pool data and are saved directly instead of being
            // fetched as cloud attachments are.
            if (simpleXhInvoiceVO != null) {
                InvoicePluginUtils.saveAttachment(plugin, plugin.getView(), simpleXhInvoiceVO.getAttachData());
            }
        }
    }

    /**
     * 外部参照：返回报文中带发票序列号
     */
    private static class OutSideInvoiceService extends InvoiceCloudService {

        @Override
        public void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
            // PC return data is handled exactly as on mobile: cached isquery details are used if
            // present, otherwise serial numbers are parsed from the returned text.
            afterImportInvoiceMob(plugin, event);
        }
    }
}
