/*
 * Holds the vehicle details of one bill: plate, vehicle type, make and model, frame number, engine
 * number, registration number and a remark. Each value is an independent String, null until set
 * and stored without format checks.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 账单的车辆信息
 */
public class PoolVehicleModel {

    /**
     * 车牌号
     */
    private String vehPlate;

    /**
     * 车辆类型
     */
    private String vehicleType;

    /**
     * 厂牌型号
     */
    private String brand;

    /**
     * 车架号
     */
    private String vinCode;

    /**
     * 发动机号
     */
    private String engineNum;

    /**
     * 登记证号
     */
    private String regNum;

    /**
     * 车辆备注
     */
    private String vehicleRemark;

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * Plain text; no length or character rules are enforced.
     */
    public String getVinCode() {
        return vinCode;
    }

    public void setVinCode(String vinCode) {
        this.vinCode = vinCode;
    }

    public String getEngineNum() {
        return engineNum;
    }

    public void setEngineNum(String engineNum) {
        this.engineNum = engineNum;
    }

    public String getRegNum() {
        return regNum;
    }

    public void setRegNum(String regNum) {
        this.regNum = regNum;
    }

    /**
     * Free-text remark, separate from the invoice remark in PoolOtherModel.
     */
    public String getVehicleRemark() {
        return vehicleRemark;
    }

    public void setVehicleRemark(String vehicleRemark) {
        this.vehicleRemark = vehicleRemark;
    }
}
