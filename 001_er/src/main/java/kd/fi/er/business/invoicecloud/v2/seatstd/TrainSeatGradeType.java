/*
 * Enumerates train seat and berth grades for the SeatGradeType interface, each constant carrying a
 * two-digit code and a supplier that fetches its localized name from ResManager. Constant names do
 * not follow the codes: tain_11 maps to "01" and tain_00 to "00". getKey returns the stored code,
 * while getName resolves the text anew on each call.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum TrainSeatGradeType implements SeatGradeType {
	/**
	 * 火车仓位代码
	 */
	tain_11(() -> ResManager.loadKDString("商务座", "TrainSeatGradeType_0", "fi-er-business", new Object[0]), "01"),
	tain_12(() -> ResManager.loadKDString("一等座", "TrainSeatGradeType_1", "fi-er-business", new Object[0]), "02"),
	tain_13(() -> ResManager.loadKDString("二等座", "TrainSeatGradeType_2", "fi-er-business", new Object[0]), "03"),
	tain_14(() -> ResManager.loadKDString("动卧", "TrainSeatGradeType_3", "fi-er-business", new Object[0]), "04"),
	tain_15(() -> ResManager.loadKDString("高级软卧", "TrainSeatGradeType_4", "fi-er-business", new Object[0]), "05"),
	tain_16(() -> ResManager.loadKDString("软卧", "TrainSeatGradeType_5", "fi-er-business", new Object[0]), "06"),
	tain_17(() -> ResManager.loadKDString("硬卧", "TrainSeatGradeType_6", "fi-er-business", new Object[0]), "07"),
	tain_18(() -> ResManager.loadKDString("软座", "TrainSeatGradeType_7", "fi-er-business", new Object[0]), "08"),
	tain_19(() -> ResManager.loadKDString("硬座", "TrainSeatGradeType_8", "fi-er-business", new Object[0]), "09"),
	tain_20(() -> ResManager.loadKDString("无座", "TrainSeatGradeType_9", "fi-er-business", new Object[0]), "10"),
	tain_21(() -> ResManager.loadKDString("一等卧", "TrainSeatGradeType_10", "fi-er-business", new Object[0]), "11"),
	tain_22(() -> ResManager.loadKDString("二等卧", "TrainSeatGradeType_11", "fi-er-business", new Object[0]), "12"),
	tain_00(() -> ResManager.loadKDString("特等座", "TrainSeatGradeType_12", "fi-er-business", new Object[0]), "00"),
	/**
	 * Deprecated; it shares resource key TrainSeatGradeType_12 with tain_00, so getName gives both
	 * the same text while getKey returns "13" here and "00" there.
	 */
	@Deprecated
	tain_23(() -> ResManager.loadKDString("特等座", "TrainSeatGradeType_12", "fi-er-business", new Object[0]), "13"),
	/**
	 * Its resource key index 13 lags its code "14" by one because tain_23 reuses index 12.
	 */
	tain_24(() -> ResManager.loadKDString("其他", "TrainSeatGradeType_13", "fi-er-business", new Object[0]), "14");

	private final String key;
	private final Supplier<String> nameSupplier;

	TrainSeatGradeType(Supplier<String> nameSupplier, String key) {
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
