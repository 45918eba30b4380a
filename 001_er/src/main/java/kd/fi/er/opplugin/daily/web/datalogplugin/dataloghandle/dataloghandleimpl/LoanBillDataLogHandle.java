/*
 * Builds a JSON snapshot of a loan bill for data logging. It extends the common field sets with
 * loan, balance, usage, repayment and reimbursement amounts. LogUtils reads the values into three
 * sections: the "head" object and the "expenseentryentity" and "accountentry" arrays.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;

/***
 * 借款单
 */
public class LoanBillDataLogHandle extends DataLogBaseHandle {

    /**
     * Adds loan-specific head amounts to the common approveamount and notpayamount.
     */
    @Override
    protected void specialHeadFields(HashSet<String> headFields) {

        headFields.add("payamount");
        headFields.add("loanamount");
        headFields.add("balanceamount");
        headFields.add("usedamount");
        headFields.add("appliedreimburseamount");

    }

    @Override
    protected void specialExpenseEntryFields(HashSet<String> expenseFields) {

        // 已抵帐成本/本币
        expenseFields.add("orgiexpebalanceamount");
        expenseFields.add("expebalanceamount");
        // 使用:原币/本币
        expenseFields.add("exporiusedamount");
        expenseFields.add("expusedamount");
        // 预计归还：原币/本币
        expenseFields.add("expeorirepayamount");
        expenseFields.add("experepayamount");
        // 已报销：原币/本币
        expenseFields.add("expeorihasreimamount");
        expenseFields.add("expehasreimamount");
    }

    /**
     * Adds original-currency and local-currency balance amounts to the nine common account-entry
     * fields.
     */
    @Override
    protected void specialAccountEntryFields(HashSet<String> accountFields) {
        accountFields.add("oriaccbalamount");
        accountFields.add("accbalamount");
    }

    /**
     * The three sections are filled in order from the entities named in each LogUtils call. A
     * wrong entity name or field name here changes what the log records.
     */
    @Override
    public JSONObject getbillJsonObj(DynamicObject dataEntity) {
        JSONObject billJsonObject = new JSONObject();
        LoanBillDataLogHandle handle = getHandle();
        HashSet<String> headFields = handle.getHeadFields();
        // 单据头实体应付金额等
        JSONObject headJsonObj = LogUtils.getHeadJsonObj(dataEntity, headFields);
        billJsonObject.put("head", headJsonObj);

        // 费用信息实体值
        HashSet<String> expenseEntryFields = handle.getExpenseEntryFields();
        JSONArray expenseentryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "expenseentryentity", expenseEntryFields);
        billJsonObject.put("expenseentryentity", expenseentryJsonArry);

        // 单据分录实体值
        HashSet<String> accountEntryFields = handle.getAccountEntryFields();
        JSONArray accoutEntryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "accountentry", accountEntryFields);
        billJsonObject.put("accountentry", accoutEntryJsonArry);
        return billJsonObject;
    }

    /**
     * Returns a new instance each call, so the field sets used by getbillJsonObj are built fresh.
     */
    @Override
    public LoanBillDataLogHandle getHandle() {
        return new LoanBillDataLogHandle();
    }

}
