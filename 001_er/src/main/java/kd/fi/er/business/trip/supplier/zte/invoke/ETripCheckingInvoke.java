/*
 * Turns a settlement statement pushed by the ZHONGXING supplier into the common checking-bill
 * model. process takes the statement as JSON text in the data parameter, records the raw params as
 * response data on the sync log, and parses the text. convert then builds one header and one list
 * of detail models from that object and returns them as a single-element list. The statement's
 * operationType decides which detail converter runs. Each detail is handed to the matching
 * extension hook together with its JSON.
 */
package kd.fi.er.business.trip.supplier.zte.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.zte.invoke.convert.ETripCarCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.zte.invoke.convert.ETripHotelCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.zte.invoke.convert.ETripPlaneCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.zte.invoke.convert.ETripTrainCheckingDetailConvert;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 对账单接口处理层
 */
public class ETripCheckingInvoke extends AbstractCheckingInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(ETripCheckingInvoke.class);

    @SdkDeprecated
    public ETripCheckingInvoke() {
    }

    public ETripCheckingInvoke(Map<String, ? extends Object> param) {
        super(param);
    }

    @Override
    protected String supplier() {
        return Supplier.ZHONGXING.name();
    }

    @Override
    protected JSONObject process(Map params) throws TripException {
        // 解析接口数据，取值为data结构
        String data = (String) params.get("data");
        logger.info("商旅集成,中兴结算单,收到商旅同步的对账单 syncBeeStatement checkbill-->:" + data);
        tripSyncLogParam.setResponsedata(params);
        // The cast assumes the text is a JSON object; text holding a JSON array would fail here
        // with ClassCastException.
        return (JSONObject) JSONObject.parse(data);
    }

    @Override
    protected Object convert(Object value) throws TripException {
        JSONObject t = (JSONObject) value;
        CheckingBillModel billModel = new CheckingBillModel();
        CheckingBillHeaderModel headerModel = buildHeaderModel(t);
        List<AbstractCheckingBillDetailModel> details = buildDetailModel(t);

        billModel.setCheckingBillHeaderModel(headerModel);
        billModel.setCheckingBillDetailModels(details);
        // Each statement becomes exactly one CheckingBillModel, wrapped in a list.
        List<CheckingBillModel> checkingBillModelList = new ArrayList<>();
        checkingBillModelList.add(billModel);

        return checkingBillModelList;
    }

    private List<AbstractCheckingBillDetailModel> buildDetailModel(JSONObject checkingBillJson) {
        // settleOrders holds the individual orders. periodStartDate and billNum belong to the
        // statement, so they are copied into each order below (billNum under the key batchno) so
        // the detail converters can read them from the order alone.
        JSONArray detailCheckingBill = checkingBillJson.getJSONArray("settleOrders");
        String periodSDatePropName = "periodStartDate";
        String periodStartDate = checkingBillJson.getString(periodSDatePropName);
        String operationType = checkingBillJson.getString("operationType");
        String batchnoPropName = "batchno";
        String batchno = checkingBillJson.getString("billNum");
        List<AbstractCheckingBillDetailModel> details = new ArrayList<>();
        JSONObject carJson;
        //国内机票与国际机票
        if ("DOMAIR".equals(operationType) || "INTAIR".equals(operationType)) {
            for (int i = 0; i < detailCheckingBill.size(); i++) {
                JSONObject planeJson = detailCheckingBill.getJSONObject(i);
                planeJson.put(periodSDatePropName, periodStartDate);
                planeJson.put(batchnoPropName, batchno);
                details.addAll(ETripPlaneCheckingDetailConvert.convert(planeJson));
                // The converter's results are appended, then the element at position i is cast and
                // given to the hook with the same order's JSON, so order 0 pairs with details[0].
                PlaneCheckingBillDetailModel model = (PlaneCheckingBillDetailModel) details.get(i);
                handlePlaneCheckingExtCovert(model, planeJson);
            }
        } else if ("HOTEL".equals(operationType)) {
            try {
                for (int i = 0; i < detailCheckingBill.size(); i++) {
                    JSONObject hotelJson = detailCheckingBill.getJSONObject(i);
                    hotelJson.put(periodSDatePropName, periodStartDate);
                    hotelJson.put(batchnoPropName, batchno);
                    details.addAll(ETripHotelCheckingDetailConvert.convert(hotelJson));
                    HotelCheckingBillDetailModel model = (HotelCheckingBillDetailModel) details.get(i);
                    handleHotelCheckingExtCovert(model, hotelJson);
                }
            } catch (CloneNotSupportedException e) {
                logger.error("商旅集成,中兴结算单,CloneNotSupportedException:", e);
                throw new RuntimeException(e);
            }
        } else if ("TRAIN".equals(operationType)) {
            for (int i = 0; i < detailCheckingBill.size(); i++) {
                JSONObject trainJson = detailCheckingBill.getJSONObject(i);
                trainJson.put(periodSDatePropName, periodStartDate);
                trainJson.put(batchnoPropName, batchno);
                details.addAll(ETripTrainCheckingDetailConvert.convert(trainJson));
                TrainCheckingBillDetailModel model = (TrainCheckingBillDetailModel) details.get(i);
                handleTrainCheckingExtCovert(model, trainJson);
            }
        } else if ("CAR".equals(operationType)) {
            for (int i = 0; i < detailCheckingBill.size(); i++) {
                carJson = detailCheckingBill.getJSONObject(i);
                carJson.put(periodSDatePropName, periodStartDate);
                carJson.put(batchnoPropName, batchno);
                // Car orders become VehicleCheckingBillDetailModel entries; carJson is declared
                // outside the loop but is reassigned for each order.
                details.addAll(ETripCarCheckingDetailConvert.convert(carJson));
                VehicleCheckingBillDetailModel model = (VehicleCheckingBillDetailModel) details.get(i);
                handleCarCheckingExtCovert(model, carJson);
            }
        }

        return details;
    }

    private CheckingBillHeaderModel buildHeaderModel(JSONObject checkingBillJson) {
        CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
        headerModel.setBillNo(checkingBillJson.getString("billNum"));
        headerModel.setBillstatusname(checkingBillJson.getString("billStatusName"));
        // Both period dates get " 00:00:00" appended, so convertToDate receives a date with a time
        // of day, which is midnight of that date.
        headerModel.setPeriodStartDate(TripCommonUtil.convertToDate(checkingBillJson.getString("periodStartDate") + " 00:00:00"));
        headerModel.setPeriodEndDate(TripCommonUtil.convertToDate(checkingBillJson.getString("periodEndDate") + " 00:00:00"));
        // arAmount becomes the settlement amount as a BigDecimal; fastjson returns null when the
        // key is absent.
        headerModel.setSettlementAmount(checkingBillJson.getBigDecimal("arAmount"));
        // The server is the supplier name, ZHONGXING.
        headerModel.setServer(supplier());
        return headerModel;
    }

}
