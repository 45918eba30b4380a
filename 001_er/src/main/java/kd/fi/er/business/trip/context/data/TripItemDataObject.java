/*
 * Pairs one trip item with the set of business types it applies to; containOerationType is the
 * applicability test.
 */
package kd.fi.er.business.trip.context.data;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 公司的一个差旅项目及其适用的业务类型
 */
public class TripItemDataObject {

	/**
	 * 适用的业务类型（订单 operationtype）
	 */
	private Set<String> operationTypes;

	/**
	 * 差旅项目
	 */
	private DynamicObject tripItem;

	public TripItemDataObject(Set<String> operationTypes, DynamicObject tripItem) {
		this.operationTypes = operationTypes;
		this.tripItem = tripItem;
	}

	/**
	 * 是否适用于该业务类型
	 */
	public boolean containOerationType(String operationType) {
		// A null set applies to no type; otherwise the answer comes from the set's own contains.
		return operationTypes != null && operationTypes.contains(operationType);
	}

	public DynamicObject getTripItem() {
		return tripItem;
	}
}
