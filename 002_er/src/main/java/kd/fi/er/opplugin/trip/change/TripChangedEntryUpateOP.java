/*
 * After a trip change bill's transaction ends, updates downstream trip reimbursement bills and
 * rematches trips on order bills. Only bills flagged ischange are processed. Their directly
 * tracked downstream bills are fetched by primary key. The first trip row's cities and dates are
 * copied into matching writeoffapply rows of downstream trip reimbursement bills, which are then
 * saved. Next, for each of four order bill types, orders whose oabillnum equals the change bill's
 * billno are reloaded and their tripid is reassigned. When no downstream bills exist, only the
 * rematch runs. Write-back failures are rethrown, while rematch failures are only logged.
 */
package kd.fi.er.opplugin.trip.change;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.BotpPO.downNodeBill;

/**
 * 变更后更新下游差旅报销单的核销申请信息并重新匹配订单行程
 */
public class TripChangedEntryUpateOP extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(TripChangedEntryUpateOP.class);

    /**
     * Maps each order form id to the fields loaded for it. It is filled once in the static block
     * and only iterated by rematchTrip.
     */
    private static final Map<String ,String> BILL_TYPE_AND_PROPS_CACHE_MAP = new HashMap<>(16);

    static {
        BILL_TYPE_AND_PROPS_CACHE_MAP.put("er_planebill", "tripid,oabillnum,takeofftime,fromcityname,tocityname,sourcetravelerid,ordernum");
        BILL_TYPE_AND_PROPS_CACHE_MAP.put("er_hotelbill", "tripid,oabillnum,cityname,checkindate,sourcetravelerid,ordernum");
        BILL_TYPE_AND_PROPS_CACHE_MAP.put("er_vehiclebill", "tripid,oabillnum,cityname,usetime,passeger,ordernum");
        BILL_TYPE_AND_PROPS_CACHE_MAP.put("er_trainbill", "tripid,oabillnum,departcity,arrivecity,departTime,passeger,ordernum");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //加载所需字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("ischange");
        fieldKeys.add("tripentry");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("from");
        fieldKeys.add("to");
        fieldKeys.add("travelers");
    }

    /**
     * 更新下游差旅报销单的核销申请信息
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) {
            return;
        }
        //获取下游单据
        Map<Long, List<downNodeBill>> directTrackDownBills = BotpDrawServiceUtil.getDirectTrackDownBills(bills[0].getDataEntityType().getName(), Arrays.stream(bills).filter(bill->bill.getBoolean("ischange")).map(ErCommonUtils::getPk).toArray(Long[]::new));
        // Even with no downstream bills, order trips are still rematched.
        if (directTrackDownBills == null || directTrackDownBills.isEmpty()){
            rematchTrip(bills);
            return;
        }
        for (DynamicObject bill : bills) {
            if (!bill.getBoolean("ischange")) {//只处理变更单
                continue;
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("tripentry");
            try {
                //用首行行程回写下游差旅报销单的核销申请分录
                Long pk = ErCommonUtils.getPk(bill);
                //空也要处理一下
                if (pk == null) {
                    // A null primary key is looked up as 0, so it finds no downstream entry unless
                    // one is keyed by 0.
                    pk = 0L;
                }
                if (directTrackDownBills.get(pk) == null) {
                    continue;
                }
                // The first trip row is the source for the write-back, so a changed bill is
                // expected to have at least one trip row.
                DynamicObject tripFirstRow = entrys.get(0);
                // Keeps only downstream nodes that are trip reimbursement bills, removes duplicate
                // primary keys and loads the full er_tripreimbursebill entities.
                DynamicObject[] er_tripreimbursebills = BusinessDataServiceHelper.load(directTrackDownBills.get(pk)
                        .stream()
                        .filter(db -> ErEntityTypeUtils.isTripReimburseBill(db.getTableDefine().getEntityKey()))
                        .map(downNodeBill::getPk)
                        .distinct()
                        .toArray(),
                        MetadataServiceHelper.getDataEntityType("er_tripreimbursebill")
                );
                Long finalPk = pk;
                //更新核销申请分录
                Arrays.stream(er_tripreimbursebills)
                        .flatMap(db -> db.getDynamicObjectCollection("writeoffapply").stream())
                        .forEach(db -> {
                            // Only writeoffapply rows whose sourceapplybillid string equals this
                            // bill's primary key are updated. For example, key 1001 matches
                            // "1001", and rows from other apply bills are left untouched.
                            if (db.getString("sourceapplybillid").equals(finalPk.toString())) {
                                db.set("applyfromcity", tripFirstRow.get("from"));
                                db.set("applytocity", tripFirstRow.get("to"));
                                db.set("applystartdate", tripFirstRow.get("startdate"));
                                db.set("applyenddate", tripFirstRow.get("enddate"));
                            }
                        });
                // Saves every loaded reimbursement bill, whether or not any of its rows matched.
                SaveServiceHelper.save(er_tripreimbursebills);
            } catch (Exception ex) {
                logger.error("kd.fi.er.opplugin.trip.change.TripChangedEntryUpateOP.endOperationTransaction error", ex);
                // Rethrowing makes a write-back failure fail the operation.
                throw new RuntimeException(ex);
            }
        }
        rematchTrip(bills);
    }

    //匹配行程
    private static void rematchTrip(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (!bill.getBoolean("ischange")) {//只处理变更单
                continue;
            }
            try {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("tripentry");
                // Order bills are linked to the change bill through oabillnum matching its billno.
                QFilter billNoFilter = new QFilter("oabillnum","=",bill.getString("billno"));
                BILL_TYPE_AND_PROPS_CACHE_MAP.forEach((formId,selectProps) -> {
                    DynamicObject[] orderBills = BusinessDataServiceHelper.load(formId, selectProps, new QFilter[]{billNoFilter});
                    if (orderBills == null || orderBills.length == 0) {
                        return;
                    }
                    for (DynamicObject orderBill : orderBills) {
                        //重新匹配订单的行程id
                        Object tripPK = TripGetOrderTripIdUtil.getOrderTripId(formId, orderBill, entrys);
                        orderBill.set("tripid",tripPK);
                    }
                    SaveServiceHelper.save(orderBills);
                });
            } catch (Exception ex) {
                logger.error("kd.fi.er.opplugin.trip.change.TripChangedEntryUpateOP.rematchTrip error", ex);
            }
        }
    }

}
