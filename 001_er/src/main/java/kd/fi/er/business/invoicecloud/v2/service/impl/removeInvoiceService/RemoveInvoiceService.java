/*
 * Base for services that drop invoices from the context before import. It holds the serial numbers
 * already on the bill, which the main constructor reads from the context and the deprecated one
 * takes as an argument. It also offers removeEmptySerialNosVo, which subclasses call before
 * matching on serial numbers.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除已导入的发票
 */
public abstract class RemoveInvoiceService extends AbstractInvoiceService {
    /**
     * 已有的发票序列号
     */
    protected Set<String> serialNos;

    /**
     * @param invoiceContext 发票上下文
     */
    public RemoveInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.serialNos = invoiceContext.getCurrentPageInvoiceSerialNos();
    }

    /**
     * @param invoiceContext 发票上下文
     * @param serialNos      票据实体上已有的发票序列号
     */
    @Deprecated
    @SdkDeprecated
    public RemoveInvoiceService(InvoiceContext invoiceContext, Set<String> serialNos) {
        super(invoiceContext);
        this.serialNos = serialNos;
    }

    public final void removeEmptySerialNosVo() {
        // Removes, in place, each InvoiceVO whose serial number is null or empty. The tip is shown
        // once per removed entry, so two blank entries show it twice.
        invoiceContext.getInvoiceVOs().removeIf(vo -> {
            if (StringUtils.isEmpty(vo.getSerialNo())) {
                invoiceContext.getView().showTipNotification(
                        ResManager.loadKDString("存在发票序列号为空的数据，请检查。", "RemoveInvoiceService_1", "fi-er-business"));
                return true;
            }
            return false;
        });
    }
}
