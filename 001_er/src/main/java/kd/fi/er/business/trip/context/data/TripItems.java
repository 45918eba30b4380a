/*
 * Looks up each company's trip item by operation type. The map holds, for each company id, a list
 * of TripItemDataObject. get picks the first entry in that list whose operation types include the
 * requested one.
 */
package kd.fi.er.business.trip.context.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TripItems {

	private static Log logger = LogFactory.getLog(TripItems.class);

	Map<Long, List<TripItemDataObject>> orgTripItemMap = new HashMap<Long, List<TripItemDataObject>>();

	public TripItems() {

	}

	/**
	 * A null map is ignored, so orgTripItemMap is never null and get can call containsKey safely.
	 */
	public TripItems(Map<Long, List<TripItemDataObject>> orgTripItemMap) {
		if (null != orgTripItemMap) {
			this.orgTripItemMap = orgTripItemMap;
		}
	}

	public DynamicObject get(TripItemDataKey tripItemDataKey) {
		DynamicObject tripItem = null;
		Long companyId = tripItemDataKey.getCompanyId();
		String operationType = tripItemDataKey.getOperationType();
		// get returns null in two cases: the company id has no list, or no entry in the list
		// accepts the operation type. When several entries match, list order decides which one is
		// used.
		if (orgTripItemMap.containsKey(companyId)) {
			List<TripItemDataObject> tripItemDatalist = orgTripItemMap.get(companyId);
			Optional<TripItemDataObject> exchangeRateDataObjectOpt = tripItemDatalist.stream().filter(tripObj -> tripObj.containOerationType(operationType)).findFirst();
			TripItemDataObject tripItemDataObject = (!exchangeRateDataObjectOpt.isPresent()) ? null : exchangeRateDataObjectOpt.get();
			tripItem = (tripItemDataObject == null) ? null : tripItemDataObject.getTripItem();
		}
		return tripItem;
	}

	public Map<Long, List<TripItemDataObject>> getOrgTripItemMap() {
		return orgTripItemMap;
	}

	public void setOrgTripItemMap(Map<Long, List<TripItemDataObject>> orgTripItemMap) {
		if (null != orgTripItemMap) {
			this.orgTripItemMap = orgTripItemMap;
		}
	}
}
