/*
 * Base class for services that write cashier payment results back onto expense source bills. It
 * maps write-back operations to CAS operation names and turns per-bill error maps into an
 * OperationResult. It saves write-back results on the source bills, recording a SAVE and an INVOKE
 * step in the payment log, and it writes those logs on a background task. Subclasses supply
 * writeBack. The eventual-consistency execute entry point is rejected.
 */
package kd.fi.er.mservice.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.bill.BusinessBillSynService;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;

public abstract class AbstractPayBillSynService extends EventualConsistencyService implements BusinessBillSynService {

	protected static final String OPERATE = "operate";
	protected static final String SOURCEPK = "sourcepk";
	protected static final String TARGETPK = "targetpk";
	private static Log log = LogFactory.getLog(AbstractPayBillSynService.class);

	/**
	 * 获取CAS操作方法
	 * 
	 * @param operateEnum
	 * @return
	 */
	protected String getCasOpration(CasWriteBackOperateEnum operateEnum) {
        String result = null;
        // A null enum, or any constant not listed in the switch, leaves result null; for example
        // REFUND yields "refund", while an unlisted constant yields null.
        if (operateEnum != null) {
            switch (operateEnum) {
                case PAY:
                    result = "payOrSync";
                    break;
                case CANCELPAY:
                    result = "cancelPay";
                    break;
                case REFUND:
                    result = "refund";
                    break;
                case REFUNDVALIDATE:
                    result = "refundValidate";
                    break;
                case RENOTE:
                    result = "renote";
                    break;
                case RENOTEVALIDATE:
                    result = "renoteValidate";
                    break;
                case PAYVALIDATE:
                    result = "payValidate";
                    break;
                case CANCELPAYVALIDATE:
                    result = "cancelPayValidate";
                    break;
                case CANCELREFUND:
                    result = "cancelRefund";
                    break;
                case CANCELREFUNDVALIDATE:
                    result = "cancelRefundValidate";
                    break;
                case CANCELRENOTE:
                    result = "cancelRenote";
                    break;
                case CANCELRENOTEVALIDATE:
                    result = "cancelRenoteValidate";
                    break;
                case CHARGEBACK:
                    result = "chargeback";
                    break;
                default:
                    break;
            }
        }
        return result;
    }

