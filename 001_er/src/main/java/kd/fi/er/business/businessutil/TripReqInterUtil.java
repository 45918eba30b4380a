/*
 * Checks used around international travel applications and their trip changes. They match a bill's
 * business type, find change or record bills already raised from given source bills, block a
 * change when the source has loan or card-grid reimbursement bills downstream whose status is not
 * H, and check whether the current user is one of the bill's travellers. Queries run against the
 * entity id that the caller passes in, and business types are the string codes declared here.
 */
package kd.fi.er.business.businessutil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.BotpPO.downNodeBill;
import kd.fi.er.common.ErBillStatusEnum;

public class TripReqInterUtil {

    /**
     * 申请类型 差旅申请业务类型 原始申请
     */
    public static final String TRIP_REQU_BIZTYPE_ORIGIN = "1";

    /**
     * 申请类型 差旅申请业务类型 行程变更
     */
    public static final String TRIP_REQU_BIZTYPE_CHANGE = "2";

    /**
     * 申请类型 差旅申请业务类型 行程记录
     */
    public static final String TRIP_REQU_BIZTYPE_RECORD = "3";

    /**
     * 匹配国际差旅申请的业务类型
     * @param bill 国际差旅申请单
     * @param bizType 业务类型
     * @return
     */
    public static boolean matchTripReqBiztype(DynamicObject bill, String bizType){
        // True only for an international travel application whose type has a "biztype" property
        // equal to the given code. The property check avoids reading a field the entity lacks, and
        // bizType must be non-null because equals is called on it.
        if (ErEntityTypeUtils.isTripReqBillInter(bill.getDynamicObjectType().getName())
                && bill.getDynamicObjectType().getProperty("biztype") != null
                && bizType.equals(bill.getString("biztype"))) {
            return true;
        }
        return false;
    }

    /**
     * 是否已存在国际差旅申请业务类型为行程变更的单据
     * @param entityId
     * @param ids
     * @return
     */
    public static Set<Long> existsTripReqChangeIng(String entityId, List ids){
        return existsTripReqChangeIng(entityId, ids, null);
    }

    /**
     * 是否已存在国际差旅申请业务类型为行程变更的单据
     * @param entityId
     * @param ids
     * @param excludeId 排除变更单ID 主要是提交时排除当前单据
     * @return Set<Long> 源头单据ids
     */
    public static Set<Long> existsTripReqChangeIng(String entityId, List ids, Object excludeId){
        // Ids of any type are compared as strings against sourcebillid, so a Long 100 and the
        // string "100" match alike.
        Set<String> pks = (Set<String>) ids.stream().map(m -> m.toString()).collect(Collectors.toSet());
        QFilter existQfilter = new QFilter("biztype", "=", TRIP_REQU_BIZTYPE_CHANGE);
        // A change bill is returned unless its status is E or I, and excludeId leaves out one
        // bill, such as the one being submitted.
        existQfilter.and(new QFilter("sourcebillid", "in", pks)).and(new QFilter("billstatus", "not in", Arrays.asList(ErBillStatusEnum.E.name(), ErBillStatusEnum.I.name())));
        if (excludeId != null) {
            existQfilter.and(new QFilter("id", "!=", excludeId));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityId, "sourcebillid", new QFilter[]{existQfilter});
        // Gives the distinct source ids that already have such a change bill; an empty set means
        // none do.
        return dynamicObjects.stream().map(m ->  Long.valueOf(m.getString("sourcebillid"))).collect(Collectors.toSet());
    }

    /**
     * 是否已存在国际差旅申请业务类型为行程记录的单据 不支持集合传参
     * @param entityId
     * @param sourceId
     * @return
     */
    public static boolean existsTripReqRecord(String entityId, String sourceId){
        // Checks one source id for a record-type bill with no status filter, so a record bill in
        // any status counts.
        QFilter existQfilter = new QFilter("biztype", "=", TRIP_REQU_BIZTYPE_RECORD);
        existQfilter.and(new QFilter("sourcebillid", "=", sourceId));
        return QueryServiceHelper.exists(entityId, new QFilter[]{existQfilter});
    }

    /**
     * 是否配置了不校验下游单据
     * true 则不校验，直接返回
     * false 则校验直接下游中是否存在状态不为H的借款单或卡片式差旅报销单
     * @param entityId 单据entityId
     * @param sourceId 单据ID
     * @return 以字符串形式返回异常提示
     */
    public static String existDownBill(String entityId, Long sourceId) {
        // When the config flag is true the check is skipped; an empty string means no error here.
        boolean novalidate = ErStdConfig.getBoolean("er_tripreqbillinter_change_no_validate_downbill");
        if (novalidate) {
            return "";
        }
        Map<Long, List<downNodeBill>> directTrackDownBills = BotpDrawServiceUtil.getDirectTrackDownBills(entityId, new Long[]{sourceId});
        // Only direct downstream bills are checked. The type test runs before the query because of
        // short-circuit evaluation, so only daily loan and card-grid trip reimbursement bills cost
        // a query, and anyMatch stops at the first one whose status is not H.
        boolean existValidRangeBill = directTrackDownBills.values().stream().flatMap(Collection::stream)
                .anyMatch(downbill -> {
                    String entityKey = downbill.getTableDefine().getEntityKey();
                    QFilter qFilter = new QFilter("id", "=", downbill.getPk());
                    qFilter.and(new QFilter("billstatus", "!=", ErBillStatusEnum.H.name()));
                    return (ErEntityTypeUtils.isDailyLoanBill(entityKey)
                            || ErEntityTypeUtils.isCardGridTripReimburseBill(entityKey))
                            && QueryServiceHelper.queryOne(entityKey, "id", new QFilter[]{qFilter}) != null;
                });
        if (existValidRangeBill) {
            return ResManager.loadKDString("未借款或未报销的出差申请单才能进行行程变更操作。", "EM-W-377203", "fi-er-business", new Object[0]);
        }
        return "";
    }

    /**
     * 校验单据出差人是否为当前用户
     * @param entityId 单据entityId
     * @param id 单据ID
     * @return 当前用户是出差人则返回true 非出差人返回false
     */
    public static boolean checkTripChangeRight(String entityId, Object id){
        // Collects the applier id plus the base-data ids from the "projectower" and
        // "multitravelers" fields; loadSingle reads only these three fields. When no bill matches,
        // the set stays empty and the result is false.
        Set tripTravers = new HashSet<>(8);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityId, "applier, projectower, multitravelers", new QFilter[]{new QFilter("id", "=", id)});
        if (bill != null) {
            tripTravers.add(ErCommonUtils.getPk(bill.get("applier")));
            DynamicObjectCollection collection = bill.getDynamicObjectCollection("projectower");
            if (collection != null) {
                tripTravers.addAll(collection.stream().map(m -> m.getLong("fbasedataid_id")).collect(Collectors.toSet()));
            }
            collection = bill.getDynamicObjectCollection("multitravelers");
            if (collection != null) {
                tripTravers.addAll(collection.stream().map(m -> m.getLong("fbasedataid_id")).collect(Collectors.toSet()));
            }
        }
        return tripTravers.contains(RequestContext.get().getCurrUserId());
    }
}
