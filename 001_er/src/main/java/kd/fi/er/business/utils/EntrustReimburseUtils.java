/*
 * Works out which consignors a trustee may act for on expense bills. addConsignor returns the
 * applier ids a user may submit for. getScopeFilter builds a filter limiting bills to each
 * consignor's applier and business-date window. Both identify the bill type by its number in
 * er_billtype and match it against er_entrustreimburse records where the user is the trustee.
 */
package kd.fi.er.business.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class EntrustReimburseUtils {
    private static final Log logger = LogFactory.getLog(EntrustReimburseUtils.class);

    @SdkDeprecated
    public static Set<Long> addConsignor(Long applierId, String billtype) {
        DynamicObject billType = queryBilltype(billtype);
        Set<Long> applierIds = new HashSet<>();
        applierIds.add(applierId);
        if (billType == null) {
            return applierIds;
        }
        QFilter qFilter = new QFilter("trustee", "=", applierId);
        QFilter pFilter = new QFilter("enable", "=", "1");

        Date nowTime = new Date();
        QFilter qFilterDate = QFilter.of("startdate <= ? and enddate >= ?", new Object[]{nowTime, nowTime});
        QFilter[] qFilters = new QFilter[]{qFilter, pFilter,qFilterDate};

        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("er_entrustreimburse", "id,consignor,rentrustedscope,entrustedscope.FBaseDataId.number", qFilters);
        if (result != null && result.size() > 0) {
            for (Map.Entry<Object, DynamicObject> entry : result.entrySet()) {
                DynamicObject dynamicObject = entry.getValue();
                String rentrustedscope = (String) dynamicObject.get("rentrustedscope");
                boolean entrustedscope = dynamicObject.getDynamicObjectCollection("entrustedscope").stream()
                        .anyMatch(v -> Objects.equals(v.getDynamicObject("FBaseDataId").getPkValue(), billType.getPkValue()));
                DynamicObject consignor = dynamicObject.getDynamicObject("consignor");
                // A consignor is added when the scope collection holds the bill type's key, or
                // when the semicolon-separated text scope lists its Simplified Chinese name
                // exactly; a scope "A;B" matches a type named B but not one named C.
                if (consignor != null && (entrustedscope || Stream.of(rentrustedscope.split(";")).anyMatch(v -> v.equals(billType.getLocaleString("name").getLocaleValue_zh_CN())))) {
                    applierIds.add(Long.valueOf(consignor.getPkValue().toString()));
                }
            }
        }

        return applierIds;
    }

    /**
     * 获取当前单据类型对象
     */
    private static DynamicObject queryBilltype(String curBilltype) {
        QFilter qFilter = new QFilter("number", "=", curBilltype);
        return BusinessDataServiceHelper.loadSingleFromCache("er_billtype", "number,name", new QFilter[]{qFilter});
    }

    /**
     * 获取单据受托控制过滤条件
     * @param entityId
     * @param userId
     * @return
     */
    public static QFilter getScopeFilter(String entityId, Long userId) {
        logger.info("EntrustReimburseUtils>getScopeFilter>>: entityId: " + entityId + "; userId: " + userId);
        // Missing ids, a zero user id or an unknown bill type return null, meaning no entrust
        // restriction applies.
        if (entityId == null || userId == null || userId == 0) {
            return null;
        }

        QFilter entityFilter = new QFilter("number", "=", entityId);
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("er_billtype", "number, name", entityFilter.toArray());
        if (billType == null) {
            return null;
        }
        String billTypeStr = billType.getLocaleString("name").getLocaleValue_zh_CN();

        QFilter entrustFilter = new QFilter("trustee", "=", userId);
        // Unlike addConsignor, records are not filtered here by enable flag or current date; their
        // dates instead bound each consignor's business-date range.
        DynamicObject[] entrustConfig = BusinessDataServiceHelper.load("er_entrustreimburse", "trustee, consignor, entrustdate, startdate, enddate, rentrustedscope", entrustFilter.toArray());
        QFilter returnFilter = null;
        for (DynamicObject config : entrustConfig) {
            String scope = config.getString("rentrustedscope");
            String[] split = scope.split(";");
            if (Arrays.asList(split).contains(billTypeStr)) {
                DynamicObject consignorDym = config.getDynamicObject("consignor");
                if (consignorDym != null) {
                    Long consignor = (Long) consignorDym.getPkValue();
                    Date startDate = config.getDate("startdate");
                    Date endDate = config.getDate("enddate");
                    // Each matching record yields a clause of applier equal to the consignor and
                    // bizdate within the record's start and end dates, and the clauses are OR-ed.
                    // With two records, bills of either consignor are accepted inside that
                    // consignor's own window, and null is returned when no record matches.
                    QFilter timeScope = new QFilter("bizdate", ">=", startDate);
                    timeScope.and(new QFilter("bizdate", "<=", endDate));
                    QFilter userScope = new QFilter("applier", "=", consignor);
                    userScope.and(timeScope);
                    if (returnFilter == null) {
                        returnFilter = userScope;
                    } else {
                        returnFilter = returnFilter.or(userScope);
                    }
                }
            }
        }
        logger.info("EntrustReimburseUtils>getScopeFilter>>>" + returnFilter);
        return returnFilter;
    }
}
