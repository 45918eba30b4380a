/*
 * Carries one pool write-back request: bill and entry ids, entity type, operation, amounts,
 * currency, several mode flags and an open map for extra values. Most setters return the instance
 * for chaining. Before use, checkValid scans the class's own fields by reflection. It rejects the
 * request if any field marked with the runtime MustInput annotation is null, and names every
 * missing field at once.
 */
package kd.fi.er.business.billingpool.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class BillingWrtieBackArgs implements Serializable {


	private static final long serialVersionUID = 6600716916530900172L;
	/**
	 * seq
	 */
	private Integer seq;

	/**
	 * 费用池billingid,，此传空 ,费用池写入费用池成功后
	 */
	@MustInput
	private Long billingid;

	/**
	 * 费用池billingEntryId,，此传空 ,费用池写入费用池成功后
	 */
	private Long billingEntryid;

	/**
	 * t表分录ID
	 */
	@MustInput
	private Long tEntryid;

	/**
	 * t表ID,报销单,借款单,付款单,交易申请单id
	 */
	@MustInput
	private Long tid;

	/**
	 * 回写单据实体
	 */
	@MustInput
	private String entityType;

	/**
	 * 回写单据编号
	 */
	private String billno;

	/**
	 * 操作类型
	 */
	@MustInput
	private String operateType;

	/**
	 * 归属者
	 */
	private Long creator;

	/**
	 * 核算主体
	 */
	@MustInput
	private Long accountOrg;

	/**
	 * 回写描述
	 */
	private String desc;



	/**
	 * 是否费用池多维度配单，true-多维度，false-非多维度配单
	 */
	private boolean mutilreimburse = false;

	/**
	 * 是否费用池小报销配单，true-小报销，false-非小报销配单
	 */
	private boolean smallReimburse = false;

	/**
	 * 是否开票冲账
	 */
	private  boolean offset_invoice = false;

	/**
	 * 费用池超额费用申请标识
	 */
	private boolean excessreim = false;

	/**
	 * 占用、冲销、超支金额
	 */
	@BillingWrtieBackArgs.MustInput
	private BigDecimal poolreimburseamount;

	/**
	 * 核销\转出金额
	 */
	@BillingWrtieBackArgs.MustInput
	private BigDecimal offsetamount;

	/**
	 * 未抵扣原因
	 */
	private String nodeductionreason;

	/**
	 * 转入金额
	 */
	@BillingWrtieBackArgs.MustInput
	private BigDecimal inoutamount;

	/**
	 * 转出原因
	 */
	private String reasonfortransferout;

	/**
	 * 核算币别
	 */
	@BillingWrtieBackArgs.MustInput
	private Long currency;

	/**
	 * Holds extra values with no fixed key set; it stays null unless setExtMap is called, and
	 * checkValid does not look at it.
	 */
	private Map<String, Object> extMap;

	/**
	 * The four mode flags are primitive booleans that default to false and carry no MustInput
	 * mark, so an unset flag simply means the mode is off.
	 */
	public boolean isExcessreim() {
		return excessreim;
	}

	public BillingWrtieBackArgs setExcessreim(boolean excessreim) {
		this.excessreim = excessreim;
		return this;
	}

	public boolean isMutilreimburse() {
		return mutilreimburse;
	}

	public boolean isSmallReimburse() {
		return smallReimburse;
	}

	public BillingWrtieBackArgs setMutilreimburse(boolean mutilreimburse) {
		this.mutilreimburse = mutilreimburse;
		return this;
	}

	public BillingWrtieBackArgs setSmallReimburse(boolean smallReimburse) {
		this.smallReimburse = smallReimburse;
		return this;
	}


	public boolean isOffset_invoice() {
		return offset_invoice;
	}

	public BillingWrtieBackArgs setOffset_invoice(boolean offset_invoice) {
		this.offset_invoice = offset_invoice;
		return this;
	}

	public void checkValid() {
		// getDeclaredFields covers only fields declared in this class, not inherited ones; static
		// and unmarked fields are passed over by the annotation test below.
		Field[] declaredFields = this.getClass().getDeclaredFields();
		// Stays null until the first missing field is found, so a valid request allocates no list.
		List<String> notnullLists = null;
		for (Field field : declaredFields) {
			MustInput mustInput = field.getAnnotation(MustInput.class);
			if (mustInput != null) {
				Object value = null;
				try {
					// The code runs inside the declaring class, so reading a private field needs
					// no setAccessible; if the read still fails, value stays null and the field is
					// reported as missing.
					value = field.get(this);
				} catch (IllegalArgumentException | IllegalAccessException e) {

				}
				// Only null counts as missing: a zero id, a zero amount or an empty string all
				// pass.
				if (value == null) {
					if (notnullLists == null) {
						notnullLists = Lists.newArrayListWithExpectedSize(2);
					}
					notnullLists.add(field.getName());
				}
			}

		}

		if (notnullLists != null) {
			// Names are joined with commas in field order; with tid and currency unset, for
			// example, the message is "tid,currency is null".
			throw new KDBizException(StringUtils.join(notnullLists, ",") + " is null");
		}
	}

	public String getEntityType() {
		return entityType;
	}

	public String getBillno() {
		return billno;
	}

	public Map<String, Object> getExtMap() {
		return extMap;
	}

	public Integer getSeq() {
		return seq;
	}

	public Long getBillingid() {
		return billingid;
	}

	public Long getBillingEntryid() {
		return billingEntryid;
	}

	public Long gettEntryid() {
		return tEntryid;
	}

	public Long getTid() {
		return tid;
	}

	public Long getCurrency() {
		return currency;
	}

	public String getOperateType() {
		return operateType;
	}

	public Long getCreator() {
		return creator;
	}

	public String getDesc() {
		return desc;
	}


	public BigDecimal getPoolreimburseamount() {
		return poolreimburseamount;
	}

	public BigDecimal getOffsetamount() {
		return offsetamount;
	}

	public String getNodeductionreason() {
		return nodeductionreason;
	}

	/**
	 * Unlike the other setters this one returns nothing, so it cannot sit inside a setter chain.
	 */
	public void setNodeductionreason(String nodeductionreason) {
		this.nodeductionreason = nodeductionreason;
	}

	public BigDecimal getInoutamount() {
		return inoutamount;
	}

	public String getReasonfortransferout() {
		return reasonfortransferout;
	}

	public BillingWrtieBackArgs setSeq(Integer seq) {
		this.seq = seq;
		return this;
	}

	public BillingWrtieBackArgs setBillingid(Long billingid) {
		this.billingid = billingid;
		return this;
	}

	public BillingWrtieBackArgs setBillingEntryid(Long billingEntryid) {
		this.billingEntryid = billingEntryid;
		return this;
	}

	public BillingWrtieBackArgs settEntryid(Long tEntryid) {
		this.tEntryid = tEntryid;
		return this;
	}

	public BillingWrtieBackArgs setTid(Long tid) {
		this.tid = tid;
		return this;
	}

	public BillingWrtieBackArgs setEntityType(String entityType) {
		this.entityType = entityType;
		return this;
	}

	public BillingWrtieBackArgs setBillno(String bilno) {
		this.billno = bilno;
		return this;
	}

	public BillingWrtieBackArgs setOperateType(String operateType) {
		this.operateType = operateType;
		return this;
	}

	public BillingWrtieBackArgs setCreator(Long creator) {
		this.creator = creator;
		return this;
	}

	public BillingWrtieBackArgs setDesc(String desc) {
		this.desc = desc;
		return this;
	}

	public BillingWrtieBackArgs setPoolreimburseamount(BigDecimal poolreimburseamount) {
		this.poolreimburseamount = poolreimburseamount;
		return this;
	}

	public BillingWrtieBackArgs setOffsetamount(BigDecimal offsetamount) {
		this.offsetamount = offsetamount;
		return this;
	}

	public BillingWrtieBackArgs setInoutamount(BigDecimal inoutamount) {
		this.inoutamount = inoutamount;
		return this;
	}

	public BillingWrtieBackArgs setReasonfortransferout(String reasonfortransferout) {
		this.reasonfortransferout = reasonfortransferout;
		return this;
	}

	public BillingWrtieBackArgs setCurrency(Long currency) {
		this.currency = currency;
		return this;
	}


	/**
	 * The map is stored as given, not copied, so later changes by the caller show through
	 * getExtMap.
	 */
	public BillingWrtieBackArgs setExtMap(Map<String, Object> extMap) {
		this.extMap = extMap;
		return this;
	}

	public Long getAccountOrg() {
		return accountOrg;
	}

	public BillingWrtieBackArgs setAccountOrg(Long accountOrg) {
		this.accountOrg = accountOrg;
		return this;
	}

	/**
	 * Runtime retention is required because checkValid reads the annotation by reflection; with
	 * the default class retention, getAnnotation would return null and no field would be checked.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface MustInput {
	}
}
