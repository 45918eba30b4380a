/*
 * Submits one or more bills named by the assistant. It checks the entity name and bill ids, turns
 * the comma-separated ids into longs, and runs the "submit" operation through ErAIUtils. The
 * operation's error message and bill id are copied back into the reply.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 提交单据
 **/
public class CosmicSubmitBillAction implements IGPTAction {


    private final static Log logger = LogFactory.getLog(CosmicSubmitBillAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String,String> returnParams = new HashMap<>(16);
        String billIdStr = params.get("billId");
        String entityName = params.get("entityName");
        //提交失败：未获取到需要打开单据的元数据标识。
        if (StringUtils.isBlank(entityName)){
            returnParams.put("errorMsg", ResManager.loadKDString("提交单据失败：未获取到需要打开单据的元数据标识。", "CosmicSubmitBillAction_0", "fi-er-business", new Object[0]));
            return returnParams;
        }
        //提交失败：未获取到单据ID。
        if (StringUtils.isBlank(billIdStr)){
            returnParams.put("errorMsg", ResManager.loadKDString("提交失败：未获取到单据ID。", "CosmicSubmitBillAction_1", "fi-er-business", new Object[0]));
            return returnParams;
        }
        // Ids are split on commas, for example "101,102" becomes [101, 102]. An empty segment or a
        // segment with spaces, such as "101, 102", fails Long.valueOf and throws
        // NumberFormatException out of this method.
        String[] idsStr = billIdStr.split(",");
        Long[] ids = Arrays.stream(idsStr).map(Long::valueOf).toArray(Long[]::new);
        Map<String, Object> map = ErAIUtils.executeOperate(entityName, ids, "submit", true, OperateOption.create());
        // Both values are cast from the operation result map; a key missing there is put as null.
        returnParams.put("errorMsg", (String) map.get("errorMsg"));

        returnParams.put("billId", (String) map.get("billId"));
        return returnParams;
    }
}
