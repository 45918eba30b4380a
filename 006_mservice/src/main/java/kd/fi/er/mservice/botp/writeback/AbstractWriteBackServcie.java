/*
 * Template for cashier write-backs. The public writeBack sets the operation name and lets the
 * subclass change the source bill in memory. Only when that succeeds and the operation is not a
 * validation does it run the before-save log, the save and the after-save hook. The record helpers
 * keep one er_caswriteback_record row per bill type, target id, source entry and downstream id.
 * operateName and errorCollection are instance state shared by all calls, so one instance serves
 * one write-back at a time.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.SourceBillInfo;
import kd.fi.er.mservice.param.ErRefundEntryInfo;

/**
 * 出纳反写源单（费用单据）的服务基类。
 * <p>
 * 每次反写先设置出纳操作名（payOrSync、cancelPay、refund、renote、cancelRefund、cancelRenote 及其校验操作），
 * 再对每张源单调用 {@link #writeBack(DynamicObject, Object, Object)}；失败信息按单据 id 收集在错误集合中。
 * 下游分录参数有三种：付款单分录（DynamicObject，源分录 id 在 sourceentryid）、Map（源分录 id 在 sourceentrypk）、
 * 退款退票分录 {@link ErRefundEntryInfo}。同一下游分录的同一操作只反写一次（反写记录）。
 */
public abstract class AbstractWriteBackServcie {

    private static final Log log = LogFactory.getLog(AbstractWriteBackServcie.class);

    /** 反写记录：目标单据类型、目标单 id、源分录 id、下游记录标识，及最近一次反写的操作。 */
    static final String RECORD_ENTITY = "er_caswriteback_record";

    /**
     * Set on each public writeBack call and read by isOnlyValidate, setVariables and the record
     * helpers. It keeps the last operation after the call returns.
     */
    private String operateName;

    /**
     * Nothing in this class clears the map, so errors build up across calls on the same instance,
     * and writeBack returns this same live map.
     */
    private final Map<String, Object> errorCollection = new HashMap<>();

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    /** 反写失败信息：键为单据 id（字符串），值为提示。 */
    public Map<String, Object> getErrorCollection() {
        return errorCollection;
    }

    /**
     * A second error for the same key replaces the first.
     */
    public void addErrorCode(String key, String message) {
        errorCollection.put(key, message);
    }

    /**
     * 出纳反写一张源单：按出纳操作名把下游分录的结果写到源单上；反写成功且不只是校验时，保存反写结果
     * （保存前处理；服务不自行处理保存时保存源单；保存后处理）。
     *
     * @return 错误集合，键为单据 id；为空表示成功
     */
    public Map<String, Object> writeBack(String operateName, DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {
        // Set before the subclass hook runs, because that hook and isOnlyValidate read the name
        // through operateName.
        setOperateName(operateName);
        boolean success = writeBack(sourceBill, tarBillEntryInfo, targetPkId);
        // A validation name such as payValidate skips all saving, so errors are reported without
        // stored data changing. A false result also skips saving, even if the subclass added no
        // error.
        if (success && !isOnlyValidate()) {
            DynamicObject[] sourceBills = new DynamicObject[]{sourceBill};
            beforeSaveWriteBackResult(sourceBills);
            // When the flag is true, this method does not save the bill and
            // afterSaveWriteBackResult runs alone, so the subclass must save the bill inside that
            // hook.
            if (!needOverrideAfterSaveWriteBackResult()) {
                SaveServiceHelper.save(sourceBills);
            }
            afterSaveWriteBackResult(sourceBills);
        }
        // The map is returned on success too; an empty map means no errors on this instance so
        // far.
        return getErrorCollection();
    }

    /** 当前操作只做校验（payValidate、cancelPayValidate、refundValidate 等），不改源单。 */
    protected boolean isOnlyValidate() {
        // Case-sensitive suffix test: 'payValidate' matches, while 'payvalidate' or a null name do
        // not.
        return operateName != null && operateName.endsWith("Validate");
    }

    /** 源单加载的字段，逗号分隔。 */
    public abstract String getSelectFileds();

    /**
     * 把一条下游分录的出纳结果反写到源单上（只改内存中的源单，保存由调用方完成）。
     *
     * @return false 表示反写失败，失败信息已记入错误集合
     */
    protected abstract boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId);

    /** 保存反写结果前：记录各源单日志字段的值。 */
    public void beforeSaveWriteBackResult(DynamicObject[] sourceBills) {
        // Only logs: for each bill it reads the fields listed by billHeadLogFileds (billstatus by
        // default) and writes one info line with the bill's pk and the operation.
        for (DynamicObject bill : sourceBills) {
            Map<String, Object> values = new HashMap<>();
            for (String field : billHeadLogFileds()) {
                values.put(field, bill.get(field));
            }
            log.info("出纳集成，反写结果 单据：{}，操作：{}，字段：{}", bill.getPkValue(), operateName, values);
        }
    }

