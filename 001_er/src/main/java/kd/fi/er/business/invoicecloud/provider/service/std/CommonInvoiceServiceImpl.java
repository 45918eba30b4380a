/*
 * Connects expense bills to the invoice cloud service: it queries invoice details, changes their
 * status, unbinds them from a bill, validates them, and saves or deletes vouchers. Most remote
 * calls take one of two paths, chosen by the "invoice.switch" setting. On "old", the method builds
 * a URL from a cached token and posts the JSON itself. If the reply carries errcode "1300" with
 * responseCode 403, it forces a token refresh and posts exactly once more. Any other switch value
 * hands the serialized request to an action object. Replies are JSON, and errcode "0000" is
 * treated as success throughout.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.asynclog.AsyncLogUtil;
import kd.fi.er.business.invoicecloud.asynclog.InvoiceCloudOperEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.concurrency.KdForkJoinWorkerThreadFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceTask;
import kd.fi.er.business.invoicecloud.kingdee.action.DelAction;
import kd.fi.er.business.invoicecloud.kingdee.action.DelVouchAction;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.kingdee.action.SaveVouchAction;
import kd.fi.er.business.invoicecloud.kingdee.action.TokenAction;
import kd.fi.er.business.invoicecloud.kingdee.action.UpdateInvoiceStatusAction;
import kd.fi.er.business.invoicecloud.kingdee.action.ValidateAction;
import kd.fi.er.business.invoicecloud.model.BatchQueryInvoiceRespBO;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.std.DeleteInvoiceStdReqParam;
import kd.fi.er.business.invoicecloud.provider.param.std.DeleteInvoiceStdRespParam;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdReqParam;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdResqParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceReqParam;
import kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.log.ObfuscationUtil;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

public class CommonInvoiceServiceImpl implements CommonInvoiceService {

	private static Log logger = LogFactory.getLog(CommonInvoiceServiceImpl.class);

	/**
	 * Shared by every pool that batchQueryInvoiceVosBySerialNos creates, so each per-call pool
	 * gets its worker threads from the same factory.
	 */
	public static final ForkJoinPool.ForkJoinWorkerThreadFactory kdForkJoinWorkerThreadFactory =
			new KdForkJoinWorkerThreadFactory();

	/**
	 * 调用发票云API时获取token。
	 */
	private String getToken(TokenAction tokenAction) {
		// In a dev configuration this returns a fixed string and never executes the token action.
		if (ErStdConfig.isDev()) {
			// 开发环境下跳过获取token的步骤
			return "whatever";
		}
		// The raw reply is parsed into a map. Only errcode "0000" yields a token, read from
		// "access_token".
		String rawResponse = tokenAction.execute();
		// 判断并获取token
		Map<String, Object> response = (Map<String, Object>) Er.jsonToObj(rawResponse, Map.class);
		if (response != null) {
			Object errcode = response.get("errcode");
			// Comparing through toString lets a numeric or string errcode both match "0000".
			if (errcode != null && errcode.toString().equals("0000")) {
				logger.info("【调用发票云】获取token成功");
				return response.get("access_token").toString();
			}
		}
		// A null parse result and a non-"0000" code both end here, with the same localized
		// message.
		throw new KDBizException(
				ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business", new Object[0]));
	}

	@Deprecated
	@SdkDeprecated
	public List<InvoiceVO> queryInvoiceVos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException {
		// Same query without a plugin, so the raw invoice-cloud JSON is not handed to any
		// extension.
		return queryInvoiceVos(queryBO, null);
	}

	public List<InvoiceVO> queryInvoiceVos(QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException {
		String serialNos = queryBO.getSerialNo();
		// Null or empty serial numbers return an immutable empty list without any remote call.
		if (serialNos == null || serialNos.isEmpty()) {
			logger.info("【发票云】查询发票详细, 传递进来的序列号为空");
			return Collections.emptyList();
		}
		// The cost company is optional; when it is present it must be numeric, or Long.valueOf
		// throws NumberFormatException before any request is sent.
		Long orgId = null;
		if (StringUtils.isNotBlank(queryBO.getCostCompany())) {
			orgId = Long.valueOf(queryBO.getCostCompany());
		}

		QueryBySerialNoAction queryAction = new QueryBySerialNoAction(serialNos);
		queryAction.setTaxNo(queryBO.getTaxNo());
		queryAction.setCompanyName(queryBO.getCompanyName());
		queryAction.setBxdKey(queryBO.getBxdKey());
		queryAction.setInvoiceOrgId(orgId);
		String apiReturnJson = queryAction.execute();
		// 把发票json字符串解析成java对象
		InvoiceDetailRetrunVO invoiceDetailReturnVO = InvoiceJsonParseUtils.parseInvoiceDetailReturnVO(apiReturnJson);
		String errCode = invoiceDetailReturnVO.getErrcode();
		// Only errcode "0000" returns data. Every other code, including a missing one, raises
		// InvoiceCloudException with a generic message.
		if (StringUtils.equals(errCode, "0000")) {
			logger.info("【发票云】调用发票云查询详细信息成功");
			List<InvoiceVO> data = invoiceDetailReturnVO.getData();
			// 如果传了二开扩展插件，则调用其缓存发票云返回的原发票数据json
			if (afterSelectInvoicePluginProxy != null) {
				logger.info("二开缓存发票云返回的发票json");
				String finalApiReturnJson = apiReturnJson;
				afterSelectInvoicePluginProxy.callReplace(
						pluginObject -> {
							pluginObject.cacheJsonFromInvoiceCloud(finalApiReturnJson);
							return null;
						});
				logger.info("end 二开缓存发票云返回的发票json");
			}
			return data;
		} else {
			throw new InvoiceCloudException(
					ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business",
							new Object[0]));
		}
	}

	@Override
	public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException {
		// Delegates with a null plugin proxy, which the task receives unchanged.
		return batchQueryInvoiceVosBySerialNos(queryBO, null);
	}

	@Override
	public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException {
		String serialNoStr = queryBO.getSerialNo();
		logger.info("【发票云】queryInvoiceDetailBySerialNo: " + serialNoStr);
		// Blank input returns a new mutable list, unlike queryInvoiceVos, which returns an
		// immutable empty one.
		if (StringUtils.isBlank(serialNoStr)) {
			return Lists.newArrayList();
		}
		// Only the whole string is trimmed, so " a,b " gives ["a","b"] but "a, b" keeps " b" with
		// its leading space.
		String[] serialNoArr = serialNoStr.trim().split(",");
		// Pool threads do not inherit the caller's request context. A copy carrying the same trace
		// id goes to the task so that its remote calls run under the caller's context.
		RequestContext copyRequestContext = RequestContext.copy(RequestContext.get());
		copyRequestContext.setTraceId(RequestContext.get().getTraceId());
		// The task gets the full index range [0, length) of the serial array. Each call builds its
		// own pool with parallelism of processors times four, so 8 cores give 32, and a null
		// exception handler.
		QueryInvoiceTask queryInvoiceTask =
				new QueryInvoiceTask(queryBO, serialNoArr, 0, serialNoArr.length, copyRequestContext, afterSelectInvoicePluginProxy);
		// 创建总任务池子
		ForkJoinPool forkJoinPool = new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 4,
				kdForkJoinWorkerThreadFactory,
				null, false);
		List<BatchQueryInvoiceRespBO> batchQueryInvoiceRespBOs;
		try {
			batchQueryInvoiceRespBOs = forkJoinPool.invoke(queryInvoiceTask);
		} finally {
			// The pool is shut down in finally, so its threads stop even when invoke throws.
			forkJoinPool.shutdown();
		}
		// 若有任务发生了异常表示任务执行失败，直接返回异常
		Optional<BatchQueryInvoiceRespBO> anyRespBOWithException =
				batchQueryInvoiceRespBOs.stream().filter(q -> q.getException() != null).findAny();
		// One failing sub-result fails the whole batch. findAny picks an arbitrary failing result
		// when several fail, so only one message surfaces.
		if (anyRespBOWithException.isPresent()) {
			throw new InvoiceCloudException(anyRespBOWithException.get().getException().getMessage());
		}
		// 将发票信息取出来 合并一下过去
		List<InvoiceVO> invoiceVOs =
				batchQueryInvoiceRespBOs.stream().flatMap(q -> q.getInvoiceVOs().stream()).collect(Collectors.toList());
		logger.info("【发票云】合并后查询到的发票信息为: " + ObfuscationUtil.obfuscate(JSONArray.toJSONString(invoiceVOs)));
		return invoiceVOs;
	}

	@Override
	public UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam request) throws Exception {
		// step1 封装请求参数
		UpdateInvoiceStatusStdReqParam stdReqParam = new UpdateInvoiceStatusStdReqParam();
		stdReqParam.setBillNumber(request.getBillNumber());
		stdReqParam.setBxd_key(request.getBillId());
		// The status enum is sent as the string form of its value.
		stdReqParam.setInvoiceStatus(String.valueOf(request.getInvoiceStatus().getValue()));
		stdReqParam.setTicketParam(request.getTicketParam());
		stdReqParam.setInvoiceData(request.getInvoiceData());
		stdReqParam.setCoverNumber(request.getCoverNumber());
		stdReqParam.setCoverFileType(request.getCoverFileType());
		stdReqParam.setCoverBase64(request.getCoverBase64());
		stdReqParam.setCreatorId(request.getCreatorId());
		stdReqParam.setCreatorName(request.getCreatorName());
		stdReqParam.setCreatorEmail(request.getCreatorEmail());
		stdReqParam.setCreatorPhone(request.getCreatorPhone());
		stdReqParam.setReimbursingId(request.getReimbursingId());
		stdReqParam.setResource("4");
		stdReqParam.setAttachmentFids(request.getAttachmentFids());

		// reqTime, the operation kind and the serialized request are fixed before the call, so the
		// success and failure logs both record the same request and start time.
		Date reqTime = new Date();
		InvoiceCloudOperEnum invoiceCloudOperEnum = InvoiceCloudOperEnum.update;
		String stdReqParamStr = JSON.toJSONString(stdReqParam);
		BillOperationInfo billOperationInfo = request.getBillOperationInfo();
		UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
		// A null operation info counts as synchronous, so failures are rethrown.
		boolean isAsync = billOperationInfo != null && billOperationInfo.isAsync();
		// Set only when a token lookup returns empty. The catch block then logs a token failure
		// message instead of the exception text.
		boolean isTokenFail = false;
		try {
			// 2发起修改请求
			String invoiceSwitch = ErStdConfig.get("invoice.switch");
			String respStr;
			UpdateInvoiceStatusStdResqParam stdResp;
			// The old path retries at most once. The first lookup uses the cached token (false)
			// and the retry forces a refresh (true).
			if (StringUtils.equals("old", invoiceSwitch)) {
				String token = APIHelper.getCacheToken(request.getOrgId(), false);
				// An empty token aborts before any HTTP call.
				if (StringUtils.isEmpty(token)) {
					isTokenFail = true;
					throw new KDBizException(
							ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business",
									new Object[0]));
				}
				String url = AllInvoiceUrl.updateInvoiceStatus(token);
				respStr = HttpServiceHelper.doPost_noVerify(
						ResManager.loadKDString("修改发票状态", "CommonInvoiceServiceImpl_2", "fi-er-business", new Object[0]), url, null,
						stdReqParamStr);
				stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
				// Only errcode "1300" together with responseCode 403 triggers the refresh. Any
				// other failure is returned without a retry.
				if (stdResp.getErrcode().equals("1300") && stdResp.getResponseCode() == 403) {
					token = APIHelper.getCacheToken(request.getOrgId(), true);
					if (StringUtils.isEmpty(token)) {
						isTokenFail = true;
						throw new KDBizException(
								ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business",
										new Object[0]));
					}
					url = AllInvoiceUrl.updateInvoiceStatus(token);
					respStr = HttpServiceHelper.doPost_noVerify(
							ResManager.loadKDString("修改发票状态", "CommonInvoiceServiceImpl_2", "fi-er-business", new Object[0]), url, null,
							stdReqParamStr);
					stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
				}
			} else {
				// The action path gets the org id and the serialized request; this method does no
				// token handling on that path.
				UpdateInvoiceStatusAction updateAction = new UpdateInvoiceStatusAction(request.getOrgId(),
						stdReqParamStr);
				respStr = updateAction.execute();
				stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
			}
			// The returned result carries only the errcode; the rest of the reply appears only in
			// the async log.
			String errcode = stdResp.getErrcode();
			result.setErrcode(errcode);
			// 3补充日志信息
			boolean success = result.isSuccess();
			// success is read before the errcode is overwritten, so the log written next still
			// records the real outcome while async callers see "0000".
			if (isAsync && !success) {
				// 如果是异步操作，则即使调用失败也不抛异常
				result.setErrcode("0000");
			}
			// The raw response string is logged on the normal path, whether or not the call
			// succeeded.
			AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, respStr,
					success);
			return result;
		} catch (Exception e) {
			String errMsg = null;
			// For a token failure the message is formatted with an empty argument, so no exception
			// detail is logged.
			if (isTokenFail) {
				errMsg = String.format(ResManager.loadKDString("获取token失败：%1$s。", "CommonInvoiceServiceImpl_12", "fi-er-business", new Object[0]), "");
			} else {
				errMsg = ThrowableHelper.toString(e);
			}
			AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, errMsg, false);
			// Async callers never see an exception; they get "0000" even on error. Synchronous
			// callers get the original exception rethrown.
			if (isAsync) {
				result.setErrcode("0000");
				return result;
			} else {
				throw e;
			}
		}
	}

	@Override
	public DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqParam request) throws InvoiceCloudException {
		// step1 封装请求参数
		DeleteInvoiceStdReqParam stdReqParam = new DeleteInvoiceStdReqParam();
		// The bill id is sent in the billNumber field, and it is the only field in this request.
		stdReqParam.setBillNumber(request.getBillId());

		Date reqTime = new Date();
		InvoiceCloudOperEnum invoiceCloudOperEnum = InvoiceCloudOperEnum.delete;
		String stdReqParamStr = JSON.toJSONString(stdReqParam);
		BillOperationInfo billOperationInfo = request.getBillOperationInfo();
		DeleteInvoiceRespParam result = new DeleteInvoiceRespParam();
		boolean isAsync = billOperationInfo != null && billOperationInfo.isAsync();
		boolean isTokenFail = false;
		try {
			// 2发起删除请求
			String invoiceSwitch = ErStdConfig.get("invoice.switch");
			String respStr;
			DeleteInvoiceStdRespParam stdResp;
			// Same single-retry token flow as updateInvoiceStatus, using the delete URL.
			if (StringUtils.equals("old", invoiceSwitch)) {
				String token = APIHelper.getCacheToken(request.getOrgId(), false);
				if (StringUtils.isEmpty(token)) {
					isTokenFail = true;
					throw new KDBizException(
							ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business",
									new Object[0]));
				}
				String url = AllInvoiceUrl.delAction(token);
				respStr = HttpServiceHelper.doPost_noVerify(
						ResManager.loadKDString("删除单据绑定的发票。", "CommonInvoiceServiceImpl_3", "fi-er-business", new Object[0]),
						url, null, stdReqParamStr);
				stdResp = JSON.parseObject(respStr, DeleteInvoiceStdRespParam.class);
				String errCode = stdResp.getErrcode();
				int responseCode = stdResp.getResponseCode();
				// Retries only on errcode "1300" with responseCode 403, after logging that the
				// token is being refreshed.
				if (StringUtils.equals(errCode, "1300") && responseCode == 403) {
					logger.info("【发票云】token 失效或过期，尝试重新获取token");
					token = APIHelper.getCacheToken(request.getOrgId(), true);
					if (StringUtils.isEmpty(token)) {
						isTokenFail = true;
						throw new KDBizException(
								ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business",
										new Object[0]));
					}
					url = AllInvoiceUrl.delAction(token);
					respStr = HttpServiceHelper.doPost_noVerify(
							ResManager.loadKDString("删除单据绑定的发票。", "CommonInvoiceServiceImpl_3", "fi-er-business", new Object[0]),
							url, null, stdReqParamStr);
					stdResp = JSON.parseObject(respStr, DeleteInvoiceStdRespParam.class);
				}
			} else {
				DelAction delAction = new DelAction(request.getOrgId(), stdReqParamStr);
				respStr = delAction.execute();
				stdResp = JSON.parseObject(respStr, DeleteInvoiceStdRespParam.class);
			}
			// Only the errcode is copied into the result.
			String errCode = stdResp.getErrcode();
			result.setErrcode(errCode);
			// 3补充日志信息
			boolean success = result.isSuccess();
			// Unlike updateInvoiceStatus, the log is written before the async override, but both
			// use the success value captured from the real errcode.
			AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, respStr,
					success);
			if (isAsync && !success) {
				// 如果是异步操作，则即使调用失败也不抛异常
				result.setErrcode("0000");
			}

			return result;
		} catch (Exception e) {
			String errMsg = null;
			// Same error handling as updateInvoiceStatus: the token failure message or the
			// exception text is logged, then the async path returns "0000" and the sync path
			// rethrows.
			if (isTokenFail) {
				errMsg = String.format(ResManager.loadKDString("获取token失败：%1$s。", "CommonInvoiceServiceImpl_12", "fi-er-business", new Object[0]), "");
			} else {
				errMsg = ThrowableHelper.toString(e);
			}
			AsyncLogUtil.writeAsyncLog(billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, errMsg, false);
			// 如果是异步操作，则即使调用失败也不抛异常
			if (isAsync) {
				result.setErrcode("0000");
				return result;
			} else {
				throw e;
			}
		}
	}

	@Override
	public ValidateInvocieRespParam validateInvocieBySerialNo(ValidateInvocieReqParam request)
			throws InvoiceCloudException {
		ValidateInvocieRespParam result = new ValidateInvocieRespParam();
		// In a dev configuration, validation passes with a fixed serial number and no config
		// lookup or remote call happens.
		if (ErStdConfig.isDev()) {
			// 开发环境通过查验
			result.setPass(true);
			InvoiceVO invoiceVO = new InvoiceVO();
			invoiceVO.setSerialNo("abc");
			result.setInvoiceVO(invoiceVO);
			return result;
		}

		ValidateInvoiceReqParam validateInvoiceReqParam = new ValidateInvoiceReqParam();
		// The config is looked up by invoice company id when one is given, otherwise by tax
		// registration number. The buyer name, tax number, client id and ticket parameters all
		// come from that config.
		InvoiceCloudCfgBO config = request.getInvoiceCompanyId() != null ? KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId())
				: KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
		validateInvoiceReqParam.setClientId(config.getClientId());
		validateInvoiceReqParam.setCheckBuyerName(config.getFirmname());
		validateInvoiceReqParam.setCheckBuyerTaxNo(config.getTaxRegnum());
		validateInvoiceReqParam.setExpenseId(request.getBillId());
		validateInvoiceReqParam.setSerialNo(request.getSerialNo());
		validateInvoiceReqParam.setTicketParam(config.genTicketParam());

		String invoiceSwitch = ErStdConfig.get("invoice.switch");
		ValidateInvoiceRespParam validateResult;
		// The old path follows the same single forced-refresh retry as the other methods, keyed on
		// the config's invoice org id.
		if (StringUtils.equals("old", invoiceSwitch)) {
			String token = APIHelper.getCacheToken(config.getInvoiceOrgId(), false);
			String url = AllInvoiceUrl.validate(token);
			String respStr = HttpServiceHelper.doPost_noVerify(
					ResManager.loadKDString("查验发票", "CommonInvoiceServiceImpl_4", "fi-er-business", new Object[0]), url, null,
					JSON.toJSONString(validateInvoiceReqParam));
			validateResult = JSON.parseObject(respStr, ValidateInvoiceRespParam.class);
			String errCode = validateResult.getErrcode();
			int responseCode = validateResult.getResponseCode();
			// The retry condition is the same pair as elsewhere: errcode "1300" and responseCode
			// 403.
			if (StringUtils.equals(errCode, "1300") && responseCode == 403) {
				logger.info("【发票云】token失效或过期，尝试重新获取token。");
				token = APIHelper.getCacheToken(config.getInvoiceOrgId(), true);
				url = AllInvoiceUrl.validate(token);
				respStr = HttpServiceHelper.doPost_noVerify(
						ResManager.loadKDString("查验发票", "CommonInvoiceServiceImpl_4", "fi-er-business", new Object[0]), url, null,
						JSON.toJSONString(validateInvoiceReqParam));
				validateResult = JSON.parseObject(respStr, ValidateInvoiceRespParam.class);
			}
		} else {
			ValidateAction validateAction =
					new ValidateAction(config.getInvoiceOrgId(), JSON.toJSONString(validateInvoiceReqParam));
			String respStr = validateAction.execute();
			validateResult = JSON.parseObject(respStr, ValidateInvoiceRespParam.class);
		}

		String errCode = validateResult.getErrcode();
		// Pass means errcode "0000". The description is copied as the message whether or not
		// validation passed.
		result.setPass(StringUtils.equals(errCode, "0000"));
		result.setMsg(validateResult.getDescription());
		// Only on a pass is a new InvoiceVO built, and only the serial number from the validation
		// data is copied into it.
		if (result.isPass()) {
			InvoiceVO invoiceVO = new InvoiceVO();
			invoiceVO.setSerialNo(validateResult.getData().getSerialNo());
			result.setInvoiceVO(invoiceVO);
		}
		return result;
	}

	@Override
	public SaveVoucherResp saveVoucher(SaveVoucherRequestParam request) {
		List<String> expenseIdArray = request.getExpenseIdArray();
		// The unprefixed ids are copied before the loop below rewrites the caller's list, because
		// deleteVoucher adds its own prefix. Passing the rewritten ids would double the prefix,
		// for example entity "X" and id "100" would become "X_X_100" instead of "X_100".
		List<String> rawExpenseIds = expenseIdArray == null ? null : new ArrayList<>(expenseIdArray);
		// Each id is rewritten in place as entityName + "_" + id, so the caller's list changes and
		// the save request is serialized with the prefixed ids.
		if (expenseIdArray != null && !expenseIdArray.isEmpty()) {
			for (int i = 0; i < expenseIdArray.size(); i++) {
				// 提交传递过来的单据号加上单据标识
				expenseIdArray.set(i, request.getEntityName() + "_" + expenseIdArray.get(i));
			}
		}
		String requestStr = JSON.toJSONString(request);
		logger.info("通知发票云保存凭证, 请求参数： {}", requestStr);
		Long invoiceOrgId = request.getInvoiceOrgId();
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
		// An org without invoice cloud config returns null before any delete or save call.
		if (config == null) {
			logger.debug("{}该费用承担公司未启用发票云", invoiceOrgId);
			return null;
		}
		logger.info("【发票云】aws: 保存凭证前先删除凭证。");
		// 构建通知发票云删除凭证的请求
		DeleteVoucherRequestParam delRequest = new DeleteVoucherRequestParam();
		// The matching delete is sent first with the same voucher id, org and entity, and with the
		// unprefixed ids.
		delRequest.setVouchId(request.getVoucherInfo().getVouchId());
		delRequest.setExpenseIdArray(new ArrayList<>(rawExpenseIds));
		delRequest.setInvoiceOrgId(request.getInvoiceOrgId());
		delRequest.setEntityName(request.getEntityName());
		DeleteVoucherResp deleteResp = deleteVoucher(delRequest);
		// 删除失败，直接返回。
		if (!"0000".equals(deleteResp.getErrcode())) {
			// A delete errcode other than "0000" stops the save. The delete's errcode and
			// description are returned as the save result.
			return new SaveVoucherResp(deleteResp.getErrcode(), deleteResp.getDescription());
		}

		String invoiceSwitch = ErStdConfig.get("invoice.switch");
		String response;
		// The save uses the same single forced-refresh retry. The token check reads the reply as a
		// generic JSONObject instead of a typed response.
		if (StringUtils.equals("old", invoiceSwitch)) {
			// 从缓存中获取token，保存凭证到发票云。
			String token = APIHelper.getCacheToken(invoiceOrgId, false);
			String url = AllInvoiceUrl.getSaveVoucherUrl(token);
			response = HttpServiceHelper.doPost_noVerify(
					ResManager.loadKDString("凭证保存时通知发票云", "CommonInvoiceServiceImpl_5", "fi-er-business", new Object[0]), url,
					null, requestStr);
			// 判断是否token失效
			JSONObject responseJsonObject = JSON.parseObject(response);
			Integer responseCode = responseJsonObject.getInteger("responseCode");
			String errCode = responseJsonObject.getString("errcode");
			// errCode.equals is called on the value read from the reply, so the condition depends
			// on "errcode" being present.
			if (errCode.equals("1300") && responseCode == 403) {
				logger.info("【发票云】重新获取token保存凭证。");
				// 重新获取token再次调用
				token = APIHelper.getCacheToken(invoiceOrgId, true);
				url = AllInvoiceUrl.getSaveVoucherUrl(token);
				response = HttpServiceHelper.doPost_noVerify(
						ResManager.loadKDString("凭证保存时通知发票云", "CommonInvoiceServiceImpl_5", "fi-er-business", new Object[0]), url,
						null, requestStr);
			}
			logger.info("【发票云】保存凭证response：" + response);
		} else {
			SaveVouchAction saveVouchAction = new SaveVouchAction(invoiceOrgId, requestStr);
			response = saveVouchAction.execute();
		}

		// The final response, from the retry when one happened, is parsed into the returned
		// SaveVoucherResp.
		return JSON.parseObject(response, SaveVoucherResp.class);
	}

	@Override
	public DeleteVoucherResp deleteVoucher(DeleteVoucherRequestParam request) {
		List<String> expenseIdArray = request.getExpenseIdArray();
		// The request's list is prefixed in place, so a request passed here twice would carry ids
		// prefixed twice.
		if (expenseIdArray != null && !expenseIdArray.isEmpty()) {
			for (int i = 0; i < expenseIdArray.size(); i++) {
				// 提交传递过来的单据号加上单据标识
				expenseIdArray.set(i, request.getEntityName() + "_" + expenseIdArray.get(i));
			}
		}
		// The request is serialized after prefixing, so the service receives the prefixed ids.
		String requestStr = JSON.toJSONString(request);
		logger.info("【发票云】通知发票云删除凭证, 请求参数： {}", requestStr);
		Long invoiceOrgId = request.getInvoiceOrgId();
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
		// An org without config returns null rather than a response object, so callers must handle
		// a null result.
		if (config == null) {
			logger.debug("{}-该费用承担公司未启用发票云", invoiceOrgId);
			return null;
		}

		String invoiceSwitch = ErStdConfig.get("invoice.switch");
		String response;
		// The old path retries once with a forced token refresh, the same as saveVoucher but
		// against the delete-voucher URL.
		if (StringUtils.equals("old", invoiceSwitch)) {
			String token = APIHelper.getCacheToken(invoiceOrgId, false);
			String url = AllInvoiceUrl.getDeleteVoucherUrl(token);
			response = HttpServiceHelper.doPost_noVerify(
					ResManager.loadKDString("凭证删除时通知发票云", "CommonInvoiceServiceImpl_6", "fi-er-business", new Object[0]), url,
					null, requestStr);

			// 判断是否token失效
			JSONObject responseJsonObject = JSON.parseObject(response);
			Integer responseCode = responseJsonObject.getInteger("responseCode");
			String errCode = responseJsonObject.getString("errcode");
			// The retry is triggered only when errcode is "1300" and responseCode is 403.
			if (errCode.equals("1300") && responseCode == 403) {
				logger.info("【发票云】重新获取token通知发票云删除凭证。");
				// 重新获取token再次调用
				token = APIHelper.getCacheToken(invoiceOrgId, true);
				url = AllInvoiceUrl.getDeleteVoucherUrl(token);
				response = HttpServiceHelper.doPost_noVerify(
						ResManager.loadKDString("凭证删除时通知发票云", "CommonInvoiceServiceImpl_6", "fi-er-business", new Object[0]), url,
						null, requestStr);
			}
			logger.info("【发票云】删除凭证response：" + response);
		} else {
			DelVouchAction delVouchAction = new DelVouchAction(invoiceOrgId, requestStr);
			response = delVouchAction.execute();
		}
		// Whichever reply is last (the original, or the retry) is parsed into DeleteVoucherResp.
		return JSON.parseObject(response, DeleteVoucherResp.class);
	}
}
