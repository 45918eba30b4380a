/*
 * Describes one meal settlement-detail line. The meal fields are plain properties, and the
 * constructor fills in the inherited behaviour by choosing the DAO, the operation type and the
 * bill form.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.dao.MealCheckingDetailDao;

/**
 * 用餐结算明细
 */
@KDTripEntity(name = "er_mealcheckingbill")
public class MealCheckingBillDetailModel extends AbstractCheckingBillDetailModel implements Cloneable {

    /**
     * 餐厅名称
     */
    private String restaurantName;

    /**
     * 用餐城市
     */
    private String cityName;

    /**
     * 用餐时间
     */
    private Date mealTime;

    /**
     * 服务费
     */
    private BigDecimal serviceFee;

    /**
     * Sets the inherited handle to a MealCheckingDetailDao, the operation type to H and the form
     * ID. The form ID repeats the KDTripEntity name, so the two must be changed together.
     */
    public MealCheckingBillDetailModel() {
        super();
        this.handle = new MealCheckingDetailDao();
        this.operationType = AbstractOrderModel.OperationType.H;
        this.billFormId = "er_mealcheckingbill";
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public void setRestaurantName(String restaurantName) {
        this.restaurantName = restaurantName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public Date getMealTime() {
        return mealTime;
    }

    public void setMealTime(Date mealTime) {
        this.mealTime = mealTime;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }
}
