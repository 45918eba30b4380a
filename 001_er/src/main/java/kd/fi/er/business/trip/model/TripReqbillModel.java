/*
 * Carries one trip request bill as a plain bean. It holds the bill's key and number, applicant
 * details, reason and currency, the applying and cost-bearing organisation units, auditor and
 * creator, creation time, route type, the travel standard and the list of requested journeys. It
 * has no parent class, no entity annotation and no constructor of its own, so Java's no-argument
 * constructor builds it with every field null. Each method only reads or writes a single field,
 * and nothing is checked or derived.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 定义了交易类单据申请单信息
 */
public class TripReqbillModel {
    /**
     * Boxed primary key; it stays null until setPk is called, so callers must check it before
     * unboxing it into a long.
     */
    private Long        pk;
    private String        billNo;                    //申请单号
    private String      applyEmpNum;                 //申请人工号
    private String      applyEmpName;                 //申请人
    private String      applyEmpPhone;

    private String      desc;                     // 申请单事由
    private String currency;//币种
    /**
     * The applying company is kept three ways: as a display name, a number and an id. dept,
     * costCompany and costdept follow the same pattern. The three values are separate fields with
     * separate setters, so nothing here keeps them consistent, and a caller that changes one must
     * set the others itself.
     */
    private String      company;                              //申请公司单据头
    private String      companyNum;
    private Long        companyId;
    private String      dept;
    private String      deptNum;
    private Long        deptId;
    /**
     * Cost-bearing company, held apart from the applying company above; the two triples may hold
     * different units.
     */
    private String      costCompany;
    private String      costCompanyNum;
    private Long        costCompanyId;
    private String      costdept;
    private String      costdeptNum;
    private Long        costdeptId;
    /**
     * Auditor and creator are stored only as number and name strings, with no id field like the
     * organisation units have.
     */
    private String      aduitEmpNum;
    private String      aduitEmpName;
    private String      creatEmpNum;
    private String      creatEmpName;
    /**
     * The setter stores the caller's Date instance itself, so later changes to that object show up
     * through getCreatetime.
     */
    private Date        createtime;
    private String      routetype;
    /**
     * The list passed to setJourneyModelList is stored as is, and the getter returns the same
     * reference, so the caller and this model share one list; it is null until set.
     */
    private List<JourneyModel> journeyModelList;//申请单行程
    /**
     * Its getter and setter are among the few members here without SdkDeprecated.
     */
    private TripStandardModel tripStandardModel;

    @SdkDeprecated
    public Long getPk() {
        return pk;
    }

    @SdkDeprecated
    public void setPk(Long pk) {
        this.pk = pk;
    }

    @SdkDeprecated
    public String getBillNo() {
        return billNo;
    }

    @SdkDeprecated
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @SdkDeprecated
    public String getApplyEmpNum() {
        return applyEmpNum;
    }

    @SdkDeprecated
    public void setApplyEmpNum(String applyEmpNum) {
        this.applyEmpNum = applyEmpNum;
    }

    /**
     * This getter and getApplyEmpPhone are not marked SdkDeprecated, while their setters are.
     */
    public String getApplyEmpName() {
        return applyEmpName;
    }

    @SdkDeprecated
    public void setApplyEmpName(String applyEmpName) {
        this.applyEmpName = applyEmpName;
    }

    @SdkDeprecated
    public String getDesc() {
        return desc;
    }

    @SdkDeprecated
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @SdkDeprecated
    public String getCompany() {
        return company;
    }

    @SdkDeprecated
    public void setCompany(String company) {
        this.company = company;
    }

    @SdkDeprecated
    public String getCostCompany() {
        return costCompany;
    }

    @SdkDeprecated
    public Long getCompanyId() {
        return companyId;
    }

    @SdkDeprecated
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    @SdkDeprecated
    public void setCostCompany(String costCompany) {
        this.costCompany = costCompany;
    }

    @SdkDeprecated
    public List<JourneyModel> getJourneyModelList() {
        return journeyModelList;
    }

    @SdkDeprecated
    public void setJourneyModelList(List<JourneyModel> journeyModelList) {
        this.journeyModelList = journeyModelList;
    }

    public TripStandardModel getTripStandardModel() {
        return tripStandardModel;
    }

    public void setTripStandardModel(TripStandardModel tripStandardModel) {
        this.tripStandardModel = tripStandardModel;
    }

    @SdkDeprecated
    public String getCurrency() {
        return currency;
    }

    @SdkDeprecated
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @SdkDeprecated
    public String getCostCompanyNum() {
        return costCompanyNum;
    }

    @SdkDeprecated
    public void setCostCompanyNum(String costCompanyNum) {
        this.costCompanyNum = costCompanyNum;
    }

    @SdkDeprecated
    public String getAduitEmpNum() {
        return aduitEmpNum;
    }

    @SdkDeprecated
    public void setAduitEmpNum(String aduitEmpNum) {
        this.aduitEmpNum = aduitEmpNum;
    }

    @SdkDeprecated
    public String getAduitEmpName() {
        return aduitEmpName;
    }

    @SdkDeprecated
    public void setAduitEmpName(String aduitEmpName) {
        this.aduitEmpName = aduitEmpName;
    }

    @SdkDeprecated
    public String getCreatEmpNum() {
        return creatEmpNum;
    }

    @SdkDeprecated
    public void setCreatEmpNum(String creatEmpNum) {
        this.creatEmpNum = creatEmpNum;
    }

    @SdkDeprecated
    public String getCreatEmpName() {
        return creatEmpName;
    }

    @SdkDeprecated
    public void setCreatEmpName(String creatEmpName) {
        this.creatEmpName = creatEmpName;
    }

    @SdkDeprecated
    public Date getCreatetime() {
        return createtime;
    }

    @SdkDeprecated
    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    @SdkDeprecated
    public String getCostdept() {
        return costdept;
    }

    @SdkDeprecated
    public void setCostdept(String costdept) {
        this.costdept = costdept;
    }

    @SdkDeprecated
    public String getCostdeptNum() {
        return costdeptNum;
    }

    @SdkDeprecated
    public void setCostdeptNum(String costdeptNum) {
        this.costdeptNum = costdeptNum;
    }

    @SdkDeprecated
    public String getRoutetype() {
        return routetype;
    }

    @SdkDeprecated
    public void setRoutetype(String routetype) {
        this.routetype = routetype;
    }

    @SdkDeprecated
    public String getDept() {
        return dept;
    }

    @SdkDeprecated
    public void setDept(String dept) {
        this.dept = dept;
    }

    @SdkDeprecated
    public String getCompanyNum() {
        return companyNum;
    }

    @SdkDeprecated
    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    @SdkDeprecated
    public String getDeptNum() {
        return deptNum;
    }

    @SdkDeprecated
    public void setDeptNum(String deptNum) {
        this.deptNum = deptNum;
    }

    public String getApplyEmpPhone() {
        return applyEmpPhone;
    }

    @SdkDeprecated
    public void setApplyEmpPhone(String applyEmpPhone) {
        this.applyEmpPhone = applyEmpPhone;
    }

    @SdkDeprecated
    public Long getDeptId() {
        return deptId;
    }

    /**
     * For the dept, costCompany and costdept ids, the getters are marked SdkDeprecated but the
     * setters are not.
     */
    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    @SdkDeprecated
    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    @SdkDeprecated
    public Long getCostdeptId() {
        return costdeptId;
    }

    public void setCostdeptId(Long costdeptId) {
        this.costdeptId = costdeptId;
    }
}
