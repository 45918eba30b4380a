/*
 * Writes invoice operation records to the er_invoicelog entity through LogORM. Each method builds
 * one DynamicObject per record with a newly generated long key, the current user as "name(id)",
 * the operation's name and code, the current time, the bill number and the request trace id, then
 * inserts all records in a single call. The overloads differ in where the records come from: one
 * text, a map of bill number to text, or a list of InvoiceVO. They also differ in whether invoice
 * and serial numbers are stored. InvoiceOpType supplies the operation name and code.
 */
package kd.fi.er.business.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logorm.LogORM;
import kd.bos.multilang.MultiLangEnumBridge;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票记录工具类，日志写入er_invoicelog，描述和日志内容超过200字符时截断，完整日志另存于loginfo_tag。
 */
public class InvoiceLogUtils {

    /**
     * Entity metadata is loaded once when the class initializes, and every record built here
     * shares it.
     */
    private static final MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_invoicelog");

    public static void insertLog(InvoiceOpType opType, String billNo, String desc, String logInfo) {
        List<DynamicObject> logList = new ArrayList<>();
        RequestContext requestContext = RequestContext.get();
        // For example, user name admin with id 100 is stored as "admin(100)".
        String userName = requestContext.getUserName() + "(" + requestContext.getCurrUserId() + ")";
        DynamicObject dynamicObject = new DynamicObject(entityType);
        // The key is set directly with a new id from ID.genLongId, so each row has its own primary
        // key before the insert.
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
        dynamicObject.set("username", userName);
        dynamicObject.set("opname", opType.type);
        // A 250-character desc keeps its first 200 characters; one of exactly 200 passes through
        // unchanged.
        dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
        dynamicObject.set("opdate", new Date());
        dynamicObject.set("optype", opType.value);
        dynamicObject.set("billno", billNo);
        dynamicObject.set("loginfo", logInfo.length() >= 200 ? logInfo.substring(0, 200) : logInfo);
        dynamicObject.set("loginfo_tag", logInfo);
        dynamicObject.set("traceid", RequestContext.get().getTraceId());
        logList.add(dynamicObject);
        LogORM logORM = LogORM.create();
        logORM.insert(logList);
    }

    /**
     * A null map writes nothing. An empty map still reaches the insert, but with an empty list.
     */
    public static void insertLogBatch(InvoiceOpType opType, String desc, Map<String, String> logInfos) {
        if (logInfos == null) {
            return;
        }
        List<DynamicObject> logList = new ArrayList<>(logInfos.size());
        RequestContext requestContext = RequestContext.get();
        String userName = requestContext.getUserName() + "(" + requestContext.getCurrUserId() + ")";
        // The trace id is read once, and all rows in the batch share it.
        String traceId = RequestContext.get().getTraceId();
        // Each map entry becomes one row, using the key as the bill number and the value as the
        // log text; rows follow the map's iteration order.
        logInfos.forEach((billNo, log) -> {
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
            dynamicObject.set("username", userName);
            dynamicObject.set("opname", opType.type);
            // The same desc, cut to 200 characters, is repeated on every row of the batch.
            dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
            dynamicObject.set("opdate", new Date());
            dynamicObject.set("optype", opType.value);
            dynamicObject.set("billno", billNo);
            dynamicObject.set("loginfo", log.length() >= 200 ? log.substring(0, 200) : log);
            dynamicObject.set("loginfo_tag", log);
            dynamicObject.set("traceid", traceId);
            logList.add(dynamicObject);
        });
        LogORM logORM = LogORM.create();
        logORM.insert(logList);
    }

