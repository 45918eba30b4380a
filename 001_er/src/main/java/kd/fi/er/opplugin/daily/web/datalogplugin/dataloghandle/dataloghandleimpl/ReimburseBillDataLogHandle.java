/*
 * Builds a JSON snapshot of a reimbursement bill for data logging. It extends the common field
 * sets with payment, tax, price and withholding fields, and defines its own set of loan write-off
 * fields. LogUtils reads four sections: "head", "expenseentryentity", "accountentry" and
 * "writeoffmoney". It is the only handler shown that logs write-off rows.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;

/***
 * 报销单
 */
public class ReimburseBillDataLogHandle extends DataLogBaseHandle {

    /**
     * Adds payment, reimbursement and settled amounts to the common head fields.
     */
    @Override
    protected void specialHeadFields(HashSet<String> headFields) {
        headFields.add("payamount");
        headFields.add("reimburseamount");
        headFields.add("payedamount"); // 结算支付

    }

    /**
     * Adds tax, price, in/out and withholding fields to the seven common expense fields.
     */
    @Override
    protected void specialExpenseEntryFields(HashSet<String> expenseFields) {
        // 不含税金额
        expenseFields.add("orientryamount");
        // 税率
        expenseFields.add("taxrate");
        // 税额
        expenseFields.add("taxamount");
        // 核准税金
        expenseFields.add("approvetax");
        // 不含税金额
        expenseFields.add("price");
        // 本位币金额
        expenseFields.add("curprice");

        // 使用原币金额
        expenseFields.add("iteminoutamount");
        // 代扣款
        expenseFields.add("exporiwithholdingamount");
        expenseFields.add("expwithholdingamount");
    }

    /**
     * 冲借款字段
     */
    public HashSet<String> getWriteoffFields() {
        HashSet<String> writeoffFields = new HashSet<>();
        // 冲销金额:原币
        writeoffFields.add("accloanamount");
        // 冲销金额:本位币
        writeoffFields.add("curraccloanamount");
        // 借款币别　
        writeoffFields.add("loancurrency");
        // 冲借汇率　
        writeoffFields.add("loanexchangerate");
        // 冲销报价类型
        writeoffFields.add("writeoffquotetype");
        return writeoffFields;
    }

    /**
     * Builds the sections in order from the head and the expenseentryentity, accountentry and
     * writeoffmoney entities. Each key in the JSON matches the entity name it was read from,
     * except "head".
     */
    @Override
    public JSONObject getbillJsonObj(DynamicObject dataEntity) {
        JSONObject billJsonObject = new JSONObject();
        ReimburseBillDataLogHandle handle = getHandle();

        // 单据头实体应付金额等
        HashSet<String> headFields = handle.getHeadFields();
        JSONObject headJsonObj = LogUtils.getHeadJsonObj(dataEntity, headFields);
        billJsonObject.put("head", headJsonObj);

        // 费用信息实体金额等
        HashSet<String> expenseEntryFields = handle.getExpenseEntryFields();
        JSONArray expenseentryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "expenseentryentity", expenseEntryFields);
        billJsonObject.put("expenseentryentity", expenseentryJsonArry);

        // 单据分录实体列值
        HashSet<String> accountEntryFields = handle.getAccountEntryFields();
        JSONArray accoutEntryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "accountentry", accountEntryFields);
        billJsonObject.put("accountentry", accoutEntryJsonArry);

        // 冲借款实体值
        HashSet<String> writeoffFields = handle.getWriteoffFields();
        JSONArray writeoffJsonArry = LogUtils.getEntryJsonObj(dataEntity, "writeoffmoney", writeoffFields);
        billJsonObject.put("writeoffmoney", writeoffJsonArry);
        return billJsonObject;
    }

    /**
     * Returns a new instance each call, so getbillJsonObj can call getWriteoffFields on the
     * concrete type.
     */
    @Override
    public ReimburseBillDataLogHandle getHandle() {
        return new ReimburseBillDataLogHandle();
    }
}
