/*
 * Static helpers for expense bill amounts, working either on a form's data model or directly on
 * dynamic objects. They sum amount fields over entry rows and sub-entry rows, collect currency ids
 * and exchange rates, and group amounts by currency id (kept as a string key). They convert
 * original amounts to local-currency amounts under quote type "0" (multiply by the rate) or "1"
 * (divide by it), rounding to the currency's "amtprecision". The two-level grouping methods call
 * their single-level versions once per parent row and merge each partial map into a running total.
 * The only shared state is the logger and the ActionLocalCache region used to memoise money
 * formatters.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.NumberFormat;
import kd.bos.entity.property.AmountProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Description:工具类
 */
public class AmountUtils {
	private static Log logger = LogFactory.getLog(AmountUtils.class);
	
    /**
     * Fallback precision used when a bill has no currency field or the field is empty. It is also
     * the upper bound that getMoneyFormatter accepts; a precision above it is replaced by 2.
     */
    private static final int DEFAULT_AMOUNT_PRECISION = 10;

    /**
     * Region name for formatters cached in ActionLocalCache by getMoneyFormatter, built from this
     * class's fully qualified name.
     */
    private static final String AMOUNT_FORMATTER = AmountUtils.class.getName() + ".AMOUNT_FORMATTER";
    
	/**
	 * 获取分录中关联金额字段的和
	 */
	@SdkDeprecated
    public static BigDecimal getEntryAmount(IDataModel dataModel, String entryName, String amountPropName) {
		// Reads the named entry collection from the model and sums it with the collection
		// overload.
		return getEntryAmount(dataModel.getEntryEntity(entryName),amountPropName);
	}

