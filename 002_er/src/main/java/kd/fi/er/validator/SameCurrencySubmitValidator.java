/*
 * Checks on submit that, within one bill, every row using the same currency carries the same
 * exchange rate, unless a config switch turns the check off. validate chooses the entry collection
 * and field names from the properties the bill type has. It gathers currency primary key to rate
 * pairs from those rows with validatorEntryCurrencyCollection and merges in the pairs from the
 * payee account entry. showErrorMessage then reports each currency whose rates differ.
 */
package kd.fi.er.validator;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 提交时校验分录及收款信息中，同一币别的汇率必须相同。
 *
 */
public class SameCurrencySubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// When the switch is on, no bill in the batch is checked.
		if (ErStdConfig.getBoolean("tripCurrencyExrate.noControl")) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dobj = dataEntity.getDataEntity();
			DataEntityPropertyCollection properties = dobj.getDynamicObjectType().getProperties();
			String currenyKey = null;
			String exchangeKey = null;
			String entryKey = null;
			// Empty default, so a bill with neither trip nor expense entries still yields an empty
			// map rather than failing.
			DynamicObjectCollection collection = new DynamicObjectCollection();
			if (properties.containsKey("tripentry")) {
				currenyKey = "tripcurrency";
				exchangeKey = "tripexchangerate";
				entryKey = "tripentry";
				//行程报销单，币别取行程下的明细分录
				DataEntityPropertyCollection subProperties = ((EntryProp) properties.get(entryKey))
                        .getDynamicCollectionItemPropertyType().getProperties();
                // For trip reimbursement bill types with a nested detail entry, currency and rate
                // come from the detail rows. The details of all trips are flattened into one
                // collection, so rates are compared across trips too.
                if(subProperties.containsKey("entryentity") && (ErEntityTypeUtils.isTripReimburseBill(dobj.getDynamicObjectType().getName()) 
                		|| ErEntityTypeUtils.isCardGridTripReimburseBill(dobj.getDynamicObjectType().getName()))){
                	currenyKey = "entrycurrency";
    				exchangeKey = "exchangerate";
                	for(int i=0;i<dobj.getDynamicObjectCollection(entryKey).size();i++){
                		DynamicObjectCollection subCollection = dobj.getDynamicObjectCollection(entryKey).get(i).getDynamicObjectCollection("entryentity");
                		collection.addAll(subCollection);
                	}
				}else{
					// Otherwise currency and rate are read from the trip rows themselves.
					collection = dobj.getDynamicObjectCollection(entryKey);
				}
			} else if (properties.containsKey("expenseentryentity")) {
				currenyKey = "entrycurrency";
				exchangeKey = "exchangerate";
				entryKey = "expenseentryentity";
				collection = dobj.getDynamicObjectCollection(entryKey);
			}
			
			Multimap<Object, BigDecimal> multimap = validatorEntryCurrencyCollection(currenyKey, 
					exchangeKey, collection);
			if (properties.containsKey("accountentry")) {
				currenyKey = "accountcurrency";
				exchangeKey = "accexchangerate";
				entryKey = "accountentry";
				DynamicObjectCollection accCollection = dobj.getDynamicObjectCollection(entryKey);
				Multimap<Object, BigDecimal> accMultimap = validatorEntryCurrencyCollection(currenyKey, 
						exchangeKey, accCollection);
				// Merging under the same key also compares payee rates with expense rates. For
				// example, CNY at 1 on an expense row and 1.1 on an account row produces an error.
				multimap.putAll(accMultimap);
			}
	
			showErrorMessage(dataEntity, multimap);
		}
	}
	
	/**
	 * 按币别收集行上的汇率
	 * @param currenyKey 币别字段
	 * @param exchangeKey 汇率字段
	 * @param collection 分录行
	 * @return 币别主键到汇率的映射
	 */
	private Multimap<Object, BigDecimal> validatorEntryCurrencyCollection(String currenyKey, 
			String exchangeKey, DynamicObjectCollection collection) {
		Iterator<DynamicObject> iterator = collection.iterator();
		Multimap<Object, BigDecimal> multimap = ArrayListMultimap.create();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			DynamicObject currency = next.getDynamicObject(currenyKey);
			BigDecimal exchangeRate = next.getBigDecimal(exchangeKey);
			// Rows without a currency are ignored.
			if (currency != null) {
				// Keys by primary key, so rows referencing the same currency group together even
				// when they are distinct objects.
				multimap.put(ErCommonUtils.getPk(currency), exchangeRate);
			}
			
		}
		return multimap;
	}
	
	
	/**
	 * 同一币别存在不同汇率时添加错误信息。
	 * @param dataEntity
	 * @param multimap 币别主键到汇率的映射
	 */
	private void showErrorMessage(ExtendedDataEntity dataEntity, Multimap<Object, BigDecimal> multimap) {
		// Each currency's rates are compared with its first rate using compareTo, so 7.1 and 7.10
		// count as equal. For rates [7.1, 7.10, 7.2], only 7.2 differs, giving one message. The
		// break limits each currency to one message, but every mismatching currency adds its own.
		multimap.keySet().forEach(v -> {
			Collection<BigDecimal> coll = multimap.get(v);
			if (coll.size() > 1) {
				final Iterator<BigDecimal> it = coll.iterator();
				final BigDecimal firstRate = coll.stream().findFirst().get();
				while (it.hasNext()) {
					if (firstRate.compareTo(it.next()) != 0) {
						this.addErrorMessage(dataEntity, 
								ResManager.loadKDString("同一种币种请录入相同汇率。", 
						"SameCurrencySubmitValidator_1", 
						"fi-er-opplugin", 
						new Object[0]));
						break;
					}
				}
			}
		});

	}

}
