/*
 * Handles an AI command that turns one travel request bill into a travel reimbursement bill and
 * returns a card describing it. doAICommand wraps doAiTripReqPushTripReim in an ApiResult. That
 * method checks the billId, loads the request and reuses a linked reimbursement bill in status A
 * or D if one exists. Otherwise it checks for unused booking orders, sets the reimbursement type,
 * picks a conversion rule through getBotpRule, and pushes and saves. getResponseModel then opens a
 * form view on the target bill, applies default expense values, saves it, and builds the card with
 * trip dates, a jump link and invoice-cloud parameters. The view field is set in getResponseModel
 * and closed in doAICommand's finally block.
 */
package kd.fi.er.business.ai;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;

import org.apache.commons.lang3.StringUtils;

public class AICreateTripReimburseApiPlugin extends AbstractBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(AICreateTripReimburseApiPlugin.class);

    /**
     * Form view opened by getResponseModel; it stays null when the flow returns before a card is
     * built, which is why the close in doAICommand checks for null.
     */
    private IFormView view;
    /**
     * Data model bound to view, loaded with the reimbursement bill so default values can be
     * written and saved.
     */
    private IDataModel iDataModel;


    /**
     * Any exception from the push flow becomes a failed ApiResult carrying the exception message,
     * or a localized generic message when that message is null. Text responses such as a blank
     * billId still count as success.
     */
    @Override
    public void doAICommand(AICommandEvent e) {
        Map params = e.getCommand().getParameter();
        ApiResult result = new ApiResult();

        try {
            result.setData(doAiTripReqPushTripReim(params));
            result.setSuccess(true);
        } catch (Exception exception) {
                logger.error(exception);
                result.setSuccess(false);
                result.setMessage(exception.getMessage() != null ? exception.getMessage()
                        : ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AICreateTripReimburseApiPlugin_7", "fi-er-business"));
        } finally {
            // Runs on success and on failure, so a view opened in getResponseModel is closed even
            // when a later step throws.
            if (view != null) {
                view.close();
            }
        }
        e.setResult(result);
        logger.info(String.format("小K第二个接口入参%1$s;小K结束doAICommand方法，返回数据为:%2$s", params.toString(), SerializationUtils.toJsonString(result.getData())));
    }

    /**
     * 出差申请单下推生成差旅报销单，并返回卡片数据
     * @param params 小K传入的参数
     * @return 返回给小K的响应
     */
    private ErAiResponseModel doAiTripReqPushTripReim(Map params) {
        //获取单据ID
        Object id = params.get("billId");
        logger.info("小K传入的单据id为:" + id);
        // A null or blank billId stops here before any data is read; a non-numeric id instead
        // throws at Long.valueOf below and is reported by doAICommand.
        if (null == id || StringUtils.isBlank(id.toString())) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("单据编号为空，请重新选择出差申请单进行报销。", "AICreateTripReimburseApiPlugin_0", "fi-er-business"));
        }

        List<Long> selectedIds = new ArrayList<>();
        selectedIds.add(Long.valueOf(id.toString()));

        //需要将该单据转为出差报销单
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType("er_tripreqbill");
        //查询要下推的出差申请单
        DynamicObject[] selectedBills = BusinessDataServiceHelper.load(selectedIds.toArray(), billEntityType);
        // load returns an empty array when the id matches no travel request bill.
        if (selectedBills.length <= 0) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("未查询到要报销的出差申请单，请检查单据是否存在。", "AICreateTripReimburseApiPlugin_1", "fi-er-business"));
        }

        // 出差申请单已关联状态为A或D的报销单时，直接返回该报销单
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill",
                selectedIds.toArray(new Long[0]));
        // findTargetBills groups linked downstream bills by entity number; only reimbursement
        // bills are considered here.
        HashSet<Long> targetBillIds = targetBills.get("er_tripreimbursebill");
        if (targetBillIds != null) {
            QFilter repaymentIdFilter = new QFilter("id", "in", targetBillIds);
            QFilter repaymentStatusFilter = new QFilter("billstatus", "in", Lists.newArrayList("A", "D"));
            DynamicObjectCollection existingBills = QueryServiceHelper.query("er_tripreimbursebill", "id,billstatus", new QFilter[]{repaymentIdFilter, repaymentStatusFilter});
            // If several linked bills are in status A or D, the first query row is reused; the
            // query sets no ordering, so which one comes first is not fixed.
            if (existingBills.size() > 0) {
                Long billId = (Long) existingBills.get(0).get("id");
                return getResponseModel(billId, params);
            }
        }

        // 选中的出差申请单存在未使用的订票信息时，返回提示
        String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(Arrays.asList(Arrays.stream(selectedBills).toArray()));
        // A non-blank warning about unused booking orders stops the push and is returned as plain
        // text.
        if (StringUtils.isNotBlank(warningStr)) {
            return ErAiResponseModel.createTextResponse(warningStr);
        }
        // 生成报销单分流报销的控制
        TripReimburseTypeControlUtils.setTripReqBillReimType(selectedIds);
        // 构建下推参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("er_tripreqbill");
        pushArgs.setAppId("tra");
        // Read after setTripReqBillReimType ran on the same ids; the returned form id decides
        // between the grid and amount reimbursement rules.
        String formId = TripReimburseTypeControlUtils.getTripReqBillReimType(selectedIds, false);
        pushArgs.setTargetEntityNumber("er_tripreimbursebill");
        // Taken from the first loaded bill; only one id is ever selected, so this is the request
        // being pushed.
        Boolean isloan = selectedBills[0].getBoolean("isloan");
        // 按目标单据类型和是否借款选择BOTP规则
        String botpRuleId = getBotpRule(formId, isloan);
        pushArgs.setRuleId(botpRuleId);
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        selectedIds.stream().forEach(v -> {
            ListSelectedRow selectedRow = new ListSelectedRow(v);
            selectedRows.add(selectedRow);
        });
        pushArgs.setSelectedRows(selectedRows);
        logger.info(String.format("小K下推formid:%1$s,小K下推设置BOTP规则 isloan:%2$s,小K下推设置BOTP规则id:%3$s,小K下推 pushArgs：%4$s", formId, isloan, botpRuleId, JSON.toJSONString(pushArgs)));
        ConvertOperationResult convertResult = new ConvertOperationResult();
        try {
            // A push failure that throws is returned as its message text rather than a failed
            // result.
            convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
        } catch (Exception exception) {
            String message = exception.getMessage();
            return ErAiResponseModel.createTextResponse(message);
        }

        ErAiResponseModel model;
        // A card is built only when the push succeeded and produced exactly one target bill; more
        // than one target gives a text prompt to push manually from the list.
        if (convertResult.isSuccess() && convertResult.getTargetBillIds().size() != 0) {
            Set<Object> resultBillIds = convertResult.getTargetBillIds();
            if (resultBillIds.size() == 1) {
                model = getResponseModel(Long.valueOf(resultBillIds.iterator().next().toString()), params);
            } else {
                // 生成多张单据时返回文本，提示用户手动生成
                model = ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，原因为生成多张单据，请进入出差申请单列表手动生成。", "AICreateTripReimburseApiPlugin_2", "fi-er-business"));
            }
        } else {
            ConvertOperationResult finalConvertResult = convertResult;
            // On failure the first bill report is shown; if there were no reports, get(0) throws
            // and doAICommand reports the exception.
            model = ErAiResponseModel.createTextResponse(finalConvertResult.getBillReports().get(0).toString());
        }
        return model;
    }

    /**
     * Opens the reimbursement bill in a form view, fills defaults, sets origin to 3 and saves,
     * then builds the card. The card fields are read from bill, loaded before those changes, not
     * from iDataModel.
     */
    private ErAiResponseModel getResponseModel(Long billId, Map<String, Object> params) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreimbursebill");
        if (bill == null) {
            logger.info("小K单据不存在，可能已被删除,单据id为:" + billId);
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AICreateTripReimburseApiPlugin_7", "fi-er-business"));
        }
        int billkind = bill.getInt("billkind");
        String formId = "er_tripreimbursebill";
        String formidmob = "er_tripreimbursebill_mob";
        // billkind 1 selects the grid desktop and mobile forms; any other value keeps the standard
        // reimbursement forms.
        if (billkind == 1) {
            formId = "er_tripreimbill_grid";
            formidmob = "er_tripreim_grid_mb";
        }
        //获取view 和 model，用于给报销相关字段赋值
        view = ErAIUtils.getView(formId);
        iDataModel = ErAIUtils.getModel(view, Long.parseLong(billId.toString()));
        TripReimburseServiceHelper.handleExpenseFieldDefaultValue(iDataModel);
        iDataModel.getDataEntity(true).set("origin", 3);
        //触发保存操作
        OperationServiceHelper.executeOperate("save", "er_tripreimbursebill", new DynamicObject[]{iDataModel.getDataEntity(true)}, OperateOption.create());

        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("id", billId);
        responseMap.put("description", bill.getString("description"));
        responseMap.put("from", bill.getString("rfrom"));
        responseMap.put("to", bill.getString("rto"));
        //出差分录
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Start date comes from the first trip entry that has one, while each later non-null end
        // date overwrites the previous one. For example, entries (S1, E1) and (S2, E2) give
        // startdate S1 and enddate E2; with no dates at all both stay empty strings.
        responseMap.put("startdate", "");
        responseMap.put("enddate", "");
        for (DynamicObject tripentry : tripentrys) {
            Date startdate = tripentry.getDate("startdate");
            Date enddate = tripentry.getDate("enddate");
            if (null != startdate && "".equals(responseMap.get("startdate"))) {
                responseMap.put("startdate", sdf.format(startdate));
            }
            if (null != enddate) {
                responseMap.put("enddate", sdf.format(enddate));
            }
            //行程分录
            DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
            // When a trip entry lacks its own dates, its schedule rows fill the gap. The first row
            // with a non-null date is used, because the local variable then stops being null and
            // later rows are skipped.
            for (DynamicObject entryentity : entryentitys) {
                //开始时间
                if (null == startdate) {
                    startdate = entryentity.getDate("trip2startdate");
                    if (null != startdate && "".equals(responseMap.get("startdate"))) {
                        responseMap.put("startdate", sdf.format(startdate));
                    }
                }
                //结束时间
                if (null == enddate) {
                    enddate = entryentity.getDate("trip2enddate");
                    if (null != enddate) {
                        responseMap.put("enddate", sdf.format(enddate));
                    }
                }
            }
        }
        //获取费用承担公司
        DynamicObject costcompany = bill.getDynamicObject("costcompany");
        // This check comes after the save, so the bill is already saved when a missing cost
        // company returns this text.
        if (costcompany == null) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("当前差旅报销单费用承担公司为空，请检查。", "AICreateTripReimburseApiPlugin_4", "fi-er-business"));
        }

        // A missing AI_DEVICE key makes toString throw, which doAICommand turns into a failed
        // result.
        String aiDevice = params.get("AI_DEVICE").toString();
        switch (aiDevice) {
            // Mobile link built from the client context path, the mobile form id and the bill's
            // primary key; the StringBuilder itself is stored in the map.
            case "APP_CHATBOT":
                // 组装erp端跳转链接
                StringBuilder url = new StringBuilder(RequestContext.get().getClientFullContextPath()).append(new StringBuilder("mobile.html#/form/")).append(formidmob).append("?");
                // 单据状态
                url.append("billStatusValue=1&");
                // 单据主键
                url.append("pkId=").append(bill.getPkValue());
                url.append("&returnDefaultHome=true&isAI=true&app=tra");
                //erp端跳转链接
                responseMap.put("billUrl", url);
                logger.info("小K生成的url为:" + url);
                break;
            case "CQ_CHATBOT":
                //CQ调用形如：bizAction://ShowBillForm?{"formId":"er_paddingreim_list", "showParams":{"showStatusBar":"NONE", "showTitle":"true"}, "appId":"er"}
                String billUrl = SerializationUtils.toJsonString(new ShowBillFormData("tra", formId, billId));
                responseMap.put("billUrl", String.format("bizAction://%s?%s", "ShowBillForm", billUrl));
                break;
            // Any other device gets a card without a billUrl entry.
            default:
                break;
        }

        //跳享云平台所需参数
        //根据费用承担公司获取客户信息
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costcompany));
        // Invoice-cloud config is looked up by the cost company's primary key; without one no card
        // is returned.
        if (config == null) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("当前费用承担公司的发票云配置异常，请检查。", "AICreateTripReimburseApiPlugin_5", "fi-er-business"));
        }
        //根据配置获取参数集合
        Map<String, Object> dataParam = ErAIUtils.getInvoiceDataParam(config, "er_tripreimbursebill_" + billId, "tra");
        responseMap.put("billNumber", billId);
        // 发票夹加密参数
        responseMap.put("ticketParam", config.genTicketParam());
        // 随机数
        responseMap.put("random", UUID.randomUUID().toString().replace("-", ""));

        List<Map<String, Object>> cardBody = new ArrayList<>();
        cardBody.add(responseMap);
        NumCardModel numCardModel = new NumCardModel();
        numCardModel.setTitle(ResManager.loadKDString("已生成报销单，请关联发票信息。", "AICreateTripReimburseApiPlugin_6", "fi-er-business"));
        numCardModel.setCardBody(cardBody);

        //将发票相关的参数放入
        numCardModel.setDataParam(dataParam);
        logger.info("小K返回小K下推生成的差旅报销单数据为" + SerializationUtils.toJsonString(cardBody));
        // The caller's cardId is passed through unchanged so the response targets the card it
        // asked for.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"), null);
    }


    /**
     * 获取botp规则
     * @param formId 目标单据
     * @param isloan 是否需要结合借款
     * @return BOTP规则id，未匹配时为空字符串
     */
    public String getBotpRule(String formId, Boolean isloan) {
        if (isloan) {
            if ("er_tripreimbill_grid".equals(formId)) {
                return "1003623628845294592";
            } else if ("er_tripreimbursebill".equals(formId)){
                // 金额报销
                return "317070662978247680";
            }
        } else {
            if ("er_tripreimbill_grid".equals(formId)) {
                return "1006628811002885120";
            } else if ("er_tripreimbursebill".equals(formId)){
                // 金额报销
                return "331669392830235648";
            }
        }
        return StringUtils.EMPTY;
    }
}
