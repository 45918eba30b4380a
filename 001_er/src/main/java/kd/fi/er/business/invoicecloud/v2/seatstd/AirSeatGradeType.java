/*
 * Enumerates air cabin grades, pairing each constant with a two-digit code and a display name
 * resolved on demand, so both can be read through the SeatGradeType interface.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum AirSeatGradeType implements SeatGradeType {
	/**
	 * 航空cabin代码
	 */
	air_A(() -> ResManager.loadKDString("头等舱", "AirSeatGradeType_0", "fi-er-business", new Object[0]), "01"), 
	air_B(() -> ResManager.loadKDString("公务/商务舱", "AirSeatGradeType_1", "fi-er-business", new Object[0]), "02"),
	air_C(() -> ResManager.loadKDString("经济舱", "AirSeatGradeType_2", "fi-er-business", new Object[0]), "03"), 
	air_D(() -> ResManager.loadKDString("公务舱", "AirSeatGradeType_3", "fi-er-business", new Object[0]), "04"), 
	air_E(() -> ResManager.loadKDString("商务舱", "AirSeatGradeType_4", "fi-er-business", new Object[0]), "05"), 
	air_F(() -> ResManager.loadKDString("高端经济舱", "AirSeatGradeType_5", "fi-er-business", new Object[0]), "04");

	private final String key;
	/**
	 * Held as a supplier so the localized text is fetched from ResManager on each getName call,
	 * not fixed when the enum class loads.
	 */
	private final Supplier<String> nameSupplier;

	AirSeatGradeType(Supplier<String> nameSupplier, String key) {
		this.nameSupplier = nameSupplier;
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getName() {
		return this.nameSupplier.get();
	}
}
