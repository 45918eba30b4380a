/*
 * Carries one hotel booking as a trip order bound to the er_hotelbill form, the same id used in
 * its KDTripEntity annotation and in billFormId. The constructor wires the order to a
 * HotelOrderDao and a fixed operation type. The fields hold the stay, the hotel, the fees and the
 * people. The nested OrderStatus enum maps status constants to string codes. When existing bills
 * are matched, addExistDataFilter extends the parent's filter with the traveler id, so each
 * traveler's orders stay apart.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.HotelOrderDao;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 酒店订单
 *
 */
@KDTripEntity(name = "er_hotelbill")
public class HotelOrderModel extends AbstractOrderModel {
    /**
     * 城市
     */
    private String cityName;
    /**
     * 酒店名称
     */
    private String hotelName;
    /**
     * 预订房间数
     */
    private int roomCount;
    /**
     * 房型
     */
    private String roomStyleName;
    /**
     * 超标单
     */
    private String overDesc;
    /**
     * 入住日期
     */
    private Date checkinDate;
    /**
     * 离店日期
     */
    private Date checkoutDate;
    /**
     * 酒店订单入住人id
     */
    @KDTripField(ignore = true)
    private String sourceTravelerId;
    /**
     * 房费总额（含税）
     */
    private BigDecimal roomAmount;
    /**
     * 服务费（含税）
     */
    private BigDecimal serviceFee;

    /**
     * 取消费
     */
    private BigDecimal unbookFee;

    /**
     * 订单状态
     */
    @KDTripField(ignore = true)
    private OrderStatus orderStatus;
    /**
     * 订单状态名称
     */
    private String orderStatusName;
    /**
     * 申请人姓名
     */
    private String bookedName;
    /**
     * 入住人姓名
     */
    private String travelerName;
    /**
     * 酒店地址
     */
    private String hotelAddress;
    /**
     * 组织名称
     */
    private String bookeddept;


    /**
     * Every instance is set up the same way: the three inherited fields get fixed values, so a new
     * model already has its DAO, operation type and form id before any setter runs. The form id
     * matches the KDTripEntity name on the class; change both together.
     */
    @SdkDeprecated
    public HotelOrderModel() {
        this.orderHandle = new HotelOrderDao();
        this.operationType = AbstractOrderModel.OperationType.A;
        this.billFormId = "er_hotelbill";
    }

    /**
     * 订单状态
     */
    public enum OrderStatus {
        /**
         * 待审批
         */
        A(A(), "1"),
        /**
         * 待支付
         */
        B(B(), "2"),
        /**
         * 待确认
         */
        C(C(), "3"),
        /**
         * 待审批
         */
        D(D(), "4"),
        /**
         * 已确认
         */
        E(E(), "5"),
        /**
         * 满房
         */
        F(F(), "6"),
        /**
         * 已离店
         */
        G(G(), "7"),
        /**
         * 待退订
         */
        H(H(), "8"),
        /**
         * 已退订
         */
        I(I(), "10"),
        /**
         * 已取消
         */
        J(J(), "14"),
        // 未知
        M(M(), "9999");

        /**
         * Each constant's label comes from one of these static methods, called from the constant
         * initializers, so the text is loaded once, when the enum class is first initialised.
         */
        private static String A() {
            return ResManager.loadKDString("待审批", "HotelOrderModel_0", "fi-er-business",
                    new Object[0]);
        }

        private static String B() {
            return ResManager.loadKDString("待支付", "HotelOrderModel_1", "fi-er-business",
                    new Object[0]);
        }

        private static String C() {
            return ResManager.loadKDString("待确认", "HotelOrderModel_2", "fi-er-business",
                    new Object[0]);
        }

        /**
         * D() loads the same resource key as A(), HotelOrderModel_0, so both constants carry the
         * same label text.
         */
        private static String D() {
            return ResManager.loadKDString("待审批", "HotelOrderModel_0", "fi-er-business",
                    new Object[0]);
        }

        private static String E() {
            return ResManager.loadKDString("已确认", "HotelOrderModel_3", "fi-er-business",
                    new Object[0]);
        }

        private static String F() {
            return ResManager.loadKDString("满房", "HotelOrderModel_4", "fi-er-business",
                    new Object[0]);
        }

        private static String G() {
            return ResManager.loadKDString("已离店", "HotelOrderModel_5", "fi-er-business",
                    new Object[0]);
        }

        private static String H() {
            return ResManager.loadKDString("待退订", "HotelOrderModel_6", "fi-er-business",
                    new Object[0]);
        }

