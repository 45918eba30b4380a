/*
 * Registers an entry-required and amount validator for expense-related bills on submit, and inside
 * the operation transaction logs how many rows each entry collection of a bill holds.
 * isReimburseBill maps an entity name to one of five bill groups in the static recorder table.
 * beginOperationTransaction uses a non-null group only as a gate for recordEntryCount, which
 * builds and writes the log line. onPreparePropertys lists the amount, status, entry and write-off
 * fields that must be loaded for the operation.
 */
package kd.fi.er.opplugin.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 报销单提交：<br/>
 *     1.报销单分录必录性校验。<br/>
 *     2.报销单金额校验。
 *
 */
public class ErReimEntryNotNullCheckOp extends AbstractOperationServicePlugIn {
    /**
     * These four constants are lookup keys for the inner maps of recorder, not field names; the
     * map values hold each group's actual field keys.
     */
    private static final String PAYAMOUNT = "payamount";
    private static final String WRITEOFFAMOUNT = "writeoffamount";
    private static final String WRITEOFF_ENTITY_ID = "writeoffEntityId";
    private static final String ENTRY_ENTITY_ID = "entryEntityId";
    private static final Log logger = LogFactory.getLog(ErReimEntryNotNullCheckOp.class);
    private String BILLSTATUS = "billstatus";
    private String TRIP_PAYAMOUNT = "encashamount";
    private String EXPENSEENTRYENTITY = "expenseentryentity";
    private String TRIPENTRY = "tripentry";
    private String TRIPDETAILENTRY = "tripentry.entryentity";
    private String ACCOUNTENTRY = "accountentry";
    /**
     * The outer keys 1 to 5 are the bill groups returned by isReimburseBill. Each inner map names
     * that group's entry collection and, where present, its pay amount, write-off amount and
     * write-off entry fields. Group 5 only names the entry collection, and group 4 also carries
     * the isloan flag field.
     */
    private static Map<Integer, Map<String, String>> recorder;

    static {
        HashMap<String, String> ReimIdRecord = new HashMap<>();
        ReimIdRecord.put(ENTRY_ENTITY_ID, "expenseentryentity");
        ReimIdRecord.put(PAYAMOUNT, "payamount");
        // For daily and public reimbursements the write-off amount comes from totalaccloanamount
        // and the write-off entry key maps to writeoffmoney. Trip reimbursements use
        // checkloanamount and clearloanentry instead, and loan bills and trip requests read their
        // pay amount from approveamount.
        ReimIdRecord.put(WRITEOFFAMOUNT, "totalaccloanamount");
        ReimIdRecord.put(WRITEOFF_ENTITY_ID, "writeoffmoney");

        HashMap<String, String> TripReimIdRecord = new HashMap<>();
        TripReimIdRecord.put(ENTRY_ENTITY_ID, "tripentry");
        TripReimIdRecord.put(PAYAMOUNT, "encashamount");
        TripReimIdRecord.put(WRITEOFF_ENTITY_ID, "clearloanentry");
        TripReimIdRecord.put(WRITEOFFAMOUNT, "checkloanamount");

        HashMap<String, String> loanRecord = new HashMap<>();
        loanRecord.put(ENTRY_ENTITY_ID, "expenseentryentity");
        loanRecord.put(PAYAMOUNT, "approveamount");

        HashMap<String, String> tripReqRecord = new HashMap<>();
        tripReqRecord.put(ENTRY_ENTITY_ID, "tripentry");
        tripReqRecord.put(PAYAMOUNT, "approveamount");
        tripReqRecord.put("isloan", "isloan");

        HashMap<String, String> applyRecord = new HashMap<>();
        applyRecord.put(ENTRY_ENTITY_ID, "expenseentryentity");

        recorder = new HashMap<>();
        recorder.put(1, ReimIdRecord);
        recorder.put(2, TripReimIdRecord);
        recorder.put(3, loanRecord);
        recorder.put(4, tripReqRecord);
        recorder.put(5, applyRecord);
    }

    /**
     * 准备属性，将表单中涉及的字段加入
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list includes every field name held in recorder's inner maps, plus invoice entries,
        // itemfrom and billstatus, so they are loaded before the validator and the transaction
        // step run.
        List<String> list = e.getFieldKeys();
        list.add("approveamount");
        list.add(BILLSTATUS);
        list.add(PAYAMOUNT);
        list.add(TRIP_PAYAMOUNT);
        list.add(TRIP_PAYAMOUNT);
        list.add(EXPENSEENTRYENTITY);
        list.add(ACCOUNTENTRY);
        list.add(TRIPENTRY);
        list.add(TRIPDETAILENTRY);
        list.add("totalaccloanamount");
        list.add("writeoffmoney");
        list.add("clearloanentry");
        list.add("checkloanamount");
        list.add("itemfrom");
        list.add("invoiceentry");
        list.add("invoiceitementry");
        list.add("isloan");
    }

    /**
     * 添加校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator receives this plugin instance as its constructor argument.
        e.addValidator(new ErReimEntryNotNullValidator(this));
    }

    /**
     * 记录当前单据所有分录行数目
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // Only bills whose entity falls into one of the five groups are logged. Bills of other
        // entities are passed over without error or message.
        for (DynamicObject bill : bills) {
            Map<String, String> reimburseBill = isReimburseBill(bill.getDataEntityType().getName());
            if (reimburseBill != null) {
                recordEntryCount(e.getOperationKey(), bill);
            }
        }
    }

    private void recordEntryCount(String operateKey, DynamicObject dataEntity) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        StringBuilder sb = new StringBuilder();
        // For a bill with three expense rows and one account row, the line reads "bill
        // entityid：<entity>,pk:<id>。invoke：<operation key>,verify information：" followed by
        // "ek:[expenseentryentity]:c{3};ek:[accountentry]:c{1};" plus any other entry collections.
        sb.append("bill entityid：").append(dataEntity.getDataEntityType().getName()).append(",pk:").append(dataEntity.getPkValue()).append("。invoke：").append(operateKey).append(",verify information：");
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty iDataEntityProperty = properties.get(i);
            // Only entry-type properties are counted; each one's value is cast to a
            // DynamicObjectCollection and its row count appended.
            if (iDataEntityProperty instanceof EntryProp) {
                sb.append("ek:[").append(iDataEntityProperty.getName()).append("]:c{").append(((DynamicObjectCollection)iDataEntityProperty.getValue(dataEntity)).size()).append("};");
            }
        }
        logger.info(sb.toString());
    }

    /**
     * 该实体是否属于报销实体。
     * 1-日常、对公报销单；
     * 2-差旅报销单；
     * 3-日常借款单、预付单；
     * 4-差旅申请单；
     * 5-日常申请单、项目申请单。
     * @param entityId
     * @return
     */
    private Map<String, String> isReimburseBill(String entityId) {
        // The checks run in order and the first match sets the group. When nothing matches, i
        // stays 0, and because recorder has no key 0 the method returns null.
        int i = 0;

        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)){
            i = 1;
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)){
            i = 2;
        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)) {
            i = 3;
        } else if (ErEntityTypeUtils.isTripReqBill(entityId)) {
            i = 4;
        } else if (ErEntityTypeUtils.isDailyApplyBill(entityId) || ErEntityTypeUtils.isApplyProjectBill(entityId)){
            i = 5;
        }
        return recorder.get(i);
    }
}
