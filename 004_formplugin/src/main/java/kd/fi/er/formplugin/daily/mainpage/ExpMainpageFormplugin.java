/*
 * Adjusts the expense main page's portal grid layout before it is applied.
 * resetGridContainerLayout runs the incoming layout JSON through processLayout and resets the
 * "gridcontainerap" control with the result. processLayout finds the current user's company and
 * asks whether reimbursement control is enabled for it. If it is, the layout passes through
 * unchanged; otherwise the card with a fixed id gets zero width and height.
 */
package kd.fi.er.formplugin.daily.mainpage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class ExpMainpageFormplugin extends GridContainerPlugin {
    private static final Log log = LogFactory.getLog(ExpMainpageFormplugin.class);

    public void resetGridContainerLayout(String layout) {
        GridContainer gc = this.getView().getControl("gridcontainerap");
        layout = this.processLayout(layout);
        gc.reset(layout);
    }

    private String processLayout(String layout) {
        Long companyId = ErCommonUtils.getCompany(Long.valueOf(RequestContext.get().getUserId()));
        boolean isControl = false;
        // With no company found, isControl stays false, so the card is shrunk just as when control
        // is disabled.
        if (companyId == null) {
            log.warn("当前用户的非兼职部门找不到上级或平级公司");
        } else {
            isControl = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
        }

        if (isControl) {
            return layout;
        } else {
            JSONArray layoutJsons = JSON.parseArray(layout);

            for(int i = 0; i < layoutJsons.size(); ++i) {
                JSONObject layoutJson = layoutJsons.getJSONObject(i);
                String cardIndex = layoutJson.getString("i");
                // Only the first card whose "i" matches is shrunk, because the loop breaks there;
                // a layout without it is re-serialized unchanged.
                if (StringUtils.equals(cardIndex, "503433489312418816")) {
                    layoutJson.put("w", 0);
                    layoutJson.put("h", 0);
                    break;
                }
            }

            return layoutJsons.toJSONString();
        }
    }
}