    /**
     * Same as the three-argument-text overload, but it also records the invoice number and serial
     * number.
     */
    public static void insertLog(InvoiceOpType opType, String billNo, String invoiceNo, String serialNo, String desc, String logInfo) {
        List<DynamicObject> logList = new ArrayList<>();
        RequestContext requestContext = RequestContext.get();
        String userName = requestContext.getUserName() + "(" + requestContext.getCurrUserId() + ")";
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
        dynamicObject.set("username", userName);
        dynamicObject.set("opname", opType.type);
        dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
        dynamicObject.set("opdate", new Date());
        dynamicObject.set("optype", opType.value);
        dynamicObject.set("billno", billNo);
        dynamicObject.set("invoiceno", invoiceNo);
        dynamicObject.set("serialno", serialNo);
        dynamicObject.set("loginfo", logInfo.length() >= 200 ? logInfo.substring(0, 200) : logInfo);
        dynamicObject.set("loginfo_tag", logInfo);
        // This overload stores the request trace id in traceid.
        dynamicObject.set("traceid", requestContext.getTraceId());
        logList.add(dynamicObject);
        LogORM logORM = LogORM.create();
        logORM.insert(logList);
    }

    /**
     * Writes one row per InvoiceVO, with all rows sharing billNo and desc. Each row's log text is
     * the invoice's toString, and its invoice and serial numbers come from the VO.
     */
    public static void insertBatchLog(InvoiceOpType opType, String billNo, String desc, List<InvoiceVO> invoiceVo) {
        List<DynamicObject> logList = new ArrayList<>(invoiceVo.size());
        RequestContext requestContext = RequestContext.get();
        String userName = requestContext.getUserName() + "(" + requestContext.getCurrUserId() + ")";
        for (InvoiceVO invoice : invoiceVo) {
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
            dynamicObject.set("username", userName);
            dynamicObject.set("opname", opType.type);
            dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
            dynamicObject.set("opdate", new Date());
            dynamicObject.set("optype", opType.value);
            dynamicObject.set("billno", billNo);
            dynamicObject.set("invoiceno", invoice.getInvoiceNo());
            dynamicObject.set("serialno", invoice.getSerialNo());
            // A toString of 230 characters is stored as its first 200 in loginfo, while the whole
            // string goes to loginfo_tag.
            dynamicObject.set("loginfo", invoice.toString().length() >= 200 ? invoice.toString().substring(0, 200) : invoice.toString());
            dynamicObject.set("loginfo_tag", invoice.toString());
            dynamicObject.set("traceid", requestContext.getTraceId());
            logList.add(dynamicObject);
        }
        LogORM logORM = LogORM.create();
        logORM.insert(logList);
    }


    /**
     * Each constant carries a display name stored in opname, a code stored in optype, and a
     * localized description.
     */
    public enum InvoiceOpType {
        // op类型会随着选项扩展，可以按照对应关系新加。

        WEB_REQUEST("网络交互", "0", new MultiLangEnumBridge("网络交互", "InvoiceLogUtils_0", "fi-er-business")),
        INVOICE_ORI_INFO("发票原始信息", "1", new MultiLangEnumBridge("发票原始信息", "InvoiceLogUtils_1", "fi-er-business")),
        VOUCHER_WRITE_BACK("凭证反写", "2", new MultiLangEnumBridge("凭证反写", "InvoiceLogUtils_2", "fi-er-business")),
        SECOND_DEV("二开调用", "3", new MultiLangEnumBridge("二开调用", "InvoiceLogUtils_3", "fi-er-business")),
        BILLING_POOL_CREATE("账单池生成", "4", new MultiLangEnumBridge("账单池生成", "InvoiceLogUtils_4", "fi-er-business")),
        NOTIFY_SHARE("通知共享", "4", new MultiLangEnumBridge("通知共享", "InvoiceLogUtils_5", "fi-er-business"));

        private String type;
        private String value;
        private String desc;

        InvoiceOpType(String type, String value, MultiLangEnumBridge multiLangEnumBridge) {
            this.type = type;
            this.value = value;
            // The description is resolved through MultiLangEnumBridge once, when the enum
            // constants are created, not on each getDesc call.
            this.desc = multiLangEnumBridge.loadKDString();
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }
}
