/*
 * Static entry points that fetch people, trip requisitions and daily vehicle bills through their
 * DAO classes, plus a set of deprecated save methods. Each query method delegates in one line.
 * User lookups go through the shared UserDao instance, while each bill lookup creates a new DAO
 * object. The four save methods do no work: they throw a KDBizException with a localized message
 * as soon as they are called, so nothing is saved through them.
 */
package kd.fi.er.business.trip.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.dao.DailyVehiclebillDao;
import kd.fi.er.business.trip.dao.TripReqbillDao;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.InvoiceModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.model.UserModel;

/**
 * 商旅集成，数据服务帮助类
 * 根据ID查询申请单、用车单
 */
public class DataServiceHelper {

    /**
     * 查询指定时间戳中的有变动的责任人
     * @return 责任人
     */
    public static Set<UserModel> getUsers(String timeStamp) {
        // Delegates to the shared UserDao instance and passes the timestamp string through
        // unchanged.
        return UserDao.getInstance().getChargePeople(timeStamp);
    }

    /**
     * 查询指定ID的责任人
     * @return 责任人
     */
    public static Set<UserModel> getUsers(List<Long> userID) {
        return UserDao.getInstance().getPeopleInfoByID(userID);
    }

    public static TripReqbillModel getTripReqbillByPk(Object pk){
        // Builds a new TripReqbillDao on each call, so no DAO state carries over between lookups;
        // the key is passed through as given.
        return new TripReqbillDao().getTripReqbillByPk(pk);
    }

    /**
     * 根据主键获取用车单
     * @param pk 用车单ID
     * @return 用车单模型
     */
    public static DailyVehicleBillModel getDailyvehiclebillByPk(Object pk){
        // Same pattern as the requisition lookup, with a new DailyVehiclebillDao on each call.
        return new DailyVehiclebillDao().getDailyvehiclebillByPk(pk);
    }

    /**
     * 保存订单
     * 此方法已废弃，调用时抛出异常
     *
     * @param orders 订单
     */
    @Deprecated
    public static Object saveOrders(List<? extends AbstractOrderModel> orders) throws TripException {
        // Throws before the orders are read, so even a null or empty list ends in the exception;
        // the TripException in the signature is not thrown by this body.
        throw new KDBizException(ResManager.loadKDString("商旅集成,订单保存,此方法已废弃1", "DataServiceHelper_0", "fi-er-business", new Object[0]));
    }

    /**
     * 保存订单
     * 此方法已废弃，调用时抛出异常
     *
     * @param orders 订单
     */
    @Deprecated
    public static Object saveOrders(List<? extends AbstractOrderModel> orders, boolean checkType) throws TripException {
        // checkType is ignored; the call fails the same way as the one-argument overload, but
        // under its own resource key.
        throw new KDBizException(ResManager.loadKDString("商旅集成,订单保存,此方法已废弃2", "DataServiceHelper_1", "fi-er-business", new Object[0]));
    }

    /**
     * 保存结算单
     * 此方法已废弃，调用时抛出异常
     *
     * @param checkingModels 结算单
     */
    @Deprecated
    public static Object saveCheckingBill(List<? extends CheckingBillModel> checkingModels) throws TripException {
        throw new KDBizException(ResManager.loadKDString("商旅集成,结算单保存,此方法已废弃", "DataServiceHelper_2", "fi-er-business", new Object[0]));
    }

    /**
     * 保存发票
     * 此方法已废弃，调用时抛出异常
     *
     * @param invoices 发票
     */
    @Deprecated
    public static Object saveInvoice(List<InvoiceModel> invoices) throws TripException {
        throw new KDBizException(ResManager.loadKDString("商旅集成,发票保存,此方法已废弃", "DataServiceHelper_3", "fi-er-business", new Object[0]));
    }
}
