/*
 * Pairs an exchange-rate lookup key with the rate values found for it. ExchangeRates uses this
 * pair as a cache entry and compares entries through keyEquals, not equals.
 */
package kd.fi.er.business.trip.context.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExchangeRateDataObject {

	private static Log logger = LogFactory.getLog(ExchangeRateDataObject.class);

	private ExchangeRateDataKey exchangeRateDataKey;

	private Map<String, Object> exchangeRateMap = new HashMap<String, Object>();

	public ExchangeRateDataKey getExchangeRateDataKey() {
		return exchangeRateDataKey;
	}

	public void setExchangeRateDataKey(ExchangeRateDataKey exchangeRateDataKey) {
		this.exchangeRateDataKey = exchangeRateDataKey;
	}

	public Map<String, Object> getExchangeRateMap() {
		return exchangeRateMap;
	}

	/**
	 * A null map is ignored here. The two-argument constructor stores null as given, though, so
	 * getExchangeRateMap can still return null.
	 */
	public void setExchangeRateMap(Map<String, Object> exchangeRateMap) {
		if (null != exchangeRateMap) {
			this.exchangeRateMap = exchangeRateMap;
		}
	}

	public ExchangeRateDataObject() {

	}

	public ExchangeRateDataObject(ExchangeRateDataKey exchangeRateDataKey, Map<String, Object> exchangeRateMap) {
		this.exchangeRateDataKey = exchangeRateDataKey;
		this.exchangeRateMap = exchangeRateMap;
	}

	public boolean keyEquals(ExchangeRateDataKey inputExchangeRateDataKey) {
		boolean result = false;
		// Comparison is delegated to the argument's keyEquals with the stored key. A null argument
		// throws NullPointerException, while a null stored key is passed through for the argument
		// to handle.
		if (inputExchangeRateDataKey.keyEquals(exchangeRateDataKey)) {
			result = true;
		}
		return result;
	}

	@SuppressWarnings("unused")
	private StringBuilder buildValueStr() {
		StringBuilder valueStrBuilder = new StringBuilder(" value : ");
		if (exchangeRateMap != null && !exchangeRateMap.isEmpty()) {
			exchangeRateMap.entrySet().stream().forEach(exchangeRate -> valueStrBuilder.append(exchangeRate.toString()));
		}
		return valueStrBuilder;
	}

}
