/*
 * Recognizes invoices in uploaded attachments for the AI reimbursement chat. It resolves each
 * attachment id to a filename and resource path, then sends the set to
 * ErAIUtils.fetchInvoiceDataByFile together with the current user's default cost company. It
 * returns one JSON string holding the per-file failure messages and the recognized invoices. When
 * at least one invoice is recognized it marks the session in the "er" AppCache, and the bill
 * generation action clears that mark after a successful save.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件发票识别Action
 */
public class CosmicFileRecognitionAction implements IGPTAction {

	private static final Log logger = LogFactory.getLog(CosmicFileRecognitionAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		logger.info("invokeAction入参 action:{},params:{}", action, JSON.toJSONString(params));
		Map<String, String> returnParams = new HashMap<>(4);
		String entityId = params.get("entityId");
		// 获取当前用户的成本公司
		Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
		// The cost company comes from the user's default new-bill data and is passed to
		// recognition as the company context.
		Long costCompanyId = (Long) userMap.get("costcompany");

		// 获取附件
		String files = params.get("files");
		// With no files the result map is empty and has no "result" key at all.
		if (StringUtils.isEmpty(files)) {
			return returnParams;
		}
		// 根据附件信息识别
		Set<Tuple<String, String>> urls = new HashSet<>();
		JSONArray jsonArray = JSON.parseArray(files);
		for (Object obj : jsonArray) {
			JSONObject fileObj = (JSONObject) obj;
			// Each file entry must carry the attachment primary key under "id".
			AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(fileObj.getLong("id"));
			urls.add(new Tuple<>(attachmentDto.getFilename(), attachmentDto.getResourcePath()));
		}
		Map<Tuple<String, String>, ValidateInvocieRespParam> invoiceMap = ErAIUtils.fetchInvoiceDataByFile(urls,
				entityId, costCompanyId);
		List invoiceRecognitionErrorMsg = new ArrayList<>(jsonArray.size());
		List<InvoiceVO> invoiceVOS = new ArrayList<>(invoiceMap.size());
		invoiceMap.forEach(((key, response) -> {
			// A file counts as failed when it has no response, did not pass, has no invoice, or
			// its invoice has a blank serial number; the message names the file by its filename,
			// and the reason is empty when the response is null.
			if (response == null || !response.isPass() || response.getInvoiceVO() == null
					|| StringUtils.isBlank(response.getInvoiceVO().getSerialNo())) {
				String errorMsg = String.format(
						ResManager.loadKDString("%1$s识别失败，原因是：%2$s。", "", "fi-er-business"), key.item1,
						(response == null ? "" : response.getMsg()));
				invoiceRecognitionErrorMsg.add(errorMsg);
			} else {
				invoiceVOS.add(response.getInvoiceVO());
			}
		}));
		Object invoice = null;
		if (invoiceVOS.size() > 0) {
			SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
			selectedInvoiceInfoBO.setInvoiceVOs(invoiceVOS);
			invoice = selectedInvoiceInfoBO;
			String sessionId = params.get("sessionId");
			// The flag value "1" is stored per session with a timeout of 60*60, for the generation
			// action to remove later.
			AppCache.get("er").put("er_reimburse_ai_invoices" + sessionId, "1", 60 * 60);
			logger.info("识别发票结果如下： {}", JSON.toJSONString(selectedInvoiceInfoBO));
		} else {
			// When nothing is recognized, invoiceJson holds the JSON text "{}" rather than an
			// object.
			invoice = JSON.toJSONString(new JSONObject());
		}
		JSONObject jsonObject = new JSONObject(4);
		jsonObject.put("errorMsgs", invoiceRecognitionErrorMsg);
		jsonObject.put("invoiceJson", invoice);
		// The whole outcome is returned as a single JSON string under "result".
		returnParams.put("result", JSONObject.toJSONString(jsonObject));
		return returnParams;
	}
}
