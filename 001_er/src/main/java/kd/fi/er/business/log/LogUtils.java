/*
 * Writes operation snapshots of seven expense bill types into the er_datalog log entity through
 * LogORM, and provides helpers that turn bill header and entry fields into fastjson objects.
 * Before a row is built, both insert methods apply the same entity filter and the datalog.level
 * setting. Each row gets the user, operation key, stage, bill number, entity, form id and trace
 * id. A handle chosen by getDataLogHandle supplies the bill JSON, which the helpers build by
 * converting decimals to plain text and references to id/name text.
 */
package kd.fi.er.business.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.ErDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.ContractBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.LoanBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.PrePayBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.ReimburseBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.TripReimburseBillDataLogHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 费控单据操作日志工具类
 */
public class LogUtils {
    /**
     * Only insertDataLog writes to this logger, and only when building or inserting a row throws.
     */
    private static Log logger = LogFactory.getLog(LogUtils.class);

    // 前台-单据操作之前
    public static final String FORM_IN_BEFORE = "form plugin in beforeDoOperation";
    // 前台-单据操作之后
    public static final String FORM_IN_AFTER = "form plugin in afterDoOperation";
    // 单据操作-事务前
    public static final String OP_IN_BEFORE = "op plugin in beforeExecuteOperationTransaction";
    // 单据操作-事务开始
    public static final String OP_IN_BEGIN = "op plugin in beginOperationTransaction";
    // 单据操作-事务结束
    public static final String OP_IN_END = "op plugin in endOperationTransaction";
    // 单据操作-事务后
    public static final String OP_IN_AFTER = "op plugin in afterExecuteOperationTransaction";

