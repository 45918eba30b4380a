/*
 * Renders a Throwable's stack trace as a String by printing it into a StringWriter. If closing the
 * writer throws, the error is logged and a localized fixed message is returned instead of the
 * trace.
 */
package kd.fi.er.business.servicehelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class ErExceptionServiceHelper {

	private static Log logger = LogFactory.getLog(ErExceptionServiceHelper.class);

	@SdkDeprecated
	/**
	 * @description 异常堆栈信息返回
	 * @param e 异常
	 * @return String
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		// Closing the PrintWriter flushes the printed trace into the buffer before it is read.
		printWriter.close();
		try {
			stringWriter.close();
		} catch (IOException exception) {
			logger.info(String.format("stringWriter关闭异常%s。", exception.getMessage()));
			return ResManager.loadKDString("stringWriter关闭异常。", "ErExceptionServiceHelper_0", "fi-er-business",
					new Object[0]);
		}
		return stringWriter.toString();
	}
}
