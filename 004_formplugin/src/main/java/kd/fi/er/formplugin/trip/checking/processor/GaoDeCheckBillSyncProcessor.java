/*
 * Fetches GaoDe vehicle checking bills for the calendar month of the form's period date. The first
 * and last days are passed as yyyyMMdd strings. The parent form is told it succeeded, or given the
 * exception message.
 */
package kd.fi.er.formplugin.trip.checking.processor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.sync.ICheckBillSyncProcessor;

public class GaoDeCheckBillSyncProcessor implements ICheckBillSyncProcessor {

    @Override
    public String getProvider() {
        return Supplier.GAODE.getValue();
    }

    @Override
    public void syncBill(CheckBillSyncRequest request) {
        IDataModel model = request.getModel();
        IFormView formView = request.getFormView();
        Map<String, Object> extraParams = request.getExtraParams();
        Date perioddate = (Date)model.getValue("perioddate");
        String yyMMdd = "yyyyMMdd";
        Calendar cal = Calendar.getInstance();
        cal.setTime(perioddate);
        cal.set(Calendar.DATE, 1);
        SimpleDateFormat sdf = new SimpleDateFormat(yyMMdd);
        extraParams.put("beginDate",sdf.format(cal.getTime()));
        int days = cal.getActualMaximum(Calendar.DATE);
        cal.set(Calendar.DATE,days);
        extraParams.put("endDate",sdf.format(cal.getTime()));
        Map<String, Object> returnMap = new HashMap<>(16);
        try {
            // The invoke result is not used; success only means no exception was thrown.
            TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_vehiclecheckingbill",
                    null, null, extraParams);
        } catch (Exception exception) {
            returnMap.put("isSuccess", false);
            returnMap.put("detail", exception.getMessage());
            formView.returnDataToParent(returnMap);
            return;
        }
        returnMap.put("isSuccess", true);
        formView.returnDataToParent(returnMap);
    }

}
