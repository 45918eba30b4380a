/*
 * Answers an AI assistant command by listing travel requests that have the current user as creator
 * or applier, have isloan '0' and billstatus 'E', and have exactly one itinerary row. doAICommand
 * builds the filter, loads and narrows the bills, and then turns them into a numbered card. Each
 * card row carries bill fields and, for the two known devices, a link that opens the bill. An
 * empty result becomes a plain text reply instead of a card. Only InvoiceCloudException is caught,
 * and it is reported as a failed ApiResult.
 */
package kd.fi.er.business.ai;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ais.model.ShowBillFormData;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * @Description 查询待报销的差旅申请单，差旅申请单中只有一行行程时，返回行程信息
 */
public class AIGetTripReqBillBySingleTripApiPlugin extends AbstractBillWebApiPlugin {

    private Log logger = LogFactory.getLog(AIGetTripReqBillBySingleTripApiPlugin.class);

    @Override
    public void doAICommand( AICommandEvent event ) {

        super.doAICommand(event);
        // Start time for the duration log. The log divides elapsed milliseconds by 1000 with long
        // division, so 1999 ms is logged as 1.
        long starttime = System.currentTimeMillis();
        // 查询待报销的差旅申请单
        List<DynamicObject> toBeReimbursedList = getToBeReimbursedList(getReqBillFilter());


        ApiResult result = new ApiResult();

        Map<String,Object> params = event.getCommand().getParameter();
        logger.info(String.format("小K查询出的单据条数为%1$s,小K入参为%2$s",toBeReimbursedList.size(), SerializationUtils.toJsonString(params)));
        try {
            // When any bill matches, params must contain AI_DEVICE, because convertToResponseModel
            // calls toString on it.
            result.setData(convertToResponseModel(toBeReimbursedList, params));
            result.setSuccess(true);
        } catch ( InvoiceCloudException e ) {
            e.printStackTrace();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        // The result is set on the event both on success and on the caught failure path.
        event.setResult(result);
        long endtime = System.currentTimeMillis();
        logger.info("小K结束AIGetTripReqBillBySingleTrip doAICommand方法，总共执行时间："+(endtime-starttime)/1000);
    }


    /**
     * 构建查询待报销单据所需要的过滤条件
     * @return
     */
    private QFilter getReqBillFilter(){
        Long userId = RequestContext.get().getCurrUserId();
        logger.info("小K用户id为" + userId);
        // Matches bills whose creator or applier is the current user. The isloan and billstatus
        // condition is then ANDed onto this whole OR, so it narrows both alternatives.
        QFilter specialDataFilter = new QFilter("creator","=",userId).or(new QFilter("applier","=",userId));
        return  specialDataFilter.and(QFilter.of("isloan='0' and billstatus='E'"));
    }

    /**
     * 查询待报销的差旅申请单，并筛选只有一行行程的申请单
     * @param qfilter
     * @return
     */
    private List<DynamicObject> getToBeReimbursedList(QFilter qfilter){
        // The newest bills come first. The stream filter below keeps this order, so card rows
        // follow creation time, newest first.
        String orderBys = "createtime desc";
        // 根据过滤条件查询待报销的差旅申请单
        DynamicObject[] reqArray =   BusinessDataServiceHelper.load("er_tripreqbill"
                ,"id,bizdate,description,rfrom,rto,rstartdate,renddate,tripentry,billno,approveamount,costcompany,amount",
                new QFilter[]{qfilter},orderBys);
        // 没有待报销单据时，返回空列表
        if( null == reqArray || reqArray.length==0){
            // A null or empty load yields an empty list. Bills with zero or several tripentry rows
            // are dropped afterwards, so a user who has only multi-trip requests also gets the
            // text reply.
            return new ArrayList<>();
        }

        //筛选出只有一行行程的单据
        return  Arrays.stream(reqArray).filter(v-> v.getDynamicObjectCollection("tripentry").size() == 1).collect(Collectors.toList());
    }


    /**
     * 生成差旅申请单卡片的响应数据
     * @param toBeReimbursedList
     * @param params
     * @return
     * @throws InvoiceCloudException
     */
    private ErAiResponseModel convertToResponseModel( List<DynamicObject> toBeReimbursedList,Map params) throws InvoiceCloudException {

        // A null list and an empty list both give the localized text reply with no card.
        if(toBeReimbursedList == null || toBeReimbursedList.isEmpty()){
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("没有符合报销条件的出差申请单。","AIGetTripReqBillBySingleTripApiPlugin_0", "fi-er-business"));
        }

        // The device code picks the link format below. A value other than APP_CHATBOT or
        // CQ_CHATBOT leaves billUrl out of every row.
        String YZJ_CHATBOT = params.get("AI_DEVICE").toString();

        // One formatter serves all rows. bizdate, rstartdate and renddate are formatted directly,
        // so each bill needs all three dates.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        List<Map<String,Object>> cardBody = new ArrayList<>(toBeReimbursedList.size());
        for ( DynamicObject reqBill : toBeReimbursedList ) {
            // The approveamount key is filled from the amount field, rounded half up to two
            // places, so 12.345 shows as 12.35.
            Map<String,Object> row = new HashMap<>();
            // 差旅申请单号
            row.put("billno",reqBill.getString("billno"));
            // 差旅申请单ID
            row.put("id",reqBill.getPkValue());
            // 申请说明
            row.put("description",reqBill.getString("description"));
            // 申请金额
            row.put("approveamount",reqBill.getBigDecimal("amount").setScale(2,BigDecimal.ROUND_HALF_UP));
            // 申请日期
            row.put("bizdate",sdf.format(reqBill.getDate("bizdate")));
            // 出差出行
            row.put("from",reqBill.getString("rfrom"));
            // 出差到达
            row.put("to",reqBill.getString("rto"));
            // 行程开始日期
            row.put("startdate",sdf.format(reqBill.getDate("rstartdate")));
            // 行程结束日期
            row.put("enddate",sdf.format(reqBill.getDate("renddate")));

            // 单据的跳转链接
            switch (YZJ_CHATBOT){
                case "APP_CHATBOT":
                    // 移动端
                    StringBuilder url = new StringBuilder(RequestContext.get().getClientFullContextPath());
                    // Mobile link: the client context path plus the hash route to the form id with
                    // a _mob suffix, then pkId and fixed flags. The StringBuilder itself is stored
                    // as the map value.
                    url.append(new StringBuilder("mobile.html#/form/")).append("er_tripreqbill").append("_mob").append("?");
                    url.append("billStatusValue=1&").append("pkId=").append(reqBill.getPkValue());
                    url.append("&returnDefaultHome=true&isAI=true&app=tra");
                    row.put("billUrl",url);
                    break;
                case "CQ_CHATBOT":
                    // Desktop-client link: a ShowBillFormData for the app, form and primary key is
                    // serialized to JSON and placed after the ShowBillForm action name.
                    String data = SerializationUtils.toJsonString(new ShowBillFormData("tra","er_tripreqbill",reqBill.getPkValue()));
                    row.put("billUrl",String.format("bizAction://%s?%s","ShowBillForm",data));
                    break;
            }
            cardBody.add(row);
        }
        // 构建卡片样板数据
        NumCardModel numCardModel = new NumCardModel();
        numCardModel.setTitle(ResManager.loadKDString("找到如下单行程的待报销申请，请选择其中一个。","AIGetTripReqBillBySingleTripApiPlugin_2", "fi-er-business"));
        logger.info(String.format("小K传入的标识为%1$s,小K查询差旅报销单返回小K的数据为%2$s",YZJ_CHATBOT,SerializationUtils.toJsonString(cardBody) ));
        numCardModel.setCardBody(cardBody);
        // Passes no card id and null for the third argument.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, null,null);
    }
}
