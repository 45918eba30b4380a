package kd.fi.er.business.trip.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 描述：商旅-业务处理异常.<br/>
 */
public class TripException extends KDBizException {
    /**
     * 成功调用业务成功代码.
     */
    public static final String SUCCESS_CODE = "200";
    /**
     * 服务商业务返回错误，导致调用业务失败代码.
     */
    public static final String FAIL_CODE = "300";
    private static final long serialVersionUID = 1L;

    /**
     * 已弃用的构造函数.
     * @param message 异常信息
     */
    @SdkDeprecated
    public TripException(String message) {
        // This form carries only a message, with no error code.
        super(message);
    }

    /**
     * 带参数的构造函数.<br/>
     * @param errorCode 错误代码
     * @param params 参数
     */
    public TripException(ErrorCode errorCode, Object... params) {
        super(errorCode, params);
    }

    /**
     * 带异常的构造函数.<br/>
     * @param cause 异常
     * @param errorCode 错误代码
     * @param params 参数
     */
    public TripException(Throwable cause, ErrorCode errorCode, Object... params) {
        // The cause is kept so its stack trace stays chained to this exception.
        super(cause, errorCode, params);
    }
}
