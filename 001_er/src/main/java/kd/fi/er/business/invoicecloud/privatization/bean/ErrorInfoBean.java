/*
 * Records the result of notifying the imaging system to pull the invoices of one bill: the request
 * parameters, a success flag, error text, how many notifications have run and when the last one
 * ran. count and lastRunTime are plain fields, so incrementing the count and stamping the time
 * happen outside this class.
 */
package kd.fi.er.business.invoicecloud.privatization.bean;

import java.util.Date;

/**
 * 通知影像拉取发票的结果：是否成功、错误信息、通知次数、最后运行时间
 */
public class ErrorInfoBean {
    //请求参数
    private ReqParamBean reqParamBean;
    //是否通知成功
    private boolean success;
    //错误信息
    private String errorInfo;
    //通知次数
    private int count;
    //最后运行时间
    private Date lastRunTime;

    public ReqParamBean getReqParamBean() {
        return reqParamBean;
    }

    public void setReqParamBean(ReqParamBean reqParamBean) {
        this.reqParamBean = reqParamBean;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getLastRunTime() {
        return lastRunTime;
    }

    /**
     * The Date is stored by reference, not copied, so changing the caller's Date later also
     * changes this record.
     */
    public void setLastRunTime(Date lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    /**
     * Embeds reqParamBean's own toString, so the output also carries the bill and creator details.
     */
    @Override
    public String toString() {
        return "ErrorInfoBean{" +
                "reqParamBean=" + reqParamBean +
                ", success=" + success +
                ", errorInfo=" + errorInfo +
                ", count=" + count +
                ", lastRunTime=" + lastRunTime +
                '}';
    }
}
