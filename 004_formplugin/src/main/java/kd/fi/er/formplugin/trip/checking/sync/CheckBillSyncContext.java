/*
 * Looks up the processor for the request's provider and runs its sync. Any exception from the
 * lookup or the sync is logged and returned to the parent view as isSuccess false, with the
 * exception message as detail.
 */
package kd.fi.er.formplugin.trip.checking.sync;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;

public class CheckBillSyncContext {
    private static final Log logger = LogFactory.getLog(CheckBillSyncContext.class);

    public void execute(CheckBillSyncRequest request) {
        IFormView formView = request.getFormView();
        try {
            // An unregistered provider gets the default processor rather than null.
            ICheckBillSyncProcessor processor = CheckBillSyncFactory.getProcessor(request.getProvider());
            processor.syncBill(request);
        }catch (Exception e){
            Map<String,Object> returnMap= new HashMap<String, Object>(16);
            logger.info("获取月结账单失败:", e);
            returnMap.put("isSuccess",false);
            returnMap.put("detail", e.getMessage());
            formView.returnDataToParent(returnMap);
        }
    }
}
