/*
 * Adds common submit checks for expense bills: currency consistency, cost center, whether the
 * expense item can be used, and disabled or sealed organizations. onPreparePropertys first lists
 * the header and entry fields that must be loaded so these validators can read them.
 * onAddValidators then registers the validators, adding the expense-item check only if it is not
 * already present and the organization check only when the bill's entity type is known.
 */
package kd.fi.er.opplugin.web;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.validator.CostCenterSubmitValidator;
import kd.fi.er.validator.ErBillCheckOrgDisableSubmitValidator;
import kd.fi.er.validator.ErBillCheckExpItemCanUseValidator;
import kd.fi.er.validator.SameCurrencySubmitValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 报销单据提交
 * 提交时进行币别校验、成本中心校验、费用项目校验等基础校验
 */
public class ErExpenseBaseSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys cover the header cost company and department, expense entry fields, entry
        // currency and exchange rates, write-off fields, source expense item and apply-entry ids,
        // and the trip and repayment entries. A field the validators read that is not listed here
        // may not be loaded for them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");

        fieldKeys.add("expenseentryentity");
        fieldKeys.add("expenseentryentity.entrycostcompany");
        fieldKeys.add("expenseentryentity.entrycostdept");
        fieldKeys.add("entrycurrency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("accountcurrency");
        fieldKeys.add("accexchangerate");
        fieldKeys.add("entrycostdept");
        fieldKeys.add("projecttype");
        fieldKeys.add("company");
        fieldKeys.add("expenseitem");
        fieldKeys.add("writeoffapply");
        fieldKeys.add("writeoffmoney");

        // 费用项目字段
        fieldKeys.add("expenseitemfield");

        // 费用项目来源
        fieldKeys.add("sourceexpenseitem");

        // 申请单分录主键
        fieldKeys.add("sourceapplyentryid");

        // 组织封存、禁用校验
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("expensesassumeshowtypes");
        fieldKeys.add("tripentry");
        fieldKeys.add("entrycostcompany");
        fieldKeys.add("repaymententry");
        fieldKeys.add("wbsrcbilltype");
    }

    @Override
    @SdkDeprecated
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SameCurrencySubmitValidator());
        e.addValidator(new CostCenterSubmitValidator());
        List<AbstractValidator> validators = e.getValidators();
        // The check compares exact classes, so only an instance of
        // ErBillCheckExpItemCanUseValidator itself counts as already registered, not a subclass.
        // This keeps the expense-item check from being added twice when another plugin has already
        // added it.
        boolean checkExpItemCanUseValidatorRequired = validators.stream().noneMatch(
            ((Predicate<AbstractValidator>)e1 -> e1.getClass() == ErBillCheckExpItemCanUseValidator.class));
        if (checkExpItemCanUseValidatorRequired) {
            e.addValidator(new ErBillCheckExpItemCanUseValidator());
        }
        // 组织封存、禁用校验，按单据的实体类型区分承担单位的位置
        EntityTypeEnum entityTypeEnum = ErEntityTypeUtils.getEntityType(billEntityType.getName());
        // The organization validator needs the enum to know where the bill keeps its bearing
        // company. An unrecognised entity name skips this check silently instead of failing the
        // bill.
        if (entityTypeEnum != null) {
            e.addValidator(new ErBillCheckOrgDisableSubmitValidator(entityTypeEnum));
        }

    }

}