    /** 保存反写结果后的处理，默认无。 */
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
    }

    /** 为 true 时由服务自己在 afterSaveWriteBackResult 中完成保存后的处理，调用方不再保存源单。 */
    public boolean needOverrideAfterSaveWriteBackResult() {
        return false;
    }

    /** 反写日志记录的表头字段。 */
    List<String> billHeadLogFileds() {
        // Package-private, so only subclasses in this package can override it to log more header
        // fields.
        return Collections.singletonList("billstatus");
    }

    /** 供源单后续操作读取的变量：出纳操作名与源单 id（逗号分隔）。 */
    protected void setVariables(OperateOption option, DynamicObject[] sourceBills) {
        // String.valueOf turns a null operation into the text 'null' instead of failing.
        option.setVariableValue("operate", String.valueOf(operateName));
        // Example: bills with pk 11 and 12 give '11,12'.
        option.setVariableValue("sourcepk", Arrays.stream(sourceBills).map(b -> String.valueOf(b.getPkValue()))
                .collect(Collectors.joining(",")));
    }

    /** 下游分录对应的目标单据类型：退款退票分录为 cas_refund，其余为付款单 cas_paybill。 */
    protected String getBillType(Object tarBillEntryInfo) {
        // Any other type, including a Map or null, counts as cas_paybill.
        return tarBillEntryInfo instanceof ErRefundEntryInfo ? "cas_refund" : "cas_paybill";
    }

    /** 下游分录对应的源单分录 id。 */
    protected Object getEntryId(Object tarBillEntryInfo) {
        if (tarBillEntryInfo instanceof DynamicObject) {
            return ((DynamicObject) tarBillEntryInfo).get("sourceentryid");
        }
        if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
            RefundEntryInfo entry = ((ErRefundEntryInfo) tarBillEntryInfo).getRefundEntryInfo();
            List<SourceBillInfo> sources = entry.getSourceInfos();
            // Only the first source info and the first pk from its collection's iterator are used.
            // No source, or no pks, gives null, which the record lookup matches against a null
            // entryid.
            if (sources == null || sources.isEmpty() || sources.get(0).getSourceEntryPks().isEmpty()) {
                return null;
            }
            return sources.get(0).getSourceEntryPks().iterator().next();
        }
        if (tarBillEntryInfo instanceof Map) {
            return ((Map<?, ?>) tarBillEntryInfo).get("sourceentrypk");
        }
        // Unknown types, and null, give no entry id.
        return null;
    }

    /** 下游记录标识：退款退票分录取其付款单号（重新发起付款会换号），其余为空。 */
    protected Object getRecId(Object tarBillEntryInfo) {
        if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
            // Other entry types give null, so their records match on a null recid.
            return ((ErRefundEntryInfo) tarBillEntryInfo).getRefundEntryInfo().getTargetBillNo();
        }
        return null;
    }

    /** 同一下游分录上次反写的不是本操作时才可反写。 */
    protected boolean checkCanWriteBack(String billType, Long targetPk, Object entryId, Object recId) {
        DynamicObject record = findRecord(billType, targetPk, entryId, recId);
        // Example: a record last written by refund blocks another refund on the same entry but
        // lets cancelRefund through; when no record exists, any operation passes.
        return record == null || !Objects.equals(record.getString("operate"), operateName);
    }

    /** 记下本次反写（同一下游分录只留一条，操作为最近一次）。 */
    protected void saveWriteBackRecord(String billType, Long targetPk, Object entryId, Object recId) {
        DynamicObject record = findRecord(billType, targetPk, entryId, recId);
        // Key fields are set only on a new record; an existing record keeps them and takes only
        // the new operation.
        if (record == null) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(RECORD_ENTITY);
            record = new DynamicObject(type);
            record.set("billtype", billType);
            record.set("targetpk", targetPk);
            // Ids are stored as text, which matches the string comparison in findRecord.
            record.set("entryid", entryId == null ? null : String.valueOf(entryId));
            record.set("recid", recId == null ? null : String.valueOf(recId));
        }
        record.set("operate", operateName);
        // The record is saved at once, apart from the save of the source bill.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private DynamicObject findRecord(String billType, Long targetPk, Object entryId, Object recId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("billtype", "=", billType));
        filters.add(new QFilter("targetpk", "=", targetPk));
        // A null id matches rows whose column is null; any other id matches by its string form.
        filters.add(entryId == null ? QFilter.isNull("entryid") : new QFilter("entryid", "=", String.valueOf(entryId)));
        filters.add(recId == null ? QFilter.isNull("recid") : new QFilter("recid", "=", String.valueOf(recId)));
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD_ENTITY, "id,billtype,targetpk,entryid,recid,operate",
                filters.toArray(new QFilter[0]));
        // If several rows match, the first one returned is used; no match gives null.
        return records.length == 0 ? null : records[0];
    }
}
