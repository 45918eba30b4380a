/*
 * Sets a detail row's isover flag to "1" or "0" from the control service chosen by its expense
 * item's attribute. Rows under out-of-standard control are never marked over. Rows whose attribute
 * has no service are never marked over either.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 功能描述： 按明细行计算是否超标
 */
@SuppressWarnings("unused")
public class CalcTripOverStdFormPluginContext extends AbstractTripBillStructTemplateContext {

    private static Log logger = LogFactory.getLog(CalcTripOverStdFormPluginContext.class);

    public CalcTripOverStdFormPluginContext(IFormView view) {
        super(view);
    }

    @Override
    protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
        DynamicObject entry = null;
        try {
            entry = getModel().getEntryRowEntity("entryentity", detailEntryIndex, tripEntryIndex);
        }catch (Exception e){
            // On a read failure the indices are logged and the row keeps its current isover value.
            logger.warn("getEntryRowEntity error,{},{}", tripEntryIndex, detailEntryIndex);
        }
        if (entry != null) {
            DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
            if (tripExpenseItem != null) {
                // 控制模式
                ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(tripExpenseItem.getString("attribute"));
                if (tripStandControlService != null) {
                    // 转换行占位对象
                    DetailEntryDynamicObjectWrapper entryWrapper =
                            new DetailEntryDynamicObjectWrapper(entry);
                    // 是否标准外控制
                    boolean outStd = tripStandControlService.calcOutStdCtrl(entryWrapper);
                    // calcOverStd is consulted only when the service reports no out-of-standard
                    // control; the return then skips the reset below.
                    if (!outStd) {
                        // 业务逻辑
                        getModel().setValue("isover", tripStandControlService.calcOverStd(entryWrapper) ? "1":"0", detailEntryIndex, tripEntryIndex);
                        return;
                    }
                }
                // Reached when outStd is true or no service exists. A missing expense item, by
                // contrast, leaves isover as it was.
                getModel().setValue("isover", "0", detailEntryIndex, tripEntryIndex);
            }
        }
    }
}
