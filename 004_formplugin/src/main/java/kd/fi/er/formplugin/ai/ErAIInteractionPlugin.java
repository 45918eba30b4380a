/*
 * Runs the server side of a mobile AI chat page whose front end is the custom control "er_gpt".
 * preOpenForm refuses the page to users with no phone number, and afterBindData pushes the
 * WebSocket and payment-code settings to the control. After that, customEvent sends each control
 * event to one handler. newChat must succeed before the other handlers can work, because it stores
 * the session id in the page cache and maps "ErAI"+sessionId to this page id in the shared "er"
 * AppCache. chatWithAI, stopStream, setLocation and beforeClosed all read that session id, and
 * beforeClosed removes the AppCache entries it keys.
 */
package kd.fi.er.formplugin.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.ai.agent.CallAgentService;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * The page cache holds the state shared across events: "sessionId" written by newChat,
 * "assistantId" filled lazily by getAssistantId, and "attachmentFiles", which lives only between
 * the two halves of a routed chat in chatWithAI.
 */
public class ErAIInteractionPlugin extends AbstractMobFormPlugin {

    private static final Log log = LogFactory.getLog(ErAIInteractionPlugin.class);

    /**
     * reNameHistory looks up a record of this entity by its number, and that number is the chat
     * session id.
     */
    private static final String CHATHISTORY = "er_chat_history";

