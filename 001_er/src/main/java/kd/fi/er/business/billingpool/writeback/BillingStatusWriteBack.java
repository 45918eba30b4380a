/*
 * Sets a pool invoice's billstatus after a write-off and keeps its relation rows up to date.
 * Forward: a submit that is not expense sync gives J. An audit gives J for a partly used
 * multi-reimburse invoice, otherwise K. Other operation types keep the status. updateRelation then
 * makes sure a relation row exists. Reverse: for expense sync, the bill ids being reversed are
 * subtracted from the related ids; if none remain, the invoice is flagged for deletion, otherwise
 * the status is J. Without expense sync, the status depends on how many related bills there are.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;

public class BillingStatusWriteBack implements IBillingWriteBack {
    // 冲销单据信息
    private WriteOffBillingInfo writeOffInfo = null;

    public BillingStatusWriteBack(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    @Override
    public void doWriteBack() {

        // 回写billingpool关联单据信息
        if (writeOffInfo.isForward()) {
            // 正向流程，更新为已报销。同向报销流程中，如果只能报销部分，需更新状态为报销中。
            DynamicObject dataEntity = (DynamicObject)writeOffInfo.getDataEntity();
            // A submit with expense sync leaves billstatus unchanged, but updateRelation still
            // runs below.
            if ("submit".equals(writeOffInfo.getWriteOffArgs().getOperateType())
                    && !Boolean.TRUE.equals(writeOffInfo.isExpensesync())) {
                dataEntity.set("billstatus", "J");
            } else if ("audit".equals(writeOffInfo.getWriteOffArgs().getOperateType())) {

                // Example with multi-reimburse: total 100 and used 60 give J, while used 100 gives
                // K. Without multi-reimburse an audit always gives K.
                if (writeOffInfo.getWriteOffArgs().isMutilreimburse()
                        && writeOffInfo.getUsedAmt().compareTo(writeOffInfo.getTotalAmt()) != 0) {
                    // 只能部分报销的发票，如果余额不为0，更新可用金额，但状态为报销中
                    dataEntity.set("billstatus", "J");
                } else {
                    dataEntity.set("billstatus", "K");
                }
            }
            updateRelation(dataEntity);
        } else {
            DynamicObject dataEntity = (DynamicObject)writeOffInfo.getDataEntity();
            DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
            // Collects related bill ids into a set, so several rows for the same bill count once.
            Set<Long> relBills = voucherentity.stream().map(v -> v.getLong("relbillid")).collect(Collectors.toSet());

            if (Boolean.TRUE.equals(writeOffInfo.isExpensesync())) {
                // 费用解析流程反向更新
                List<BillingWrtieBackArgs> writeOffArgList = writeOffInfo.getWriteOffArgList();
                // Example: rows for bills 1 and 2 with reversed tids [2] leave {1}, so the status
                // becomes J. Tids [1, 2] leave nothing, so setNeedDelete(true) is called and no
                // status is set.
                relBills.removeAll(writeOffArgList.stream().map(v -> v.getTid()).collect(Collectors.toList()));
                if (relBills.size() == 0) {
                    writeOffInfo.setNeedDelete(true);
                } else {
                    if ("invalid".equals(writeOffInfo.getWriteOffArgs().getOperateType())) {
                        removeRelation(dataEntity);
                    }
                    dataEntity.set("billstatus", "J");
                }
            } else {
                // The set still includes the bill being reversed, since no rows are removed in
                // this branch. Example: {5} gives E and {5, 7} gives J.
                if (relBills.size() > 1) {
                    dataEntity.set("billstatus", "J");
                } else {
                    dataEntity.set("billstatus", "E");
                }
            }
        }

    }

    /**
     * Looks through the rows until one's relbillid equals the tid of any entry in the write-off
     * arg list. The loop stops there, so voucherInfos points at that row. With no match, it adds a
     * row built from the single primary write-off args. With a match, it only refreshes
     * issmallreim on the matched row. It finishes by rebuilding relbill and relbilltype.
     */
    private void updateRelation(DynamicObject dataEntity) {
        DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
        Iterator<DynamicObject> iterator = voucherentity.iterator();
        boolean exist = false;
        DynamicObject voucherInfos = null;
        // 找到匹配的关联行即停止，保证后续更新的是该行
        while (!exist && iterator.hasNext()) {
            voucherInfos = iterator.next();
            List<BillingWrtieBackArgs> writeOffArgList = writeOffInfo.getWriteOffArgList();
            for (BillingWrtieBackArgs writeBackArg : writeOffArgList) {
                // Long.equals: the tid and relbillid must have the same value.
                if (writeBackArg.getTid().equals(voucherInfos.getLong("relbillid"))) {
                    exist = true;
                    break;
                }
            }
        }
        if (!exist) {
            DynamicObject addNew = voucherentity.addNew();
            addNew.set("relbillid", writeOffInfo.getWriteOffArgs().getTid());
            addNew.set("relentryid", writeOffInfo.getWriteOffArgs().gettEntryid());
            addNew.set("entityid", writeOffInfo.getWriteOffArgs().getEntityType());
            addNew.set("relbills", writeOffInfo.getWriteOffArgs().getBillno());
            addNew.set("issmallreim", writeOffInfo.getWriteOffArgs().isSmallReimburse());
        } else {
            voucherInfos.set("issmallreim", writeOffInfo.getWriteOffArgs().isSmallReimburse());
        }
        // 冗余关联单据单号和单据类型
        calcRelBills(dataEntity, voucherentity);

    }

    /**
     * Removes every row, not only the first, whose relbillid equals the primary args' tid. It uses
     * the iterator so the collection can be changed while looping, then rebuilds the redundant
     * fields.
     */
    private void removeRelation(DynamicObject dataEntity) {
        DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
        Iterator<DynamicObject> iterator = voucherentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject voucherInfos = iterator.next();
            if (writeOffInfo.getWriteOffArgs().getTid().equals(voucherInfos.getLong("relbillid"))) {
                iterator.remove();
            }
        }
        calcRelBills(dataEntity, voucherentity);
    }
}
