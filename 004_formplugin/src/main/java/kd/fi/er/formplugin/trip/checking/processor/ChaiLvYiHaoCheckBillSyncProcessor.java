/*
 * Syncs checking bills for the ChaiLvYiHao supplier through the TTripService. It adjusts the
 * request's extra parameters from the form model, calls the service's settlement sync, and reports
 * success to the parent form.
 */
package kd.fi.er.formplugin.trip.checking.processor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.sync.ICheckBillSyncProcessor;

public class ChaiLvYiHaoCheckBillSyncProcessor implements ICheckBillSyncProcessor {

    @Override
    public String getProvider() {
        return Supplier.CHAILVYIHAO.getValue();
    }

    @Override
    public void syncBill(CheckBillSyncRequest request) {
        Map<String, Object> returnMap = new HashMap<>(16);
        IFormView formView = request.getFormView();
        try {
            IDataModel model = request.getModel();
            Map<String, Object> extraParams = request.getExtraParams();
            String producttype = (String) model.getValue("producttype");
            // Product type "0" puts a null productType into the parameters sent to the service.
            if("0".equals(producttype)){
                extraParams.put("productType", null);
            }
            DynamicObject settlemain = (DynamicObject)model.getValue("settlemain");
            boolean syncorgNum = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
            // The settlement org's primary key is sent as a string only when the
            // ttrip_issyncorg_num setting is false.
            if(settlemain != null && !syncorgNum){
                extraParams.put("settlemain",String.valueOf(settlemain.getPkValue()));
            }

            String serviceName = "TTripService";
            ITripService tripService = TripServiceFactory.getTripService(serviceName);
            if (tripService == null) {
                throw new KDBizException(ResManager.loadKDString("未找到对应服务。", "GetCheckingBillPlugin_0", "fi-er-formplugin", new Object[0]));
            } else {
                tripService.synSettlementsFromTrip(request.getExtraParams());
            }
            // Success is reported only after the service call returns.
            returnMap.put("isSuccess", true);
            formView.returnDataToParent(returnMap);
        } catch (Exception ex) {
            // Every failure, including the missing-service error, is rethrown as a
            // RuntimeException, so no failure result is returned to the parent.
            throw new RuntimeException(ex);
        }

    }

}
