/*
 * Sends AI assistant messages after an operation's transaction, choosing a branch by operation key
 * and bill type. For a manual payment of travel or daily reimbursement bills, it builds bill data
 * as JSON, sends it to a prompt service and forwards the cleaned LLM JSON to the bill's assistant
 * session. For an audited travel request, it shows progress cards, asks a planning prompt (up to
 * three tries) which agents to run, saves a recommendation-plan record listing them and invokes
 * those agents. Only bills that resolve to a non-empty session identify type are processed, and
 * the bill type is read from the first bill of the batch.
 */
package kd.fi.er.opplugin.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.CallAgentService;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang.StringUtils;

public class ErSendMsgOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(ErSendMsgOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field is loaded because the message builders read amounts, currency, entries and
        // write-off rows directly from the bill.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String opKey = e.getOperationKey();
        // All three senders run for each operation; each one returns at once unless its own op key
        // and bill type match, so at most one of them acts.
        sendTripreimbursePayMsg(opKey, e.getDataEntities());
        sendTripreqAuditMsg(opKey, e.getDataEntities());
        sendReimbursePay(opKey, e.getDataEntities());
    }


    //差旅报销单付款后发送消息
    private void sendTripreimbursePayMsg(String opKey, DynamicObject[] bills) {
        // The type check uses only bills[0], so the batch must contain at least one bill and is
        // treated as a single bill type.
        if("manualpay".equals(opKey)&& ErEntityTypeUtils.isTripReimburseBill(bills[0].getDynamicObjectType().getName())) {
            for (DynamicObject bill : bills) {
                Object pkId = bill.getPkValue();
                Pair<String, String> sessionPair = ErAIUtils.getSessionAndIdentifytype(bill.getDataEntityType().getName(), pkId);
                // The pair's value is the identify type that addresses the assistant session; a
                // bill with none was not started from a session and is skipped.
                if(!StringUtils.isEmpty(sessionPair.getValue())) {
                    Map<String, Object> apiResult = buildTripReimbursePayMsg(bill);
                    // A missing status counts as failure, so nothing is sent.
                    if ((Boolean) apiResult.getOrDefault("status", false)) {//状态
                        Object data = apiResult.get("data");
                        if (data instanceof Map) {
                            String llmValue = (String)((Map)data).getOrDefault("llmValue", "");
                            // The raw LLM text is cleaned before parsing so that the string handed
                            // to the JSON parser holds only the JSON object.
                            llmValue = ErAIUtils.cleanPromptOutput(llmValue);
                            JSONObject json = JSONObject.parseObject(llmValue);
                            ErAIUtils.sendMsgToErAssistant(sessionPair.getValue(), "subsidyIntoAccount", json, new JSONObject());
                        }
                    }
                }
            }
        }
    }

    //差旅申请单审核后发送消息
    private void sendTripreqAuditMsg(String opKey, DynamicObject[] bills) {
        if("audit".equals(opKey)&& ErEntityTypeUtils.isTripReqBill(bills[0].getDynamicObjectType().getName())){
            for (DynamicObject bill : bills) {
                Object pkId = bill.getPkValue();
                Pair<String, String> sessionPair = ErAIUtils.getSessionAndIdentifytype(bill.getDataEntityType().getName(), pkId);
                if(!StringUtils.isEmpty(sessionPair.getValue())) {
                    handleTripReqAuditMsg(bill,sessionPair);
                }
            }
        }
    }


    private Map<String, Object> buildTripReimbursePayMsg(DynamicObject bill) {
        // The applier's id and the bill currency make every amount string below use that user's
        // money format.
        Long userId = ErCommonUtils.getPk(bill.get("applier"));
        DynamicObject currency = bill.getDynamicObject("currency");
        String billNo = bill.getString("billno");
        String reimburseAmount = AmountFormatsUtil.formatMoneyByUser(userId, currency, bill.getBigDecimal("amount"));
        //汇总差旅费的机票、酒店、用车订单数量和金额
        int planeCount =0;
        BigDecimal planeAmount = BigDecimal.ZERO;
        int hotelCount =0;
        BigDecimal hotelAmount = BigDecimal.ZERO;
        int vehicleCount =0;
        BigDecimal vehicleAmount = BigDecimal.ZERO;
        String encashamountStr = AmountFormatsUtil.formatMoneyByUser(userId, currency, bill.getBigDecimal("encashamount"));
        // Totals are grouped by the localized expense item name; an entry without an item or name
        // falls into the "" bucket, for example two "Hotel" rows of 300 and 200 become one item of
        // 500.
        Map<String, BigDecimal> entryMap = new HashMap<>(8);
        DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
        for(DynamicObject trip :tripentry){
            DynamicObjectCollection entryEntity = trip.getDynamicObjectCollection("entryentity");
           for(DynamicObject n:entryEntity){
               DynamicObject expenseItem = n.getDynamicObject("expenseitem");
               BigDecimal entryamount = n.getBigDecimal("entryamount");
               String expenseName = expenseItem==null?"":(expenseItem.getLocaleString("name")==null?"":expenseItem.getLocaleString("name").getLocaleValue());
               BigDecimal nameTotal = entryMap.get(expenseName);
               if(nameTotal == null){
                   entryMap.put(expenseName,entryamount);
               }else{
                   entryMap.put(expenseName,entryamount.add(nameTotal));
               }
               //订单类型
               String orderType = n.getString("orderformid");
               // Only the three order form ids are counted per order type; rows with any other
               // value still go into the per-name totals above.
               switch (orderType){
                   case "er_hotelbill":
                       hotelCount+=1;
                       hotelAmount=hotelAmount.add(entryamount);
                       break;
                   case "er_planebill":
                       planeCount+=1;
                       planeAmount = planeAmount.add(entryamount);
                       break;
                   case "er_vehiclebill":
                       vehicleCount+=1;
                       vehicleAmount = vehicleAmount.add(entryamount);
                       break;
               }

           }
        }
        //对应的差旅申请单
        DynamicObjectCollection writeoffapply = bill.getDynamicObjectCollection("writeoffapply");
        // Both lists follow the write-off row order and are joined with commas, so rows A and B
        // give "A,B", and the request URL then carries the joined ids.
        String reqBillNos = writeoffapply.stream().map(m->m.getString("applybillno")).collect(Collectors.joining(","));
        String sourceapplybillids = writeoffapply.stream().map(m->m.getString("sourceapplybillid")).collect(Collectors.joining(","));
        JSONObject billJsonObj = new JSONObject();
        billJsonObj.put("hotelCount", hotelCount);
        billJsonObj.put("hotelAmount", hotelAmount);
        billJsonObj.put("planeCount", planeCount);
        billJsonObj.put("planeAmount", planeAmount);
        billJsonObj.put("vehicleCount", vehicleCount);
        billJsonObj.put("vehicleAmount", vehicleAmount);
        //报销金额
        billJsonObj.put("reimburseAmount", reimburseAmount);
        //单据编号
        billJsonObj.put("billNo", billNo);
        //差旅申请单号
        billJsonObj.put("reqBillNos", reqBillNos);
        billJsonObj.put("encashamount", encashamountStr);
        //移动端地址
        String url = String.format("#/form/%s_mob?pkId=%s",bill.getDataEntityType().getName(),bill.getPkValue());
        billJsonObj.put("url", url);
        //差旅申请单地址
        billJsonObj.put("reqUrl", String.format("#/form/%s_mob?pkId=%s","er_tripreqbill",sourceapplybillids));
        JSONArray items = new JSONArray();
        // The array is added before it is filled; the JSON object keeps the same array instance,
        // so items added later are serialized.
        billJsonObj.put("items", items);
        //汇总费用类型名称和费用
        for(Map.Entry<String, BigDecimal> entry :entryMap.entrySet()){
            JSONObject obj = new JSONObject();
            obj.put("name", entry.getKey());
            obj.put("amount", AmountFormatsUtil.formatMoneyByUser(userId, currency, entry.getValue()));
            items.add(obj);
        }
        billJsonObj.put("encashamount", encashamountStr);
        // The prompt input is the template key, a comma, and the serialized bill JSON in one
        // string.
        return ErAIUtils.syncCallGaiPromptService(2187973569844547584L,"tripReimbrsePayInfo,"+billJsonObj.toJSONString(),new HashMap<>(2));
    }

    private void handleTripReqAuditMsg(DynamicObject bill,Pair<String,String> sessionPair){
        DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");
        // Only the first trip entry drives the plan.
        DynamicObject entry = tripEntrys.get(0);
        if(entry!=null){
            String identifytype = sessionPair.getValue();
            //创建AI动画
            String topId = ThinkCardSender.startThinkCard(identifytype);
            String tripInfo = ErAIUtils.buildTripInfo(entry);
            Map<String, Object> outPut = invokeTripPlanAgent(tripInfo);
            //启动行程agents
            JSONArray agents = (JSONArray) outPut.get("agents");
            // When no agent list is returned, the top card shows the failure and nothing is saved
            // or called.
            if(agents == null || agents.size()==0){
                ThinkCardSender.editTopCard(sessionPair.getValue(), ResManager.loadKDString("行程规划失败", "er_ai_text_23", "fi-er-business"),0,0);
                return;
            }
            ThinkCardSender.editTopCard(identifytype, ResManager.loadKDString("多agent协作中...", "er_ai_text_24", "fi-er-business"),0,0);
            String planingId = ThinkCardSender.createPlaningCenterBottom(identifytype,ResManager.loadKDString("行程规划分析 Agent", "er_ai_text_25", "fi-er-business"), null, null,1,new String[]{topId});

            //发起动画
            String sub1Id = ThinkCardSender.createPlaningSubAgentCenterBottom(identifytype,ResManager.loadKDString("接收用户任务", "er_ai_text_26", "fi-er-business"), ResManager.loadKDString("识别用户意图：生成差旅出行方案", "er_ai_text_27", "fi-er-business"), new String[]{planingId});
            // Progress 100 marks the intent step as finished right away; the second step shows the
            // planning text returned by the prompt.
            ThinkCardSender.editPlaningSubAgentCenterBottom(identifytype,"",sub1Id,100,new String[]{planingId});
            String planning = (String)outPut.get("planning");
            String subId = ThinkCardSender.createPlaningSubAgentCenterBottom(identifytype,ResManager.loadKDString("生成任务计划", "er_ai_text_28", "fi-er-business"), "", new String[]{planingId});
            ThinkCardSender.editPlaningSubAgentCenterBottom(identifytype,planning,subId,100,new String[]{planingId});

            //组装推荐差旅agent数据
            MainEntityType er_agent_recommendplan = EntityMetadataCache.getDataEntityType("er_agent_recommendplan");
            // A new primary key is generated up front so the record can be saved as a new row and
            // passed to the agents.
            DynamicObject recommendplan = new DynamicObject(er_agent_recommendplan, ORM.create().genLongId(er_agent_recommendplan));
            recommendplan.set("sessionid", sessionPair.getKey());
            recommendplan.set("schemetype", "tripCard");
            recommendplan.set("tripinfo", tripInfo);
            recommendplan.set("billid", bill.getLong("id"));
            DynamicObjectCollection entryentity = recommendplan.getDynamicObjectCollection("entryentity");
            // The sequence starts at the current entry count (zero on a new object) and increases
            // by one per agent; each entry starts with status "0".
            int seq = entryentity.size();
            for (Object agent : agents) {
                DynamicObject entryObj = entryentity.addNew();
                entryObj.set("seq", seq++);
                entryObj.set("agentnumber", agent);
                entryObj.set("entrystatus", "0");
            }
            // The plan is saved before the agents are called, and the same object is passed to
            // them as "scheme" together with the bill.
            SaveServiceHelper.save(new DynamicObject[]{recommendplan});
            //调用agents产生结果
            Map<String,Object> params = new HashMap<>(3);
            params.put("scheme",recommendplan);
            params.put("bill",bill);
            // The tripThink flag tells the agent call that the progress-card animation is in use.
            params.put("tripThink",true);//动画使用
            // Agent numbers are turned into strings because callAgent takes a String array.
            String[] agentArray = agents.stream().map(Object::toString).toArray(String[]::new);
            CallAgentService.callAgent( agentArray, params);
        }
    }


    /**
     * 调用agent提示词，最多重复三次
     * @param tripInfo
     */
    private Map<String,Object> invokeTripPlanAgent(String tripInfo){
        // 最大重试次数
        int maxRetries = 3;
        boolean success = false;
        Map<String,Object> outPut = new HashMap<>();
        Map<String, String> variableMap = new HashMap<>();
        long promptId = 2184268422672993280L;
        Object[] promptParams = { promptId, tripInfo, variableMap };
        // The loop stops after the first attempt whose parsed JSON has a non-null "agents" key, or
        // after three attempts; for example, an exception on try 1 and a success on try 2 leave
        // try 3 unused.
        for (int retryCount = 0; retryCount < maxRetries && !success; retryCount++) {
            try {
                // The prompt id, trip text and an empty variable map are passed to the AI prompt
                // service's syncCall through service dispatch.
                Map<String,Object> apiResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", promptParams);
                if ((Boolean) apiResult.getOrDefault("status", false)) {//状态
                    Object data = apiResult.get("data");
                    if (data instanceof Map) {
                        String llmValue = (String)((Map)data).getOrDefault("llmValue", "");
                        String value = ErAIUtils.cleanPromptOutput(llmValue);
                        JSONObject json = JSONObject.parseObject(value);
                        // The parsed map replaces the earlier result even when it has no agents,
                        // so the caller may get a map without "agents"; when no attempt parses, it
                        // gets an empty map.
                        outPut = json.getInnerMap();
                        if(outPut.get("agents")!=null){
                            success = true;
                        }
                    }
                }else {
                    // A false status is only logged, and the loop tries again.
                    logger.info("fi.er.ErSendMsgOp.buildTripReqAuditMsg:{}",apiResult);
                }
            } catch (Exception e) {
                // 捕获异常并记录日志
                logger.error("fi.er.ErSendMsgOp.buildTripReqAuditMsg (retry {}):", retryCount + 1, e);
            }
        }
        return outPut;
    }


    /**
     * 发送日常费用报销付款消息
     * @param opKey
     * @param bills
     */
    private void sendReimbursePay(String opKey, DynamicObject[] bills) {
        // This branch runs for the same op key as the travel branch but only for daily
        // reimbursement bills.
        if("manualpay".equals(opKey)&& ErEntityTypeUtils.isDailyReimburseBill(bills[0].getDynamicObjectType().getName())) {
            for (DynamicObject bill : bills) {
                Object pkId = bill.getPkValue();
                Pair<String, String> sessionPair = ErAIUtils.getSessionAndIdentifytype(bill.getDataEntityType().getName(), pkId);
                if(!StringUtils.isEmpty(sessionPair.getValue())) {
                    String templateNum = "dailyReimbrsePayInfo,";
                    // The primary key is parsed from its string form into a Long, so it must be
                    // numeric.
                    JSONObject jsonObject = ErAIUtils.buildReimburseBillInfo(bill.getDynamicObjectType().getName(), Long.valueOf( bill.getPkValue().toString()));
                    // The request goes to the same prompt id as the travel payment message and is
                    // told apart by the "dailyReimbrsePayInfo," template prefix.
                    Map<String, Object> apiResult = ErAIUtils.syncCallGaiPromptService(2187973569844547584L, templateNum + jsonObject.toJSONString(), new HashMap<>(2));
                    if ((Boolean) apiResult.getOrDefault("status", false)) {//状态
                        Object data = apiResult.get("data");
                        if (data instanceof Map) {
                            String llmValue = (String)((Map)data).getOrDefault("llmValue", "");
                            llmValue = ErAIUtils.cleanPromptOutput(llmValue);
                            JSONObject obj = JSON.parseObject(llmValue);
                            // The daily bill's result is sent under the same "subsidyIntoAccount"
                            // message key as the travel payment message.
                            ErAIUtils.sendMsgToErAssistant(sessionPair.getValue(), "subsidyIntoAccount", obj, new JSONObject());
                        }
                    }
                }
            }
        }
    }
}
