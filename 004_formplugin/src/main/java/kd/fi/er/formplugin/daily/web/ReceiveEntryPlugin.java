/*
 * Whenever payeraccount changes, this rewrites the row's two masked display fields from the new
 * account. It handles one change-set entry at a time. The work is done in the static
 * refreshPayerAcount, so any code holding an IDataModel can refresh the masked values the same
 * way.
 */
package kd.fi.er.formplugin.daily.web;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;

/**
 * 收款信息分录：收款账号变化时刷新账号的脱敏显示（中间隐藏、只显示尾号）
 */
public class ReceiveEntryPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("payeraccount".equals(e.getProperty().getName())) {
            for (ChangeData changeData : e.getChangeSet()) {
                // The new value is passed in directly rather than read back from the model.
                refreshPayerAcount(this.getModel(), changeData.getRowIndex(), changeData.getNewValue());
            }
        }
    }

    /**
     * 按收款账号刷新该行的脱敏账号字段 payeraccount02（中间隐藏）、payeraccount01（尾号）
     */
    public static void refreshPayerAcount(IDataModel model, int rowIndex, Object payerAccount) {
        // A negative index has no entry row to update.
        if (rowIndex < 0) {
            return;
        }
        // A null account clears both masked fields instead of calling the masking helpers with
        // null.
        String account = payerAccount == null ? null : payerAccount.toString();
        PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccount02",
                account == null ? null : PublicReimbursePayerAcctUtils.getHideMidPayerAccount(account), rowIndex);
        PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccount01",
                account == null ? null : PublicReimbursePayerAcctUtils.getHideTailPayerAccount(account), rowIndex);
    }
}
