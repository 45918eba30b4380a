package kd.fi.er.business.log;

import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/***
 * 操作日志工具类
 */
@Deprecated
public class LogUtil {

	/**
	 * <code>@Deprecated</code> 此方法为空实现，可根据需要自己进行功能替换实现
	 * 添加日志
	 * @param view 表单当前视图
	 * @param operateKey 要添加日志的操作
	 * @param stackTrace 调用堆栈
	 * @param opDescription 额外要记录的业务信息
	 */
	@SdkDeprecated
	public static void addLog(IFormView view, String operateKey, final StackTraceElement[] stackTrace, final String opDescription) {
	}

}
