/*
 * Holds one expense pool configuration as loaded values, with a getter and setter for each field.
 * Several settings are stored as strings and exposed only as booleans, through a helper that
 * treats exactly "1" as true. Other string settings, such as the sync range, control type and
 * duplicate expense setting, are returned as raw text for callers to interpret. The model is
 * serializable, and toString prints the stored raw strings.
 */
package kd.fi.er.business.billingpool.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 费用池配置数据模型
 */
public class BillingPoolConfigModel implements Serializable{
    private Long id;
    private String number;
    private String name;
    /**
     * Primitive long, so an unset creating organisation reads as 0, while id is a Long that stays
     * null until set.
     */
    private long createOrg;
    private Date modifytime;
    private int ctrlStrategy;
    private String canImport;
    private String canManualAdd;
    private String equalWl;
    private String equalCostCompany;
    private String rangOfSync;
    private String uniqueCon;
    private String enableOffset;
    private String ctlType;
    /**
     * period and upToMonth are primitive ints and read as 0 when never set.
     */
    private int period;
    private String isCrossYear;
    private int upToMonth;
    private String dupExpense;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(long createOrg) {
        this.createOrg = createOrg;
    }

    public int getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(int ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    /**
     * The setter takes the raw string, but this reader only reports whether that string equals
     * "1".
     */
    public boolean canImport() {
        return getBoolean(this.canImport);
    }

    public void setCanImport(String canImport) {
        this.canImport = canImport;
    }

    public boolean canManualAdd() {
        return getBoolean(this.canManualAdd);
    }

    public void setCanManualAdd(String canManualAdd) {
        this.canManualAdd = canManualAdd;
    }

    public boolean equalWl() {
        return getBoolean(this.equalWl);
    }

    public void setEqualWl(String equalWl) {
        this.equalWl = equalWl;
    }

    public boolean equalCostCompany() {
        return getBoolean(this.equalCostCompany);
    }

    public void setEqualCostCompany(String equalCostCompany) {
        this.equalCostCompany = equalCostCompany;
    }

    /**
     * Returned as stored, unlike the flag fields, with no conversion or check.
     */
    public String getRangOfSync() {
        return rangOfSync;
    }

    public void setRangOfSync(String rangOfSync) {
        this.rangOfSync = rangOfSync;
    }

    public boolean isUniqueCon() {
        return getBoolean(this.uniqueCon);
    }

    public void setUniqueCon(String uniqueCon) {
        this.uniqueCon = uniqueCon;
    }

    public String getCtlType() {
        return ctlType;
    }

    public void setCtlType(String ctlType) {
        this.ctlType = ctlType;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    /**
     * The field holds the raw string, while this method returns only its boolean reading.
     */
    public boolean isCrossYear() {
        return getBoolean(this.isCrossYear);
    }

    public void setIsCrossYear(String isCrossYear) {
        this.isCrossYear = isCrossYear;
    }

    public int getUpToMonth() {
        return upToMonth;
    }

    public void setUpToMonth(int upToMonth) {
        this.upToMonth = upToMonth;
    }

    public String getDupExpense() {
        return dupExpense;
    }

    public void setDupExpense(String dupExpense) {
        this.dupExpense = dupExpense;
    }

    /**
     * Shared by every boolean accessor: only the exact string "1" is true, so an unset field, "0",
     * "true" or " 1" all read as false, and a setter given null makes the flag false rather than
     * failing.
     */
    private boolean getBoolean(String bool) {
        return "1".equals(bool);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Unlike canImport and similar fields, this value is returned as raw text without the "1"
     * check.
     */
    public String getEnableOffset() {
        return enableOffset;
    }

    public void setEnableOffset(String enableOffset) {
        this.enableOffset = enableOffset;
    }

    /**
     * Shows the text each flag field holds, not true or false, and leaves modifytime out.
     */
    @Override
    public String toString() {
        return "BillingPoolConfigModel{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", createOrg=" + createOrg +
                ", ctrlStrategy=" + ctrlStrategy +
                ", canImport='" + canImport + '\'' +
                ", canManualAdd='" + canManualAdd + '\'' +
                ", equalWl='" + equalWl + '\'' +
                ", equalCostCompany='" + equalCostCompany + '\'' +
                ", rangOfSync='" + rangOfSync + '\'' +
                ", uniqueCon='" + uniqueCon + '\'' +
                ", enableOffset='" + enableOffset + '\'' +
                ", ctlType='" + ctlType + '\'' +
                ", period=" + period +
                ", isCrossYear='" + isCrossYear + '\'' +
                ", upToMonth='" + upToMonth + '\'' +
                ", dupExpense='" + dupExpense + '\'' +
                '}';
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }
}
