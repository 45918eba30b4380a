/*
 * Base for settlement-detail models that take part in a two-phase batch. First, each model
 * registers in a shared CheckingBillExistDataModel the request bill number, the booker ID and its
 * own order number that need to be looked up. After that shared model has queried everything,
 * generateData hands the model and the shared data to the subclass's handle, which builds or
 * updates the stored detail. Order numbers are grouped by the name in the subclass's
 * @KDTripEntity, which tells the shared query which detail form to search; beyond that flow the
 * class carries settlement fields with plain accessors.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.IDataHandleDao;
import kd.fi.er.business.trip.exception.TripException;

/**
 * 抽象结算单（对账单）明细模型：订单模型加上结算信息。子类须带 @KDTripEntity，
 * 并在构造中设置 handle（结算明细数据处理，不用订单的 orderHandle）与 billFormId。
 */
public abstract class AbstractCheckingBillDetailModel extends AbstractOrderModel implements Cloneable, IDataModel {

    /**
     * 父订单号
     */
    protected String parentordernum;

    /**
     * 所属结算单（对账单头）单号
     */
    protected String checkingbillnum;

    /**
     * 批次号
     */
    protected String batchno;

    /**
     * 子批次号
     */
    protected String subBatchno;

    /**
     * 结算账户ID
     */
    @KDTripField(ignore = true)
    protected int accountID;

    /**
     * 预订人姓名
     */
    protected String bookedname;

    /**
     * 产品子类别：1 国内，2 国际
     */
    protected String productsontype;

    /**
     * 订单税额
     */
    protected BigDecimal orderamounttax;

    /**
     * 账单期间
     */
    @KDTripField(ignore = true)
    protected Date billPeriod;

    /**
     * 结算主体
     */
    @KDTripField(ignore = true)
    protected String settlemain;

    /**
     * 结算部门
     */
    @KDTripField(ignore = true)
    protected String settledept;

    /**
     * 价税分离：订单税额
     */
    @KDTripField(ignore = true)
    protected BigDecimal serveOughtPayMoney;

    /**
     * 价税分离：订单税率
     */
    @KDTripField(ignore = true)
    protected BigDecimal receiptMoneyTotal;

    /**
     * 价税分离：服务费税额
     */
    @KDTripField(ignore = true)
    protected BigDecimal serveReceiptMoney;

    /**
     * 价税分离：服务费税率
     */
    @KDTripField(ignore = true)
    protected BigDecimal serveActualPayMoney;

    /**
     * addExistDataFilter 时记录，generateData 时使用（结算明细的已有数据，不用订单的）
     */
    @KDTripField(ignore = true)
    protected CheckingBillExistDataModel existData;

    /**
     * 明细数据处理，子类构造时设置
     */
    @KDTripField(ignore = true)
    protected IDataHandleDao handle;

    /**
     * 登记本明细需要查询的已有数据：明细单据（按单据标识分组的订单号）、申请单、预订人
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The cast requires the shared model passed in to be a CheckingBillExistDataModel; any
        // other ExistDataModel fails here with ClassCastException. The same object is kept for
        // generateData.
        this.existData = (CheckingBillExistDataModel) existData;
        // Blank or whitespace-only request numbers and booker IDs are not registered; a non-blank
        // value is added as is, untrimmed.
        if (null != this.oaBillNum && !this.oaBillNum.trim().isEmpty()) {
            this.existData.getReqbillFilter().add(this.oaBillNum);
        }
        if (null != this.sourceBookedId && !this.sourceBookedId.trim().isEmpty()) {
            this.existData.getUserFilter().add(this.sourceBookedId);
        }
        // Every detail overwrites the shared server, so the last model registered decides which
        // server all later queries filter on.
        this.existData.setServer(this.server);
        // The annotation name is the key under which this order number is grouped; query later
        // searches the form of that name for every number in the group.
        KDTripEntity entityAnnotation = this.getClass().getAnnotation(KDTripEntity.class);
        String entityName = entityAnnotation.name();
        Set<String> orderNums = this.existData.checingBillFilter.get(entityName);
        // The first model of a given detail type creates that type's set.
        if (orderNums == null) {
            orderNums = new HashSet<>();
            this.existData.checingBillFilter.put(entityName, orderNums);
        }
        // Because this is a set, an order number repeated within one type is kept once, so query
        // reserves one new ID per distinct order number.
        orderNums.add(this.orderNum);
    }

    @Override
    public void generateData() throws TripException {
        // This relies on addExistDataFilter having run on this instance and on the shared data
        // having been queried; handle must already have been set by the subclass constructor.
        this.handle.setExistDataModel(this.existData);
        this.handle.generateData(this);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to the superclass clone; declaring Cloneable on this class lets the
        // Object.clone path succeed for every subclass.
        return super.clone();
    }

    public String getParentordernum() {
        return parentordernum;
    }

    public void setParentordernum(String parentordernum) {
        this.parentordernum = parentordernum;
    }

    public String getCheckingbillnum() {
        return checkingbillnum;
    }

    public void setCheckingbillnum(String checkingbillnum) {
        this.checkingbillnum = checkingbillnum;
    }

    public String getBatchno() {
        return batchno;
    }

    public void setBatchno(String batchno) {
        this.batchno = batchno;
    }

    public String getSubBatchno() {
        return subBatchno;
    }

    public void setSubBatchno(String subBatchno) {
        this.subBatchno = subBatchno;
    }

    /**
     * accountID is a primitive int, so it reads 0 until set, and an unset value cannot be told
     * apart from zero.
     */
    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public String getBookedname() {
        return bookedname;
    }

    public void setBookedname(String bookedname) {
        this.bookedname = bookedname;
    }

    public String getProductsontype() {
        return productsontype;
    }

    public void setProductsontype(String productsontype) {
        this.productsontype = productsontype;
    }

    public BigDecimal getOrderamounttax() {
        return orderamounttax;
    }

    public void setOrderamounttax(BigDecimal orderamounttax) {
        this.orderamounttax = orderamounttax;
    }

    public Date getBillPeriod() {
        return billPeriod;
    }

    public void setBillPeriod(Date billPeriod) {
        this.billPeriod = billPeriod;
    }

    public String getSettlemain() {
        return settlemain;
    }

    public void setSettlemain(String settlemain) {
        this.settlemain = settlemain;
    }

    public String getSettledept() {
        return settledept;
    }

    public void setSettledept(String settledept) {
        this.settledept = settledept;
    }

    public BigDecimal getServeOughtPayMoney() {
        return serveOughtPayMoney;
    }

    public void setServeOughtPayMoney(BigDecimal serveOughtPayMoney) {
        this.serveOughtPayMoney = serveOughtPayMoney;
    }

    public BigDecimal getReceiptMoneyTotal() {
        return receiptMoneyTotal;
    }

    public void setReceiptMoneyTotal(BigDecimal receiptMoneyTotal) {
        this.receiptMoneyTotal = receiptMoneyTotal;
    }

    public BigDecimal getServeReceiptMoney() {
        return serveReceiptMoney;
    }

    public void setServeReceiptMoney(BigDecimal serveReceiptMoney) {
        this.serveReceiptMoney = serveReceiptMoney;
    }

    public BigDecimal getServeActualPayMoney() {
        return serveActualPayMoney;
    }

    public void setServeActualPayMoney(BigDecimal serveActualPayMoney) {
        this.serveActualPayMoney = serveActualPayMoney;
    }
}
