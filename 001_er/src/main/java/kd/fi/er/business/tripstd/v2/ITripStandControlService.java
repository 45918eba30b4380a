/*
 * Defines the service that matches trip standards to an expense detail entry, describes them,
 * computes the control amount and decides over-standard and control status. Two default helpers
 * support implementations: one collects traveller ids from the entry's multi-select traveller
 * field, and the other resolves which organisation's standards apply from the company's
 * tripstdorgtype parameter.
 */
package kd.fi.er.business.tripstd.v2;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 出差标准控制接口
 */
public interface ITripStandControlService {
    /**
     * 匹配标准
     */
    Map<Long, DynamicObject> matchingTripStands(DetailEntryDynamicObjectWrapper entry);

    /**
     * 获取标准描述
     */
    String[] getTripStandDesc(Map<Long, DynamicObject> tripStandMap);

    /**
     * 计算管控金额
     */
    BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry);

    /**
     * 计算是否超标
     */
    boolean calcOverStd(DetailEntryDynamicObjectWrapper entry);

    /**
     * 计算是否管控
     */
    boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper entry);

    /**
     * Collects the primary keys of the entry's travellers from trip2travelers and skips rows whose
     * fbasedataid reference is empty, so the result can be shorter than the collection; an empty
     * collection gives an empty list.
     */
    default List<Long> getTravels(DetailEntryDynamicObjectWrapper entry) {
        DynamicObjectCollection trip2travelers = entry.getValueSafe("trip2travelers");
        List<Long> travles = Lists.newArrayListWithExpectedSize(trip2travelers.size());
        for (DynamicObject travel : trip2travelers) {
            DynamicObject fbasedataid = travel.getDynamicObject("fbasedataid");
            if (fbasedataid != null) {
                travles.add(((Long) fbasedataid.getPkValue()));
            }
        }
        return travles;    }

    /**
     * Chooses the standards organisation by the company's tripstdorgtype parameter: null or "0"
     * takes the company owning the user's org, "1" the user's org itself, "2" the entry's company
     * and "3" the entry's dept. Any other value leaves the result at 0.
     */
    default Long getTripStandOrg(DetailEntryDynamicObjectWrapper entry,Long companyId,Long userId) {
        Long tripStandOrg = 0L;
        Object tripStdOrgType = ErCommonUtils.getEMParameter(companyId, "tripstdorgtype");
        if (tripStdOrgType == null || "0".equals(tripStdOrgType)) {
            Object dept = CommonServiceHelper.getUserMap(userId,null,true,null).get("org");
            tripStandOrg = (Long) OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept)).get("id");
        } else if ("1".equals(tripStdOrgType)) {
            DynamicObject org =  (DynamicObject)CommonServiceHelper.getUserMap(userId,null,true,null).get("org");
            tripStandOrg=ErCommonUtils.getPk(org);
        } else if ("2".equals(tripStdOrgType)) {
            tripStandOrg = ErCommonUtils.getPk(entry.getValueSafe("company"));
        } else if ("3".equals(tripStdOrgType)) {
            tripStandOrg = ErCommonUtils.getPk(entry.getValueSafe("dept"));
        }
        return tripStandOrg;
    }
}
