/*
 * Submits an existing travel reimbursement bill for the chat assistant and answers with a card
 * that describes the bill. doAICommand reads the bill id from the command parameters and loads the
 * bill. It picks desktop and mobile form ids from the bill's billkind, opens a form view to get
 * the data entity, runs the submit operation, then calls getResponseModel to build the card. The
 * bill and the chosen form ids are instance fields that doAICommand sets before getResponseModel
 * reads them, so getResponseModel only works after that setup. Each failure path still sets a
 * result, as a plain text response.
 */
package kd.fi.er.business.ai;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.ais.model.ShowBillFormData;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * @Description :小K提交单据
 */
public class AITripReimburseSubmitApiPlugin extends AbstractBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(AITripReimburseSubmitApiPlugin.class);
    /**
     * 差旅报销单表单实体操作对象
     */
    private DynamicObject bill = null;
    /**
     * Form view opened for the chosen form id; doAICommand closes it in its finally block once the
     * response is built or has failed.
     */
    private IFormView view;
    private IDataModel model;
    /**
     * Desktop and mobile form ids chosen from billkind in doAICommand; getResponseModel uses
     * formId for the CQ_CHATBOT action and formidmob for the APP_CHATBOT mobile link.
     */
    private String formId;
    private String formidmob;


    @Override
    public void doAICommand(AICommandEvent e) {
        // 记录方法开始时间
        long startTime = System.currentTimeMillis();
        AICommand cmd = e.getCommand();
        Map params = cmd.getParameter();
        logger.info(params.toString());
        ApiResult ret = new ApiResult();
        //BizAppId:差旅报销发小K使用的应用ID
        String bizAppId = "tra";
        // 1. 获取请求参数
        if (null != params.get("id") && !params.get("id").toString().isEmpty()) {
            // A non-numeric id throws here, outside the try block, so it is not turned into a text
            // response.
            Long billId = Long.parseLong(params.get("id").toString());
            //2、根据单据id，获取差旅报销单
            bill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreimbursebill");
            if (bill == null) {
                ErAiResponseModel responseData = ErAiResponseModel.createTextResponse(
                        ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AITripReimburseSubmitApiPlugin_02", "fi-er-business", new Object[0]));
                ret.setData(responseData);
                e.setResult(ret);
                return;
            }
            //根据单据类型选择表单
            int billkind = bill.getInt("billkind");

            formId = "er_tripreimbursebill";
            formidmob = "er_tripreimbursebill_mob";

            // billkind 1 switches both form ids to the grid variants; any other value keeps the
            // standard travel reimbursement forms.
            if (billkind == 1) {
                formId = "er_tripreimbill_grid";
                formidmob = "er_tripreim_grid_mb";
            }
            try {
                view = ErAIUtils.getView(formId);
                model = ErAIUtils.getModel(view, Long.parseLong(billId.toString()));

                // The submit below runs on the entity taken from the opened view's model, and it
                // uses the entity id er_tripreimbursebill for both bill kinds.
                Long pkId = bill.getLong("id");
                String errorMsg = null;
                //3、提交单据
                OperationResult submit = OperationServiceHelper.executeOperate("submit", "er_tripreimbursebill",
                        new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());
                // A failed submit does not fail the command: the result is still marked successful
                // and the card is still built, with this message as its title instead of the
                // success text.
                if (!submit.isSuccess()) {
                    errorMsg = ResManager.loadKDString("该单据信息不完整，请点击单据详情进行编辑。", "AITripReimburseSubmitApiPlugin_04", "fi-er-business", new Object[0]);
                }
                ret.setSuccess(Boolean.TRUE);
                ErAiResponseModel responseData = getResponseModel(pkId, params, errorMsg);
                ret.setData(responseData);
                e.setResult(ret);
                // 记录方法完成时间
                long endTime = System.currentTimeMillis();
                logger.info(String.format("小K結束doAICommand方法，总共执行时间：%1$s,返回数据：%2$s", endTime - startTime, JSON.toJSONString(responseData)));
            } catch (Exception e1) {
                logger.error(e1);
                ErAiResponseModel responseData = ErAiResponseModel.createTextResponse(
                        ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AITripReimburseSubmitApiPlugin_02", "fi-er-business", new Object[0]));
                ret.setData(responseData);
                e.setResult(ret);
            } finally {
                // The close runs whether the submit succeeded or threw.
                if (view != null) {
                    view.close();
                }
            }
        } else {
            // Reached when the id parameter is absent or empty; no bill is loaded.
            ErAiResponseModel responseData = ErAiResponseModel.createTextResponse(
                    ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
            ret.setData(responseData);
            e.setResult(ret);
        }
    }

    /**
     * @return 填充页面数据
     */
    private ErAiResponseModel getResponseModel(Long billId, Map<String, Object> params, String subErrorMsg) {

        // Every entry put into this map becomes one row of the card body returned to the
        // assistant.
        Map<String, Object> responseMap = new HashMap<>();

        responseMap.put("id", billId);

        responseMap.put("description", bill.getString("description"));

        responseMap.put("from", bill.getString("rfrom"));
        responseMap.put("to", bill.getString("rto"));

        //出差开始日期
        Date startdate;

        //出差结束日期
        Date enddate;

        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        responseMap.put("startdate", "");

        responseMap.put("enddate", "");

        // startdate keeps the first non-null start found, because it is only written while the map
        // still holds the empty string. enddate is overwritten on each non-null hit, so it ends as
        // the last one. For trip entries A (start s1, end e1) and B (start s2, end e2), the card
        // shows s1 to e2.
        for (DynamicObject tripentry : tripentrys) {

            startdate = tripentry.getDate("startdate");
            enddate = tripentry.getDate("enddate");

            if (null != startdate && "".equals(responseMap.get("startdate"))) {
                responseMap.put("startdate", sdf.format(startdate));
            }
            if (null != enddate) {
                responseMap.put("enddate", sdf.format(enddate));
            }

            DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");

            for (DynamicObject entryentity : entryentitys) {

                // When the trip entry has no date of its own, the first detail row with a
                // trip2startdate or trip2enddate supplies it; the local variable is then non-null,
                // so later rows cannot replace it.
                if (null == startdate) {
                    startdate = entryentity.getDate("trip2startdate");
                    if (null != startdate && "".equals(responseMap.get("startdate"))) {
                        responseMap.put("startdate", sdf.format(startdate));
                    }
                }
                if (null == enddate) {
                    enddate = entryentity.getDate("trip2enddate");
                    if (null != enddate) {
                        responseMap.put("enddate", sdf.format(enddate));
                    }
                }
            }
        }

        DynamicObject costcompany = bill.getDynamicObject("costcompany");

        // Returning here gives a plain text response, so the card and the submit outcome are not
        // reported.
        if (costcompany == null) {
            //费用承担公司为空
            return ErAiResponseModel.createTextResponse(
                    ResManager.loadKDString("当前差旅报销单费用承担公司为空，请检查。", "AITripReimburseSubmitApiPlugin_05", "fi-er-business", new Object[0]));
        }
        //从入参获取当前小K设备类型
        String device = params.get("AI_DEVICE").toString();
        // A missing AI_DEVICE throws on toString. An unknown device leaves billUrl out of the
        // card.
        switch (device) {
            case "APP_CHATBOT":
                //拼接跳转链接
                StringBuilder url = new StringBuilder(RequestContext.get().getClientFullContextPath())
                        .append("mobile.html#/form/").append(formidmob).append("?");
                // The mobile link opens formidmob for this bill's primary key, for a grid bill
                // ending in
                // mobile.html#/form/er_tripreim_grid_mb?billStatusValue=1&pkId=<pk>&returnDefaultHome=true&isAI=true&app=tra.
                url.append("billStatusValue=1&")
                        //拼接当前单据的主键
                        .append("pkId=").append(bill.getPkValue());
                //拼接跳转参数
                url.append("&returnDefaultHome=true&isAI=true&app=")
                        .append("tra");
                responseMap.put("billUrl", url);
                logger.info("小K生成的url为:" + url);
                break;
            case "CQ_CHATBOT":
                String billUrl = SerializationUtils.toJsonString(new ShowBillFormData("tra", formId, billId));
                //动作，按钮点击的时候，唤起单据的界面
                responseMap.put("billUrl", String.format("bizAction://%s?%s", "ShowBillForm", billUrl));
                break;
            default:
                break;
        }

        // billNumber carries the primary key passed in, not a number field of the bill.
        responseMap.put("billNumber", billId);

        // 32 hex characters from a random UUID, so each card payload differs.
        responseMap.put("random", UUID.randomUUID().toString().replace("-", ""));

        List<Map<String, Object>> cardBody = new ArrayList<>();
        cardBody.add(responseMap);

        NumCardModel numCardModel = new NumCardModel();

        // With no submit error, the title falls back to the localized success text.
        if (null == subErrorMsg || subErrorMsg.isEmpty()) {
            subErrorMsg = ResManager.loadKDString("提交成功。", "AITripReimburseSubmitApiPlugin_06", "fi-er-business", new Object[0]);
        }
        numCardModel.setTitle(subErrorMsg);
        numCardModel.setCardBody(cardBody);
        logger.info("小K返回小K差旅报销单提交数据为" + SerializationUtils.toJsonString(cardBody));
        // cardId is passed through unchanged from the request parameters.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"), null);

    }
}
