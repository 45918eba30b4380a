/*
 * Checks that the loans actually written off on a bill share one currency and that this currency
 * matches the currency of the payee rows. getWriteOffFields resolves the write-off field names for
 * the bill's entity, falling back to the trip-reimbursement names; validate then gathers the
 * currencies of loan rows with a non-zero write-off amount into a set and reports either a
 * mixed-currency error or, when exactly one currency remains, at most one mismatch error against
 * accountentry. Bills with no resolvable field set, no loan collection, or no non-zero write-off
 * rows are skipped.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.FieldNameHelper;
import kd.fi.er.common.field.writeoffmoney.TripReimburseWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;

/**
 * 借款币种不一致校验：
 * 冲借款明细中实际冲销的借款须为同一币种，且与收款信息的币种相同。
 */
public class LoanAndAccountCurrencyUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            WriteOffFields fields = getWriteOffFields(bill.getDynamicObjectType().getName());
            DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
            if (fields == null || !properties.containsKey(fields.loanClearKey)) {
                continue;
            }

            // 只看本次冲销金额不为零的借款行
            Set<Long> loanCurrencies = new LinkedHashSet<>();
            DynamicObjectCollection loanRows = bill.getDynamicObjectCollection(fields.loanClearKey);
            for (DynamicObject row : loanRows) {
                BigDecimal checkAmount = row.getBigDecimal(fields.checkAmtOriKey);
                // compareTo is used rather than equals because BigDecimal.equals also compares
                // scale, so 0.00 would not equal ZERO; here 0, 0.00 and an empty amount are all
                // skipped.
                if (checkAmount == null || checkAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                Long currencyId = ErCommonUtils.getPk(row.get(fields.loanClearCurrencyKey));
                // A row with an empty currency is ignored rather than counted as a different
                // currency.
                if (currencyId != null) {
                    loanCurrencies.add(currencyId);
                }
            }
            if (loanCurrencies.isEmpty()) {
                continue;
            }
            // Duplicates collapse in the set, so rows in currencies A, A, B give two entries and
            // fail here, while A, A leave one entry and go on to the payee check.
            if (loanCurrencies.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("冲借款明细中冲销的借款币种必须一致。",
                        "LoanAndAccountCurrencyUniqueValidator_0", "fi-er-opplugin"));
                // The payee comparison is skipped after a mixed-currency error, since there is no
                // single loan currency to compare against.
                continue;
            }

            if (!properties.containsKey("accountentry")) {
                continue;
            }
            // The set holds exactly one element at this point.
            Long loanCurrency = loanCurrencies.iterator().next();
            for (DynamicObject accountRow : bill.getDynamicObjectCollection("accountentry")) {
                Long accountCurrency = ErCommonUtils.getPk(accountRow.get("accountcurrency"));
                if (accountCurrency != null && !accountCurrency.equals(loanCurrency)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("冲销借款的币种与收款信息的币种不一致，请修改。",
                            "LoanAndAccountCurrencyUniqueValidator_1", "fi-er-opplugin"));
                    // One error per bill is enough, so the scan stops at the first mismatching
                    // payee row; payee rows with no currency are passed over.
                    break;
                }
            }
        }
    }

    /**
     * Uses the helper's field set for the entity when it has one; only when that is null and the
     * entity is a trip or card-grid trip reimbursement bill does it fall back to the
     * TripReimburseWriteOffFields instance, and any remaining null makes validate skip the bill.
     */
    private WriteOffFields getWriteOffFields(String entityName) {
        WriteOffFields fields = FieldNameHelper.getWriteOffFields(entityName);
        if (fields == null && (ErEntityTypeUtils.isTripReimburseBill(entityName)
                || ErEntityTypeUtils.isCardGridTripReimburseBill(entityName))) {
            fields = TripReimburseWriteOffFields.getInstance();
        }
        return fields;
    }
}
