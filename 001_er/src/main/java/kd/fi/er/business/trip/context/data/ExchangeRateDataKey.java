/*
 * Immutable key for exchange-rate lookups, built from four ids and a business date. Two keys are
 * compared field by field through keyEquals.
 */
package kd.fi.er.business.trip.context.data;

import java.util.Date;
import java.util.Objects;

/**
 * 汇率查询键：公司、费用承担公司、原币、目标币、业务日期
 */
public class ExchangeRateDataKey {

	private final long companyId;

	private final long costCompanyId;

	private final long currencyId;

	private final long targetCurrencyId;

	private final Date bizDate;

	public ExchangeRateDataKey(long companyId, long costCompanyId, long currencyId, long targetCurrencyId, Date bizDate) {
		this.companyId = companyId;
		this.costCompanyId = costCompanyId;
		this.currencyId = currencyId;
		this.targetCurrencyId = targetCurrencyId;
		this.bizDate = bizDate;
	}

	/**
	 * 各项都相同时为同一个键；业务日期比较时间值
	 */
	public boolean keyEquals(ExchangeRateDataKey other) {
		// A null argument never matches.
		if (other == null) {
			return false;
		}
		// Ids compare as primitives and dates through Objects.equals, so two null dates match, as
		// do two dates with the same time value.
		return companyId == other.companyId && costCompanyId == other.costCompanyId && currencyId == other.currencyId
				&& targetCurrencyId == other.targetCurrencyId && Objects.equals(bizDate, other.bizDate);
	}
}
