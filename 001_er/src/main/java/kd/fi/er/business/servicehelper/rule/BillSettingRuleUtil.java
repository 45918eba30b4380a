/*
 * Applies a bill-setting rule to an open form. The rule is first resolved from the data model,
 * then separate calls change the form caption, field captions, visibility, mandatory flags and
 * enabled state on the view. Each apply method returns at once for a null rule, so the result of
 * getBillSettingRuleInfo can be passed straight in. setFieldLock and matchByCondition share one
 * Rhino evaluator that runs each condition in a fresh scope.
 */
package kd.fi.er.business.servicehelper.rule;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.enums.BillSettingControlFieldEnum;

/**
 * 单据设置（er_bill_setting）规则的应用：按单据的报销类型或标准类型取规则，设置界面标题、字段名称、
 * 隐藏、必录与锁定。字段标识可带分录前缀（entry.field），控件按去掉前缀的字段标识取。
 * 条件为js表达式（单据头字段作变量，基础资料取内码）。
 */
public class BillSettingRuleUtil {

    /**
     * Receives script failures from matchExpression, together with the failing expression text.
     */
    private static final Log logger = LogFactory.getLog(BillSettingRuleUtil.class);

    /**
     * Shared by all calls; each evaluation enters its own context through this factory and exits
     * it again.
     */
    private static final ErContextFactory contextFactory = new ErContextFactory();

    /**
     * 单据的规则：有报销类型字段时按报销类型，否则按标准类型；没有匹配的规则时为null
     */
    public static BillSettingRuleInfo getBillSettingRuleInfo(IDataModel model) {
        String controlField = null;
        // Reimbursement type wins when the model defines both properties; a model with neither has
        // no rule, and null is returned.
        if (model.getProperty(BillSettingControlFieldEnum.REIMBURSE_TYPE.getValue()) != null) {
            controlField = BillSettingControlFieldEnum.REIMBURSE_TYPE.getValue();
        } else if (model.getProperty(BillSettingControlFieldEnum.STANDARD_TYPE.getValue()) != null) {
            controlField = BillSettingControlFieldEnum.STANDARD_TYPE.getValue();
        }
        if (controlField == null) {
            return null;
        }
        // A bill with no company is passed to the rule lookup with company id 0L, so the id
        // argument is never null.
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        return BillSettingRuleInfo.getInstance(controlField, model.getValue(controlField),
                companyId == null ? Long.valueOf(0L) : companyId, model.getDataEntityType().getName());
    }

    /**
     * 去掉分录前缀的字段标识
     */
    public static String getRealFieldName(String fieldNumber) {
        if (fieldNumber == null) {
            return null;
        }
        // Only the last dot counts: "entry.sub.amount" becomes "amount", and a key with no dot
        // comes back unchanged.
        int index = fieldNumber.lastIndexOf('.');
        return index == -1 ? fieldNumber : fieldNumber.substring(index + 1);
    }

    /**
     * 分录行上字段的显示名称
     */
    public static String getDisplayName(DynamicObject entry, String fieldKey) {
        IDataEntityProperty property = entry.getDynamicObjectType().getProperty(fieldKey);
        // Returns the raw key when the property is missing or has no display name, so a message
        // still names the field.
        if (property == null || property.getDisplayName() == null) {
            return fieldKey;
        }
        return property.getDisplayName().getLocaleValue();
    }

    /**
     * The mobile and PC title variants share one implementation.
     */
    public static void setFormTitleForMob(BillSettingRuleInfo ruleInfo, IFormView view) {
        setFormTitle(ruleInfo, view);
    }

    public static void setFormTitleForPC(BillSettingRuleInfo ruleInfo, IFormView view) {
        setFormTitle(ruleInfo, view);
    }

    /**
     * The mobile and PC caption variants share one implementation.
     */
    public static void setFieldNameForMob(BillSettingRuleInfo ruleInfo, IFormView view) {
        setFieldName(ruleInfo, view);
    }

    public static void setFieldNameForPC(BillSettingRuleInfo ruleInfo, IFormView view) {
        setFieldName(ruleInfo, view);
    }

