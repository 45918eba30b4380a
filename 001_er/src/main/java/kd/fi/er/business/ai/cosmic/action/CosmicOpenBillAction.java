/*
 * Opens a bill in the user's web root page from an assistant request. It checks that an entity
 * name and a bill id are given, then opens the bill through ShowPageUtils on the root view found
 * by ROOT_PAGE_ID. The actions queued on that view are pushed to the page as JSON through the
 * message sender.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.SessionManager;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 打开单据
 */
public class CosmicOpenBillAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String,String> returnParams = new HashMap<>(16);
        String billIdStr = params.get("billId");
        String entityName = params.get("entityName");
        String appId = params.get("appId");
        //打开失败：未获取到需要打开单据的元数据标识。
        if (StringUtils.isBlank(entityName)){
            // The entity name is checked before the bill id, so a request missing both reports
            // only the missing entity name.
            returnParams.put("errorMsg", ResManager.loadKDString("打开单据失败：未获取到需要打开单据的元数据标识。", "CosmicOpenBillAction_0", "fi-er-business", new Object[0]));
            return returnParams;
        }
        //打开失败：未获取到单据ID。
        if (StringUtils.isBlank(billIdStr)){
            returnParams.put("errorMsg", ResManager.loadKDString("打开单据失败：未获取到单据ID。", "CosmicOpenBillAction_1", "fi-er-business", new Object[0]));
            return returnParams;
        }

        // cosmicApp 客户端不在根页面打开单据
        String clientType = params.getOrDefault("clientType", "");
        // For "cosmicApp" clients nothing is opened and an empty map is returned, without any
        // error message.
        if("cosmicApp".equals(clientType)){
            return returnParams;
        }
        String rootPageId = params.get("ROOT_PAGE_ID");
        // The root view is fetched without plugins from the current session; openBill queues its
        // show-form actions on this view.
        IFormView rootView = SessionManager.getCurrent().getViewNoPlugin(rootPageId);
        ShowPageUtils.openBill(appId, entityName, billIdStr, rootView);
        // The queued actions do not reach the client by themselves here, so they are serialized
        // and sent to the root page id.
        List<Object> actions = rootView.getActionResult();

        MsgSendFactory.getSender().send(rootPageId, SerializationUtils.toJsonString(actions));
        return returnParams;
    }
}
