/*
 * Rejects bills whose invoice entries use a disabled currency. For each bill with an invoiceentry
 * collection, it gathers the invoicecurrency ids of the rows and loads those currencies from the
 * bd_currency cache. It then adds one error per currency whose enable flag is false, naming that
 * currency's number.
 */
package kd.fi.er.validator;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 发票币种禁用状态校验
 */
public class CurrencyDisableSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();
            DataEntityPropertyCollection properties = dyObj.getDynamicObjectType().getProperties();
            // Bill types without an invoice entry are skipped rather than read through the missing
            // property.
            if(!properties.containsKey("invoiceentry")){
                continue;
            }
            DynamicObjectCollection invoiceEntries = dyObj.getDynamicObjectCollection("invoiceentry");
            if (CollectionUtils.isEmpty(invoiceEntries)) {
                continue;
            }
            Object[] currencyIds = invoiceEntries.stream().map(item -> {
                return ErCommonUtils.getPk(item.getDynamicObject("invoicecurrency"));
            }).filter(Objects::nonNull).toArray();
            if (null == currencyIds || currencyIds.length == 0) {
                continue;
            }

            Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(currencyIds, "bd_currency");
            if(!CollectionUtils.isEmpty(dataMap)) {
                String tip = ResManager.loadKDString("发票币种“%s”已禁用，请修改。", "EM-E-720238", "fi-er-opplugin");
                // The result is a map keyed by id, so a currency used on several rows is reported
                // once, not once per row.
                dataMap.values().forEach(currency -> {
                    if (currency != null && !currency.getBoolean("enable")) {
                        addErrorMessage(dataEntity, String.format(tip, currency.getString("number")));
                    }
                });
            }
        }
    }
}
