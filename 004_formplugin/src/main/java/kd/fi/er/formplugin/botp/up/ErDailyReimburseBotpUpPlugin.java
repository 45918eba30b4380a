/*
 * Bill plugin for drawing source bills into a reimbursement. After the drawview operation,
 * afterDoOperation opens er_drawview as a modal form and passes it the allowed source types and
 * the detail type. closedCallBack reads the returned map of source entity to selected rows and
 * runs one draw per source type, using a rule id when getRuleId gives one. Subclasses override
 * getFilterEntity, getRuleId and getDetailType.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;

/**
 * 报销单选单（上拉）：打开选单页面（可选的源单类型、明细类型），选中的各类源单按各自的转换规则上拉到当前单据。
 * 子类给出可选的源单类型、各源单类型的规则和明细类型。
 */
public class ErDailyReimburseBotpUpPlugin extends AbstractBillPlugIn {

    /**
     * 选单页面，也是其关闭回调标识
     */
    protected static final String DRAW_VIEW = "er_drawview";

    /**
     * 打开选单页面的操作
     */
    protected static final String DRAW_VIEW_OPERATE = "drawview";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // This hook runs after every operation, so other operation keys are ignored.
        if (!DRAW_VIEW_OPERATE.equals(e.getOperateKey())) {
            return;
        }
        Map<String, Object> customParams = new HashMap<>(4);
        // Allowed source types are sent as one comma-separated string; the default list gives just
        // er_dailyloanbill.
        customParams.put("filterentity", String.join(",", getFilterEntity()));
        customParams.put("detailtype", getDetailType());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(DRAW_VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(customParams);
        // The callback id equals the form id, which closedCallBack checks to recognize this form's
        // return.
        showParameter.setCloseCallBack(new CloseCallBack(this, DRAW_VIEW));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A return value that is null or not a map leaves the bill unchanged.
        if (!DRAW_VIEW.equals(e.getActionId()) || !(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, ListSelectedRowCollection> selected = (Map<String, ListSelectedRowCollection>) e.getReturnData();
        String targetEntity = this.getView().getEntityId();
        List<String> filterEntity = getFilterEntity();
        for (Map.Entry<String, ListSelectedRowCollection> entry : selected.entrySet()) {
            String srcEntity = entry.getKey();
            // Source types outside getFilterEntity and empty selections are skipped, so the
            // returned map cannot draw from types the subclass does not allow.
            if (!filterEntity.contains(srcEntity) || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            String ruleId = getRuleId(srcEntity);
            // A null rule id selects the buildDrawArgs overload that takes no rule.
            DrawArgs args = ruleId == null
                    ? BotpDrawServiceUtil.buildDrawArgs(srcEntity, targetEntity, this.getView(), entry.getValue())
                    : BotpDrawServiceUtil.buildDrawArgs(srcEntity, targetEntity, this.getView(), entry.getValue(), ruleId);
            ConvertOperationResult result = ConvertServiceHelper.draw(args);
            // Each source type is drawn and reported on its own: a failure for one type shows an
            // error but does not stop the remaining types.
            if (result.isSuccess()) {
                BotpDrawServiceUtil.dealResult(result, this.getView(), args);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("选单失败：%s", "ErDailyReimburseBotpUpPlugin_0",
                        "fi-er-formplugin", result.getMessage()));
            }
        }
    }

    /**
     * 可选的源单类型
     */
    protected List<String> getFilterEntity() {
        return Collections.singletonList("er_dailyloanbill");
    }

    /**
     * 源单类型的上拉规则；为空时按源单、目标单取启用的上拉规则
     */
    protected String getRuleId(String entityName) {
        return null;
    }

    /**
     * 明细类型，带给选单页面
     */
    protected String getDetailType() {
        return "";
    }

    /**
     * 费用明细分录勾选的行
     */
    protected int[] getAssetSelectedRows() {
        // Returns an empty array when the form has no expenseentryentity grid.
        EntryGrid entryGrid = this.getControl("expenseentryentity");
        return entryGrid == null ? new int[0] : entryGrid.getSelectRows();
    }
}
