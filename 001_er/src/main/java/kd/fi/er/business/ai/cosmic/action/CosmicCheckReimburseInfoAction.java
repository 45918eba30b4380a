/*
 * Validates the model's parsed reimbursement output and packages it for the next step. The cleaned
 * promptoutput JSON is checked for an errorMsg, and its expense entries are resolved through
 * getExpenseItem. checkSuccess is then set to 0 on error, 2 when there are no invoices and some
 * names still need a choice, and 1 otherwise. In the last case, quotaRemark values from the
 * simplified invoice JSON are copied onto the matching invoices of the full invoice JSON by
 * serialNo. The result carries the expenseResult text and an aiBillInput holding the invoice JSON
 * and the bill info.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查报销信息
 * 费用明细
 * 发票明细
 */
public class CosmicCheckReimburseInfoAction extends AbsCosmicDailyReimburseAction {
    
    /**
     * actionName 不需要
     * params 的key值：promptoutput、sessionId、invoiceJson、invoiceJsonSim、type
     * 返回值是map类型
     * key: checkSuccess,errorMsg,expenseResult,aiBillInput
     */
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>(4);
        String inputPromptoutput = params.get("promptoutput");
        String sessionId = params.get("sessionId");
        inputPromptoutput = ErAIUtils.cleanPromptOutput(inputPromptoutput);
        JSONObject billParam = JSONObject.parseObject(inputPromptoutput);
        // 入参的发票信息
        String inputInvoiceJson = params.get("invoiceJson");

        boolean containErrorMsg = false;
        if(billParam.containsKey("errorMsg")) {
            containErrorMsg = true;
            returnParams.put("errorMsg", billParam.getString("errorMsg"));
        }

        // Type 2 returns at once with checkSuccess 0, without resolving expense items, with
        // expenseResult holding only its prefix and aiBillInput mapped to null.
        if("2".equals(params.get("type"))){
            returnParams.put("checkSuccess", "0");
            returnParams.put("errorMsg", returnParams.getOrDefault("errorMsg", ""));
            returnParams.put("expenseResult", "expenseResult:");
            returnParams.put("aiBillInput", null);
            return returnParams;
        }

        JSONArray jsonArray = billParam.getJSONArray("expenseentryentity");
        JSONObject expenseResult = getExpenseItem(jsonArray);
        // The model's error is stored inside expenseResult as well; with every name resolved and
        // no error, the text becomes the prefix followed by an object holding only an empty
        // errorMsg.
        expenseResult.put("errorMsg", returnParams.getOrDefault("errorMsg", ""));

        returnParams.put("expenseResult",  "expenseResult:" + expenseResult.toJSONString());

        if(containErrorMsg) {
            returnParams.put("checkSuccess", "0");
        } else if("0".equals(billParam.getString("existInvoice")) && expenseResult.getJSONObject("matchResult") != null && expenseResult.getJSONObject("matchResult").size() > 0) {
            returnParams.put("checkSuccess", "2");
        } else {
            returnParams.put("checkSuccess", "1");
            String invoiceJsonSim = params.get("invoiceJsonSim"); // 发票关键字
            invoiceJsonSim = ErAIUtils.cleanPromptOutput(invoiceJsonSim);
            // Both invoice JSONs are required; otherwise the incoming invoice JSON is passed on
            // unchanged.
            if(StringUtils.isNotEmpty(inputInvoiceJson) && StringUtils.isNotEmpty(invoiceJsonSim)) {
                JSONObject invoiceSim = JSONObject.parseObject(invoiceJsonSim).getJSONObject("invoiceJson");
                JSONObject invoiceJson = JSONObject.parseObject(inputInvoiceJson).getJSONObject("invoiceJson");
                // The full invoice JSON is rebuilt as SelectedInvoiceInfoBO, so the text
                // serialized after the loop carries that class's fields.
                SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSONObject.parseObject(invoiceJson.toJSONString(), SelectedInvoiceInfoBO.class);
                for (Object e : invoiceSim.getJSONArray("invoiceVOs")) {
                    JSONObject simInvoice = (JSONObject) e;
                    // Simplified invoices without a quotaRemark are skipped; for the others, the
                    // first full invoice with the same serialNo receives the remark.
                    if(StringUtils.isEmpty(simInvoice.getString("quotaRemark"))) {
                        continue;
                    }
                    String serialNo = simInvoice.getString("serialNo");
                    if(StringUtils.isNotEmpty(serialNo)) {
                        Optional<InvoiceVO> optional = selectedInvoiceInfoBO.getInvoiceVOs().stream().filter(m -> serialNo.equals(m.getSerialNo())).findFirst();
                        if(optional.isPresent()) {
                            optional.get().setQuotaRemark(simInvoice.getString("quotaRemark"));
                        }
                    }
                }
                inputInvoiceJson = JSONObject.toJSONString(selectedInvoiceInfoBO);
            }
        }
        // Built on every path except type 2, including the error and choice-needed paths.
        JSONObject aiBillInput = new JSONObject();
        aiBillInput.put("invoiceJson", inputInvoiceJson);
        aiBillInput.put("billInfo", billParam);
        returnParams.put("errorMsg", returnParams.getOrDefault("errorMsg", ""));
        returnParams.put("aiBillInput", aiBillInput.toJSONString());
        return returnParams;
    }

}
