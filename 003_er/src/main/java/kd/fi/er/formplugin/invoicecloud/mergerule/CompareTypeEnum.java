/*
 * Maps each comparison operator of a merge rule to a numeric-string id, a localized display name
 * and a function that turns a variable name and a value into one boolean expression as script
 * text. Callers look a constant up by id through of or containById, then call getJs with the
 * field's variable name and the already formatted value. The value is pasted in as written, so
 * quoting and list syntax are the caller's job. The expressions use JavaScript syntax, and the
 * week, three-month and quarter ones also call java.time classes by full name, so they rely on an
 * engine that exposes Java packages. A separate id set marks the types that isNotSupportType
 * reports.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.fi.er.common.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description: 合并规则比较枚举
 */
public enum CompareTypeEnum {

	/**
	 * The value is appended as written, so a text comparison needs it quoted: getJs("a", "'x'")
	 * gives a == 'x', while an unquoted x would be read as another variable.
	 */
	EQUAL("67", new MultiLangEnumBridge("等于", "CompareTypeEnum_0", "fi-er-formplugin"), (varName, value)->{
		return varName + " == " + value;
	}),
	NOTEQUAL("83", new MultiLangEnumBridge("不等于", "CompareTypeEnum_1", "fi-er-formplugin"), (varName, value)->{
		return varName + " != " + value;
	}),
	IN("17", new MultiLangEnumBridge("在...中", "CompareTypeEnum_2", "fi-er-formplugin"), (varName, value) ->{
		// value is spliced in as the body of an array literal, so it must already be a
		// comma-separated list of quoted items. An item matches only if it equals the field's
		// text, so "12" does not match "123".
		return String.format("([%s].some(function(v) { return %s.toString() == v; }))",value,varName);
	}),
	/**
	 * Negates the IN expression, so an empty list lets every field pass, since some on an empty
	 * array is false.
	 */
	NOTIN("34", new MultiLangEnumBridge("不在...中", "CompareTypeEnum_3", "fi-er-formplugin"), (varName, value)->{
		return String.format("(! [%s].some(function(v) { return %s.toString() == v; }))",value,varName);
	}),
	/**
	 * The value argument is ignored, and emptiness is tested only against the empty string, the
	 * same test ISNOTNULL negates.
	 */
	ISNULL("37", new MultiLangEnumBridge("为空", "CompareTypeEnum_4", "fi-er-formplugin"), (varName, value)->{
		return varName + " == ''";
	}),
	ISNOTNULL("9", new MultiLangEnumBridge("不为空", "CompareTypeEnum_5", "fi-er-formplugin"), (varName, value)->{
		return varName + " != ''";
	}),
	/**
	 * The value must arrive as a quoted literal because it goes straight into indexOf; with 'ab',
	 * a field text of xaby passes since indexOf returns 1.
	 */
	LIKE("59", new MultiLangEnumBridge("包含", "CompareTypeEnum_6", "fi-er-formplugin"), (varName, value)->{
		//类型中有数值，先toString
		return String.format("%s.toString().indexOf(%s) >= 0",varName,value);
	}),
	NOTLIKE("58", new MultiLangEnumBridge("不包含", "CompareTypeEnum_7", "fi-er-formplugin"), (varName, value)->{
		// indexOf matches value literally, as in LIKE.
		return String.format("%s.toString().indexOf(%s) < 0",varName,value);
	}),
	/**
	 * Unlike LIKE and NOTLIKE, no toString is applied here or in RIGHTLIKE, so the field must
	 * already hold text for startsWith and endsWith.
	 */
	LEFTLIKE("60", new MultiLangEnumBridge("左包含", "CompareTypeEnum_8", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s.startsWith(%s)",varName,value);
	}),
	RIGHTLIKE("211", new MultiLangEnumBridge("右包含", "CompareTypeEnum_9", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s.endsWith(%s)",varName,value);
	}),
	/**
	 * This and the three ordered comparisons below paste the value in raw, so a number goes
	 * unquoted: getJs("amt", "100") gives amt > 100.
	 */
	GREATER("21", new MultiLangEnumBridge("大于", "CompareTypeEnum_10", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s > %s",varName,value);
	}),

	LESS("36", new MultiLangEnumBridge("小于", "CompareTypeEnum_11", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s < %s",varName,value);
	}),

