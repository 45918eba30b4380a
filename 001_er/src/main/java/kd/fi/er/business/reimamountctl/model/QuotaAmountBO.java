/*
 * Mutable carrier for one quota check. It holds who is checked (company plus employee or
 * department id), what is checked (expense item and currency), when (year, month or a start/end
 * period) and how (control mode, method, type, validity months and ratio flag). It also holds the
 * key names of the currency and amount fields to read. Callers fill it through setters and pass it
 * to QuotaCtrlModeFactory and QuotaQueryService, which read ctrlMode, ctrlMethod, happenDate, item
 * and the ids.
 */
package kd.fi.er.business.reimamountctl.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 额度bo
 *
 */
public class QuotaAmountBO implements Cloneable, Serializable {

    /**
     * Primitive long, so getReimburseamountrowID returns 0 until a value is set.
     */
    private long reimburseamountrowID;

    private Long companyId;

    /**
     * 员工id或部门id
     */
    private Long userOrDeptId;

    /**
     * 费用项目
     */
    private Long expenseItemId;

    /**
     * 币种
     */
    private Long currencyId;

    /**
     * 本币
     */
    private String expenseCurrencyKey;

    /**
     * 申请数据本位币
     */
    private String tripCurrencyKey;

    /**
     * 本币金额
     */
    private String expenseAmountKey;

    /**
     * 申请数据本位币金额
     */
    private String tripAmountKey;

    /**
     * 员工额度控制值
     */
    private List<String> empCtlBill;

    /**
     * 部门额度控制值
     */
    private List<String> deptCtlBill;

    /**
     * 费用项目id过滤(按币种查询额度时使用)
     */
    private List<Long> notInIds;

    /**
     * 额度管控方式
     */
    private String ctrlMethod;

    /**
     * 有效期(月)
     */
    private Integer ctrlCount;

    /**
     * 额度控制方式(0=无控制,1=人员控制,2=部门控制)
     */
    private String ctrlMode;

    /**
     * 额度控制类型
     */
    private String ctrlType;

    /**
     * 额度是否按照差旅报销比例
     */
    private boolean isByFreedRatio = true;

    /**
     * 年份
     */
    private Integer happenYear;

    /**
     * 发生月份
     */
    private YearMonth happenDate;

    /**
     * 发生时间区间
     */
    private Map<String, LocalDate> happenDatePeriod;

    /**
     * 差旅单据的这个费用项目的 按币种分组后的一个明细
     */
    private DynamicObject item;

    public DynamicObject getItem() {
        return item;
    }

    /**
     * When set, QuotaQueryService.getEmpQuotaAmount uses this row as the quota and skips its
     * employee table query. The department path ignores it.
     */
    public void setItem(DynamicObject item) {
        this.item = item;
    }

    public Long getCompanyId() {
        return companyId;
    }

    @SdkDeprecated
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    @SdkDeprecated
    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    @SdkDeprecated
    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    @SdkDeprecated
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<String> getEmpCtlBill() {
        return empCtlBill;
    }

    @SdkDeprecated
    public void setEmpCtlBill(List<String> empCtlBill) {
        this.empCtlBill = empCtlBill;
    }

    public List<String> getDeptCtlBill() {
        return deptCtlBill;
    }

    @SdkDeprecated
    public void setDeptCtlBill(List<String> deptCtlBill) {
        this.deptCtlBill = deptCtlBill;
    }

    public List<Long> getNotInIds() {
        return notInIds;
    }

    @SdkDeprecated
    public void setNotInIds(List<Long> notInIds) {
        this.notInIds = notInIds;
    }

    @SdkDeprecated
    public String getCtrlMethod() {
        return ctrlMethod;
    }

    @SdkDeprecated
    public void setCtrlMethod(String ctrlMethod) {
        this.ctrlMethod = ctrlMethod;
    }

    public Integer getCtrlCount() {
        return ctrlCount;
    }

    public void setCtrlCount(Integer ctrlCount) {
        this.ctrlCount = ctrlCount;
    }

    public String getCtrlMode() {
        return ctrlMode;
    }

    @SdkDeprecated
    public void setCtrlMode(String ctrlMode) {
        this.ctrlMode = ctrlMode;
    }

    public String getCtrlType() {
        return ctrlType;
    }

    public void setCtrlType(String ctrlType) {
        this.ctrlType = ctrlType;
    }

    public YearMonth getHappenDate() {
        return happenDate;
    }

    @SdkDeprecated
    public void setHappenDate(YearMonth happenDate) {
        this.happenDate = happenDate;
    }

    public String getTripCurrencyKey() {
        return tripCurrencyKey;
    }

    public void setTripCurrencyKey(String tripCurrencyKey) {
        this.tripCurrencyKey = tripCurrencyKey;
    }

    public String getTripAmountKey() {
        return tripAmountKey;
    }

    public void setTripAmountKey(String tripAmountKey) {
        this.tripAmountKey = tripAmountKey;
    }

    public String getExpenseCurrencyKey() {
        return expenseCurrencyKey;
    }

    public void setExpenseCurrencyKey(String expenseCurrencyKey) {
        this.expenseCurrencyKey = expenseCurrencyKey;
    }

    public String getExpenseAmountKey() {
        return expenseAmountKey;
    }

    public void setExpenseAmountKey(String expenseAmountKey) {
        this.expenseAmountKey = expenseAmountKey;
    }

    public Map<String, LocalDate> getHappenDatePeriod() {
        return happenDatePeriod;
    }

    /**
     * Keeps a reference to the caller's map, so later changes to that map show through here. The
     * "start" and "end" keys are not checked.
     */
    public void setHappenDatePeriod(Map<String, LocalDate> happenDatePeriod) {
        this.happenDatePeriod = happenDatePeriod;
    }

    @SdkDeprecated
    public void setHappenDatePeriod(LocalDate... datePeriod) {
        // Only exactly two dates build a fresh two-entry map keyed "start" and "end", in that
        // order. A null array or any other count clears the period to null, so passing a single
        // date leaves no half-filled map.
        if (datePeriod == null || datePeriod.length != 2) {
            this.happenDatePeriod = null;
            return;
        }
        Map<String, LocalDate> happenDatePeriod = new HashMap<>(2);
        happenDatePeriod.put("start", datePeriod[0]);
        happenDatePeriod.put("end", datePeriod[1]);
        this.happenDatePeriod = happenDatePeriod;
    }

    public long getReimburseamountrowID() {
        return this.reimburseamountrowID;
    }

    public void setReimburseamountrowID(long reimburseamountrowID) {
        this.reimburseamountrowID = reimburseamountrowID;
    }

    public boolean getIsByFreedRatio() {
        return isByFreedRatio;
    }

    @SdkDeprecated
    public void setIsByFreedRatio(boolean isByFreedRatio) {
        this.isByFreedRatio = isByFreedRatio;
    }

    @SdkDeprecated
    public Integer getHappenYear() {
        return happenYear;
    }

    @SdkDeprecated
    public void setHappenYear(Integer happenYear) {
        this.happenYear = happenYear;
    }

    /**
     * super.clone copies fields one by one. The copy therefore shares empCtlBill, deptCtlBill,
     * notInIds, happenDatePeriod and item with the original, and changing one of those affects
     * both objects. The checked exception is wrapped in a RuntimeException.
     */
    @SdkDeprecated
    @Override
    public QuotaAmountBO clone() {
        QuotaAmountBO o = null;
        try {
            o = (QuotaAmountBO)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        return o;
    }
}
