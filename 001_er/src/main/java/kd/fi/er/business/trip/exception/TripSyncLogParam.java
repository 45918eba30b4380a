/*
 * Holds one request/response log record for a trip integration call: server, interface, URL,
 * payloads, bill reference and outcome. Both argument constructors start status at SUCCESS_STATE,
 * while the no-argument constructor leaves it null. getMessage builds a default text from the
 * status when no message was set, and renders a stored Throwable as readable text. clone returns a
 * shallow field copy.
 */
package kd.fi.er.business.trip.exception;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 商旅保持日志信息POJO类.<br/>
 */
public class TripSyncLogParam implements Cloneable {
    /**请求处理成功标识*/
    public static final String SUCCESS_STATE = "A";
    /**请求处理失败标识*/
    public static final String FAIL_STATE = "B";

    /**接口请求流水号唯一标识*/
    private String traceid;
    /**服务商*/
    private String server;
    /**请求映射接口*/
    private String function;
    /**请求映射接口类型(demo版：接口功能标识)*/
    private String functiontype;
    /**通用日志状态*/
    private String status;
    /**同步请求时间*/
    private Date synctime;
    /**接口返回说明*/
    private Object message;

    /**请求接口url*/
    private String requesturl;
    /**接口请求参数*/
    private Object requestdata;
    /**接口返回响应数据*/
    private Object responsedata;
    /**请求单据编号*/
    private String billno;
    /**请求单据id*/
    private String billid;
    /**服务商编号*/
    private String servernumber;
    /**请求接口编号*/
    private String functionnumber;

    /**
     * 默认构造函数.<br/>
     */
    public TripSyncLogParam() {
    }

    /**
     * 构造函数.<br/>
     * @param traceid 接口请求流水号唯一标识
     * @param server 服务商
     * @param function 请求映射接口
     * 已弃用
     */
    @SdkDeprecated
    public TripSyncLogParam(String traceid, String server, String function) {
        // Fields are set through the setters, and status starts as SUCCESS_STATE, so a record
        // counts as successful until setStatus changes it.
        this.setTraceid(traceid);
        this.setServer(server);
        this.setFunction(function);
        this.status = SUCCESS_STATE;
    }

    /**
     * 构造函数.<br/>
     * @param traceid 接口请求流水号唯一标识
     * @param server 服务商
     * @param function 请求映射接口
     * @param functiontype 请求映射接口类型(demo版：接口功能标识)
     */
    public TripSyncLogParam(String traceid, String server, String function, String functiontype) {
        this.setTraceid(traceid);
        this.setServer(server);
        this.setFunction(function);
        this.setFunctiontype(functiontype);
        this.status = SUCCESS_STATE;
    }

