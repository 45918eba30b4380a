/*
 * Model for a settlement statement header that takes part in the same two-phase batch as the
 * details. addExistDataFilter registers the statement number and server in the shared
 * CheckingBillExistDataModel. After that model has queried, generateData passes this model to its
 * own CheckingBillHeaderDao to build or update the header; the rest of the class is field storage.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.CheckingBillHeaderDao;
import kd.fi.er.business.trip.exception.TripException;

/**
 * 结算单（月结对账单）头模型
 */
@KDTripEntity(name = "er_checkingbill")
public class CheckingBillHeaderModel extends ExtPropModel implements IDataModel {

    /**
     * 对账单号
     */
    @KDTripField(mustInput = true, alias = "对账单号")
    private String billNo;

    /**
     * 服务商
     */
    @KDTripField(mustInput = true, alias = "服务商")
    private String server;

    /**
     * 周期开始时间
     */
    private Date periodStartDate;

    /**
     * 周期结束时间
     */
    private Date periodEndDate;

    /**
     * 结算金额
     */
    private BigDecimal settlementAmount;

    /**
     * 对账单状态：1 待确认，2 已确认，3 已审核
     */
    private String billstatusname;

    /**
     * 结算主体ID
     */
    @KDTripField(ignore = true)
    private String settlemain;

    /**
     * 明细单据标识
     */
    private String formId;

    /**
     * 业务类型，取第一条明细的业务类型
     */
    @KDTripField(ignore = true)
    private AbstractOrderModel.OperationType operationType;

    @KDTripField(ignore = true)
    private CheckingBillExistDataModel existData;

    @KDTripField(ignore = true)
    private final CheckingBillHeaderDao handle = new CheckingBillHeaderDao();

    public CheckingBillHeaderModel() {
        this.billFormId = "er_checkingbill";
    }

    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The shared model must be a CheckingBillExistDataModel, or the cast fails. Setting the
        // server overwrites whatever an earlier model set.
        this.existData = (CheckingBillExistDataModel) existData;
        this.existData.setServer(this.server);
        // A null statement number is not registered, so no header is looked up for it, but an
        // empty string is still added.
        if (this.billNo != null) {
            this.existData.checkingbillFilter.add(this.billNo);
        }
    }

    @Override
    public void generateData() throws TripException {
        // This must follow addExistDataFilter, since before it existData is null and the handle
        // receives null. Each header model has its own handle instance.
        this.handle.setExistDataModel(this.existData);
        this.handle.generateData(this);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public BigDecimal getSettlementAmount() {
        return settlementAmount;
    }

    public void setSettlementAmount(BigDecimal settlementAmount) {
        this.settlementAmount = settlementAmount;
    }

    public String getBillstatusname() {
        return billstatusname;
    }

    public void setBillstatusname(String billstatusname) {
        this.billstatusname = billstatusname;
    }

    public String getSettlemain() {
        return settlemain;
    }

    public void setSettlemain(String settlemain) {
        this.settlemain = settlemain;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Nothing in this class sets operationType; it holds only what a caller stores.
     */
    public AbstractOrderModel.OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(AbstractOrderModel.OperationType operationType) {
        this.operationType = operationType;
    }
}
