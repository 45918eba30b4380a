/*
 * Copies the vehicle-specific fields of an order model onto an order data object, inside the order
 * saving flow of the AbstractOrderDao parent. People and bill numbers are turned into records
 * through lookup maps in the inherited existData. The vehicle type comes from the first of these
 * that applies: the product type, the bills matched by OA bill number, or per-server rules.
 */
package kd.fi.er.business.trip.dao;

import com.alibaba.druid.support.logging.Log;
import com.alibaba.druid.support.logging.LogFactory;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;

import org.apache.commons.lang.StringUtils;

public class VehicleOrderDao extends AbstractOrderDao {
    private static final Log logger = LogFactory.getLog(VehicleOrderDao.class);

    /**
     * Writes vehicleid, ordersort and vehicletype on every call; the other columns are written
     * only when a value or match exists. A null vehicle type falls back to the key of
     * VehicleType.A. A non-null order sort is required.
     */
    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        // The caller must pass a VehicleOrderModel; any other subtype throws ClassCastException
        // here.
        VehicleOrderModel vehicleOrderModel = (VehicleOrderModel) orderModel;

        // -- 处理订票人
        DynamicObject sourceUser = existData.getUserMapping().get(vehicleOrderModel.getSourceBookedId());
        if (sourceUser != null) {
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // -- 处理乘车用户
        DynamicObject passegerUser = existData.getTravelerMapping().get(vehicleOrderModel.getPasseger());
        if (passegerUser == null) {
            passegerUser = existData.getUserMapping().get(vehicleOrderModel.getPasseger());
        }
        if (passegerUser != null) {
            orderDynamic.set("passeger", passegerUser.getPkValue());
            // The resolved primary key is cast to Long for the department lookup. The department
            // and the reimbursement org stay unset when no passenger record is found.
            orderDynamic.set("passegerdept", getDept((Long) passegerUser.getPkValue()));
            // -- 处理报销部门
            handleAccountOrg(passegerUser, orderDynamic);
        }
        // 订单状态
        if (null != vehicleOrderModel.getOrderStatus()) {
            orderDynamic.set("orderstatus", vehicleOrderModel.getOrderStatus().getKey());
        }
        VehicleOrderModel.PaymentStatus paymentStatus = vehicleOrderModel.getPaymentStatus();
        if (paymentStatus != null) {
            orderDynamic.set("paymentstatus", vehicleOrderModel.getPaymentStatus().getKey());
        }

        // 车辆类型 --订单类型
        orderDynamic.set("vehicleid", null == vehicleOrderModel.getVehicleType() ? VehicleOrderModel.VehicleType.A.getKey() : vehicleOrderModel.getVehicleType().getKey());
        // 服务类型
        orderDynamic.set("ordersort", vehicleOrderModel.getOrderSort().getKey());

        //是否为差旅订单
        if (null != vehicleOrderModel.getVehicleProductType() && vehicleOrderModel.getVehicleProductType().equals("2")) {
            orderDynamic.set("vehicletype", CarTypeEnum.TRAVEL.getCode());
        } else {
            //处理用车需求单
            String oaBillNum = vehicleOrderModel.getOaBillNum();//当前单据编号  需求单号、报销申请单号、日常用车申请单号
            // OVERTIME is written first as the default; it stays when the OA number is blank-free
            // but matches none of the three maps.
            orderDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
            if (!StringUtils.isBlank(oaBillNum)) {
                DynamicObject dynamicObject = existData.getReqbillMapping().get(oaBillNum);
                DynamicObject dailyvehiclebill = existData.getDailyVehicleBillMapping().get(oaBillNum);
                DynamicObject dailyApplyBill = existData.getDailyApplybillMapping().get(oaBillNum);
                // The three maps are checked in this order, and each match overwrites both
                // oabillformid and vehicletype. If one number is in the trip request map and the
                // daily apply map, the daily apply bill's form id and type win.
                if (dynamicObject != null) {
                    orderDynamic.set("oabillformid", "er_tripreqbill");
                    orderDynamic.set("vehicletype", CarTypeEnum.TRAVEL.getCode());
                }
                if (dailyvehiclebill != null) {
                    orderDynamic.set("oabillformid", "er_dailyvehiclebill");
                    orderDynamic.set("vehicletype", dailyvehiclebill.getString("vehicletype"));
                }
                if (dailyApplyBill != null) {
                    // The apply bill's reimbursement type is mapped to a vehicle type through
                    // TripCommonUtil rather than copied directly.
                    String vehicletype = TripCommonUtil.getReimburseType(dailyApplyBill.getString("reimbursetype"));
                    orderDynamic.set("vehicletype", vehicletype);
                    orderDynamic.set("oabillformid", "er_dailyapplybill");
                }
            } else {//服务商未传输oa单据号

                // Only settings with enable = "1" are loaded; only the third server case reads
                // them.
                QFilter enableFilter = new QFilter("enable", "=", "1");
                DynamicObjectCollection dynamices = QueryServiceHelper.query("er_trip_vehicle_setting", "number,name,vehicletype", new QFilter[]{enableFilter});
                String server = orderModel.getServer();
                // The first two server codes force OVERTIME. Any unlisted server keeps the
                // OVERTIME default set above.
                switch (server) {
                    case "DIDI":
                        orderDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
                        break;
                    case "XIECHENG":
                        orderDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
                        break;
                    case "CHAILVYIHAO":
                        String travelWays = vehicleOrderModel.getCarControlType();
                        // The car control type must equal a setting's name exactly. When several
                        // settings share that name, the first one returned supplies the type; with
                        // none, the result is OVERTIME.
                        List<DynamicObject> data = dynamices.stream().filter(dynamicObject -> dynamicObject.get("name").equals(travelWays)).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(data)) {
                            orderDynamic.set("vehicletype", data.get(0).get("vehicletype"));
                        } else {
                            orderDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
