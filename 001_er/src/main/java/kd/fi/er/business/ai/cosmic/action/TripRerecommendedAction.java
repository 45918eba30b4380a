/*
 * Re-runs recommendation agents for a user's travel plan. "prompt_output" is parsed as a JSON
 * array, and each non-blank element is cleaned and read for comma-separated "agents" and an
 * optional "userInput". The plan (er_agent_recommendplan) is found by session id. If none exists,
 * the user's five newest travel requests with status "E" are searched, and either a plan already
 * linked to one of them is reused or a new "tripCard" plan is built. That plan is saved under the
 * current session. The think card is then started when an identify type is cached, and
 * CallAgentService.callAgent receives the agents together with callParams.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.agent.CallAgentService;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 宇宙助手-行程重新推荐
 */
public class TripRerecommendedAction implements IGPTAction {

	private static final Log logger = LogFactory.getLog(TripRerecommendedAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		Map<String, String> returnParams = new HashMap<>(16);
		if (params == null) {
			logger.error("Parameters are null for invokeAction.");
			returnParams.put("info", "param is null");
			return returnParams;
		}
		// 这里是一个JSONArray
		String promptOutput = params.get("prompt_output");

		// A null parse result is handled by the array != null condition in the loop.
		JSONArray array = JSON.parseArray(promptOutput);
		logger.info("TripRerecommendedAction JSONArray: {}",  array);


		for (int i = 0; array != null && i < array.size(); i++) {

			String str = array.getString(i);
			if (StringUtils.isBlank(str)) {
				continue;
			}
			str= ErAIUtils.cleanPromptOutput(str);
			try{

			// A parse or processing failure for one element is caught below, logged, and the loop
			// moves on to the next element.
			JSONObject jsonObject = JSON.parseObject(str);

		String agents = jsonObject.getString("agents");
		String intention= jsonObject.getString("userInput");

		// A blank agents value ends the whole call at once, and later array elements are not
		// processed.
		if (StringUtils.isBlank(agents)) {
			logger.error("Agents parameter is missing or empty.");
			returnParams.put("info", "Agents parameter is missing or empty.");
			return returnParams;
		}
		// 智能体执行 callParams 用于传递需要的参数
		Map<String, Object> callParams = new HashMap<>(3);
		// callParams starts with every incoming parameter, then gets the intention, flags, bill
		// and scheme added on top.
		callParams.putAll(params);
		if (StringUtils.isNotBlank(intention)) {
			callParams.put("intention", intention);
		}
		callParams.put("tripThink",true);

		// 多个agent编号用","隔开
		String[] agentArray = agents.split(",");
		//避免去除完空格就剩下","这种情况
		if (agentArray == null || agentArray.length == 0) {
			logger.error("No valid agents found after splitting.");
			returnParams.put("info", "No valid agents found after splitting.");
			return returnParams;
		}
		logger.info("callParams: {}", callParams);

		/***************给推荐方案赋值*******************/
		String sessionid = params.get("gaiSessionid");


		// 按会话查找推荐方案

		DynamicObject scheme = BusinessDataServiceHelper.loadSingle("er_agent_recommendplan", new QFilter[]{new QFilter("sessionid", "=",sessionid)});

			//按会话没有找到时，需要找到最新的推荐方案
			if (scheme == null) {
				//出差申请单参数
				QFilter qFilter = new QFilter("applier", "=", RequestContext.get().getCurrUserId());
				qFilter.and(new QFilter("billstatus", "=", "E"));
				//找到最新的出差申请（最新五条里面有已经关联推荐方案的也可以，用的那条就行）生成推荐方案
				DynamicObject[] reqBills = ErOrm.load("kd.fi.er.business.ai.cosmic.action.TripRerecommendedAction", "er_tripreqbill", new QFilter[]{qFilter}, "createtime desc", 0, 5);
				// An empty result does not stop here; the loop below simply does not run and the
				// scheme stays null.
				if (reqBills == null) {
					returnParams.put("errorMsg", "schema is null");
					return returnParams;
				}
				for (DynamicObject reqBill:reqBills){
					// "bill" is overwritten on each pass, so it ends up as the request whose plan
					// was saved, or the last request tried.
					callParams.put("bill",reqBill);


					Object billIdObj = reqBill.get("id");
					// 先查询billid是否能有单据如果有优化成修改，避免重复刷新
					scheme = BusinessDataServiceHelper.loadSingle("er_agent_recommendplan", new QFilter[]{new QFilter("billid", "=",billIdObj)});

					// 没查询到则新建此单据
					if (scheme == null) {
						logger.info("推荐方案为空，当前用户申请单号为{},id为{}", reqBill.get("billno"),reqBill.get("id"));

						// 创建推荐方案
						MainEntityType er_agent_recommendplan = EntityMetadataCache.getDataEntityType("er_agent_recommendplan");

						scheme = new DynamicObject(er_agent_recommendplan, ORM.create().genLongId(er_agent_recommendplan));
						scheme.set("sessionid",sessionid);
						scheme.set("schemetype", "tripCard");

						// A request without trip rows cannot give trip info; the scheme is reset
						// so the half-built plan is not saved, and the next request is tried.
						if (reqBill.getDynamicObjectCollection("tripentry").isEmpty()){
							scheme = null;
							continue;
						}

						DynamicObject tripentry = reqBill.getDynamicObjectCollection("tripentry").get(0);
						String tripInfo = ErAIUtils.buildTripInfo(tripentry);

						scheme.set("tripinfo", tripInfo);
						scheme.set("billid", reqBill.getLong("id"));
						// 基础数据准备完毕 写智能体子单据
						DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
						// Sequence numbers continue from the current entry count; for a new plan
						// with agents "a,b" they are 0 and 1, each with entry status "0".
						int seq = entryentity.size();
						for (String agent : agentArray) {
							DynamicObject entryObj = entryentity.addNew();
							entryObj.set("seq", seq++);
							entryObj.set("agentnumber",agent);
							entryObj.set("entrystatus", "0");
						}
				}
					// Writing the current session id onto a reused plan lets the next call find it
					// by session directly.
					scheme.set("sessionid",sessionid);
					SaveServiceHelper.save(new DynamicObject[]{scheme});
					// Only the first request that produces a plan is used.
					break;
			}
		}else {
				// reRecommended is set only when a plan already existed for this session.
				callParams.put("reRecommended",true);
			}
		// scheme can still be null here when no candidate request had trip rows.
		callParams.put("scheme",scheme);

		String identifytype = AppCache.get("er").get("ErAI" + sessionid, String.class);

		if (StringUtils.isNotBlank(identifytype)) {
			ThinkCardSender.startThinkCard(identifytype);
		}


		logger.info("scheme sessionid:{}", scheme == null ? "null" : scheme.get("sessionid"));

			// Agents are called once per array element that reaches this point, each time with the
			// full list from that element.
			CallAgentService.callAgent(agentArray, callParams);
		}catch (Exception e){
				logger.info("TripRerecommendedAction str :{},error{}", str, e);
			}

		}
		return returnParams;
	}


}
