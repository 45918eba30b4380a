/*
 * Runs a set of named agents for a recommended travel plan and records their results on the plan's
 * detail rows. callAgent checks the scheme object in the parameters and hands the work to a
 * background task that calls callAgents. callAgents runs the agents one after another or in
 * parallel, depending on the h5.ai.isSync setting, and collects rows in shared lists. It writes
 * those rows in one transaction after every agent has finished. During booking, order ids become
 * new order rows and set the booked flag. The progress card is finished and the recommendation
 * card sent only when the writes succeed.
 */
package kd.fi.er.business.ai.agent;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.bean.RecommendPlanBean;
import kd.fi.er.business.ai.agent.handle.AgentServiceWrapper;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class CallAgentService {
    private static Log logger = LogFactory.getLog(CallAgentService.class);

    /**
     * Builds a RecommendPlanBean from the scheme's primary key, sessionid, schemetype and billid.
     * It then schedules callAgents as a low-frequency task under the current request context, so
     * the caller returns before any agent runs. A missing or mistyped input is only logged and
     * nothing is scheduled; billid may be null.
     */
    public static void callAgent(String[] agents, Map<String, Object> params) {
        logger.info("callAgent" + StringUtils.join(agents, ","));
        if (params != null && params.containsKey("scheme")) {
            Object schemeObj = params.get("scheme");
            if (schemeObj instanceof DynamicObject) {
                DynamicObject recommendPlan = (DynamicObject) schemeObj;
                Object pkValueObj = recommendPlan.getPkValue();
                String sessionId = (String) recommendPlan.get("sessionid");
                String schemeType = (String) recommendPlan.get("schemetype");
                Long billid = (Long) recommendPlan.get("billid");
                // The primary key must be a Long, and a null sessionid or schemetype also stops
                // the call here.
                if (pkValueObj instanceof Long && sessionId != null && schemeType != null) {
                    Long pkValue = (Long) pkValueObj;
                    RecommendPlanBean plan = new RecommendPlanBean(pkValue, sessionId, schemeType, billid);
                    try {
                        ThreadService.execute(
                                () -> callAgents(agents, params, plan),
                                TaskType.ER_LOWFREQUENCYTASK_TASK,
                                RequestContext.get());
                    } catch (Exception e) {
                        // Only a failure to submit the task lands here; failures inside callAgents
                        // never reach this caller.
                        logger.error("callAgents", e);
                    }
                } else {
                    logger.info("scheme属性值为空或类型不匹配");
                }
            } else {
                logger.info("scheme类型不匹配");
            }
        } else {
            logger.info("params为空或不包含'scheme'");
        }
    }


    /**
     * Runs each agent in agents and collects one status row per agent: status 1 with the formatted
     * value, or status 2 with the error text. The rows are keyed by the plan's fid and the agent
     * number. The params keys tripThink, confirmBooking and reRecommended turn on progress-card
     * updates, turn on booking mode and choose the card title. A failing agent does not stop the
     * others; it only becomes a status 2 row.
     */
    public static void callAgents(String[] agents, Map<String, Object> params, RecommendPlanBean plan) {
        // Sets value, status and booked flag for one agent's detail row, taking parameters from
        // paramsList in this order.
        final String updateSql = "update t_er_recomplandetail set fagentvalue_tag = ?, fentrystatus = ?, fisbook = ? where fid = ? and fagentnumber = ?";
        // Marks a single detail entry as booked, by entry id.
        final String updateIsBookSql = "update t_er_recomplandetail set  fisbook = ? where fentryid = ?";

        // Adds one order row per booked order: plan fid, new entry id, sequence, the agent's
        // detail entry id and the order number.
        final String insertSql = "insert into t_er_recomplanorder (fid, fentryid, fseq, fagententryid, fordernum) values (?, ?, ?, ?, ?)";

        int insertSize = 0;
        long[] entryIds = new long[agents.length];
        // Synchronized because in parallel mode several tasks append to these lists at once.
        List<Object[]> paramsList = Collections.synchronizedList(new ArrayList<>());
        //fisbook=true时
        List<Object[]> isBookParamsList = Collections.synchronizedList(new ArrayList<>());
        List<Object[]> paramsInsList = Collections.synchronizedList(new ArrayList<>());

        DynamicObjectCollection entryentity = null;
        Set<String> recomAgentnumbers = null;
        // True runs the agents one after another in this thread; false submits one task per agent
        // and waits for all of them.
        boolean isSync = ErStdConfig.getBoolean("h5.ai.isSync");
        if (params.get("tripThink") != null) {
            Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
            // Starts the progress card at 0 of agents.length steps.
            ThinkCardSender.editTopCard(sessionPair.getValue(), ResManager.loadKDString("多agent协作中...", "er_ai_text_24", "fi-er-business"), 0, agents.length);
        }
        //确定预订的时候从源单据取数字段，推荐方案单据传过来的entry.id,需要更新fisbook字段
        if (params.get("confirmBooking") != null) {
            // Loads the detail entries, to map agent numbers to entry ids, and the existing order
            // entries, to continue their sequence.
            DynamicObject rec = BusinessDataServiceHelper.loadSingle(plan.getFid(), "er_agent_recommendplan", "id,entryentity.id,orderentry.id,entryentity.agentnumber");
            entryentity = rec.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection orderentry = rec.getDynamicObjectCollection("orderentry");
            insertSize = orderentry.size();
            // One id per agent: each agent adds at most one order row, so size never exceeds
            // agents.length and the index stays inside this array.
            entryIds = DB.genLongIds("t_er_recomplanorder",agents.length);
            // Agent numbers whose detail rows are flagged as booked when a booking succeeds; a
            // null set skips that flagging.
            recomAgentnumbers = (Set<String>) params.get("recomAgentnumbers");
            plan.setTitle(ResManager.loadKDString("您已成功预订，以下是您的行程信息，结合当地天气、交通情况，给您提供了出行建议，记得仔细阅读哦～", "er_ai_text_30", "fi-er-business"));
            // A booking result needs no further confirmation, so the card gets no confirm button.
            plan.setNeedConfirm(false);
        } else if (params.get("reRecommended") != null) {
            plan.setTitle(ResManager.loadKDString("已根据您的要求，重新调整了出行方案", "er_ai_text_32", "fi-er-business"));
            plan.setNeedConfirm(true);
        } else {
            plan.setTitle(ResManager.loadKDString("结合您的历史出行个人偏好、企业的差旅标准，为您量身定制了一站式商旅出行方案", "er_ai_text_33", "fi-er-business"));
            plan.setNeedConfirm(true);
        }
        // Progress counter for the top card; it starts at 1 so the first finished agent reports
        // step 1.
        AtomicInteger count = new AtomicInteger(1);
        //orderentry
        AtomicInteger size = new AtomicInteger(0);
        if (isSync) {
            for (String agentNo : agents) {
                try {
                    // A null result from the factory is recorded as a failure row rather than
                    // skipped.
                    IAgentService agent = AgentServiceFactory.createService(agentNo);
                    if (agent != null) {
                        if (params.get("tripThink") != null) {
                            Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                            // When progress cards are on, wraps the agent with the session's
                            // identify type.
                            agent = new AgentServiceWrapper(agent, sessionPair.getValue());
                        }
                        HashMap<String, Object> threadParams = new HashMap<>();
                        // Each agent gets its own copy of the map, so keys it adds or removes do
                        // not reach params or other agents; the values themselves are shared.
                        threadParams.putAll(params);
                        Map<String, Object> responseMap = agent.execute(threadParams);
                        logger.info(responseMap == null ? "null" : responseMap.toString());
                        JSONObject angetValue = agent.formatAgentValue(threadParams, responseMap);
                        String angetValueStr = (angetValue == null) ? "null" : angetValue.toJSONString();
                        Boolean fisbook = false;
                        //查询是否成功
                        if (params.get("confirmBooking") != null && null != angetValue && StringUtils.isNotBlank(angetValue.getString("order_id"))) {
                            fisbook = true;
                            Long entryId = 0l;
                            if (null != entryentity) {
                                //更新源单据
                                for (DynamicObject angetEntry : entryentity) {
                                    String agentnumber = angetEntry.getString("agentnumber");
                                    if (agentNo.equals(agentnumber)) {
                                        // The last entry with this agent number wins; if none
                                        // matches, entryId stays 0 in the order row.
                                        entryId = angetEntry.getLong("id");
                                    }
                                    if (null != recomAgentnumbers && recomAgentnumbers.contains(agentnumber)) {
                                        Long recomEntryId = angetEntry.getLong("id");
                                        // Runs once per successful booking, so the same entry id
                                        // can be queued more than once; each repeat sets the same
                                        // flag.
                                        isBookParamsList.add(new Object[]{fisbook, recomEntryId});
                                    }
                                }
                            }
                            //这里一个agent的，不同订单号需要产生新的orderentry
                            paramsInsList.add(new Object[]{plan.getFid(), entryIds[size.get()], insertSize+(size.get()+1),entryId, angetValue.getString("order_id")});
                            size.addAndGet(1);
                        }
                        // Written for every agent that ran, booked or not; fisbook is true only in
                        // booking mode with a non-blank order_id.
                        paramsList.add(new Object[]{angetValueStr,"1", fisbook, plan.getFid(), agentNo});
                    } else {
                        handleException(agentNo, plan, paramsList,new Throwable("agent is null"));
                    }
                    if (params.get("tripThink") != null) {
                        Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                        // Advances the progress card by one step after each agent, success or
                        // failure, unless an exception skips this line.
                        ThinkCardSender.editTopCard(sessionPair.getValue(), null, count.getAndIncrement(), agents.length);
                    }
                } catch (Exception e) {
                    logger.info("callAgents Exception", e);
                    handleException(agentNo, plan, paramsList,e);
                }
            }
        } else {
            // Holds one future per agent so the writes below wait for all of them.
            List<Future<?>> futures = Lists.newArrayListWithExpectedSize(8);
            for (String agentNo : agents) {
                final IAgentService agent = AgentServiceFactory.createService(agentNo);
                IAgentService finalAgent;
                if (agent != null && params.get("tripThink") != null) {
                    Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                    finalAgent = new AgentServiceWrapper(agent, sessionPair.getValue());
                } else {
                    finalAgent = agent;
                }
                // Lambda bodies may only capture effectively final locals, and entryIds,
                // entryentity, insertSize and recomAgentnumbers are reassigned above, so these
                // copies fix the values for the task.
                long[] finalEntryIds = entryIds;
                DynamicObjectCollection finalEntryentity = entryentity;
                int finalInsertSize = insertSize;
                Set<String> finalRecomAgentnumbers = recomAgentnumbers;
                Future<?> future = ThreadService.submit(() -> {
                    try {
                    if (finalAgent != null) {
                        HashMap<String, Object> threadParams = new HashMap<>();
                        threadParams.putAll(params);
                        Map<String, Object> responseMap = finalAgent.execute(threadParams);
                        logger.info(responseMap == null ? "null" : responseMap.toString());
                        JSONObject angetValue = finalAgent.formatAgentValue(threadParams, responseMap);
                        String angetValueStr = (angetValue == null) ? "null" : angetValue.toJSONString();
                        Boolean fisbook = false;
                        //查询是否成功
                        if (params.get("confirmBooking") != null && null != angetValue && StringUtils.isNotBlank(angetValue.getString("order_id"))) {
                            fisbook = true;
                            Long entryId = 0l;
                            if (null != finalEntryentity) {
                                //更新源单据
                                for (DynamicObject angetEntry : finalEntryentity) {
                                    String agentnumber = angetEntry.getString("agentnumber");
                                    if (agentNo.equals(agentnumber)) {
                                        entryId = angetEntry.getLong("id");
                                    }
                                    if (null != finalRecomAgentnumbers && finalRecomAgentnumbers.contains(agentnumber)) {
                                        Long recomEntryId = angetEntry.getLong("id");
                                        isBookParamsList.add(new Object[]{fisbook, recomEntryId});
                                    }
                                }
                            }
                            //这里一个agent的，不同订单号需要产生新的orderentry
                            int index = size.getAndIncrement();
                            paramsInsList.add(new Object[]{plan.getFid(), finalEntryIds[index], finalInsertSize+(index+1),entryId, angetValue.getString("order_id")});
                        }
                        paramsList.add(new Object[]{angetValueStr,"1", fisbook, plan.getFid(), agentNo});
                    } else {
                        handleException(agentNo, plan, paramsList, new Throwable("agent is null"));
                    }
                    if (params.get("tripThink") != null) {
                        Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                        // Tasks finish in any order, so step numbers follow completion order, not
                        // the order of agents.
                        ThinkCardSender.editTopCard(sessionPair.getValue(), null, count.getAndIncrement(), agents.length);
                    }
                    } catch (Exception e) {
                        logger.info("callAgents Exception", e);
                        handleException(agentNo, plan, paramsList, e);
                    }
                    return null;
                }, TaskType.ER_TRIP_TASK, RequestContext.get());
                futures.add(future);
            }
            // Waits for every task before writing. An exception inside a task is recorded by the
            // task itself as a failure row for that agent.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    logger.error("Exception occurred while executing agent task", e);
                }
            }
        }

        // Cleared when a batch write fails; then neither the final progress step nor the card is
        // sent.
        boolean isSuccess = true;
        //更新状态到单据
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!paramsList.isEmpty()) {
                    // Writes status rows first, then new order rows, then booked flags, all within
                    // the one transaction.
                    DB.executeBatch(DBRoute.of("er"), updateSql, paramsList);
                }
                if (!paramsInsList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), insertSql, paramsInsList);
                }
                if (!isBookParamsList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("er"), updateIsBookSql, isBookParamsList);
                }
            } catch (Exception e) {
                // 必须标记回滚，告知TXManager此事务需要回滚
                txHandle.markRollback();
                // Rethrown so the outer catch logs it and clears isSuccess.
                throw e;
            }
        } catch (Exception e) {
            isSuccess = false;
            logger.error("update recomplandetail",e);
        }

        if (isSuccess) {
            if (params.get("tripThink") != null) {
                Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                // Sets the progress card to its last step, agents.length of agents.length.
                ThinkCardSender.editTopCard(sessionPair.getValue(), ResManager.loadKDString("思考完成", "er_ai_text_31", "fi-er-business"), agents.length, agents.length);
            }
            ReCommandCardService reCommandCardService = new ReCommandCardService();
            // Only plans whose schemetype ReCommandCardService accepts are sent; the boolean
            // result is not used here.
            reCommandCardService.sendCard(plan);
        }
    }

    /**
     * 处理异常，记录为执行失败
     */
    private static void handleException(String agentNo, RecommendPlanBean plan, List<Object[]> paramsList, Throwable ex) {
        // Stores the error text as the agent value, with status 2 and booked false, in the column
        // order of updateSql.
        String eStr = ThrowableHelper.toString(ex);
        paramsList.add(new Object[]{eStr, "2", false, plan.getFid(), agentNo});
    }
}
