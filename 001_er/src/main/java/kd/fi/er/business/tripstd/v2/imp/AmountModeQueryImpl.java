/*
 * Finds the single best amount-mode travel standard for an expense entry. getTripStandsInDB
 * narrows er_trip_standard by organisation visibility, standard type, currency, expense item and
 * enabled flag, then loads the matching objects. matchDimensionsInMemory then filters that
 * collection in place, in this order: reimbursement level (only when that dimension is requested),
 * effective date, trip area, and the remaining dimensions. It ranks whatever survives.
 */
package kd.fi.er.business.tripstd.v2.imp;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.tripstd.v2.ITripStandQuery;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 金额模式-标准查询-(差旅标准控制)
 */
public final class AmountModeQueryImpl implements ITripStandQuery {
    private static Log logger = LogFactory.getLog(AmountModeQueryImpl.class);

    @Override
    public Collection<DynamicObject> getTripStandsInDB(Long orgId, Long bizitemId, Long tripExpenseitemId, Long currencyId) {
        // Null and 0 both mean "not chosen", so the method returns without querying.
        if (orgId == null
                || bizitemId == null
                || tripExpenseitemId == null
                || currencyId == null
                || orgId == 0
                || bizitemId == 0
                || tripExpenseitemId == 0
                || currencyId == 0) {
            return Collections.emptyList();
        }

        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataFilter("er_trip_standard",orgId);
        QFilter[] qfilters = new QFilter[] {
                baseDataIdInFilter,
                new QFilter("stardardtype", "=", bizitemId),
                new QFilter("currency", "=", currencyId),
                new QFilter("tripexpenseitem", "=", tripExpenseitemId),
                new QFilter("enable", "=", "1")};
        // At most 5000 primary keys are read; any beyond that are not considered.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("er_trip_standard", qfilters, "id", 5000);
        return BusinessDataServiceHelper.loadFromCache(pks.toArray(),
                "er_trip_standard").values();
    }


    /**
     * 从可选的标准单据集合列表中, 选取最合适的标准单据
     * @param tripStandOrg 出差单/事由单的业务组织
     * @param tripStands 符合出差类型、支出项目、币种的标准DO列表
     * @param dimensions 根据实际报销标准维度设置信息中的通用个性化维度属性集合
     * @param effectivedate 用于按生效日期过滤的日期
     * @param travelId 事由单/申请单 id
     * @return 标准单据(包含实体) 或 null(如果没找到)
     */
    @Override
    public DynamicObject matchDimensionsInMemory(DetailEntryDynamicObjectWrapper entry, Long tripStandOrg,
                                                    Collection<DynamicObject> tripStands, Set<String> dimensions, Date effectivedate, Long travelId) {
        if (tripStands.isEmpty()) {
            return null;
        }

        // Works on a copy, so removing the handled level dimension does not change the caller's
        // set, which matchingTripStands reuses for every travel id.
        dimensions = new HashSet<>(dimensions);

        // The level dimension is handled separately. The level comes from the travel document and
        // company, and it is compared with the standard's "reimburselevel_bill".
        if (dimensions.remove("reimburselevel_bill")
                || dimensions.remove("reimburselevel")) {
            Object reimburseLevel = queryReimburseLevel(travelId,ErCommonUtils.getPk(entry.getValueSafe("company")));
            /* 差旅单据上的差旅等级 */
            filterByReimburseLevl(tripStands, "reimburselevel_bill" , reimburseLevel,travelId);
        }

        /* 生效日期 */
        filterByDate(tripStands, "effectivedate", effectivedate);

        /* 行程地点 */
        filterByTripArea(tripStands, "triparea", entry.getValueSafe("tripentryarea"));
        /* 其余维度 */
        filterByDimension(tripStands, dimensions, entry);

        /* 创建组织为标准组织的优先, 生效日期晚的优先 */
        Set<DynamicObject> result = null;
        // Survivors are ranked so that standards created by the standard organisation come first,
        // and then the later effective date comes first. For example, a standard from another
        // organisation loses to one from tripStandOrg even if its date is later.
        if (tripStands.size() > 0) {
            for (DynamicObject tripStandInfo : tripStands) {
                if (result == null) {
                    result = Sets.newTreeSet((o1, o2) -> {
                        boolean o1CreateOrg = tripStandOrg.equals(o1.getDynamicObject("createorg").getPkValue());
                        boolean o2CreateOrg = tripStandOrg.equals(o2.getDynamicObject("createorg").getPkValue());
                        if (o1CreateOrg == o2CreateOrg) {
                            return o1.getDate("effectivedate").getTime() - o2.getDate("effectivedate").getTime() > 0 ? -1 : 1;
                        } else {
                            return o1CreateOrg ? -1 : 1;
                        }
                    });
                }
                result.add(tripStandInfo);
            }
        }

        // Returns the top-ranked standard, or null when every candidate was filtered out.
        return result == null ? null : result.iterator().next();
    }

    /**
     * 按差旅地点进行过滤
     * @param tripEntryArea 明细分录上的行程地点值
     */
    private void filterByTripArea(Collection<DynamicObject> tripStands, String propName, Object tripEntryArea) {
        Iterator<DynamicObject> iterator = tripStands.iterator();
        while (iterator.hasNext()) {
            DynamicObject tripStandInfo = iterator.next();
            if (tripStandInfo.getDynamicObjectType().getProperty(propName) == null) {
                continue;
            }
            if ( !equals2(tripEntryArea,tripStandInfo.get(propName)) ) {
                iterator.remove();
                continue;
            }
        }
    }


}
