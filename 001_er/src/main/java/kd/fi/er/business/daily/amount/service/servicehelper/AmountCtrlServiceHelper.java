/*
 * Picks the reimbursement-amount control implementation for an expense item and forwards user and
 * department amount queries to it. Each query method first reads the item's control-method string
 * from the cached expense item record. It then turns that string into a
 * ReimburseAmountControlService enum key and takes the service registered for it in the shared
 * static controlServiceMap. The only state involved is that map, which this class reads but never
 * changes.
 */
package kd.fi.er.business.daily.amount.service.servicehelper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.common.constant.ErExpenseItemConstant;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class AmountCtrlServiceHelper {

    /**
     * Null or blank method strings fall back to the Accumulative value, so an item with no
     * configured method is treated as accumulative; for example "" becomes the Accumulative enum
     * and its map entry.
     */
    public static ReimburseAmountControlService getAmountCtrlService4CtrlMethod(String controlMethod) {
        controlMethod = StringUtils.defaultIfBlank(controlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue());
        ErExpenseItemConstant.ReimburseAmountCtlMethod ctrlMethodEnum = ErExpenseItemConstant.ReimburseAmountCtlMethod.getEnumByValue(controlMethod);
        // The result is whatever the map holds for that enum, and the query methods below call it
        // without a null check.
        return ReimburseAmountControlService.controlServiceMap.get(ctrlMethodEnum);
    }

    public static ReimburseAmountControlService getAmountCtrlService4ExpenseItem(Long expenseItemId) {
        // Loads only the reimburseamountctlmethod field of the er_expenseitemedit record, through
        // the cache helper rather than a full load.
        DynamicObject expenseItem = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId,
                "er_expenseitemedit",
                "reimburseamountctlmethod");
        // A null or blank value read here is defaulted to Accumulative by
        // getAmountCtrlService4CtrlMethod.
        String controlMethod = expenseItem.getString("reimburseamountctlmethod");
        return getAmountCtrlService4CtrlMethod(controlMethod);
    }

    @SdkDeprecated
    public static BigDecimal getUserReimbursedAmountBetween(Long companyId, Long userId,
                                                                  Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate,
                                                                  List<Long> notInIds) {
        // 根据费用项目的报销金额控制方式，获取对应的报销金额实现类
        ReimburseAmountControlService amountControlService = getAmountCtrlService4ExpenseItem(expenseItemId);
        // notInIds is passed on unchanged, and how it narrows the total is decided by the chosen
        // implementation.
        return amountControlService.getUserReimbursedAmountBetween(companyId, userId,
                expenseItemId, currencyId, beginDate, endDate, notInIds);
    }

    public static BigDecimal getUserCurrentInReimbursedAmountBetween(Long companyId, Long userId,
                                                                     Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate) {
        // 根据费用项目的报销金额控制方式，获取对应的报销金额实现类
        ReimburseAmountControlService amountControlService = getAmountCtrlService4ExpenseItem(expenseItemId);
        // The user variant delegates to getCurrentInReimbursedAmountBetween, which has no user
        // prefix, while the department variant below calls
        // getDeptCurrentInReimbursedAmountBetween.
        return amountControlService.getCurrentInReimbursedAmountBetween(companyId, userId,
                expenseItemId, currencyId, beginDate, endDate);
    }


    public static BigDecimal getDeptReimbursedAmountBetween(Long companyId, Long deptId,
                                                            Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate,
                                                            List<Long> notInIds) {
        // 根据费用项目的报销金额控制方式，获取对应的报销金额实现类
        ReimburseAmountControlService amountControlService = getAmountCtrlService4ExpenseItem(expenseItemId);
        // Same routing as the user query, so the user and department totals for one item always
        // come from the same control-method implementation.
        return amountControlService.getDeptReimbursedAmountBetween(companyId, deptId,
                expenseItemId, currencyId, beginDate, endDate, notInIds);
    }

    public static BigDecimal getDeptCurrentInReimbursedAmountBetween(Long companyId, Long deptId,
                                                                     Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate){
        // 根据费用项目的报销金额控制方式，获取对应的报销金额实现类
        ReimburseAmountControlService amountControlService = getAmountCtrlService4ExpenseItem(expenseItemId);
        return amountControlService.getDeptCurrentInReimbursedAmountBetween(companyId, deptId,
                expenseItemId, currencyId, beginDate, endDate);
    }
}