    /**
     * 获取分录中关联金额字段的和
     */
	@SdkDeprecated
    public static BigDecimal getEntryAmount(DynamicObjectCollection entrys, String amountPropName) {
        // A null or empty collection gives ZERO without reading amountPropName.
        if (entrys == null || entrys.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Reduces without an identity value; the orElse fallback is reached only for an empty
        // stream, which the guard above already returns early. Example: rows holding 10.00 and
        // 5.50 give 15.50.
        return entrys.stream().map(v -> {
            return v.getBigDecimal(amountPropName);
        }).reduce((b1, b2) -> b1.add(b2)).orElse(BigDecimal.ZERO);
    }


    /**
     * 获取本位币金额
     *
     * @param oriAmount         原币金额
     * @param exchangeRate      汇率
     * @param currencyPrecision 本位币精度
     * @param quoteType         报价类型“0”:直接标价法；“1”:间接标价法 ;
     * @return
     */
	@SdkDeprecated
    public static BigDecimal getCurrencyAmount(BigDecimal oriAmount, BigDecimal exchangeRate, int currencyPrecision, String quoteType) {
        // Direct quote: original times rate, rounded half-up to the local precision. Example: 100
        // at rate 6.5 with precision 2 gives 650.00.
        if (StringUtils.equals("0", quoteType)) {
            return oriAmount.multiply(exchangeRate).setScale(currencyPrecision, BigDecimal.ROUND_HALF_UP);
        }
        // Indirect quote: original divided by rate. A zero rate is replaced by 1 so the division
        // cannot throw. Example: 100 at rate 0.15 with precision 2 gives 666.67. Any quoteType
        // other than "0" or "1", including null, returns ZERO.
        if (StringUtils.equals("1", quoteType)) {
            exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
            return oriAmount.divide(exchangeRate, currencyPrecision, BigDecimal.ROUND_HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 本位币反算原币
     *
     * @param currencyAmount    本位币
     * @param exchangeRate      汇率
     * @param currencyPrecision 本位币精度
     * @param quoteType         报价类型“0”:直接标价法；“1”:间接标价法 ;
     * @return
     */
	@SdkDeprecated
    public static BigDecimal getOriAmount(BigDecimal currencyAmount, BigDecimal exchangeRate, int currencyPrecision, String quoteType) {
        // Reverses the conversion by swapping the quote type and reusing getCurrencyAmount. "0"
        // becomes "1", so it divides; every other value becomes "0", so it multiplies. Example:
        // 650 at direct rate 6.5 gives 650 / 6.5 = 100.00.
        quoteType = StringUtils.equals("0", quoteType) ? "1" : "0";
        return getCurrencyAmount(currencyAmount, exchangeRate, currencyPrecision, quoteType);
    }

    /**
     * 获取币别集合
     */
	@SdkDeprecated
    public static Set<Long> getCurrencyIdSet(IDataModel dataModel, String entryName, String currencyName) {
        // Returns an empty set when the model has no such entry or the entry has no rows. A row
        // without a currency adds 0 to the set. The cast to long requires the currency primary key
        // to be a Long.
        if (dataModel.getProperty(entryName) != null) {
            DynamicObjectCollection entries = dataModel.getEntryEntity(entryName);
            if (!entries.isEmpty()) {
                return entries.stream().map(v -> {
                    long currencyId = v.getDynamicObject(currencyName) != null ? (long) v.getDynamicObject(currencyName).getPkValue() : 0;
                    return currencyId;
                }).collect(Collectors.toSet());
            }
        }
        return Sets.newHashSet();
    }

    /**
     * 获取汇率值
     *
     * @param dataModel
     * @param entryName
     * @param exchangeRateName
     * @return
     */
    public static Set<BigDecimal> getExchangeRateSet(IDataModel dataModel, String entryName, String exchangeRateName) {
        // The rate field must also be known to the model. Otherwise an empty set is returned.
        if (dataModel.getProperty(entryName) != null) {
            DynamicObjectCollection entries = dataModel.getEntryEntity(entryName);
            if (dataModel.getProperty(exchangeRateName) != null && !entries.isEmpty()) {
                return entries.stream().map(v -> {
                    // A null rate counts as ONE. Equal rates collapse into one set element under
                    // BigDecimal.equals, so 6.5 and 6.50 stay separate.
                    BigDecimal exchangeRate = v.getBigDecimal(exchangeRateName) == null ? BigDecimal.ONE : v.getBigDecimal(exchangeRateName);
                    return exchangeRate;
                }).collect(Collectors.toSet());
            }
        }
        return Sets.newHashSet();
    }
    
    /**
     * 获取汇率值
     *
     * @param dataModel
     * @param entryName
     * @param subEntryPropName
     * @param subCurrencyName
     * @param currency
     * @param subExchangeRateName
     * @return
     */
    @SuppressWarnings("unchecked")
	public static BigDecimal getExchangeRate(IDataModel dataModel, String entryName, String subEntryPropName, String subCurrencyName, Long currency, String subExchangeRateName) {
        // Scans parent rows in order, then their sub rows, and returns the rate of the first sub
        // row that qualifies. If the sub-entry type has no "orientryamount" field, the first sub
        // row qualifies whatever its currency, so the currency argument is ignored. Otherwise the
        // row needs a positive original amount and a currency equal to the one given.
        DynamicObjectCollection collection = dataModel.getDataEntity(true).getDynamicObjectCollection(entryName);
        for (int j = 0; j < collection.size(); j++) {
            DynamicObjectCollection subEntrys = collection.get(j).getDynamicObjectCollection(subEntryPropName);
            for (int i = 0; i < subEntrys.size(); i++) {
            	//无原币金额字段时直接取该明细汇率，否则取原币金额大于0且币别相同的明细汇率
            	if (subEntrys.getDynamicObjectType().getProperty("orientryamount") == null 
            			|| (subEntrys.getDynamicObjectType().getProperty("orientryamount") != null && subEntrys.get(i).getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0 
            			&& currency.compareTo((Long) subEntrys.get(i).getDynamicObject(subCurrencyName).getPkValue()) == 0)) {
            		return subEntrys.get(i).getBigDecimal(subExchangeRateName);
            	}
            }
        }
        // ONE is returned when no sub row qualifies, including when there are no rows at all.
        return BigDecimal.ONE;
    }
    
    /**
     * 获取币别集合
     *
     * @param dataModel
     * @param entryName
     * @param subCurrencyName
     * @param subEntryPropName
     * @return
     */
    @SuppressWarnings("unchecked")
	public static Set<Long> getCurrencyIdSet(IDataModel dataModel, String entryName, String subCurrencyName, String subEntryPropName) {
        // Collects currency ids over the sub rows of every parent row. Duplicates across rows
        // collapse in the set.
        DynamicObjectCollection collection = dataModel.getDataEntity(true).getDynamicObjectCollection(entryName);
        Set<Long> set = new HashSet<Long>();
        for (int j = 0; j < collection.size(); j++) {
            DynamicObjectCollection subEntrys = collection.get(j).getDynamicObjectCollection(subEntryPropName);
            for (int i = 0; i < subEntrys.size(); i++) {
            	//无原币金额字段时收集全部明细币别，否则只收集原币金额大于0的明细币别
            	if (subEntrys.getDynamicObjectType().getProperty("orientryamount") == null || (subEntrys.getDynamicObjectType().getProperty("orientryamount") != null && subEntrys.get(i).getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0)) {
            		Long subCurrencyId = ErCommonUtils.getPk(subEntrys.get(i).getDynamicObject(subCurrencyName));
            		set.add(subCurrencyId);
            	}
            }
        }
        return set;
    }

    /**
     * 按币别分组，汇总分组后的金额
     *
     * @param collection
     * @param currencyPropName
     * @param amountPropName   对应字段
     * @return
     */
	@SdkDeprecated
    public static Map<String, BigDecimal> groupByCurrency(DynamicObjectCollection collection, String currencyPropName, String amountPropName) {

        // Rows whose currency is null are skipped. Amounts are summed per currency primary key
        // converted to a string. Example: rows (id 1, 10), (id 1, 5) and (id 2, 3) give {"1": 15,
        // "2": 3}. Null or empty input returns an empty mutable map.
        final Map<String, BigDecimal> currencyAmount = Maps.newHashMap();
        if (collection == null || collection.isEmpty()) {
            return currencyAmount;
        }
        collection.stream().forEach(v -> {
            DynamicObject currency = (DynamicObject) v.get(currencyPropName);
            if (currency != null) { //币别值有效
                String currencyId = currency.getPkValue().toString();
                BigDecimal amount = currencyAmount.get(currencyId);
                if (amount != null) {
                    //取出币别对应的金额
                    currencyAmount.put(currencyId, amount.add(v.getBigDecimal(amountPropName)));
                } else {
                    // The first row of a currency stores its amount as is. Later rows of that
                    // currency add to it.
                    currencyAmount.put(currencyId, v.getBigDecimal(amountPropName));
                }
            }
        });
        return currencyAmount;
    }
    /**
     * 按币别分组，汇总子分录分组后的金额
     *
     * @param collection
     * @param subEntryPropName
     * @param currencyPropName
     * @param amountPropName   对应字段
     * @return
     */
	@SuppressWarnings("unchecked")
	public static Map<String, BigDecimal> groupByCurrency(DynamicObjectCollection collection,String subEntryPropName, String currencyPropName, String amountPropName) {

        // A one-element array lets the lambda replace the per-row map on each pass. tempmap holds
        // the running totals across parent rows.
        final Map<String, BigDecimal> []currencyAmountMap = new HashMap[]{Maps.newHashMap()};
        Map<String, BigDecimal> tempmap = Maps.newHashMap();
        collection.stream().forEach(v -> {
        	DynamicObjectCollection entrys = v.getDynamicObjectCollection(subEntryPropName) ;
            // Rows are copied into a new collection, so the filtering below leaves the bill's own
            // sub-entry untouched.
            DynamicObjectCollection entrysClone = new DynamicObjectCollection();

        	// 费用明细中排除结算方式为2的行
            if(StringUtils.equals("entryentity", subEntryPropName)){
            	// The settlementtype filter applies only when the sub-entry is named exactly
            	// "entryentity". Other sub-entries are summed unfiltered.
            	List<DynamicObject> tripNotOrderEntrys = entrys.stream().filter(entry -> !"2".equals(entry.getString("settlementtype"))).collect(Collectors.toList());
            	entrysClone.addAll(tripNotOrderEntrys);
            } else {
            	entrysClone.addAll(entrys);
            }
        	currencyAmountMap[0] = AmountUtils.groupByCurrency(entrysClone, currencyPropName, amountPropName);
        	// Adds the running total into this row's partial map for each currency already seen.
        	// putAll then overwrites the totals with the combined values. Example: row 1 gives
        	// {"1": 10} and row 2 gives {"1": 5, "2": 3}, so the result is {"1": 15, "2": 3}.
        	for(String subCurrency : currencyAmountMap[0].keySet()) {
	        	if (tempmap.get(subCurrency) != null) {
	        		BigDecimal subCurrencyAmount;
					subCurrencyAmount = currencyAmountMap[0].get(subCurrency).add(tempmap.get(subCurrency));
	        		currencyAmountMap[0].put(subCurrency,subCurrencyAmount);
	        	}
        	}
        	tempmap.putAll(currencyAmountMap[0]);
        });
        return tempmap;
    }
    
	/**
	 * 汇总全部行
	 * @param collection
	 * @param subEntryPropName
	 * @param currencyPropName
	 * @param amountPropName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, BigDecimal> groupByCurrencyAll(DynamicObjectCollection collection, String subEntryPropName, String currencyPropName, String amountPropName) {

        // Same merging as the method above, but every sub row is counted, with no settlementtype
        // filter.
        final Map<String, BigDecimal> []currencyAmountMap = new HashMap[]{Maps.newHashMap()};
        Map<String, BigDecimal> tempmap = Maps.newHashMap();
        collection.stream().forEach(v -> {
        	DynamicObjectCollection entrys = v.getDynamicObjectCollection(subEntryPropName) ;
        	currencyAmountMap[0] = AmountUtils.groupByCurrency(entrys, currencyPropName, amountPropName);
        	for(String subCurrency : currencyAmountMap[0].keySet()) {
	        	if (tempmap.get(subCurrency) != null) {
	        		BigDecimal subCurrencyAmount;
					subCurrencyAmount = currencyAmountMap[0].get(subCurrency).add(tempmap.get(subCurrency));
	        		currencyAmountMap[0].put(subCurrency,subCurrencyAmount);
	        	}
        	}
        	tempmap.putAll(currencyAmountMap[0]);
        });
        return tempmap;
    }
    

    /**
     * 按币别分组
     *
     * @param collection
     * @param oriAmountProp
     * @param curAmountProp
     * @param entryCurrencyKey
     * @param entryExchangerateKey
     * @return
     */
	@SuppressWarnings("unchecked")
	@Deprecated
	@SdkDeprecated
    public static Map<String, AmountObject> groupByCurrencyToObject(DynamicObjectCollection collection, String oriAmountProp, String curAmountProp, String entryCurrencyKey, String entryExchangerateKey) {
        // Passes a null quote type property, so every row is treated as direct quote "0".
        return groupByCurrencyToObject(null, collection, oriAmountProp, curAmountProp, entryCurrencyKey, entryExchangerateKey);
    }

    /**
     * 按币别分组
     *
     * @param quoteTypeProp
     * @param collection
     * @param oriAmountProp
     * @param curAmountProp
     * @param entryCurrencyKey
     * @param entryExchangerateProp
     * @return
     */
	public static Map<String, AmountObject> groupByCurrencyToObject(String quoteTypeProp, DynamicObjectCollection collection, String oriAmountProp, String curAmountProp, String entryCurrencyKey, String entryExchangerateProp) {

        // The first row seen for a currency creates its AmountObject and fixes that object's
        // exchange rate and quote type. Later rows of the same currency only add their original
        // amount and, when curAmountProp is given, their local amount. The stored rate therefore
        // comes from the first such row in stream order.
        final Map<String, AmountObject> currencyAmount = Maps.newHashMap();
        collection.stream().forEach(v -> {
            //无报价方式时取直接标价法
            String quoteType = quoteTypeProp == null ? "0" : ObjectUtils.defaultIfNull(v.getString(quoteTypeProp), "0");

            DynamicObject currency = (DynamicObject) v.get(entryCurrencyKey);
            if (currency == null) {
                // Returning from the lambda skips only this row. Rows without a currency are
                // ignored.
                return;
            } else {//币别值有效，收集币别ID，用于后面获取汇率。
                String currencyId = currency.getPkValue().toString();
                if (currencyAmount.get(currencyId) != null) {
                    AmountObject amount = currencyAmount.get(currencyId);
                    amount.setOrgiAmount(amount.getOrgiAmount().add(v.getBigDecimal(oriAmountProp)));
                    if (curAmountProp != null) {
                        amount.setCurrAmount(amount.getCurrAmount().add(v.getBigDecimal(curAmountProp)));
                    }
                    currencyAmount.put(currencyId, amount);

                } else {
                    AmountObject amount = new AmountObject(currencyId, v.getBigDecimal(oriAmountProp), v.getBigDecimal(entryExchangerateProp),quoteType);
                    if (curAmountProp != null) {
                        amount.setCurrAmount(v.getBigDecimal(curAmountProp));
                    }
                    currencyAmount.put(currencyId, amount);
                }
            }
        });
        return currencyAmount;
    }
    
    
    
    
    /**
     * 按币别分组
     *
     * @param collection
     * @param subEntryPropName
     * @param oriAmountProp
     * @param curAmountProp
     * @param entryCurrencyKey
     * @param entryExchangerateKey
     * @return
     */
	@SuppressWarnings("unchecked")
	@Deprecated
    public static Map<String, AmountObject> groupByCurrencyToObject(DynamicObjectCollection collection,String subEntryPropName, String oriAmountProp, String curAmountProp, String entryCurrencyKey, String entryExchangerateKey) {
       // Passes a null quote type property, so each row defaults to direct quote "0".
       return groupByCurrencyToObject(collection,subEntryPropName,oriAmountProp,curAmountProp,entryCurrencyKey,entryExchangerateKey,null);
    }
    
    
    /**
     * 按币别分组
     *
     * @param collection
     * @param subEntryPropName
     * @param oriAmountProp
     * @param curAmountProp
     * @param entryCurrencyProp
     * @param entryExchangerateProp
     * @param quoteTypeProp
     * @return
     */
	@SuppressWarnings("unchecked")
	public static Map<String, AmountObject> groupByCurrencyToObject(DynamicObjectCollection collection,String subEntryPropName, String oriAmountProp, String curAmountProp, String entryCurrencyProp, String entryExchangerateProp, String quoteTypeProp) {

        // Groups each parent row's sub rows with the single-level overload, then merges. When a
        // currency already has a running total, that total's original and local amounts are added
        // into the new row's AmountObject, which then replaces the old one. The merged object
        // therefore keeps the rate and quote type of the latest parent row that has the currency.
        final Map<String, AmountObject> []subCurrencyAmountMap = new HashMap[]{Maps.newHashMap()};
        Map<String, AmountObject> tempmap = Maps.newHashMap();
        collection.stream().forEach(v -> {
        	DynamicObjectCollection entrys = v.getDynamicObjectCollection(subEntryPropName) ;
        	subCurrencyAmountMap[0] = AmountUtils.groupByCurrencyToObject(quoteTypeProp,entrys, oriAmountProp, curAmountProp, entryCurrencyProp, entryExchangerateProp);
        	for(String subCurrency : subCurrencyAmountMap[0].keySet()) {
        		if (tempmap.get(subCurrency) != null) {
        			AmountObject subCurrencyAmountObj = subCurrencyAmountMap[0].get(subCurrency);
        			AmountObject tempObj = tempmap.get(subCurrency);
        			// Amounts are combined only when both objects exist and carry the same
        			// currency id.
        			if (subCurrencyAmountObj != null && tempObj != null && tempObj.getCurrcyId().compareTo(subCurrencyAmountObj.getCurrcyId()) == 0) {
        				subCurrencyAmountObj.setCurrAmount(tempObj.getCurrAmount().add(subCurrencyAmountObj.getCurrAmount()));
                		subCurrencyAmountObj.setOrgiAmount(tempObj.getOrgiAmount().add(subCurrencyAmountObj.getOrgiAmount()));
        			}
        			subCurrencyAmountMap[0].put(subCurrency,subCurrencyAmountObj);
        		}
        	}
        	tempmap.putAll(subCurrencyAmountMap[0]);
        });
        logger.info("结束循环");
        return tempmap;
    }

    /**
     * 根据原币金额、汇率，刷新本位币金额
     *
     * @param dataModel        数据模型
     * @param orgiAmount       原币金额
     * @param currAmountProp   本位币金额
     * @param exchangeRateProp 汇率
     * @param index            行号
     */
	@Deprecated
	@SdkDeprecated
    public static void refreshCurrAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp, String exchangeRateProp,int index) {

        // An empty property name or a null stored value both give rate ONE; the null case also
        // logs a warning.
        BigDecimal exchangeRate = null;
        if(StringUtils.isEmpty(exchangeRateProp)){
            exchangeRate = BigDecimal.ONE;
        }else {
            exchangeRate = (BigDecimal) dataModel.getValue(exchangeRateProp, index);
        }
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
            logger.warn(exchangeRateProp + "的汇率为空");
        }
        // This overload always multiplies, whatever the quote type. Precision comes from the
        // model's header field "currency", or 10 if that field is absent or empty.
        BigDecimal currAmount = (orgiAmount.multiply(exchangeRate)).setScale(getCurrencyPrecision(dataModel, "currency"), RoundingMode.HALF_UP);
        logger.info("refreshCurrAmount5 " + currAmountProp + " " + currAmount);

        // Writes the result into row index of the field currAmountProp.
        dataModel.setValue(currAmountProp, currAmount, index);
    }

    /**
     * 根据原币金额、汇率、汇率方式，重新设置本位币金额
     *
     * @param dataModel
     * @param orgiAmount   原币金额
     * @param currAmountProp 本位币金额
     * @param exchangeRateProp 汇率
     * @param quoteTypeProp 汇率方式
     * @param index        行号
     */
	@SdkDeprecated
    public static void refreshCurrAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp, String exchangeRateProp, String quoteTypeProp, int index) {
        // Delegates with parentIndex -1 to the seven-argument overload, which takes precision from
        // the header "currency" field.
        refreshCurrAmount(dataModel, orgiAmount, currAmountProp, exchangeRateProp, quoteTypeProp, index, -1);
    }


    /**
     * 根据原币金额、汇率、汇率方式，重新设置本位币金额
     *
     * @param dataModel
     * @param orgiAmount   原币金额
     * @param currAmountProp 本位币金额
     * @param amtprecision 本位币精度
     * @param exchangeRateProp 汇率
     * @param quoteTypeProp 汇率方式
     * @param index        行号
     * @param parentIndex  父级行号
     */
    public static void refreshTarAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp,int amtprecision, String exchangeRateProp, String quoteTypeProp,int index, int parentIndex) {
        // The rate is ONE if the property name is empty, the model lacks the property, or the
        // row's value is null. The quote type defaults to "0" under the same conditions.
        BigDecimal exchangeRate = (!StringUtils.isEmpty(exchangeRateProp) && dataModel.getProperty(exchangeRateProp) != null?ObjectUtils.defaultIfNull((BigDecimal) dataModel.getValue(exchangeRateProp, index, parentIndex),BigDecimal.ONE):BigDecimal.ONE);
        String quoteType = (!StringUtils.isEmpty(quoteTypeProp) && dataModel.getProperty(quoteTypeProp) != null?ObjectUtils.defaultIfNull((String) dataModel.getValue(quoteTypeProp, index, parentIndex),"0"):"0");
        
        BigDecimal currAmount = BigDecimal.ZERO;
        
        // Only "0" multiplies; every other quote type divides. This differs from
        // getCurrencyAmount, which returns ZERO for unknown types. Example: 100 at rate 0.15 with
        // quote "1" and precision 2 gives 666.67.
        if (StringUtils.equals("0", quoteType)) {
	       currAmount = orgiAmount.multiply(exchangeRate).setScale(amtprecision, RoundingMode.HALF_UP);
        }else {
        	// A zero rate under the indirect quote is treated as 1, so the division is defined.
        	exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
    	    currAmount = orgiAmount.divide(exchangeRate, amtprecision, RoundingMode.HALF_UP);
        }
       
        logger.info("refreshCurrAmount7 " + currAmountProp + " " + currAmount);
        // Writes to row index within parent row parentIndex, using the caller-supplied precision.
        dataModel.setValue(currAmountProp, currAmount, index, parentIndex);
    }
    
