/*
 * When a downstream bill is saved, brings the relation rows (voucherentity) of each loaded pool
 * record into line with that bill. Forward, it removes the bill's row from pools whose id is not
 * in the bill's billing-id list, and adds a row to listed pools that lack one. Reverse, it removes
 * the row and marks expense-sync pools left with no rows in the needDelete map shared through
 * SaveRelationInfo. Either way, calcRelBills then rebuilds each pool's redundant relbill and
 * relbilltype.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.service.SaveRelationInfo;

import org.apache.commons.collections4.CollectionUtils;

public class BillingSaveStatusWriteBack implements IBillingWriteBack {
    private static final Log log = LogFactory.getLog(BillingSaveStatusWriteBack.class);

    // 保存单据信息
    private SaveRelationInfo saveRelationInfo;

    public BillingSaveStatusWriteBack(SaveRelationInfo saveRelationInfo) {
        this.saveRelationInfo = saveRelationInfo;
    }

    @Override
    public void doWriteBack() {

        // 回写billingpool关联单据信息
        DynamicObject[] dataEntity = (DynamicObject[])saveRelationInfo.getDataEntity();
        List<Long> downStreamBillingIds = saveRelationInfo.getSaveRelationArgs().getBillingIds();
        // Returns early only when both the pool array and the id list are empty. In every other
        // case the branches below loop over dataEntity.
        if ((dataEntity == null || dataEntity.length == 0) && CollectionUtils.isEmpty(downStreamBillingIds)) {
            log.info("the billing database hasn't this bill data");
            return;
        }
        // tId is the saved bill's id, matched against each row's relbillid.
        Long tId = saveRelationInfo.getSaveRelationArgs().gettId();
        if (saveRelationInfo.isForward()) {
            for (DynamicObject billingPool : dataEntity) {
                DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                // contains uses equals, so the primary key must be a Long of the same value to
                // count as linked.
                if (!downStreamBillingIds.contains(billingPool.getPkValue())) {
                    // 下游未关联该发票则移除单据关联信息
                    for (int index = 0; index < voucherEntity.size(); index++) {
                        DynamicObject relation = voucherEntity.get(index);
                        Long relBillId = relation.getLong("relbillid");
                        if (tId.compareTo(relBillId) == 0) {
                            voucherEntity.remove(index);
                            break;
                        }
                    }
                } else {
                    // getLong is unboxed and compared as long, so any row with the same id counts
                    // as an existing relation.
                    Boolean hasRelation =
                            voucherEntity.stream().anyMatch(voucher -> tId.longValue() == voucher.getLong("relbillid"));
                    if (!hasRelation) {
                        // 如果发票已关联上游单据，关联信息不存在则新增匹配信息
                        addRelation(voucherEntity);
                    }
                }
                // Runs for every pool, changed or not, so relbill and relbilltype always match the
                // current rows.
                calcRelBills(billingPool, voucherEntity);
            }
        } else {
            for (DynamicObject billingPool : dataEntity) {
                DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                for (int index = 0; index < voucherEntity.size(); index++) {
                    DynamicObject relation = voucherEntity.get(index);
                    Long relBillId = relation.getLong("relbillid");
                    if (tId.compareTo(relBillId) == 0) {
                        voucherEntity.remove(index);
                        break;
                    }
                }
                // A pool with no rows left is queued for deletion only when isexpensesync is set
                // and its id is non-zero. The key is the pool id.
                if (voucherEntity == null || voucherEntity.isEmpty()) {
                    boolean isExpenseSync = billingPool.getBoolean("isexpensesync");
                    if (isExpenseSync) {
                        long id = billingPool.getLong("id");
                        if (id != 0) {
                            saveRelationInfo.getNeedDelete().put(id, true);
                        }
                    }
                }
                calcRelBills(billingPool, voucherEntity);
            }
        }
    }

    /**
     * Adds a row filled with the saved bill's id, entry id, entity type and bill number.
     * issmallreim is not set here.
     */
    private void addRelation(DynamicObjectCollection voucherEntity) {
        DynamicObject addNew = voucherEntity.addNew();
        addNew.set("relbillid", saveRelationInfo.getSaveRelationArgs().gettId());
        addNew.set("relentryid", saveRelationInfo.getSaveRelationArgs().gettEntryId());
        addNew.set("entityid", saveRelationInfo.getSaveRelationArgs().getEntityType());
        addNew.set("relbills", saveRelationInfo.getSaveRelationArgs().getBillNo());
    }
}
