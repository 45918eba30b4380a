/*
 * Turns the latest AI-collected bill input into a saved daily reimbursement bill by driving a
 * headless mobile form view. The last element of the aiBillInput array supplies billInfo and
 * optional invoice JSON. buildQuickReimburseParam turns these into the form's custom parameters
 * before the view is created. The view is then loaded, its fields are filled and it is saved. An
 * AI log row and any attachments are stored against the new bill's primary key. Success is decided
 * by error messages scanned from the view's action results by getInvokeAction. On success the
 * session's invoice flag is removed from the "er" AppCache, where the file recognition action
 * stores it.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.EntrySplitUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.QuickConfigBo;
import kd.fi.er.formplugin.util.SpecialReimbursebillUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常AI报销单生成Action
 *
 */
public class CosmicDailyReimburseBillGenerateAction extends AbsCosmicDailyReimburseAction {

	private static final Log logger = LogFactory.getLog(CosmicDailyReimburseBillGenerateAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		String billInput = params.get("aiBillInput");
		String sessionId = params.get("sessionId");
		String files = params.get("attachmentFiles");
		JSONArray billInputList = JSONArray.parseArray(billInput);
		// Each element of aiBillInput is itself a JSON string, and only the last one is used, so
		// earlier turns are ignored.
		JSONObject billParam = JSON.parseObject((String) billInputList.get(billInputList.size() - 1));
		JSONObject billInfo = billParam.getJSONObject("billInfo");
		JSONObject invoiceJson = JSONObject.parseObject(billParam.getString("invoiceJson"));
		// With no invoiceJson an empty string goes on to buildQuickReimburseParam instead of null.
		String selectInvoiceStr = invoiceJson == null ? "" : invoiceJson.toJSONString();
		String entityId = params.get("entityId");
		String bizItemNumber = billInfo.getString("bizitem.number");
		// Invoice mode is on only when existInvoice is exactly the string "1"; any other value,
		// including absent, is treated as no invoice.
		boolean existInvoice = "1".equals(billInfo.getString("existInvoice"));
		Map<String, Object> customParam = new HashMap<>(16);
		customParam.put("billInfo", billInfo);
		// The custom parameters must be complete before createView, because the view receives them
		// at creation.
		buildQuickReimburseParam(existInvoice,customParam,RequestContext.get().getCurrUserId(),entityId, bizItemNumber,selectInvoiceStr);
		// The mobile variant of the bill form is opened by appending "_mob" to the entity id.
		IFormView view = ErAIUtils.createView(entityId + "_mob", customParam);
		// Data is loaded and afterBindData is fired by hand, because no client drives this view;
		// plugins get to set defaults before the AI values are written.
		view.getService(IFormController.class).loadData();
		FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
		pluginProxy.fireAfterBindData(new EventObject(view));
		IDataModel model = view.getModel();
		setBillFieldValue(existInvoice, model, billInfo);
		if (existInvoice) {
			// Month splitting of expense rows runs only for invoice-based bills, after the field
			// values are set.
			EntrySplitUtil.splitReimburseMonth(view);
		}
		// For special bills of type "B" with at least one expense row, the description is derived
		// from the first row's expense item name; rows without an item or name are left alone.
		if ("B".equals(model.getValue("specialbill")) && model.getEntryRowCount("expenseentryentity") > 0) {
			DynamicObject expenseitem = ((DynamicObject) model.getValue("expenseitem", 0));
			if (expenseitem != null && expenseitem.getString("name") != null) {
				SpecialReimbursebillUtils.setDescriptionAfterChangeRow(expenseitem.getString("name"), model);
			}
		}
		// The save result is used only to gate the license writeback below; the success reported
		// to the caller comes from the view's action results.
		OperationResult save = view.invokeOperation("save");

		// The AI log is saved whether or not the bill save succeeded, and it records the bill's
		// pk, bill number and entity name with the session id.
		DynamicObject aiLog = ErAIUtils.generateAILog(ErCommonUtils.getPk(model.getDataEntity()), model.getDataEntity().getString("billno"), sessionId,
				model.getDataEntity().getDataEntityType().getName(), new HashMap<>(), billInfo);
		SaveServiceHelper.save(new DynamicObject[] {aiLog});

		// Attachments go to the "attachmentpanel" of the bill's pk only when a non-empty file list
		// was passed.
		if (StringUtils.isNotEmpty(files)) {
			JSONArray fileArray = JSONObject.parseArray(files);
			List<Map<String, Object>> newAttachmentDatas = ErAIUtils.buildAttachmentData(entityId,
					ErCommonUtils.getPk(model.getDataEntity()), fileArray, new HashMap<>(1));
			AttachmentServiceHelper.upload(entityId,
					ErCommonUtils.getPk(model.getDataEntity()),
					"attachmentpanel", newAttachmentDatas);
		}
		List<String> results = getInvokeAction(view.getActionResult());
		Map<String, String> returnMap = new HashMap<>(4);
		// An empty error list means success, so the bill id and a fresh bill summary are returned
		// and the session's cached invoice flag is cleared.
		if (results.isEmpty()) {
			returnMap.put("errorMsg", "");
			returnMap.put("success", "true");
			returnMap.put("billId", String.valueOf(model.getDataEntity().getPkValue()));
			AppCache.get("er").remove("er_reimburse_ai_invoices" + sessionId);
			JSONObject bill = ErAIUtils.buildReimburseBillInfo(entityId, (Long) model.getDataEntity().getPkValue());
			returnMap.put("billInfo", bill.toJSONString());
		} else {
			returnMap.put("errorMsg", JSON.toJSONString(results));
			returnMap.put("success", "false");
			returnMap.put("billId", "");
		}
		// The writeback depends only on the save operation's own success, independently of the
		// error scan above.
		if (save.isSuccess()) {
			ErAIUtils.writebackLicGroupAssign();
		}
		// The view is closed last, after every read of its model.
		view.close();

		return returnMap;
	}


