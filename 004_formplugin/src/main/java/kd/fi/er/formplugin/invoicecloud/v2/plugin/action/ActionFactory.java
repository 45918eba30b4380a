/*
 * Chooses the CommonAction for a form by its entity id: trip reimbursement bills (either check)
 * get TripReimburseAction, daily or public reimbursement bills get the mobile or desktop daily
 * action depending on whether the view is a MobileBillView, and checking-pay bills get
 * CheckingPayAction.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 根据不同的单据类型获取不同的操作
 */
public class ActionFactory {

    private static final Log log = LogFactory.getLog(ActionFactory.class);

    public static CommonAction getCommonAction(IFormView view) {
        boolean isMob = (view instanceof MobileBillView);
        String entityId = view.getEntityId();
        log.info("entityId:" + entityId + ",isMob:" + isMob);
        // 行程费用报销单
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            return new TripReimburseAction(view);
        } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
            // 日常或对公费用报销单
            return isMob ? new DailyReimburseMobAction(view) : new DailyReimburseAction(view);
        } else if (ErEntityTypeUtils.isCheckingpayBill(entityId)) {
            // 票据报账单
            return new CheckingPayAction(view);
        }
        // Any entity that matches none of the checks gets this fallback, so the method does not
        // return null.
        return new DefaultInvoiceAction(view);
    }

}
