/*
 * Enumerates ship cabin grades for the SeatGradeType interface, each with a code from "21" to "27"
 * and a display name looked up through ResManager in the fi-er-business resources only when
 * getName is called.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum ShipSeatGradeType implements SeatGradeType {
	/**
	 * 船舶仓位代码
	 */
	ship_A(() -> ResManager.loadKDString("特等舱", "ShipSeatGradeType_0", "fi-er-business", new Object[0]), "21"),
	ship_B(() -> ResManager.loadKDString("一等舱", "ShipSeatGradeType_1", "fi-er-business", new Object[0]), "22"),
	ship_C(() -> ResManager.loadKDString("二等舱", "ShipSeatGradeType_2", "fi-er-business", new Object[0]), "23"),
	ship_D(() -> ResManager.loadKDString("三等舱", "ShipSeatGradeType_3", "fi-er-business", new Object[0]), "24"),
	ship_E(() -> ResManager.loadKDString("四等舱", "ShipSeatGradeType_4", "fi-er-business", new Object[0]), "25"),
	ship_F(() -> ResManager.loadKDString("五等舱", "ShipSeatGradeType_5", "fi-er-business", new Object[0]), "26"),
	ship_G(() -> ResManager.loadKDString("坐席", "ShipSeatGradeType_6", "fi-er-business", new Object[0]), "27");

	private final String key;
	private final Supplier<String> nameSupplier;

	/**
	 * The supplier comes first and the code second, matching the argument order in each constant
	 * above.
	 */
	ShipSeatGradeType(Supplier<String> nameSupplier, String key) {
		this.nameSupplier = nameSupplier;
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getName() {
		// Each call runs the supplier again, so the returned text follows whatever ResManager
		// yields at that moment.
		return this.nameSupplier.get();
	}
}
