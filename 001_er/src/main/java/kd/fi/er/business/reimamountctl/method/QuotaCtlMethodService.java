/*
 * Defines the contract each quota control method implements. An implementation builds the happen
 * date range to query and groups expense records or amounts into its periods, keyed by YearMonth.
 * It also reads the employee or department quota for a happen date from a quota record.
 */
package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 各个额度控制方式service
 */
public interface QuotaCtlMethodService {

    /**
     * 根据业务不同，生成统计区间
     */
    @SdkDeprecated
    Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO);

    /**
     * 根据业务日期统计金额
     * 有的可能是按季统计，有的可能是按年统计，有些可能是按月
     */
    @SdkDeprecated
    Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> reimburseAmountBOs);


    /**
     * Groups the records themselves under the same period keys the amount grouping uses, so the
     * two maps share keys.
     */
    Map<YearMonth, List<ExpItemAmountBO>> groupListDataByHappenDate(List<ExpItemAmountBO> expItemAmountBOS);

    /**
     * 根据控制方式获取个人额度
     * 交由具体接口实现
     */
    default BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        // Implementations that do not override this report a zero quota.
        return BigDecimal.ZERO;
    }

    /**
     * 根据控制方式获取部门额度
     * 交由具体接口实现
     */
    default BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        return BigDecimal.ZERO;
    }
}
