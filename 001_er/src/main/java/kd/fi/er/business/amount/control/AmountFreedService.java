package kd.fi.er.business.amount.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 额度释放：按公司、费用项目设置的额度释放规则（er_amountfreed）
 */
public interface AmountFreedService {

    /**
     * 当前期间已释放的比例（0到1），没有释放规则时为1（全部可用）
     */
    BigDecimal getHaveFreededAmount(Long companyId, Long expenseItemId);

    /**
     * 公司、费用项目的额度释放规则，没有时为null
     */
    DynamicObject getAmountFreed(Long companyId, Long expenseItemId);
}
