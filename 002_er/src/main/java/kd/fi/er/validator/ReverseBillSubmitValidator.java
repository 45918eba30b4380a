/*
 * Before a trip reimbursement is submitted, confirms that every trip application referenced in its
 * writeoffapply rows exists and is not in either of two blocked statuses. validate collects the
 * distinct non-blank applybillno values, queries both trip request entities for those numbers,
 * reports each found bill whose billstatus equals ErBillStatusEnum.H or I, and then reports each
 * collected number that neither query returned. Rows with blank numbers are ignored, and a bill
 * with none triggers no query.
 */
package kd.fi.er.validator;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单提交前的反写校验：提交后要反写核销申请中的出差申请单，
 * 这些出差申请单必须存在，且不能已废弃或关闭。
 */
public class ReverseBillSubmitValidator extends AbstractValidator {

    /**
     * Both entities are searched because a referenced number may belong to either; a number found
     * in one of them counts as existing.
     */
    private static final String[] TRIP_REQ_ENTITIES = {"er_tripreqbill", "er_tripreqbill_inter"};

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObjectType().getProperty("writeoffapply") == null) {
                continue;
            }
            // LinkedHashSet drops repeated numbers, so a number used on three rows is queried and
            // reported once, and keeps first-seen row order for the messages.
            Set<String> applyBillNos = new LinkedHashSet<>();
            DynamicObjectCollection applyRows = bill.getDynamicObjectCollection("writeoffapply");
            for (DynamicObject applyRow : applyRows) {
                String applyBillNo = applyRow.getString("applybillno");
                if (StringUtils.isNotBlank(applyBillNo)) {
                    applyBillNos.add(applyBillNo);
                }
            }
            if (applyBillNos.isEmpty()) {
                continue;
            }
            Set<String> found = new LinkedHashSet<>();
            // One query per entity per bill, with an in filter over all collected numbers.
            for (String entity : TRIP_REQ_ENTITIES) {
                DynamicObjectCollection reqBills = QueryServiceHelper.query(entity, "billno,billstatus",
                        new QFilter[]{new QFilter("billno", "in", applyBillNos)});
                for (DynamicObject reqBill : reqBills) {
                    String billNo = reqBill.getString("billno");
                    // The number is recorded before the status test, so a blocked bill is reported
                    // as blocked but never also as missing.
                    found.add(billNo);
                    String billStatus = reqBill.getString("billstatus");
                    if (ErBillStatusEnum.H.name().equals(billStatus) || ErBillStatusEnum.I.name().equals(billStatus)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("关联的出差申请单%s已废弃或关闭，不能提交。",
                                "ReverseBillSubmitValidator_0", "fi-er-opplugin"), billNo));
                    }
                }
            }
            for (String applyBillNo : applyBillNos) {
                if (!found.contains(applyBillNo)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("关联的出差申请单%s不存在，不能提交。",
                            "ReverseBillSubmitValidator_1", "fi-er-opplugin"), applyBillNo));
                }
            }
        }
    }
}
