/*
 * Holds the header values of one bill as plain fields with getters and setters. Reference-typed
 * values such as ids, dates, amounts and texts stay null until set, while the primitive boolean
 * flags read false until set. Setters store exactly what they are given with no checks. The
 * fallbacks described on individual fields (collector, check organisation, bill pool type and bill
 * type) are therefore not applied inside this class, and must be resolved by whoever reads the
 * header.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 账单单头
 */
public class PoolHeadModel {

    /**
     * 账单id
     */
    private Long id;

    /**
     * 关联单据编号（存为账单名称）
     */
    private String billNo;

    /**
     * 申请人
     */
    private Long applierId;

    /**
     * 采集人，为空时取申请人
     */
    private Long gatherId;

    /**
     * 公司
     */
    private Long companyId;

    /**
     * 费用承担部门
     */
    private Long costDeptId;

    /**
     * 费用承担公司
     */
    private Long costCompanyId;

    /**
     * 组织
     */
    private Long orgId;

    /**
     * 查验组织，为空或0时取费用承担公司
     */
    private Long validateOrgId;

    /**
     * 发票类型
     */
    private Long invoiceTypeId;

    /**
     * 账单类型，为空时取默认类型
     */
    private Long billPoolTypeId;

    /**
     * 单据类型，为空时取通用类型
     */
    private Long billTypeId;

    /**
     * 国家
     */
    private Long countryId;

    /**
     * 国家（文本）
     */
    private String countryStr;

    /**
     * 项目负责人
     */
    private List<Long> projectower;

    /**
     * 开票日期
     */
    private Date invoiceDate;

    /**
     * 到期付款日
     */
    private Date expiryPayDate;

    /**
     * 发票号码
     */
    private String invoiceNo;

    /**
     * 发票代码
     */
    private String invoiceCode;

    /**
     * 项目类型
     */
    private Long projectTypeId;

    /**
     * 费用项目
     */
    private Long expenseItemId;

    /**
     * 发票币别
     */
    private Long invoiceCurrencyId;

    /**
     * 币别
     */
    private Long currencyId;

    /**
     * 代开标识
     */
    private boolean proxyMark;

    /**
     * 发票流水号
     */
    private String serialNo;

    /**
     * 发票状态
     */
    private String invoiceStatus;

    /**
     * 是否红票（1是，0否）
     */
    private String isRed;

    /**
     * 是否可抵扣
     */
    private boolean offset_invoice;

    /**
     * 费用是否可抵扣
     */
    private boolean offsetExpense;

    /**
     * 是否允许多次报销
     */
    private boolean mutilReimburse;

    /**
     * 已使用金额
     */
    private BigDecimal oriUsedAmount;

    /**
     * 余额
     */
    private BigDecimal oriBalanceAmount;

    /**
     * 关联单据类别
     */
    private String relBillType;

    /**
     * 关联单据
     */
    private String relBill;

    /**
     * 是否已生成凭证
     */
    private boolean hasVoucher;

    /**
     * 票据凭证号
     */
    private String voucherNo;

    /**
     * 发票来源
     */
    private String invoiceFrom;

    /**
     * 开票时间
     */
    private Date billCreateTime;

    /**
     * Boxed Long, so an unassigned id reads null rather than 0.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    /**
     * Returns the stored value as set, even when null; this getter does not substitute the
     * applicant.
     */
    public Long getGatherId() {
        return gatherId;
    }

    public void setGatherId(Long gatherId) {
        this.gatherId = gatherId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(Long costDeptId) {
        this.costDeptId = costDeptId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns null or 0 exactly as they were set; no replacement with the cost-bearing company
     * happens here.
     */
    public Long getValidateOrgId() {
        return validateOrgId;
    }

    public void setValidateOrgId(Long validateOrgId) {
        this.validateOrgId = validateOrgId;
    }

    public Long getInvoiceTypeId() {
        return invoiceTypeId;
    }

    public void setInvoiceTypeId(Long invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    /**
     * Null until set; the getter does not look up a default type.
     */
    public Long getBillPoolTypeId() {
        return billPoolTypeId;
    }

    public void setBillPoolTypeId(Long billPoolTypeId) {
        this.billPoolTypeId = billPoolTypeId;
    }

    /**
     * Same as the bill pool type: null stays null here, and any default is chosen elsewhere.
     */
    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getCountryStr() {
        return countryStr;
    }

    public void setCountryStr(String countryStr) {
        this.countryStr = countryStr;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller that adds or removes owners
     * through it changes this header.
     */
    public List<Long> getProjectower() {
        return projectower;
    }

    public void setProjectower(List<Long> projectower) {
        this.projectower = projectower;
    }

    /**
     * java.util.Date is mutable and is kept by reference, so later changes to the Date object
     * passed to the setter also change this header's value.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * Kept by reference like the invoice date; no ordering against the invoice date is checked.
     */
    public Date getExpiryPayDate() {
        return expiryPayDate;
    }

    public void setExpiryPayDate(Date expiryPayDate) {
        this.expiryPayDate = expiryPayDate;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public Long getProjectTypeId() {
        return projectTypeId;
    }

    public void setProjectTypeId(Long projectTypeId) {
        this.projectTypeId = projectTypeId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Primitive boolean, so an unset proxy mark reads false rather than null.
     */
    public boolean isProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(boolean proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * Kept as text rather than a boolean; any string, including values other than the two
     * documented codes, is stored as given.
     */
    public String getIsRed() {
        return isRed;
    }

    public void setIsRed(String isRed) {
        this.isRed = isRed;
    }

    /**
     * Defaults to false when never set, which cannot be told apart from an explicit false.
     */
    public boolean isOffset_invoice() {
        return offset_invoice;
    }

    public void setOffset_invoice(boolean offset_invoice) {
        this.offset_invoice = offset_invoice;
    }

    public boolean isOffsetExpense() {
        return offsetExpense;
    }

    public void setOffsetExpense(boolean offsetExpense) {
        this.offsetExpense = offsetExpense;
    }

    /**
     * Defaults to false, so a header built without calling the setter does not allow repeated
     * reimbursement.
     */
    public boolean isMutilReimburse() {
        return mutilReimburse;
    }

    public void setMutilReimburse(boolean mutilReimburse) {
        this.mutilReimburse = mutilReimburse;
    }

    /**
     * May be null when not set; callers doing BigDecimal arithmetic on it must handle that case
     * first.
     */
    public BigDecimal getOriUsedAmount() {
        return oriUsedAmount;
    }

    public void setOriUsedAmount(BigDecimal oriUsedAmount) {
        this.oriUsedAmount = oriUsedAmount;
    }

    /**
     * Stored independently of the used amount; nothing in this class keeps the two amounts
     * consistent with each other or with any total.
     */
    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public String getRelBillType() {
        return relBillType;
    }

    public void setRelBillType(String relBillType) {
        this.relBillType = relBillType;
    }

    public String getRelBill() {
        return relBill;
    }

    public void setRelBill(String relBill) {
        this.relBill = relBill;
    }

    /**
     * Defaults to false; the voucher number is a separate field and is neither cleared nor checked
     * when this flag changes.
     */
    public boolean isHasVoucher() {
        return hasVoucher;
    }

    public void setHasVoucher(boolean hasVoucher) {
        this.hasVoucher = hasVoucher;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    /**
     * Same by-reference Date handling as the invoice date; the stored value keeps whatever
     * time-of-day part the caller supplied.
     */
    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }
}
