/*
 * Maps travel expense item codes and seat-grade names or codes onto seat-grade enum constants, and
 * uses those mappings to decide whether booked or invoiced seat grades exceed a travel vehicle
 * standard. Standard text is split on the full-width comma into grade names. getVhcSeatGrade
 * dispatches each name by expense item code to the train, ship or air lookup and returns a [name,
 * key] pair, and comparisons use the key element. Other helpers read the invoice entries linked to
 * a trip entry, collect traveler ids, and query seat-grade standard and trip-area records through
 * the cached business data service.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 超标工具类
 */
public class TripVhcStdChangeUtils {
    private static Log logger = LogFactory.getLog(TripVhcStdChangeUtils.class);

    /**
     * 费用项目火车
     */
    public final static String EXPENSE_ITEM_TRAIN = "4";

    /**
     * 费用项目机票
     */
    public final static String EXPENSE_ITEM_AIR = "2";
    /**
     * 费用项目轮船
     */
    public final static String EXPENSE_ITEM_SHIP = "7";

    /**
     * 将费用项目映射为类型
     *
     * @param attribute 费用项目id
     * @return air 机票，train 火车，ship 轮船
     */
    public static String attrib2Type(String attribute) {
        // StringUtils.equals tolerates null, so a null or unknown code such as "5" falls through
        // all three tests and yields null rather than throwing.
        return StringUtils.equals(attribute, EXPENSE_ITEM_AIR) ? "air"
            : StringUtils.equals(attribute, EXPENSE_ITEM_TRAIN) ? "train"
                    : StringUtils.equals(attribute, EXPENSE_ITEM_SHIP) ? "ship" : null;
    }

    /**
     * 将路线类型(飞机、火车或轮船)映射为费用项目
     *
     * @param attribute 飞机，火车，轮船
     * @return 费用项目id
     */
    public static String Type2attrib(String attribute) {
        // Input is compared against labels loaded through ResManager, so it must match the label
        // text of the current language exactly; for example the train label returns "4". Null or
        // unmatched input returns null.
        return StringUtils.equals(attribute, ResManager.loadKDString("飞机", "TripVhcStdChangeUtils_0", "fi-er-business", new Object[0])) ? EXPENSE_ITEM_AIR
            : StringUtils.equals(attribute, ResManager.loadKDString("火车", "TripVhcStdChangeUtils_1", "fi-er-business", new Object[0])) ? EXPENSE_ITEM_TRAIN
                    : StringUtils.equals(attribute, ResManager.loadKDString("轮船", "TripVhcStdChangeUtils_2", "fi-er-business", new Object[0])) ? EXPENSE_ITEM_SHIP : null;
    }

    /**
     * Code lists handed out by getList for the air and train items; the ship item has no list
     * here.
     */
    protected final static String[] AIR = new String[] {"01","02","03"};
    protected final static String[] TRAIN = new String[] {"01","02","03","04","05","06","07","08","09","10","11","12","13","14"};

    /**
     * Returns null for the ship code "7" and for any other unknown code, so callers must handle a
     * null array.
     */
    public static String[] getList(String attribute) {
        return StringUtils.equals(attribute, EXPENSE_ITEM_AIR) ? AIR
                : StringUtils.equals(attribute, EXPENSE_ITEM_TRAIN) ? TRAIN : null;
    }

    public static List<String> getVhcStd(DynamicObject curTripItemEntry) {
        List<String> vhcStd = Lists.newArrayList();
        // Only the full-width comma "，" separates entries; an ASCII comma stays inside one entry.
        // Blank or null text yields an empty list, and each entry is trimmed, so "一等座， 二等座"
        // becomes ["一等座", "二等座"].
        String vhcStdText = curTripItemEntry.getString("textvehiclestandard");
        if(StringUtils.isNotBlank(vhcStdText)) {
            vhcStd.addAll(Arrays.stream(vhcStdText.split("，"))
                    .map(String::trim)
                    .collect(Collectors.toList()));
        }
        return vhcStd;
    }

    /**
     * 检查单据是否超标
     * @param model 单据模型
     * @param attribute 费用项目 机票/火车/轮船
     */
    public static boolean isOverVhcStd(IDataModel model, String attribute) {

        // 实际座位等级信息
        DynamicObjectCollection mulseatgrade = (DynamicObjectCollection) model.getValue("mulseatgrade");
        // The standard is read from the model's text field and split on the full-width comma
        // without trimming. The method returns true when some actual seat grade resolves to a key
        // that no standard entry resolves to.
        String vhc = (String) model.getValue("textvehiclestandard");

        // 差旅标准
        List<String> vhcStd = Arrays.stream(vhc.split("，")).collect(Collectors.toList());

        // Each multi-select row holds the seat-grade base data under fbasedataid, and its name is
        // used as the actual seat grade.
        List<String> seat = mulseatgrade.stream()
                .map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name"))
                .collect(Collectors.toList());

        logger.info("座位等级 ：" + seat + ", 标准 ： " + vhcStd);

        // 包含
        return !vhcStdContainAllSeatGrade(vhcStd, seat, attribute);
    }

