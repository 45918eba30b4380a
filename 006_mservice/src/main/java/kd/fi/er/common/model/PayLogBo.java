/*
 * Holds one cashier integration payment log entry. It is created only through build(), because the
 * constructor is private, and is filled by chained setters that each return the same instance.
 * Getters read the values back. No field is required, so any value never set stays null.
 */
package kd.fi.er.common.model;

import java.util.Date;

import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;

/**
 * 出纳集成付款日志，按链式写法逐项填写；时间取创建时刻。
 */
public class PayLogBo {

    private String traceId;
    /**
     * sourceId and targetId are typed Object so that callers can pass ids in whatever form they
     * hold them.
     */
    private Object sourceId;
    private Object targetId;
    private String op;
    private PayTargeBillType payTargeBillType;
    private PayLogEnum setp;
    private String msg;
    private String username;
    /**
     * Captured once at construction, so a log built early and filled in later still records its
     * build time.
     */
    private final Date time = new Date();

    private PayLogBo() {
    }

    /**
     * Each call gives a new, empty log with its own timestamp.
     */
    public static PayLogBo build() {
        return new PayLogBo();
    }

    public PayLogBo traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public PayLogBo sourceId(Object sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public PayLogBo targetId(Object targetId) {
        this.targetId = targetId;
        return this;
    }

    public PayLogBo op(String op) {
        this.op = op;
        return this;
    }

    public PayLogBo payTargeBillType(PayTargeBillType payTargeBillType) {
        this.payTargeBillType = payTargeBillType;
        return this;
    }

    public PayLogBo setp(PayLogEnum setp) {
        this.setp = setp;
        return this;
    }

    public PayLogBo msg(String msg) {
        this.msg = msg;
        return this;
    }

    public PayLogBo username(String username) {
        this.username = username;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public Object getSourceId() {
        return sourceId;
    }

    public Object getTargetId() {
        return targetId;
    }

    public String getOp() {
        return op;
    }

    public PayTargeBillType getPayTargeBillType() {
        return payTargeBillType;
    }

    public PayLogEnum getSetp() {
        return setp;
    }

    public String getMsg() {
        return msg;
    }

    public String getUsername() {
        return username;
    }

    public Date getTime() {
        return time;
    }
}
