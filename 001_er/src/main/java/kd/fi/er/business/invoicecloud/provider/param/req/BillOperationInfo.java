/*
 * Serializable holder describing one operation on a bill: which bill and which operation, which
 * organisations are involved, and whether approval runs asynchronously or as a workflow bill.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

public class BillOperationInfo implements Serializable {

	/**
	 *  单据元数据标识
	 */
	private String billMetadataNumber;

	/**
	 * 单据唯一编号
	 */
	private String billNumber;

	/**
	 * 单据ID
	 */
	private long billId;

	/**
	 * 单据操作元数据标识
	 */
	private Object operationId;

	/**
	 * 单据报销orgID
	 */
	private Object orgId;

	/**
	 * 个人组织Id
	 */
	private Object icpId;

	/**
	 * 是否异步审批
	 */
	private boolean async;

	/**
	 * 是否工作流单据
	 */
	private boolean isWorkflow;

	public String getBillMetadataNumber() {
		return billMetadataNumber;
	}

	@SdkDeprecated
	public void setBillMetadataNumber(String billMetadataNumber) {
		this.billMetadataNumber = billMetadataNumber;
	}

	public String getBillNumber() {
		return billNumber;
	}

	@SdkDeprecated
	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	/**
	 * billId is a primitive long, so an id that was never set reads as 0, not null.
	 */
	public long getBillId() {
		return billId;
	}

	@SdkDeprecated
	public void setBillId(long billId) {
		this.billId = billId;
	}

	/**
	 * operationId, orgId and icpId are typed Object, so any type can be stored and each getter
	 * returns it without conversion.
	 */
	public Object getOperationId() {
		return operationId;
	}

	@SdkDeprecated
	public void setOperationId(Object operationId) {
		this.operationId = operationId;
	}

	public Object getOrgId() {
		return orgId;
	}

	public Object getIcpId() {
		return icpId;
	}

	@SdkDeprecated
	public void setOrgId(Object orgId) {
		this.orgId = orgId;
	}

	@SdkDeprecated
	public void setIcpId(Object icpId) {
		this.icpId = icpId;
	}

	/**
	 * Both flags are primitive booleans and read false until they are set.
	 */
	public boolean isAsync() {
		return async;
	}

	@SdkDeprecated
	public void setAsync(boolean async) {
		this.async = async;
	}

	/**
	 * The setter is named setWorkflow but writes the field isWorkflow, which isWorkflow() reads.
	 */
	@SdkDeprecated
	public void setWorkflow(boolean isWorkflow) {
		this.isWorkflow = isWorkflow;
	}

	public boolean isWorkflow() {
		return isWorkflow;
	}

}
