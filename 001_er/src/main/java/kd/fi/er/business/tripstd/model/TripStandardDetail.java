/*
 * Carries one trip standard row: standard type, trip area, currency, normal and high-season
 * amounts, covered cities, user, an over-standard control flag and two description texts. Only
 * type, area and currency decide equality and hashing. Two details with different amounts, cities
 * or users therefore compare equal, and a hash set or map keyed by this class keeps one entry per
 * type, area and currency.
 */
package kd.fi.er.business.tripstd.model;

import java.math.BigDecimal;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

public class TripStandardDetail {

	private String tripstandardtype;

	/**
	 * The setter stores the given list reference and the getter returns that same list, so outside
	 * changes to it show here.
	 */
	private List<String> cityIds;

	private String tripArea;

	private String currency;

	private BigDecimal standardamount;

	private BigDecimal highSeasonStandardamount;

	private Long userId;

	/**
	 * Boxed Boolean, so it can be null when never set, and callers that unbox it must allow for
	 * that.
	 */
	private Boolean userOutStdCtrl;

	private String stdDetailDes;

	private String stdAndHighSeasonDetailDes;

	public String getTripstandardtype() {
		return tripstandardtype;
	}

	public void setTripstandardtype(String tripstandardtype) {
		this.tripstandardtype = tripstandardtype;
	}

	@SdkDeprecated
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@SdkDeprecated
	public BigDecimal getStandardamount() {
		return standardamount;
	}

	public void setStandardamount(BigDecimal standardamount) {
		this.standardamount = standardamount;
	}

	public List<String> getCityIds() {
		return cityIds;
	}

	public void setCityIds(List<String> cityIds) {
		this.cityIds = cityIds;
	}

	public String getTripArea() {
		return tripArea;
	}

	public void setTripArea(String tripArea) {
		this.tripArea = tripArea;
	}

	/**
	 * Combines the same three fields as equals with the usual multiplier 31, counting a null field
	 * as 0, so equal objects always hash the same. With all three null it gives ((1·31)·31)·31 =
	 * 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		result = prime * result + ((tripArea == null) ? 0 : tripArea.hashCode());
		result = prime * result + ((tripstandardtype == null) ? 0 : tripstandardtype.hashCode());
		return result;
	}

	/**
	 * Needs the exact same runtime class, so a subclass instance never equals a base instance. A
	 * null field matches only another null field.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TripStandardDetail other = (TripStandardDetail) obj;
		if (currency == null) {
			if (other.currency != null)
				return false;
		} else if (!currency.equals(other.currency))
			return false;
		if (tripArea == null) {
			if (other.tripArea != null)
				return false;
		} else if (!tripArea.equals(other.tripArea))
			return false;
		if (tripstandardtype == null) {
			if (other.tripstandardtype != null)
				return false;
		} else if (!tripstandardtype.equals(other.tripstandardtype))
			return false;
		return true;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@SdkDeprecated
	public Boolean getUserOutStdCtrl() {
		return userOutStdCtrl;
	}

	/**
	 * The parameter is named differently but sets the userOutStdCtrl field.
	 */
	public void setUserOutStdCtrl(Boolean outStdCtrlUser) {
		this.userOutStdCtrl = outStdCtrlUser;
	}

	@SdkDeprecated
	public BigDecimal getHighSeasonStandardamount() {
		return highSeasonStandardamount;
	}

	public void setHighSeasonStandardamount(BigDecimal highSeasonStandardamount) {
		this.highSeasonStandardamount = highSeasonStandardamount;
	}

	public String getStdDetailDes() {
		return stdDetailDes;
	}

	public void setStdDetailDes(String stdDetailDes) {
		this.stdDetailDes = stdDetailDes;
	}

	public String getStdAndHighSeasonDetailDes() {
		return stdAndHighSeasonDetailDes;
	}

	public void setStdAndHighSeasonDetailDes(String stdAndHighSeasonDetailDes) {
		this.stdAndHighSeasonDetailDes = stdAndHighSeasonDetailDes;
	}


}
