/*
 * After rows are added to an entry grid, puts each new row's accountcurrency back into the row.
 * This happens only when the company parameter from SystemParamterUtil is "1" and the header
 * iscurrency flag is true.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;

public class AccountInfoUtil {

    /**
     * For each added row, re-applies its own account currency when the company parameter is "1"
     * and iscurrency is set.
     */
    public static void forceAccountCurrencyChane(IFormView view,AfterAddRowEventArgs e){
        IDataModel model = view.getModel();
        // Stays "0" when no company is selected, so then no row is touched.
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company"))
                    .getPkValue());
        }
        boolean iscurrency = (boolean) model.getValue("iscurrency");
        if ("1".equals(isgetaccountcurrency) && iscurrency) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities) {
                int rowIndex = row.getRowIndex();
                DynamicObject accountcurrency = ((DynamicObject) model.getValue("accountcurrency", rowIndex));
                // The value is cleared during init mode so that the next setValue is seen as a
                // change from null back to the original currency.
                model.beginInit();
                model.setValue("accountcurrency", null, rowIndex);
                model.endInit();
                model.setValue("accountcurrency", accountcurrency, rowIndex);

            }
        }
    }
}
