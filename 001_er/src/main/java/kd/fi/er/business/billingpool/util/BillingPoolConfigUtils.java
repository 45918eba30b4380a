/*
 * Builds the list of enabled reimbursement pool configurations that one accounting org may use,
 * and loads pool records by primary key. queryPoolConfigs has ActionLocalCache hold its result
 * under "billingPoolUtils" and the org id, and the loader lambda runs the query. genConfigModels
 * turns each loaded record into a BillingPoolConfigModel and decides the order. A config created
 * by the org itself comes first. Otherwise the list is sorted by modify time, newest first.
 */
package kd.fi.er.business.billingpool.util;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * 描述：冲销池配置工具类
 */
public class BillingPoolConfigUtils {

    /**
     * 查询核算组织可用的已启用冲销池配置，结果按组织缓存
     *
     * @param accountOrgId
     * @return
     */
    public static List<BillingPoolConfigModel> queryPoolConfigs(Long accountOrgId) {
        // The lambda builds the value stored for this org id, so later calls with the same id get
        // the same list object and do not query again.
        return (List<BillingPoolConfigModel>) ActionLocalCache.get().get("billingPoolUtils", accountOrgId, () -> {
            String fields = "id,number,name,createorg,ctrlstrategy,canimport,canmanualadd,"
                    + "equalwl,equalcostcompany,rangofsync,uniquecon,enableoffset,ctltype,"
                    + "period,iscrossyear,uptomonth,dupexpense,modifytime";
            QFilter qFilter = QFilter.of("enable = '1'");
            // A null or zero org id gives an empty list before any query runs.
            if (accountOrgId == null || accountOrgId == 0) {
                return Lists.newLinkedList();
            }
            // Adds the platform's base-data visibility filter, so only configs this org is allowed
            // to use under their control strategy are loaded.
            qFilter = qFilter.and(BaseDataServiceHelper.getBaseDataFilter("er_bd_billingpoolcfg", accountOrgId));
            // The result map is keyed by primary key and only its values are used. The "modifytime
            // desc" order only matters when genConfigModels stops early.
            Map<Object, DynamicObject> queryBaseDataFromCache = BusinessDataServiceHelper.loadFromCache("er_bd_billingpoolcfg",
                    fields, new QFilter[]{qFilter}, "modifytime desc");
            // 组装结果
            if (!queryBaseDataFromCache.isEmpty()) {
                return genConfigModels(accountOrgId, queryBaseDataFromCache.values());
            }
            return Lists.newLinkedList();
        });
    }

    /**
     * Copies the selected fields into models. When it meets a config whose createorg equals the
     * org, it puts that config at index 0 and returns at once, without sorting. Example: records A
     * (other org), B (own), C (other org) give [B, A]; C is never read.
     */
    private static final List<BillingPoolConfigModel> genConfigModels(Long accountOrgId, Collection<DynamicObject> configDynamicObjs) {
        List<BillingPoolConfigModel> list = Lists.newLinkedList();
        for (DynamicObject configDynamicObj : configDynamicObjs) {
            // The value is compared with Long.equals below, so it must be a Long with the same
            // value as accountOrgId to count as the org's own config.
            Long createorg = configDynamicObj.getLong("createorg.id");
            BillingPoolConfigModel model = new BillingPoolConfigModel();
            model.setCreateOrg(createorg);
            model.setId(configDynamicObj.getLong("id"));
            model.setNumber(configDynamicObj.getString("number"));
            model.setName(configDynamicObj.getString("name"));
            model.setCtrlStrategy(configDynamicObj.getInt("ctrlstrategy"));
            model.setCanImport(configDynamicObj.getString("canimport"));
            model.setCanManualAdd(configDynamicObj.getString("canmanualadd"));
            model.setEqualWl(configDynamicObj.getString("equalwl"));
            model.setEqualCostCompany(configDynamicObj.getString("equalcostcompany"));
            model.setRangOfSync(configDynamicObj.getString("rangofsync"));
            model.setUniqueCon(configDynamicObj.getString("uniquecon"));
            model.setEnableOffset(configDynamicObj.getString("enableoffset"));
            model.setCtlType(configDynamicObj.getString("ctltype"));
            model.setPeriod(configDynamicObj.getInt("period"));
            model.setIsCrossYear(configDynamicObj.getString("iscrossyear"));
            model.setUpToMonth(configDynamicObj.getInt("uptomonth"));
            model.setDupExpense(configDynamicObj.getString("dupexpense"));
            model.setModifytime(configDynamicObj.getDate("modifytime"));
            // 如果是本单位,直接添加到到顶部返回
            if (createorg.equals(accountOrgId)) {
                list.add(0, model);
                return list;
            }
            // 额外加入修改时间排序
            list.add(model);
        }
        // Newest modify time first; configs without a modify time go last.
        Collections.sort(list, (o1, o2) -> {
            Date o1Modifytime = o1.getModifytime();
            Date o2Modifytime = o2.getModifytime();
            if (o1Modifytime != null && o2Modifytime != null) {
                return o2Modifytime.compareTo(o1Modifytime);
            }
            if (o1Modifytime == null && o2Modifytime == null) {
                return 0;
            }
            // Exactly one date is null here. The null one sorts after: if o1 has none and o2 has
            // one, the result is 1, so o1 goes later.
            return o1Modifytime == null ? 1 : -1;
        });
        return list;
    }

    /**
     * Loads complete er_billingpool objects for the given primary keys using the entity's metadata
     * type. pkIds must not be null.
     */
    public static DynamicObject[] queryBillingPoolByIds(List<Long> pkIds) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        return BusinessDataServiceHelper.load(pkIds.toArray(), dataEntityType);
    }
}
