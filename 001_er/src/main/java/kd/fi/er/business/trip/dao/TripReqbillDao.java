/*
 * Loads one travel request bill by primary key and flattens it into a TripReqbillModel, so callers
 * get plain strings, IDs and dates instead of platform data objects. getTripReqbillByPk reads the
 * header and each referenced base-data object (applier, creator, auditor, currency, company,
 * department, cost company, cost department). It then hands the trip entry collection to
 * buildJourneys, which turns each row into a numbered JourneyModel with its travelers and a chain
 * of waypoint segments. No state is kept between calls.
 */
package kd.fi.er.business.trip.dao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.MulwaytoModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * [商旅集成,出差申请单] 按主键读取出差申请单（er_tripreqbill）为申请单模型
 */
public class TripReqbillDao {

    /**
     * @param pk 出差申请单ID
     * @return 申请单模型，单据不存在时返回 null
     */
    public TripReqbillModel getTripReqbillByPk(Object pk) {
        // A null key returns null at once, with no load call, which matches the not-found result
        // below.
        if (pk == null) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "er_tripreqbill");
        if (bill == null) {
            return null;
        }
        // Each reference below is null-checked on its own; a missing reference leaves its model
        // fields unset rather than failing the whole load.
        TripReqbillModel model = new TripReqbillModel();
        model.setPk(ErCommonUtils.getPk(bill));
        model.setBillNo(bill.getString("billno"));
        model.setDesc(bill.getString("description"));
        model.setCreatetime(bill.getDate("createtime"));
        model.setRoutetype(bill.getString("routetype"));
        DynamicObject applier = bill.getDynamicObject("applier");
        if (applier != null) {
            model.setApplyEmpNum(applier.getString("number"));
            model.setApplyEmpName(applier.getString("name"));
            model.setApplyEmpPhone(applier.getString("phone"));
        }
        DynamicObject creator = bill.getDynamicObject("creator");
        if (creator != null) {
            model.setCreatEmpNum(creator.getString("number"));
            model.setCreatEmpName(creator.getString("name"));
        }
        DynamicObject auditor = bill.getDynamicObject("auditor");
        if (auditor != null) {
            model.setAduitEmpNum(auditor.getString("number"));
            model.setAduitEmpName(auditor.getString("name"));
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            model.setCurrency(currency.getString("number"));
        }
        DynamicObject company = bill.getDynamicObject("company");
        if (company != null) {
            model.setCompany(company.getString("name"));
            model.setCompanyNum(company.getString("number"));
            model.setCompanyId(ErCommonUtils.getPk(company));
        }
        // The department values come from the org field, not from a field named dept.
        DynamicObject dept = bill.getDynamicObject("org");
        if (dept != null) {
            model.setDept(dept.getString("name"));
            model.setDeptNum(dept.getString("number"));
            model.setDeptId(ErCommonUtils.getPk(dept));
        }
        DynamicObject costCompany = bill.getDynamicObject("costcompany");
        if (costCompany != null) {
            model.setCostCompany(costCompany.getString("name"));
            model.setCostCompanyNum(costCompany.getString("number"));
            model.setCostCompanyId(ErCommonUtils.getPk(costCompany));
        }
        DynamicObject costDept = bill.getDynamicObject("costdept");
        if (costDept != null) {
            model.setCostdept(costDept.getString("name"));
            model.setCostdeptNum(costDept.getString("number"));
            model.setCostdeptId(ErCommonUtils.getPk(costDept));
        }
        // The trip entry collection is passed as is; buildJourneys returns an empty list for null,
        // so this path never sets a null journey list.
        model.setJourneyModelList(buildJourneys(bill.getDynamicObjectCollection("tripentry")));
        return model;
    }

    /**
     * 行程分录转行程模型：出发/到达城市、起止日期、交通工具、出差人、多段行程城市
     */
    private List<JourneyModel> buildJourneys(DynamicObjectCollection tripentry) {
        // Capacity is presized to the row count, and null input gives an empty list.
        List<JourneyModel> journeys = new ArrayList<>(tripentry == null ? 0 : tripentry.size());
        if (tripentry == null) {
            return journeys;
        }
        // Sequence numbers follow collection order and start at 1, so three rows get 1, 2 and 3.
        int seq = 1;
        for (DynamicObject trip : tripentry) {
            JourneyModel journey = new JourneyModel();
            journey.setSeqNo(seq++);
            DynamicObject from = trip.getDynamicObject("from");
            if (from != null) {
                journey.setFromCity(from.getString("name"));
                journey.setFromCityID(ErCommonUtils.getPk(from));
            }
            DynamicObject to = trip.getDynamicObject("to");
            if (to != null) {
                journey.setToCity(to.getString("name"));
                journey.setToCityID(ErCommonUtils.getPk(to));
            }
            journey.setStartDate(trip.getDate("startdate"));
            journey.setEndDate(trip.getDate("enddate"));
            journey.setTrafficTool(trip.getString("vehicle"));
            // Travelers come from each multi-select row's fbasedataid and rows with no value are
            // skipped; the HashSet drops repeats as judged by DynamicObject equality and does not
            // keep row order.
            Set<DynamicObject> travelers = new HashSet<>();
            DynamicObjectCollection travelerRows = trip.getDynamicObjectCollection("travelers");
            if (travelerRows != null) {
                for (DynamicObject row : travelerRows) {
                    DynamicObject traveler = row.getDynamicObject("fbasedataid");
                    if (traveler != null) {
                        travelers.add(traveler);
                    }
                }
            }
            journey.setTravelers(travelers);
            // 途经城市按顺序成段：上一站 -> 途经城市，第一段从出发城市起
            Set<MulwaytoModel> mulwaytos = new LinkedHashSet<>();
            DynamicObjectCollection mulwaytoRows = trip.getDynamicObjectCollection("mulwayto");
            if (mulwaytoRows != null) {
                // The chain starts at the from-city ID set above, which stays at whatever the new
                // journey holds when from is null. For from A with waypoints B and C, the segments
                // are (A, B, name of B) and then (B, C, name of C); a row without a city adds
                // nothing and does not move the chain.
                Long lastCityId = journey.getFromCityID();
                for (DynamicObject row : mulwaytoRows) {
                    DynamicObject city = row.getDynamicObject("fbasedataid");
                    if (city != null) {
                        Long cityId = ErCommonUtils.getPk(city);
                        mulwaytos.add(new MulwaytoModel(lastCityId, cityId, city.getString("name")));
                        lastCityId = cityId;
                    }
                }
            }
            // The LinkedHashSet keeps the segments in waypoint order for code that walks the
            // route.
            journey.setMulwaytos(mulwaytos);
            journeys.add(journey);
        }
        return journeys;
    }
}
