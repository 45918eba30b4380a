/*
 * Looks up the release rule for a company and expense item and turns its percentage into a
 * fraction of the limit. getHaveFreededAmount builds on getAmountFreed, and the monthly and
 * accumulated control services read both.
 */
package kd.fi.er.business.amount.control.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.control.AmountFreedService;

/**
 * 额度释放规则（er_amountfreed）：公司（company）、费用项目（expenseitem）下，当前期间释放的额度比例
 * freedratio（百分数，如50即释放一半），nextmonthfree表示下期额度到期后才释放。
 */
public class AmountFreedImpl implements AmountFreedService {

    private static final String ENTITY = "er_amountfreed";

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    @Override
    public BigDecimal getHaveFreededAmount(Long companyId, Long expenseItemId) {
        DynamicObject amountFreed = getAmountFreed(companyId, expenseItemId);
        // No rule, or a rule with an empty ratio, means the whole limit is available, so the
        // factor is 1.
        if (amountFreed == null || amountFreed.get("freedratio") == null) {
            return BigDecimal.ONE;
        }
        // Converts percent to a fraction with four decimals, rounding half up: 50 gives 0.5000,
        // and 33.333 gives 0.3333.
        return amountFreed.getBigDecimal("freedratio").divide(HUNDRED, 4, RoundingMode.HALF_UP);
    }

    @Override
    public DynamicObject getAmountFreed(Long companyId, Long expenseItemId) {
        QFilter filter = new QFilter("company", "=", companyId);
        filter.and(new QFilter("expenseitem", "=", expenseItemId));
        // Reads through the cache and selects only id, freedratio and nextmonthfree, which are the
        // fields the control services read.
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, "id,freedratio,nextmonthfree", new QFilter[]{filter});
    }
}
