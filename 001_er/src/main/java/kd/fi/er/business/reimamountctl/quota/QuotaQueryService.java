/*
 * Interface whose default methods look up one year's quota row for an employee or a department and
 * turn it into usable amounts. The two query methods build a QFilter from the QuotaAmountBO's ids
 * and happenDate's year, limited to auditstatus '1'. They load the twelve month fields, four
 * quarter fields and the total through the cached single-row loader. The single-amount getters
 * pass that row to the QuotaCtlMethodService chosen by ctrlMethod. The monthly getters run only
 * for the Monthly method and expand the row into a map from month to amount.
 */
package kd.fi.er.business.reimamountctl.quota;

import java.math.BigDecimal;
import java.time.Month;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.common.constant.ErExpenseItemConstant;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 查询额度信息的顶层接口
 *
 */
public interface QuotaQueryService {

    /**
     * Placeholders bind in order: company, employee, expense item, currency, then year. The year
     * is bound as the String form of happenDate's year, since dateyear is compared as text.
     */
    String EMP_FILTER = "company=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'";
    /**
     * Same as EMP_FILTER without company, binding department, expense item, currency and year.
     */
    String DEPT_FILTER = "dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'";
    String EMP_TABLE = "er_reimburseamount";
    String DEPT_TABLE = "er_dept_reimctl";

    // 查询字段
    String SELECT_FIELDS =
        "month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12,quarter1,quarter2,quarter3,quarter4,totalamount";

    /**
     * 查询个人的额度控制信息
     * @param reimAmountBO 额度飞控参数
     * @return 额度控制信息
     */
    default DynamicObject queryEmpQuotaAmount(QuotaAmountBO reimAmountBO) {
        // happenDate must be non-null, or this call fails before any query runs.
        QFilter qFilter = QFilter.of(EMP_FILTER, reimAmountBO.getCompanyId(), reimAmountBO.getUserOrDeptId(),
            reimAmountBO.getExpenseItemId(), reimAmountBO.getCurrencyId(),
            String.valueOf(reimAmountBO.getHappenDate().getYear()));
        return BusinessDataServiceHelper.loadSingleFromCache(EMP_TABLE, SELECT_FIELDS, new QFilter[] {qFilter});
    }

    /**
     * 查询部门设置的额度控制信息
     * @param reimAmountBO 额度飞控参数
     * @return 额度控制信息
     */
    default DynamicObject queryDeptQuotaAmount(QuotaAmountBO reimAmountBO) {
        QFilter qFilter = QFilter.of(DEPT_FILTER, reimAmountBO.getUserOrDeptId(), reimAmountBO.getExpenseItemId(),
            reimAmountBO.getCurrencyId(), String.valueOf(reimAmountBO.getHappenDate().getYear()));
        return BusinessDataServiceHelper.loadSingleFromCache(DEPT_TABLE, SELECT_FIELDS, new QFilter[] {qFilter});
    }

    /**
     * 获取单笔不超标额度(员工)
     *
     * @param reimAmountBO 额度飞控参数
     * @return 员工可用额度
     */
    @SdkDeprecated
    default BigDecimal getEmpQuotaAmount(QuotaAmountBO reimAmountBO) {
        DynamicObject quota = null;
        // A row already attached to the BO takes precedence over the database lookup.
        if (reimAmountBO.getItem() == null) {
            quota = queryEmpQuotaAmount(reimAmountBO);
        } else {
            quota = reimAmountBO.getItem();
        }
        // No matching row returns null rather than zero, and the strategy is never called.
        if (quota == null) {
            return null;
        }
        // ctrlMethod selects the strategy that reduces the row to a single amount.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(reimAmountBO.getCtrlMethod());
        return quotaCtlMethodService.getEmpQuotaAmountByCltMethod(quota, reimAmountBO);
    }

    /**
     * 获取单笔不超标额度(部门)
     *
     * @param reimAmountBO 额度飞控参数
     * @return 部门剩余额度
     */
    @SdkDeprecated
    default BigDecimal getDeptQuotaAmount(QuotaAmountBO reimAmountBO) {
        DynamicObject quota = queryDeptQuotaAmount(reimAmountBO);
        if (quota == null) {
            return null;
        }
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(reimAmountBO.getCtrlMethod());
        return quotaCtlMethodService.getDeptQuotaAmountByCltMethod(quota, reimAmountBO);
    }

    /**
     * 按月控制时获取月度额度(员工)
     *
     * @param reimAmountBO 额度飞控参数
     * @return 月度剩余额度
     */
    @SdkDeprecated
    default Map<Month, BigDecimal> getEmpMonthQuotaAmount(QuotaAmountBO reimAmountBO) {
        // Any ctrlMethod other than Monthly, including null, returns null without querying.
        if (!ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue().equals(reimAmountBO.getCtrlMethod())) {
            return null;
        }
        DynamicObject quota = queryEmpQuotaAmount(reimAmountBO);
        return queryQuotaMonthAmountMap(quota);
    }

    /**
     * 按月控制时获取月度额度(部门)
     *
     * @param reimAmountBO 额度飞控参数
     * @return 月度剩余额度
     */
    @SdkDeprecated
    default Map<Month, BigDecimal> getDeptMonthQuotaAmount(QuotaAmountBO reimAmountBO) {
        if (!ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue().equals(reimAmountBO.getCtrlMethod())) {
            return null;
        }
        DynamicObject quota = queryDeptQuotaAmount(reimAmountBO);
        return queryQuotaMonthAmountMap(quota);
    }

    /**
     * 获取可配置的额度列表中的月度额度
     *
     * @param quota 额度dy
     * @return 月度额度数组
     */
    default Map<Month, BigDecimal> queryQuotaMonthAmountMap(DynamicObject quota) {
        // A null row gives null. Otherwise every one of the twelve months gets an entry.
        if (quota == null) {
            return null;
        }
        Map<Month, BigDecimal> quotaMonthAmount = new EnumMap<>(Month.class);
        Arrays.stream(Month.values()).forEach(month -> quotaMonthAmount.put(month, new BigDecimal("0")));
        // 获取月度使用额度
        for (int i = 1; i < 13; i++) {
            // Field monthN maps to Month.of(N), so month1 goes to JANUARY and month12 to DECEMBER.
            // A null field becomes zero, so the map never holds null values.
            BigDecimal amount = quota.getBigDecimal("month" + i);
            amount = amount == null ? BigDecimal.ZERO : amount;
            quotaMonthAmount.put(Month.of(i), amount);
        }
        return quotaMonthAmount;
    }
}
