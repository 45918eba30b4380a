/*
 * Pushes car checking bills into custom payments through the shared CheckingBillBOTPCheckingPay
 * hooks. It adds the passeger source field, reports operation type 3 and takes the passenger user
 * from that field.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;

/**
 * 用车签核单生成自定义支付
 */
public class CarCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay{
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Loaded here so getPassengerUser can read it from the field property map.
        e.addSrcField("passeger");
    }

    @Override
    protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        // Keeps the parent's refund rule unchanged.
        return super.isRefound(propMap, sourceBill);
    }

    @Override
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return 3;
    }

    @Override
    protected Long getPassengerUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
        return (Long) propMap.get("passeger").getValue(srcRow);
    }
}
