/*
 * Requests a user's key for one bill from the invoice cloud. The body carries userId and bxdKey,
 * and the URL embeds the organization's token. The response goes through the inherited
 * buildResult.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.action.AbstractAction;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 获取用户在发票云的userKey，响应的 data.userKey 为结果
 */
public class UserKeyAction extends AbstractAction {

    /**
     * 企业税号（按税号取配置时使用）
     */
    private String taxRegNum;
    /**
     * 发票云配置所属组织
     */
    private Long orgId;
    private String userId;
    private String bxdKey;

    /**
     * This constructor leaves orgId null. The organization is then resolved from the tax number's
     * config when the first token request runs.
     */
    @Deprecated
    public UserKeyAction(String taxRegNum, String userId, String bxdKey) {
        this.taxRegNum = taxRegNum;
        this.userId = userId;
        this.bxdKey = bxdKey;
    }

    public UserKeyAction(Long orgId, String userId, String bxdKey) {
        this.orgId = orgId;
        this.userId = userId;
        this.bxdKey = bxdKey;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        // The resolved id is stored in the field. Later calls, such as one with refreshToken set,
        // reuse it without another config lookup.
        if (orgId == null) {
            orgId = KingdeeInvoiceCloudConfig.getConfig(taxRegNum).getInvoiceOrgId();
        }
        JSONObject body = new JSONObject();
        body.put("userId", userId);
        body.put("bxdKey", bxdKey);
        // refreshToken is forwarded to getToken, which supplies the token placed in the URL.
        String url = AllInvoiceUrl.userKeyAction(getToken(orgId, refreshToken));
        return buildResult(doPost(url, body.toJSONString()));
    }

    @Override
    public String desc() {
        // Action.doPost passes this text to APIHelper.post as the request description.
        return String.format(ResManager.loadKDString("发票云：获取用户%1$s在单据%2$s的userKey。", "UserKeyAction_0", "fi-er-business", new Object[0]), userId, bxdKey);
    }
}