    /**
     * Both lists are reduced to key sets through getVhcSeatGrade, and names that do not resolve
     * are dropped on both sides. An unrecognised actual seat grade is therefore ignored, and an
     * empty seat set always gives true. Example with train code "4": a standard of ["二等座"] and
     * seats of ["03"] both resolve to tain_13, so the result is true, meaning not over the
     * standard.
     */
    public static boolean vhcStdContainAllSeatGrade(List<String> vhcStd,List<String> seatGrade,String attribute) {
        Set<String> vhcStdKey =vhcStd.stream()
                .map(vhc -> getVhcSeatGrade(vhc,attribute))
                .filter(vhc->vhc!=null)
                .map(vhc->vhc[1]).collect(Collectors.toSet());

        Set<String> seatGradeKey = seatGrade.stream()
                .map(vhc -> getVhcSeatGrade(vhc,attribute))
                .filter(vhc->vhc!=null)
                .map(vhc->vhc[1]).collect(Collectors.toSet());

        return vhcStdKey.containsAll(seatGradeKey);
    }

    /**
     * 检查座位等级是否超标，false为无超标
     */
    public static boolean isOverVhcStd(DynamicObject dataEntity,long tripItemEntryId,List<String> vhcStd) {
        // Invoice heads are linked to a trip entry through invoiceitementry rows; rows whose
        // itementryid equals the trip entry id supply the invoiceheadentryid values.
        // Objects.equals boxes both longs, so the comparison is by value.
        Set<Long> invoiceHeadIds =dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(invoiceItemEntry->{
            long itementryid = invoiceItemEntry.getLong("itementryid");
            return Objects.equals(tripItemEntryId, itementryid);
        }).map(invoiceItemEntry->invoiceItemEntry.getLong("invoiceheadentryid")).collect(Collectors.toSet());

        // Returns true as soon as one linked invoice's seatgrade string is missing from vhcStd.
        // The strings are compared as they are, not through keys, so "一等座" against a standard
        // holding "02" counts as over, and so does a blank seat grade. With no linked invoices the
        // result is false.
        return dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                .filter(invoiceEntry->invoiceHeadIds.contains(invoiceEntry.getPkValue()))
                .anyMatch(invoiceEntry-> !vhcStd.contains(invoiceEntry.getString("seatgrade")));
    }

    /**
     * 获取行程关联发票的座位等级标准序号
     */
    public static List<String> setExpenseSeatGrade(DynamicObject dataEntity,long tripItemEntryId,int tripItemIndex,String attribute) {

        // Same trip-entry to invoice-head linkage as in isOverVhcStd above.
        Set<Long> invoiceHeadIds =dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(invoiceItemEntry->{
            long itementryid = invoiceItemEntry.getLong("itementryid");
            return Objects.equals(tripItemEntryId, itementryid);
        }).map(invoiceItemEntry->invoiceItemEntry.getLong("invoiceheadentryid")).collect(Collectors.toSet());

        // Keeps only distinct, non-blank seat grade strings from the linked invoices.
        Set<String> invoiceList =dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                .filter(invoiceEntry->invoiceHeadIds.contains(invoiceEntry.getPkValue()))
                .filter(invoiceEntry->StringUtils.isNotBlank(invoiceEntry.getString("seatgrade")))
                .map(invoiceEntry->invoiceEntry.getString("seatgrade")).collect(Collectors.toSet());

        // Each grade is resolved to its key and unresolved ones are dropped. The list follows set
        // iteration order, and different spellings of one grade give repeated keys: "一等座" and "02"
        // under train both produce tain_12's key.
        List<String> seatgrades = invoiceList.stream()
                .map(seatgrade->getVhcSeatGrade(seatgrade,attribute))
                .filter(seatgrade->seatgrade!=null)
                .map(seatgrade->seatgrade[1]).collect(Collectors.toList());


        return seatgrades;
    }


