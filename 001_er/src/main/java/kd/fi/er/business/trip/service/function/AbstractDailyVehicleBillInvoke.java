/*
 * Base for handlers that send out a daily vehicle bill, under the function key
 * dailyVehicleBillInvoke and with no supplier code. getInnerData loads the bill model through
 * DataServiceHelper, by the primary key passed to the constructor or else by the billId parameter.
 * It records the bill id in tripSyncLogParam. On the parameter path it also records the bill
 * number, or a not-found status and message.
 */
package kd.fi.er.business.trip.service.function;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.service.DataServiceHelper;
import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

/**
 * 商旅集成-生成用车单处理类
 *
 * @see DailyVehicleBillModel 用车单数据模型
 */
public abstract class AbstractDailyVehicleBillInvoke<T> extends OutPutFunctionTemp {


    public AbstractDailyVehicleBillInvoke() {
    }

    public AbstractDailyVehicleBillInvoke(Object pk) {
        // Stores the bill's primary key in the parent; getInnerData uses it before any billId
        // parameter.
        super(pk);
    }

    /**
     * 商旅平台标识
     *
     * @return 标识
     */
    @Override
    protected String supplier() {
        return null;
    }

    /**
     * 生成用车单标识
     *
     * @return 生成用车单标识
     */
    @Override
    protected String function() {
        return "dailyVehicleBillInvoke";
    }

    @Override
    protected Object getInnerData() {
        // 单据ID
        if (pk != null) {
            // On the key path only the bill id is logged; a missing bill comes back as null, with
            // no status or message set.
            tripSyncLogParam.setBillid(pk.toString());
            return DataServiceHelper.getDailyvehiclebillByPk(pk);
        }
        // 参数中 传入用车单ID
        Object billId = this.getParams().get("billId");
        // If billId is absent, the log records the text 'null', and the lookup below runs with a
        // null key.
        tripSyncLogParam.setBillid(String.valueOf(billId));
        DailyVehicleBillModel info = DataServiceHelper.getDailyvehiclebillByPk(billId);
        if (info == null) {
            // Status B and a message mark the bill as not found, and null is still returned to the
            // caller.
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("根据用车单ID：%s，未找到用车单数据。", "AbstractDailyVehicleBillInvoke_0", "fi-er-business", new Object[0]), billId));
        }else {
            DailyVehicleBillModel reqbill = info;
            // The bill number is logged only when the bill was found through the billId parameter.
            tripSyncLogParam.setBillno(reqbill.getBillNo());
        }
        return info;

    }
}
