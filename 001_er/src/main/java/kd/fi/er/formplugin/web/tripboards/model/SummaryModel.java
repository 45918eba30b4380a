/*
 * Carries one summary amount together with the conditions it was summed under: organisation,
 * company, a start and end date, a single time point, an organisation type and free-form summary
 * strings. Each constructor fills a different subset of fields and leaves the rest null, so a
 * reader must know which constructor built an instance before trusting any getter.
 */
package kd.fi.er.formplugin.web.tripboards.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 差旅看板汇总实体模型
 */
public class SummaryModel {
    //汇总数
    private BigDecimal summaryAmount;

    //组织汇总条件
    private String orgId;
    //公司汇总条件
    private String companyId;
    //开始时间汇总条件
    private Date summaryStart;
    //结束时间汇总条件
    private Date summaryEnd;
    //维度时间条件
    private Date time;
    //组织类型条件
    private String orgType;
    //其他汇总条件
    private String otherSummary;

    /**
     * Only the eight-argument constructor and its setter fill this; every other constructor leaves
     * it null.
     */
    private String fullTicketSummary;

    public String getFullTicketSummary() {
        return fullTicketSummary;
    }

    public void setFullTicketSummary(String fullTicketSummary) {
        this.fullTicketSummary = fullTicketSummary;
    }

    public SummaryModel() {
    }

    /**
     * Takes otherSummary first and orgId last, the reverse of the neighbouring constructors, while
     * summaryAmount and companyId stay null.
     */
    public SummaryModel(String otherSummary, Long id, Date summaryStart, Date summaryEnd, String orgType, String orgId) {
        this.otherSummary = otherSummary;
        this.dataId = id;
        this.summaryStart = summaryStart;
        this.summaryEnd = summaryEnd;
        this.orgType = orgType;
        this.orgId = orgId;
    }

    public SummaryModel(Long id, BigDecimal summaryAmount, String orgId, Date summaryStart, Date summaryEnd, String orgType, String otherSummary) {
        this.dataId = id;
        this.summaryAmount = summaryAmount;
        this.orgId = orgId;
        this.summaryStart = summaryStart;
        this.summaryEnd = summaryEnd;
        this.orgType = orgType;
        this.otherSummary = otherSummary;
    }

    public SummaryModel(Long id, String orgId, Date summaryStart, Date summaryEnd, String otherSummary) {
        this.dataId = id;
        this.orgId = orgId;
        this.summaryStart = summaryStart;
        this.summaryEnd = summaryEnd;
        this.otherSummary = otherSummary;
    }

    /**
     * Same assignments as the seven-argument constructor above, plus fullTicketSummary.
     */
    public SummaryModel(Long id, BigDecimal summaryAmount, String orgId, Date summaryStart, Date summaryEnd, String orgType, String otherSummary, String fullTicketSummary) {
        this.dataId = id;
        this.summaryAmount = summaryAmount;
        this.orgId = orgId;
        this.summaryStart = summaryStart;
        this.summaryEnd = summaryEnd;
        this.orgType = orgType;
        this.otherSummary = otherSummary;
        this.fullTicketSummary = fullTicketSummary;
    }

    /**
     * The only constructor that sets companyId and time; the id, both dates, orgType and the other
     * summary strings stay null.
     */
    public SummaryModel(BigDecimal summaryAmount, String orgId, String companyId, Date time) {
        this.summaryAmount = summaryAmount;
        this.orgId = orgId;
        this.time = time;
        this.companyId = companyId;
    }

    /**
     * Sets just organisation, amount and type, the same three fields that copy carries over.
     */
    public SummaryModel(String orgId, BigDecimal summaryAmount, String orgType) {
        this.orgId = orgId;
        this.summaryAmount = summaryAmount;
        this.orgType = orgType;
    }


    public SummaryModel(String otherSummary) {
        this.otherSummary = otherSummary;
    }

    public BigDecimal getSummaryAmount() {
        return summaryAmount;
    }

    public void setSummaryAmount(BigDecimal summaryAmount) {
        this.summaryAmount = summaryAmount;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getSummaryStart() {
        return summaryStart;
    }

    public void setSummaryStart(Date summaryStart) {
        this.summaryStart = summaryStart;
    }

    public Date getSummaryEnd() {
        return summaryEnd;
    }

    public void setSummaryEnd(Date summaryEnd) {
        this.summaryEnd = summaryEnd;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getOtherSummary() {
        return otherSummary;
    }

    public void setOtherSummary(String otherSummary) {
        this.otherSummary = otherSummary;
    }

    /**
     * Read and written through getId and setId; every constructor that takes a Long id stores it
     * here.
     */
    private Long dataId;

    public Long getId() {
        return dataId;
    }

    public void setId(Long id) {
        this.dataId = id;
    }

    /**
     * Returns a new instance with only orgId, orgType and summaryAmount set; the id, both dates,
     * companyId, time, otherSummary and fullTicketSummary come back null. The amount object is
     * shared, which leaves the copy unaffected since BigDecimal values cannot change, so setting
     * any field on the copy does not touch this instance.
     */
    public SummaryModel copy() {
        SummaryModel copyModel = new SummaryModel();
        copyModel.setOrgId(orgId);
        copyModel.setOrgType(orgType);
        copyModel.setSummaryAmount(summaryAmount);
        return copyModel;
    }
}