    /**
     *
     * @param vhcName 座位等级
     * @param attribute 费用项目
     * @return 2个元素：0：座位等级名称，1：标准序号
     */
    public static String[] getVhcSeatGrade(String vhcName,String attribute) {
        // Switching on a null String throws NullPointerException, so null is turned away before
        // any of the lookups run.
        if (vhcName == null) {
            return null;
        }
        // A code other than train, ship or air leaves the type null, and the method then returns
        // null.
        SeatGradeType seatGradeType=null;
        if(StringUtils.equals(attribute, EXPENSE_ITEM_TRAIN)){
        seatGradeType = getTrainSeatGrade(vhcName);}
        else if(StringUtils.equals(attribute, EXPENSE_ITEM_SHIP)){
            seatGradeType = getShipSeatGrade(vhcName);}
        else if(StringUtils.equals(attribute, EXPENSE_ITEM_AIR)){
        seatGradeType = getAirSeatGrade(vhcName);
        }
        logger.info("座位等级：" + vhcName + "， 属性：" + attribute+"，枚举：" + seatGradeType);
        if (seatGradeType != null) {
            String sValue = seatGradeType.getKey();
            String sTittle = seatGradeType.getName();
            // Element 0 is the display name and element 1 the key; every caller in this class
            // reads index 1.
            return new String[] { sTittle, sValue };
        } else {
            return null;
        }
    }

