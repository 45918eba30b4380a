/*
 * Blocks un-auditing a settlement detail bill in two cases, adding one error per bill and checking
 * each bill of the batch on its own. The first case is a bill that already points to a payment
 * bill. The second is a bill whose monthly statement, looked up by number in er_checkingbill, has
 * the status held in CONFIRMED. A bill that trips the first check is not queried for the second,
 * so it gets one message only.
 */
package kd.fi.er.validator.trip.checking;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 结算明细（对账单）反审核校验：已生成结算付款单，或所属月结账单已确认的，不允许反审核。
 */
public class CheckingBillUnAuditValidator extends AbstractValidator {

    /** 月结账单“已确认”状态 */
    private static final String CONFIRMED = "3";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The property check lets bill types without a paybillid field pass this test instead
            // of failing on the read, and an id of 0 counts as no payment bill.
            if (bill.getDynamicObjectType().getProperty("paybillid") != null && bill.getLong("paybillid") != 0L) {
                // When the type has no paybillnum field, or the value is null, an empty string
                // fills the placeholder, so the message still formats.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("结算明细已生成结算付款单%s，不允许反审核。",
                        "CheckingBillUnAuditValidator_0", "fi-er-opplugin"),
                        bill.getDynamicObjectType().getProperty("paybillnum") == null ? "" : StringUtils.defaultString(bill.getString("paybillnum"))));
                continue;
            }
            String checkingBillNum = bill.getString("checkingbillnum");
            // A bill with no statement number has nothing to look up and passes.
            if (StringUtils.isBlank(checkingBillNum)) {
                continue;
            }
            DynamicObject header = QueryServiceHelper.queryOne("er_checkingbill", "billnum,billstatusname",
                    new QFilter[]{new QFilter("billnum", "=", checkingBillNum)});
            // No matching statement, or any status other than CONFIRMED, lets the bill through.
            if (header != null && CONFIRMED.equals(header.getString("billstatusname"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("月结账单%s已确认，不允许反审核。",
                        "CheckingBillUnAuditValidator_1", "fi-er-opplugin"), checkingBillNum));
            }
        }
    }
}
