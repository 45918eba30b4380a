/*
 * Limits the two bill lists of a personal travel-standard query form to the standards that are
 * available to the current user's company. Both registerListener and afterCreateNewData look up
 * that company and attach one filter listener to each list. Each time a list builds its filter,
 * the listener queries the enabled base data of that list's entity for the company. It then
 * restricts the list to those ids, or adds an "id is null" filter when nothing is found.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * @Description 差旅标准【个人】
 */
public class TripStandGlobalQueryPersonal extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.setListFilter();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setListFilter();
    }

    /**
     * @Description 按当前用户所属公司过滤差旅标准列表
     */
    private void setListFilter() {
        // 获取当前用户所属公司
        long currUserId = RequestContext.get().getCurrUserId();
        // The company can be null; queryMyTripStandard then returns an empty list, so both lists
        // get the "id is null" filter.
        Long companyId = CommonServiceHelper.getCompanyIdByUserId(currUserId);
        setListFilter("accstandbilllist", "er_trip_standard", companyId);
        setListFilter("vehiclestandbillist", "er_trip_vehicle_standard", companyId);
    }

    private void setListFilter(String billlistName, String er_trip_standard, Long companyId) {
        BillList accstandbilllist = this.getControl(billlistName);
        accstandbilllist.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                // The query runs each time the list sets its filter, not once at registration,
                // using the companyId captured here.
                Collection<DynamicObject> myTripStandard = queryMyTripStandard(companyId, er_trip_standard);
                if (!myTripStandard.isEmpty()) {
                    setFilterEvent.getQFilters().add(new QFilter("id", "in", myTripStandard.stream().map(v -> v.get("id")).collect(Collectors.toList())));
                } else {
                    setFilterEvent.getQFilters().add(QFilter.of("id is null"));
                }
            }
        });

    }

    /**
     * @Description 查询当前公司可用的差旅标准
     */
    private Collection<DynamicObject> queryMyTripStandard(Long companyId, String entityId) {
        List<DynamicObject> lists = Lists.newArrayListWithCapacity(16);
        if (companyId != null) {
            // pkSet keeps only the first record for each primary key, so no id is added to the
            // "in" filter twice.
            Set<Object> pkSet = Sets.newHashSet(16);
            QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
            // Asks for base data of this entity that the company can use, enabled records only,
            // loading just the id field.
            Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache(entityId, companyId, enableFilter, "id");
            queryBaseDataFromCache.forEach((k, v) -> {
                if (pkSet.add(v.getPkValue())) {
                    lists.add(v);
                }
            });
        }
        return lists;
    }
}
