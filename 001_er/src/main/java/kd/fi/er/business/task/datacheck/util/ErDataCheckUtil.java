/*
 * Helpers for amount-compliance checks on bills. A validator adds the listed fields to its prepare
 * set, asks whether a named check is switched off in configuration, and runs a condition against a
 * bill to get a message or null. A separate helper logs the row count of each entry collection
 * when an operation runs.
 */
package kd.fi.er.business.task.datacheck.util;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据数据检查（金额合规性检查）工具
 */
public class ErDataCheckUtil {

    /** 配置项：关闭的检查项，多个用逗号分隔，取 CommonAmountCheckCondition 的字段名 */
    public static final String DISABLED_VALIDATORS = "datacheck.disabledvalidators";

    /** 检查条件读取的字段 */
    private static final String[] CHECK_FIELDS = {"billstatus", "company", "costcompany", "currency", "billkind",
            "approveamount", "notpayamount", "payamount", "encashamount", "expenseentryentity", "tripentry",
            "accountentry", "receiveamount", "orireceiveamount", "accountcurrency", "accexchangerate", "accquotetype",
            "accpayedamount", "accnotpayamount"};

    private ErDataCheckUtil() {
    }

    /**
     * 把检查条件要读取的字段加入校验器的准备字段
     */
    public static void addPreparePropertys(Set<String> preparePropertys) {
        // Every name in CHECK_FIELDS is added, so a condition that reads any other field must have
        // that field added to the array to be included here.
        preparePropertys.addAll(Arrays.asList(CHECK_FIELDS));
    }

    /**
     * 检查项是否执行：未在配置 datacheck.disabledvalidators 中列出的都执行
     *
     * @param validatorName 检查项名称
     */
    public static boolean whetherExecuteValidator(String validatorName) {
        String disabled = ErStdConfig.get(DISABLED_VALIDATORS);
        // An unset or blank setting leaves every check enabled.
        if (StringUtils.isBlank(disabled)) {
            return true;
        }
        // Names are trimmed and compared exactly: a setting of "a, b" disables "a" and "b" but not
        // "A".
        for (String name : disabled.split(",")) {
            if (StringUtils.equals(StringUtils.trim(name), validatorName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 对单据执行一个检查条件。条件返回提示信息（String）时原样返回；返回 false 时返回通用提示；通过时返回 null。
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String assertCondition(DynamicObject bill, Function<DynamicObject, Boolean> condition) {
        // The raw cast lets a condition return a String message in place of its declared Boolean,
        // so the result is handled as a plain Object.
        Object result = ((Function) condition).apply(bill);
        // Null and true both mean the check passed.
        if (result == null || Boolean.TRUE.equals(result)) {
            return null;
        }
        if (Boolean.FALSE.equals(result)) {
            return ResManager.loadKDString("单据金额检查未通过。", "ErDataCheckUtil_0", "fi-er-business");
        }
        // Any other value, such as a message string, is returned through toString.
        return result.toString();
    }

    /**
     * 记录操作时单据各分录的行数，例如 “ek:[expenseentryentity]:c{3};”
     */
    public static void recordEntryCount(String operateKey, IDataModel model, Log logger) {
        // Nothing is logged when the model has no data entity.
        DynamicObject dataEntity = model.getDataEntity(true);
        if (dataEntity == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("bill entityid：").append(dataEntity.getDataEntityType().getName()).append(",pk:")
                .append(dataEntity.getPkValue()).append("。invoke：").append(operateKey).append(",entry count：");
        // Only properties holding an entry collection are written, in property order: a bill with
        // 3 expense rows and 1 account row adds ek:[expenseentryentity]:c{3}; and
        // ek:[accountentry]:c{1}; in that order.
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            Object value = dataEntity.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                sb.append("ek:[").append(property.getName()).append("]:c{")
                        .append(((DynamicObjectCollection) value).size()).append("};");
            }
        }
        logger.info(sb.toString());
    }
}
