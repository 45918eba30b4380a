/*
 * Reads one vehicle request bill by primary key and copies its header values into a
 * DailyVehicleBillModel for trip integration. Plain fields are copied directly. Each referenced
 * record (applier, creator, company, department, cost company, cost department and city) is
 * unpacked into number, name, phone or id fields only when it is present.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * [商旅集成,日常用车申请单] 按主键读取用车申请单（er_dailyvehiclebill）为用车单模型
 */
public class DailyVehiclebillDao {

    /**
     * @param pk 用车单ID
     * @return 用车单模型，单据不存在时返回 null
     */
    public DailyVehicleBillModel getDailyvehiclebillByPk(Object pk) {
        // A null key returns null without calling the data service.
        if (pk == null) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "er_dailyvehiclebill");
        // An unknown key also returns null, so callers get the same result for a null key and a
        // missing bill.
        if (bill == null) {
            return null;
        }
        DailyVehicleBillModel model = new DailyVehicleBillModel();
        model.setPk(ErCommonUtils.getPk(bill));
        model.setBillNo(bill.getString("billno"));
        model.setDesc(bill.getString("description"));
        model.setStartdate(bill.getDate("startdate"));
        model.setEnddate(bill.getDate("enddate"));
        model.setVehicletype(bill.getString("vehicletype"));
        model.setVehiclenumber(bill.getInt("vehiclenumber"));
        // Each reference block leaves its model fields unset when the reference is empty, so a
        // bill with a blank applier, company or city still maps without error.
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
        DynamicObject company = bill.getDynamicObject("company");
        if (company != null) {
            model.setCompany(company.getString("name"));
            model.setCompanyId(ErCommonUtils.getPk(company));
        }
        // The department id is taken from the org field.
        DynamicObject dept = bill.getDynamicObject("org");
        if (dept != null) {
            model.setDeptId(ErCommonUtils.getPk(dept));
        }
        DynamicObject costCompany = bill.getDynamicObject("costcompany");
        if (costCompany != null) {
            model.setCostCompany(costCompany.getString("name"));
            model.setCostCompanyId(ErCommonUtils.getPk(costCompany));
        }
        DynamicObject costDept = bill.getDynamicObject("costdept");
        if (costDept != null) {
            model.setCostdeptId(ErCommonUtils.getPk(costDept));
        }
        DynamicObject vehicleCity = bill.getDynamicObject("vehiclecity");
        if (vehicleCity != null) {
            model.setVehiclecity(ErCommonUtils.getPk(vehicleCity));
            model.setVehiclecityName(vehicleCity.getString("name"));
        }
        return model;
    }
}
