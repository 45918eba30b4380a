/*
 * Strips from the invoice context the invoices that have no serial number or whose serial number
 * is already on the current bill, and reports what was dropped. process() first calls the
 * inherited removeEmptySerialNosVo. It then removes, in place, each InvoiceVO whose serial number
 * is in the inherited serialNos set, and records info messages in an InvoiceProcessResult stored
 * in the context under this class's name. For removed electronic invoices it writes their
 * validation messages back onto the matching invoice entry rows of dataModel and, when one is
 * given, pDataModel.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 删除已导入的发票
 */
public class RemoveDuplicateInvoiceServiceImpl extends RemoveInvoiceService {
    private static final Log logger = LogFactory.getLog(RemoveDuplicateInvoiceServiceImpl.class);


    /**
     * 发票明目数据
     */
    private static final String INVOICE_ENTRY = "invoiceentry";
    /**
     * 报销单or申请单
     */
    private IDataModel dataModel;//报销单 or 申请单
    /**
     * 附加的数据模型
     */
    private IDataModel pDataModel;

    /**
     * @param invoiceContext
     * @param dataModel
     */
    @SdkDeprecated
    public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    /**
     * @param invoiceContext 发票上下文
     * @param serialNos      票据实体上已有的发票序列号（未使用）
     * @param dataModel
     */
    @Deprecated
    @SdkDeprecated
    public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, Set<String> serialNos, IDataModel dataModel) {
        // Delegates with a null pDataModel, so only the main model ever gets validation messages
        // written.
        this(invoiceContext, serialNos, dataModel, null);
    }

    /**
     * @param invoiceContext 发票上下文
     * @param serialNos      票据实体上已有的发票序列号（未使用）
     * @param dataModel
     */
    @Deprecated
    public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, Set<String> serialNos, IDataModel dataModel, IDataModel pDataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        // pDataModel may be null, in which case updateValidateMessage returns at once for it.
        this.pDataModel = pDataModel;
    }

    /**
     * 删除已导入的发票
     */
    @Override
    public void process() {
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        // The result is registered in the context before any filtering, so it exists even when
        // nothing is removed.
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        ipr.setServiceName(this.getClass().getName());
        // 1.先过滤掉发票序列号为空的数据，并提示用户
        removeEmptySerialNosVo();

        // 2.剔除票据已有的发票
        List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
        Set<InvoiceVO> duplicates = new HashSet<>(1);
        Iterator<InvoiceVO> iterator = invoiceVOs.iterator();
        // Removing through the iterator shrinks the context's own list while walking it, so
        // services that run later see only the invoices that are left.
        while (iterator.hasNext()) {
            InvoiceVO vo = iterator.next();
            if (serialNos.contains(vo.getSerialNo())) {
                duplicates.add(vo);
                iterator.remove();
            }
        }
        // 剔除票据已有的发票，日志打印
        if (duplicates.size() > 0) {
            // The message shows the whole set of serial numbers on the bill next to the invoice
            // numbers of the removed entries.
            String dupSerialInfo = String.format(ResManager.loadKDString("单据上已有发票序列号：%1$s，重复的发票：%2$s", "RemoveDuplicateInvoiceServiceImpl_0", "fi-er-business"),
                    serialNos, duplicates.stream().map(InvoiceVO::getInvoiceNo).collect(Collectors.toList()));
            ipr.getProcessResult().add(new InvoiceProcessMessage(dupSerialInfo, "info"));

            // 2.1 找出重复的【电子发票】，并更新票据上对应发票明目的【校验结果】字段
            Set<String> eTypes = InvoiceTypeUtils.loadEInvoiceTypes();
            // An invoice counts as electronic only if its invoice type is in the loaded set of
            // electronic types.
            Set<InvoiceVO> eInvoiceVos = duplicates.stream()
                    .filter(e -> eTypes.contains(e.getInvoiceType())) // 重复的发票里面的电子发票
                    .collect(Collectors.toSet());

            String dupInvoiceInfo = String.format(ResManager.loadKDString("电子发票类型：%1$s，重复的电子发票：%2$s", "RemoveDuplicateInvoiceServiceImpl_1", "fi-er-business"),
                    eTypes, eInvoiceVos.stream().map(InvoiceVO::getInvoiceNo).collect(Collectors.toList()));
            logger.info(dupSerialInfo + dupInvoiceInfo);
            ipr.getProcessResult().add(new InvoiceProcessMessage(dupInvoiceInfo, "info"));

            // Below, null validation messages become empty strings because Collectors.toMap
            // rejects null values. When two invoices share a serial number, the later one wins.
            // Keys are never empty, since step 1 already dropped blank serial numbers.
            if (eInvoiceVos.size() > 0) {
                // 更新单据上已有的电子发票校验字段
                Map<String, String> validateMap = eInvoiceVos.stream().collect(
                        Collectors.toMap(
                                InvoiceVO::getSerialNo,
                                i -> i.getValidateMessage() == null ? "" : i.getValidateMessage(),
                                (existing, replacement) -> replacement
                        )
                );
                updateValidateMessage(validateMap, dataModel);
                // Both models get the same map, and each call returns early if its model is null.
                updateValidateMessage(validateMap, pDataModel);
            }
        }
    }

    /**
     * 更新票据发票明目上的校验结果
     *
     * @param validateMap 要填充的发票序列号和消息map
     * @param dataModel   数据模型
     */
    private void updateValidateMessage(Map<String, String> validateMap, IDataModel dataModel) {
        if (dataModel == null) {
            return;
        }
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        // Bills whose entity type has no invoice entry collection are skipped rather than raising
        // an error.
        if (dataEntity.getDynamicObjectType().getProperty(INVOICE_ENTRY) == null) {
            return;
        }
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection(INVOICE_ENTRY);
        Set<String> eInvoiceSerialNos = validateMap.keySet();
        int size = collection.size();
        // 按发票序列号匹配明目行，写入校验结果
        for (int i = 0; i < size; i++) {
            DynamicObject entry = collection.get(i);
            // Rows are matched on their serialno field. Every row with a matching serial number is
            // updated, not just the first one, and the index i makes setValue write to that row.
            String serialNo = entry.getString("serialno");
            if (eInvoiceSerialNos.contains(serialNo)) {
                // The stored text is first passed through InvoiceUtils.getLimitedValidateMessage,
                // not written raw.
                dataModel.setValue("validatemessage", InvoiceUtils.getLimitedValidateMessage(validateMap.get(serialNo)), i);
            }
        }
    }
}
