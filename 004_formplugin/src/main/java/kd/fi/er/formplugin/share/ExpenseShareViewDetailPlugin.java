/*
 * Fills a share-detail view opened from a parent bill. It copies currency and share rule from the
 * parent and shows the trip item field only for trip reimbursement bills. For before-sharing it
 * checks the row count sharing would produce against a configured maximum. It then appends detail
 * rows built from the parent bill and calls share extensions. Without a parent view or model it
 * does nothing.
 */
package kd.fi.er.formplugin.share;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;
import kd.fi.er.business.share.ERHandleBeforeShareService;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.sdk.fi.er.extpoint.share.IAfterHandleShareLogic;

public class ExpenseShareViewDetailPlugin extends AbstractBillPlugIn implements ItemClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if(parentView == null) return;
        IDataModel parentModel = parentView.getModel();
        if(parentModel == null) return;
        IDataModel model = this.getModel();
        model.setValue("currency", parentModel.getValue("currency"));
        model.setValue("sharerule", parentModel.getValue("sharerule"));
        IDataEntityType entityType = parentModel.getDataEntity(true).getDataEntityType();
        String entityId = entityType.getName();
        if(ErEntityTypeUtils.isTripReimburseBill(entityId)){
            view.setVisible(true, new String[]{"sdtripitem"});
        }else{
            view.setVisible(false, new String[]{"sdtripitem"});
        }
        //事前分摊时校验将生成的明细行数
        DynamicObject pbill = parentModel.getDataEntity(true);
        // The row-count limit applies only when the parent bill has isbeforeshare set. Trip bills
        // count their trip entry; other bills count their expense entry.
        if(pbill.getBoolean("isbeforeshare")) {
            boolean isTripBill = ErEntityTypeUtils.isTripReimburseBill(entityId);
            DynamicObjectCollection waitEntrys = null;
            if (isTripBill) {
                waitEntrys = pbill.getDynamicObjectCollection("tripentry");
            } else {
                waitEntrys = pbill.getDynamicObjectCollection("expenseentryentity");
            }
            int size = 0;
            // Project-apply and cost-estimate bills hold share rules per entry, so counts are
            // summed (rules 2 and 3 give 5). Other bills cross every entry with the head rules (4
            // entries by 3 rules give 12).
            if(ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId)){
                for (int i = 0; i < waitEntrys.size(); i++) {
                    DynamicObject expenEntry = waitEntrys.get(i);
                    DynamicObjectCollection ruleEntrys = expenEntry.getDynamicObjectCollection("expenseentryentity_rule");
                    size = size + ruleEntrys.size();
                }
            }else{
                DynamicObjectCollection ruleEntrys = pbill.getDynamicObjectCollection("expenseentryentity_rule");
                size = waitEntrys.size() * ruleEntrys.size();
            }
            int entryImportMaxValue = ErStdConfig.getShareDetailEntryMaxValue();
            // When the count is over the limit, a tip is shown and the method returns before
            // building rows or calling extensions, so the view's detail entry stays as it was.
            if(size > entryImportMaxValue){
                getView().showTipNotification(String.format(ResManager.loadKDString("生成摊销明细行数不允许超过%1$s，请分批处理。", "EM-E-168263","fi-er-business"), entryImportMaxValue));
                return;
            }
        }
        // Rows are built from the parent bill and appended to whatever the view's detail entry
        // already holds.
        DynamicObjectCollection doneEntrys = ERHandleBeforeShareService.buildAndGetDoneEntrys(pbill, true);
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection currentDoneEntrys = bill.getDynamicObjectCollection("expenseentryentity");
        currentDoneEntrys.addAll(doneEntrys);

        // After the rows are added, the view is handed to the implementations registered for the
        // same share extension point that the bill form uses.
        PluginProxy<IAfterHandleShareLogic> shareLogicPluginProxy = PluginProxy.create(null, IAfterHandleShareLogic.class, "FI_ER_SHARE_AFTERHANLELOGIC", null);
        shareLogicPluginProxy.callReplace(logic -> {
            logic.handleLogicAfterExpenseShareView(view);
            return null;
        });
    }
}
