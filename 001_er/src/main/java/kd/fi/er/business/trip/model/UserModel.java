/*
 * Holds one user's details as plain string fields, keyed by a Long id that must be given when the
 * object is built; the methods only read or write single fields, with no checks or conversions.
 */
package kd.fi.er.business.trip.model;

import kd.sdk.annotation.SdkDeprecated;

public class UserModel {
    private Long        id;
    private String        employeeID;
    private String        name;                   //用户名
    private String        mobilePhone;      //手机号
    private String        email;             //邮箱
    private String        dept1;             // 部门
    /**
     * The department id is a String here, unlike the Long ids used for departments in
     * TripReqbillModel.
     */
    private String deptId;
    private String costCenter;
    private String superiorEID;
    /**
     * Kept as a String rather than a boolean; no value is checked or converted in this class.
     */
    private String enableFlag;
    private String reimburseleveName;
    private String subaccountName;
    private String type;

    /**
     * Declaring this constructor means Java adds no no-argument one, so every caller must pass an
     * id; null is accepted because the parameter is a boxed Long.
     */
    public UserModel(Long id){
        this.id = id;
    }

    /**
     * Most getters are marked SdkDeprecated and none of the setters are; getCostCenter,
     * getSuperiorEID and getType are the exceptions among the getters.
     */
    @SdkDeprecated
    public Long getId() {
        return id;
    }

    /**
     * The id fixed at construction can still be replaced afterwards through this setter.
     */
    public void setId(Long id) {
        this.id = id;
    }

    @SdkDeprecated
    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    @SdkDeprecated
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SdkDeprecated
    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    @SdkDeprecated
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @SdkDeprecated
    public String getDept1() {
        return dept1;
    }

    public void setDept1(String dept1) {
        this.dept1 = dept1;
    }

    public String getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(String costCenter) {
        this.costCenter = costCenter;
    }

    public String getSuperiorEID() {
        return superiorEID;
    }

    public void setSuperiorEID(String superiorEID) {
        this.superiorEID = superiorEID;
    }

    @SdkDeprecated
    public String getEnableFlag() {
        return enableFlag;
    }

    public void setEnableFlag(String enableFlag) {
        this.enableFlag = enableFlag;
    }

    @SdkDeprecated
    public String getReimburseleveName() {
        return reimburseleveName;
    }

    public void setReimburseleveName(String reimburseleveName) {
        this.reimburseleveName = reimburseleveName;
    }

    @SdkDeprecated
    public String getSubaccountName() {
        return subaccountName;
    }

    public void setSubaccountName(String subaccountName) {
        this.subaccountName = subaccountName;
    }

    @SdkDeprecated
    public String getDeptId() {

        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