	GREATEROREQUAL("65", new MultiLangEnumBridge("大于等于", "CompareTypeEnum_12", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= %s",varName,value);
	}),
	LESSOREQUAL("19", new MultiLangEnumBridge("小于等于", "CompareTypeEnum_13", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s <= %s",varName,value);
	}),
	//=================================case日期================================
	TODAY("13", new MultiLangEnumBridge("今天", "CompareTypeEnum_14", "fi-er-formplugin"), (varName, value)->{
		// Shifted by the timezone offset, toISOString() yields the local date in yyyy-MM-dd form, so the field must use that format.
		return String.format("%s == new Date(new Date().getTime() - new Date().getTimezoneOffset()*60*1000).toISOString().split('T')[0]",varName);
	}),
	/**
	 * Applies the same local shift as TODAY, then subtracts one day of milliseconds before taking
	 * the date part. At UTC+8 getTimezoneOffset() is -480, so the time moves eight hours forward,
	 * then 24 back.
	 */
	YESTERDAY("11", new MultiLangEnumBridge("昨天", "CompareTypeEnum_15", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s == new Date(new Date().getTime() - new Date().getTimezoneOffset()*60*1000 - 24*60*60*1000).toISOString().split(\"T\")[0]",varName);
	}),
	/**
	 * Adds 24*60*60*1000 ms instead, giving tomorrow's local yyyy-MM-dd.
	 */
	TOMORROW("25", new MultiLangEnumBridge("明天", "CompareTypeEnum_25", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s == new Date(new Date().getTime() - new Date().getTimezoneOffset()*60*1000 + 24*60*60*1000).toISOString().split(\"T\")[0]",varName);
	}),
	/**
	 * Adjusting to MONDAY and SUNDAY keeps today's Monday-to-Sunday ISO week. Both bounds are
	 * inclusive text comparisons of yyyy-MM-dd strings, which sort in date order; on a Wednesday
	 * the range runs from two days back to four days ahead.
	 */
	THISWEEK("10", new MultiLangEnumBridge("本周", "CompareTypeEnum_16", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))"
				+ "&& %s <= java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))",varName,varName);
	}),
	/**
	 * Both bounds of the current week move back seven days; NEXTWEEK moves them forward seven.
	 */
	LASTWEEK("61", new MultiLangEnumBridge("上周", "CompareTypeEnum_17", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).minusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))"
				+ "&& %s <= java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY).minusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))",varName,varName);
	}),
	NEXTWEEK("73", new MultiLangEnumBridge("下周", "CompareTypeEnum_26", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).plusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))"
				+ "&& %s <= java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY).plusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))",varName,varName);
	}),
	/**
	 * The field is parsed with new Date, and both its year and its zero-based month must match the
	 * current ones.
	 */
	THISMONTH("63", new MultiLangEnumBridge("本月", "CompareTypeEnum_18", "fi-er-formplugin"), (varName, value)->{
		return String.format("new Date(%s).getFullYear() == new Date().getFullYear() && new Date(%s).getMonth() == new Date().getMonth()",varName,varName);
	}),

	/**
	 * Only the zero-based month index is compared, not the year. The %% becomes % after
	 * formatting, so in January (0) the target is (0+12-1)%12 = 11, December.
	 */
	LASTMONTH("92", new MultiLangEnumBridge("上月", "CompareTypeEnum_19", "fi-er-formplugin"), (varName, value)->{
		return String.format("new Date(%s).getMonth() == (new Date().getMonth()+12-1)%%12",varName);
	}),
	/**
	 * Adding one and taking %12 wraps December (11) to January (0); here too the year is not
	 * compared.
	 */
	NEXTMONTH("8", new MultiLangEnumBridge("下月", "CompareTypeEnum_27", "fi-er-formplugin"), (varName, value)->{
		return String.format("new Date(%s).getMonth() == (new Date().getMonth()+1)%%12",varName);
	}),

	/**
	 * Compares the field text with yyyy-MM prefixes, and a yyyy-MM-dd value sorts at or after its
	 * own month's prefix. In month 5 the bounds are months 3 and 6, with the upper one exclusive,
	 * so dates in months 3, 4 and 5 pass.
	 */
	LASTTHREEMONTH("24", new MultiLangEnumBridge("过去三个月", "CompareTypeEnum_20", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= java.time.YearMonth.now().minusMonths(2).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))"
				+ "&& %s < java.time.YearMonth.now().plusMonths(1).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",varName,varName);
	}),

	NEXTTHREEMONTH("26", new MultiLangEnumBridge("未来三个月", "CompareTypeEnum_37", "fi-er-formplugin"), (varName, value)->{
		return "";
	}),
	/**
	 * (month-1)%3 is how far the current month sits into its quarter. In month 5 that is 1, so the
	 * range starts at month 4 and ends before month 7, 3-1 = 2 months ahead, covering months 4 to
	 * 6.
	 */
	THISQUARTER("77", new MultiLangEnumBridge("本季度", "CompareTypeEnum_21", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= java.time.YearMonth.now().minusMonths((java.time.YearMonth.now().getMonthValue()-1)%%3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))"
				+ "&& %s < java.time.YearMonth.now().plusMonths(3-(java.time.YearMonth.now().getMonthValue()-1)%%3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",varName,varName);
	}),
	/**
	 * Moves both bounds of THISQUARTER three months earlier. In month 5 the start is 1+3 = 4
	 * months back (month 1) and the end 2-3 = -1 months ahead (month 4), so months 1 to 3 pass;
	 * YearMonth carries the year across January.
	 */
	LASTQUARTER("78", new MultiLangEnumBridge("上季度", "CompareTypeEnum_22", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= java.time.YearMonth.now().minusMonths((java.time.YearMonth.now().getMonthValue()-1)%%3+3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))"
				+ "&& %s < java.time.YearMonth.now().plusMonths(3-(java.time.YearMonth.now().getMonthValue()-1)%%3-3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",varName,varName);
	}),
	/**
	 * Moves both bounds three months later. In month 5, minusMonths(1-3) goes two months forward
	 * to month 7 and the end goes 2+3 = 5 ahead to month 10, so months 7 to 9 pass.
	 */
	NEXTQUARTER("79", new MultiLangEnumBridge("下季度", "CompareTypeEnum_28", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= java.time.YearMonth.now().minusMonths((java.time.YearMonth.now().getMonthValue()-1)%%3-3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))"
				+ "&& %s < java.time.YearMonth.now().plusMonths(3-(java.time.YearMonth.now().getMonthValue()-1)%%3+3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",varName,varName);
	}),
	/**
	 * startsWith turns the numeric year into text, so the field must begin with the four-digit
	 * year, as yyyy-MM-dd does; the next two constants subtract or add one year.
	 */
	THISYEAR("66", new MultiLangEnumBridge("今年", "CompareTypeEnum_23", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s.startsWith(new Date().getFullYear())",varName);
	}),
	LASTYEAR("68", new MultiLangEnumBridge("去年", "CompareTypeEnum_24", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s.startsWith(new Date().getFullYear()-1)",varName);
	}),
	NEXTYEAR("69", new MultiLangEnumBridge("明年", "CompareTypeEnum_29", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s.startsWith(new Date().getFullYear()+1)",varName);
	}),
	/**
	 * An inclusive text comparison with today's local yyyy-MM-dd, built as in TODAY;
	 * MORETHANOREQUALTODAY reverses the operator.
	 */
	LESSTHANOREQUALTODAY("107", new MultiLangEnumBridge("小于等于今天", "CompareTypeEnum_30", "fi-er-formplugin"), (varName, value) ->{
		return String.format("%s <= new Date(new Date().getTime() - new Date().getTimezoneOffset()*60*1000).toISOString().split('T')[0]",varName);
	}),
	MORETHANOREQUALTODAY("108", new MultiLangEnumBridge("大于等于今天", "CompareTypeEnum_31", "fi-er-formplugin"), (varName, value) ->{
		return String.format("%s >= new Date(new Date().getTime() - new Date().getTimezoneOffset()*60*1000).toISOString().split('T')[0]",varName);
	}),
	/**
	 * The value must hold two comma-separated bounds: "'a','b'" yields x >= 'a' && x <= 'b', and
	 * any further parts are ignored. With no comma, split gives one element and index 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	BETWEEN("1", new MultiLangEnumBridge("从...到...", "CompareTypeEnum_32", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= %s && %s <= %s",varName,value.split(",")[0],varName,value.split(",")[1]);
	}),
	//=================================以上是时间类型===============================================

	ORGEQUAL("110", new MultiLangEnumBridge("等于", "CompareTypeEnum_0", "fi-er-formplugin"), (varName, value)->{
		// ORGEQUAL and CHECKBOXEQUAL build the same text as EQUAL and reuse its resource key, and
		// so its display name, but keep their own ids for lookup.
		return varName + " == " + value;
	}),

	/**
	 * Unlike IN, an item matches when it occurs anywhere in the field text via indexOf, so '12'
	 * matches a field of 123.
	 */
	ORGIN("111", new MultiLangEnumBridge("在...中", "CompareTypeEnum_2", "fi-er-formplugin"), (varName, value)->{
		return String.format("([%s].some(function(v) { return %s.indexOf(v) >= 0; }))",value,varName);
	}),


	/**
	 * Every single quote is stripped from the value, so it is read as a second variable name:
	 * getJs("a", "'b'") gives a == b. The other FIELD constants strip quotes the same way.
	 */
	FIELDEQUAL("-1", new MultiLangEnumBridge("字段等于", "CompareTypeEnum_33", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s == %s",varName,value.replaceAll("'",""));
	}),
	FIELDNOTEQUAL("-2", new MultiLangEnumBridge("字段不等于", "CompareTypeEnum_34", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s != %s",varName,value.replaceAll("'",""));
	}),
	FIELDGREATEROREQUAL("-3", new MultiLangEnumBridge("字段大于等于", "CompareTypeEnum_35", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s >= %s",varName,value.replaceAll("'",""));
	}),
	FIELDGREATER("-4", new MultiLangEnumBridge("字段大于", "CompareTypeEnum_36", "fi-er-formplugin"), (varName, value)->{
		return String.format("%s > %s",varName,value.replaceAll("'",""));
	}),

	CHECKBOXEQUAL("105",new MultiLangEnumBridge("等于", "CompareTypeEnum_0", "fi-er-formplugin"), (varName, value)->{
		return varName + " == " + value;
	}),
	CHECKBOXNOTEQUAL("106",new MultiLangEnumBridge("不等于", "CompareTypeEnum_1", "fi-er-formplugin"), (varName, value)->{
		return varName + " != " + value;
	}),
	;


	/**
	 * An id-to-constant index built once, when the enum class initializes, and only read after
	 * that. No two constants share an id, so each one can be found.
	 */
	private static final Map<String, CompareTypeEnum> map;
	static {
		map = new HashMap<>();
		for(CompareTypeEnum type : CompareTypeEnum.values()){
			map.put(type.getId(),type);
		}
	}
	//暂时不支持的枚举值
	private static final Set<String> NotSupportType = new HashSet<>(Arrays.asList("10","61","73","92","8","24","77","78","79","63","26"));
    private  String id;

    private  MultiLangEnumBridge showNameBridge;
    /**
     * Takes the variable name and the value and returns the expression text. Every constant
     * supplies a lambda, so it is never null.
     */
    private BiFunction<String, String, String> func;

	@SdkDeprecated
	public String getId() {
		return id;
	}

    CompareTypeEnum(String id, MultiLangEnumBridge showNameBridge,BiFunction<String,String,String>func) {
        this.id = id;
        this.func = func;
        this.showNameBridge = showNameBridge;
    }

	/**
	 * Runs the constant's function with no quoting, escaping or null check. A null value fails
	 * only where a method is called on it, as in BETWEEN and the FIELD constants; elsewhere it is
	 * formatted as the text null.
	 */
	@SdkDeprecated
	public  String getJs(String varName, String value) {
        return func.apply(varName, value);
    }


    /**
     * Resolves the name through the bridge on every call rather than storing it.
     */
    public String getShowName() {
        return this.showNameBridge.loadKDString();
    }

	/**
	 * Returns null for an id no constant has, as HashMap.get does; containById lets a caller check
	 * first.
	 */
	@SdkDeprecated
    public static CompareTypeEnum of(String id) {
        return map.get(id);
    }

	/**
	 * 判断是否包含比较类型
	 */
	public static boolean containById(String id){
		return map.containsKey(id);
	}

	/**
	 * 判断是否是不支持的类型
	 */
	public static boolean isNotSupportType(String id){
    	// Checks only membership in the fixed set holding the week, month, three-month and quarter
    	// ids. It does not stop getJs from building those expressions, so a caller that excludes
    	// them checks this first.
    	return NotSupportType.contains(id);
	}
}
