/*
 * Builds a JSON snapshot of a contract bill's amount, currency and rate fields for data logging.
 * It adds contract-specific names to the common head and expense-entry field sets from
 * DataLogBaseHandle, then hands those sets to LogUtils to read values from the bill. The snapshot
 * has only a "head" object and an "expenseentryentity" array. Account-entry fields are never read
 * for this bill type.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;

public class ContractBillDataLogHandle extends DataLogBaseHandle {

    /**
     * Called from the base getHeadFields after approveamount and notpayamount are added. The
     * target is a HashSet, so names repeated here or already present are simply ignored.
     */
    @Override
    protected void specialHeadFields(HashSet<String> headFields) {
        headFields.add("contractamount");
        headFields.add("oriapplyamount");
        headFields.add("billtaxrate");
        headFields.add("originalamount");
        headFields.add("oripayedamount");
        headFields.add("orinotpayamount");
        headFields.add("contractcurrency");
        headFields.add("changerate");
        headFields.add("quotetype");
        headFields.add("prorataamount");
        headFields.add("proratataxamount");
        headFields.add("currency");
        headFields.add("oriwithholdingamount");
        headFields.add("withholdingamount");
        headFields.add("applyamount");
        headFields.add("oribalanceamount");
        headFields.add("balanceamount");
        headFields.add("usedamount");
        headFields.add("oriusedamount");
        headFields.add("billcanloanamount");
        headFields.add("oricanloanamount");
        headFields.add("loanedamount");
        headFields.add("oriloanedamount");
        headFields.add("payedamount");
        headFields.add("oriavailableamount");
        headFields.add("availableamount");
        headFields.add("orinonpayamount");
        headFields.add("nonpayamount");
        headFields.add("costimateamount");
    }

    /**
     * Called from the base getExpenseEntryFields after the seven common expense fields are added.
     * It adds contract amounts, tax, paid and unpaid, balance, reimbursed, loanable, pushed,
     * withholding and change fields.
     */
    @Override
    protected void specialExpenseEntryFields(HashSet<String> expenseFields) {

        expenseFields.add("entrycontractamount");
        expenseFields.add("orientrycontracttax");
        expenseFields.add("entrychangeableamount");
        expenseFields.add("taxrate");
        expenseFields.add("taxamount");
        expenseFields.add("orientryamount");
        expenseFields.add("acexpeapproveamount");
        expenseFields.add("acexpeapprovecurramount");
        expenseFields.add("actaxamount");
        expenseFields.add("acorientryamount");
        expenseFields.add("oriexpnotpayamount");
        expenseFields.add("expnotpayamount");
        expenseFields.add("oriexppayedamount");
        expenseFields.add("exppayedamount");
        expenseFields.add("exppricewithtax");
        expenseFields.add("orgiexpebalanceamount");
        expenseFields.add("expebalanceamount");
        expenseFields.add("reimbursedamount");
        expenseFields.add("reimbursedcurramount");
        expenseFields.add("canloanamount");
        expenseFields.add("canloancurramount");
        expenseFields.add("pushedamount");
        expenseFields.add("pushedcurramount");
        // 代扣款
        expenseFields.add("exporiwithholdingamount");
        expenseFields.add("expwithholdingamount");
        expenseFields.add("entryorichangeamount");
        expenseFields.add("changetaxamount");
        expenseFields.add("changeorientryamount");
        expenseFields.add("entrychangeamount");

    }

    /**
     * Field sets are rebuilt on every call from a fresh instance, so changes to a returned set do
     * not carry over. Unlike the other bill handlers, this one does not add an accountentry array,
     * even though getAccountEntryFields is inherited.
     */
    @Override
    public JSONObject getbillJsonObj(DynamicObject dataEntity) {
        JSONObject billJsonObject = new JSONObject();
        ContractBillDataLogHandle handle = getHandle();
        HashSet<String> headFields = handle.getHeadFields();
        // 单据头实体值
        JSONObject headJsonObj = LogUtils.getHeadJsonObj(dataEntity, headFields);
        billJsonObject.put("head", headJsonObj);
        // 费用信息实体值
        HashSet<String> expenseEntryFields = handle.getExpenseEntryFields();
        JSONArray expenseentryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "expenseentryentity", expenseEntryFields);
        billJsonObject.put("expenseentryentity", expenseentryJsonArry);
        return billJsonObject;

    }

    /**
     * Returns a new instance on each call; the covariant return type lets getbillJsonObj use it
     * without a cast.
     */
    @Override
    public ContractBillDataLogHandle getHandle() {
        return new ContractBillDataLogHandle();
    }

}
