/*
 * Checks batch-edit permissions, writes operation logs and saves field changes on business bills.
 * Permission checks first look for the user in the super-user table, then count matching rows in
 * the user permission detail table. The logging methods turn each bill's current and new value of
 * one field into display text, then record or save log entries. Callers that both log and save
 * must log first, because the old values are read from the same rows that are then changed and
 * saved in a transaction.
 */
package kd.fi.er.formplugin.trip.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.log.OperationLogUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.trip.checking.HotelAndPlaneCheckingBillList;

import org.apache.commons.lang.StringUtils;

/**
 * 权限校验工具类
 *
 */
public class BatchEditUtil {
    /**
     * Returns true at once for a super user; otherwise the user has the permission when at least
     * one detail row matches the form, dimension, user and application id. The user id is bound as
     * a string, matching how the query compares fuserid.
     */
    public static boolean checkIsPerm(long userId, long dimId, String appFid, String billFormId) {
        if (checkIsSuperUser(userId)) {
            return Boolean.TRUE;
        }
        String permSql = "t_perm_userpermdetail";
        String querySql = String.format("SELECT count(1) num FROM %s  where fentitytypeid=? and fdimid=? and fuserid=? and fbizappid=?", permSql);
        try (DataSet dataSet = executeSql(querySql, billFormId, dimId, String.valueOf(userId), appFid)) {
            return check(dataSet);
        }
    }

    /**
     * Reads the "num" column of a count query, which gives exactly one row, so the result is true
     * when the count is above zero. An empty data set gives false.
     */
    private static boolean check(DataSet dataSet) {
        // 有下标数据表示有权限
        boolean res = false;
        // The loop keeps only the value set for the last row; with a single count row that row
        // decides the result.
        for (Row row : dataSet) {
            Integer num = row.getInteger("num");
            if (num > 0) {
                res = Boolean.TRUE;
            } else {
                res = Boolean.FALSE;
            }
        }
        return res;
    }

