/*
 * Receives order pushes for Supplier.ZHONGXING. process reads the "data" string from the request
 * params, records the params on the sync log and parses the string into a fastjson JSONObject.
 * convert then turns each element of its "orders" array into an order model, and the message-level
 * operationType chooses which model. toModel binds a copy of each order by property name after
 * taking out the coded fields, then maps those codes to enum values by key. Each
 * handle...ExtCovert hook receives the built model together with the untouched order JSON.
 */
package kd.fi.er.business.trip.supplier.zte.invoke;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 中兴 订单接收：中兴推送的 data 为订单报文（operationType 业务类型，orders 订单列表），
 * 订单字段与订单模型的属性同名，订单类型、结算类型、订单性质按编码取值。
 */
public class ETripOrderInvoke extends AbstractOrderInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(ETripOrderInvoke.class);

    public ETripOrderInvoke() {
    }

    public ETripOrderInvoke(Map<String, ? extends Object> params) {
        super(params);
    }

    @Override
    protected String supplier() {
        return Supplier.ZHONGXING.name();
    }

    @Override
    protected Object process(Map params) throws TripException {
        String data = (String) params.get("data");
        logger.info("商旅集成,中兴订单,收到商旅同步的订单:" + data);
        // The params are stored as response data before parsing, so the raw push is already on the
        // log if parseObject throws on malformed text.
        tripSyncLogParam.setResponsedata(params);
        return JSONObject.parseObject(data);
    }

    @Override
    protected Object convert(Object value) throws TripException {
        JSONObject dataJson = (JSONObject) value;
        List<AbstractOrderModel> orderModels = new ArrayList<>();
        // A null payload or a missing "orders" array yields an empty list, never null.
        if (dataJson == null) {
            return orderModels;
        }
        // operationType is read once per message, so every order in one push becomes the same
        // model type. Any value other than DOMAIR, INTAIR, HOTEL, TRAIN or CAR skips all orders
        // without error.
        String operationType = dataJson.getString("operationType");
        JSONArray orders = dataJson.getJSONArray("orders");
        if (orders == null) {
            return orderModels;
        }
        for (int i = 0; i < orders.size(); i++) {
            JSONObject orderJson = orders.getJSONObject(i);
            if ("DOMAIR".equals(operationType) || "INTAIR".equals(operationType)) {
                PlaneOrderModel model = toModel(orderJson, PlaneOrderModel.class);
                // The order's own operationType code wins when it matched a key in toModel. Only
                // otherwise does the message type decide: INTAIR gives OperationType.D, DOMAIR
                // gives OperationType.B.
                if (model.getOperationType() == null) {
                    model.setOperationType("INTAIR".equals(operationType) ? AbstractOrderModel.OperationType.D : AbstractOrderModel.OperationType.B);
                }
                handlePlaneOrderExtCovert(model, orderJson);
                orderModels.add(model);
            } else if ("HOTEL".equals(operationType)) {
                HotelOrderModel model = toModel(orderJson, HotelOrderModel.class);
                handleHotelOrderExtCovert(model, orderJson);
                orderModels.add(model);
            } else if ("TRAIN".equals(operationType)) {
                TrainOrderModel model = toModel(orderJson, TrainOrderModel.class);
                handleTrainOrderExtCovert(model, orderJson);
                orderModels.add(model);
            } else if ("CAR".equals(operationType)) {
                VehicleOrderModel model = toModel(orderJson, VehicleOrderModel.class);
                handleCarOrderExtCovert(model, orderJson);
                orderModels.add(model);
            }
        }
        return orderModels;
    }

    private <M extends AbstractOrderModel> M toModel(JSONObject orderJson, Class<M> clazz) {
        // Removals happen on the clone, so orderJson still holds every field when it is passed to
        // the ext-convert hook.
        JSONObject json = orderJson.clone();
        // The coded fields are taken out before toJavaObject, so the raw codes are never bound and
        // are mapped by key below. orderSort, orderStatus and ticketStatus are discarded, and
        // orderSort is reset to A at the end.
        String orderType = (String) json.remove("orderType");
        String productType = (String) json.remove("productType");
        String orderNatrue = (String) json.remove("orderNatrue");
        String operationType = (String) json.remove("operationType");
        json.remove("orderSort");
        json.remove("orderStatus");
        json.remove("ticketStatus");
        M model = json.toJavaObject(clazz);
        model.setServer(supplier());
        // Each code is compared against every enum key. When the code is null or matches no key,
        // the property is left as the model had it after binding.
        for (AbstractOrderModel.OrderType type : AbstractOrderModel.OrderType.values()) {
            if (type.getKey().equals(orderType)) {
                model.setOrderType(type);
            }
        }
        for (AbstractOrderModel.ProductType type : AbstractOrderModel.ProductType.values()) {
            if (type.getKey().equals(productType)) {
                model.setProductType(type);
            }
        }
        for (AbstractOrderModel.OrderNatrue natrue : AbstractOrderModel.OrderNatrue.values()) {
            if (natrue.getKey().equals(orderNatrue)) {
                model.setOrderNatrue(natrue);
            }
        }
        for (AbstractOrderModel.OperationType type : AbstractOrderModel.OperationType.values()) {
            if (type.getKey().equals(operationType)) {
                model.setOperationType(type);
            }
        }
        // Every order model gets OrderSort.A whatever orderSort was pushed.
        model.setOrderSort(AbstractOrderModel.OrderSort.A);
        return model;
    }
}
