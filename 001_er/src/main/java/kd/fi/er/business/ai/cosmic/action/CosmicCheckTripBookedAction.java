/*
 * Decides whether the recommended travel plan for a bill was already booked through the given
 * agent, so that a second booking is refused. invokeAction parses billId, calls check, and returns
 * its message as errorMsg, or an empty map when booking may go ahead. check reads the bill's
 * recommend plan rows and looks for an entry whose agent number equals agentNumber and whose
 * isbook flag is set.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.common.AgentNumberEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验申请单是否已预定
 */
public class CosmicCheckTripBookedAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicCheckTripBookedAction.class);

    /**
     * actionName 不需要
     * params 有两个key值
     * billId：单据的id。
     * agentNumber：差旅智能体编号。
     * 返回值是map类型
     * key: errorMsg
     */
    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        // Long.valueOf throws when billId is missing or not numeric, so callers must always pass
        // it.
        Long billId = Long.valueOf(params.get("billId"));
        String agentNumber = params.get("agentNumber");
        Map<String, String> returnParams = new HashMap<>();
        String resultStr = check(billId, agentNumber);
        if (StringUtils.isNotBlank(resultStr)) {
            returnParams.put("errorMsg", resultStr);
        }
        logger.info("CosmicCheckTripBookedAction.returnParams" + JSON.toJSONString(returnParams));
        return returnParams;
    }

    public static String check(Long billId, String agentNumber) {
        // The selected fields include entry fields, and each returned row is read as one entry,
        // with its agent number and booked flag checked individually.
        DynamicObjectCollection recommendplans =
                QueryServiceHelper.query("er_agent_recommendplan", "id,orderentry.agententryid,entryentity.id,entryentity.agentnumber,entryentity.isbook", new QFilter[]{
                        new QFilter("billid", "=", billId)
                });
        // A bill without any recommend plan has nothing booked, so booking is allowed.
        if (null == recommendplans || recommendplans.isEmpty()) {
            return null;
        }
        String agentName = "";
        // The name for the message comes from the enum entry whose book or search number equals
        // agentNumber; the loop does not break, so the last match wins, and the name stays empty
        // if none matches.
        for (AgentNumberEnum value : AgentNumberEnum.values()) {
            if (value.getBook().equals(agentNumber) || value.getSearch().equals(agentNumber)) {
                agentName = value.getAgentName().get();
            }
        }
        for (DynamicObject recommendplan : recommendplans) {
            String agentnumber = recommendplan.getString("entryentity.agentnumber");
            boolean isbook = recommendplan.getBoolean("entryentity.isbook");
            // Only an exact agent number match blocks, so an entry booked under another number
            // does not block even when it maps to the same agent name.
            if (StringUtils.equals(agentnumber, agentNumber) && isbook) {
                return ResManager.loadKDString("申请单已预订%s,不支持再次预订。", "CosmicCheckTripBookedAction_id",
                        "fi-er-business", new Object[]{agentName});
            }
        }
        return null;
    }

}
