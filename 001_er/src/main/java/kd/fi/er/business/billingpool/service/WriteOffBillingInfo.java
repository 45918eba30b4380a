/*
 * Holds the state of one write-off against a billing pool record: the write-back arguments, the
 * direction of the operation, the amounts read from the pool record, the execution amounts worked
 * out for this call and the loaded record itself. The constructor fixes the direction once from
 * the operate type, and the setters fill in everything else afterwards. WriteOffBillingService
 * fills one instance before validation, hands the same instance to its validator and write-back
 * steps, and reads needDelete at the end to choose between deleting and saving the pool record.
 */
package kd.fi.er.business.billingpool.service;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class WriteOffBillingInfo {

    /**
     * Defaults to false, so the pool record is saved rather than deleted unless something sets
     * this before persistence.
     */
    private boolean needDelete = false;

    public boolean isNeedDelete() {
        return needDelete;
    }

    /**
     * Only these two operate types count as forward. Any other value, null included, is treated as
     * a reversal.
     */
    private static final Set<String> forwardTypes = Sets.newHashSet("submit", "audit");

    /**
     * Holds the loaded pool record as a plain Object. WriteOffBillingService casts it back to
     * DynamicObject when it saves it.
     */
    private Object dataEntity;

    public static boolean forwardOperateType(String operateType) {
        return forwardTypes.contains(operateType);
    }

    public void setNeedDelete(boolean needDelete) {
        this.needDelete = needDelete;
    }

    /**
     * Returns the first argument in the list. For an object built through the constructor, this is
     * the constructor's argument, because that is added first.
     */
    @Deprecated
    public BillingWrtieBackArgs getWriteOffArgs() {
        // Returns null only if the list is empty. The constructor always adds one entry, so the
        // list is empty only if a caller clears the list returned by getWriteOffArgList.
        return writeOffArgList.size() > 0 ? writeOffArgList.get(0) : null;
    }

    /**
     * 回写参数
     */
    private List<BillingWrtieBackArgs> writeOffArgList = Lists.newArrayListWithExpectedSize(1);
    /**
     * 是否自动费用同步
     */
    private boolean expensesync; // 是否费用同步
    /**
     * 币别
     */
    private Long currency;
    /**
     * 总金额
     */
    private BigDecimal totalAmt;
    /**
     * 总余额
     */
    private BigDecimal balanceAmt;

    /**
     * 报账金额
     */
    private BigDecimal execAmount;
    /**
     * 抵消金额
     */
    private BigDecimal execOffsetAmount;

    private String nodeductionreason;

    /**
     * 收款金额
     */
    private BigDecimal execInOutAmount;
    /**
     * 调出
     */
    private String reasonfortransferout;

    /**
     * 是否抵消费用
     */
    private boolean offsetexpense;

    /**
     * 额外信息
     */
    private Map<String, Object> extMap;
    /**
     * 其他信息
     */
    private BillingPoolConfigModel configModel;
    /**
     * 当前单据的历史回写数据
     */
    private List<WriteOffBillingInfo> historyList;
    /**
     * 正向操作
     */
    private boolean forward;

    /**
     * Returns the live list, so changes made through it are seen by getWriteOffArgs.
     */
    public List<BillingWrtieBackArgs> getWriteOffArgList() {
        return writeOffArgList;
    }


    public boolean isExpensesync() {
        return expensesync;
    }

    public void setExpensesync(boolean expensesync) {
        this.expensesync = expensesync;
    }

    public boolean isOffsetexpense() {
        return offsetexpense;
    }

    public void setOffsetexpense(boolean offsetexpense) {
        this.offsetexpense = offsetexpense;
    }

    public boolean isForward() {
        return forward;
    }

    /**
     * Appends rather than replaces. After this call getWriteOffArgs still returns the
     * constructor's argument, and forward is not recomputed.
     */
    @Deprecated
    public void setWriteOffArgs(BillingWrtieBackArgs writeOffArgs) {
        writeOffArgList.add(writeOffArgs);
    }

    public void setTotalAmt(BigDecimal totalAmt) {
        this.totalAmt = totalAmt;
    }

    public void setBalanceAmt(BigDecimal balanceAmt) {
        this.balanceAmt = balanceAmt;
    }

    public void setExecAmount(BigDecimal execAmount) {
        this.execAmount = execAmount;
    }

    public void setHistoryList(List<WriteOffBillingInfo> historyList) {
        this.historyList = historyList;
    }

    /**
     * The direction is decided here once, from the first argument only. A null argument throws
     * NullPointerException at getOperateType.
     */
    public WriteOffBillingInfo(BillingWrtieBackArgs writeOffArgs) {
        writeOffArgList.add(writeOffArgs);
        // For example, "submit" gives forward true, while any other type such as "unaudit" gives
        // false.
        this.forward = forwardOperateType(writeOffArgs.getOperateType());
    }

    public BigDecimal getTotalAmt() {
        return totalAmt;
    }

    public BigDecimal getBalanceAmt() {
        return balanceAmt;
    }

    /**
     * Used amount is total minus balance; for example, a total of 100 and a balance of 30 give 70.
     * Throws NullPointerException if either amount has not been set.
     */
    public BigDecimal getUsedAmt(){
        return totalAmt.subtract(balanceAmt);
    }

    public BigDecimal getExecAmount() {
        return execAmount;
    }

    public Long getCurrency() {
        return currency;

    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public BigDecimal getExecOffsetAmount() {
        return execOffsetAmount;
    }

    public void setExecOffsetAmount(BigDecimal execOffsetAmount) {
        this.execOffsetAmount = execOffsetAmount;
    }

    public String getNodeductionreason() {
        return nodeductionreason;
    }

    public void setNodeductionreason(String nodeductionreason) {
        this.nodeductionreason = nodeductionreason;
    }

    public BigDecimal getExecInOutAmount() {
        return execInOutAmount;
    }

    public void setExecInOutAmount(BigDecimal execinOutAmount) {
        this.execInOutAmount = execinOutAmount;
    }

    public String getReasonfortransferout() {
        return reasonfortransferout;
    }

    public void setReasonfortransferout(String reasonfortransferout) {
        this.reasonfortransferout = reasonfortransferout;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public List<WriteOffBillingInfo> getHistoryList() {
        return historyList;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public BillingPoolConfigModel getConfigModel() {
        return configModel;
    }

    public void setConfigModel(BillingPoolConfigModel configModel) {
        this.configModel = configModel;
    }
}
