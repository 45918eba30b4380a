/*
 * Checks trip claims against travel standards. It decides whether a booked flight cabin or train
 * seat exceeds the allowed seat classes, and whether a claimed amount exceeds a per-day standard
 * multiplied by trip days. It also turns day counts into subsidy days using a company parameter
 * that adds nothing, one day or half a day. The order-based cabin check loads the order, fetches
 * the user's air and train standards through ErTripStdServiceImp, joins their seat names into
 * comma strings and passes them to the map-based check. The amount checks multiply the standard by
 * days, and also by the traveler count in "max" mode.
 */
package kd.fi.er.business.tripstd.service.imp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.tripstd.model.TripReimEntryValidateItem;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.type.SubsidiesDayParamEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * Description :行程标准规则校验
 */
public class ErTripStdControlServiceImpl implements IErTripStdControlService {

    private static final Log log = LogFactory.getLog(ErTripStdControlServiceImpl.class);

    /**
     * 根据行程天数重新计算天数
     * 当补助天数参数设置为 不加天 时
     * 出差天数 = 结束日期-开始日期
     * 当补助天数参数设置为 加一天 时
     * 出差天数 = (结束日期-开始日期)+1
     * 当补助天数参数设置为 加半天 时
     * 出差天数 = (结束日期-开始日期)+0.5
     */
    @Override
    public BigDecimal calDaycount(Object dayCount, Long companyId) {
        if (dayCount != null && companyId != null) {
            // dayCount goes through toString and Integer.parseInt, so it must print as a whole
            // number; a value printing as "3.5" or "3.0" throws NumberFormatException.
            BigDecimal calDayCount = new BigDecimal(Integer.parseInt(dayCount.toString()));
            //出差天数
            BigDecimal tripDays = BigDecimal.ZERO;
            int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
            // The company's subsidy-day parameter picks the addition, e.g. 3 days under the
            // add-one setting gives 4.
            tripDays = addDaysBySubsidiesDayControl(calDayCount, subsidiesDayControl);
            return tripDays;
        }
        // Null input is logged and yields zero instead of throwing.
        log.warn(String.format("方法calDaycount接收到参数dayCount ：%s 为空或者参数companyId：%s 为空", dayCount, companyId));
        return BigDecimal.ZERO;
    }