        private static String I() {
            return ResManager.loadKDString("已退订", "HotelOrderModel_7", "fi-er-business",
                    new Object[0]);
        }

        private static String J() {
            return ResManager.loadKDString("已取消", "HotelOrderModel_8", "fi-er-business",
                    new Object[0]);
        }

        private static String M() {
            return ResManager.loadKDString("未知", "HotelOrderModel_9", "fi-er-business", new Object[0]);
        }

        private String key = "";

        OrderStatus(String value, String key) {
            this.key = key;
        }

        /**
         * Returns the string code, e.g. OrderStatus.E.getKey() gives "5".
         */
        @SdkDeprecated
        public String getKey() {
            return key;
        }
    }


    public String getCityName() {
        return cityName;
    }

    @SdkDeprecated
    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getHotelName() {
        return hotelName;
    }

    @SdkDeprecated
    public void setHotelName(String hotelName) {
        this.hotelName = hotelName;
    }

    /**
     * Primitive field, so an unset count reads as 0 rather than null.
     */
    public int getRoomCount() {
        return roomCount;
    }

    @SdkDeprecated
    public void setRoomCount(int roomCount) {
        this.roomCount = roomCount;
    }

    public String getRoomStyleName() {
        return roomStyleName;
    }

    @SdkDeprecated
    public void setRoomStyleName(String roomStyleName) {
        this.roomStyleName = roomStyleName;
    }

    public String getOverDesc() {
        return overDesc;
    }

    @SdkDeprecated
    public void setOverDesc(String overDesc) {
        this.overDesc = overDesc;
    }

    public Date getCheckinDate() {
        return checkinDate;
    }

    @SdkDeprecated
    public void setCheckinDate(Date checkinDate) {
        this.checkinDate = checkinDate;
    }

    public Date getCheckoutDate() {
        return checkoutDate;
    }

    @SdkDeprecated
    public void setCheckoutDate(Date checkoutDate) {
        this.checkoutDate = checkoutDate;
    }

    /**
     * sourceTravelerId is flagged KDTripField(ignore = true), yet addExistDataFilter below still
     * reads it directly.
     */
    public String getSourceTravelerId() {
        return sourceTravelerId;
    }

    @SdkDeprecated
    public void setSourceTravelerId(String sourceTravelerId) {
        this.sourceTravelerId = sourceTravelerId;
    }

    /**
     * The BigDecimal amounts stay null, not zero, until their setters run, so callers that add
     * them up must handle null.
     */
    public BigDecimal getRoomAmount() {
        return roomAmount;
    }

    @SdkDeprecated
    public void setRoomAmount(BigDecimal roomAmount) {
        this.roomAmount = roomAmount;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    @SdkDeprecated
    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public BigDecimal getUnbookFee() {
        return unbookFee;
    }

    public void setUnbookFee(BigDecimal unbookFee) {
        this.unbookFee = unbookFee;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    @SdkDeprecated
    public void setOrderStatus(OrderStatus orderStatus) {
        // orderStatus and orderStatusName are independent fields; setting one never updates the
        // other.
        this.orderStatus = orderStatus;
    }

    public String getOrderStatusName() {
        return orderStatusName;
    }

    public void setOrderStatusName(String orderStatusName) {
        this.orderStatusName = orderStatusName;
    }

    public String getBookedName() {
        return bookedName;
    }

    @SdkDeprecated
    public void setBookedName(String bookedName) {
        this.bookedName = bookedName;
    }

    public String getTravelerName() {
        return travelerName;
    }

    @SdkDeprecated
    public void setTravelerName(String travelerName) {
        this.travelerName = travelerName;
    }

    public String getHotelAddress() {
        return hotelAddress;
    }

    @SdkDeprecated
    public void setHotelAddress(String hotelAddress) {
        this.hotelAddress = hotelAddress;
    }

    public String getBookeddept() {
        return bookeddept;
    }

    public void setBookeddept(String bookeddept) {
        this.bookeddept = bookeddept;
    }

    //hotel,对于差旅自动创建单据还是按入住人来分
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The shared filter from the parent is applied first; the traveler id is only added on top
        // of it when sourceTravelerId is non-null and not blank.
        super.addExistDataFilter(existData);

        if (null != this.sourceTravelerId && !this.sourceTravelerId.trim().isEmpty()) {
            // Trimming serves only the emptiness test. The id is added untrimmed, so " T1" keeps
            // its leading space in the filter.
            existData.getUserFilter().add(this.sourceTravelerId);
        }
    }
}
