/*
 * Mutable container that groups the parts needed to generate one bill: head, buyer and seller,
 * travel, vehicle, amounts, expense lines, other information, accounting relations and free-form
 * extension values. Each part is a separate model object held by reference. Nothing here
 * validates, copies or fills defaults, so callers set the parts they have and leave the rest null.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.List;
import java.util.Map;

/**
 * 生成一张账单（er_billingpool）的数据：单头、购销方、行程、车辆、金额、明细、其他信息及记账关系
 */
public class PoolGenerateModel {

    /**
     * 单头
     */
    private PoolHeadModel poolHeadModel;

    /**
     * 购销方
     */
    private PoolSellerPurchaserModel poolSellerPurchaserModel;

    /**
     * 行程
     */
    private PoolTravelModel poolTravelModel;

    /**
     * 车辆
     */
    private PoolVehicleModel poolVehicleModel;

    /**
     * 金额
     */
    private PoolAmountModel poolAmountModel;

    /**
     * 明细
     */
    private List<PoolExpenseModel> poolExpenseModels;

    /**
     * 其他信息
     */
    private PoolOtherModel poolOtherModel;

    /**
     * 记账关系，只取第一条
     */
    private List<PoolRelationModel> poolRelationModels;

    /**
     * 扩展属性
     */
    private Map<String, Object> extMap;

    /**
     * Returns null until setPoolHeadModel is called; no default head is created.
     */
    public PoolHeadModel getPoolHeadModel() {
        return poolHeadModel;
    }

    public void setPoolHeadModel(PoolHeadModel poolHeadModel) {
        this.poolHeadModel = poolHeadModel;
    }

    public PoolSellerPurchaserModel getPoolSellerPurchaserModel() {
        return poolSellerPurchaserModel;
    }

    public void setPoolSellerPurchaserModel(PoolSellerPurchaserModel poolSellerPurchaserModel) {
        this.poolSellerPurchaserModel = poolSellerPurchaserModel;
    }

    public PoolTravelModel getPoolTravelModel() {
        return poolTravelModel;
    }

    public void setPoolTravelModel(PoolTravelModel poolTravelModel) {
        this.poolTravelModel = poolTravelModel;
    }

    public PoolVehicleModel getPoolVehicleModel() {
        return poolVehicleModel;
    }

    public void setPoolVehicleModel(PoolVehicleModel poolVehicleModel) {
        this.poolVehicleModel = poolVehicleModel;
    }

    public PoolAmountModel getPoolAmountModel() {
        return poolAmountModel;
    }

    public void setPoolAmountModel(PoolAmountModel poolAmountModel) {
        this.poolAmountModel = poolAmountModel;
    }

    /**
     * Returns the stored list itself, so adding or removing lines through it changes this model;
     * null until a list is set.
     */
    public List<PoolExpenseModel> getPoolExpenseModels() {
        return poolExpenseModels;
    }

    public void setPoolExpenseModels(List<PoolExpenseModel> poolExpenseModels) {
        this.poolExpenseModels = poolExpenseModels;
    }

    public PoolOtherModel getPoolOtherModel() {
        return poolOtherModel;
    }

    public void setPoolOtherModel(PoolOtherModel poolOtherModel) {
        this.poolOtherModel = poolOtherModel;
    }

    public List<PoolRelationModel> getPoolRelationModels() {
        return poolRelationModels;
    }

    /**
     * Stores the list reference unchanged and accepts a null or empty list without checks.
     */
    public void setPoolRelationModels(List<PoolRelationModel> poolRelationModels) {
        this.poolRelationModels = poolRelationModels;
    }

    /**
     * Returns the live map, or null if none was set; keys and value types are not constrained
     * here.
     */
    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }
}
