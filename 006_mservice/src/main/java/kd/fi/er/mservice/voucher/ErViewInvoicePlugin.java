/*
 * Builds the invoice display results a voucher page asks for, given a map of bill type to bill
 * ids. Only public, trip, checking-pay and daily reimbursement bill types are handled. For each,
 * the bills are loaded by id, and each requested id that loads nothing gets a failure result.
 * Loaded bills are turned into results by one of two paths, chosen once per call from the invoice
 * cloud config flag. Results from every bill type collect in one list, and only the first entry is
 * logged.
 */
package kd.fi.er.mservice.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * <p>财务云-总账-凭证查询发票信息插件</p>
 *
 */
public class ErViewInvoicePlugin implements IViewInvoicePlugin {

    private Log log = LogFactory.getLog(ErViewInvoicePlugin.class);
    @Override
    public List<InvoiceResult> view(Map<String, List<Long>> map) {
        // The whole input map is written to the log as JSON before any processing.
        log.info("总账凭证页查询发票信息入参： {}", SerializationUtils.toJsonString(map));
        // 组合返回值
        List<InvoiceResult> results = new ArrayList<>(2);
        // 是不是爱无忧
        boolean aws = !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();

        // The same field list is used for every load; invoiceentry.serialno brings the invoice
        // entry rows along with the bill header.
        String sql = "id, billno, company, costcompany, invoiceentry.serialno ";
        for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
           String billType = entry.getKey();
           // Any other bill type is skipped with only a log line, so it adds nothing to the
           // results, not even a failure result.
           if (!ErEntityTypeUtils.isPublicReimburseBill(billType)
               && !ErEntityTypeUtils.isTripReimburseBill(billType)
               && !ErEntityTypeUtils.isCheckingpayBill(billType)
               && !ErEntityTypeUtils.isDailyReimburseBill(billType)) {
               log.info("单据类型: {}不处理", entry.getKey());
               // 暂时不处理其他单据的单据
               continue;
            }


           QFilter qFilter = new QFilter("id", "in", entry.getValue());

           DynamicObject[] dyns =  BusinessDataServiceHelper.load(entry.getKey(), sql, new QFilter[] {qFilter});
           // 查询到的单据
            Set<Long> existIds = Arrays.stream(dyns).map(m -> m.getLong("id")).collect(Collectors.toSet());
            // The requested ids are copied into a set, so duplicate ids collapse. For example, a
            // request of [5, 5, 7] where only 5 loads yields one failure result, for 7.
            Set<Long> ids = new HashSet<>(entry.getValue());
            // 计算差集
            ids.removeAll(existIds);
            for (Long id : ids) {
                log.warn("未查询到单据信息");
                InvoiceResult result = ShowInvoiceOrAttachmentUtil.buildFailResult(entry.getKey(),
                   id, ResManager.loadKDString("未查询到单据信息。", "ErViewInvoicePlugin_1", "fi-er-business"));
                results.add(result);
            }
            // On this path each loaded bill gets its own result, so results grow by one per bill.
            if (aws) {
                    for(DynamicObject d: dyns){
                        InvoiceResult result = ShowInvoiceOrAttachmentUtil.getShowInvoiceParameter(aws, d);
                        results.add(result);
                    }
            } else if (dyns.length > 0) {
                // 星瀚发票云：按单据合并展示发票

                FormShowParameter parameter = new FormShowParameter();
                // All loaded bills of this type go into one parameter map, so this path adds
                // exactly one result per bill type. The length check above keeps dyns[0] below
                // from failing when nothing loaded.
                Map<String, Object> customParams = InvoiceServiceHelper.buildXhShowMulInvoiceParameter(billType,
                   Arrays.stream(dyns).collect(Collectors.toList()), null);
                parameter.setCustomParams(customParams);
                // 模态展示
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("rim_view_invoice");
                InvoiceResult result = new InvoiceResult();
                result.setSuccess(true);
                result.setFormShowParameter(parameter);
                result.setEntityId(billType);
                // The bill id is the id of the first loaded bill of this type.
                result.setBillId(dyns[0].getLong("id"));
                results.add(result);
            }
        }
        // Only the first result is logged. Its custom params are logged only when a form parameter
        // carrying them is set, so a failure result logs just the summary line.
        if (results.size() > 0) {
            InvoiceResult result = results.get(0);
            log.info("entityId: {}, billid: {}, success: {}, errorMsg: {}", result.getEntityId(), result.getBillId(),
                result.isSuccess(), result.getErrorMsg());
            if (result.getFormShowParameter() != null && result.getFormShowParameter().getCustomParams() != null) {
                log.info("总账凭证页查询发票信息出参： {}", SerializationUtils.toJsonString(result.getFormShowParameter().getCustomParams()));
            }
        }
        // The list is empty when the map is empty or none of its bill types is handled.
        return results;
    }
}
