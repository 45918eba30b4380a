/*
 * Handles failures from message-queue jobs that sync bills, attachments and master data with EAS.
 * The handlers match the exception text to pick a message for the user, then discard, deny or
 * acknowledge the queue message and record the outcome on the shared ErMqHelper (the doAck flag
 * and the message text). bizErrorHandle is meant to run before finallyHandle. finallyHandle
 * acknowledges only what is still unacknowledged, then either saves an er_exceptioninfo record or
 * deletes it. undoExceptionInfo and deleteExceptionInfo also clear the errorinfo field on the
 * bill.
 */
package kd.fi.er.business.messagepublish;

import java.util.Date;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * ErrorHandle <br>
 * 异常处理类.
 *
 */
public class ErrorHandle {

	private static final String LINE_ENDING = "\r\n";

	private static final Log logger = LogFactory.getLog(ErrorHandle.class);

	/**
	 * 单据提交同步EAS系统异常
	 * 
	 */
	public static String toEasErrorInfoHandle(Throwable e, MessageAcker ack, ErMqHelper erMqHelper) {

		// If anything in the try block throws, the caller gets this default text with a trailing
		// comma, not the bill-specific message.
		String msg = ResManager.loadKDString("系统与EAS同步异常。", "ErrorHandle_0", "fi-er-business");
		String bizErrorInfo = "";

		msg = msg + ",";
		try {

			String throwInfo = e.toString();

			// The first matching branch wins. The permission branch matches a localized phrase, so
			// it only hits when the exception text contains that same phrase.
			if (throwInfo.indexOf(ResManager.loadKDString("业务权限", "ErrorHandle_1", "fi-er-business")) != -1) {
				bizErrorInfo = ResManager.loadKDString("同步单据被拒绝。若您最近有发生职位或组织变动，请联络管理员进行赋权操作。赋权完成后系统会自动为您重新同步单据。",
						"ErrorHandle_2", "fi-er-business");
			} else if (StringUtils.containsAny(throwInfo, "Connection refused", "Read timed out",
					"java.net.SocketTimeoutException", "(0)null")) {
				// The operate value "fileUpload" marks attachment sync, so network failures get an
				// attachment-specific hint instead of a bill-specific one.
				if ("fileUpload".equals(erMqHelper.getOperate())) {
					bizErrorInfo = ResManager.loadKDString("网络不通畅，同步附件失败。若审核人看不到附件，请耐心等候。网络通畅后系统会自动为您重新同步附件。",
							"ErrorHandle_3", "fi-er-business");
				} else {
					bizErrorInfo = ResManager.loadKDString("网络不通畅，同步单据失败。若无下一步审核人，请耐心等候。网络通畅后系统会自动为您重新同步单据。",
							"ErrorHandle_4", "fi-er-business");
				}
			} else if (throwInfo.indexOf("MissingRecord:Attachment") != -1) {
				bizErrorInfo = ResManager.loadKDString(
						"附件同步发生意外，可能导致审批人在审核单据时无法查看附件，请联系管理员修复。", "ErrorHandle_5",
						"fi-er-business");
			} else if ("fileUpload".equals(erMqHelper.getOperate())) {
				bizErrorInfo = ResManager.loadKDString("发生了异常，导致附件同步失败。系统正在分析处理中，请联系管理员。", "ErrorHandle_6", "fi-er-business");
			} else {
				bizErrorInfo = ResManager.loadKDString("单据同步失败，系统正在处理中。如有问题，请联系管理员。", "ErrorHandle_7", "fi-er-business");
			}

			// Every branch ends in a discard. Setting doAck here stops finallyHandle from sending
			// a second ack for the same message.
			ack.discard(erMqHelper.getMqMessageId());
			erMqHelper.setDoAck(true);
			erMqHelper.setBizErrorInfo(bizErrorInfo);

			String formId = erMqHelper.getFormId();
			String businessId = erMqHelper.getBusinessId();
			// Only billno is loaded. A lookup failure is caught below, and msg keeps its default
			// value.
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessId, formId, "billno");
			String billno = bill.getString("billno");
			msg = String.format(
					ResManager.loadKDString("[%1$s]与EAS同步异常:[%2$s]", "ErrorHandle_11", "fi-er-business"),
							billno, getExceptionDescription(e.toString()));
			// 写入日志
			logger.info("===提交EAS系统失败，详细异常信息[" + erMqHelper.toString() + "]");
		} catch (Exception e1) {
			logger.error("===提交EAS系统失败，" + " toEasErrorInfoHandle 处理[" + erMqHelper.toString() + "]时抛异常:", e1);
		}