    /**
     * 克隆POJO.<br/>
     * @return 克隆POJO
     */
    @Override
    @SdkDeprecated
    public TripSyncLogParam clone() {
        TripSyncLogParam o = null;
        try {
            // Object.clone copies field references, so requestdata, responsedata and message
            // objects are shared with the copy. The catch cannot trigger because the class
            // implements Cloneable.
            o = (TripSyncLogParam) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    /**
     * 获取接口请求流水号唯一标识.<br/>
     */
    @SdkDeprecated
    public String getTraceid() {
        return traceid;
    }

    /**
     * 设定接口请求流水号唯一标识.<br/>
     * @param traceid 唯一标识
     */
    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    /**
     * 获取服务商.<br/>
     */
    public String getServer() {
        return server;
    }

    /**
     * 设定服务商.<br/>
     * @param server 服务商
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * 获取请求映射接口.<br/>
     */
    public String getFunction() {
        return function;
    }

    /**
     * 设定请求映射接口.<br/>
     * @param function 请求映射接口
     */
    public void setFunction(String function) {
        this.function = function;
    }

    /**
     * 获取请求映射接口类型(demo版：接口功能标识).<br/>
     */
    public String getFunctiontype() {
        return functiontype;
    }

    /**
     * 设定请求映射接口类型(demo版：接口功能标识).<br/>
     * @param functiontype
     */
    public void setFunctiontype(String functiontype) {
        this.functiontype = functiontype;
    }

    /**
     * 获取通用日志状态.<br/>
     */
    public String getStatus() {
        return status;
    }

    /**
     * 设定通用日志状态.<br/>
     * @param status
     */
    @SdkDeprecated
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 获取同步请求时间.<br/>
     */
    public Date getSynctime() {
        return synctime;
    }

    /**
     * 设定同步请求时间.<br/>
     * @param synctime
     */
    @SdkDeprecated
    public void setSynctime(Date synctime) {
        this.synctime = synctime;
    }

    /**
     * 获取接口返回说明.<br/>
     * 成功调用：商旅集成成功。<br/>
     * 异常比对：商旅集成出现异常，请检查响应数据<br/>
     * 系统异常：连接超时，请检查服务商配置信息是否正确。<br/>
     * 其他：其他信息或异常类。<br/>
     */
    public String getMessage() {
        // With no message stored, a localized text is chosen by status and saved into the field. A
        // later status change therefore does not alter it. A null or unknown status gets the
        // failure text, since only SUCCESS_STATE matches.
        if (this.message == null) {
            if (SUCCESS_STATE.equals(this.getStatus())) {
                this.message = ResManager.loadKDString("商旅集成成功。", "TripSyncLogParam_0", "fi-er-business");
            }
            else {
                this.message = ResManager.loadKDString("商旅集成出现异常，请检查响应数据。", "TripSyncLogParam_1", "fi-er-business");
            }
        }
        // A stored Throwable is re-rendered through genErrorMsg on every call; any other object is
        // returned via toString.
        if (this.message instanceof Throwable) {
            return genErrorMsg((Throwable) this.message);
        }
        return this.message.toString();
    }

    /**
     * 直接获取真实的返回消息，有可能为空.<br/>
     */
    public String getRealMessage() {
        // Unlike getMessage, this adds no default and gives a Throwable's toString instead of its
        // stack trace.
        return (this.message != null ? this.message.toString() : null);
    }

    /**
     * 设定接口返回说明.<br/>
     * @param message 接口返回说明, 可接受字符串和异常类
     */
    @SdkDeprecated
    public void setMessage(Object message) {
        // A null argument is stored as the localized connection-timeout text, so getMessage shows
        // that text instead of the status-based default.
        if (message == null) {
            message = ResManager.loadKDString("连接超时，请检查服务商配置信息是否正确。", "TripSyncLogParam_2", "fi-er-business");
        }
        this.message = message;
    }

    /**
     * 生成错误信息.<br/>
     * @param ex 错误异常
     * @return 错误信息
     */
    private String genErrorMsg(Throwable ex) {
        // The full stack trace is printed into memory so the message text can be cut out of it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        ex.printStackTrace(pw);
        pw.flush();
        String s = baos.toString();
        // i points two characters past the first colon, skipping the ": " after the class name. j
        // is where the first "\r\n\tat " frame line begins, which is found only when the trace
        // uses \r\n line breaks.
        int i = s.indexOf(":") + 2;
        int j = s.indexOf("\r\n\tat ");
        // For "java.lang.IllegalStateException: bad input\r\n\tat a.B.c(B.java)", i lands on
        // "bad", and the result is "bad input" followed by a blank line and the whole trace.
        // Without both markers in order, the trace is returned unchanged.
        return (i > 0 && j > i ? s.substring(i, j) + "\r\n\r\n" + s : s);
    }

    /**
     * 获取接口请求参数.<br/>
     */
    public Object getRequestdata() {
        return requestdata;
    }

    /**
     * 设定接口请求参数
     */
    @SdkDeprecated
    public void setRequestdata(Object requestdata) {
        // The payload object is stored as given, so later changes by the caller show up in the log
        // record.
        this.requestdata = requestdata;
    }

    /**
     * 获取接口返回响应数据.<br/>
     */
    public Object getResponsedata() {
        return responsedata;
    }

    /**
     * 设定接口返回响应数据.<br/>
     * @param responsedata 接口返回响应数据
     */
    @SdkDeprecated
    public void setResponsedata(Object responsedata) {
        this.responsedata = responsedata;
    }

    /**
     * 获取请求接口url.<br/>
     */
    public String getRequesturl() {
        return requesturl;
    }

    /**
     * 设定请求接口url.<br/>
     * @param requesturl 请求接口url
     */
    @SdkDeprecated
    public void setRequesturl(String requesturl) {
        this.requesturl = requesturl;
    }

    /**
     * 获取请求单据编号.<br/>
     */
    public String getBillno() {
        return billno;
    }

    /**
     * 设定请求单据编号.<br/>
     * @param billno 请求单据编号
     */
    @SdkDeprecated
    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * 获取请求单据id.<br/>
     */
    public String getBillid() {
        return billid;
    }

    /**
     * 设定请求单据id.<br/>
     * @param billid 请求单据id.
     */
    @SdkDeprecated
    public void setBillid(String billid) {
        this.billid = billid;
    }

    /**
     * 获取服务商编号.<br/>
     */
    public String getServernumber() {
        return servernumber;
    }

    /**
     * 设定服务商编号.<br/>
     * @param servernumber 服务商编号
     */
    public void setServernumber(String servernumber) {
        this.servernumber = servernumber;
    }

    /**
     * 获取接口编号.<br/>
     */
    public String getFunctionnumber() {
        return functionnumber;
    }

    /**
     * 设定接口编号.<br/>
     * @param functionnumber
     */
    public void setFunctionnumber(String functionnumber) {
        this.functionnumber = functionnumber;
    }

}
