/*
 * Pulls the monthly bill from the QiCheng provider for one business type and one settlement main.
 * The form's period date is moved to the first of its month and sent as beginDate, and producttype
 * is mapped to a business type code. The er_checkingbill scheme is then invoked once, and the
 * outcome goes back to the parent view as an isSuccess/detail map.
 */
package kd.fi.er.formplugin.trip.checking.processor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.sync.ICheckBillSyncProcessor;

public class QiChengCheckBillSyncProcessor implements ICheckBillSyncProcessor {

    @Override
    public String getProvider() {
        return Supplier.QICHENG.getValue();
    }

    @Override
    public void syncBill(CheckBillSyncRequest request) {
        IDataModel model = request.getModel();
        IFormView formView = request.getFormView();
        Map<String, Object> returnMap = new HashMap<>(16);
        Map<String, Object> extraParams = request.getExtraParams();
        Date perioddate = (Date)model.getValue("perioddate");
        String producttype = (String)model.getValue("producttype");
        String yyMMdd = "yyyy-MM-dd";
        Calendar cal = Calendar.getInstance();
        cal.setTime(perioddate);
        // Any day in the period becomes day 1 of that month, so beginDate always names the start
        // of the month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMdd);
        String businessType = "";
        // Codes 1 to 5 map to the provider's type names, and any other value leaves businessType
        // empty. A null producttype makes the switch throw, and CheckBillSyncContext reports that
        // exception.
        switch (producttype) {
            case "1":
                businessType = "DOMAIR";
                break;
            case "2":
                businessType = "INTAIR";
                break;
            case "3":
                businessType = "HOTEL";
                break;
            case "4":
                businessType = "INTHTL";
                break;
            case "5":
                businessType = "TRAIN";
                break;
            default:
                break;
        }
        extraParams.put("beginDate", sdf.format(cal.getTime()));
        extraParams.put("data.businessType", businessType);
        DynamicObject settlemain = (DynamicObject)model.getValue("settlemain");
        // Without a settlement main no call is made, but the code below still reports success.
        if(settlemain != null) {
            extraParams.put("data.settleMainCode", String.valueOf(settlemain.getPkValue()));
            try {
                TripCommonUtil.invoke(Supplier.QICHENG.getValue(), "er_checkingbill", null, null, extraParams);
            } catch (Exception e) {
                returnMap.put("isSuccess", false);
                returnMap.put("detail", e.getMessage());
                formView.returnDataToParent(returnMap);
                return;
            }

        }
        returnMap.put("isSuccess", true);
        formView.returnDataToParent(returnMap);
    }
}