	/**
	 * 获取CAS操作方法
	 * 
	 * @param operate
	 * @return
	 */
	protected String getCasOpration(String operate) {
		String result = null;
		// A string that matches no enum value reaches the overload as null and so also returns
		// null.
		CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operate);
		result = getCasOpration(operateEnum);
		return result;
	}

	/**
	 * Subclasses apply the named operation to the given bills and report the outcome as an
	 * OperationResult.
	 */
	protected abstract OperationResult writeBack(List<?> bills, String operate);

	/**
	 * Error details are added only when isSuccess is false and the map is non-empty. Each key must
	 * be a numeric bill id, because Long.valueOf parses it; for example {"1001":"no funds"} gives
	 * one error with pk 1001, and "no funds" becomes the overall message.
	 */
	protected OperationResult getOperationResult(boolean isSuccess, Map<String, Object> errCollection) {
		ValidateResultCollection validateResults = new ValidateResultCollection();
		if (!isSuccess && errCollection.size() > 0) {
			Iterator<Map.Entry<String, Object>> iterator = errCollection.entrySet().iterator();
			ValidateResult validateResult = new ValidateResult();
			List<OperateErrorInfo> operateErrors = new ArrayList<>(2);
			String firstError = "";
			while (iterator.hasNext()) {
				Map.Entry<String, Object> err = iterator.next();
				// The overall message is the first value whose text is non-empty in iteration
				// order; an entry rendering as "" lets the next value take its place.
				if (StringUtils.isEmpty(firstError)) {
					firstError = String.valueOf(err.getValue());
				}
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setPkValue(Long.valueOf(err.getKey()));
				operateErrorInfo.setTitle(ResManager.loadKDString("失败", "AbstractPayBillSynService_0", "fi-er-mservice"));
				operateErrorInfo.setLevel(ErrorLevel.Error);
				operateErrorInfo.setMessage(String.valueOf(err.getValue()));
				operateErrors.add(operateErrorInfo);
			}
			validateResult.setAllErrorInfo(operateErrors);
			validateResult.setSuccess(isSuccess);
			validateResult.setMessage(firstError);
			// All per-bill errors are grouped under one ValidateResult stored with an empty key.
			validateResults.addValidateError("", validateResult);
		}
		OperationResult operationResult = new OperationResult();
		operationResult.setValidateResult(validateResults);
		// A failure with an empty error map still yields a failed result, but one without error
		// details.
		operationResult.setSuccess(isSuccess);
		return operationResult;
	}

	/**
	 * 保存反写结果回到源单
	 * 
	 * @param isSynWriteBack
	 * @param synBackService
	 * @param sourceBills
	 */
	protected final void saveWriteBackResult(boolean isSynWriteBack, AbstractWriteBackServcie synBackService,
			DynamicObject[] sourceBills, Map<String, Object> errorCodeCollection, PayTargeBillType targeBillType,
			Object targetPk) {
		log.info("出纳集成，isSynWriteBack： {}, operateName: {}", isSynWriteBack, synBackService.getOperateName());

		// Results are persisted only for synchronous write-back of an operation that
		// TripReimWriteBackOrderUtil does not treat as validate-only.
		if (isSynWriteBack && !TripReimWriteBackOrderUtil.onlyValidate(synBackService.getOperateName())) {
			log.info("出纳集成,符合反写条件，保存反写结果->条件:" + isSynWriteBack + "\n" + "内容:" + SerializationUtils.toJsonString(sourceBills));
			synBackService.beforeSaveWriteBackResult(sourceBills);
			// Every source bill gets a fresh modifytime before it is saved or handed to the
			// subclass.
			Arrays.stream(sourceBills).forEach(bill -> bill.set("modifytime", new Date()));
			// A subclass that overrides saving skips both this save and its SAVE log entry.
			if (!synBackService.needOverrideAfterSaveWriteBackResult()) {
				log.info("出纳集成,执行save操作前");
				SaveServiceHelper.save(sourceBills);
				// The log records only the first bill's pk, so sourceBills must be non-empty or
				// indexing [0] throws.
				PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId())
						.sourceId(sourceBills[0].getPkValue()).targetId(targetPk).op(synBackService.getOperateName())
						.payTargeBillType(targeBillType).setp(PayLogEnum.SAVE).msg(Boolean.TRUE.toString());
				writeLog(logBo);
				log.info("出纳集成,执行save操作后");
			}
			log.info("出纳集成,执行afterSaveWriteBackResult操作前");
			String msg = "";
			// An exception from afterSaveWriteBackResult is rethrown after the finally block logs
			// an INVOKE step with its message; without an exception the step's message is "true".
			try {
				synBackService.afterSaveWriteBackResult(sourceBills);
			} catch (Exception e) {
				msg = e.getMessage();
				throw e;
			} finally {
				PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId())
						.sourceId(sourceBills[0].getPkValue()).targetId(targetPk).op(synBackService.getOperateName())
						.payTargeBillType(targeBillType).setp(PayLogEnum.INVOKE)
						.msg(StringUtils.isNotEmpty(msg) ? msg : Boolean.TRUE.toString());
				writeLog(logBo);
			}
			log.info("出纳集成,执行afterSaveWriteBackResult操作后");
		} else {
			// Errors are copied to the caller's map only for non-synchronous write-back; a
			// synchronous validate-only call collects nothing.
			if (!isSynWriteBack && synBackService.getErrorCollection() != null) {
				// 非同步反写时，收集反写错误信息
				log.info("出纳集成，最终反写未入库");
				errorCodeCollection.putAll(synBackService.getErrorCollection());
			}
		}
		log.info("出纳集成,输出全部错误信息： {}", SerializationUtils.toJsonString(synBackService.getErrorCollection()));
	}

	/**
	 * Returns true only for PAYVALIDATE and CANCELPAYVALIDATE; any other value, including an
	 * unknown name, gives false.
	 */
	private boolean isOnlyValidate(String operateName) {
		CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operateName);
		if (CasWriteBackOperateEnum.CANCELPAYVALIDATE != operateEnum
				&& CasWriteBackOperateEnum.PAYVALIDATE != operateEnum) {
			return false;
		}
		return true;
	}

	/**
	 * Stores one record in er_caswriteback_log. The requestparam field holds at most the first 20
	 * characters of the JSON form of param, and requestparam_tag holds the full JSON; a
	 * 35-character JSON is cut to 20 in requestparam.
	 */
	void saveWriteBackLog(String operatetype, String targetBillType, Object param) {
		DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("er_caswriteback_log");
		DynamicObject object = new DynamicObject(dynamicObjectType);
		object.set("operatetype", operatetype);
		object.set("billtype", targetBillType);
		object.set("createtime", new Date());
		String requestParam = SerializationUtils.toJsonString(param);
		object.set("requestparam", requestParam.length() > 20 ? requestParam.substring(0, 20) : requestParam);
		object.set("requestparam_tag", SerializationUtils.toJsonString(param));
		SaveServiceHelper.save(new DynamicObject[] { object });
	}

	/**
	 * 付款生成日志
	 * 
	 * @param payLogBo
	 */
	public static void writeLog(PayLogBo payLogBo) {
		// Wraps the single entry so both overloads share one insertion path.
		writeLog(Collections.singletonList(payLogBo));
	}

	public static void writeLog(List<PayLogBo> payLogBos) {
		// The username is taken from the calling thread's RequestContext before the background
		// task is queued.
		payLogBos.stream().forEach(m -> m.username(RequestContext.get().getUserName()));

		// Insertion runs on an ER_LOG_TASK thread with the current RequestContext, so this method
		// may return before any row is written.
		ThreadService.execute(() -> {
			DynamicObjectType type = EntityMetadataCache.getDataEntityType("er_caswblog");
			List<DynamicObject> dyns = new ArrayList<>(payLogBos.size());
			for (PayLogBo payLogBo : payLogBos) {
				DynamicObject d = new DynamicObject(type);
				d.set("username", payLogBo.getUsername());
				d.set("opname", payLogBo.getOp());
				// The msg field keeps the first 20 characters, and msg_tag keeps the full
				// text.
				if (payLogBo.getMsg().length() > 20) {
					d.set("msg", payLogBo.getMsg().substring(0, 20));
				} else {
					d.set("msg", payLogBo.getMsg());
				}
				d.set("msg_tag", payLogBo.getMsg());
				d.set("opdate", payLogBo.getTime());
				d.set("traceid", payLogBo.getTraceId());
				d.set("targetid", payLogBo.getTargetId());
				d.set("sourceid", payLogBo.getSourceId());
				// Each PayLogBo needs a pay target bill type and a step set, since getCode is
				// called on both.
				d.set("targebilltype", payLogBo.getPayTargeBillType().getCode());
				d.set("setp", payLogBo.getSetp().getCode());
				dyns.add(d);
			}
			LogORM logORM = LogORM.create();
			// All rows built from the list are inserted in one call.
			logORM.insert(dyns);
		}, TaskType.ER_LOG_TASK, RequestContext.get());
	}

	/**
	 * 拼接异常栈信息并返回
	 * 
	 * @param ex
	 * @return
	 */
	protected String printStack(Exception ex) {
		// Builds the exception message followed by one line per stack frame. Class, method and
		// line number are joined without separators, so frame a.B, run, 12 becomes "a.Brun12";
		// every line ends with CRLF.
		StringBuilder sb = new StringBuilder();
		sb.append(ex.getMessage()).append("\r\n");
		StackTraceElement[] stackTraceElements = ex.getStackTrace();
		int size = stackTraceElements.length;
		for (int m = 0; m < size; m++) {
			StackTraceElement s = stackTraceElements[m];
			sb.append(s.getClassName()).append(s.getMethodName()).append(s.getLineNumber()).append("\r\n");
		}
		return sb.toString();
	}

	void afterOperate(Set<ReimburseWriteTravelOrder> writeBackReimburseList) {
		// An empty set returns at once, with no status updates or messages.
		if (writeBackReimburseList.size() == 0) {
			return;
		}
		for (ReimburseWriteTravelOrder travelOrder : writeBackReimburseList) {
			// Bill status "G" is passed on as "C", and any other status as "B".
			TripReimWriteBackOrderUtil.reimburseStatus(travelOrder.getEntityId(), travelOrder.getId(),
					("G".equals(travelOrder.getBillStatus()) ? "C" : "B"));
		}

		// Bills are grouped by entity type name because sendMessage takes that name as its entity
		// key.
		Map<String, List<DynamicObject>> bilMap = writeBackReimburseList.stream().map(m -> m.getBill())
				.collect(Collectors.groupingBy(m -> m.getDynamicObjectType().getName()));

		for (Map.Entry<String, List<DynamicObject>> entry : bilMap.entrySet()) {
			List<DynamicObject> list = entry.getValue();
			for (DynamicObject sourceBill : list) {
				DynamicProperty property = sourceBill.getDynamicObjectType().getProperty("billstatus");
				// Only bills whose type has a billstatus property equal, ignoring case, to
				// ErBillStatusEnum.G notify the "applier" with the "er_cas_pay" argument.
				if (property != null
						&& sourceBill.getString("billstatus").equalsIgnoreCase(ErBillStatusEnum.G.toString())) {
					ErMessageServiceHelper.sendMessage(new DynamicObject[] { sourceBill }, entry.getKey(), "applier",
							"er_cas_pay");
				}
			}
		}
	}

	/**
	 * Gathers source pks from every refund pay info, entry and source info, grouped by source
	 * entity. The HashSet removes duplicates, so two source infos with entity X and pk 1 give {X:
	 * [1]}.
	 */
	Map<String, Set<Long>> getIdMap(RefundRenoteOrCancelParam param) {
		Map<String, Set<Long>> sourceIds = new HashMap<>(16);
		param.getRefundPayInfos().stream().forEach(
				m -> m.getEntryInfos().forEach(n -> n.getSourceInfos().stream().forEach(x -> {
					Set<Long> set = sourceIds.get(x.getSourceEntity());
					if (set == null) {
						set = new HashSet<>(16);
						sourceIds.put(x.getSourceEntity(), set);
					}
					set.add(x.getSourcePk());
				})));
		return sourceIds;
	}

	public DtxResponse execute(Object head, Object sub) {
		// This class does not implement the eventual-consistency execute entry point, so every
		// call throws.
		throw new KDBizException("unsupported operation");
	}
}
