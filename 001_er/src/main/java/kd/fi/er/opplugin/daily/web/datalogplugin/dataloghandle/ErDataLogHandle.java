/*
 * Tells the amount data log, for one bill type, which head, expense-entry and collection-entry
 * fields to record. Also turns a bill's data entity into the JSON that gets logged.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle;

import java.util.HashSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额数据日志：各类单据要记录的单据头、费用明细、收款信息字段，以及按这些字段取出的单据数据
 */
public interface ErDataLogHandle {

    HashSet<String> getHeadFields();

    HashSet<String> getExpenseEntryFields();

    HashSet<String> getAccountEntryFields();

    /**
     * 单据要记录的金额数据（head、各分录）
     */
    JSONObject getbillJsonObj(DynamicObject dataEntity);

    /**
     * 取字段集合用的处理器
     */
    ErDataLogHandle getHandle();
}
