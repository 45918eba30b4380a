/*
 * Rejects an import when any invoice has no type or has a type that is not an enabled invoice type
 * record. It collects the distinct types, loads the enabled records that match them, and writes an
 * error result into the context when some are missing.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票类型校验：导入的发票的类型须是已启用的发票类型（er_invoicetype），否则不允许导入。
 */
public class InvoiceTypeValidator implements InvoiceValidator {

    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context) {
        List<InvoiceVO> invoiceVOs = context.getInvoiceVOs();
        if (invoiceVOs == null || invoiceVOs.isEmpty()) {
            return;
        }
        // Null types are dropped here and checked separately below; the sorted set keeps the type
        // list in the message in a stable order.
        Set<String> invoiceTypes = invoiceVOs.stream().map(InvoiceVO::getInvoiceType).filter(Objects::nonNull)
                .collect(Collectors.toCollection(TreeSet::new));
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("number", "in", invoiceTypes));
        // Only records that are enabled and carry one of the collected numbers come back.
        Set<String> enabledTypes = InvoiceTypeUtils.loadInvoiceTypes(new QFilter[]{filter}).stream()
                .map(type -> type.getString("number")).collect(Collectors.toSet());
        Set<String> notEnabledTypes = new TreeSet<>(invoiceTypes);
        // Example: types 01, 04 and 99 with 01 and 04 enabled leave 99, which the message then
        // reports.
        notEnabledTypes.removeAll(enabledTypes);
        boolean hasNoType = invoiceVOs.stream().anyMatch(vo -> vo.getInvoiceType() == null);
        if (notEnabledTypes.isEmpty() && !hasNoType) {
            return;
        }
        InvoiceProcessResult processResult = new InvoiceProcessResult();
        InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
        processMessage.setLevel("error");
        processMessage.setMessage(String.format(ResManager.loadKDString("发票类型未启用或不存在：%s", "InvoiceTypeValidator_0",
                "fi-er-formplugin"), String.join(",", notEnabledTypes)));
        processResult.getProcessResult().add(processMessage);
        // The error-level result is keyed by this validator's class name in the context's result
        // map.
        context.getInvoiceResult().put(getClass().getName(), processResult);
    }
}