    /**
     * 隐藏规则中的隐藏字段
     */
    public static void setFieldHidden(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo == null) {
            return;
        }
        // Only the multimap's values are used, and they are passed to setVisible as given.
        Collection<String> hiddenFields = ruleInfo.getHiddenMultiMap().values();
        if (!hiddenFields.isEmpty()) {
            // The empty check keeps setVisible from being called with no keys.
            view.setVisible(Boolean.FALSE, hiddenFields.toArray(new String[0]));
        }
    }

    /**
     * 规则中的必录字段设为必录
     */
    public static void setFieldMustInput(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo == null) {
            return;
        }
        for (BillSettingRuleInfo.MustInputField mustInputField : ruleInfo.getMustInputMultiMap().values()) {
            Control control = view.getControl(mustInputField.getField());
            // Missing controls fail instanceof just like non-editor controls, so both are skipped
            // without error.
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(true);
            }
        }
    }

    /**
     * 锁定规则中的字段：无条件的直接锁定，带条件的在单据满足条件时锁定
     */
    public static void setFieldLock(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo == null) {
            return;
        }
        // Unconditional locks are applied first; then each conditional entry is checked against
        // the current bill.
        if (!ruleInfo.getLockSets().isEmpty()) {
            view.setEnable(Boolean.FALSE, ruleInfo.getLockSets().toArray(new String[0]));
        }
        // The data entity is read once and reused for every lock condition.
        DynamicObject bill = view.getModel().getDataEntity();
        for (Map.Entry<String, BillSettingRuleInfo.LockConditionInfo> entry : ruleInfo.getLockMap().entrySet()) {
            // A blank condition counts as a match and a script error counts as no match, so a
            // broken expression leaves its field enabled.
            if (matchExpression(entry.getValue().getLockconditionexpr(), bill)) {
                view.setEnable(Boolean.FALSE, entry.getKey());
            }
        }
    }

    /**
     * 单据是否满足配置行（conditionjs_tag）的条件
     */
    public static boolean matchByCondition(DynamicObject bill, DynamicObject setting) {
        return matchExpression(setting.getString("conditionjs_tag"), bill);
    }

    private static void setFormTitle(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo == null) {
            return;
        }
        ILocaleString formTitle = ruleInfo.getFormTitle();
        // A null or blank localized title leaves the existing caption in place.
        if (formTitle != null && StringUtils.isNotBlank(formTitle.getLocaleValue())) {
            view.getFormShowParameter().setCaption(formTitle.getLocaleValue());
        }
    }

    private static void setFieldName(BillSettingRuleInfo ruleInfo, IFormView view) {
        if (ruleInfo == null || ruleInfo.getFieldCaption() == null) {
            return;
        }
        for (Map.Entry<String, ILocaleString> entry : ruleInfo.getFieldCaption().entrySet()) {
            // Keys may carry an entry prefix, so the control is looked up by the bare field key;
            // keys with no matching control are skipped.
            Control control = view.getControl(getRealFieldName(entry.getKey()));
            if (control != null) {
                // Only the current-locale text is kept in the new caption.
                control.setCaption(new LocaleString(entry.getValue().getLocaleValue()));
            }
        }
    }

    /**
     * 以单据头字段为变量计算js条件，空条件为满足
     */
    private static boolean matchExpression(String js, DynamicObject bill) {
        if (StringUtils.isBlank(js)) {
            return true;
        }
        // Every path through the try reaches Context.exit in finally, which pairs it with this
        // enter on the same thread.
        Context context = contextFactory.enterContext();
        try {
            ScriptableObject prototype = context.initStandardObjects();
            // The standard objects form a parentless prototype, and a new object on top of it
            // receives the bill values, so each call gets its own scope.
            prototype.setParentScope(null);
            Scriptable scope = context.newObject(prototype);
            scope.setPrototype(prototype);
            for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
                Object v = value.getValue();
                // A base data reference becomes its primary key as a string, so an expression
                // compares it like company == "123".
                if (v instanceof DynamicObject) {
                    v = String.valueOf(((DynamicObject) v).getPkValue());
                } else if (v instanceof ILocaleString) {
                    v = ((ILocaleString) v).getLocaleValue();
                } else if (v != null && !(v instanceof Number) && !(v instanceof Boolean)) {
                    v = String.valueOf(v);
                }
                // Collections such as entry rows are not put into the scope.
                if (!(v instanceof Collection)) {
                    scope.put(value.getKey(), scope, v);
                }
            }
            Object result = context.evaluateString(scope, js, "billsettingrule", 1, null);
            // The result goes through Rhino's boolean conversion, and only a converted true counts
            // as a match.
            return Boolean.TRUE.equals(Context.jsToJava(result, Boolean.class));
        } catch (RuntimeException e) {
            logger.error(String.format("BillSettingRuleUtil js error %s", js), e);
            return false;
        } finally {
            Context.exit();
        }
    }
}
