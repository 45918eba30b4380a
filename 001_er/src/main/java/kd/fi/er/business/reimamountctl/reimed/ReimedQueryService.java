/*
 * Contract for reading reimbursed amounts and bills against expense quotas, by employee or by
 * department, along with the query filters behind them. The single-BO amount and bill lookups are
 * marked SdkDeprecated. A batch employee lookup returns one result object per query.
 */
package kd.fi.er.business.reimamountctl.reimed;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.model.ReimAmountQuotaAmountBO;
import kd.sdk.annotation.SdkDeprecated;

public interface ReimedQueryService {

    /**
     * Bill status codes that the filters accept as counting toward the reimbursed total. Bills in
     * any other status are excluded by the "in" condition.
     */
    List<String> BILL_STATUS_WITH_REIMBURSE = Collections.unmodifiableList(Arrays.asList(
            "B",
            "C",
            "E",
            "F",
            "G",
            "I"));

    /**
     * 根据费用项目和时间查询员工费用
     */
    @SdkDeprecated
    BigDecimal queryEmpReimedAmount(QuotaAmountBO reimAmountBO);


    @SdkDeprecated
    BigDecimal queryDeptReimedAmount(QuotaAmountBO reimAmountBO);


    @SdkDeprecated
    List<ReimburseAmountDetailBean> queryEmpReimedBill(QuotaAmountBO quotaAmountBO);


    @SdkDeprecated
    List<ReimburseAmountDetailBean> queryDeptReimedBill(QuotaAmountBO quotaAmountBO);


    /**
     * 员工查询报销单
     */
    QFilter getEmpQueryFilter(QuotaAmountBO quotaAmountBO);

    /**
     * 部门查询报销单
     */
    QFilter getDeptQueryFilter(QuotaAmountBO quotaAmountBO);

    /**
     * Batch employee lookup: takes many QuotaAmountBO queries at once and returns their reimbursed
     * amounts as ReimAmountQuotaAmountBO results.
     */
    List<ReimAmountQuotaAmountBO> queryEmpReimedAmount(List<QuotaAmountBO> expenseReimedQueryList);
}
