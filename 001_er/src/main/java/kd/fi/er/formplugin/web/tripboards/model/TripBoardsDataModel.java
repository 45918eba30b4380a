/*
 * Holds one unreimbursed order as display strings for the mobile second-level table. The
 * constructor sets the five order fields. The person shown on the department board is added
 * afterwards through setUserInfo.
 */
package kd.fi.er.formplugin.web.tripboards.model;

/**
 * 移动端二级表展示的未报销订单：订单号,订单类型,订单金额,预订日期,使用日期，部门看板另带人员。
 * Handed to the page as JSON, so the values are read through the getters.
 */
public class TripBoardsDataModel {

    private String orderNum;
    private String orderType;
    private String totalAmount;
    private String bookDate;
    private String useDate;
    /**
     * Only setUserInfo fills this; the constructor leaves it null, so rows built for a personal
     * board carry no user.
     */
    private String userInfo;

    public TripBoardsDataModel(String orderNum, String orderType, String totalAmount, String bookDate, String useDate) {
        this.orderNum = orderNum;
        this.orderType = orderType;
        this.totalAmount = totalAmount;
        this.bookDate = bookDate;
        this.useDate = useDate;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getBookDate() {
        return bookDate;
    }

    public String getUseDate() {
        return useDate;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
