/*
 * Answers an AI command with invoice-cloud parameters for the current user, and on request with
 * the invoices collected for that user over the past year. doAICommand always marks the result
 * successful and wraps getInvoiceDataResult. That method takes the cost company from new-bill
 * default data for the current user, loads its invoice-cloud config and puts the user key
 * parameters into a card. Only when getInvoiceInfo is present does it query the invoice service to
 * fill invoiceInfo and total; otherwise these stay an empty array and 0.
 */
package kd.fi.er.business.ai;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryByPersonalNoAction;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

public class AIGetInvoiceCloudCfgApiPlugin extends AbstractBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(AIGetInvoiceCloudCfgApiPlugin.class);


    /**
     * Unlike the reimbursement plugin there is no try block here, so an exception thrown outside
     * the inner query block propagates to the caller. Text responses are still reported as
     * success.
     */
    @Override
    public void doAICommand(AICommandEvent e) {
        Map params = e.getCommand().getParameter();
        logger.info("xiaok AIGetInvoiceCloudcfgApiPlugin params" + params.toString());
        ApiResult result = new ApiResult();
        result.setData(getInvoiceDataResult(params));
        result.setSuccess(true);
        e.setResult(result);
        logger.info("xiaok AIGetInvoiceCloudcfgApiPlugin result" + SerializationUtils.toJsonString(result.getData()));
    }

    /**
    * 获取发票云配置参数，需要时查询当前用户近一年采集的发票信息，组装成卡片数据
    */
    private ErAiResponseModel getInvoiceDataResult(Map params) {
        String billType = (String) params.getOrDefault("billFormId", "er_dailyreimbursebill");

        // 当前用户的信息
        long applierId = RequestContext.get().getCurrUserId();
        // 数据包
        Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(applierId);
        // The cost company comes from the default data prepared for a new bill for this user;
        // without it no config can be found.
        if (!userMap.containsKey("costcompany")) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "AIGetInvoiceCloudCfgApiPlugin_0", "fi-er-business"));
        }
        Long costCompanyId = (Long) userMap.get("costcompany");

        // 跳转参数构造
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config == null) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("当前费用承担公司的发票云配置异常，请检查。", "AIGetInvoiceCloudCfgApiPlugin_1", "fi-er-business"));
        }

        Map<String, Object> dataParam = new HashMap<>();

        // 实际人员参数
        Map<String, Object> userKeyParam = ErAIUtils.getInvoiceDataParam(config);
        dataParam.put("userKeyParam", userKeyParam);

        //初始化参数
        JSONArray data = new JSONArray();
        Integer total = 0;
        // Only the key's presence matters: any non-null value, including "false", triggers the
        // invoice query.
        if (params.get("getInvoiceInfo") != null) {
            try {
                //调用拉取发票数据接口---获取拉取发票列表参数
                logger.info("【发票云】小K 尝试从缓存中获取token。");
                Map<String, Object> paramsMap = new HashMap<>();
                // 采集日期范围过滤
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // 起始时间为一年前
                cal.add(Calendar.YEAR, -1);
                String stractTime = format.format(cal.getTime());
                String endTime = format.format(date);
                paramsMap.put("collectTimeStart", stractTime);
                paramsMap.put("collectTimeEnd", endTime);
                // Filters: expense status 1, check statuses 1 and 3, and user type 3 with the
                // current user id as a string, so invoices are matched by their user.
                paramsMap.put("expenseStatuses", new int[]{1});
                // 查询出来的发票的关联状态——1为未关联,2为关联中,3为已关联,4为已沉淀
                paramsMap.put("checkStatuses", new int[]{1, 3});
                // 查询人类型，1:软件服务商，2：创建人，3：使用人，4：所属组织
                paramsMap.put("userType", 3);
                paramsMap.put("userId", String.valueOf(applierId));
                paramsMap.put("config", config);
                // The config travels inside paramsMap, so the action calls the service configured
                // for this cost company.
                QueryByPersonalNoAction queryByPersonalNoAction = new QueryByPersonalNoAction(paramsMap);
                String resultStr = queryByPersonalNoAction.execute();
                JSONObject result = JSONObject.parseObject(resultStr, JSONObject.class);
                String errCode = result.getString("errcode");
                Integer responseCode = result.getInteger("responseCode");
                // 0000 查询成功
                if (StringUtils.equals(errCode, "0000") && responseCode == 200) {
                    // 当前操作者可查询到的发票总数
                    if (result != null && result.containsKey("totalElement")) {
                        total = result.getInteger("totalElement");
                    }
                    // 当前账号可查询到的发票列表
                    if (result != null && result.containsKey("data")) {
                        data = result.getJSONArray("data");
                    }

                }
            } catch (Exception e) {
                logger.error(e);
                return ErAiResponseModel.createTextResponse(e.getMessage());
            }
        }

        // Both keys are always present; without getInvoiceInfo the card carries an empty array and
        // a total of 0.
        dataParam.put("invoiceInfo", data);
        dataParam.put("total", total);
        NumCardModel numCardModel = new NumCardModel();
        numCardModel.setDataParam(dataParam);
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"), null);
    }
}
