/*
 * Holds a business type and company id pair used to look up trip items; both values are fixed at
 * construction.
 */
package kd.fi.er.business.trip.context.data;

/**
 * 差旅项目查询键：业务类型（订单 operationtype）与公司
 */
public class TripItemDataKey {

	private final String operationType;

	private final Long companyId;

	public TripItemDataKey(String operationType, long companyId) {
		this.operationType = operationType;
		// The primitive id is boxed into the Long field, so getCompanyId never returns null.
		this.companyId = companyId;
	}

	public String getOperationType() {
		return operationType;
	}

	public Long getCompanyId() {
		return companyId;
	}
}
