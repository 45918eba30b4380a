/*
 * Holds a traveller's allowance amount and permitted cabin class as write-only fields: only
 * setters exist, with no getters.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;

/**
 * 出差人的差旅标准（推送给商旅平台的管控信息）
 */
public class TripStandardModel {

    /**
     * 补助标准金额（所到城市中的最高值）
     */
    private BigDecimal amount;

    /**
     * 允许的机票舱位
     */
    private String planeType;

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setPlaneType(String planeType) {
        this.planeType = planeType;
    }
}
