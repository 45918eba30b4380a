/*
 * Decides whether the mobile quota query entry is shown.
 */
package kd.fi.er.formplugin.mobile.amount.query;

import java.time.Year;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 移动端额度查询入口
 */
public class AmountQueryAndReimburseForMobUtils {

    private static final String REIMBURSE_AMOUNT = "er_reimburseamount";

    private AmountQueryAndReimburseForMobUtils() {
    }

    /**
     * 当前用户本年度有已审核的个人报销额度时才显示额度查询入口
     */
    public static boolean isCanShowAmtQuery() {
        long userId = RequestContext.get().getCurrUserId();
        // The entry is shown only when a reimbursement quota record exists for the current user
        // with audit status 1 and a dateyear equal to the current year as text, such as a
        // four-digit year string.
        QFilter[] filters = new QFilter[]{
                new QFilter("employee", "=", userId),
                new QFilter("auditstatus", "=", "1"),
                new QFilter("dateyear", "=", Year.now().toString())
        };
        return QueryServiceHelper.exists(REIMBURSE_AMOUNT, filters);
    }
}
