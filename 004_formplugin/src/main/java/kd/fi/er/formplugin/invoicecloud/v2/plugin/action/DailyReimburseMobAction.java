/*
 * Extends the PC invoice action for the mobile daily and public reimbursement bills. Deleting or
 * adjusting expense rows runs the parent logic first, and only then is the mobile expense total
 * recomputed from the model.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

/**
 * 移动端日常、对公报销单的发票操作：与电脑端相同，另外删除或调整费用明细后刷新移动端的费用金额合计
 */
public class DailyReimburseMobAction extends DailyReimburseAction {

    public DailyReimburseMobAction(IFormView formView) {
        super(formView);
    }

    @Override
    public void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
        super.deleteExpenseItem(view, needDeleteItemEntryIds);
        // This runs after the parent so the total sums only the rows left once deletion has
        // finished; run earlier, it would still count the deleted rows.
        CommonViewControlUtil.setExpenseAmount(view.getModel(), view);
    }

    @Override
    public void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
        super.adjustItemEntry(view, adjustModels, needAdjustAmount);
        CommonViewControlUtil.setExpenseAmount(view.getModel(), view);
    }
}
