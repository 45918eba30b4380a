/*
 * Turns supplier flight-order JSON into PlaneOrderModel records. convert builds one base model
 * from BasicInfo. It then clones that base into one original-order model per passenger segment,
 * one change model per successful prepaid rebooking, and one refund model per non-null
 * RefundDetail entry of each refund with status "S". Last, it stamps the itinerary number and date
 * onto each model whose ticket number matches a print entry. A clone copies only what was set on
 * the base before the clone was taken, so the order of sets on the base decides what each clone
 * carries. updateConvert is a separate entry point that overwrites an existing model in place from
 * one settlement record, using its own status mapping.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程机票订单转换
 */
public class CTripPlaneOrderConvert {
    /**
     * Logs the refund order number in convert and the clone failures caught in
     * handleRefundInsurance and setFlightChangeInfo.
     */
    private static final Log logger = LogFactory.getLog(CTripPlaneOrderConvert.class);
    // 机票生效单据状态
    private static String[] USER_STATUS = new String[]{"2", "3", "4"};
    // 机票已退票单据状态
    private static String[] REFUNDED_STATUS = new String[]{"5", "6"};
    // 预付类型：关账可退
    private static String ACCNT = "ACCNT";

    /**
     * Returns an empty list when BasicInfo is missing or empty, or when the order is neither this
     * prepay type nor mixed-pay. Otherwise the list holds, per passenger segment, the original
     * model followed by its change models, then all refund models. The checked exception comes
     * from the direct clone calls on PlaneOrderModel.
     */
    public static List<AbstractOrderModel> convert(JSONObject planeObject) throws CloneNotSupportedException {
        // Capacity 4 is only the starting size; the list grows with every segment, change and
        // refund.
        List<AbstractOrderModel> orderModels = new ArrayList<>(4);
        // 机票订单基本信息
        PlaneOrderModel planeOrderModel = new PlaneOrderModel();
        // basicInfo订单信息
        JSONObject basicInfoObject = planeObject.getJSONObject("BasicInfo");
        // A missing BasicInfo becomes an empty object, so the isEmpty check below covers both
        // absence and emptiness and leads to the empty result at the end.
        basicInfoObject = basicInfoObject == null ? new JSONObject() : basicInfoObject;
        if (null != basicInfoObject) {
            if (!basicInfoObject.isEmpty()) {
                // PayMixed counts as false when the key is absent or its value is null. Only a
                // present, non-null value is read as a boolean.
                boolean payMixed = basicInfoObject.containsKey("PayMixed") && !Objects.isNull(basicInfoObject.get("PayMixed"))
                        ? basicInfoObject.getBoolean("PayMixed").booleanValue() : false;
                // Example: PrepayType "ACCNT" passes whatever PayMixed holds. PrepayType absent
                // with PayMixed true also passes. PrepayType absent with PayMixed false returns an
                // empty list before any model is built.
                if (!ACCNT.equals(basicInfoObject.getOrDefault("PrepayType", "").toString()) && !payMixed) {
                    return new ArrayList<>();
                }
                //处理机票订单BasicInfo
                planeOrderModel = handleBasicInfo(basicInfoObject);
                //处理航段FlightInfo
                JSONArray flightInfoArray = planeObject.getJSONArray("FlightInfo");
                // Missing FlightInfo and PassengerInfo become empty arrays. With no passengers, no
                // original or change model is produced, yet refunds below can still be built.
                flightInfoArray = flightInfoArray == null ? new JSONArray() : flightInfoArray;
                //处理乘机人信息PassengerInfo
                JSONArray passengerInfoArray = planeObject.getJSONArray("PassengerInfo");
                passengerInfoArray = passengerInfoArray == null ? new JSONArray() : passengerInfoArray;
                // The raw OrderID is the first input to every spliced order number built in this
                // method.
                String orderID = basicInfoObject.getOrDefault("OrderID", "").toString();

                // The base model's traveler name and id are overwritten for each passenger before
                // that passenger's segments are cloned, so each clone carries its own passenger.
                // After the loop the base keeps the last passenger's values, and refund clones
                // inherit them until they overwrite them.
                for (int j = 0; j < passengerInfoArray.size(); j++) {
                    JSONObject passengerInfoObject = passengerInfoArray.getJSONObject(j);
                    if (null != passengerInfoObject) {
                        if (!passengerInfoObject.isEmpty()) {
                            JSONObject passengerBasicObejct = passengerInfoObject.getJSONObject("PassengerBasic");
                            // A missing PassengerBasic yields an empty name and id, which are
                            // still copied onto the base.
                            passengerBasicObejct = passengerBasicObejct == null ? new JSONObject() : passengerBasicObejct;
                            String passengerName = passengerBasicObejct.getOrDefault("PassengerName", "").toString();
                            // 乘机人姓名
                            planeOrderModel.setTravelername(passengerName);
                            planeOrderModel.setSourcetravelerid(passengerBasicObejct.getOrDefault("CorpEid", "").toString());
                            // One SequenceInfo entry per flight segment of this passenger. A
                            // segment with no TicketInfo entries produces no model.
                            JSONArray sequenceInfoArray = passengerInfoObject.getJSONArray("SequenceInfo");
                            sequenceInfoArray = sequenceInfoArray == null ? new JSONArray() : sequenceInfoArray;
                            for (int k = 0; k < sequenceInfoArray.size(); k++) {
                                JSONObject sequenceInfoObject = sequenceInfoArray.getJSONObject(k);
                                JSONArray ticketInfoArray = sequenceInfoObject.getJSONArray("TicketInfo");
                                ticketInfoArray = ticketInfoArray == null ? new JSONArray() : ticketInfoArray;
                                if (ticketInfoArray != null && !ticketInfoArray.isEmpty()) {
                                    // 乘机人航程信息
                                    PlaneOrderModel seqplaneOrderModel = (PlaneOrderModel) planeOrderModel.clone();
                                    // 取第一条生效或已退票的机票，都没有则取最后一条
                                    JSONObject ticketInfoObject = null;
                                    // Each element is serialized and reparsed into a JSONObject so
                                    // its Status can be read. Example: statuses ["1","5","2"]
                                    // select the second entry, because "5" is met before "2".
                                    // Statuses ["1","8"] match neither list, so the last entry is
                                    // used.
                                    for (Object o : ticketInfoArray) {
                                        if (Arrays.asList(USER_STATUS).contains(JSON.parseObject(JSON.toJSONString(o)).getOrDefault("Status", "").toString())) {
                                            ticketInfoObject = JSON.parseObject(JSON.toJSONString(o));
                                            break;
                                        } else if (Arrays.asList(REFUNDED_STATUS).contains(JSON.parseObject(JSON.toJSONString(o)).getOrDefault("Status", "").toString())) {
                                            ticketInfoObject = JSON.parseObject(JSON.toJSONString(o));
                                            break;
                                        }
                                    }
                                    // Falls back to the last ticket entry when no status matched.
                                    // The array is known to be non-empty at this point.
                                    if (null == ticketInfoObject) {
                                        ticketInfoObject = ticketInfoArray.getJSONObject(ticketInfoArray.size() - 1);
                                    }

                                    // The number is stored without the part up to the first dash,
                                    // so it can match refund details and print entries that are
                                    // normalized the same way.
                                    String ticketNo = handelTicketNo(ticketInfoObject.getOrDefault("TicketNo", "").toString());
                                    String status = ticketInfoObject.getOrDefault("Status", "").toString();
                                    // 机票号
                                    seqplaneOrderModel.setTicketNum(ticketNo);
                                    // 机票状态
                                    seqplaneOrderModel.setTicketStatus(setTicketStatus(status));
                                    // getIntValue yields 0 when Sequence is absent. setFlightInfo
                                    // copies data only from FlightInfo entries that carry the same
                                    // Sequence.
                                    int sequence = sequenceInfoObject.getIntValue("Sequence");
                                    setFlightInfo(sequence, seqplaneOrderModel, flightInfoArray);
                                    // 订单号：拼接后的订单号-订单类型
                                    String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, passengerName, seqplaneOrderModel.getToCityName());
                                    // The order type is the O set by handleBasicInfo and carried
                                    // over by the clone. The number is the spliced value, a dash,
                                    // and that type's key.
                                    seqplaneOrderModel.setOrderNum(orderNumNotype + "-" + seqplaneOrderModel.getOrderType().getKey());
                                    // The same number is written back onto the base, so the base
                                    // holds the last segment's number. Refund clones below replace
                                    // it with their own number.
                                    planeOrderModel.setOrderNum(orderNumNotype + "-" + seqplaneOrderModel.getOrderType().getKey());
                                    // The model is added before its rebookings are read. Later
                                    // changes to this object, such as the status set for a
                                    // rebooking, still show in the list because the list holds the
                                    // same reference.
                                    orderModels.add(seqplaneOrderModel);
                                    // 改签信息， 只有改签成功并且是预付产品的才需要加入到集合中.
                                    JSONArray changeInfoArray = sequenceInfoObject.getJSONArray("ChangeInfo");
                                    // Each rebooking is checked on its own. Only those with
                                    // CStatus "改签成功" and CPrepayType equal to ACCNT yield a change
                                    // model.
                                    changeInfoArray = changeInfoArray == null ? new JSONArray() : changeInfoArray;
                                    if (changeInfoArray != null) {
                                        for (int p = 0; p < changeInfoArray.size(); p++) {
                                            JSONObject changeInfoObject = changeInfoArray.getJSONObject(p);
                                            String cStatus = changeInfoObject.getOrDefault("CStatus", "").toString();
                                            if ("改签成功".equals(cStatus)
                                                    && ACCNT.equals(changeInfoObject.getOrDefault("CPrepayType", "").toString())) {
                                                // The original segment model is marked OrderStatus C
                                                // before cloning, so it carries C in the list. The
                                                // change clone then sets its own status to A in
                                                // setFlightChangeInfo.
                                                seqplaneOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.C);
                                                // Several qualifying rebookings on one segment each
                                                // produce a separate change model, each cloned from
                                                // the same original.
                                                PlaneOrderModel planeChangeOrderModel = setFlightChangeInfo(changeInfoObject, seqplaneOrderModel);

                                                orderModels.add(planeChangeOrderModel);
                                            }

                                        }
                                    }

                                }
                            }
                        }

                    }
                }

                // 处理RefundInfo退款信息
                JSONArray refundInfoArray = planeObject.getJSONArray("RefundInfo");
                // Refunds are read at order level, not per passenger, and are matched to
                // passengers by name further down.
                refundInfoArray = refundInfoArray == null ? new JSONArray() : refundInfoArray;
                if (refundInfoArray != null) {
                    for (int j = 0; j < refundInfoArray.size(); j++) {
                        JSONObject refundInfoObject = refundInfoArray.getJSONObject(j);
                        if (null != refundInfoObject) {
                            if (!refundInfoObject.isEmpty()) {
                                // Only refunds with RefundStatus "S" produce models; every other
                                // status is ignored.
                                String refundStatus = refundInfoObject.getOrDefault("RefundStatus", "").toString();
                                // 退票状态  S-生效
                                if ("S".equals(refundStatus)) {
                                    // Setting E on the base before cloning gives the refund clone
                                    // E as well. Originals already in the list were cloned earlier
                                    // and keep their own status.
                                    planeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                                    // 退票信息转换生成退票单
                                    PlaneOrderModel planeRefundOrderModel = (PlaneOrderModel) planeOrderModel.clone();
                                    // 订单日期
                                    planeRefundOrderModel.setOrderDate(refundInfoObject.getDate("RefundTime"));
                                    // 订单类型
                                    planeRefundOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                                    // 订单状态
                                    planeRefundOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                                    // Refund details get TicketStatus C whatever their own data
                                    // says.
                                    planeRefundOrderModel.setTicketStatus(PlaneOrderModel.TicketStatus.C);
                                    // 发生日期（退订时间）
                                    planeRefundOrderModel.setHappendDate(refundInfoObject.getDate("RefundTime"));
                                    // 退订原因
                                    planeRefundOrderModel.setRefundReason(refundInfoObject.getOrDefault("RefundResonDesc", "").toString());
                                    JSONArray refundDetailArray = refundInfoObject.getJSONArray("RefundDetail");
                                    refundDetailArray = refundDetailArray == null ? new JSONArray() : refundDetailArray;
                                    for (int k = 0; k < refundDetailArray.size(); k++) {
                                        // A clone is made for every index before the null check,
                                        // so a null entry takes a clone but adds nothing.
                                        PlaneOrderModel planeRefundDetailOrderModel = (PlaneOrderModel) planeRefundOrderModel.clone();
                                        JSONObject refundDetailObject = refundDetailArray.getJSONObject(k);
                                        if (null != refundDetailObject) {
                                            // Normalized the same way as original tickets, so
                                            // print entries can match refund models by ticket
                                            // number.
                                            String ticketNo = handelTicketNo(refundDetailObject.getOrDefault("TicketNo", "").toString());
                                            // 机票号
                                            planeRefundDetailOrderModel.setTicketNum(ticketNo);
                                            // 乘机人
                                            planeRefundDetailOrderModel.setTravelername(refundDetailObject.getOrDefault("PassengerName", "").toString());
                                            // Looks up CorpEid by exact name match over all
                                            // passengers and stops at the first hit. With no
                                            // match, the detail keeps the traveler id inherited
                                            // from the base, which is the last passenger's.
                                            for (int p = 0; p < passengerInfoArray.size(); p++) {
                                                JSONObject refundPassengerInfo = passengerInfoArray.getJSONObject(p);
                                                JSONObject refundPassengerBasic = refundPassengerInfo == null ? null : refundPassengerInfo.getJSONObject("PassengerBasic");
                                                if (refundPassengerBasic != null && planeRefundDetailOrderModel.getTravelername().equals(refundPassengerBasic.getOrDefault("PassengerName", "").toString())) {
                                                    planeRefundDetailOrderModel.setSourcetravelerid(refundPassengerBasic.getOrDefault("CorpEid", "").toString());
                                                    break;
                                                }
                                            }
                                            // Flight data comes from the FlightInfo entry with
                                            // this Sequence. With no match, the flight fields stay
                                            // as they were on the base.
                                            int seq = refundDetailObject.getIntValue("Sequence");
                                            setFlightInfo(seq, planeRefundDetailOrderModel, flightInfoArray);
                                            // 订单号：拼接后的订单号-订单类型
                                            String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, planeRefundDetailOrderModel.getTravelername(), planeRefundDetailOrderModel.getToCityName());
                                            // The suffix is T's key, where original models use O's
                                            // key.
                                            String orderNum = orderNumNotype + "-" + AbstractOrderModel.OrderType.T.getKey();
                                            logger.info("商旅集成,携程订单,携程机票退票单订单号:" + orderNum);
                                            planeRefundDetailOrderModel.setOrderNum(orderNum);
                                            // The amount is set to
                                            // ConvertUtil.getOrderAmountInit() rather than read
                                            // from the refund payload.
                                            planeRefundDetailOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());
                                            orderModels.add(planeRefundDetailOrderModel);
                                        }

                                    }
                                }
                            }

                        }
                    }
                }

                // 处理行程单信息
                JSONObject flightTicketPrintInfo = planeObject.getJSONObject("FlightTicketPrintInfo");
                // A missing FlightTicketPrintInfo or segmentPrintInfoList becomes empty, which
                // leaves the print fields unset on every model.
                flightTicketPrintInfo = flightTicketPrintInfo == null ? new JSONObject() : flightTicketPrintInfo;
                if (null != flightTicketPrintInfo) {
                    JSONArray segmentPrintInfoList = flightTicketPrintInfo.getJSONArray("segmentPrintInfoList");
                    segmentPrintInfoList = segmentPrintInfoList == null ? new JSONArray() : segmentPrintInfoList;
                    if (segmentPrintInfoList != null) {
                        // 取TicketNo值一致的行程信息关联
                        for (int j = 0; j < segmentPrintInfoList.size(); j++) {
                            JSONObject segmentPrintInfo = segmentPrintInfoList.getJSONObject(j);
                            // Normalized with handelTicketNo to line up with the stored numbers.
                            // Change models hold CTicketNO as received, without this
                            // normalization.
                            String segmentTicketNo = handelTicketNo(segmentPrintInfo.getOrDefault("TicketNo", "").toString());
                            for (AbstractOrderModel orderModel : orderModels) {
                                if (!(orderModel instanceof PlaneOrderModel)) {
                                    continue;
                                }
                                PlaneOrderModel matchedOrderModel = (PlaneOrderModel) orderModel;
                                String ticketNum = matchedOrderModel.getTicketNum();
                                // StringUtils.equals treats two nulls as equal and a null against
                                // a string as unequal.
                                if (StringUtils.equals(segmentTicketNo, ticketNum)) {
                                    // 行程单日期
                                    matchedOrderModel.setItinerarydate(TripCommonUtil.convertToDate(segmentPrintInfo.getOrDefault("PrintTime", "").toString()));
                                    // 行程单号
                                    matchedOrderModel.setItinerarynum(segmentPrintInfo.getOrDefault("PrintNo", "").toString());
                                }
                            }
                        }
                    }
                }


                return orderModels;
            }

        }
        return new ArrayList<>();
    }

    /**
     * Builds the base model that every clone in convert shares: supplier, order sort and operation
     * type from FlightClass, the raw OrderID as both order number and parent number, type O,
     * booking data, and statuses from the mapping helpers. Example: FlightClass "I" gives
     * OrderSort B with OperationType D. Any other value, absent included, gives OrderSort A with
     * OperationType B.
     */
    private static PlaneOrderModel handleBasicInfo(JSONObject basicInfoObject) {
        PlaneOrderModel planeOrderModel = new PlaneOrderModel();
        // 供应商
        planeOrderModel.setServer(Supplier.XIECHENG.name().trim());
        // OrderNum holds the raw id only until convert replaces it with a spliced number on each
        // clone. ParentOrderNum keeps the raw id on every clone.
        String orderID = basicInfoObject.getOrDefault("OrderID", "").toString();
        // 科目类型
        String orderSort = basicInfoObject.getOrDefault("FlightClass", "").toString();
        if ("I".equals(orderSort)) {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.B);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.D);
        } else {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.B);
        }
        // 订单唯一号
        planeOrderModel.setOrderNum(orderID);
        // 父订单号
        planeOrderModel.setParentOrderNum(orderID);
        // 订单日期
        planeOrderModel.setOrderDate(basicInfoObject.getDate("PrintTicketTime"));
        // 订单类型
        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
        // 预订人ID
        planeOrderModel.setSourceBookedId(basicInfoObject.getOrDefault("EmployeeID", "").toString());
        // 订票人姓名
        planeOrderModel.setBookedname(basicInfoObject.getOrDefault("PreEmployName", "").toString());
        // 申请单编号
        planeOrderModel.setOaBillNum(basicInfoObject.getOrDefault("JourneyID", "").toString());
        // 订单性质
        planeOrderModel.setOrderNatrue(setOrderNatrue(basicInfoObject.getOrDefault("CorpPayType", "").toString()));
        // 在线产品类型
        planeOrderModel.setProductType(setProductType(basicInfoObject.getOrDefault("PrepayType", "").toString()));
        // 订单状态
        planeOrderModel.setOrderStatus(setOrderStatus(basicInfoObject.getOrDefault("OrderStatus", "").toString()));
        // 发生日期
        planeOrderModel.setHappendDate(basicInfoObject.getDate("PrintTicketTime"));
        // 币种
        planeOrderModel.setCurrency(basicInfoObject.getOrDefault("Currency", "").toString());
        // PrintTicketTime is used for both the order date and the happen date. Refund and change
        // models later replace both with their own times.
        return planeOrderModel;
    }

    /**
     * 处理退票保险
     *
     * @param insuranceInfoArray
     * @return
     */
    private static List<PlaneOrderModel> handleRefundInsurance(PlaneOrderModel seqplaneOrderModel, JSONArray insuranceInfoArray) {
        // For each insurance entry with InsuranceStatus "R", clones the segment model into a
        // refund-type model with status E and the initial amount. Its number is rebuilt by
        // handelOrderNum with T's key. When the array has more than one entry, the 1-based array
        // index is appended, counted over all entries and not only refunded ones. Example: three
        // entries with the second refunded give the rebuilt number plus "2". A single refunded
        // entry gets no suffix. A clone failure is logged and that entry is skipped.
        PlaneOrderModel insuranceOrderModel;
        List<PlaneOrderModel> models = new ArrayList<>();
        for (int i = 0; i < insuranceInfoArray.size(); i++) {

            JSONObject insuranceInfoObject = insuranceInfoArray.getJSONObject(i);
            String insuranceStatus = insuranceInfoObject.getOrDefault("InsuranceStatus", "").toString();
            // R-退保
            if (insuranceStatus.equals("R")) {
                try {
                    insuranceOrderModel = (PlaneOrderModel) seqplaneOrderModel.clone();
                    String orderNum = handelOrderNum(seqplaneOrderModel.getOrderNum(), insuranceOrderModel.getTravelername(), AbstractOrderModel.OrderType.T.getKey());
                    if (insuranceInfoArray.size() > 1) {
                        insuranceOrderModel.setOrderNum(orderNum + (i + 1));
                    } else {
                        insuranceOrderModel.setOrderNum(orderNum);
                    }
                    // 订单类型
                    insuranceOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                    // 订单状态 退保编码设置退票单订单状态为全部退票
                    insuranceOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                    insuranceOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());
                    models.add(insuranceOrderModel);
                } catch (CloneNotSupportedException e) {
                    logger.error("商旅集成,携程订单,handleRefundInsurance error:", e);
                }
            }
        }
        return models;
    }

    /**
     * 处理机票编号
     *
     * @param ticketNo
     * @return
     */
    private static String handelTicketNo(String ticketNo) {
        // Drops everything up to and including the first dash; a value with no dash is returned
        // unchanged. Example: "AB-123" becomes "123", "A-B-C" becomes "B-C", and an empty string
        // stays empty.
        if (ticketNo.contains("-")) {
            ticketNo = ticketNo.substring(ticketNo.indexOf("-") + 1, ticketNo.length());
            return ticketNo;
        }

        return ticketNo;
    }

    /**
     * 处理订单号
     *
     * @param orderNum
     * @return
     */
    private static String handelOrderNum(String orderNum, String passengerName, String orderType) {
        // Keeps dash-separated parts 0 and 2 and fills the other places with the given passenger
        // name and type key. Example: "100-P1-CITY-K1" with name "P2" and key "K2" becomes
        // "100-P2-CITY-K2". A number that contains a dash must have at least three parts, or
        // reading part 2 throws ArrayIndexOutOfBoundsException. A name or city that contains a
        // dash shifts the parts. Without a dash the number is returned unchanged.
        String spiltFalg = "-";
        if (orderNum.contains("-")) {
            String[] orderNumStrs = orderNum.split("-");
            String orderId = orderNumStrs[0];
            String toCityName = orderNumStrs[2];
            orderNum = orderId + spiltFalg + passengerName + spiltFalg + toCityName + spiltFalg + orderType;
            return orderNum;
        }
        return orderNum;
    }

    /**
     * 航段信息
     *
     * @param sequence
     * @param planeOrderModel
     * @param flightInfoArray
     */
    private static void setFlightInfo(int sequence, PlaneOrderModel planeOrderModel, JSONArray flightInfoArray) {
        // Copies route, cabin, time and over-standard data from each FlightInfo entry whose
        // Sequence equals the given one. If several entries match, the last one wins. If none
        // match, the model is left unchanged, amount included. An absent Sequence counts as 0 on
        // both sides.
        for (int i = 0; i < flightInfoArray.size(); i++) {
            JSONObject flightInfoObject = flightInfoArray.getJSONObject(i);
            if (sequence == flightInfoObject.getIntValue("Sequence")) {
                // 航空公司
                planeOrderModel.setAirlineName(flightInfoObject.getOrDefault("AirLineName", "").toString());
                // 舱位
                planeOrderModel.setCabinClass(flightInfoObject.getOrDefault("ClassName", "").toString());
                // 舱等
                planeOrderModel.setCabin(flightInfoObject.getOrDefault("SubClass", "").toString());
                // 航班号
                planeOrderModel.setFlightNo(flightInfoObject.getOrDefault("Flight", "").toString());
                // 起飞城市
                planeOrderModel.setFromCityName(flightInfoObject.getOrDefault("DCityName", "").toString());
                // 起飞机场
                planeOrderModel.setTakeoffPortName(flightInfoObject.getOrDefault("DPortName", "").toString());
                // 到达城市
                planeOrderModel.setToCityName(flightInfoObject.getOrDefault("ACityName", "").toString());
                // 到达机场
                planeOrderModel.setLandingPortName(flightInfoObject.getOrDefault("APortName", "").toString());
                // 起飞日期
                planeOrderModel.setTakeoffTime(flightInfoObject.getDate("TakeoffTime"));
                // 到达日期
                planeOrderModel.setLandingTime(flightInfoObject.getDate("ArrivalTime"));
                // 超标描述，为空算无超标
                String reasonDesc = flightInfoObject.getOrDefault("ClassReasonDesc", "").toString();
                planeOrderModel.setOverDesc(reasonDesc);
                // An empty ClassReasonDesc marks the segment as not over standard. The flag text
                // is the localized resource for "否" or "是", loaded through ResManager.
                planeOrderModel.setOverflag(StringUtils.isEmpty(reasonDesc) ? ResManager.loadKDString("否", "CTripPlaneOrderConvert_1", "fi-er-business", new Object[0]) : ResManager.loadKDString("是", "CTripPlaneOrderConvert_2", "fi-er-business", new Object[0]));
                // 非最低价原因
                planeOrderModel.setChooseNotMinReason(flightInfoObject.getOrDefault("ReasonDesc", "").toString());
                // The amount is reset only when a segment matched.
                planeOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());

            }
        }

    }

    /**
     * 转换改签信息，只展示改签后的航段信息
     *
     * @param changeInfoObject
     * @param planeOrderModel
     * @return
     */
    private static PlaneOrderModel setFlightChangeInfo(JSONObject changeInfoObject, PlaneOrderModel planeOrderModel) {
        // Returns a clone of the segment model that keeps its passenger and order data but
        // replaces the ticket, number, type (G), dates, status (A) and whole route with the
        // post-change values. On clone failure it logs and returns null. The number keeps part 2
        // of the source number, even though the arrival city field switches to CACityName.
        try {
            PlaneOrderModel planeChangeOrderModel = (PlaneOrderModel) planeOrderModel.clone();
            // 改签的机票号
            String cTicketNO = changeInfoObject.getOrDefault("CTicketNO", "").toString();
            // CTicketNO is stored as received and is not passed through handelTicketNo.
            planeChangeOrderModel.setTicketNum(cTicketNO);
            String orderNum = handelOrderNum(planeChangeOrderModel.getOrderNum(), planeChangeOrderModel.getTravelername(), AbstractOrderModel.OrderType.G.getKey());
            planeChangeOrderModel.setOrderNum(orderNum);
            planeChangeOrderModel.setOrderType(AbstractOrderModel.OrderType.G);
            // RebookingTime becomes both the order date and the happen date.
            planeChangeOrderModel.setOrderDate(changeInfoObject.getDate("RebookingTime"));
            // 订单状态
            planeChangeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.A);
            planeChangeOrderModel.setHappendDate(changeInfoObject.getDate("RebookingTime"));
            // 改签航空公司
            planeChangeOrderModel.setAirlineName(changeInfoObject.getOrDefault("CAirlineName", "").toString());
            // 舱位
            planeChangeOrderModel.setCabinClass(changeInfoObject.getOrDefault("CClassName", "").toString());
            // 舱等
            planeChangeOrderModel.setCabin(changeInfoObject.getOrDefault("CClass", "").toString());
            // 改签航班号
            planeChangeOrderModel.setFlightNo(changeInfoObject.getOrDefault("CFlight", "").toString());
            // 改签出发城市名称
            planeChangeOrderModel.setFromCityName(changeInfoObject.getOrDefault("CDCityName", "").toString());
            // 改签起飞机场
            planeChangeOrderModel.setTakeoffPortName(changeInfoObject.getOrDefault("CDPortName", "").toString());
            // 改签到达城市名称
            planeChangeOrderModel.setToCityName(changeInfoObject.getOrDefault("CACityName", "").toString());
            // 改签到达机场
            planeChangeOrderModel.setLandingPortName(changeInfoObject.getOrDefault("CAPortName", "").toString());
            //CTakeOffTime : 改签后起飞时间
            planeChangeOrderModel.setTakeoffTime(changeInfoObject.getDate("CTakeOffTime"));
            //CArrivalTime : 改签后到达时间
            planeChangeOrderModel.setLandingTime(changeInfoObject.getDate("CArrivalTime"));
            // 改签原因
            planeChangeOrderModel.setChangeReason(changeInfoObject.getOrDefault("RebookResonDesc", "").toString());
            planeChangeOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());


            return planeChangeOrderModel;
        } catch (CloneNotSupportedException e) {
            logger.error("商旅集成,携程订单,", e);
        }
        return null;
    }

    /**
     * 订单性质
     */
    private static AbstractOrderModel.OrderNatrue setOrderNatrue(String orderNatrue) {
        // Only the exact string "因公" maps to A; an absent or any other value maps to B.
        if ("因公".equals(orderNatrue)) {
            return AbstractOrderModel.OrderNatrue.A;
        } else {
            return AbstractOrderModel.OrderNatrue.B;
        }
    }

    /**
     * 设置机票状态
     *
     * @param status
     * @return
     */
    private static PlaneOrderModel.TicketStatus setTicketStatus(String status) {
        // 出票状态
        switch (status) {
            // Codes 2, 3, 4 and 7 map to A; 1 and 8 map to B; 5 and 6 map to C. Any other code,
            // empty included, falls back to A. Example: "8" gives B and "9" gives A.
            case "2":
            case "3":
            case "4":
            case "7":
                // 已出票
                return PlaneOrderModel.TicketStatus.A;
            // 已退票中
            case "1":
            case "8":
                return PlaneOrderModel.TicketStatus.B;
            // 已退票
            case "5":
            case "6":
                return PlaneOrderModel.TicketStatus.C;
            default:
                return PlaneOrderModel.TicketStatus.A;
        }

    }

    /**
     * 订单状态
     */
    private static PlaneOrderModel.OrderStatus setOrderStatus(String orderStatus) {
        // 订单状态
        switch (orderStatus) {
            // Maps BasicInfo.OrderStatus labels. "改签已提交" and "改签处理中" share B with "已取消". An
            // unknown or empty label falls back to A.
            case "已成交":
                return PlaneOrderModel.OrderStatus.A;
            case "已取消":
                return PlaneOrderModel.OrderStatus.B;
            case "处理中":
                return PlaneOrderModel.OrderStatus.H;
            case "全部退票":
                return PlaneOrderModel.OrderStatus.E;
            case "部分退票":
                return PlaneOrderModel.OrderStatus.I;
            case "改签已提交":
            case "改签处理中":
                return PlaneOrderModel.OrderStatus.B;
            case "改签成功":
                return PlaneOrderModel.OrderStatus.C;
            case "改签失败":
                return PlaneOrderModel.OrderStatus.J;
            case "改签已取消":
                return PlaneOrderModel.OrderStatus.K;
            default:
                return PlaneOrderModel.OrderStatus.A;
        }

    }

    /**
     * Called only by updateConvert, for the single-letter settlement codes S, C, P, R, T and W.
     * Any other code, empty included, gives A.
     */
    private static PlaneOrderModel.OrderStatus setOrderStatusByChecking(String checkingStatus) {
        // 订单状态
        switch (checkingStatus) {
            case "S":
                return PlaneOrderModel.OrderStatus.A;
            case "C":
                return PlaneOrderModel.OrderStatus.B;
            case "P":
                return PlaneOrderModel.OrderStatus.H;
            case "R":
                return PlaneOrderModel.OrderStatus.E;
            case "T":
                return PlaneOrderModel.OrderStatus.I;
            case "W":
                return PlaneOrderModel.OrderStatus.F;
            default:
                return PlaneOrderModel.OrderStatus.A;
        }

    }

    /***
     * 在线产品类型
     * @param productType
     */
    private static AbstractOrderModel.ProductType setProductType(String productType) {
        // Compares with the same literal as the ACCNT constant, so orders that pass the prepay
        // filter map to A. A mixed-pay order with another PrepayType maps to B.
        return "ACCNT".equals(productType) ? AbstractOrderModel.ProductType.A : AbstractOrderModel.ProductType.B;
    }

    /**
     * Overwrites an existing model in place from one settlement record; order number and order
     * type are not touched. Each of the four sections becomes an empty object when missing, so its
     * string fields become empty strings and its getDate fields null.
     */
    public static void updateConvert(PlaneOrderModel planeOrderModel, JSONObject orderSettlementList) {

        JSONObject flightOrderSettlementBaseInfo = orderSettlementList.getJSONObject("OrderSettlementBaseInfo");
        flightOrderSettlementBaseInfo = flightOrderSettlementBaseInfo == null ? new JSONObject() : flightOrderSettlementBaseInfo;
        JSONObject flightOrderBaseInfo = orderSettlementList.getJSONObject("OrderBaseInfo");
        flightOrderBaseInfo = flightOrderBaseInfo == null ? new JSONObject() : flightOrderBaseInfo;
        JSONObject flightOrderPassenger = orderSettlementList.getJSONObject("OrderPassengerInfo");
        flightOrderPassenger = flightOrderPassenger == null ? new JSONObject() : flightOrderPassenger;
        JSONObject orderFlightInfo = orderSettlementList.getJSONObject("OrderFlightInfo");
        orderFlightInfo = orderFlightInfo == null ? new JSONObject() : orderFlightInfo;
        // Ticket status uses the same code mapping as convert, read from
        // CorpPassengerTicketStatus.
        planeOrderModel.setTicketStatus(setTicketStatus(flightOrderPassenger.getOrDefault("CorpPassengerTicketStatus", "").toString()));
        String orderID = flightOrderSettlementBaseInfo.getOrDefault("OrderID", "").toString();
        String ticketNo = flightOrderPassenger.getOrDefault("TicketNo", "").toString();
        // 申请单编号
        planeOrderModel.setOaBillNum(flightOrderBaseInfo.getOrDefault("JourneyID", "").toString());
        // Normalized here; the rebooking branch below may replace this value with its own
        // normalized number.
        planeOrderModel.setTicketNum(handelTicketNo(ticketNo));
        // 父订单号
        planeOrderModel.setParentOrderNum(orderID);
        // 发生日期
        Date happenDate = TripCommonUtil.strToDate(flightOrderSettlementBaseInfo.getOrDefault("CreateTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        planeOrderModel.setHappendDate(happenDate);
        // 供应商
        planeOrderModel.setServer(Supplier.XIECHENG.name());
        // 订单日期
        Date orderDate = TripCommonUtil.strToDate(flightOrderBaseInfo.getOrDefault("OrderDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        planeOrderModel.setOrderDate(orderDate);
        // 科目类型
        String orderSort = flightOrderBaseInfo.getOrDefault("FlightClass", "").toString();
        if ("I".equals(orderSort)) {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.B);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.D);
        } else {
            planeOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
            planeOrderModel.setOperationType(AbstractOrderModel.OperationType.B);
        }
        // 关账可退
        planeOrderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        planeOrderModel.setProductType(AbstractOrderModel.ProductType.A);
        // Uses the settlement code mapping, not the label mapping that convert uses.
        planeOrderModel.setOrderStatus(setOrderStatusByChecking(flightOrderBaseInfo.getOrDefault("OrderStatus", "").toString()));
        // 发生日期
        planeOrderModel.setHappendDate(flightOrderBaseInfo.getDate("PrintTicketTime"));
        planeOrderModel.setCurrency(flightOrderBaseInfo.getOrDefault("Currency", "").toString());
        // 预订人ID
        planeOrderModel.setSourceBookedId(flightOrderBaseInfo.getOrDefault("PreEmployeeID", "").toString());
        // 订票人姓名
        planeOrderModel.setBookedname(flightOrderBaseInfo.getOrDefault("Name", "").toString());
        // 乘机人员工id
        planeOrderModel.setSourcetravelerid(flightOrderBaseInfo.getOrDefault("EmployeeID", "").toString());
        // The name comes from OrderPassengerInfo, while the traveler id just above comes from
        // OrderBaseInfo.EmployeeID. convert takes both from PassengerBasic instead.
        String travelername = flightOrderPassenger.getOrDefault("PassengerName", "").toString();
        // 乘机人姓名
        planeOrderModel.setTravelername(travelername);
        // 航班号
        planeOrderModel.setFlightNo(orderFlightInfo.getOrDefault("Flight", "").toString());
        // 起飞城市
        planeOrderModel.setFromCityName(orderFlightInfo.getOrDefault("DCityName", "").toString());
        // 到达城市
        String toCityName = orderFlightInfo.getOrDefault("ACityName", "").toString();
        planeOrderModel.setToCityName(toCityName);
        // 舱等对应SubClass，舱位对应ClassName
        planeOrderModel.setCabin(orderFlightInfo.getOrDefault("SubClass", "").toString());
        // 舱位
        planeOrderModel.setCabinClass(orderFlightInfo.getOrDefault("ClassName", "").toString());
        // 航空公司
        planeOrderModel.setAirlineName(orderFlightInfo.getOrDefault("AirLineName", "").toString());
        // 起飞机场
        planeOrderModel.setTakeoffPortName(orderFlightInfo.getOrDefault("DPortName", "").toString());
        // 起飞时间
        planeOrderModel.setTakeoffTime(orderFlightInfo.getDate("TakeOffTime"));
        // 到达机场
        planeOrderModel.setLandingPortName(orderFlightInfo.getOrDefault("APortName", "").toString());
        // 到达时间
        planeOrderModel.setLandingTime(orderFlightInfo.getDate("ArrivalTime"));
        // 非最低价原因
        planeOrderModel.setChooseNotMinReason(orderFlightInfo.getOrDefault("ReasonDesc", "").toString());
        // 超标描述，为空算无超标
        String reasonDesc = orderFlightInfo.getOrDefault("ClassReasonDesc", "").toString();
        planeOrderModel.setOverDesc(reasonDesc);
        // Same over-standard rule as setFlightInfo: an empty ClassReasonDesc gives the "否"
        // resource.
        planeOrderModel.setOverflag(StringUtils.isEmpty(reasonDesc) ? ResManager.loadKDString("否", "CTripPlaneOrderConvert_1", "fi-er-business", new Object[0]) : ResManager.loadKDString("是", "CTripPlaneOrderConvert_2", "fi-er-business", new Object[0]));

        // Only an OrderDetailType of exactly "改签" triggers the rebooking overwrite. Any other
        // value keeps the OrderFlightInfo data set above.
        String orderDetailType = flightOrderSettlementBaseInfo.getOrDefault("OrderDetailType", "").toString();
        String rebookType = "改签";
        // 判断是不是改签
        if ((rebookType).equals(orderDetailType)) {
            JSONObject orderRebookInfo = orderSettlementList.getJSONObject("OrderRebookInfo");
            // A missing OrderRebookInfo becomes empty, so a rebooking record without it blanks the
            // ticket, passenger and route fields set above and sets both times to null.
            orderRebookInfo = orderRebookInfo == null ? new JSONObject() : orderRebookInfo;
            // 机票号
            ticketNo = orderRebookInfo.getOrDefault("TicketNo", "").toString();
            // Only ticket, passenger, route and change reason are replaced here. Order status,
            // type and number stay as set earlier.
            planeOrderModel.setTicketNum(handelTicketNo(ticketNo));
            // 乘机人姓名
            travelername = orderRebookInfo.getOrDefault("PassengerName", "").toString();
            planeOrderModel.setTravelername(travelername);
            // 航班号
            planeOrderModel.setFlightNo(orderRebookInfo.getOrDefault("ExchangeFlight", "").toString());
            // 起飞城市
            planeOrderModel.setFromCityName(orderRebookInfo.getOrDefault("DCityName", "").toString());
            // 到达城市
            toCityName = orderRebookInfo.getOrDefault("ACityName", "").toString();
            planeOrderModel.setToCityName(toCityName);
            // 舱等
            planeOrderModel.setCabin(orderRebookInfo.getOrDefault("CClass", "").toString());
            // 舱位
            planeOrderModel.setCabinClass(orderRebookInfo.getOrDefault("CClassName", "").toString());
            // 航空公司
            planeOrderModel.setAirlineName(orderRebookInfo.getOrDefault("RebookAirLineName", "").toString());
            // 起飞机场
            planeOrderModel.setTakeoffPortName(orderRebookInfo.getOrDefault("DPortName", "").toString());
            // 起飞时间
            planeOrderModel.setTakeoffTime(orderRebookInfo.getDate("RebookTakeOffTime"));
            // 到达机场
            planeOrderModel.setLandingPortName(orderRebookInfo.getOrDefault("APortName", "").toString());
            // 到达时间
            planeOrderModel.setLandingTime(orderRebookInfo.getDate("RebookArrivalTime"));
            // 改签原因
            planeOrderModel.setChangeReason(orderRebookInfo.getOrDefault("RebookReasonDesc", "").toString());
        }
    }


}
