/*
 * Carries the outcome of bill generation: a primitive success flag that reads false until set, an
 * error message, and a list of PoolRelation entries. No field is cleared or derived when another
 * one is set.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.List;

/**
 * 生成账单的结果：是否成功、失败信息，成功时为各账单与单据发票分录的对应关系
 */
public class PoolResultModel {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 失败信息
     */
    private String errorMsg;

    /**
     * 账单与单据的对应关系
     */
    private List<PoolRelation> poolRelation;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<PoolRelation> getPoolRelation() {
        return poolRelation;
    }

    public void setPoolRelation(List<PoolRelation> poolRelation) {
        this.poolRelation = poolRelation;
    }
}
