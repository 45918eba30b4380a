/*
 * A small cache of exchange-rate entries, searched linearly through
 * ExchangeRateDataObject.keyEquals.
 */
package kd.fi.er.business.trip.context.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ExchangeRates {

	private List<ExchangeRateDataObject> exchangeRateList = new ArrayList<ExchangeRateDataObject>();

	public ExchangeRates() {
	}

	public boolean put(ExchangeRateDataObject exchangeRateDataObject) {
		boolean result = false;
		// The first entry for a key wins. Adding a second object with an equal key leaves the list
		// unchanged and returns false, so callers can tell whether theirs was stored.
		boolean hasElement = exchangeRateList.stream().anyMatch(dataObj -> dataObj.keyEquals(exchangeRateDataObject.getExchangeRateDataKey()));
		if (!hasElement) {
			exchangeRateList.add(exchangeRateDataObject);
			result = true;
		}
		return result;
	}

	public boolean exist(ExchangeRateDataKey exchangeRateDataKey) {
		boolean result = false;
		boolean hasElement = exchangeRateList.stream().anyMatch(dataObj -> dataObj.keyEquals(exchangeRateDataKey));
		if (hasElement) {
			result = true;
		}
		return result;
	}

	public ExchangeRateDataObject get(ExchangeRateDataKey exchangeRateDataKey) {
		Optional<ExchangeRateDataObject> exchangeRateDataObjectOpt = exchangeRateList.stream().filter(dataObj -> dataObj.keyEquals(exchangeRateDataKey)).findFirst();
		// Returns null when no entry matches. Call exist first, or check for null.
		return (!exchangeRateDataObjectOpt.isPresent()) ? null : exchangeRateDataObjectOpt.get();
	}

}
