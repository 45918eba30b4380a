package kd.fi.er.business.ai.cosmic.action;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Test form plug-in standing for the daily reimbursement form's own plug-ins: a new bill gets its number and
 * currency, and the rows' local amounts and the header amounts follow the expense amounts.
 */
public class DailyBillDefaultsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("billno", "BX-AI-1");
        getModel().setValue("currency", BusinessDataServiceHelper.loadSingle(1L, "bd_currency"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("expenseamount".equals(e.getProperty().getName())) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : getModel().getEntryEntity("expenseentryentity")) {
                BigDecimal amount = row.getBigDecimal("expenseamount") == null ? BigDecimal.ZERO : row.getBigDecimal("expenseamount");
                row.set("currexpenseamount", amount);
                total = total.add(amount);
            }
            getModel().setValue("reimburseamount", total);
            getModel().setValue("payamount", total);
        }
    }
}
