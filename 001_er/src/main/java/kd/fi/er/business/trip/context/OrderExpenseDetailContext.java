/*
 * Holds lookup data shared while order expense details are worked out. This includes the exchange
 * rates already resolved, each organisation's trip items matched by operation type, and a QFilter
 * for each trip-area id of an application. Each field starts out empty, so callers can read and
 * add to it without null checks unless a setter replaces it.
 */
package kd.fi.er.business.trip.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItems;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class OrderExpenseDetailContext {
	private static Log logger = LogFactory.getLog(OrderExpenseDetailContext.class);
	/**
	 * 存放汇率
	 */
	ExchangeRates exchangeRates = new ExchangeRates();
	/**
	 * 存放组织与行程项目的匹配关系
	 */
	TripItems tripItems = new TripItems();
	/**
	 * 申请单行程区间id 和 差旅控制
	 */
	Map<Long, QFilter> tripAreaOrgCtrlFilterMap = new HashMap<Long, QFilter>();

	public ExchangeRates getExchangeRates() {
		return exchangeRates;
	}

	public void setExchangeRates(ExchangeRates exchangeRates) {
		this.exchangeRates = exchangeRates;
	}

	public TripItems getTripItems() {
		return tripItems;
	}

	public void setTripItems(TripItems tripItems) {
		// A null TripItems is ignored, so getTripItems never returns null. setExchangeRates and
		// setTripAreaOrgCtrlFilterMap accept null, after which their getters return null.
		if (null != tripItems) {
			this.tripItems = tripItems;
		}
	}

	public Map<Long, QFilter> getTripAreaOrgCtrlFilterMap() {
		return tripAreaOrgCtrlFilterMap;
	}

	public void setTripAreaOrgCtrlFilterMap(Map<Long, QFilter> tripAreaOrgCtrlFilterMap) {
		this.tripAreaOrgCtrlFilterMap = tripAreaOrgCtrlFilterMap;
	}

	@SuppressWarnings("unused")
	private void printtripAreaOrgCtrlFilterMapContains() {
		StringBuilder containsBuilder = new StringBuilder(" tripAreaOrgCtrlFilterMap contains : ");
		if (tripAreaOrgCtrlFilterMap != null && !tripAreaOrgCtrlFilterMap.isEmpty()) {
			tripAreaOrgCtrlFilterMap.entrySet().stream().forEach(e -> containsBuilder.append(e.toString()));
		}
		logger.info(containsBuilder.toString());
	}
}