    /**
     * Evaluates to 36000 and is passed as the AppCache timeout for the page-id entry in newChat;
     * setLocation writes the same literal value for the city entry.
     */
    private static final int TIMEOUT = 3600 * 10;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long currUserId = RequestContext.get().getCurrUserId();
        if (currUserId != 0) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "phone", new QFilter[]{new QFilter("id", "=", currUserId)});
            if (user != null) {
                String phoneStr = user.getString("phone");
                if (StringUtils.isBlank(phoneStr)) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("由于《生成式人工智能服务管理暂行办法》规定，大模型接入需要实名，请联系管理员维护您的手机号后再使用。", "ER-D-315483", "fi-er-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        getView();
        // Everything goes into one "wsConfig" message: the socket URL, the privacy-agreement flag,
        // the user name, and the payment-code keys from getQYMServer.
        CustomControl er_gpt = getControl("er_gpt");
        Map<String, Object> wsParams = new HashMap<>(6);
        Map<String, Object> data = new HashMap<>(6);
        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        data.put("url", getWebSocketURL(webUrl));
        Boolean agree = getGaiPrivacy();
        data.put("agree", agree);
        data.put("username", RequestContext.get().getUserName());
        Map<String, Object> server = getQYMServer();
        // The server keys (pageType, needEmployeeActive, appId and possibly enterpriseId) do not
        // overlap the keys set above, so putAll only adds entries.
        data.putAll(server);
        wsParams.put("method", "wsConfig");
        wsParams.put("data", data);
        er_gpt.setData(wsParams);
    }

    /**
     * The result always has pageType, needEmployeeActive and appId. enterpriseId is added only
     * when the supplier record exists and either single-company mode supplies "orationid" or a
     * company row matches the user's accounting org.
     */
    private Map<String, Object> getQYMServer() {
        Map<String, Object> serverMap = new HashMap<>();
        DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{new QFilter("number", "=", Supplier.ALIQIYEMA.getValue())});
        serverMap.put("pageType", "payment-code");
        serverMap.put("needEmployeeActive", true);
        serverMap.put("appId", "YOUR_APP_ID");
        if (null != server) {
            boolean isMultiCompanyId = server.getBoolean("multicompanyid");
            if (isMultiCompanyId) {
                // 查询当前用户所属组织
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
                if (null != user) {
                    // Stays 0 when the user has no entry that is both not part-time and has a
                    // department; getAccountOrgId is then called with 0.
                    Long deptId = 0L;
                    DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
                    if (null != userEntrys) {
                        // The first non-part-time entry with a department wins, and any later
                        // entries are ignored.
                        for (DynamicObject userEntry : userEntrys) {
                            DynamicObject dept = userEntry.getDynamicObject("dpt");
                            boolean isPartjob = userEntry.getBoolean("ispartjob");
                            if (!isPartjob && null != dept) {
                                deptId = dept.getLong("id");
                                break;
                            }
                        }
                        // 查询组织所属账套
                        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(deptId, true);
                        // 匹配对应组织
                        DynamicObjectCollection companyinfoentity = server.getDynamicObjectCollection("companyinfoentity");
                        // The first company row whose account org primary key equals accountOrgId
                        // supplies enterpriseId. Objects.equals also compares null keys without
                        // throwing.
                        for (DynamicObject entry : companyinfoentity) {
                            DynamicObject accountorg = entry.getDynamicObject("accountorg");
                            if (Objects.equals(ErCommonUtils.getPk(accountorg), accountOrgId)) {
                                serverMap.put("enterpriseId", entry.getString("companyid"));
                                break;
                            }
                        }
                    }
                }
            } else {
                // Single-company mode uses one id from the supplier header, whatever the user's
                // organisation.
                serverMap.put("enterpriseId", server.getString("orationid"));
            }
        }
        return serverMap;
    }

    private Boolean getGaiPrivacy() {
        // Falls back to false when the service call throws. A null returned by the service is
        // passed through as null.
        Boolean agree = false;
        try {
            agree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiPrivacyService", "isUserAgree");
        } catch (Exception e) {
            log.error("GaiPrivacyService", e);
        }
        return agree;
    }


    public String getWebSocketURL(String webUrl) {
        if (webUrl.startsWith("https")) {
            return webUrl.replace("https://", "wss://") + "/msgwatch/";
        } else if (webUrl.startsWith("http")) {
            return webUrl.replace("http://", "ws://") + "/msgwatch/";
        } else {
            return webUrl;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();

        // Events from other controls are ignored. Any exception a handler throws, including parse
        // and cast failures, is logged and shown to the user as an error notification carrying its
        // message.
        if(key.equals("er_gpt")){
            try {
                invokeCustomEvent(eventName, eventArgs);
            } catch (Exception exception) {
                log.error(exception);
                String message = exception.getMessage();
                getView().showErrorNotification(message);
            }
        }
    }

    private void invokeCustomEvent(String eventName, String eventArgs) {
        // The event arguments are parsed once, and the same object goes to every handler, some of
        // which change it in place.
        JSONObject params = JSON.parseObject(eventArgs);
        switch (eventName) {
            case "newChat":
                // 新建会话并建立连接
                newChat();
                break;
            case "chat":
                // 对话调用方法
                chatWithAI(params);
                break;
            case "stopStream":
                // 结束对话
                stopStream(params);
                break;
            case "queryHistory":
                // 查询最近会话列表
                ErAIUtils.queryHistory(RequestContext.get().getCurrUserId(), getView(), params);
                break;
            case "deleteHistory":
                // 删除历史会话
                ErAIUtils.deleteHistory(params, getView());
                break;
            case "reNameHistory":
                // 重命名历史会话
                reNameHistory(params);
                break;
            case "chatHistory":
                // 查询会话历史消息
                ErAIUtils.chatHistory(params);
                break;
            case "feedback":
                // 对消息进行打分
                ErAIUtils.feedback(params);
                break;
            case "queryHistoryDetail":
                // 查询历史会话
                ErAIUtils.queryHistoryDetail(params, getView(), RequestContext.get().getCurrUserId());
                break;
            case "question":
                // After the usual question handling, YZJInvoke may also start a chat if "question"
                // is the configured YZJ trigger event.
                ErAIUtils.question(params, getView());
                YZJInvoke("question", params);
                break;
            case "location":
                // 获取位置信息
                setLocation(params);
                break;
            case "confirmBooking":
                // 确认行程信息
                confirmBooking(params);
                break;
            case "signPrivacyAgreement":
                // 用户签署隐私协议
                signPrivacyAgreement(params);
                break;
            case "confirmCheckbox":
                // 确认多选
                confirmCheckbox(params);
                break;
            case "savePersonalPreferences":
                // 保存个人偏好设置
                String preferences = params.getString("data");
                ErAIUtils.savePersonalPreferences(RequestContext.get().getCurrUserId(), preferences);
                break;
            case "queryPersonalPreferences":
                // 查询个人偏好设置
                ErAIUtils.setErgptData("queryPersonalPreferences", ErAIUtils.queryPersonalPreferences(RequestContext.get().getCurrUserId()), getView());
                break;
            case "workbench":
                // 查询工作台信息
                ErAIUtils.setErgptData("workbench", ErAIUtils.workbench(RequestContext.get().getCurrUserId()), getView());
                break;
            // "showBillForm" and any unknown event name deliberately do nothing.
            case "showBillForm":
            default:
                break;
        }
    }

    /**
     * Does work only when the form was opened with Source "YZJ", a non-blank "YZJCacheKey" custom
     * parameter, and eventName equal to the configured "ai.h5.yzj.Timing". Callers pass "question"
     * or "location", so the configuration picks which of the two triggers the chat.
     */
    private void YZJInvoke(String eventName, JSONObject params) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object source = customParams.get("Source");
        Object cacheKeyParam = customParams.get("YZJCacheKey");
        String timing = ErStdConfig.get("ai.h5.yzj.Timing");
        if (("YZJ").equals(source) && null != cacheKeyParam && StringUtils.isNotBlank(cacheKeyParam.toString()) && eventName.equals(timing)) {
            try {
                // Waits 20 ms by default, or the configured "ai.h5.yzj.delay". A non-numeric value
                // makes parseInt throw, and interruption is rethrown unchecked; customEvent
                // reports either one.
                int millis = 20;
                String delay = ErStdConfig.get("ai.h5.yzj.delay");
                if (delay != null){
                    millis = Integer.parseInt(delay);
                }
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            String YZJCacheKey = cacheKeyParam.toString();
            // The question text is read from the application cache under "ErAI"+YZJCacheKey and
            // becomes the chat input, replacing any "input" already in params.
            String input = AppCache.get("er").get("ErAI" + YZJCacheKey, String.class);
            log.info(" YZJ sessionHistory:" + input);
            params.put("input", input);

            // newChat stored this page's id under "ErAI"+sessionId. The "create" status message is
            // therefore addressed by page id before chatWithAI sends the text.
            String identifyType = AppCache.get("er").get("ErAI" + getChatSessionId(), String.class);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status","create");
            MsgSendFactory.getSender().send(identifyType, jsonObject.toJSONString());
            chatWithAI(params);
        }
    }

    private void signPrivacyAgreement(JSONObject params) {
        // The true default survives only if reading "agree" throws. A missing key makes getBoolean
        // return null, and that null is what gets passed to the service.
        Boolean agree = true;
        try {
            agree = params.getBoolean("agree");
        } catch (Exception e) {
            log.error("agree", e);
        }
        DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiPrivacyService", "signPrivacyAgreement", "USER_PRIVACY_POLICY", agree);
    }

    /**
     * 缓存定位城市并返回天气信息
     */
    private void setLocation(JSONObject params) {
        // Nothing is cached or sent back when the city is empty, so the control gets no "location"
        // reply in that case.
        String sessionId = getChatSessionId();
        String city = params.getString("city");
        log.error("location city is {}",city);
        if (StringUtils.isNotEmpty(city)) {
            // The city is kept per session under "ErAILocation"+sessionId; beforeClosed removes
            // it.
            AppCache.get("er").put("ErAILocation" + sessionId, city, 3600 * 10);
            // This runs before the weather lookup, so a YZJ-triggered chat can start first.
            YZJInvoke("location", params);
            //城市编码获取不到时，默认按深圳显示
            DynamicObjectCollection bdAdmindivision = QueryServiceHelper.query("bd_admindivision", "id,name,areacode",
                    new QFilter[]{new QFilter("name","like","%"+city+"%"),new QFilter("iscity","=",true)});
            String districid = "440300";
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String startDateStr = df.format(new Date());
            // The first matching city row with a non-blank area code supplies districid. If none
            // matches, the preset default code stays.
            if (bdAdmindivision != null && bdAdmindivision.size() > 0) {
                for (int i = 0;i<bdAdmindivision.size();i++){
                    if (!StringUtils.isBlank(bdAdmindivision.get(i).getString("areacode"))){
                        districid = bdAdmindivision.get(i).getString("areacode");
                        // 直辖市编码加100
                        if ("310000".equals(districid) || "500000".equals(districid) || "120000".equals(districid)
                                || "110000".equals(districid)){
                            // For example, "310000" becomes 310100 and then "310100". Other codes
                            // pass through unchanged.
                            districid = String.valueOf(Integer.parseInt(districid) + 100);
                        }
                        break;
                    }
                }
            }
            Map<String, Object> data = new HashMap<>(1);
            // The weather is built for today's date, formatted as yyyy-MM-dd, and the resolved
            // district code.
            data.put("weather", ErAIUtils.buildWeatherJsonObject(startDateStr, districid, "all", false, null));
            data.put("status", "success");
            ErAIUtils.setErgptData("location", data, getView());
        }
    }

    /**
     * 重命名ai会话
     */
    private void reNameHistory(JSONObject params) {
        // "id" here is the session id that is stored as the history record's number, not a
        // database key.
        String sessionId = params.getString("id");
        String name = params.getString("name");
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        DynamicObject chatBill = BusinessDataServiceHelper.loadSingle(CHATHISTORY, "id,number,name", new QFilter[]{new QFilter("number", "=", sessionId)});
        // A blank session id, an unknown session or a blank name all return silently without
        // telling the user.
        if (chatBill == null || StringUtils.isBlank(name)) {
            return;
        }
        // Names longer than 30 characters are cut. A 45-character name keeps its first 30, and a
        // 30-character name is saved as is.
        chatBill.set("name", name.length() > 30 ? name.substring(0, 30) : name);
        SaveServiceHelper.save(new DynamicObject[]{chatBill});
    }

    /**
     * 终止对话
     */
    private void stopStream(JSONObject params) {
        // The stop request pairs the page's own session id with the front end's taskId. A failure
        // is shown as a tip and is not passed on to customEvent.
        JSONObject chatParams = new JSONObject();
        chatParams.put("sessionId", getChatSessionId());
        chatParams.put("taskId", params.getString("taskId"));
        try {
            DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiService", "stopChat", chatParams.toJSONString());
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin", new Object[0]));
            log.error("ErAI-chat", e);
        }
    }

    /**
     * 发送对话
     */
    private void chatWithAI(JSONObject params) {
        // skillId and skillType start empty. Only the prompt-routing branch below fills them
        // before sending.
        JSONObject chatParams = new JSONObject();
        chatParams.put("sessionId", getChatSessionId());
        JSONObject messageJson = new JSONObject();
        messageJson.put("query", params.get("input"));
        messageJson.put("skillId", "");
        messageJson.put("skillType", "");
        // chatParams holds messageJson by reference, so every later change to messageJson, such as
        // query, inputParams or skill, is part of the JSON that is sent.
        chatParams.put("message", messageJson);
        RefObject<JSONArray> refObject = new RefObject<>();
        // Records the user message in the chat history and returns the attached files, if any,
        // through refObject.
        ErAIUtils.addChatHistoryBill(params, getView(), refObject);
        JSONArray files = refObject.getValue();
        // inputParams is created only when files exist. Later code that reads messageJson's
        // inputParams runs only under the same condition, so it finds this object.
        if(files != null && files.size() > 0){
            JSONObject inputParams = new JSONObject();
            messageJson.put("inputParams", inputParams);
            inputParams.put("files", files.toJSONString());
        }
        // Three paths follow. With no prompt configured, the message goes straight to chat. With a
        // prompt configured and a pending ask-user entry for this session, it also goes straight
        // to chat. Otherwise the configured prompt first picks a skill, and chat is then called
        // with that skill.
        String promptId = ErStdConfig.get("control_promptId");
        if (StringUtils.isEmpty(promptId)){
            try {
                DispatchServiceHelper.invokeBizService("ai", "gai",
                        "GaiService", "chat", chatParams.toJSONString());
            } catch (Exception e) {
                getView().showTipNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin", new Object[0]));
                log.error("ErAI-chat", e);
            }
        }else {
            String askUserCallbackMsgStr = FlowCacheData.getCache(getChatSessionId(), getChatSessionId() + "_ASK_USER");
            if (StringUtils.isNotEmpty(askUserCallbackMsgStr)){
                try {
                    DispatchServiceHelper.invokeBizService("ai", "gai",
                            "GaiService", "chat", chatParams.toJSONString());
                } catch (Exception e) {
                    getView().showTipNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin", new Object[0]));
                    log.error("ErAI-chat", e);
                }
            }else {
                if(files != null && files.size() > 0){
                    // The files are parked in the page cache so that the skill branch below can
                    // reattach them. That branch removes them on first read.
                    getPageCache().put("attachmentFiles", files.toJSONString());
                    JSONObject inputParams = (JSONObject)messageJson.get("inputParams");

                    if (StringUtils.isEmpty(askUserCallbackMsgStr)) {
                        classifyFiles(files, messageJson);
                        if (inputParams.containsKey("classifyFiles")) {
                            // A null query counts as "". For example, query "hotel" with
                            // classification JSON X becomes "hotel.classifyFiles:X".
                            String query = StringUtils.isEmpty(messageJson.getString("query")) ? "" : messageJson.getString("query");
                            messageJson.put("query",query + ".classifyFiles:" + inputParams.getString("classifyFiles"));
                        }
                    }
                }
                // If no assistant number is configured, getAssistantId returns null and parseLong
                // throws, which customEvent reports.
                Assistant assistant = getAssistant(Long.parseLong(getAssistantId()));
                List<Skill> skillList = getSkillList(getAssistantId());
                // Each skill becomes an {ID, DESCRIPTION} map, and the list is serialised into the
                // SKILL_LIST prompt variable. NAME is set only when the assistant record exists.
                List<Map<String, String>> skillMapList = new ArrayList<>(skillList.size());
                for (Skill sk : skillList){
                    Map<String, String> skillMap = new HashMap<>();
                    skillMap.put("ID", sk.getId());
                    skillMap.put("DESCRIPTION", sk.getServiceDes());
                    skillMapList.add(skillMap);
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Map<String, String> paraMap = new HashMap<>();
                if (assistant != null){
                    paraMap.put("NAME", assistant.getName());
                }
                paraMap.put("SKILL_LIST", JSON.toJSONString(skillMapList));
                // The prompt runs synchronously with the session's message history. A false or
                // missing "status" ends the method with nothing sent.
                Map<String, Object> apiresult = ErAIUtils.syncCallUseHistoryMsgGaiPromptService(getChatSessionId(),
                        Long.valueOf(promptId), messageJson.getString("query"), paraMap);
                if ((boolean)apiresult.getOrDefault("status",false)){
                    Object data = apiresult.get("data");
                    if (data instanceof Map){
                        String llmValue = (String) ((Map) data).getOrDefault("llmValue","");

                        // The cleaned output is parsed as JSON. The raw text before "</think>" is
                        // kept as a prefix: "abc</think>{…}" keeps "abc", and text with no tag
                        // gives "".
                        String value = ErAIUtils.cleanPromptOutput(llmValue);
                        if (llmValue.contains("</think>")){
                            int end = llmValue.indexOf("</think>");
                            llmValue = llmValue.substring(0, end).trim();
                        }else {
                            llmValue = "";
                        }
                        JSONObject json = JSONObject.parseObject(value);
                        // A result without "id" means no skill was chosen. The kept prefix plus
                        // the "tip" text is appended to the assistant's reply for this session.
                        if (!json.containsKey("id")){
                            llmValue = llmValue + json.getString("tip");
                            ErAIUtils.sendMsgToErAssistantBySessionId(getChatSessionId(), "append", llmValue, new JSONObject());
                        }else {
                            String attachmentFiles = getPageCache().get("attachmentFiles");
                            getPageCache().remove("attachmentFiles");
                            try {
                                // With a classification result and parked files, inputParams is
                                // replaced by a new object carrying the files under both "files"
                                // and "attachmentFiles". Otherwise the inputParams built earlier,
                                // if any, stay.
                                if(json.containsKey("classifyResult") && StringUtils.isNotEmpty(attachmentFiles)){
                                    JSONObject inputParams = new JSONObject();
                                    messageJson.put("inputParams", inputParams);
                                    JSONArray classifyResult = json.getJSONArray("classifyResult");
                                    String invoiceTemplateName = ErStdConfig.get("invoiceTemplateName");
                                    inputParams.put("files", attachmentFiles);
                                    inputParams.put("attachmentFiles", attachmentFiles);
                                }
                                messageJson.put("skillId", json.get("id"));
                                // The type comes from the skill whose id matches. If none matches,
                                // get() throws, and the catch below shows a tip.
                                messageJson.put("skillType", skillList.stream().filter(m-> m.getId().equals(json.getString("id"))).findAny().get().getType().name());
                                DispatchServiceHelper.invokeBizService("ai", "gai",
                                        "GaiService", "chat", chatParams.toJSONString());
                            } catch (Exception e) {
                                getView().showTipNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin", new Object[0]));
                                log.error("ErAI-chat", e);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * 新建会话
     */
    private void newChat() {
        // The session is created for the configured assistant, with callback info naming the
        // service that the AI side calls back.
        JSONObject chatParams = new JSONObject();
        chatParams.put("assistantId", getAssistantId());
        chatParams.put("callbackInfo", getCallbackInfo());

        String result = "";
        try {
            result = (String) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiService", "newSession", chatParams.toJSONString());
        } catch (Exception e) {
            log.error("ErAI-newSession", e);
        }
        // If the call threw, result is still "", which parses to null and falls into the error
        // branch. Any errorCode other than "0" does the same.
        JSONObject resultJson = JSON.parseObject(result);
        if (resultJson != null && "0".equals(resultJson.getString("errorCode"))) {
            JSONObject data = resultJson.getJSONObject("data");
            String sessionId = data.getString("sessionId");
            getPageCache().put("sessionId", sessionId);
            // Maps the session to this page id so that YZJInvoke can address the page.
            // beforeClosed removes the entry.
            AppCache.get("er").put("ErAI" + sessionId, getView().getPageId(), TIMEOUT);
            Map<String, Object> reData = new HashMap<>(2);
            reData.put("sessionId", sessionId);
            Map<String, Object> wsParams = new HashMap<>(6);
            wsParams.put("method", "newChat");
            wsParams.put("data", reData);
            CustomControl er_gpt = getControl("er_gpt");
            er_gpt.setData(wsParams);
        } else {
            log.error("ErAI-newSession error:" + (resultJson == null ? null : resultJson.getString("errorCode")));
            getView().showErrorNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * 生成推荐方案后，用户确认预定
     */
    private void confirmBooking(JSONObject params){
        // A fixed confirmation text is written as the user's reply in the history of session "id",
        // using an empty string when the id is missing.
        String schemaId = params.getString("schemaId");
        RefObject<JSONArray> refObject = new RefObject<>();
        Map<String, Object> chatmap = new HashMap<>();
        String sessionid = (String) params.getOrDefault("id", "");
        chatmap.put("id", sessionid);
        chatmap.put("input", ResManager.loadKDString("确定", "", "fi-er-business", new Object[0]));
        ErAIUtils.addChatHistoryBill(chatmap, getView(), refObject);
        // schemaId must be a numeric id of an existing plan; otherwise parsing throws or the next
        // line fails, and customEvent reports the error.
        DynamicObject recommendplan = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(schemaId)), "er_agent_recommendplan");
        DynamicObjectCollection entryentity = recommendplan.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryentity.addNew();
        // seq equals the new row count, so a plan with 2 rows gets a third row with seq 3 and
        // status "0".
        entry.set("seq",entryentity.size());
        entry.set("agentnumber","suggest");
        entry.set("entrystatus","0");//待执行
        // The plan, including the new pending "suggest" row, is saved before the agent is called
        // with it.
        SaveServiceHelper.save(new DynamicObject[]{recommendplan});
        List<String> agentnumbers = new ArrayList<>();
        agentnumbers.add("suggest");
        String tripinfo = recommendplan.getString("tripinfo");
        Map<String, Object> callParams = new HashMap<>(4);
        callParams.put("scheme", recommendplan);
        callParams.put("tripinfo",tripinfo);
        callParams.put("billid",recommendplan.get("billid"));
        callParams.put("confirmBooking", true);
        CallAgentService.callAgent(agentnumbers.toArray(new String[0]),callParams);
    }


    /**
     * 确认checkbox里选择的选项
     */
    private void confirmCheckbox(JSONObject params){
        // A missing checkboxValue does nothing. Otherwise the joined values become the chat input,
        // replacing any existing "input".
        JSONArray checkboxValue = params.getJSONArray("checkboxValue");
        if(checkboxValue != null){
            String input = ErCommonUtils.join(checkboxValue, ",");
            params.put("input", input);
            chatWithAI(params);
        }
    }

    /**
     * 记录回调地址和处理方法
     */
    private JSONObject getCallbackInfo() {
        // Names the fi/er service and the method that the AI engine calls back for sessions
        // created by newChat.
        JSONObject callbackInfo = new JSONObject();
        callbackInfo.put("cloudId", "fi");
        callbackInfo.put("appId", "er");
        callbackInfo.put("serviceName", "ErAIGaiService");
        callbackInfo.put("methodName", "callBack");
        return callbackInfo;
    }

    /**
     * 获取助手ID
     */
    private String getAssistantId() {
        // The id is resolved once per page and then served from the page cache. If
        // "ai.h5.assistant" is not configured, a tip is shown and null is returned on every call.
        if (getPageCache().get("assistantId") == null) {
            String aiAssistantNumber = ErStdConfig.get("ai.h5.assistant");
            if (StringUtils.isEmpty(aiAssistantNumber)) {
                getView().showTipNotification(ResManager.loadKDString("助手编号未配置。", "ER-P-224538", "fi-er-formplugin", new Object[0]));
            } else {
                DynamicObject assistant = BusinessDataServiceHelper.loadSingle("gai_gpt_assistant_config", "id",
                        new QFilter[]{new QFilter("number", "=", aiAssistantNumber)});
                getPageCache().put("assistantId", assistant.getString("id"));
            }
        }
        return getPageCache().get("assistantId");
    }

    private String getChatSessionId() {
        // Null until newChat has succeeded on this page.
        return getView().getPageCache().get("sessionId");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Both entries are keyed by this page's session, so closing the page cleans up only its
        // own page-id mapping and cached city.
        AppCache.get("er").remove("ErAI" + getChatSessionId());
        AppCache.get("er").remove("ErAILocation" + getChatSessionId());
    }

    /**
     * Does something only when the "classifyFiles" switch is on and the query reports success. It
     * writes into messageJson's existing inputParams, so it needs the files branch of chatWithAI
     * to have created that object.
     */
    private void classifyFiles( JSONArray files, JSONObject messageJson) {
        if (ErStdConfig.getBoolean("classifyFiles")){
            Map<String, Object> map = ErAIUtils.queryClassifyResult(files);
            if((boolean) map.get("success")){
                JSONArray jsonArray = (JSONArray)map.get("data");
                JSONObject inputParams = (JSONObject)messageJson.get("inputParams");
                inputParams.put("classifyFiles", jsonArray.toJSONString());
            }
        }
    }

    /**
     * Returns an Assistant with only its name filled from the first matching config row, or null
     * when no row has that id.
     */
    private static Assistant getAssistant(long assId) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("gai_gpt_assistant_config",
                "id,number,picture,name,introduce,prompt,persona,type,enable,openingspeech",
                new QFilter[]{new QFilter("id", "=", assId)});
        if (objs == null || objs.length == 0) {
            return null;
        }
        DynamicObject assistantConfig = objs[0];
        Assistant assistant = new Assistant();
        assistant.setName(assistantConfig.getString("name"));

        return assistant;
    }
    /**
     * The assistant id must be numeric, or Long.valueOf throws. Each skill's id comes from the
     * "skillid" field, not the row id. A skill type of exactly "AGENT" maps to AGENT, and every
     * other value, including null, maps to PROCESS.
     */
    private static List<Skill> getSkillList(String assistantId) {
        QFilter[] qFilters = new QFilter[]{new QFilter("assistant", "=", Long.valueOf(assistantId))};
        Map<Object, DynamicObject> doMap = BusinessDataServiceHelper.loadFromCache("gai_skill",
                "id,skillid,skilltype,skillservicedesc,order", qFilters, "order");
        Collection<DynamicObject> dynamicObjects = doMap.values();
        List<Skill> skillList = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject d : dynamicObjects) {
            long skillId = d.getLong("skillid");
            String skillServiceDesc = d.getString("skillservicedesc");
            Skill skill = new Skill();
            skill.setId(String.valueOf(skillId));
            skill.setServiceDes(skillServiceDesc);
            String skillType = d.getString("skilltype");
            if (Skill.Type.AGENT.name().equals(skillType)){
                skill.setType(Skill.Type.AGENT);
            }else {
                skill.setType(Skill.Type.PROCESS);
            }
            skillList.add(skill);
        }
        return skillList;
    }
}
