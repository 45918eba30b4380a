package kd.fi.er.business.daily.amount.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;

/**
 * 员工额度查询扩展接口：实现类配置在额度扩展配置（er_extamountquery）中，由ReimAmountServiceFactory创建
 */
public interface EmployeeReimAmountService {

    /**
     * 员工在期间内正在报销（未完成）的金额
     */
    BigDecimal getEmployeeCurrentInReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId, Long currencyId,
                                                           LocalDate beginDate, LocalDate endDate, Map<String, Object> otherParams);

    /**
     * 员工在期间内已报销的金额，不含notInIds中的单据
     */
    BigDecimal getEmployeeReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId, Long currencyId,
                                                  LocalDate beginDate, LocalDate endDate, List<Long> notInIds, Map<String, Object> otherParams);

    /**
     * 员工在期间内已报销的明细，不含notInIds中的单据
     */
    List<ReimburseAmountDetailBean> getEmployeeReimbursedAmountDetailBetween(Long companyId, Long userId, Long expenseItemId, Long currencyId,
                                                                             LocalDate beginDate, LocalDate endDate, List<Long> notInIds, Map<String, Object> otherParams);
}
