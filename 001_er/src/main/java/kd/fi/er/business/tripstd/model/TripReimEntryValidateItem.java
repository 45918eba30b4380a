/*
 * Holds one reimbursement entry's expense item, company, standard amount, claimed amount and
 * currency so they can be checked against a trip standard. add folds further entries into one
 * accumulator: it sums the claimed amounts and takes the other fields from the last item merged.
 * The over-standard description flag starts true and can only be cleared by merging.
 */
package kd.fi.er.business.tripstd.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public class TripReimEntryValidateItem{

	private DynamicObject tripExpenseItem;
	private Long companyId;
	private BigDecimal stdAmount;
	private BigDecimal reimAmount;
	private DynamicObject entryCurrency;
	private int tripIndex;
	private String tripExpenseName;

	//该明细行是否包含超标描述
	private Boolean hasOverDesc;

	@SdkDeprecated
	public TripReimEntryValidateItem() {
		super();
		// Defaults to true in both constructors, so an item counts as having an over-standard
		// description until it is set otherwise or cleared by add.
		hasOverDesc = true;
	}

	@SdkDeprecated
	public TripReimEntryValidateItem(DynamicObject tripExpenseItem, Long companyId, BigDecimal stdAmount,
			BigDecimal reimAmount, DynamicObject entryCurrency, int tripIndex) {
		super();
		this.tripExpenseItem = tripExpenseItem;
		this.companyId = companyId;
		this.stdAmount = stdAmount;
		this.reimAmount = reimAmount;
		this.entryCurrency = entryCurrency;
		this.tripIndex = tripIndex;
		hasOverDesc = true;
	}

	public int getTripIndex() {
		return tripIndex;
	}

	@SdkDeprecated
	public void setTripIndex(int tripIndex) {
		this.tripIndex = tripIndex;
	}

	public DynamicObject getTripExpenseItem() {
		return tripExpenseItem;
	}

	public void setTripExpenseItem(DynamicObject tripExpenseItem) {
		this.tripExpenseItem = tripExpenseItem;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public BigDecimal getStdAmount() {
		return stdAmount;
	}

	public void setStdAmount(BigDecimal stdAmount) {
		this.stdAmount = stdAmount;
	}

	public BigDecimal getReimAmount() {
		return reimAmount;
	}

	public void setReimAmount(BigDecimal reimAmount) {
		this.reimAmount = reimAmount;
	}

	public DynamicObject getEntryCurrency() {
		return entryCurrency;
	}

	public void setEntryCurrency(DynamicObject entryCurrency) {
		this.entryCurrency = entryCurrency;
	}

	@SdkDeprecated
	public String getTripExpenseName() {
		return tripExpenseName;
	}

	@SdkDeprecated
	public void setTripExpenseName(String tripExpenseName) {
		this.tripExpenseName = tripExpenseName;
	}

	@SdkDeprecated
	public Boolean getHasOverDesc() {
		return hasOverDesc;
	}

	@SdkDeprecated
	public void setHasOverDesc(Boolean hasOverDesc) {
		this.hasOverDesc = hasOverDesc;
	}

	/**
	 * Merges item into this accumulator. A null reimAmount here counts as zero, but
	 * item.reimAmount and item.hasOverDesc must be non-null or the add and the unboxing throw.
	 * Example: 100 merged with 50 gives 150. tripIndex, stdAmount, companyId, expense item and
	 * name are overwritten by item's, so the last merge wins; entryCurrency is left unchanged.
	 */
	@SdkDeprecated
	public void add(TripReimEntryValidateItem item) {
		if (this.reimAmount == null) {
			this.reimAmount = BigDecimal.ZERO;
		}
		this.reimAmount = this.reimAmount.add(item.reimAmount);
		this.tripIndex = item.tripIndex;
		this.stdAmount = item.stdAmount;
		this.companyId = item.companyId;
		this.tripExpenseItem = item.getTripExpenseItem();
		this.tripExpenseName = item.getTripExpenseName();

		// Any merged item without a description makes the whole group false, and later items that
		// have one never set it back to true.
		if (!item.hasOverDesc) {
			this.hasOverDesc = false;
		}

	}

}
