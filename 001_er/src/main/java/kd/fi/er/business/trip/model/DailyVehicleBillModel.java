/*
 * Plain data holder for a daily vehicle request passed to the travel platform: identity, applicant
 * and creator, company and cost-bearing units, and the usage period, city, count and type. It has
 * no behavior, and every accessor reads or writes one field with no check or conversion.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;

/**
 * 日常用车申请单（推送给商旅平台的用车审批信息）
 */
public class DailyVehicleBillModel {

    /**
     * 用车单ID
     */
    private Long pk;

    /**
     * 用车单号
     */
    private String billNo;

    /**
     * 申请人工号
     */
    private String applyEmpNum;

    /**
     * 申请人
     */
    private String applyEmpName;

    /**
     * 申请人电话
     */
    private String applyEmpPhone;

    /**
     * 创建人工号
     */
    private String creatEmpNum;

    /**
     * 创建人
     */
    private String creatEmpName;

    /**
     * 事由
     */
    private String desc;

    /**
     * 申请公司
     */
    private String company;

    /**
     * 申请公司ID
     */
    private Long companyId;

    /**
     * 申请部门ID
     */
    private Long deptId;

    /**
     * 费用承担公司
     */
    private String costCompany;

    /**
     * 费用承担公司ID
     */
    private Long costCompanyId;

    /**
     * 费用承担部门ID
     */
    private Long costdeptId;

    /**
     * 用车开始日期
     */
    private Date startdate;

    /**
     * 用车结束日期
     */
    private Date enddate;

    /**
     * 用车城市（行政区划ID）
     */
    private Long vehiclecity;

    /**
     * 用车城市
     */
    private String vehiclecityName;

    /**
     * 用车次数
     */
    private Integer vehiclenumber;

    /**
     * 用车类型
     */
    private String vehicletype;

    /**
     * pk and the other ID fields are boxed Longs, so null means not set, and callers that unbox
     * them must check first.
     */
    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getApplyEmpNum() {
        return applyEmpNum;
    }

    public void setApplyEmpNum(String applyEmpNum) {
        this.applyEmpNum = applyEmpNum;
    }

    public String getApplyEmpName() {
        return applyEmpName;
    }

    public void setApplyEmpName(String applyEmpName) {
        this.applyEmpName = applyEmpName;
    }

    public String getApplyEmpPhone() {
        return applyEmpPhone;
    }

    public void setApplyEmpPhone(String applyEmpPhone) {
        this.applyEmpPhone = applyEmpPhone;
    }

    public String getCreatEmpNum() {
        return creatEmpNum;
    }

    public void setCreatEmpNum(String creatEmpNum) {
        this.creatEmpNum = creatEmpNum;
    }

    public String getCreatEmpName() {
        return creatEmpName;
    }

    public void setCreatEmpName(String creatEmpName) {
        this.creatEmpName = creatEmpName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The company is kept both as a name here and as an ID in companyId, while department and cost
     * department carry only IDs. Each setter updates only its own field, so the name and ID can
     * disagree if only one is set.
     */
    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public String getCostCompany() {
        return costCompany;
    }

    public void setCostCompany(String costCompany) {
        this.costCompany = costCompany;
    }

    /**
     * costCompany and costCompanyId describe the unit bearing the cost, which may differ from the
     * applying company; nothing here keeps the two in step.
     */
    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getCostdeptId() {
        return costdeptId;
    }

    public void setCostdeptId(Long costdeptId) {
        this.costdeptId = costdeptId;
    }

    /**
     * The setter stores the given Date reference, so later changes the caller makes to that object
     * show through this model; nothing checks that startdate comes before enddate.
     */
    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    /**
     * The city is an administrative division ID, paired with its display name in vehiclecityName,
     * and the two are set separately.
     */
    public Long getVehiclecity() {
        return vehiclecity;
    }

    public void setVehiclecity(Long vehiclecity) {
        this.vehiclecity = vehiclecity;
    }

    public String getVehiclecityName() {
        return vehiclecityName;
    }

    public void setVehiclecityName(String vehiclecityName) {
        this.vehiclecityName = vehiclecityName;
    }

    /**
     * vehiclenumber is an Integer, so an unset count is null rather than 0.
     */
    public Integer getVehiclenumber() {
        return vehiclenumber;
    }

    public void setVehiclenumber(Integer vehiclenumber) {
        this.vehiclenumber = vehiclenumber;
    }

    /**
     * vehicletype is free text, and the model does not restrict its values.
     */
    public String getVehicletype() {
        return vehicletype;
    }

    public void setVehicletype(String vehicletype) {
        this.vehicletype = vehicletype;
    }
}