	/**
	 * Fills the custom parameters for the bill view. In invoice mode it looks up a
	 * quick-reimbursement config by form group number equal to the entity id and by business item
	 * number, within the user's default company. It uses the first match and only logs an error
	 * when none exists. It also re-serializes the selected invoices. The business item number and
	 * the default head fields are always copied from the user's new-bill data.
	 */
	private void buildQuickReimburseParam(boolean existInvoice, Map<String, Object> customParam, Long userId,
			String entityId, String bizItemNumber, String invoiceJson) {

		QFilter qFilter = new QFilter("group.number", "=", entityId);
		qFilter.and("bizitem.number", "=", bizItemNumber);
		Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
		if (existInvoice) {
			List<QuickConfigBo> list = QuickReimUtil.getQuickConfigs((Long) billMap.get("company"), false,
					null, qFilter);
			if (list.isEmpty()) {
				logger.error("通过单据： {}、业务事项：{}查询一键报销未找到配置", entityId, bizItemNumber);
			} else {
				// Several matching configs are possible, and only the first is used.
				QuickConfigBo quickConfigBo = list.get(0);
				customParam.put("PACKAGE_SIGN", quickConfigBo.getOperation().getPluginPath());
				customParam.put("PACKAGE_CLIENT_SIGN", quickConfigBo.getOperation().getClientType());
				customParam.put("package_clickKey", quickConfigBo.getOperation().getClickSign());
			}
			// Parsing into SelectedInvoiceInfoBO and writing it back normalizes the invoice JSON
			// to that class's fields.
			SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSONObject.parseObject(invoiceJson,
					SelectedInvoiceInfoBO.class);
			customParam.put("selectedInvoiceInfoBo", JSON.toJSONString(selectedInvoiceInfoBO));
		}
		customParam.put("bizitem", bizItemNumber);
		List<String> headFields = Arrays.asList(new String[] { "applier", "costdept", "org", "company", "costcompany",
				"currency" });
		for (String field : headFields) {
			customParam.put(field, billMap.get(field));
		}

	}

	
	/**
	 * Collects user-visible errors from the view's action results. Each item is a map whose "a"
	 * key names the client action and whose "p" key is a parameter list, and only the first
	 * parameter map is read. showErrMsg gives "errorTitle,errorInfo", while ShowNotificationMsg
	 * gives "type,content" unless the type is 0. Action names match case-insensitively. A null
	 * list yields an empty result, which the caller reads as success.
	 */
	private static List<String> getInvokeAction(List actionResults) {
		List<String> result = new ArrayList<>(4);
        if (actionResults != null) {
            List errorList = new ArrayList<>();
            Iterator iterator = actionResults.iterator();

            while (iterator.hasNext()) {
                Object object = iterator.next();
                Map<String, Object> itemMap = (Map<String, Object>) object;
                List<Map<String, Object>> para = (List<Map<String, Object>>) itemMap.get("p");

                if (((String) itemMap.get("a")).equalsIgnoreCase("showErrMsg")) {
                    result.add(String.format("%s,%s", para.get(0).get("errorTitle"), para.get(0).get("errorInfo")));
                } else if (((String) itemMap.get("a")).equalsIgnoreCase("ShowNotificationMsg")) {
                    // A notification of type 0 is not added to the list, so it never fails the
                    // call.
                    if (0 != (Integer) para.get(0).get("type")) {
                        result.add(String.format("%s,%s", para.get(0).get("type"), para.get(0).get("content")));
                    }
                }
            }
        }

		return result;
	}

}