		return msg;
	}

    private static String getExceptionDescription(String error) {
        // The 10 skips the length of "Exception:". If that text is absent, lastIndexOf gives -1,
        // so start is 9 and the first nine characters are dropped. Example: for
        // "java.io.IOException: Read timed out", start is 20, no "at" follows, so end is the full
        // remaining length of 15 and the result is " Read timed out".
        int start = error.lastIndexOf("Exception:") + 10;
        String substring = error.substring(start);
        int end = substring.indexOf("at");
        // The text is cut at the first "at", wherever it appears, when that is within 100
        // characters. Otherwise it is capped at 100 characters or the remaining length.
        if (end == -1 || end > 100) {
            end = substring.length() > 100 ? 100 : substring.length();
        }
        return error.substring(start, start + end);
    }

	/**
	 * 科目、供应商等基础资料同步异常
	 *
	 */
	public static String errorInfoHandle(Throwable e, MessageAcker ack, ErMqHelper erMqHelper) {

		String msg = ResManager.loadKDString("请求连接出现异常。", "ErrorHandle_9", "fi-er-business");
		String throwInfo = e.toString();

		try {

			// A refused connection is discarded and a timeout is denied. Any other error leaves
			// doAck false, so finallyHandle later acks the message.
			if (throwInfo.indexOf("Connection refused: connect") != -1) { // 由于目标计算机积极拒绝，无法连接
				ack.discard(erMqHelper.getMqMessageId());
				erMqHelper.setDoAck(true);
			} else if (throwInfo.indexOf("java.net.SocketTimeoutException") != -1) { // EAS超时
				ack.deny(erMqHelper.getMqMessageId());
				erMqHelper.setDoAck(true);
			}

			// This uses the same offset of "Exception:" plus 10 as getExceptionDescription, but
			// takes the whole tail with no length cap.
			msg = msg + "_" + throwInfo.substring(throwInfo.lastIndexOf("Exception:") + 10);
			// 写入日志
			logger.info(msg + "[ " + erMqHelper.toString() + "]");

		} catch (Exception e1) {
			logger.error(msg + "， errorInfoHandle 处理[" + erMqHelper.toString() + "]时抛异常:", e1);
		}

		return msg;
	}

	/**
	 * 业务错误处理
	 * 
	 * @param e
	 * @param ack
	 */
	public static void bizErrorHandle(Throwable e, MessageAcker ack, ErMqHelper erMqHelper) {

		String errorMsg = "";

		// 科目、供应商等基础资料业务处理
		if ("push".equals(erMqHelper.getOperate())) {
			errorMsg = errorInfoHandle(e, ack, erMqHelper);
		}
		// 单据提交EAS系统业务处理
		else {
			errorMsg = toEasErrorInfoHandle(e, ack, erMqHelper);
		}

		// This text becomes the messageinfo that saveExceptionInfo persists.
		erMqHelper.setMessageInfo(errorMsg);
	}

	/**
	 * 如果业务异常，执行 保存异常信息
	 *
	 */
	public static void finallyHandle(ErMqHelper erMqHelper, MessageAcker ack) {

		if (erMqHelper.isHasException()) {

			// The ack is sent only if no handler has already discarded, denied or acked the
			// message.
			if (!erMqHelper.isDoAck()) {
				ack.ack(erMqHelper.getMqMessageId());
				erMqHelper.setDoAck(true);

				// The prefix records in the saved text that the ack came from this fallback path.
				erMqHelper.setMessageInfo("finally doAck ! " + erMqHelper.getMessageInfo());
			}
			saveExceptionInfo(erMqHelper);
		} else {
			// On success, any earlier failure record for the same form, bill and operation is
			// removed.
			deleteExceptionInfo(erMqHelper.getFormId(), erMqHelper.getBusinessId(), erMqHelper.getOperate());  //删除异常信息
		}
	}

	/**
	 * 保存异常信息
	 * 
	 */
	private static void saveExceptionInfo(ErMqHelper erMqHelper) {

		IErDao erDao = ErDaoFactory.getInstance("er_exceptioninfo");

		// This is an upsert keyed on business type, business id and operate. An existing row keeps
		// its original createtime.
		QFilter existQFilter = new QFilter("businesstype", "=", erMqHelper.getBusinessType())
				.and(new QFilter("businessid", "=", erMqHelper.getBusinessId()))
				.and(new QFilter("operate", "=", erMqHelper.getOperate()));

		DynamicObject exceptionInfo = erDao.queryOne(existQFilter);

		if (exceptionInfo == null) {
			exceptionInfo = erDao.getEmptyDynamicObject();
			exceptionInfo.set("createtime", new Date());
		}

		exceptionInfo.set("businessid", erMqHelper.getBusinessId());
		exceptionInfo.set("businesstype", erMqHelper.getBusinessType());
		exceptionInfo.set("operate", erMqHelper.getOperate());
		exceptionInfo.set("messageinfo", erMqHelper.getMessageInfo() + " [" + erMqHelper.toString() + "]");
		exceptionInfo.set("formid", erMqHelper.getFormId());
		exceptionInfo.set("status", "1");
		exceptionInfo.set("modifytime", new Date());
		exceptionInfo.set("otherinfo", erMqHelper.getOtherInfo());

		// Status 2 replaces the status 1 set above for attachment uploads.
		if ("fileUpload".equals(erMqHelper.getOperate())) {
			exceptionInfo.set("status", "2");
		}

		// If the first save fails, the row is saved again with a short fixed message in place of
		// the detailed text. A failure on that second save is not caught here.
		try {
			erDao.saveOne(exceptionInfo);
		} catch (Exception e) {
			logger.info("保存 er_exceptioninfo 失败：" + erMqHelper.toString() + "msg:" + e.getMessage());
			exceptionInfo.set("messageinfo", ResManager.loadKDString("保存失败，详情查看monitor日志。", "ErrorHandle_10", "fi-er-business"));
			erDao.saveOne(exceptionInfo);
		}
	}

	/**
	 * 删除异常信息 同步成功则删除（同步异常已经记ER_exceptionInfo，可以查询到具体报错信息等处理"）
	 * 
	 */
	public static void deleteExceptionInfo(String formId, String businessId, String operate) {
		try {
			// Unlike the save path, this matches on formId rather than business type. A null
			// operate matches records of any operation. Only one record is loaded and deleted per
			// call.
			QFilter existQFilter = new QFilter("formId", "=", formId).and(new QFilter("businessid", "=", businessId));
			if (operate != null) {
				existQFilter = existQFilter.and(new QFilter("operate", "=", operate));
			}
			final DynamicObject exceptionInfo = BusinessDataServiceHelper.loadSingle("er_exceptioninfo", "id",
					new QFilter[] { existQFilter });
			if (exceptionInfo != null) {
				BusinessDataServiceHelper.delete(exceptionInfo.getDataEntityType(),
						new Object[] { exceptionInfo.getPkValue() });

				/** 清除异常信息时，也需要清除单据上的异常信息 */
				final IErDao billDao = ErDaoFactory.getInstance(formId);
				// Clearing the record also blanks errorinfo on the bill, so the bill no longer
				// shows the error.
				final DynamicObject bill = billDao.queryOne("id,errorinfo", businessId);
				bill.set("errorinfo", "");
				BusinessDataServiceHelper.save(bill.getDataEntityType(), new Object[] { bill });
			}
		} catch (Exception e) {
			logger.error("清除er_exceptioninfo 失败：", e);
		}
	}

	/**
	 * 撤销操作，取消异常信息。
	 * @param erMqHelper
	 *
	 */
	public static void undoExceptionInfo(ErMqHelper erMqHelper) {
		try {
			IErDao erDao = ErDaoFactory.getInstance("er_exceptioninfo");

			// No operate filter is used, so every record for this business type and id is removed
			// in one delete call.
			QFilter existQFilter = new QFilter("businesstype", "=", erMqHelper.getBusinessType())
					.and(new QFilter("businessid", "=", erMqHelper.getBusinessId()));

			DynamicObject[] exceptionInfos = erDao.query(existQFilter);
			if (exceptionInfos != null && exceptionInfos.length > 0) {
				// The entity type comes from the first row because all the rows come from the same
				// er_exceptioninfo query.
				BusinessDataServiceHelper.delete(exceptionInfos[0].getDataEntityType(),
						Stream.of(exceptionInfos).map(v -> v.getPkValue()).toArray());

				IErDao billDao = ErDaoFactory.getInstance(erMqHelper.getFormId());
				DynamicObject bill = billDao.queryOne("id,errorinfo", erMqHelper.getBusinessId());
				bill.set("errorinfo", "");
				BusinessDataServiceHelper.save(bill.getDataEntityType(), new Object[] { bill });
			}
		} catch (Exception e) {
			// Errors are only logged, so an undo failure does not reach the caller.
			logger.error("撤销er_exceptioninfo 失败：" + erMqHelper.toString(), e);
		}
	}
}
