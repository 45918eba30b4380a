/*
 * Checks that licence quota remains and that the current user's default bill data holds everything
 * a bill needs: company, main position, department, cost-bearing data and currency. invokeAction
 * first compares the group's total licence count with the used count, then calls check, and
 * returns the first problem found as errorMsg. An empty map means the user may go on. check builds
 * the default field values for the current user and tests them in a fixed order, stopping at the
 * first gap.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查当前用户是否存在关键信息
 * 用户：申请人
 */
public class CosmicCheckCurrentUserInfoAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicCheckCurrentUserInfoAction.class);
    
    /**
     * actionName 不需要
     * params 中的 entityId：单据标识。
     * 返回值是map类型
     * key: errorMsg，存在时提示用户具体什么问题
     */
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        String entityId = params.get("entityId");
        Map<String, String> returnParams = new HashMap<>();
        // 校验授权
        Long groupId = ErAIUtils.getGroupID();
        // Remaining quota is the group's total licences minus those used under the key ERAI
        // followed by the group id; for example, 10 total and 10 used gives 0, which blocks.
        int remainNumber = LicenseServiceHelper.getTotalNumber(groupId) - ErAIUtils.getUsedLicNumber("ERAI" + groupId);
        // 校验授权结果
        if (remainNumber <= 0) {
            returnParams.put("errorMsg", ResManager.loadKDString("温馨提示：没有差旅智能体行程可用额度，请联系管理员。", "EM-P-500145", "fi-er-formplugin"));
            return returnParams;
        }
        // Reached only while quota remains, so the quota message takes precedence over any data
        // gap.
        String resultStr = check(entityId);
        if (StringUtils.isNotBlank(resultStr)) {
            returnParams.put("errorMsg", resultStr);
        }
        logger.info("CosmicCheckCurrentUserInfoAction.returnParams" + JSON.toJSONString(returnParams));
        return returnParams;
    }

    /**
     * Returns null when every check passes, otherwise the localized message for the first missing
     * item; it is static so other callers can use it without the action.
     */
    public static String check(String entityId) {
        // The values come from the default data for a new bill created for the current user, so
        // they reflect that user's setup.
        Map<String, Object> userInfo = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
        Object companypk = userInfo.get("company");
        if(nullJudgement(companypk)) {
            return ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                    "CosmicCheckCurrentUserInfoAction_0", "fi-er-business");
        }
        if(nullJudgement(userInfo.get("applierpositionstr"))) {
            return ResManager.loadKDString("主职位为空，请联系管理员设置。",
                    "CosmicCheckCurrentUserInfoAction_1", "fi-er-business");
        }
        if(nullJudgement(userInfo.get("org"))) {
            return ResManager.loadKDString("申请人部门为空，请联系管理员设置。",
                    "CosmicCheckCurrentUserInfoAction_2", "fi-er-business");
        }
        Long company = (Long) companypk;
        // Apply bills, account change bills and stakeholder change bills return here, so they also
        // skip the currency check further down.
        if(ErEntityTypeUtils.isReimCtlApplyBill(entityId) ||
                ErEntityTypeUtils.isAccountChangeBill(entityId) ||
                ErEntityTypeUtils.isStakeholderChangeBill(entityId)) {
            return null; // 申请单，交易关系变更，用户变更不需要校验费用承担公司、成本中心
        }
        // The company's cost org use mode decides which cost data must exist: mode 0 needs a cost
        // company on the user data; modes 1 and 2 need a cost center found from the cost
        // department and a cost company from that center; any other mode checks neither.
        String orgUseMode = ErCommonUtils.getCostOrgUseMode(company);
        if(orgUseMode.equals("0")) {
            if(nullJudgement(userInfo.get("costcompany"))) {
                return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                        "CosmicCheckCurrentUserInfoAction_3", "fi-er-business");
            }
        } else if(orgUseMode.equals("1") || orgUseMode.equals("2")) {
            DynamicObject costCenter = ErCostCenterUtil.getCostCenterByCostDept(ErCommonUtils.getPk(userInfo.get("costdept")));
            if(nullJudgement(costCenter)) {
                return ResManager.loadKDString("成本中心为空，请联系管理员设置。",
                        "CosmicCheckCurrentUserInfoAction_4", "fi-er-business");
            }
            DynamicObject costCompany = ErCostCenterUtil.getCostCompanyByCostCenter(costCenter);
            if(nullJudgement(costCompany)) {
                return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                        "CosmicCheckCurrentUserInfoAction_5", "fi-er-business");
            }
        }
        // Checked last, so a user missing both cost data and currency sees only the cost message.
        if(nullJudgement(userInfo.get("currency"))) {
            return ResManager.loadKDString("本位币为空，请联系管理员设置。",
                    "CosmicCheckCurrentUserInfoAction_6", "fi-er-business");
        }
        return null;
    }

    /**
     * Missing means null, an empty string or a Long equal to zero; a string of spaces counts as
     * present, and other objects, such as a DynamicObject, count as missing only when null.
     */
    private static boolean nullJudgement(Object obj) {
        if(obj instanceof  String) {
            return ((String) obj).isEmpty();
        } else if(obj instanceof Long) {
            return ((Long) obj).compareTo(0L) == 0;
        }
        return obj == null;
    }
}
