/*
 * Keeps the string keys for trip standards. One key names er_trip_standard; the others are
 * lowercase keys for dimension, expense item, area, currency, entry and date settings.
 */
package kd.fi.er.common.constant;

public class TripStandardConstant {
	public static final String ISTRIP = "istrip";

	// 维度设置-名称code
	public static final String TRIPDIMENSIONENTITY = "tripdimensionentity";

	// 费用项目设置-名称code
	public static final String TRIPEXPENSEITEMENTITY = "tripexpenseitementity";

	/**
	 * The name is spelled TRIPEXPENESITEM, but the value is tripexpenseitem, the same string that
	 * SysParamConstant.TRIPEXPENSEITEM holds.
	 */
	public static final String TRIPEXPENESITEM = "tripexpenseitem";
	public static final String TRIPATTRIBUTE = "tripattribute";
	public static final String ISOTHERCITY = "isothercity";
	public static final String ISINTERNATIONAL = "isinternational";
	public static final String COUNTRYS = "countrys";

	public static final String TRIPENTRYDIM = "tripentrydim";
	public static final String ENTRYCURRENCY = "entrycurrency";
	public static final String TRIPAREA = "triparea";
	public static final String ENTRYENTITY = "entryentity";
	public static final String ER_TRIP_STANDARD = "er_trip_standard";
	public static final String EFFETIVE_DATE = "effectivedate";

}