    /**
     * Maps the parameter to an addition: normal keeps the count, add-one adds 1, add-half adds 0.5
     * (2 becomes 2.5). Any other parameter value returns zero, not the input count.
     */
    public BigDecimal addDaysBySubsidiesDayControl(BigDecimal calDayCount, int subsidiesDayControl) {
        BigDecimal tripDays = BigDecimal.ZERO;
        if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()) {
            tripDays = calDayCount;
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
            tripDays = calDayCount.add(BigDecimal.ONE);
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
            //与参数值为加半天的值相同
            tripDays = calDayCount.add(BigDecimal.valueOf(0.5));
        }
        return tripDays;
    }

    /**
     * Description: 航班仓位 判断 实际仓位是否超标 vehicleStd->飞机最高级别以及高铁最高级别的map集合
     *
     * @param vehicleStd  交通标准(level或者id)<交通级别,航班最高级别>
     * @param cabinclass  实际仓位(飞机，地铁)，非审核飞机仓位等级normal/business.... 因为后续匹配项中id可能会改为国际化的名字
     * @param vehicleType 交通类型
     * @return 判断 实际仓位(最高仓位) 是否超标 判断
     */
    @Override
    public boolean checkCabinIsOver(Map<String, String> vehicleStd, String cabinclass, String vehicleType) {
        // A missing cabin counts as over standard, as do the missing map, type or standard below.
        if (cabinclass == null) {
            log.info("舱位校验失败, 订单舱位为空");
            return true;
        }

        if (vehicleStd == null || vehicleType == null) {
            return true;
        }

        // Past these guards the result is over only when the standard string does not contain the
        // cabin text and, unless the standard is empty, the cabin text does not contain the whole
        // standard string. For example, a standard "economy,business" with cabin "business" is
        // within.
        if (vehicleStd.get(vehicleType) == null) {
            return true;
        }

        // For flights the cabin text is reduced to one localized keyword so that it can match a
        // standard entry. Text containing economy or full-fare becomes economy. Text containing
        // either business wording becomes business. Otherwise text containing first becomes first,
        // and any remaining text stays unchanged.
        if (StringUtils.equals("air", vehicleType)) {
            if (cabinclass.contains(ResManager.loadKDString("经济", "ErTripStdControlServiceImpl_0", "fi-er-business", new Object[0])) || cabinclass.contains(ResManager.loadKDString("全价舱", "ErTripStdControlServiceImpl_1", "fi-er-business", new Object[0]))) {
                cabinclass = ResManager.loadKDString("经济", "ErTripStdControlServiceImpl_0", "fi-er-business", new Object[0]);
            } else if (!cabinclass.contains(ResManager.loadKDString("公务", "ErTripStdControlServiceImpl_2", "fi-er-business", new Object[0])) && !cabinclass.contains(ResManager.loadKDString("商务", "ErTripStdControlServiceImpl_3", "fi-er-business", new Object[0]))) {
                if (cabinclass.contains(ResManager.loadKDString("头等", "ErTripStdControlServiceImpl_4", "fi-er-business", new Object[0]))) {
                    cabinclass = ResManager.loadKDString("头等", "ErTripStdControlServiceImpl_4", "fi-er-business", new Object[0]);
                }
            } else {
                cabinclass = ResManager.loadKDString("商务", "ErTripStdControlServiceImpl_3", "fi-er-business", new Object[0]);
            }
        }

        // For trains each comma-separated standard entry is translated through
        // TTripPropMapping.trainSeatMap and rejoined. The translated string is written back into
        // the caller's map.
        if (StringUtils.equals("train", vehicleType)) {
            Map<String, String> trainSeatMap = TTripPropMapping.trainSeatMap();
            vehicleStd.put(vehicleType, Arrays.stream(vehicleStd.get(vehicleType).split(",")).map(vhc -> trainSeatMap.get(vhc)).collect(Collectors.joining(",")));
        }
        /**
         * 交通工具1
         * 标准1,标准2
         * [标准1,标准2]
         * 实际仓位[商务]商务对应标准1
         * 实际仓位[商务]商务对应id
         * 实际仓位[商务]标准1 contains
         */
        return !vehicleStd.get(vehicleType).contains(cabinclass) && (vehicleStd.get(vehicleType).isEmpty() || !cabinclass.contains(vehicleStd.get(vehicleType)));
    }

    /**
     * Description:机票仓位(最高仓位)是否符合员工出差规定,即判断 cabinclass 是否超标
     *
     * @param entry   行程明细
     * @param userId  人员
     * @param companyId
     * @return 判断 实际仓位(最高仓位) 是否超标 判断
     */
    @SdkDeprecated
    @Override
    public boolean checkCabinIsOver(DynamicObject entry, Long userId, Long companyId){
        // Reads the order number and order form id from the trip row and delegates to the
        // string-based check.
        String ordernum = entry.getString("ordernum");

        String orderformid = entry.getString("orderformid");
        return checkCabinIsOver(ordernum,orderformid,userId,companyId);

    }

    @Override
    public boolean checkCabinIsOver(String ordernum,String orderformid, Long userId, Long companyId) {

        log.info(String.format("检查仓位是否超标,订单号:%s,订单表单ID:%s,用户ID:%s,公司ID:%s",ordernum,orderformid,userId,companyId));
        boolean checkCabinIsOver = false;
        // A blank order number or form id skips the check and returns false. The map-based check
        // treats missing data the other way, as over.
        if(!StringUtils.isBlank(ordernum) && !StringUtils.isBlank(orderformid)){

            // orderformid names the form whose data holds the order, and the order is looked up by
            // its number.
            DynamicObject order =  ErDaoFactory.getInstance(orderformid).queryOne(
                    new QFilter("ordernum", "=", ordernum));

            String cabinclass = null;
            String vehicleType = null;
            // Plane bill forms compare the cabin class and the train bill form compares the train
            // seat. Any other form id leaves both values null, so the map check returns true.
            if(StringUtils.equals("er_staffplanebill",orderformid) || StringUtils.equals("er_planebill",orderformid)){
                vehicleType = "air";
                cabinclass = order.getString("cabinclass");
            }else if(StringUtils.equals("er_trainbill",orderformid)){
                cabinclass = order.getString("trainseat");
                vehicleType = "train";
            }

            IErTripStdService tripStdService = new ErTripStdServiceImp();
            // Air and train standards are both fetched whatever the order type. Only entries whose
            // seat has a zh_CN name are kept, and their names are joined with commas.
            DynamicObject airVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(userId,"air",companyId);
            String collect = airVehicle == null ? null : airVehicle.getDynamicObjectCollection("entry").stream()
                    .filter(o2 ->  o2 != null && o2.get("seat") != null && o2.getLocaleString("seat.name") != null
                            && o2.getLocaleString("seat.name").getLocaleValue_zh_CN() != null)
                    .map(x-> x.getString("seat.name"))
                    .collect(Collectors.joining(","));
            log.info(String.format("查询到用户%s,公司%s的机票标准为%s",userId,companyId,collect));
            // collect is reused for the train query, so the air result is kept here first.
            String airCollect = collect;
            DynamicObject trainVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(userId,"train",companyId);
            collect = trainVehicle == null ? null : trainVehicle.getDynamicObjectCollection("entry").stream()
                    .filter(o2 ->  o2 != null && o2.get("seat") != null && o2.getLocaleString("seat.name") != null
                            && o2.getLocaleString("seat.name").getLocaleValue_zh_CN() != null)
                    .map(x-> x.getString("seat.name"))
                    .collect(Collectors.joining(","));
            log.info(String.format("查询到用户%s,公司%s的火车标准为%s",userId,companyId,collect));
            // A vehicle type with no standard maps to null, which makes the map check report over.
            Map<String, String> vehicleStd = Maps.newHashMap();
            vehicleStd.put("air",airCollect);
            vehicleStd.put("train",collect);
            checkCabinIsOver = checkCabinIsOver(vehicleStd, cabinclass,vehicleType);
            log.info(String.format("检查用户%s,公司%s的此次行程是否超标%s",userId,companyId,checkCabinIsOver));
        }
        return checkCabinIsOver;

    }

    @Override
    public boolean checkTripStandardAmountIsOver(DynamicObject tripEntry, DynamicObject expenseItemEntry, Long companyId, Long userId) {
        // Starts as over, so a row without a trip area reports true. A row without an expense item
        // returns false earlier.
        boolean isOver = true;
        // caldaycount is expected to already hold the subsidy-adjusted day count as a BigDecimal.
        BigDecimal tripDays = (BigDecimal) expenseItemEntry.get("caldaycount");
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        DynamicObject tripArea = tripEntry.getDynamicObject("tripEntryArea");
        BigDecimal oriEntryAmount = expenseItemEntry.getBigDecimal("orientryamount");

        DynamicObject expenseitem = expenseItemEntry.getDynamicObject("expenseitem");
        if (expenseitem == null) {
            return false;
        }
        DynamicObject currency = tripEntry.getDynamicObject("tripcurrency");
        String expenseitemId = expenseitem.getPkValue().toString();
        // The trip currency must be set; its id selects the standard amount together with area and
        // expense item.
        String currencyId = currency.getPkValue().toString();
        List<TripStandardDetail> tripStandardDetailList = tripStdService.getTripStandardDetailList(userId, companyId);

        if (tripArea != null) {
            // The standard is a per-person-per-day amount for the area. The claim is over only
            // when it is strictly above standard times days, e.g. 300 × 2 = 600 against a claim of
            // 650 is over.
            BigDecimal tripStandardAmount = tripStdService.getTripStandardAmountByTripArea(tripArea.getPkValue().toString(), expenseitemId, currencyId, tripStandardDetailList);
            log.info(String.format("用户：%s 的差旅标准金额为：%s 人天,天数为:%s", userId, tripStandardAmount,tripDays));
            BigDecimal totalAmount = tripStandardAmount.multiply(tripDays);
            log.info(String.format("用户：%s 的差旅标准总金额为：%s,报销金额为：%s", userId, totalAmount, oriEntryAmount));
            if (totalAmount.compareTo(oriEntryAmount) < 0) {
                isOver = true;
            } else {
                isOver = false;
            }
        }
        return isOver;
    }

    /**
     * 统一校验【正常校验】和【随行人员校验】差旅标准
     * @param validateItem
     * @return
     */
    @Override
    public boolean checkTripStandardGroupedAmountIsOver(List<Long> travelerIds, TripReimEntryValidateItem validateItem, String tripStdCtrlType, DynamicObject tripEntry) {
        boolean isOver = false;
        Long companyId = validateItem.getCompanyId();
        // The start date, end date and subsidy parameter give the day count; a float such as 2.5
        // converts to BigDecimal exactly.
        BigDecimal tripDays = new BigDecimal(getTripDays(tripEntry, companyId));
        BigDecimal reimburseAmount = validateItem.getReimAmount();
        BigDecimal stdAmount = validateItem.getStdAmount();
        DynamicObject tripExpenseItem = validateItem.getTripExpenseItem();
        String expenseAttribute = tripExpenseItem.getString("attribute");
        // The company parameter "tripstdsummarycheck" switches grouped checking for attribute "5"
        // items.
        String travelersStdControlType = (String) ErCommonUtils.getEMParameter(companyId.longValue(), "tripstdsummarycheck");
        // With that switch set to "yes", attribute "5" items use the bare date difference with no
        // added day.
        if (StringUtils.equals(expenseAttribute, "5") && StringUtils.equals("yes", travelersStdControlType)) {
            Date endDate = tripEntry.getDate("enddate");
            Date startdate = tripEntry.getDate("startdate");
            tripDays = new BigDecimal(differentDaysByMillisecond(startdate, endDate));
        }
        // && binds tighter than ||, so this covers any attribute "1" item, and attribute "5" items
        // only in "sum" mode, where the claim is compared with standard times days.
        if (StringUtils.equals(expenseAttribute, "1")
                || StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "sum")) {
            BigDecimal totalAmount = stdAmount.multiply(tripDays);
            log.info("GroupedTripStandardValidate>>> tripDays: " +  tripDays + "; reimburseAmount: " + reimburseAmount + "; totalAmount: " + totalAmount);
            return reimburseAmount.compareTo(totalAmount) > 0;
        }else if(StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "max")){
            // In "max" mode the allowance scales with the number of travelers, e.g. 200 × 3 days ×
            // 2 travelers = 1200.
            BigDecimal totalAmount = stdAmount.multiply(tripDays.multiply(new BigDecimal(travelerIds.size())));
            log.info("GroupedTripStandardValidate>>> tripDays: " +  tripDays + " reimburseAmount: " + reimburseAmount + "; totalAmount: " + totalAmount);
            return reimburseAmount.compareTo(totalAmount) > 0;
        }
        // Other attributes or control types are never reported as over.
        return isOver;
    }

    @Override
    public boolean checkTripStandardAmountIsOver(List<Long> travelerIds, Long companyId, String tripStdCtrlType, DynamicObject tripEntry, DynamicObject expenseItemEntry) {
        // Unlike the grouped check, the day count and the standard amount come from values already
        // stored on the expense row.
        BigDecimal tripDays = (BigDecimal) expenseItemEntry.get("caldaycount");
        boolean isOver = false;
        BigDecimal oriEntryAmount = expenseItemEntry.getBigDecimal("orientryamount");
        DynamicObject expenseitem = expenseItemEntry.getDynamicObject("expenseitem");
        boolean userOutStdCtrl = expenseItemEntry.getBoolean("useroutstdctrl");
        // Rows without an expense item, or with useroutstdctrl set, are never reported as over.
        if(expenseitem == null || userOutStdCtrl){
            return isOver;
        }
        BigDecimal stdAmount = expenseItemEntry.getBigDecimal("tripstandardamount");
        String expenseAttribute = expenseitem.getString("attribute");
        if (StringUtils.equals(expenseAttribute, "1")
                || StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "sum")) {
            BigDecimal totalAmount = stdAmount.multiply(tripDays);
            log.info("GroupedTripStandardValidate>>> reimburseAmount: " + oriEntryAmount + "; totalAmount: " + totalAmount);
            return oriEntryAmount.compareTo(totalAmount) > 0;
        }else if(StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "max")){
            BigDecimal totalAmount = stdAmount.multiply(tripDays.multiply(new BigDecimal(travelerIds.size())));
            log.info("GroupedTripStandardValidate>>> reimburseAmount: " + oriEntryAmount + "; totalAmount: " + totalAmount);
            return oriEntryAmount.compareTo(totalAmount) > 0;
        }
        return isOver;
    }

    /**
     * Adds 0, 1 or 0.5 to the date difference according to the subsidy parameter. An unrecognized
     * parameter value gives 0.
     */
    private float getTripDays(DynamicObject tripEntry, Long companyId) {
        float tripDays = 0;
        int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
        Date endDate = tripEntry.getDate("enddate");
        Date startdate = tripEntry.getDate("startdate");
        if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()) {
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate));
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate)) + 1;
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate)) + 0.5f;
        }
        return tripDays;
    }

    /**
     * The elapsed milliseconds are divided by 86,400,000 and truncated toward zero, so 1 day 23
     * hours gives 1. An end date before the start gives a negative count. A null date gives "0",
     * and the result is returned as text for callers to parse.
     */
    public static String differentDaysByMillisecond(Date date1, Date date2) {

        if (date1 == null || date2 == null) {
            return "0";
        }

        int days = (int) ((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24));
        return Integer.toString(days);

    }

    /**
     * 获取补贴天数
     * 根据开始结束后端自动计算天数
     * @param start
     * @param end
     * @param companyId
     * @return
     */
    @Override
    public BigDecimal getSubsidyDaysBetween(Date start, Date end, Long companyId) {
        // Counts calendar days in the system default zone, unlike the millisecond version. For
        // example, 23:00 to 08:00 the next day counts as 1 here but 0 there. Both dates must be
        // non-null.
        LocalDate startLocalDate = dateToLocalDate(start);
        LocalDate endLocalDate = dateToLocalDate(end);
        long days = startLocalDate.until(endLocalDate, ChronoUnit.DAYS);
        BigDecimal subsidyDays = BigDecimal.valueOf(days);
        // An unrecognized parameter value keeps the bare difference here, whereas
        // addDaysBySubsidiesDayControl returns zero in that case.
        int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
        if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()) {

            subsidyDays = subsidyDays.add(BigDecimal.ZERO);

        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {

            subsidyDays = subsidyDays.add(new BigDecimal("1"));

        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {

            subsidyDays = subsidyDays.add(new BigDecimal("0.5"));
        }
        return subsidyDays;
    }

    /**
     * java.util.Date 类型转换为 java.time.LocalDate 类型
     *
     * @param date
     * @return
     */
    private LocalDate dateToLocalDate(Date date) {
        Instant instant = date.toInstant();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        return localDateTime.toLocalDate();
    }

    /*
     * 判断是否有交通标准
     * */
    @Override
    public List<String> hasTripVhc(List<Object> allTravlerId, String vehicleType, Long companyId) {
        // Collects the distinct seat names of the given vehicle type across all travelers; the set
        // drops duplicates and the result has no fixed order.
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        log.info("出差人id：" + allTravlerId + "," + "公司：" + companyId);
        Set<String> allVhcStd = Sets.newHashSet();
        for (Object travelerId : allTravlerId) {
            // Each traveler id must be a Long, or the cast throws ClassCastException. Travelers
            // without a standard add nothing, so the list is empty when no traveler has one.
            DynamicObject dObjVhcStd = tripStdService.getVehicleStdByUserIdAndVehicleType((Long) travelerId, vehicleType, companyId);
            if (dObjVhcStd != null) {
                List<String> vhcStd = dObjVhcStd.getDynamicObjectCollection("entry").stream()
                        .filter(o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null
                                && o.getString("seat.name") != null)
                        .map(x -> x.getString("seat.name"))
                        .collect(Collectors.toList());
                allVhcStd.addAll(vhcStd);
            }
        }
        return Lists.newArrayList(allVhcStd);
    }


}
