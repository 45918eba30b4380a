/*
 * Loads the existing business records that incoming travel-service data refers to and keeps them
 * in maps keyed by bill number or user number. Callers, for example detail models through
 * getReqbillFilter and getUserFilter, fill the key sets before calling query(). query() resolves
 * the bill numbers in order: as travel requests, then as daily vehicle bills, daily apply bills
 * and meal application bills, and finally resolves user numbers. Subclasses supply save() and read
 * the filled maps through the getters.
 */
package kd.fi.er.business.trip.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public abstract class ExistDataModel {
    private static final Log logger = LogFactory.getLog(ExistDataModel.class);
    private String server = "";
    private Map<String, DynamicObject> reqbillMapping = new HashMap<>();
    private Map<String, DynamicObject> dailyApplybillMapping = new HashMap<>();
    private Map<String, DynamicObject> dailyVehicleBillMapping = new HashMap<>();
    private Map<String, DynamicObject> mealApplyBillMapping = new HashMap<>();
    private Map<String, DynamicObject> userMapping = new HashMap<>();
    private Map<String, DynamicObject> travelerMapping = new HashMap<>();
    /**
     * reqbillFilter holds the requested bill numbers; applybillFilter is derived from it inside
     * query() and should not be filled directly.
     */
    private Set<String> reqbillFilter = new HashSet<>();
    private Set<String> applybillFilter = new HashSet<>();
    private Set<String> userFilter = new HashSet<>();

    /**
     * Each lookup loads by billno "in" the filter set. A later record with the same number
     * replaces an earlier one in its map.
     */
    public void query() { //获取出差单
        String selectFields = "billno, company, org,costcompany,costdept, currency, tripentry, tripentry.from, tripentry.to, tripentry.startdate, tripentry.enddate,tripentry.travelers,tripentry.std_project,std_costcenter";
        QFilter qFilter = new QFilter("billno", "in", this.reqbillFilter);
        DynamicObject[] reqbills = BusinessDataServiceHelper.load("er_tripreqbill", selectFields, new QFilter[]{qFilter});
        // applybillFilter starts as a copy of every requested number, and each number found as a
        // travel request is removed, so the later lookups try only the rest.
        this.applybillFilter.addAll(this.reqbillFilter);
        DynamicObject[] reqbillArray = reqbills;
        int reqbillCount = reqbills.length;

        for (int reqbillIndex = 0; reqbillIndex < reqbillCount; ++reqbillIndex) {
            DynamicObject reqbill = reqbillArray[reqbillIndex];
            this.reqbillMapping.put(reqbill.getString("billno"), reqbill);
            this.applybillFilter.remove(reqbill.getString("billno"));
            DynamicObjectCollection tripentry = reqbill.getDynamicObjectCollection("tripentry");
            Iterator tripIterator = tripentry.iterator();

            while (tripIterator.hasNext()) {
                DynamicObject trip = (DynamicObject) tripIterator.next();
                DynamicObjectCollection travelersDyn = trip.getDynamicObjectCollection("travelers");
                if (travelersDyn != null && travelersDyn.size() > 0) {
                    Iterator travelerIterator = travelersDyn.iterator();

                    while (travelerIterator.hasNext()) {
                        DynamicObject travelerDyn = (DynamicObject) travelerIterator.next();
                        // Every traveler on every trip entry is recorded by its user number, with
                        // no check that fbasedataid is present.
                        DynamicObject user = travelerDyn.getDynamicObject("fbasedataid");
                        this.travelerMapping.put(user.getString("number"), user);
                        logger.info("商旅集成,已存在数据出差人：" + user.getString("name") + "," + user.getPkValue());
                    }
                }
            }
        }

        // This one filter is built after the travel-request pass and is reused for the vehicle,
        // apply and meal lookups.
        qFilter = new QFilter("billno", "in", this.applybillFilter);
        selectFields = "billno, company, org,costcompany,costdept, currency, vehicletype, headproject,std_costcenter";
        DynamicObject[] dailyVehicleBills = BusinessDataServiceHelper.load("er_dailyvehiclebill", selectFields, new QFilter[]{qFilter});
        DynamicObject[] vehicleBillArray = dailyVehicleBills;
        int vehicleBillCount = dailyVehicleBills.length;

        int counter;
        DynamicObject dailyVehicleBill;
        for (counter = 0; counter < vehicleBillCount; ++counter) {
            dailyVehicleBill = vehicleBillArray[counter];
            // Vehicle, apply and meal bills with a blank billno are not mapped; travel requests
            // are mapped without this check.
            if (StringUtils.isNotBlank(dailyVehicleBill.getString("billno"))) {
                this.dailyVehicleBillMapping.put(dailyVehicleBill.getString("billno"), dailyVehicleBill);
                this.applybillFilter.remove(dailyVehicleBill.getString("billno"));
            }
        }
        selectFields = "billno, company, org,costcompany,costdept, currency, reimbursetype,std_costcenter";
        DynamicObject[] dailyApplyBills = BusinessDataServiceHelper.load("er_dailyapplybill", selectFields, new QFilter[]{qFilter});
        DynamicObject[] applyBillArray = dailyApplyBills;
        counter = dailyApplyBills.length;

        DynamicObject dailyApplybill;
        for (int applyBillIndex = 0; applyBillIndex < counter; ++applyBillIndex) {
            dailyApplybill = applyBillArray[applyBillIndex];
            if (StringUtils.isNotBlank(dailyApplybill.getString("billno"))) {
                this.dailyApplybillMapping.put(dailyApplybill.getString("billno"), dailyApplybill);
                this.applybillFilter.remove(dailyApplybill.getString("billno"));
            }
        }
        //餐费申请单
        selectFields = "billno, company, org,costcompany,costdept, currency, dinnerscene, headproject,std_costcenter";
        DynamicObject[] mealApplyBills = BusinessDataServiceHelper.load("er_mealapplication_bill", selectFields, new QFilter[]{qFilter});
        DynamicObject[] mealBillArray = mealApplyBills;
        counter = mealApplyBills.length;

        // Meal bills are mapped but not removed from applybillFilter, unlike vehicle and apply
        // bills.
        for (int mealBillIndex = 0; mealBillIndex < counter; ++mealBillIndex) {
            dailyApplybill = mealBillArray[mealBillIndex];
            if (StringUtils.isNotBlank(dailyApplybill.getString("billno"))) {
                this.mealApplyBillMapping.put(dailyApplybill.getString("billno"), dailyApplybill);
            }
        }

        String userSelectFields = "id,number,name,entryentity.id,entryentity.position,entryentity.dpt";
        // Users are loaded only by the numbers other code added to userFilter before this call.
        QFilter userQFilter = new QFilter("number", "in", this.userFilter);
        DynamicObject[] userList = BusinessDataServiceHelper.load("bos_user", userSelectFields, new QFilter[]{userQFilter});
        for (DynamicObject user : userList) {
            this.userMapping.put(user.getString("number"), user);
        }

    }

    public abstract void save() throws TripException;

    public String getServer() {
        return this.server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Map<String, DynamicObject> getReqbillMapping() {
        return this.reqbillMapping;
    }

    public Map<String, DynamicObject> getDailyApplybillMapping() {
        return this.dailyApplybillMapping;
    }

    public Map<String, DynamicObject> getDailyVehicleBillMapping() {
        return this.dailyVehicleBillMapping;
    }

    /**
     * 餐费申请单映射
     */
    public Map<String, DynamicObject> getMealApplyBillMapping() {
        return this.mealApplyBillMapping;
    }

    public Map<String, DynamicObject> getUserMapping() {
        return this.userMapping;
    }

    public Map<String, DynamicObject> getTravelerMapping() {
        return this.travelerMapping;
    }

    public Set<String> getReqbillFilter() {
        return this.reqbillFilter;
    }

    public Set<String> getUserFilter() {
        return this.userFilter;
    }
}
