/*
 * Hook run after standard invoice import that turns the per-invoice process results in the
 * InvoiceContext into an OperationResult shown on the form. It walks each result's process
 * messages and wraps each one as an Info-level validate entry prefixed with the service name. It
 * counts the entries and reports the operation as successful with that count.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;

public class IAfterProcessExtServiceImpl implements IAfterProcessExtService {
    @Override
    public void afterProcess(IFormView view, InvoiceContext context) {
        // The tip is shown before the results are built, so it appears ahead of the operation
        // result dialog.
        view.showTipNotification(ResManager.loadKDString("调用标准发票导入完毕二开后置处理接口。", "IAfterProcessExtServiceImpl_0",
            "fi-er-business", new Object[0]));
        // 获取发票结果
        Map<String, InvoiceProcessResult> invoiceResult = context.getInvoiceResult();
        // 显示结果
        ValidateResultCollection validateResults = new ValidateResultCollection();
        List<Object> successList = new ArrayList<Object>();
        int totalCount = 0;
        // Only the map values are used; the keys play no part in the output.
        for (Iterator<Map.Entry<String, InvoiceProcessResult>> iterator =
            invoiceResult.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, InvoiceProcessResult> entry = iterator.next();
            InvoiceProcessResult ipr = entry.getValue();
            for (InvoiceProcessMessage processMessage : ipr.getProcessResult()) {
                ValidateResult validateResult = new ValidateResult();
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setTitle("Tips");
                // The text is the service name, a full-width comma, then the message text.
                operateErrorInfo.setMessage(ipr.getServiceName() + "，" + processMessage.getMessage());
                operateErrorInfo.setLevel(ErrorLevel.Info);
                List<OperateErrorInfo> operateErrors = new ArrayList<OperateErrorInfo>();
                operateErrors.add(operateErrorInfo);
                validateResult.setAllErrorInfo(operateErrors);
                validateResults.addValidateError("", validateResult);
                // totalCount counts messages, not invoices, and successList receives the running
                // numbers. For example, two results with 2 and 1 messages give a bill count of 3
                // and a list [1, 2, 3].
                totalCount += 1;
                successList.add(totalCount);
            }
        }
        OperationResult operationResult = new OperationResult();
        operationResult.setValidateResult(validateResults);
        operationResult.setBillCount(totalCount);
        operationResult.setSuccessPkIds(successList);
        operationResult.setMessage("Tips");
        // Success is set whatever the messages say, since every entry was added at Info level.
        operationResult.setSuccess(true);
        view.showOperationResult(operationResult);
    }
}