    /**
     * 根据原币金额、汇率、汇率方式，重新设置本位币金额
     *
     * @param dataModel
     * @param orgiAmount   原币金额
     * @param currAmountProp 本位币金额
     * @param exchangeRateProp 汇率
     * @param quoteTypeProp 汇率方式
     * @param index        行号
     * @param parentIndex  父级行号
     */
	public static void refreshCurrAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp, String exchangeRateProp, String quoteTypeProp, int index, int parentIndex) {
        // Precision comes from the header field "currency", or 10 if it is missing or empty.
        refreshTarAmount(dataModel, orgiAmount, currAmountProp, getCurrencyPrecision(dataModel, "currency"), exchangeRateProp, quoteTypeProp, index, parentIndex);
    }
    
    /**
     * 根据原币金额、汇率、汇率方式，重新设置本位币金额
     *
     * @param dataModel
     * @param orgiAmount   原币金额
     * @param currAmountProp 本位币金额
     * @param exchangeRateProp 汇率
     * @param currencyProp 本位币
     * @param quoteTypeProp 汇率方式
     * @param index        行号
     */
	public static void refreshCurrAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp, String exchangeRateProp, String currencyProp, String quoteTypeProp, int index) {

        // Same conversion as refreshTarAmount but without a parent row. Precision is read from the
        // header field named by currencyProp.
        BigDecimal exchangeRate =  (!StringUtils.isEmpty(exchangeRateProp) && dataModel.getProperty(exchangeRateProp) != null?ObjectUtils.defaultIfNull((BigDecimal)dataModel.getValue(exchangeRateProp, index),BigDecimal.ONE):BigDecimal.ONE);
        String quoteType = (!StringUtils.isEmpty(quoteTypeProp) && dataModel.getProperty(quoteTypeProp) != null?ObjectUtils.defaultIfNull((String) dataModel.getValue(quoteTypeProp, index),"0"):"0");
        
        BigDecimal currAmount = BigDecimal.ZERO;
        
        if (StringUtils.equals("0", quoteType)) {
	       currAmount = orgiAmount.multiply(exchangeRate).setScale(getCurrencyPrecision(dataModel, currencyProp), RoundingMode.HALF_UP);
        }else {
        	exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
    	    currAmount = orgiAmount.divide(exchangeRate, getCurrencyPrecision(dataModel, currencyProp), RoundingMode.HALF_UP);
        }
       
        logger.info("refreshCurrAmount7 " + currAmountProp + " " + currAmount);
        dataModel.setValue(currAmountProp, currAmount, index);
    }


	/**
	 * 根据原币金额、汇率、汇率方式，计算本位币金额
	 *
	 * @param dynamicObject    数据对象
	 * @param origAmountProp   原币金额
	 * @param exchangeRateProp 汇率
	 * @param currencyProp     本位币
	 * @param quoteTypeProp    汇率方式
	 */
	public static BigDecimal refreshCurrAmount(DynamicObject dynamicObject, String origAmountProp,
											   String exchangeRateProp, String currencyProp, String quoteTypeProp) {

		// Computes and returns the amount instead of writing it. The rate stays ONE and the quote
		// type stays "0" only when their properties are not on the object.
		BigDecimal exchangeRate = BigDecimal.ONE;
		if(StringUtils.isNotEmpty(exchangeRateProp) && dynamicObject.containsProperty(exchangeRateProp)){
			exchangeRate = dynamicObject.getBigDecimal(exchangeRateProp);
		}
		String quoteType = "0";
		// When the quote type property exists, its stored value is used as is. Any value other
		// than "0" takes the dividing branch.
		if(StringUtils.isNotEmpty(quoteTypeProp) && dynamicObject.containsProperty(quoteTypeProp)){
			quoteType = dynamicObject.getString(quoteTypeProp);
		}
		BigDecimal origAmount = dynamicObject.getBigDecimal(origAmountProp);

		BigDecimal currAmount;
		//汇率方式
		if (StringUtils.equals("0", quoteType)) { // 直接标价法
			currAmount = origAmount.multiply(exchangeRate)
					.setScale(getCurrencyPrecision(dynamicObject, currencyProp), RoundingMode.HALF_UP);
		} else {
			// 间接标价法
			exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
			// Precision comes from the object's currencyProp field, or 10 if that field is missing
			// or empty.
			currAmount = origAmount.divide(exchangeRate, getCurrencyPrecision(dynamicObject, currencyProp),
					RoundingMode.HALF_UP);
		}

		return currAmount;
	}

    /**
     * 根据原币金额、汇率、汇率方式，重新设置本位币金额
     *
     * @param dataModel
     * @param orgiAmount   原币金额
     * @param currAmountProp 本位币金额
     * @param exchangeRateProp 汇率
     * @param currencyProp 本位币
     * @param quoteTypeProp 汇率方式
     */
    public static void refreshCurrAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp, String exchangeRateProp,String currencyProp, String quoteTypeProp) {

        // Header-level variant: values are read and written without a row index. The defaults are
        // the same as in the row-level overloads.
        BigDecimal exchangeRate =  (!StringUtils.isEmpty(exchangeRateProp) && dataModel.getProperty(exchangeRateProp) != null?ObjectUtils.defaultIfNull((BigDecimal)dataModel.getValue(exchangeRateProp),BigDecimal.ONE):BigDecimal.ONE);
        String quoteType = (!StringUtils.isEmpty(quoteTypeProp) && dataModel.getProperty(quoteTypeProp) != null?ObjectUtils.defaultIfNull((String) dataModel.getValue(quoteTypeProp),"0"):"0");
        
        BigDecimal currAmount = BigDecimal.ZERO;
        
        if (StringUtils.equals("0", quoteType)) {//直接标价法
	       currAmount = orgiAmount.multiply(exchangeRate).setScale(getCurrencyPrecision(dataModel, currencyProp), RoundingMode.HALF_UP);
        }else {//间接标价法
        	exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
    	    currAmount = orgiAmount.divide(exchangeRate, getCurrencyPrecision(dataModel, currencyProp), RoundingMode.HALF_UP);
        }
       
        logger.info("refreshCurrAmount6 " + currAmountProp + " " + currAmount);
        dataModel.setValue(currAmountProp, currAmount);
    }

    /**
     * 按照用户的格式化要求格式化金额数字，带货币符号格式
     *
     * @param userId
     * @param currencyBOSymbol
     * @param precision
     * @param money
     * @return
     */
    @Deprecated
    @SdkDeprecated
    public static String formatMoneyByUser(Long userId,String currencyBOSymbol, int precision,BigDecimal money) {

        // Formats money with a formatter from getMoneyFormatter, keyed by user, currency symbol
        // and precision.
        Format format = getMoneyFormatter(userId,currencyBOSymbol, precision);
        return format.format(money);
    }

    @Deprecated
	@SdkDeprecated
    public static Format getMoneyFormatter(final Long userId,String currencyBOSymbol, int precision) {

        // Any precision outside 0 to 10 is replaced by 2. Example: 12 becomes 2, and the clamped
        // value is what goes into the cache key.
        if (precision < 0 || precision > DEFAULT_AMOUNT_PRECISION) {
            precision = 2;
        }
        // 0,USD,2 0,RMB,2
        String key2 = String.format("%s,%s,%s", userId,currencyBOSymbol, precision);
        // An effectively final copy of precision, needed because precision may be reassigned above
        // and the lambda must capture it.
        final int precision2 = precision;
        Format format = ActionLocalCache
                .get().get(AMOUNT_FORMATTER, key2, () -> {
                    // Builds a currency format from the user's format settings, with the symbol
                    // and minimum fraction digits overridden.
                    FormatObject fobj = InteServiceHelper.getUserFormat(userId);
                    fobj.getCurrencyFormat().setCurrencySymbols(currencyBOSymbol);
                    fobj.getCurrencyFormat().setMinimumFractionDigits(precision2);
                    return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
                });

        return format;
    }
    
	/**
	 * 获取币别精度
	 *
	 * @param model
	 * @param currencyCode
	 * @return
	 */
    @SdkDeprecated
    public static int getCurrencyPrecision(IDataModel model, String currencyCode) {

        // Reads precision from the model's header data entity.
        DynamicObject dataEntity = model.getDataEntity();
        return getCurrencyPrecision(dataEntity, currencyCode);
    }

    public static int getCurrencyPrecision(DynamicObject dataEntity, String currencyCode) {

        // The field must be declared on the entity's own type; nested or parent fields are not
        // searched here. A missing field or null currency leaves precision at 10.
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty currencyProp = properties.get(currencyCode);
        int amtprecision = AmountUtils.DEFAULT_AMOUNT_PRECISION;
        if (currencyProp != null) {
            DynamicObject currency = dataEntity.getDynamicObject(currencyCode);
            if (currency != null){
                amtprecision = currency.getInt("amtprecision");
            }
        }

        return amtprecision;
    }

    /**
     * @param: [entity, amountFieldName]
     * @return: int
     */
    @SdkDeprecated
    public static int getAmountFieldPrecision(DynamicObject entity, String amountFieldName) {

        // The field must be an AmountProp, since the cast fails otherwise. Its control property
        // names the currency field that governs its precision, and that field is searched upward
        // from this entity.
        DataEntityPropertyCollection properties = entity.getDataEntityType().getProperties();
        AmountProp amoutProp = (AmountProp) properties.get(amountFieldName);
        String currencyFieldName = amoutProp.getControlPropName();
        DynamicObject currencyDO = (DynamicObject) getValueByRecursive(entity, currencyFieldName);
        // Returns 10 when no currency is found on this entity or any ancestor.
        return currencyDO != null ? currencyDO.getInt("amtprecision") : AmountUtils.DEFAULT_AMOUNT_PRECISION;
    }


    /**
     * Walks up the parent chain until an entity's type declares fieldName, and returns null past
     * the top. Example: a sub-entry row lacking the currency field falls back to its entry row,
     * then to the header.
     */
    private static Object getValueByRecursive(final DynamicObject entity, String fieldName) {

        if (entity == null) {
            return null;
        }
        if (entity.getDataEntityType().getProperties().containsKey(fieldName)) {
            return entity.get(fieldName);
        } else {
            return getValueByRecursive((DynamicObject) entity.getParent(), fieldName);
        }
    }

	/**
	 * 获取币别精度
	 *
	 * @param currencyNumber 币别
	 * @return
	 */
    public static int getCurrencyPrecision(String currencyNumber) {

    	// Looks up "bd_currency" by number through the cache loader. Precision falls back to 4
    	// when no currency matches or the loaded object lacks "amtprecision".
    	DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
                "bd_currency",
                "number, amtprecision",
                new QFilter("number", "=", currencyNumber).toArray());
    	int amtprecision = 4;
    	if (currency != null){
			DataEntityPropertyCollection currencyProps = currency.getDataEntityType().getProperties();
			if (currencyProps.get("amtprecision") != null){
				amtprecision = currency.getInt("amtprecision");
			}
		}
		return amtprecision;
    }
    
	/**
	 * 获取币别精度
	 *
	 * @param currencyId 币别
	 * @return
	 */
	@SdkDeprecated
    public static int getCurrencyPrecision(Object currencyId) {

    	// Same lookup keyed by primary key instead of number, with the same fallback of 4.
    	DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId,
                "bd_currency",
                "number, amtprecision");
    	int amtprecision = 4;
    	if (currency != null){
			DataEntityPropertyCollection currencyProps = currency.getDataEntityType().getProperties();
			if (currencyProps.get("amtprecision") != null){
				amtprecision = currency.getInt("amtprecision");
			}
		}
		return amtprecision;
    }

    @SdkDeprecated
    public static String getFormattedAmount(Long currencyId,BigDecimal amount){
        // Rounds half-even, unlike the half-up conversions above. Example: 2.345 at precision 2
        // gives "2.34". Precision comes from the cached currency, or 4 when none is found.
        return amount.setScale(getCurrencyPrecision(currencyId),RoundingMode.HALF_EVEN).toString();
    }

    /**
     * 格式化金额，设置千分位
     * @param userId            用户
     * @param roundingMode      精度
     * @param amount            金额
     * @return
     */
    public static String getThousandthFormat(Long userId,int roundingMode,BigDecimal amount){
        // The roundingMode argument is used as the minimum number of fraction digits in the user's
        // number format.
        FormatObject userFormat = InteServiceHelper.getUserFormat(userId);
        userFormat.getNumberFormat().setMinimumFractionDigits(roundingMode);
        Format format = new NumberFormat().getFormat(userFormat);
        return format.format(amount);
	}

    /**
     * 获取格式化后带前缀的金额
     * @param currencyId 币别
     * @param amount 金额
     * @return
     */
    public static String getFormattedAmountWithSymbol(Long currencyId,BigDecimal amount){

    	// Loads the currency by id and prepends its "sign" to the amount, rounded half-even.
    	// Example: sign "$", precision 2 and amount 1234.5 give "$1234.50", with no grouping
    	// separators. A missing currency gives no sign and precision 4.
    	DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
                "bd_currency",
                "number, amtprecision, sign",
                new QFilter("id", "=", currencyId).toArray());
    	int amtprecision = 4;
    	String sign = "";
    	if (currency != null){
			DataEntityPropertyCollection currencyProps = currency.getDataEntityType().getProperties();
			if (currencyProps.get("amtprecision") != null){
				amtprecision = currency.getInt("amtprecision");
			}
			sign = currency.getString("sign");
		}
		return sign + amount.setScale(amtprecision,RoundingMode.HALF_EVEN).toString();
	}
    
    /**
	 * 获取币别集合
	 *
	 * @param bill
	 * @param entryName
	 * @param currencyName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Set<Long> getCurrencyIdSet(DynamicObject bill, String entryName, String currencyName) {

		// Rows without a currency add 0 to the set, and a missing or empty entry gives an empty
		// set. The cast to long requires Long primary keys.
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);

		if (entrys == null || entrys.isEmpty()) {
			return Sets.newHashSet();
		}
		return entrys.stream().map(v -> {
			long currencyId =
					v.getDynamicObject(currencyName) != null ? (long) v.getDynamicObject(currencyName).getPkValue() : 0;
			return currencyId;
		}).collect(Collectors.toSet());
	}

	@SuppressWarnings("unchecked")
	public static BigDecimal getEntryAmount(IDataModel dataModel, String entryName, String subentryName, String amountPropName) {

		// Sums amountPropName over every sub row of every entry row. Parent rows with no sub rows
		// are skipped. Example: sub rows 10 and 5 under row 1 and 3 under row 2 give 18.
		DynamicObjectCollection entrys = dataModel.getDataEntity(true).getDynamicObjectCollection(entryName) ;
		BigDecimal amount = BigDecimal.ZERO;
        if (entrys == null || entrys.isEmpty()) {
            return amount;
        }
        for (int i = 0; i < entrys.size(); i++) {
        	DynamicObjectCollection subEntrys = entrys.get(i).getDynamicObjectCollection(subentryName) ;
        	if (subEntrys == null || subEntrys.isEmpty()) {
                continue;
            }
		    amount = amount.add(subEntrys.stream().map(v -> {
		            return v.getBigDecimal(amountPropName);
		        }).reduce((b1, b2) -> b1.add(b2)).orElse(BigDecimal.ZERO)) ;
        }    
        return amount;
    }
    
}
