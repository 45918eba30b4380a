/*
 * Works out which organisations may use a given base-data record, choosing by the entity's control
 * mode and the record's control strategy code. Entities outside base-data control get every
 * organisation of the view type, and globally shared records get every use organisation of the
 * entity. Otherwise, new-model entities ask the assignment service with the record's creating
 * organisation and strategy, while older ones read the entity's use-organisation table directly.
 * The nested enum holds the strategy codes compared against ctrlstrategy.
 */
package kd.fi.er.business.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.multilang.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataUtil {
    /**
     * Each code is the value compared against the record's ctrlstrategy; the description is loaded
     * through MultiLangEnumBridge when the constant is created and is not read here.
     */
    public static enum BaseDataStrategy {
        /**
         * 逐级分配
         */
        ALLOCATE_BY_LEVEL("1", new MultiLangEnumBridge("逐级分配", "BaseDataUtil_0", "fi-er-business")),
        FREE_DISTRIBUTION("2", new MultiLangEnumBridge("自由分配", "BaseDataUtil_1", "fi-er-business")),
        GLOBAL_SHARE("5", new MultiLangEnumBridge("全局共享", "BaseDataUtil_2", "fi-er-business")),
        SHARE_WITHIN_THE_CONTROL_RANGE("6", new MultiLangEnumBridge("管控范围内共享", "BaseDataUtil_3", "fi-er-business")),
        PRIVATE_CONTROL("7", new MultiLangEnumBridge("私有", "BaseDataUtil_4", "fi-er-business"));

        private String value;
        private String desciption;

        private BaseDataStrategy(String value, MultiLangEnumBridge multiLangEnumBridge) {
            this.value = value;
            this.desciption = multiLangEnumBridge.loadKDString();
        }

        private String getValue() {
            return this.value;
        }

        /**
         * Static accessors expose each code because getValue is private; for example, GlobalShare
         * returns "5".
         */
        public static String AllocateByLevel() {
            return ALLOCATE_BY_LEVEL.getValue();
        }

        public static String FreeDistribution() {
            return FREE_DISTRIBUTION.getValue();
        }

        public static String GlobalShare() {
            return GLOBAL_SHARE.getValue();
        }

        public static String ShareWithinTheControlRange() {
            return SHARE_WITHIN_THE_CONTROL_RANGE.getValue();
        }

        public static String PrivateControl() {
            return PRIVATE_CONTROL.getValue();
        }
    }


    /**
     * 获取基础资料的使用组织
     *
     * @param entityId
     * @param viewType 视图类型
     * @param pk
     * @return
     * @throws Exception
     */
    public static Set<Long> getAvailableOrgByBaseData(String entityId, String viewType, Long pk) throws Exception {
        if (!BaseDataServiceHelper.checkBaseDataCtrl(entityId)) {
            return new HashSet<>(OrgUnitServiceHelper.getAllOrg(viewType));
        }

        // Loaded only for controlled entities, to read its strategy code and creating
        // organisation.
        DynamicObject baseDataObj = BusinessDataServiceHelper.loadSingleFromCache(pk, entityId);
        String ctrlStrategy = baseDataObj.getString("ctrlstrategy");
        if (BaseDataStrategy.GlobalShare().equals(ctrlStrategy)) {
            return BaseDataServiceHelper.getAllUseOrg(entityId).stream().map((e) -> {
                return e.getLong("id");
            }).collect(Collectors.toSet());
        }

        if (BaseDataCommonService.isNewModel(entityId)) {
            Long createOrgPk = ErCommonUtils.getPk(baseDataObj.getDynamicObject("createorg"));
            AssignQueryService service = new AssignQueryService(entityId);
            // The keys of the assignment result map are returned as the set of organisation ids.
            return service.assignQueryByData(entityId, Collections.singletonList(pk), createOrgPk, ctrlStrategy).keySet();
        } else {
            IDataEntityType dataEntityType = baseDataObj.getDataEntityType();
            // Older entities keep use organisations in a table named after the entity alias with
            // the suffix _u: alias t_x with pk 100 reads the distinct fuseorgid values from t_x_u
            // where fdataid = 100, and no matching rows give an empty set.
            String selectSql = String.format("select distinct fuseorgid from %s_u where fdataid = %s;", dataEntityType.getAlias(), pk);
            // The query is sent to the database route of the entity's own route key.
            return DB.query(DBRoute.of(dataEntityType.getDBRouteKey()), selectSql, (rs) -> {
                HashSet<Long> result = new HashSet<>(16);
                while (rs.next()) {
                    result.add(rs.getLong("fuseorgid"));
                }
                return result;
            });
        }
    }
}
