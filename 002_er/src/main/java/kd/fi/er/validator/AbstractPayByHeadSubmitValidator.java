/*
 * For bills with the pay-by-head flag set that also pass isToCheck, collects the distinct
 * account-row currencies and rejects more than one. It then passes the single currency to the
 * subclass's isSameCurrencyOfExpEntry, which may put its own message in a one-element array;
 * otherwise a default message is used. Messages start with the flag field's display name.
 * isSameCurrencyOfEntry lets a subclass compare one entry's currency field against the account
 * currency.
 */
package kd.fi.er.validator;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>按表头付款（单头“代垫”标识）提交校验的公共部分：</p>
 * 勾选按表头付款的单据，收款信息只能有一种币种，且费用明细的币种须与收款信息的币种相同。
 * 费用明细取哪个分录、哪个币种字段，由各单据的实现类在 isSameCurrencyOfExpEntry 中决定。
 */
public abstract class AbstractPayByHeadSubmitValidator extends AbstractValidator {

    protected static final String PAY_BY_HEAD = "ispaybyhead";

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add(PAY_BY_HEAD);
        preparePropertys.add("accountentry");
        preparePropertys.add("accountcurrency");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            IDataEntityProperty payByHeadProp = bill.getDynamicObjectType().getProperty(PAY_BY_HEAD);
            // 没有按表头付款字段或未勾选的单据不校验
            if (payByHeadProp == null || !bill.getBoolean(PAY_BY_HEAD)) {
                continue;
            }
            // The subclass hook is asked only after the flag check has passed.
            if (!isToCheck(bill)) {
                continue;
            }
            // The flag's display name is used in messages, with a loaded default when it is blank.
            String payByHeadPropName = getPropName(payByHeadProp);

            // The set keeps each currency once, in row order, and rows without a currency are
            // ignored. Rows with ids 1, 1 and none give a single currency, 1.
            Set<Long> acctCurrencyIds = new LinkedHashSet<>();
            for (DynamicObject accountRow : bill.getDynamicObjectCollection("accountentry")) {
                Long currencyId = ErCommonUtils.getPk(accountRow.get("accountcurrency"));
                if (currencyId != null) {
                    acctCurrencyIds.add(currencyId);
                }
            }
            // 没有收款信息时没有可比较的币种
            if (acctCurrencyIds.isEmpty()) {
                continue;
            }
            // Ids 1 and 2 give this error, and the expense comparison is skipped for that bill.
            if (acctCurrencyIds.size() > 1) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s单据收款信息的币种必须相同。",
                        "AbstractPayByHeadSubmitValidator_0", "fi-er-opplugin"), payByHeadPropName));
                continue;
            }

            // The one-element array works as an output parameter; a blank or null entry means the
            // default message is shown.
            String[] errorArray = new String[1];
            if (!isSameCurrencyOfExpEntry(bill, errorArray, acctCurrencyIds.iterator().next(), payByHeadPropName)) {
                addErrorMessage(dataEntity, StringUtils.isNotBlank(errorArray[0]) ? errorArray[0]
                        : String.format(ResManager.loadKDString("%s单据费用明细中的币种和收款信息的币种必须相同。",
                        "AbstractPayByHeadSubmitValidator_1", "fi-er-opplugin"), payByHeadPropName));
            }
        }
    }

    /**
     * 该单据是否需要校验，默认都校验
     */
    protected boolean isToCheck(DynamicObject bill) {
        return true;
    }

    /**
     * 校验费用明细的币别和收款信息上币别相同
     * @param bill 单据
     * @param errorArray 传入校验错误信息数组, 错误信息存储在数组第一个位置.
     * @param acctCurrencyId 收款信息币别ID
     * @param payByHeadPropName 按表头付款字段名称
     * @return 币别是否相同
     */
    protected abstract boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorArray, Object acctCurrencyId, String payByHeadPropName);

    /**
     * 在分录的币别字段上比较，遇到第一个不同的币别即记下错误信息
     */
    protected boolean isSameCurrencyOfEntry(DynamicObject bill, String entryKey, String currencyKey, String[] errorArray,
                                            Object acctCurrencyId, String errorMessage) {
        // A bill type without the given entry passes.
        if (bill.getDynamicObjectType().getProperty(entryKey) == null) {
            return true;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // Rows without a currency are skipped. The first row whose id differs from the given
            // one stores the message and ends the scan.
            Long currencyId = ErCommonUtils.getPk(row.get(currencyKey));
            if (currencyId != null && !currencyId.equals(acctCurrencyId)) {
                errorArray[0] = errorMessage;
                return false;
            }
        }
        return true;
    }

    private String getPropName(IDataEntityProperty prop) {
        LocaleString displayName = prop.getDisplayName();
        // A null display name or a blank localized value falls back to the default text.
        String name = displayName == null ? null : displayName.getLocaleValue();
        return StringUtils.isBlank(name) ? ResManager.loadKDString("按表头付款", "AbstractPayByHeadSubmitValidator_2", "fi-er-opplugin") : name;
    }
}
