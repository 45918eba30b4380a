/*
 * Builds the filter that picks the application bills a reimbursement may link to, and rechecks
 * already-linked bills after the company changes. The base condition is status E with a positive
 * balance in the given field. The company's relatapplybillfilterrange parameter then adds an
 * applier, department or company scope. checkApplyBillAfterCompanyChanged reuses this condition
 * with the default balance field plus an ID list, and returns the IDs of er_dailyapplybill records
 * that still match.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.sysparam.RelatApplyBillFilterRangeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description : 关联申请单过滤工具类
 */
public class RelatApplyBillFilterUtil {

    @SdkDeprecated
    public static QFilter getCondition(Long applierId, Long orgId, Long companyId) {
        // The default balance field is the expense rows' orgiexpebalanceamount.
        return getCondition(applierId, orgId, companyId, "expenseentryentity.orgiexpebalanceamount");
    }

    /**
     * @Description : 按系统参数的关联范围构造申请单过滤条件
     * @Param : applierId, orgId, companyId, balanceFieldName
     */
    public static QFilter getCondition(Long applierId, Long orgId, Long companyId, String balanceFieldName) {
        QFilter qFilter = new QFilter("billstatus", "=", "E");
        qFilter.and(balanceFieldName, ">", BigDecimal.ZERO);
        //没有公司时不按范围过滤
        if(companyId == null) {
            return qFilter;
        }
        String filterType = ErCommonUtils.getEMParameter(companyId, "relatapplybillfilterrange").toString();
        RelatApplyBillFilterRangeEnum rangeEnum = RelatApplyBillFilterRangeEnum.getSelectRangeByType(filterType);
        // APPLIER matches bills where the user is the applier or a project owner, limited to the
        // same company. APPLICANT matches the same people without the company limit. DEPT filters
        // by org and COMPANY by company. Any other range keeps only the base condition.
        if(rangeEnum == RelatApplyBillFilterRangeEnum.APPLIER){ // 申请人+项目负责人 + 申请人公司
            qFilter.and(new QFilter("applier", "=", applierId).or("projectower.FBASEDATAID_id", "in", Collections
                    .singletonList(applierId)));
            qFilter.and(new QFilter("company", "=", companyId));
        }else if(rangeEnum == RelatApplyBillFilterRangeEnum.DEPT) {
            qFilter.and(new QFilter("org", "=", orgId));
        }else if(rangeEnum == RelatApplyBillFilterRangeEnum.COMPANY) {
            qFilter.and(new QFilter("company", "=", companyId));
        }else if(rangeEnum == RelatApplyBillFilterRangeEnum.APPLICANT) {
            qFilter.and(new QFilter("applier", "=", applierId).or("projectower.FBASEDATAID_id", "in", Collections
                    .singletonList(applierId)));
        }
        return qFilter;
    }


    /**
     * 返回已关联申请单中仍满足过滤条件的单据ID
     * @param applierId
     * @param orgId
     * @param companyId
     * @param existIds
     * @return
     */
    public static List checkApplyBillAfterCompanyChanged(Long applierId, Long orgId, Long companyId, List<Long> existIds){
        QFilter qFilter = getCondition(applierId, orgId, companyId);
        // Limiting the query to existIds returns the subset of linked bills that still qualify;
        // for example, IDs [1, 2, 3] where only 2 fits the new company give [2].
        qFilter.and("id", "in", existIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_dailyapplybill", "id", new QFilter[]{qFilter});
        return map.values().stream().map(e->e.getPkValue()).collect(Collectors.toList());
    }

}
