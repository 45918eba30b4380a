/*
 * Takes a travel reimbursement bill id and an invoice serial number from an AI command and loads
 * the bill into a form view. It then fetches the invoice details from the invoice service and
 * hands them to an import plugin, which writes them into the bill. Afterwards the bill is saved,
 * reloaded and summarised as a one-row card with trip dates, expense items, amounts and a link.
 * doAICommand fills the view, model and form id fields that getResponseModel then reads, so
 * getResponseModel works only after doAICommand has set them. The view is closed in a finally
 * block whether or not the import succeeds.
 */
package kd.fi.er.business.ai;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ais.model.ShowBillFormData;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 差旅报销小K获取发票详情后调用该接口来将发票的数据带入报销单中
 */
public class AITripReimImportInvoiceApiPlugin extends AbstractBillWebApiPlugin {

    private Log logger = LogFactory.getLog(AITripReimImportInvoiceApiPlugin.class);

    /**
     * The view and model are instance state set in doAICommand and read by getResponseModel. They
     * are reassigned on each command.
     */
    private IFormView view;

    private IDataModel model;

    // 表单标识
    private String formId;

    /**
     * Mobile form id, used only in the APP_CHATBOT link. billkind switches it together with
     * formId.
     */
    private String formidmob;

    @Override
    public void doAICommand(AICommandEvent event) {
        super.doAICommand(event);
        long starttime = System.currentTimeMillis();
        Map<String, Object> params = event.getCommand().getParameter();
        logger.info("小KAITripReimImportInvoiceApiPlugin入参"+params.toString());
        Object billIdObj = params.get("billId");
        Object invoceId = params.get("invoceId");

        ApiResult result = new ApiResult();
        // The invoice id is checked before the bill id, so when both are missing the reply names
        // the missing invoice serial number.
        if (null == invoceId) {
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("未传入发票序列号，请联系管理员。","AITripReimImportInvoiceApiPlugin_5", "fi-er-business")));
            event.setResult(result);
            return;
        }
        if (null == billIdObj) {
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("对话平台未传入差旅报销单，请联系管理员。","AITripReimImportInvoiceApiPlugin_6", "fi-er-business")));
            event.setResult(result);
            return;
        }
        Long billId = Long.parseLong(billIdObj.toString());
        //查询有无数据
        DynamicObject bill = QueryServiceHelper.queryOne("er_tripreimbursebill", "billkind,id", new QFilter[]{new QFilter("id", "=", billId)});
        if (bill == null){
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("未查询到差旅报销单，请检查单据是否存在。","AITripReimImportInvoiceApiPlugin_0", "fi-er-business")));
            event.setResult(result);
            return;
        }
        int billkind = bill.getInt("billkind");
        formId = "er_tripreimbursebill";
        formidmob = "er_tripreimbursebill_mob";
        // billkind 1 switches both the desktop and mobile form ids to the grid variants. Any other
        // value keeps the standard travel reimbursement forms.
        if(billkind == 1){
            formId = "er_tripreimbill_grid";
            formidmob = "er_tripreim_grid_mb";
        }
        try{
            //获取view
            view = ErAIUtils.getView(formId);
            //获取model
            model = ErAIUtils.getModel(view, Long.parseLong(billId.toString()));
            //构建BO
            QueryInvoiceDetailBO queryInvoiceDetailBO = ErAIUtils.buildQueryInvoiceDetailBO(view, invoceId.toString());
            // A null BO is treated as the cost company having no invoice cloud configured, and the
            // command ends with that text.
            if (queryInvoiceDetailBO == null) {
                result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("当前费用承担公司未配置发票云。","AITripReimImportInvoiceApiPlugin_1", "fi-er-business")));
                event.setResult(result);
                return;
            }
            //发票服务调用查询发票详情
            try {
                List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                // The import plugin is loaded by class name and called by reflection. setView must
                // run before executeProcess so that the plugin writes into this view's model.
                Class importPluginClass = Class.forName("kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForTripReimPCPlugin");
                Method setViewMethod = importPluginClass.getMethod("setView", new Class[]{IFormView.class});
                Object importPlugin = importPluginClass.newInstance();
                Method executeProcessMethod = importPluginClass.getMethod("executeProcess", new Class[]{List.class});
                setViewMethod.invoke(importPlugin, view);
                executeProcessMethod.invoke(importPlugin, invoiceVOs);
            } catch (Exception e) {
                // Reflection wraps exceptions thrown by the plugin in InvocationTargetException,
                // so the cause is unwrapped to show the plugin's own message. Any other exception
                // shows its own message.
                Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
                String message = cause.getMessage();
                result.setData(ErAiResponseModel.createTextResponse(message));
                event.setResult(result);
                return;
            }
            // Reached only after a successful import. Saving and building the card happen inside
            // getResponseModel.
            ErAiResponseModel responseModel = getResponseModel(Long.parseLong(billId.toString()), params);
            logger.info(String.format("小K发票明细分录size:%1$s,小K返回小K下推生成的差旅报销单数据为：%2$s",model.getEntryRowCount("invoiceitementry"),SerializationUtils.toJsonString(responseModel)));
            result.setData(responseModel);
            event.setResult(result);
        }catch (Exception e){
            logger.error(e);
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。","AITripReimImportInvoiceApiPlugin_2", "fi-er-business")));
            event.setResult(result);
            return;
        }finally {
            // Runs on every exit from the try, including the early returns for a missing BO or a
            // failed import.
            if(view != null){
                view.close();
            }
        }
    }

    private ErAiResponseModel getResponseModel(Long billId, Map<String, Object> params) {
        //保存数据
        if (!OperationServiceHelper.executeOperate("save", "er_tripreimbursebill", new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create()).isSuccess()) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。","AITripReimImportInvoiceApiPlugin_2", "fi-er-business"));
        }
        //重新加载保存后的单据
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, model.getDataEntityType());
        if (bill == null) {
            logger.info("小K单据不存在，可能已被删除,单据id为:" + billId);
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。","AITripReimImportInvoiceApiPlugin_2", "fi-er-business"));
        }
        // 差旅报销单ID
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("id", billId);
        // 申请说明
        responseMap.put("description", bill.getString("description"));
        // 出差出行
        responseMap.put("from", bill.getString("rfrom"));
        // 出差到达
        responseMap.put("to", bill.getString("rto"));
        //出差日期
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Both dates start as empty strings. For startdate the empty string marks "not yet set",
        // and both stay empty in the card if no date is found.
        responseMap.put("startdate","");
        responseMap.put("enddate", "");
        DynamicObjectCollection entryEntity;
        // Across trip rows, startdate keeps the first non-null date found, while each later
        // non-null date overwrites enddate. With two dated rows, the card shows row one's start
        // and row two's end.
        for(DynamicObject tripentry : tripentrys){
            Date startdate = tripentry.getDate("startdate");
            Date enddate = tripentry.getDate("enddate");
            if(null != startdate && "".equals(responseMap.get("startdate"))){
                responseMap.put("startdate", sdf.format(startdate));
            }
            if(null != enddate) {
                responseMap.put("enddate", sdf.format(enddate));
            }
            // 单行行程的差旅行程日期可能为空，需要从行程事项中获取
            entryEntity = tripentry.getDynamicObjectCollection("entryentity");
            for(DynamicObject entryentity : entryEntity){
                if(null == startdate){
                    startdate = entryentity.getDate("trip2startdate");
                    if(null != startdate && "".equals(responseMap.get("startdate"))){
                        responseMap.put("startdate", sdf.format(startdate));
                    }
                }
                if(null == enddate){
                    enddate = entryentity.getDate("trip2enddate");
                    if(null != enddate) {
                        responseMap.put("enddate", sdf.format(enddate));
                    }
                }
            }
        }

        //报销明细
        entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        // 报销费用
        if (null != entryEntity) {
            // 差旅项目集合
            String[] expenseitems = entryEntity.stream().map(v-> null == v.getDynamicObject("expenseitem")? ResManager.loadKDString("差旅项目：无","AITripReimImportInvoiceApiPlugin_9", "fi-er-business"):v.getDynamicObject("expenseitem").getLocaleString("name").getLocaleValue()).collect(Collectors.toList()).toArray(new String[0]);
            // Expense details come only from the first trip row, so the bill needs at least one
            // tripentry row. An item without an expenseitem gets a localized placeholder instead
            // of a name.
            responseMap.put("expenseitems",expenseitems);
            // 报销金额集合
            BigDecimal[] reimamount = entryEntity.stream().map(v-> null == v.getBigDecimal("entryamount")? BigDecimal.ZERO : v.getBigDecimal("entryamount").setScale(2,BigDecimal.ROUND_HALF_UP)).collect(Collectors.toList()).toArray(new BigDecimal[0]);
            // A null amount becomes zero, and other amounts are rounded half up to two places, so
            // 7.005 becomes 7.01. With a currency, amounts are formatted for the current user as
            // strings; without one, the raw BigDecimal array is stored.
            List<String> amounts = new ArrayList<>();
            DynamicObject currency = bill.getDynamicObject("currency");
            if (currency != null) {
                for (BigDecimal bigDecimal : reimamount) {
                    amounts.add(AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, bigDecimal));
                }
                responseMap.put("reimamount",amounts);
            } else{
                responseMap.put("reimamount",reimamount);
            }
        }

        // AI_DEVICE must be present. Devices other than the two listed get no billUrl.
        String YZJ_CHATBOT = params.get("AI_DEVICE").toString();
        switch (YZJ_CHATBOT){
            case "APP_CHATBOT":
                StringBuilder url = new StringBuilder(RequestContext.get().getClientFullContextPath());
                // The mobile link uses formidmob, chosen by billkind, and the reloaded bill's
                // primary key.
                url.append(new StringBuilder("mobile.html#/form/")).append(formidmob).append("?");
                url.append("billStatusValue=1&").append("pkId=").append(bill.getPkValue());
                url.append("&returnDefaultHome=true&isAI=true&app=tra");
                responseMap.put("billUrl",url);
                logger.info("小K生成的url为:"+url);
                break;
            case "CQ_CHATBOT":
                // The desktop link uses the formId chosen by billkind and the requested billId.
                String data = SerializationUtils.toJsonString(new ShowBillFormData("tra", formId, billId));
                responseMap.put("billUrl", String.format("bizAction://%s?%s", "ShowBillForm", data));
                break;
        }
        List<Map<String, Object>> cardBody = new ArrayList<>();
        cardBody.add(responseMap);

        // 构建卡片样板数据
        NumCardModel numCardModel = new NumCardModel();
        numCardModel.setTitle(ResManager.loadKDString("本次差旅您可以报销的费用详情如下，确认后即可提交。","AITripReimImportInvoiceApiPlugin_10", "fi-er-business"));
        numCardModel.setCardBody(cardBody);
        // The cardId parameter is passed unchanged to the card response.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"),null);
    }
}
