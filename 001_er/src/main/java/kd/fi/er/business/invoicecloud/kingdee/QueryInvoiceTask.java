/*
 * A fork/join task that queries invoice details for the half-open slice [startSerialNoIndex,
 * endSerialNoIndex) of a serial-number array and collects the outcome as BatchQueryInvoiceRespBO
 * entries. A slice shorter than threshold is sent as one comma-joined query through
 * CommonInvoiceServiceImpl. A failure is recorded as an InvoiceCloudException inside the result
 * entry instead of being thrown. A longer slice is halved, and both halves are forked and then
 * joined in order. Each task installs the captured RequestContext before doing any work, so the
 * service call runs with the caller's context on whichever worker thread executes it.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.model.BatchQueryInvoiceRespBO;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceServiceImpl;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 批量查询发票任务
 */
public class QueryInvoiceTask extends RecursiveTask<List<BatchQueryInvoiceRespBO>> {
    private static final long serialVersionUID = 6335644086573603575L;
    private static final Log log = LogFactory.getLog(QueryInvoiceTask.class);
    /**
     * Slice length at or above which the task splits. At Integer.MAX_VALUE, every slice shorter
     * than that is queried in a single call.
     */
    private int threshold = Integer.MAX_VALUE;
    /**
     * Start is inclusive and end exclusive, matching the bounds StringUtils.join takes.
     */
    private int startSerialNoIndex;
    private int endSerialNoIndex;
    private String[] serialNos;
    /**
     * Supplies the company fields copied into every slice's query; its own serial number is not
     * read.
     */
    private QueryInvoiceDetailBO baseQueryInvoiceDetailBO;
    private RequestContext requestContext;
    /**
     * Passed through to the query service; the delegating constructor leaves it null.
     */
    private PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy = null;

    @Deprecated
    private QueryInvoiceTask(QueryInvoiceDetailBO queryInvoiceDetailBO, String[] serialNos, int startSerialNoIndex, int endSerialNoIndex, RequestContext requestContext) {
        // Delegates with no plugin proxy; the split branch of compute builds its subtasks through
        // this constructor.
        this(queryInvoiceDetailBO, serialNos, startSerialNoIndex, endSerialNoIndex, requestContext, null);
    }
    public QueryInvoiceTask(QueryInvoiceDetailBO queryInvoiceDetailBO, String[] serialNos, int startSerialNoIndex, int endSerialNoIndex, RequestContext requestContext
            , PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) {
        this.startSerialNoIndex = startSerialNoIndex;
        this.endSerialNoIndex = endSerialNoIndex;
        this.serialNos = serialNos;
        this.baseQueryInvoiceDetailBO = queryInvoiceDetailBO;
        this.requestContext = requestContext;
        this.afterSelectInvoicePluginProxy = afterSelectInvoicePluginProxy;
    }


    @Override
    protected List<BatchQueryInvoiceRespBO> compute() {
        // Set first, so both the service call and the trace id lookup in the error path see the
        // caller's context.
        RequestContext.set(this.requestContext);
        List<BatchQueryInvoiceRespBO> result = Collections.synchronizedList(Lists.newArrayList());
        // An empty or inverted range returns the empty list without calling the service.
        if (startSerialNoIndex >= endSerialNoIndex) {
            return result;
        }
        if (endSerialNoIndex - startSerialNoIndex < threshold) {

            QueryInvoiceDetailBO queryInvoiceVO = new QueryInvoiceDetailBO();
            // Joins serialNos[start] through serialNos[end-1] with commas; for example, start 0
            // and end 3 over ["A","B","C","D"] give "A,B,C".
            queryInvoiceVO.setSerialNo(StringUtils.join(serialNos, ",", startSerialNoIndex, endSerialNoIndex));
            queryInvoiceVO.setBxdKey(baseQueryInvoiceDetailBO.getBxdKey());
            queryInvoiceVO.setCompanyName(baseQueryInvoiceDetailBO.getCompanyName());
            queryInvoiceVO.setTaxNo(baseQueryInvoiceDetailBO.getTaxNo());
            queryInvoiceVO.setCostCompany(baseQueryInvoiceDetailBO.getCostCompany());
            log.info("【发票云】校验发票时的数据：" + queryInvoiceVO);

            BatchQueryInvoiceRespBO batchQueryInvoiceRespBO = new BatchQueryInvoiceRespBO();
            try {
                CommonInvoiceServiceImpl commonInvoiceService = InvoiceServiceFactory
                        .getSingletonService(CommonInvoiceServiceImpl.class);
                // If the factory yields no service instance, nothing is added and this slice
                // contributes an empty result.
                if (commonInvoiceService != null) {
                    List<InvoiceVO> invoiceDetail = commonInvoiceService.queryInvoiceVos(queryInvoiceVO, afterSelectInvoicePluginProxy);
                    batchQueryInvoiceRespBO.setInvoiceVOs(invoiceDetail);
                    result.add(batchQueryInvoiceRespBO);
                }
            }
            catch (Exception e) {
                // Any exception is logged and wrapped, together with the current trace id, into
                // the response entry, so callers inspect each entry's exception rather than
                // catching one from join.
                log.error(e);
                batchQueryInvoiceRespBO.setException(
                        new InvoiceCloudException(
                                String.format(ResManager.loadKDString("【发票云】异常%s",
                                "QueryInvoiceTask_0", "fi-er-business", new Object[0]), RequestContext.get().getTraceId()),
                                e
                                )
                        );
                result.add(batchQueryInvoiceRespBO);
            }
        }
        else {
            // 找出中点
            int mid = (endSerialNoIndex + startSerialNoIndex) / 2;
            // Integer midpoint: start 0 and end 5 give mid 2, so the left task covers indices 0
            // and 1 and the right task covers 2 through 4.
            QueryInvoiceTask left = new QueryInvoiceTask(baseQueryInvoiceDetailBO, serialNos, startSerialNoIndex, mid, this.requestContext);
            left.fork();        // 执行子任务
            QueryInvoiceTask right = new QueryInvoiceTask(baseQueryInvoiceDetailBO, serialNos, mid, endSerialNoIndex, this.requestContext);
            right.fork();
            // Left results are appended before right ones, so entries keep serial-number order
            // across the halves.
            result.addAll(left.join());
            result.addAll(right.join());
        }
        return result;
    }
}