    /**
     * Finds the internal id of a business application from its number on the "sys.meta" route.
     * Returns an empty string when no row matches; with several matches the last row's FID is
     * kept.
     */
    public static String getAppFid(String appId) {
        String permSql = "t_meta_bizapp";
        String querySql = String.format("SELECT FId , fnumber FROM %s  where fnumber=?", permSql);
        String appFid = "";
        try (DataSet dataSet = DB.queryDataSet(HotelAndPlaneCheckingBillList.class.getName(), DBRoute.of("sys.meta"),
                querySql, new Object[] {appId})) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    appFid = row.getString("FID");
                }
            }

        }
        return appFid;
    }

    /**
     * Same check as checkIsPerm, with the permission item id as one more condition, so a user
     * passes only if that specific item is granted (or the user is a super user).
     */
    public static boolean checkSpecialPerm(String permitemid, long userId, long dimId, String appFid, String billFormId) {
        if (checkIsSuperUser(userId)) {
            return Boolean.TRUE;
        }
        String permSql = "t_perm_userpermdetail";
        String querySql = String.format("SELECT count(1) num FROM %s  where fentitytypeid=? and fdimid=? and fuserid=? and fbizappid=? and fpermitemid=?", permSql);
        try (DataSet dataSet = executeSql(querySql, billFormId, dimId, String.valueOf(userId), appFid, permitemid)) {
            return check(dataSet);
        }
    }

    /**
     * Every permission query goes through the "sys" route and uses the checking bill list class
     * name as the data set key.
     */
    private static DataSet executeSql(String querySql, Object... params) {
        return DB.queryDataSet(HotelAndPlaneCheckingBillList.class.getName(), DBRoute.of("sys"), querySql, params);
    }

    private static boolean checkIsSuperUser(long userId) {
        String superUserSql = "t_perm_superuser";
        // The numeric user id is formatted into the SQL text, so no bind parameters are passed to
        // executeSql.
        String querySql = String.format("select count(1) num from %s where fuserid=%s", superUserSql, userId);
        try (DataSet dataSet = executeSql(querySql)) {
            return check(dataSet);
        }
    }

    /**
     * Builds an unsaved AppLogInfo that describes one bill's field change. Unlike
     * getLoadlModifyName, a reference value here keeps its plain toString text, unless the org
     * branch below replaces it.
     */
    public static AppLogInfo getAppLogInfo(Map<String, Object> returnData, Object modifyProp, Object modifyValue, DynamicObject billRow, IFormView view) {
        // 获取修改前BillRow中的值
        Object prop = billRow.get(modifyProp.toString());
        // A null field value becomes an empty string, so the message never shows "null".
        String modifyBeforeName = prop == null ? "" : prop.toString();

        // 判断修改属性是否是comboField（这种属性修改的前后值是包含在此Map中的）
        if (returnData.containsKey("combofieldList")) {
            Map<String, String> keyValueMap = (HashMap<String, String>) returnData.get("combofieldList");
            // For a combo field the stored key is swapped for its display name. For example, a
            // stored "1" mapped to "Approved" logs as "Approved". A key missing from the map
            // yields null.
            modifyBeforeName = keyValueMap.get(prop);
        }
        // 获取修改后的值：优先取afterLocaleName，其次dateStr，否则取修改值
        String modifyAfterName = returnData.containsKey("afterLocaleName") ? returnData.get("afterLocaleName").toString() : returnData.containsKey("dateStr") ? returnData.get("dateStr").toString() : modifyValue.toString();
        // 判断修改属性是否是组织字段，组织更改需要特殊处理
        if (returnData.containsKey("org")) {
            // An org change overrides the after value picked above; a null org is logged as empty
            // text.
            String orgName = returnData.get("org") == null ? "" : returnData.get("org").toString();
            modifyAfterName = orgName;
            if (prop instanceof DynamicObject) {
                DynamicObject org = (DynamicObject) prop;
                modifyBeforeName = org.getLocaleString("name").getLocaleValue();
            }
        }
        // The second argument is looked up in returnData by the property key, so returnData must
        // hold the field's display label under that key.
        String msg = String.format(ResManager.loadKDString("单据%1$s，修改字段：%2$s，修改前：%3$s，修改后：%4$s。", "OrderBillListForEM_18",
                "fi-er-formplugin"), billRow.get("ordernum"), returnData.get(modifyProp.toString()), modifyBeforeName, modifyAfterName);

        // The log uses the request's current org and the entity id taken from returnData; the
        // caller is responsible for saving it.
        return recordLogInfo(msg, RequestContext.get().getOrgId(), returnData.get("entityId").toString(), view);
    }

    /**
     * 记录日志
     *
     * @param returnData 页面返回值
     * @param modifyProp 修改的属性
     * @param modifyValue 修改后的值
     */
    public static void getOpAppLogInfo(Map<String, Object> returnData, Object modifyProp, Object modifyValue, DynamicObject billRow, IFormView view) {
        // Records one bill's change at once through OperationLogUtil, rather than collecting it
        // for a batch write.
        LoadlModifyName modifyName = getLoadlModifyName(returnData, modifyProp, modifyValue, billRow);
        // mutilang bridge 多语言字段
        MultiLangEnumBridge msg = new MultiLangEnumBridge(String.format("单据%1$s，修改字段：%2$s，修改前：%3$s，修改后：%4$s。", billRow.get("ordernum"), returnData.get(modifyProp.toString()), modifyName.modifyBeforeName,
                modifyName.modifyAfterName), "OrderBillListForEM_18", "fi-er-formplugin");
        MultiLangEnumBridge opName = new MultiLangEnumBridge("批量修改", "OrderBillListForEM_21", "fi-er-formplugin");
        // 日志单独记录
        OperationLogUtil.saveLogInfo(billRow.getString("ordernum"), msg, RequestContext.get().getOrgId(), "batchedit", opName, view);
    }

    /**
     * Works out the before and after display text for one bill. The rules are checked in a fixed
     * order, so later rules override earlier ones.
     */
    private static LoadlModifyName getLoadlModifyName(Map<String, Object> returnData, Object modifyProp, Object modifyValue,
            DynamicObject billRow) {
        // 获取修改前BillRow中的值
        Object prop = billRow.get(modifyProp.toString());
        String modifyBeforeName = prop == null ? "" : prop.toString();
        // 判断修改属性是否是comboField（这种属性修改的前后值是包含在此Map中的）
        if (returnData.containsKey("combofieldList")) {
            Map<String, String> keyValueMap = (HashMap<String, String>) returnData.get("combofieldList");
            modifyBeforeName = keyValueMap.get(prop);
        }
        // A reference value is shown as code plus name. For example, number "1001" and name
        // "Sales" give "(1001)Sales". When there is no number property, the primary key is used
        // instead.
        if (prop instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) prop;
            String numberOrPk = "";
            if (object.containsProperty("number")) {
                numberOrPk = object.get("number") + "";
            } else {
                numberOrPk = ErCommonUtils.getPk(object) + "";
            }
            // This overrides any combo text set just above when the value is an object.
            modifyBeforeName = "(" + numberOrPk + ")" + object.getLocaleString("name").getLocaleValue();
        }

        // 获取修改后的值：优先取afterLocaleName，其次dateStr，否则取修改值
        String modifyAfterName =
                returnData.containsKey("afterLocaleName") ? returnData.get("afterLocaleName").toString() : returnData.containsKey("dateStr") ? returnData.get("dateStr").toString() : modifyValue.toString();
        // 判断修改属性是否是组织字段，组织更改需要特殊处理
        if (returnData.containsKey("org")) {
            // For org fields the before text drops the "(code)" prefix added above and keeps only
            // the localized name.
            modifyAfterName = returnData.get("org") == null ? "" : returnData.get("org").toString();
            if (prop instanceof DynamicObject) {
                DynamicObject org = (DynamicObject) prop;
                modifyBeforeName = org.getLocaleString("name").getLocaleValue();
            }
        }
        return new LoadlModifyName(modifyBeforeName, modifyAfterName);
    }

    /**
     * 记录日志并保存数据
     *
     * @param returnData 页面返回值
     * @param modifyProp 修改的属性
     * @param modifyValue 修改后的值
     * @param billRow 单据行
     * @param view 视图
     */
    public static void recordLogAndSaveData(Map<String, Object> returnData, Object modifyProp, Object modifyValue,
                                            DynamicObject[] billRow, IFormView view) {
        // A null or empty array writes no logs and saves nothing.
        if (null == billRow || billRow.length == 0) {
            return;
        }
        // Logging must come before the set calls below, because the before values are read from
        // these same rows.
        batchSaveOpAppLogInfo(returnData, modifyProp, modifyValue, billRow, view);
        // The property type is read from the first row only, so every row is assumed to share one
        // entity type.
        IDataEntityProperty property = billRow[0].getDataEntityType().getProperties().get(modifyProp.toString());
        // 如果是基础资料字段
        if (property instanceof BasedataProp) {
            // A basedata field is set through its "<prop>_id" column using the primary key of
            // modifyValue, not the object itself.
            Arrays.stream(billRow).forEach(bill -> bill.set(modifyProp + "_id", ErCommonUtils.getPk(modifyValue)));
        } else {
            Arrays.stream(billRow).forEach(bill -> bill.set(modifyProp.toString(), modifyValue));
        }
        // The rollback is marked before the exception is rethrown, so the save transaction is not
        // committed. The outer catch wraps the exception again, so callers see a RuntimeException
        // either way.
        try {
            try (TXHandle txHandle = TX.required()) {
                // 修改数据
                try {
                    SaveServiceHelper.save(billRow);
                } catch (Exception e) {
                    // 单据保存失败，事务回滚
                    txHandle.markRollback();
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one log entry per bill with OperationLogUtil.recordLogInfo, then writes them all in a
     * single addBatchLog call. The org id is read once and shared by every entry.
     */
    private static void batchSaveOpAppLogInfo(Map<String, Object> returnData, Object modifyProp, Object modifyValue,
                                              DynamicObject[] billRow, IFormView view) {
        List<AppLogInfo> appLogInfoList = new ArrayList<>(billRow.length);
        long orgId = RequestContext.get().getOrgId();
        Arrays.stream(billRow).forEach(bill -> {
            LoadlModifyName modifyName = getLoadlModifyName(returnData, modifyProp, modifyValue, bill);
            // mutilang bridge 多语言字段
            MultiLangEnumBridge msg = new MultiLangEnumBridge(String.format("单据%1$s，修改字段：%2$s，修改前：%3$s，修改后：%4$s。", bill.get("ordernum"), returnData.get(modifyProp.toString()),
                    modifyName.modifyBeforeName, modifyName.modifyAfterName), "OrderBillListForEM_18", "fi-er-formplugin");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("批量修改", "OrderBillListForEM_21", "fi-er-formplugin");
            // 日志单独记录
            OpLogAppInfo opLogAppInfo =
                    OperationLogUtil.recordLogInfo(bill.getString("ordernum"), msg, orgId, "batchedit", opName, view);
            appLogInfoList.add(opLogAppInfo);
        });
        // The entries are handed to the log service before recordLogAndSaveData opens its save
        // transaction.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        logService.addBatchLog(appLogInfoList);
    }

    /**
     * Holds the before and after display text that getLoadlModifyName produces for one bill.
     */
    private static class LoadlModifyName {
        public final String modifyBeforeName;
        public final String modifyAfterName;

        public LoadlModifyName(String modifyBeforeName, String modifyAfterName) {
            this.modifyBeforeName = modifyBeforeName;
            this.modifyAfterName = modifyAfterName;
        }
    }

    /**
     * 记录日志
     *
     * @param msg 日志信息
     * @param orgId 组织id
     * @param entityId 实体id
     * @param view 视图
     * @return 日志信息
     */
    protected static AppLogInfo recordLogInfo(String msg, Long orgId, String entityId, IFormView view) {
        // Fills an AppLogInfo from the current request: user, client type, IP and server time.
        // Nothing is persisted here.
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId()); // 用户取得当前用户信息
        String appNumber = view.getFormShowParameter().getAppId();
        // Falls back to a single space when the form has no app number or the app is not found in
        // the metadata cache.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        logInfo.setBizAppID(appId); // 业务应用id
        logInfo.setBizObjID(entityId); // 业务对象id
        // A null or zero org id falls back to the request's current org.
        if (orgId == null || 0 == Long.compare(0, orgId)) {
            logInfo.setOrgID(RequestContext.get().getOrgId()); // 经营组织
        } else {
            logInfo.setOrgID(orgId);
        }

        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime()); // 操作时间
        // 从请求上下文获取客户端类型
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(
                ResManager.loadKDString("批量修改", "OrderBillListForEM_21", "fi-er-formplugin"));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * Maps each stored combo value to its localized display name, which is the form getAppLogInfo
     * expects under "combofieldList". The property must be a ComboProp on the view's entity, or
     * the cast fails.
     */
    public static Map<String, String> getCombofieldList(IFormView view, String prop) {
        // 获取该属性的实体
        MainEntityType type = MetadataServiceHelper.getDataEntityType(view.getEntityId());
        // 获取单据中的下拉框属性
        ComboProp comboProp = (ComboProp)type.findProperty(prop);
        // 获取数据库中存的属性对应的值name
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        // 解析下拉框选项值
        Map<String, String> keyValueMap = new HashMap<>(comboItems.size());
        // If two items share a value, the later item's name wins.
        comboItems.forEach(k -> keyValueMap.put(k.getValue(), k.getName().getLocaleValue()));
        return keyValueMap;
    }

    /**
     * Returns true for any field that is not a combo. For a combo, returns true only when
     * modifyValue is one of its stored option values.
     */
    public static boolean checkIsModify(String entityId, String propName, String modifyValue) {
        // 获取单据中的属性信息
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityId).getProperty(propName);
        // 判断属性是否是下拉框类型
        if (property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp)property;
            // 从元数据中获取到该字段的可选值信息
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            // The map is used only for its keys; the localized names are never read.
            Map<String, String> collect =
                    comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue()));
            if (collect.containsKey(modifyValue)) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 按条件批量更新单据字段
     *
     * @param entityId 实体id
     * @param modifyProp 修改的属性
     * @param modifyValue 修改后的值
     * @param qFilter 查询条件
     */
    public static void updateBills(String entityId, Object modifyProp, Object modifyValue, QFilter qFilter) {
        // Loads only the id and the field being changed, so the save writes back just that field
        // for each matching bill.
        DynamicObject[] billsToUpdate = BusinessDataServiceHelper.load(entityId, "id," + modifyProp, new QFilter[] {
                qFilter
        });
        // No matching bills means no transaction is opened. Unlike recordLogAndSaveData, this path
        // writes no log.
        if (billsToUpdate == null || billsToUpdate.length == 0) {
            return;
        }
        for (DynamicObject object : billsToUpdate) {
            object.set(modifyProp.toString(), modifyValue);
        }
        // 更新数据
        try {
            // A save failure marks the transaction for rollback and is rethrown as a
            // RuntimeException, the same way recordLogAndSaveData handles it.
            try (TXHandle txHandle = TX.required()) {
                try {
                    SaveServiceHelper.save(billsToUpdate);
                } catch (Exception e) {
                    // 单据保存失败，事务回滚
                    txHandle.markRollback();
                    throw new RuntimeException(e);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 校验属性是否在单据中存在
     *
     * @param prop 属性名
     * @param entityId 实体id
     */
    public static boolean checkPropIsExist(String prop, String entityId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty property = mainEntityType.getProperty(prop);
        // A property name that the entity's metadata does not define returns false.
        return property != null;
    }
}
