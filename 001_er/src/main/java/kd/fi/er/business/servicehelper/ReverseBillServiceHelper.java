/*
 * Writes reimbursement results back to other bills. One helper finds an entry row by its id.
 * Another loads source bills entity by entity and stamps them with reimbursement flags, status,
 * bill number and form id. A third recounts how many trip reimbursement bills reference each trip
 * request bill. Both write-back routines load bills through BusinessDataServiceHelper, change
 * fields in memory and save a batch only when something was loaded.
 */
package kd.fi.er.business.servicehelper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据反写（源单金额、状态）的公共方法
 */
public class ReverseBillServiceHelper {

    /**
     * 按分录内码取分录行，没有时为null
     */
    public static DynamicObject getEntryById(DynamicObjectCollection entries, Long entryId) {
        if (entries == null || entryId == null) {
            return null;
        }
        for (DynamicObject entry : entries) {
            Object pk = entry.getPkValue();
            // Keys are compared through their text, so a key held as Integer 42 or as Long 42
            // matches entryId 42.
            if (pk != null && entryId.equals(Long.valueOf(pk.toString()))) {
                return entry;
            }
        }
        return null;
    }

    /** 已提交及之后、未废弃未关闭的差旅报销单状态，计入出差申请单的报销次数 */
    private static final String[] REIMBURSING_STATUS = {"B", "C", "E", "F", "G"};

    /**
     * 反写源单（商旅结算单等）的报销信息：是否报销、是否审批、单据状态、报账状态，
     * 以及报销单的单号和表单标识（未报销时传空）。
     *
     * @param sourceBillIds 源单标识 -> 源单id
     * @param isreimburse 1 下游存在报销单，0 不存在
     * @param isapprove 1 报销单已审批，0 未审批
     */
    public static void reverseOrderStatus(Map<String, HashSet<Long>> sourceBillIds, Integer isreimburse, Integer isapprove,
                                          String billstatus, String reimburseStatus, String billno, String formId) {
        // A null map does nothing; empty id sets are skipped below, so no load runs with an empty
        // in filter.
        if (sourceBillIds == null) {
            return;
        }
        for (Map.Entry<String, HashSet<Long>> entry : sourceBillIds.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            // The map key is the entity name, and the loaded fields cover every field set below.
            DynamicObject[] sourceBills = BusinessDataServiceHelper.load(entry.getKey(),
                    "id,isreimburse,isapprove,billstatus,reimbursestatus,reimbursenum,reimbillformid",
                    new QFilter[]{new QFilter("id", "in", entry.getValue())});
            for (DynamicObject sourceBill : sourceBills) {
                // Only an Integer equal to 1 gives true, so 0 and null both give false.
                sourceBill.set("isreimburse", Integer.valueOf(1).equals(isreimburse));
                sourceBill.set("isapprove", Integer.valueOf(1).equals(isapprove));
                sourceBill.set("billstatus", billstatus);
                sourceBill.set("reimbursestatus", reimburseStatus);
                sourceBill.set("reimbursenum", billno);
                sourceBill.set("reimbillformid", formId);
            }
            if (sourceBills.length > 0) {
                SaveServiceHelper.save(sourceBills);
            }
        }
    }

    /**
     * 差旅报销单操作后反写核销的出差申请单的报销次数（reimbursetime）：
     * 按引用该申请单、已提交且未废弃关闭的差旅报销单重新计数，当前单据按本次操作计入或不计入。
     *
     * @param tripReimburseBill 差旅报销单
     * @param isDelete 删除（当前单据不计入）
     * @param isSubmit 提交（当前单据计入）
     * @param isAudit 审核（当前单据计入）
     * @param isUnAudit 反审核、撤销（当前单据不计入）
     */
    public static void writeTripreqbillFromTripreimbursebill(DynamicObject tripReimburseBill, boolean isDelete, boolean isSubmit,
                                                             boolean isAudit, boolean isUnAudit) {
        // A null bill, or a bill type without a writeoffapply entry, returns without any work.
        if (tripReimburseBill == null || tripReimburseBill.getDynamicObjectType().getProperty("writeoffapply") == null) {
            return;
        }
        // The LinkedHashSet drops request numbers repeated across rows while keeping their order.
        Set<String> reqBillNos = new LinkedHashSet<>();
        for (DynamicObject applyRow : tripReimburseBill.getDynamicObjectCollection("writeoffapply")) {
            if (StringUtils.isNotBlank(applyRow.getString("applybillno"))) {
                reqBillNos.add(applyRow.getString("applybillno"));
            }
        }
        if (reqBillNos.isEmpty()) {
            return;
        }
        // The current bill counts only when this call submits or audits it and neither deletes nor
        // unaudits it; for example, isAudit together with isUnAudit gives false.
        boolean currentCounts = (isSubmit || isAudit) && !isDelete && !isUnAudit;
        // Other reimbursement bills are searched in the current bill's own entity.
        String reimEntity = tripReimburseBill.getDataEntityType().getName();
        DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,billno,reimbursetime",
                new QFilter[]{new QFilter("billno", "in", reqBillNos)});
        for (DynamicObject reqBill : reqBills) {
            QFilter filter = new QFilter("writeoffapply.applybillno", "=", reqBill.getString("billno"));
            filter.and(new QFilter("billstatus", "in", REIMBURSING_STATUS));
            // The current bill is left out of the query and added back through currentCounts, so
            // its stored status cannot count it twice; a bill without a key skips this exclusion.
            if (tripReimburseBill.getPkValue() != null) {
                filter.and(new QFilter("id", "!=", tripReimburseBill.getPkValue()));
            }
            // Example: two other bills in status C and E, plus the current bill on submit, give a
            // reimbursetime of 3.
            int times = BusinessDataServiceHelper.load(reimEntity, "id", new QFilter[]{filter}).length;
            reqBill.set("reimbursetime", currentCounts ? times + 1 : times);
        }
        if (reqBills.length > 0) {
            SaveServiceHelper.save(reqBills);
        }
    }
}
