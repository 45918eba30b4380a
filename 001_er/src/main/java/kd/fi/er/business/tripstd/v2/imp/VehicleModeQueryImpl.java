/*
 * Finds the vehicle trip standards that apply to an expense line and picks one of them.
 * getTripStandsInDB turns the trip expense item's attribute into an er_vehicle id. It then loads
 * the enabled er_trip_vehicle_standard records visible to the org for that standard type and
 * vehicle. matchDimensionsInMemory narrows such a collection by reimbursement level, effective
 * date and dimensions, and returns the best-ranked record left.
 */
package kd.fi.er.business.tripstd.v2.imp;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.tripstd.v2.ITripStandQuery;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.curator.shaded.com.google.common.collect.Sets;

public final class VehicleModeQueryImpl implements ITripStandQuery {

    String formId = "er_trip_vehicle_standard";

    @Override
    public Collection<DynamicObject> getTripStandsInDB(Long orgId, Long bizitemId, Long tripExpenseitemId, Long currencyId) {
        // Null or zero org, business item or expense item ids give an empty list before any query
        // runs.
        if (orgId == null || bizitemId == null || tripExpenseitemId == null || orgId == 0 || bizitemId == 0 || tripExpenseitemId == 0) {
            return Collections.emptyList();
        }
        Object attribute = getAttribute(tripExpenseitemId);
        // Without a vehicle id the vehicle filter cannot match anything, so the database query is
        // skipped.
        if (attribute == null) {
            return Collections.emptyList();
        }
        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataFilter(formId, orgId);
        QFilter[] qfilters = {baseDataIdInFilter, new QFilter("stardardtype", "=", bizitemId)
                , new QFilter("vehicle", "=", attribute), new QFilter("enable", "=", "1")};
        // At most 5000 ids are fetched, then the full records are loaded by id through the
        // business-data cache and returned as the map's values.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(formId, qfilters, "id", 5000);
        return BusinessDataServiceHelper.loadFromCache(pks.toArray(), formId).values();
    }

    /**
     * Matches the expense item's attribute string against er_vehicle numbers and returns that
     * vehicle's primary key, or null when the item or the vehicle is missing; results are kept in
     * ActionLocalCache under vehicleAttribute and the expense item id, with the lambda as the
     * loader.
     */
    private Object getAttribute(Long tripExpenseItemId) {
        return ActionLocalCache.get().get("vehicleAttribute", tripExpenseItemId, () -> {
            DynamicObject tripExpenseItem = BusinessDataServiceHelper.loadSingleFromCache(
                    "er_tripexpenseitem", "attribute", new QFilter[]{new QFilter("id", "=", tripExpenseItemId)});
            if (tripExpenseItem != null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_vehicle", "id",
                        new QFilter[]{new QFilter("number", "=", tripExpenseItem.get("attribute"))});
                if (dynamicObject != null) {
                    return dynamicObject.getPkValue();
                }
            }
            return null;
        });
    }

    @Override
    public DynamicObject matchDimensionsInMemory(DetailEntryDynamicObjectWrapper entry, Long tripStandOrg, Collection<DynamicObject> tripStands, Set<String> dimensions, Date effectivedate, Long travelId) {
        if (tripStands.isEmpty()) {
            return null;
        }
        //将dimensions转换为可修改的Set集合
        dimensions = new HashSet<>(dimensions);
        // Either reimbursement-level key triggers one filter on reimburselevel_bill, and the key
        // that was removed no longer reaches filterByDimension.
        if (dimensions.remove("reimburselevel_bill") || dimensions.remove("reimburselevel")) {
            // 查询报销等级信息
            Object reimburseLevel = queryReimburseLevel(travelId, ErCommonUtils.getPk(entry.getValueSafe("company")));
            //根据报销等级进行筛选
            filterByReimburseLevl(tripStands, "reimburselevel_bill", reimburseLevel, travelId);
        }
        //将不在有效期中的数据进行过滤
        filterByDate(tripStands, "effectivedate", effectivedate);
        //按维度进行筛选
        filterByDimension(tripStands, dimensions, entry);
        // The result is read from tripStands after the filter calls, so it relies on those calls
        // shrinking that collection in place.
        Set<DynamicObject> result = null;
        if (tripStands.size() > 0) {
            for (DynamicObject tripStandInfo : tripStands) {
                if (result == null) {
                    // Records whose createorg equals tripStandOrg sort first, then the later
                    // effectivedate. The comparator never returns 0, so no record is dropped as a
                    // duplicate, and on ties the record added earlier stays ahead. Example: A from
                    // another org with a later date and B from tripStandOrg with an earlier date
                    // give B.
                    result = Sets.newTreeSet((o1, o2) -> {
                        boolean o1CreateOrg = tripStandOrg.equals(o1.getDynamicObject("createorg").getPkValue());
                        //判断o2的createorg与对比维度是否相等。
                        boolean o2CreateOrg = tripStandOrg.equals(o2.getDynamicObject("createorg").getPkValue());
                        //2者都相等或者都不相等，比较生效日期最近的
                        if (o1CreateOrg == o2CreateOrg) {
                            return o1.getDate("effectivedate").getTime() - o2.getDate("effectivedate").getTime() > 0 ? -1 : 1;
                        }
                        //创建组织与对比组织相同的优先
                        return o1CreateOrg ? -1 : 1;
                    });
                }
                result.add(tripStandInfo);
            }
        }
        return result == null ? null : result.iterator().next();
    }
}
