/*
 * Serves the department-manager board. The parameter map built from the model and page cache loses
 * its isReal entry, and then the UnitType selects one of three handlers. Each handler is built on
 * that map and run through DataProcessUtils.executeFun with its own percent key, result key and
 * OVER_ name, plus the page cache. No date adjustment happens here, so the handlers receive the
 * dates exactly as getParamMap returned them.
 */
package kd.fi.er.formplugin.web.tripboards.service.impl;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.service.ProcessingStrategy;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.tripindex.departmentmanagerindex.TripOrgEmployeeExpenseDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.departmentmanagerindex.TripOrgNotReimbursedOrdersDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.departmentmanagerindex.TripOrgPlaneAndTrainDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;

public class TripOrgBoardsIndexStrategy implements ProcessingStrategy {

    @Override
    public void process(IDataModel model, IPageCache pageCache, UnitType unitType) throws Exception {
        Map<String,Object> indexParam = DataProcessUtils.getParamMap(model,pageCache);
        // Dropped before the switch, so every handler constructed below gets a map without isReal.
        indexParam.remove("isReal");
        // Any other unit type falls through the switch, and nothing is computed.
        switch (unitType){
            case ORG_PLANE_TRAIN_COMPLEX: //机票火车票预定分析
                DataProcessUtils.executeFun(indexParam, new TripOrgPlaneAndTrainDataProcessHandle(indexParam), "org_plane_train_complex_percent",
                        "org_plane_train_complex_result", "OVER_TRIP_ORG_PLANE_TRAIN_COMPLEX",pageCache);
                break;
            case ORG_EMPLOYEE_EXPENSE_TOTAL: //员工支出排行总览
                DataProcessUtils.executeFun(indexParam, new TripOrgEmployeeExpenseDataProcessHandle(indexParam), "org_user_expense_percent",
                        "org_user_expense_result", "OVER_TRIP_ORG_EMPLOYEE_EXPENSE",pageCache);
                break;
            case ORG_NOT_REIMBURSED_ORDER: //未报销订单排行
                DataProcessUtils.executeFun(indexParam, new TripOrgNotReimbursedOrdersDataProcessHandle(indexParam), "org_notreimbursed_order_percent",
                        "org_notreimbursed_order_result", "OVER_TRIP_ORG_NOT_REIMBURSED_ORDER",pageCache);
                break;
        }
    }
}
