/*
 * Holds one leg of a trip in memory: a sequence number, origin and destination as both names and
 * ids, start and end times, the traffic tool, the travelers involved and any multi-leg parts. It
 * is a plain carrier with no checks, and clone gives a shallow copy.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 行程模型，用于临时存放行程相关数据
 */
public class JourneyModel implements Cloneable {

    /**
     * 序号
     */
    private int seqNo;
    /**
     * 出发城市
     */
    private String fromCity;
    /**
     * 到达城市
     */
    private String toCity;
    /**
     * 出发城市ID
     */
    private Long fromCityID;
    /**
     * 到达城市ID
     */
    private Long toCityID;
    /**
     * 开始时间
     */
    private Date startDate;
    /**
     * 结束时间
     */
    private Date endDate;
    /**
     * 交通工具
     */
    private String trafficTool;
    /**
     * 涉及入住人
     */
    private Set<DynamicObject> travelers;
    /**
     * 多段行程
     */
    private Set<MulwaytoModel> mulwaytos;

    @SdkDeprecated
    public Set<MulwaytoModel> getMulwaytos() {
        return mulwaytos;
    }

    public void setMulwaytos(Set<MulwaytoModel> mulwaytos) {
        this.mulwaytos = mulwaytos;
    }

    /**
     * seqNo is a primitive, so an unset sequence number reads as 0.
     */
    public int getSeqNo() {
        return seqNo;
    }

    @SdkDeprecated
    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    @SdkDeprecated
    public String getFromCity() {
        return fromCity;
    }

    @SdkDeprecated
    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    @SdkDeprecated
    public String getToCity() {
        return toCity;
    }

    @SdkDeprecated
    public void setToCity(String toCity) {
        this.toCity = toCity;
    }

    @SdkDeprecated
    public Long getFromCityID() {
        return fromCityID;
    }

    /**
     * City names and city ids are separate fields; setting one never updates the other, so callers
     * must keep them consistent.
     */
    @SdkDeprecated
    public void setFromCityID(Long fromCityID) {
        this.fromCityID = fromCityID;
    }

    @SdkDeprecated
    public Long getToCityID() {
        return toCityID;
    }

    @SdkDeprecated
    public void setToCityID(Long toCityID) {
        this.toCityID = toCityID;
    }

    @SdkDeprecated
    public Date getStartDate() {
        return startDate;
    }

    @SdkDeprecated
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @SdkDeprecated
    public Date getEndDate() {
        return endDate;
    }

    @SdkDeprecated
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @SdkDeprecated
    public String getTrafficTool() {
        return trafficTool;
    }

    @SdkDeprecated
    public void setTrafficTool(String trafficTool) {
        this.trafficTool = trafficTool;
    }

    @SdkDeprecated
    public Set<DynamicObject> getTravelers() {
        return travelers;
    }

    /**
     * The set is stored as given, not copied, so later changes to the caller's set also show
     * through this model.
     */
    @SdkDeprecated
    public void setTravelers(Set<DynamicObject> travelers) {
        this.travelers = travelers;
    }


    /**
     * Object.clone copies fields one by one, so the copy shares the same Date objects and the same
     * travelers and mulwaytos sets with the original. Because the class implements Cloneable, the
     * declared exception is not thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
