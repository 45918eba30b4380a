/*
 * Parameter object for saving the relation between one bill and the pool billing ids that a save
 * or delete operation names. Setters return the instance so values can be chained. Fields marked
 * MustInput reuse the annotation declared on the write-back argument class.
 */
package kd.fi.er.business.billingpool.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存回写关联关系参数
 */
public class BillingSaveRelationArgs implements Serializable {

	private static final long serialVersionUID = -2929100608638794251L;
	/**
	 * seq
	 */
	private Integer seq;

	/**
	 * 费用池billingId
	 */
	@BillingWrtieBackArgs.MustInput
	private List<Long> billingIds;

	/**
	 * t表ID,报销单,借款单,付款单,交易申请单id
	 */
	@BillingWrtieBackArgs.MustInput
	private Long tId;

	/**
	 * t表分录ID
	 */
	private Long tEntryId;

	/**
	 * 回写单据实体
	 */
	@BillingWrtieBackArgs.MustInput
	private String entityType;

	/**
	 * 回写单据编号
	 */
	private String billNo;

	/**
	 * 操作类型
	 */
	@BillingWrtieBackArgs.MustInput
	private String operateType;
	/**
	 * 归属者
	 */
	private Long creator;


	public Integer getSeq() {
		return seq;
	}

	public BillingSaveRelationArgs setSeq(Integer seq) {
		this.seq = seq;
		return this;
	}

	public List<Long> getBillingIds() {
		return billingIds;
	}

	/**
	 * A null list is stored as a new empty list, so a caller that went through this setter never
	 * reads null back; before any call, getBillingIds still returns null.
	 */
	public BillingSaveRelationArgs setBillingIds(List<Long> billingIds) {
		this.billingIds = billingIds == null ? new ArrayList<>() : billingIds;
		return this;
	}

	/**
	 * The accessor names keep the lower-case t prefix of the field, giving gettId and settId.
	 */
	public Long gettId() {
		return tId;
	}

	public BillingSaveRelationArgs settId(Long tId) {
		this.tId = tId;
		return this;
	}

	public String getEntityType() {
		return entityType;
	}

	public BillingSaveRelationArgs setEntityType(String entityType) {
		this.entityType = entityType;
		return this;
	}

	public String getBillNo() {
		return billNo;
	}

	public BillingSaveRelationArgs setBillNo(String billNo) {
		this.billNo = billNo;
		return this;
	}

	public String getOperateType() {
		return operateType;
	}

	public BillingSaveRelationArgs setOperateType(String operateType) {
		this.operateType = operateType;
		return this;
	}

	public Long getCreator() {
		return creator;
	}

	public BillingSaveRelationArgs setCreator(Long creator) {
		this.creator = creator;
		return this;
	}

	public Long gettEntryId() {
		return tEntryId;
	}

	public BillingSaveRelationArgs settEntryId(Long tEntryId) {
		this.tEntryId = tEntryId;
		return this;
	}
}
