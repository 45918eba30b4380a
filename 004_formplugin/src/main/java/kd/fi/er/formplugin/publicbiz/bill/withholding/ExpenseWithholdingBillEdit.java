/*
 * Prepares withholding bills in the edit form and keeps their balance fields consistent. When the
 * bill is bound to data and any expense row carries a source bill id, it flags the bill as pushed
 * down, fills each row's pre-tax amount and price, and re-fires a change on the first row's
 * approved amount. The dirty flag is saved first and restored after these writes. Write-off bills
 * get balance fields zeroed on edits and cannot be copied. Deleting expense rows on one bill type
 * recomputes the header balance from the rows.
 */
package kd.fi.er.formplugin.publicbiz.bill.withholding;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;

public class ExpenseWithholdingBillEdit extends AbstractBillPlugIn {


    @Override
    public void afterBindData(EventObject e) {

        IDataModel model = this.getModel();

        if (isDownBill()) {

            // Captured before the programmatic writes below so that only opening the bill does not
            // leave it marked as edited.
            boolean dataChanged = model.getDataChanged();

            model.setValue("isdownbill", true);

            // A value of "1" (case-insensitive) makes price subtract deductibletax; any other
            // value, including an absent setting, subtracts approvetax.
            String approvetaxFormula = ErStdConfig.get("approvetax.formula");

            DynamicObjectCollection entryEntitycoll = model.getEntryEntity("expenseentryentity");

            for (int i = 0; i < entryEntitycoll.size(); i++) {
                BigDecimal expeapproveamount = (BigDecimal) model.getValue("expeapproveamount", i);
                BigDecimal expenseamount = (BigDecimal) model.getValue("expenseamount", i);
                BigDecimal taxamount = (BigDecimal) model.getValue("taxamount", i);
                BigDecimal approvetax = (BigDecimal) model.getValue("approvetax", i);
                BigDecimal offsetAmount = (BigDecimal) model.getValue("deductibletax", i);

                BigDecimal price = BigDecimal.ZERO;

                // Example: approved 113 and deductible tax 13 give price 100 under formula "1";
                // with approvetax 10 and another formula, price is 103.
                if (StringUtils.equalsIgnoreCase(approvetaxFormula, "1")) {
                    price = expeapproveamount.subtract(offsetAmount);
                } else {
                    price = expeapproveamount.subtract(approvetax);
                }

                // Pre-tax original amount is the claimed amount minus its tax, e.g. 226 - 26 =
                // 200.
                model.setValue("orientryamount", expenseamount.subtract(taxamount), i);
                model.setValue("price", price, i);
            }

            // 先静默置零再恢复原值，以触发金额字段的值更新
            DynamicObjectCollection expense = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");

            // Only the first row is handled, and only when its source bill type is
            // er_withholdingbill.
            if (expense != null && expense.size() > 0 && "er_withholdingbill".equals((String) model.getValue("wbsrcbilltype", 0))) {
                // 获取原始金额并设置为0
                BigDecimal approveCurrAmountOld = (BigDecimal) model.getValue("expeapprovecurramount", 0);

                // Inside beginInit/endInit the zero is written without raising propertyChanged, so
                // handlers such as the write-off branch below do not react to the temporary value.
                model.beginInit();
                model.setValue("expeapprovecurramount", 0, 0);
                model.endInit();

                // 更新原始值
                model.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
            }

            model.setDataChanged(dataChanged);

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);

        String propName = e.getProperty().getName();

        ChangeData[] valueSet = e.getChangeSet();

        Object newValue = valueSet[0].getNewValue();

        int rowIndex = valueSet[0].getRowIndex();

        IDataModel dataModel = getModel();

        // Read once per change and shared by both cases below.
        Boolean iswriteoff = (Boolean) dataModel.getValue("iswriteoff");

        switch (propName) {

            // 原币余额
            case "orgiexpebalanceamount":
                // On a write-off bill, any edit to a row's original-currency balance is reset to
                // zero.
                if (iswriteoff) {
                    dataModel.setValue("orgiexpebalanceamount", BigDecimal.ZERO, rowIndex);
                }

                break;
            case "expeapprovecurramount":
                // 冲销单据的余额清零

                if (iswriteoff) {
                    dataModel.setValue("balanceamount", BigDecimal.ZERO);
                    // The header balance and the balance of the row whose approved amount changed
                    // are both cleared.
                    dataModel.setValue("expebalanceamount", BigDecimal.ZERO, rowIndex);
                }

                break;
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();

        String operateKey = source.getOperateKey();

        switch (operateKey) {

            case "copy":

                // Cancelling the args stops the copy before it runs, and the tip tells the user
                // why.
                if ((Boolean) getModel().getValue("iswriteoff")) {

                    args.setCancel(true);
                    getView()
                            .showTipNotification(ResManager.loadKDString("选中的单据为冲销预提单，不能复制。",
                                    "ErBarLimitOneLineCheckList_1", "fi-er-formplugin", new Object[0]));

                }

                break;


        }

    }

    private boolean isDownBill() {
        // Both the row count and the collection are checked for emptiness. The loop is bounded by
        // the model's row count.
        int rowCount = this.getModel().getEntryRowCount("expenseentryentity");
        if (rowCount > 0) {
            DynamicObjectCollection expenseEntryColl = this.getModel().getEntryEntity("expenseentryentity");
            if (expenseEntryColl.isEmpty()) {
                return false;
            } else {
                for (int i = 0; i < rowCount; ++i) {
                    DynamicObject expenseEntry = expenseEntryColl.get(i);
                    String sourceBillId = expenseEntry.getString("wbsrcbillid");
                    // A source id of "0" counts as no source, the same as an empty string.
                    if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        super.afterDeleteRow(e);

        String entryName = e.getEntryProp().getName();

        IDataModel dataModel = getModel();

        switch (entryName) {

            case "expenseentryentity":

                // The property must exist in this model, hold a value and have the number
                // er_withholdingbill_BT_S1 before the balance is recomputed.
                if (dataModel.getProperty("stdbilltype") != null
                        && dataModel.getValue("stdbilltype") != null
                        && ((DynamicObject) dataModel.getValue("stdbilltype")).get("number").equals("er_withholdingbill_BT_S1")) {

                    // 预提单
                    BigDecimal approveAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expebalanceamount");

                    // 余额=分录余额合计
                    dataModel.setValue("balanceamount", approveAmount);
                }


                break;

        }

    }

}