    /**
     * 插入数据日志
     * 
     * @param dataEntity 单据bill
     * @param entityId 单据编码
     * @param opkey 操作编码
     * @param opdesc 操作阶段
     */
    public static void insertDataLog(DynamicObject dataEntity, String entityId, String opkey, String opdesc,
        String formId) {
        // Any Exception from filtering, building or inserting is caught and logged here, so the
        // bill operation that calls this method goes on.
        try {
            // 单据过滤
            if (!ErEntityTypeUtils.isTripReimburseBill(entityId) &&
                    !ErEntityTypeUtils.isDailyReimburseBill(entityId) &&
                    !ErEntityTypeUtils.isPublicReimburseBill(entityId) &&
                    !ErEntityTypeUtils.isCardGridTripReimburseBill(entityId) &&
                    !ErEntityTypeUtils.isDailyLoanBill(entityId) && !ErEntityTypeUtils.isPrePayBill(entityId) &&
                    !ErEntityTypeUtils.isContractBill(entityId)) {
                // Entity IDs that none of the seven type checks accept produce no row.
                return;
            }
            // 从自定义参数配置中获取日志级别-默认开启
            String dataLogLevel = getDataLogLevel();
            // 若关闭日志，则直接返回
            if (StringUtils.equalsIgnoreCase(dataLogLevel, "off")) {
                // Any letter case of "off" turns logging off.
                return;
            }
            // 若为非调试模式，则只插入核心业务节点日志
            if (!StringUtils.equalsIgnoreCase(dataLogLevel, "debug") &&
                    !StringUtils.equalsAny(opdesc, FORM_IN_BEFORE, OP_IN_AFTER)) {
                // With "debug" every stage is logged. Any other value logs only the two key
                // stages, and that includes null, which equalsIgnoreCase treats as unequal. For
                // example, level "info" with opdesc OP_IN_BEGIN returns here, while the same level
                // with OP_IN_AFTER goes on.
                return;
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_datalog");
            DynamicObject dataLog = new DynamicObject(entityType);
            dataLog.set("username", RequestContext.get().getUserName());
            dataLog.set("opname", opkey);
            dataLog.set("opdesc", opdesc);
            dataLog.set("billno", dataEntity.get("billno"));
            dataLog.set("billentity", entityId);
            dataLog.set("formid", formId);
            dataLog.set("traceid", TraceIdUtil.getCurrentTraceIdString());
            // 根据不同的entityId，获取不同的dataLogHandle
            ErDataLogHandle dataLogHandle = getDataLogHandle(entityId);
            if (dataLogHandle == null) {
                return;
            }
            JSONObject billJsonObj = dataLogHandle.getbillJsonObj(dataEntity);
            if (billJsonObj != null) {
                // largedata keeps a preview of at most the first 255 characters, and largedata_tag
                // keeps the full JSON. A 1000-character JSON gives characters 0 to 254 in
                // largedata, while a 100-character JSON is stored whole in both.
                dataLog.set("largedata", StringUtils.substring(billJsonObj.toString(), 0, 255));
                dataLog.set("largedata_tag", billJsonObj.toString());
            }
            ArrayList<DynamicObject> list = new ArrayList<DynamicObject>();
            list.add(dataLog);
            // 插入数据
            LogORM logORM = LogORM.create();
            logORM.insert(list);
        } catch (Exception e) {
            logger.error("插入datalog失败", e);
        }
    }

    /**
     * Batch form of insertDataLog. It takes the entity ID from each object's type name, gathers
     * the rows and writes them in one LogORM call. It has no try/catch, so exceptions reach the
     * caller. The array must be non-null because its length sizes the list.
     */
    public static void insertDataLogBatch(DynamicObject[] dataEntitys, String opkey, String opdesc, String formId) {
        List<DynamicObject> list = new ArrayList<DynamicObject>(dataEntitys.length);
        for (DynamicObject dataEntity : dataEntitys) {
            String entityId = dataEntity.getDataEntityType().getName();
            // 单据过滤
            if (ErEntityTypeUtils.isTripReimburseBill(entityId) ||
                    ErEntityTypeUtils.isCardGridTripReimburseBill(entityId) ||
                    ErEntityTypeUtils.isDailyReimburseBill(entityId) ||
                    ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isDailyLoanBill(entityId) ||
                    ErEntityTypeUtils.isPrePayBill(entityId) || ErEntityTypeUtils.isContractBill(entityId)) {
                // 从自定义参数配置中获取日志级别-默认开启
                String dataLogLevel = getDataLogLevel();
                // 若关闭日志，则跳过
                if (StringUtils.equalsIgnoreCase(dataLogLevel, "off")) {
                    // Unlike the single-bill method, a skipped bill moves on to the next one
                    // instead of ending the call.
                    continue;
                }
                // 若为非调试模式，则只插入核心业务节点日志
                if (!StringUtils.equalsIgnoreCase(dataLogLevel, "debug") &&
                        !StringUtils.equalsAny(opdesc, FORM_IN_BEFORE, OP_IN_AFTER)) {
                    continue;
                }
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_datalog");
                DynamicObject dataLog = new DynamicObject(entityType);
                dataLog.set("username", RequestContext.get().getUserName());
                dataLog.set("opname", opkey);
                dataLog.set("opdesc", opdesc);
                dataLog.set("billno", dataEntity.get("billno"));
                dataLog.set("billentity", entityId);
                dataLog.set("formid", formId);
                dataLog.set("traceid", TraceIdUtil.getCurrentTraceIdString());
                ErDataLogHandle dataLogHandle = getDataLogHandle(entityId);
                if (dataLogHandle == null) {
                    return;
                }
                JSONObject billJsonObj = dataLogHandle.getbillJsonObj(dataEntity);
                if (billJsonObj != null) {
                    dataLog.set("largedata", StringUtils.substring(billJsonObj.toString(), 0, 255));
                    dataLog.set("largedata_tag", billJsonObj.toString());
                }
                list.add(dataLog);
            }
        }
        // If no bill passed the filters and level checks, the log store is not called at all.
        if (list.size() > 0) {
            // 插入数据
            LogORM logORM = LogORM.create();
            logORM.insert(list);
        }
    }

    /**
     * Returns a new handle on each call. Daily and public reimbursement share one handle type,
     * trip and card-grid trip share another, and loan, prepay and contract bills each have their
     * own. Any other ID gives null. When an ID passes several checks, the first matching branch
     * wins.
     */
    public static ErDataLogHandle getDataLogHandle(String entityId) {
        ErDataLogHandle dataLogHandle = null;
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            dataLogHandle = new ReimburseBillDataLogHandle();
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId) ||
                ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            dataLogHandle = new TripReimburseBillDataLogHandle();
        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
            dataLogHandle = new LoanBillDataLogHandle();
        } else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
            dataLogHandle = new PrePayBillDataLogHandle();
        } else if (ErEntityTypeUtils.isContractBill(entityId)) {
            dataLogHandle = new ContractBillDataLogHandle();
        }
        return dataLogHandle;
    }

    /**
     * 获取单据表头的json对象
     * 
     * @param dataEntity
     * @param headFields
     * @return
     */
    public static JSONObject getHeadJsonObj(DynamicObject dataEntity, HashSet<String> headFields) {
        // Each name in headFields becomes one key of a flat object. headFields must be non-null.
        JSONObject headJsonObj = new JSONObject();
        for (String headField : headFields) {
            // The raw value is put first. setJsonByField then converts BigDecimal and reference
            // values, and other types such as strings keep the raw value in the head JSON.
            headJsonObj.put(headField, dataEntity.get(headField));
            setJsonByField(headJsonObj, dataEntity, headField);
        }
        return headJsonObj;
    }

    /**
     * 获取单据分录的json对象-不包含子分录
     * 
     * @param dataEntity 单据
     * @param entryName 分录编码
     * @param entryFields 分录字段
     * @return
     */
    public static JSONArray getEntryJsonObj(DynamicObject dataEntity, String entryName, HashSet<String> entryFields) {
        // Builds one JSON object per entry row, in collection order. An empty collection gives an
        // empty array. A field the row type lacks is left out, because setJsonByField returns
        // early and no raw value is put first here.
        JSONArray entryJsonArray = new JSONArray();
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(entryName);
        for (DynamicObject rowObject : entryColl) {
            JSONObject rowJsonObj = new JSONObject();
            for (String entryfield : entryFields) {
                // Only setJsonByField is used here. BigDecimal and reference fields are converted,
                // and other value types are put into the row as they are.
                setJsonByField(rowJsonObj, rowObject, entryfield);
            }
            entryJsonArray.add(rowJsonObj);
        }
        return entryJsonArray;
    }

    /**
     * Two-level variant. Each parent row holds its own fields plus a key named subEntryName, whose
     * value is the one-level overload applied to that parent row. For example, 2 parent rows with
     * 3 sub rows each give an array of 2 objects, each holding a 3-element array.
     */
    public static JSONArray getEntryJsonObj(DynamicObject dataEntity, String parentEntryName,
        HashSet<String> parentEntryFields, String subEntryName, HashSet<String> subEntryFields) {
        // 获取父分录信息
        JSONArray parentEntryJsonArray = new JSONArray();
        DynamicObjectCollection parentEntryColl = dataEntity.getDynamicObjectCollection(parentEntryName);
        for (DynamicObject parentEntry : parentEntryColl) {
            JSONObject parentJsonObj = new JSONObject();
            for (String parentEntryField : parentEntryFields) {
                setJsonByField(parentJsonObj, parentEntry, parentEntryField);
            }
            // 获取子分录信息
            JSONArray subEntryJsonArray = getEntryJsonObj(parentEntry, subEntryName, subEntryFields);
            // The sub-entry array is put after the parent fields, so it replaces a parent field
            // that has the same name.
            parentJsonObj.put(subEntryName, subEntryJsonArray);
            parentEntryJsonArray.add(parentJsonObj);
        }
        return parentEntryJsonArray;
    }

    /**
     * 将字段值添加进jsonObject对象
     * 
     * @param jsonObj 待设置的jsonObject
     * @param dynamicObject 单据或分录对象
     * @param field 字段编码
     */
    private static void setJsonByField(JSONObject jsonObj, DynamicObject dynamicObject, String field) {
        // 判断当前属性是否含有当前字段
        DataEntityPropertyCollection collection = dynamicObject.getDynamicObjectType().getProperties();
        // Fields that the object's type lacks are skipped, leaving jsonObj unchanged.
        if (!collection.containsKey(field)) {
            return;
        }
        Object value = dynamicObject.get(field);
        if (value instanceof BigDecimal) {
            // 去除小数末尾多余的0，按普通数字格式输出
            jsonObj.put(field, ((BigDecimal)value).stripTrailingZeros().toPlainString());
        } else if (value instanceof DynamicObject) {
            // A reference with id 10 and name "Beijing" is written as the text
            // "id:10,name:Beijing".
            jsonObj.put(field,
                "id:" + ((DynamicObject)value).get("id") + ",name:" + ((DynamicObject)value).getString("name"));
        } else if (value == null) {
            jsonObj.put(field, null);
        } else {
            jsonObj.put(field, value);
        }
    }

    /**
     * 打印堆栈异常
     * 
     * @param stackTraces
     * @return
     */
    public static String LogStackTraceStr(StackTraceElement[] stackTraces) {
        // Each frame's toString is followed by CRLF, so a non-empty result ends with CRLF and an
        // empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement stackTrace : stackTraces) {
            sb.append(stackTrace).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * 获取数据日志开关
     * 
     * @return
     */
    public static String getDataLogLevel() {
        // The raw setting is returned unchanged. Callers treat "off" as disabled, "debug" as all
        // stages, and any other value, null included, as the key stages only.
        return ErStdConfig.get("datalog.level");
    }
}
