/*
 * Recomputes one detail row's control amount through the control service picked by its expense
 * item's attribute, then writes the amount back. For control types "1" and "3" it also overwrites
 * the row's currency and original amount with the standard currency and that control amount. The
 * row's out-of-standard flag is refreshed last from the same wrapper.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 功能描述： 重新计算明细行的控制金额，并按控制类型回填币别和金额。
 */
@SuppressWarnings("unused")
public class CalcControlAmountFormPluginContext extends AbstractTripBillStructTemplateContext {

    private static Log logger = LogFactory.getLog(CalcControlAmountFormPluginContext.class);

    public CalcControlAmountFormPluginContext(IFormView view) {
        super(view);
    }

    @Override
    protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
        DynamicObject entry = null;
        try {
            entry = getModel().getEntryRowEntity("entryentity", detailEntryIndex, tripEntryIndex);
        }catch (Exception e){
            // A row that cannot be read is only logged, trip index first, and is left untouched.
            logger.warn("getEntryRowEntity error,{},{}", tripEntryIndex, detailEntryIndex);
        }
        if (entry != null) {
            DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
            if (tripExpenseItem != null) {
                // 控制模式
                ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(tripExpenseItem.getString("attribute"));
                // If the row has no expense item, or no service exists for its attribute, nothing
                // on the row changes.
                if (tripStandControlService != null) {
                    // 转换行占位对象
                    DetailEntryDynamicObjectWrapper entryWrapper =
                            new DetailEntryDynamicObjectWrapper(entry);
                    // 业务逻辑
                    BigDecimal controlAmt = tripStandControlService.calcControlAmt(entryWrapper);

                    // 设置控制金额
                    getModel().setValue("controlamt", controlAmt, detailEntryIndex, tripEntryIndex);

                    // 按标准币别回填币别和金额
                    if (needAutoFill(tripExpenseItem.getString("ctrltype"))) {
                        getModel().setValue("entrycurrency", entry.get("stdentrycurrency"), detailEntryIndex, tripEntryIndex);
                        getModel().setValue("orientryamount", controlAmt, detailEntryIndex, tripEntryIndex);
                    }
                    // 是否标准外控制
                    getModel().setValue("useroutstdctrl", tripStandControlService.calcOutStdCtrl(entryWrapper), detailEntryIndex, tripEntryIndex);
                }
            }
        }
    }

    /**
     * 控制类型为1或3时需要自动回填
     */
    private boolean needAutoFill(String ctrltype) {
        // Example: ctrltype "3" gives true, and the row takes the control amount as its amount.
        // "2" or null gives false, and only controlamt and useroutstdctrl are written.
        return "1".equals(ctrltype) || "3".equals(ctrltype);
    }
}
