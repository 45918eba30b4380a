/*
 * Returns mobile bill users to a list view. When the bill closes under a parent whose entity id
 * contains "moblist", that parent is refreshed. After a successful submit the parent view is
 * closed, and unless a "customRedirect" flag is set in ThreadCache, the mobile bill list is opened
 * with need_refresh set to Y.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ShowPageUtils;

/**
 * 手机单据关闭回到列表
 *
 */
public class GoToListMobBillEdit extends AbstractBillPlugIn {
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        if(parentView != null && parentView.getEntityId().contains("moblist")){
            parentView.updateView();
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Operations that fail or return no result leave the views untouched.
        if (result == null || !result.isSuccess()) {
            return;
        }
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "submit":
                IFormView view = this.getView();
                if (view.getParentView() != null) {
                    view.getParentView().close();
                    view.sendFormAction(this.getView().getParentView());
                }
                String formID = view.getEntityId();
                BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
                // Only bills opened in add-new, submit or edit status redirect to the list; for
                // any other status the flag is neither checked nor removed.
                if (billShowParameter.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue() ||
                        billShowParameter.getBillStatus().getValue() == BillOperationStatus.SUBMIT.getValue() ||
                        billShowParameter.getBillStatus().getValue() == BillOperationStatus.EDIT.getValue()) {
                    if (!ThreadCache.exists("customRedirect")) {
                        Map<String, Object> paramMap = new HashMap<String, Object>(2);
                        paramMap.put("formId", formID);
                        // Four bill kinds also pass the bos_moblist template; every other form
                        // passes only formId and customParam.
                        if(ErEntityTypeUtils.isReimCtlApplyBill(formID) || ErEntityTypeUtils.isPrePayBill(formID) ||
                        ErEntityTypeUtils.isApplyPayBill(formID) || ErEntityTypeUtils.isApplyProjectBill(formID)) {
                            paramMap.put("templateId", "bos_moblist");
                        }
                        Map<String, Object> customParam = new HashMap<>(1);
                        customParam.put("need_refresh", "Y");
                        paramMap.put("customParam", customParam);
                        ShowPageUtils.showMobileBillList(paramMap, this);
                    }
                    // The flag is removed whether or not it was present, so it suppresses only
                    // this one redirect.
                    ThreadCache.remove("customRedirect");
                }
                break;
            default:
                break;
        }
    }
}
