/*
 * Fetches the invoices a user picked in one batch. The constructor fixes the batch number, user id
 * and control parameter. doTokenAction puts the three values into a JSON body and posts it to the
 * select-invoice URL. The token comes from the organization of the current request context, not
 * from a value stored on the action.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 按批次号查询用户选择的发票，token取当前组织的发票云配置
 */
public class SelectInvoiceAction extends AbstractAction {

    /**
     * 批次号
     */
    private String batchNumber;
    /**
     * 用户id
     */
    private String eid;
    /**
     * 发票管控参数
     */
    private String ticketParam;

    public SelectInvoiceAction(String batchNumber, String eid, String ticketParam) {
        this.batchNumber = batchNumber;
        this.eid = eid;
        this.ticketParam = ticketParam;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        JSONObject body = new JSONObject();
        body.put("batchNumber", batchNumber);
        body.put("eid", eid);
        body.put("ticketParam", ticketParam);
        // The org id is read from RequestContext each time this runs, not when the action is
        // built. Running it under a different context, or on a thread with another context,
        // changes which organization's token is used.
        String url = AllInvoiceUrl.selectInvoiceAction(getToken(RequestContext.get().getOrgId(), refreshToken));
        return buildResult(doPost(url, body.toJSONString()));
    }

    @Override
    public String desc() {
        return String.format(ResManager.loadKDString("发票云：查询批次%s选择的发票。", "SelectInvoiceAction_0", "fi-er-business", new Object[0]), batchNumber);
    }
}