    /**
     * 获取出行人id
     */
    public static List<Object>  getTripUserId(DynamicObject dataEntity, DynamicObject curTripEntry) {
        List<Object> allTravlerId = Lists.newArrayList();
        // The applier's id is read first as the last-resort traveler. The applier must be present
        // and its primary key must be a Long.
        Long userId = (Long) dataEntity.getDynamicObject("applier").getPkValue();
        // The travelers collection is read only when the entry's type declares that property;
        // entries of other types go straight to the fallback.
        if (curTripEntry.getDynamicObjectType().getProperty("travelers") != null) {
            DynamicObjectCollection traveler = curTripEntry.getDynamicObjectCollection("travelers");
            if (traveler != null && !traveler.isEmpty()) {
                // Rows whose fbasedataid is null are skipped, so the list holds only primary keys
                // of filled rows.
                List<Object> travelersList = traveler.stream().filter(trav -> trav.getDynamicObject("fbasedataid") != null).map(trav -> trav.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
                allTravlerId.addAll(travelersList);
            }
        }
        // When no multi-traveler ids were found, the single traveler field is used, and the
        // applier when that is empty too. The returned list therefore always has at least one
        // element.
        if (allTravlerId.isEmpty()) {
            DynamicObject traveler = curTripEntry.getDynamicObject("traveler");
            if (traveler != null) {
                userId = (Long) traveler.getPkValue();
            }
            allTravlerId.add(userId);
        }
        return allTravlerId;
    }


    /**
     * Each grade name and its two-digit code map to the same constant, and some pairs share one:
     * "动卧"/"04" and "一等卧"/"11" both give tain_14. These codes are not the key space of
     * getTrainSeatGradeByKey, where "11" gives tain_11 rather than tain_14. A null argument throws
     * in the switch.
     */
    public static TrainSeatGradeType getTrainSeatGrade(String trainName) {
        switch (trainName) {
            case "商务座":
            case "01":
                return TrainSeatGradeType.tain_11;
            case "特等座":
            case "00":
                return TrainSeatGradeType.tain_00;
            case "一等座":
            case "02":
                return TrainSeatGradeType.tain_12;

            case "二等座":
            case "03":
                return TrainSeatGradeType.tain_13;

            case "动卧":
            case "04":
            case "一等卧":
            case "11":
                return TrainSeatGradeType.tain_14;
            case "高级软卧":
            case "05":
                return TrainSeatGradeType.tain_15;

            case "软卧":
            case "06":
                return TrainSeatGradeType.tain_16;

            case "硬卧":
            case "07":
            case "二等卧":
            case "12":
                return TrainSeatGradeType.tain_17;

            case "软座":
            case "08":
                return TrainSeatGradeType.tain_18;

            case "硬座":
            case "09":
                return TrainSeatGradeType.tain_19;
            case "无座":
            case "10":
                return TrainSeatGradeType.tain_20;

            default:
                return null;
        }
    }

    /**
     * Accepts "00" and "11" through "20" and returns null for anything else. Like the other key
     * lookups, it throws on null.
     */
    public static TrainSeatGradeType getTrainSeatGradeByKey(String key) {
        switch (key) {

            case "11":
                return TrainSeatGradeType.tain_11;

            case "00":
                return TrainSeatGradeType.tain_00;

            case "12":
                return TrainSeatGradeType.tain_12;

            case "13":
                return TrainSeatGradeType.tain_13;

            case "18":
                return TrainSeatGradeType.tain_18;

            case "19":
                return TrainSeatGradeType.tain_19;
            case "20":
                return TrainSeatGradeType.tain_20;

            case "14":
                return TrainSeatGradeType.tain_14;

            case "16":
                return TrainSeatGradeType.tain_16;

            case "17":
                return TrainSeatGradeType.tain_17;

            case "15":
                return TrainSeatGradeType.tain_15;

            default:
                return null;
        }
    }

    /**
     * The three business-class labels and "02" all resolve to air_B, and "04" or the
     * premium-economy label resolves to air_F.
     */
    public static AirSeatGradeType getAirSeatGrade(String airName) {
        switch (airName) {
            case "头等舱":
            case "01":
                return AirSeatGradeType.air_A;
            case "公务/商务舱":
            case "商务舱":
            case "公务舱":
            case "02":
                return AirSeatGradeType.air_B;
            case "经济舱":
            case "03":
                return AirSeatGradeType.air_C;
            case "高端经济舱":
            case "04":
                return AirSeatGradeType.air_F;
            default:
                return null;
        }
    }

    /**
     * Air keys run in tens ("10" to "40") and do not overlap the codes "01" to "04" accepted by
     * getAirSeatGrade.
     */
    public static AirSeatGradeType getAirSeatGradeByKey(String key) {
        switch (key) {
            case "10":
                return AirSeatGradeType.air_A;
            case "20":
                return AirSeatGradeType.air_B;

            case "30":
                return AirSeatGradeType.air_C;

            case "40":
                return AirSeatGradeType.air_F;
            default:
                return null;
        }
    }

    /**
     * The ship codes "21" to "27" are the same strings as the keys of getShipSeatGradeByKey, so
     * both lookups return ship_C for "23".
     */
    public static ShipSeatGradeType getShipSeatGrade(String airName) {
        switch (airName) {
            case "特等舱":
            case "21":
                return ShipSeatGradeType.ship_A;
            case "一等舱":
            case "22":
                return ShipSeatGradeType.ship_B;

            case "二等舱":
            case "23":
                return ShipSeatGradeType.ship_C;

            case "三等舱":
            case "24":
                return ShipSeatGradeType.ship_D;
            case "四等舱":
            case "25":
                return ShipSeatGradeType.ship_E;
            case "五等舱":
            case "26":
                return ShipSeatGradeType.ship_F;
            case "坐席":
            case "27":
                return ShipSeatGradeType.ship_G;
            default:
                return null;
        }
    }

    public static ShipSeatGradeType getShipSeatGradeByKey(String key) {
        switch (key) {
            case "21":
                return ShipSeatGradeType.ship_A;
            case "22":
                return ShipSeatGradeType.ship_B;

            case "23":
                return ShipSeatGradeType.ship_C;

            case "24":
                return ShipSeatGradeType.ship_D;

            case "25":
                return ShipSeatGradeType.ship_E;
            case "26":
                return ShipSeatGradeType.ship_F;
            case "27":
                return ShipSeatGradeType.ship_G;
            default:
                return null;
        }
    }

    /**
     * 获取模糊匹配的火车座位枚举对象
     */
    public static TrainSeatGradeType getFuzzyMatchingTrainSeatGrade(String vhcName) {
        // Matching is by substring in this fixed order, and the first constant whose name occurs
        // in the input wins, so reordering the branches can change results. Names of tain_21 and
        // tain_22 are folded into tain_16 and tain_17. A null input throws.
        if (vhcName.contains(TrainSeatGradeType.tain_11.getName())) {
            return TrainSeatGradeType.tain_11;
        } else if (vhcName.contains(TrainSeatGradeType.tain_00.getName())) {
            return TrainSeatGradeType.tain_00;

        } else if (vhcName.contains(TrainSeatGradeType.tain_12.getName())) {
            return TrainSeatGradeType.tain_12;

        } else if (vhcName.contains(TrainSeatGradeType.tain_13.getName())) {
            return TrainSeatGradeType.tain_13;
        } else if (vhcName.contains(TrainSeatGradeType.tain_14.getName())) {
            return TrainSeatGradeType.tain_14;
        } else if (vhcName.contains(TrainSeatGradeType.tain_15.getName())) {
            return TrainSeatGradeType.tain_15;
        } else if (vhcName.contains(TrainSeatGradeType.tain_16.getName())
                || vhcName.contains(TrainSeatGradeType.tain_21.getName())) {
            return TrainSeatGradeType.tain_16;
        } else if (vhcName.contains(TrainSeatGradeType.tain_17.getName())
                || vhcName.contains(TrainSeatGradeType.tain_22.getName())) {
            return TrainSeatGradeType.tain_17;
        } else if (vhcName.contains(TrainSeatGradeType.tain_18.getName())) {
            return TrainSeatGradeType.tain_18;
        } else if (vhcName.contains(TrainSeatGradeType.tain_19.getName())) {
            return TrainSeatGradeType.tain_19;
        } else if (vhcName.contains(TrainSeatGradeType.tain_20.getName())) {
            return TrainSeatGradeType.tain_20;
        } else {
            return null;
        }
    }

    /**
     * 获取模糊匹配的机票座位枚举对象，按名称前两个字匹配
     */
    public static AirSeatGradeType getFuzzyMatchingAirSeatGrade(String vhcName) {
        // Only the first two characters of each constant's name are searched for in the input. The
        // prefixes of air_D and air_E both return air_B, and where two prefixes occur, the earlier
        // branch wins.
        if (vhcName.contains(getSubStringVhcName(AirSeatGradeType.air_A.getName())) ) {
            return AirSeatGradeType.air_A;
        } else if (vhcName.contains(getSubStringVhcName(AirSeatGradeType.air_D.getName()))
                || vhcName.contains(getSubStringVhcName(AirSeatGradeType.air_E.getName()))) {
            return AirSeatGradeType.air_B;
        } else if (vhcName.contains(getSubStringVhcName(AirSeatGradeType.air_C.getName()))) {
            return AirSeatGradeType.air_C;
        }
        else if (vhcName.contains(getSubStringVhcName(AirSeatGradeType.air_F.getName()))) {
            return AirSeatGradeType.air_F;
        }
        else {
            return null;
        }
    }

    /**
     * Names shorter than two characters are returned unchanged. A null comes back as null, and
     * String.contains would then throw on it.
     */
    private static String getSubStringVhcName(String vhcName){
        if (null != vhcName && vhcName.length()>=2){
            vhcName = vhcName.substring(0,2);
        }
        return vhcName;
    }

    @SdkDeprecated
    public static String[] getFuzzyMatchingVhcSeatGrade(String vhcName, String attribute) {
        // Train uses fuzzy matching and ship uses exact matching. Any other code, null included,
        // falls to fuzzy air matching rather than returning null as getVhcSeatGrade does.
        if (vhcName == null) {
            return null;
        }
        SeatGradeType seatGradeType;
        if (StringUtils.equals(attribute, EXPENSE_ITEM_TRAIN)) {
            seatGradeType = getFuzzyMatchingTrainSeatGrade(vhcName);
        } else if (StringUtils.equals(attribute, EXPENSE_ITEM_SHIP)) {
            seatGradeType = getShipSeatGrade(vhcName);
        } else {
            seatGradeType = getFuzzyMatchingAirSeatGrade(vhcName);
        }
        logger.info("座位等级：" + vhcName + "， 属性：" + attribute + "，枚举：" + seatGradeType);
        if (seatGradeType != null) {
            String sValue = seatGradeType.getKey();
            String sTittle = seatGradeType.getName();
            return new String[]{sTittle, sValue};
        } else {
            return null;
        }
    }


    @SdkDeprecated
    public static DynamicObject getMulSeatGradeBasedataId(String vhcName, String number) {

        // A record matches only when both its name and its number equal the arguments.
        QFilter qf = new QFilter("name", "=", vhcName);
        qf.and(new QFilter("number", "=", number));

        // Reads the seat-grade standard through the cache service, loading only id, name,
        // attribute and number.
        DynamicObject seatGradeDyn = BusinessDataServiceHelper.loadSingleFromCache("er_seatgradestd", "id,name,attribute,number",
                new QFilter[] { qf });
        if (seatGradeDyn != null) {
            return seatGradeDyn;
        }

        return null;
    }

    /**
     * 通过cityId和组织过滤条件找到对应的差旅区域
     *
     * @param cityId                 查询条件
     * @param tripareaOrgCtrlFilter org
     * @return 差旅区域数据包
     */
    public static DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId,
                                                                 QFilter tripareaOrgCtrlFilter) {
        // Trip areas are matched through their entry rows' city id and must be enabled. The
        // organisation filter is added with AND only when it is given, so a null filter searches
        // across all organisations.
        QFilter filter = new QFilter("entryentity.city.id", "=", cityId);
        filter.and(new QFilter("enable", "=", true));
        if (null != tripareaOrgCtrlFilter) {
            filter.and(tripareaOrgCtrlFilter);
        }
        // Only the id field is loaded, so callers needing other trip-area fields must load them
        // separately.
        return BusinessDataServiceHelper.loadSingleFromCache("er_triparea", "id", new QFilter[]{filter});
    }

}
