/*
 * Returns reimbursed amounts and detail rows for employees and departments by delegating to
 * DeptReimAmountService or EmployeeReimAmountService singletons obtained from
 * ReimAmountServiceFactory. Every public method fetches its service through getSingletonService
 * and passes its arguments, including otherParams, on unchanged. A missing service or a null
 * answer becomes BigDecimal.ZERO for amounts or an empty list for details, so no public method
 * returns null. When the factory throws, the error is logged. If the thread cache also holds the
 * "fromreport" key, the failing service class name is added to a per-thread set stored under
 * "reimAmountServiceSingle".
 */
package kd.fi.er.business.daily.amount.service.util;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.amount.service.DeptReimAmountService;
import kd.fi.er.business.daily.amount.service.EmployeeReimAmountService;
import kd.fi.er.business.daily.amount.service.factory.ReimAmountServiceFactory;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.sdk.annotation.SdkDeprecated;

public class DailyAmountUtils {
    private static Log logger = LogFactory.getLog(DailyAmountUtils.class);
    /**
     * No control method is looked up here, unlike AmountCtrlServiceHelper; any extra behaviour
     * must come from otherParams or the registered service itself.
     */
    public static BigDecimal getDeptCurrentInReimbursedAmountBetween(Long companyId, Long deptId,
                                                                     Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, Map<String,Object> otherParams) {
        DeptReimAmountService deptReimAmountService = getSingletonService(DeptReimAmountService.class);
        if(deptReimAmountService != null){
            BigDecimal exAmount = deptReimAmountService.getDeptCurrentInReimbursedAmountBetween(companyId, deptId,expenseItemId, currencyId, beginDate, endDate, otherParams);
            if(exAmount != null){
                return exAmount;
            }
        }
        // Zero is returned both when no service could be obtained and when the service answered
        // null, so callers cannot tell a failed lookup from a real zero total.
        return BigDecimal.ZERO;
    }

    /**
     * notInIds and otherParams are forwarded untouched, and the service decides how they filter
     * the total.
     */
    public static BigDecimal getDeptReimbursedAmountBetween(Long companyId, Long deptId,
                                                            Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds, Map<String,Object> otherParams) {
        DeptReimAmountService deptReimAmountService = getSingletonService(DeptReimAmountService.class);
        if(deptReimAmountService != null){
            BigDecimal exAmount = deptReimAmountService.getDeptReimbursedAmountBetween(companyId, deptId,expenseItemId, currencyId, beginDate, endDate, notInIds,otherParams);
            if(exAmount != null){
                return exAmount;
            }
        }
        // Same fallback as the current-in query, so a factory failure shows up to callers only as
        // a zero amount.
        return BigDecimal.ZERO;
    }

    @SdkDeprecated
    public static BigDecimal getEmployeeCurrentInReimbursedAmountBetween(Long companyId, Long userId,
                                                                         Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, Map<String,Object> otherParams) {
        // Uses the employee service singleton, so a failure to build it does not affect the
        // department methods, which fetch their own service.
        EmployeeReimAmountService employeeReimAmountService = getSingletonService(EmployeeReimAmountService.class);
        if(employeeReimAmountService != null ){
            BigDecimal exAmount = employeeReimAmountService.getEmployeeCurrentInReimbursedAmountBetween(companyId, userId,expenseItemId, currencyId, beginDate, endDate, otherParams);
            if(exAmount != null){
                return exAmount;
            }
        }

        // Zero here likewise covers both a missing service and a null result.
        return BigDecimal.ZERO;
    }

    public static BigDecimal getEmployeeReimbursedAmountBetween(Long companyId, Long userId,
                                                                Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds, Map<String,Object> otherParams) {
        EmployeeReimAmountService employeeReimAmountService = getSingletonService(EmployeeReimAmountService.class);
        if(employeeReimAmountService != null){
            BigDecimal exAmount = employeeReimAmountService.getEmployeeReimbursedAmountBetween(companyId, userId,expenseItemId, currencyId, beginDate, endDate, notInIds,otherParams);
            if(exAmount != null){
                return exAmount;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns the rows behind the employee total instead of their sum, with the same argument
     * passing as getEmployeeReimbursedAmountBetween.
     */
    public static List<ReimburseAmountDetailBean> getEmployeeReimbursedAmountDetailBetween(Long companyId, Long userId, Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds, Map<String, Object> otherParams) {
        EmployeeReimAmountService employeeReimAmountService = getSingletonService(EmployeeReimAmountService.class);
        if(employeeReimAmountService != null){
            List<ReimburseAmountDetailBean> employeeReimbursedAmountDetailBetween = employeeReimAmountService.getEmployeeReimbursedAmountDetailBetween(companyId, userId,expenseItemId, currencyId, beginDate, endDate, notInIds,otherParams);
            if(employeeReimbursedAmountDetailBetween != null){
                return employeeReimbursedAmountDetailBetween;
            }
        }
        // Collections.emptyList() is immutable, so adding to the list returned on this path throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    /**
     * Department counterpart of the detail query, with the same null and failure fallback to an
     * empty list.
     */
    public static List<ReimburseAmountDetailBean> getDeptReimbursedAmountDetailBetween(Long companyId, Long deptId, Long expenseItemId, Long currencyId, LocalDate beginDate, LocalDate endDate, List<Long> notInIds, Map<String, Object> otherParams) {
        DeptReimAmountService deptReimAmountService = getSingletonService(DeptReimAmountService.class);
        if(deptReimAmountService != null){
            List<ReimburseAmountDetailBean> deptReimbursedAmountDetailBetween = deptReimAmountService.getDeptReimbursedAmountDetailBetween(companyId, deptId,expenseItemId, currencyId, beginDate, endDate, notInIds,otherParams);
            if(deptReimbursedAmountDetailBetween != null){
                return deptReimbursedAmountDetailBetween;
            }
        }
        return Collections.emptyList();
    }


    /**
     * Turns any exception from the factory into a null return, which is what lets every public
     * method above fall back to zero or an empty list instead of failing.
     */
    private static <T> T getSingletonService(Class<T> clazz) {
        T t = null;
        try {
            t = ReimAmountServiceFactory.getSingletonService(clazz);
        } catch (Exception e) {
            //出现异常，记录数据
            if(ThreadCache.exists("fromreport")){
                // The set is created lazily the first time a lookup fails during a report call on
                // this thread, and later failures reuse it.
                if(!ThreadCache.exists("reimAmountServiceSingle")){
                    Set<String> reimAmountServiceSingleSet = new HashSet<>();
                    ThreadCache.put("reimAmountServiceSingle",reimAmountServiceSingleSet);
                }
                Object reimAmountServiceSingleSet = ThreadCache.get("reimAmountServiceSingle");
                // If another kind of object is stored under the same key, the instanceof check
                // fails and the class name is silently not recorded.
                if(reimAmountServiceSingleSet instanceof HashSet){
                    Set<String> getedServiceSingleSet = (HashSet<String>) reimAmountServiceSingleSet;
                    // Each service class name is kept at most once, so repeated failures of the
                    // same lookup leave one entry.
                    if(!getedServiceSingleSet.contains(clazz.getName())){
                        getedServiceSingleSet.add(clazz.getName());
                    }
                }
            }
            // The error is logged on every failure, whether or not the report marker is present.
            logger.error(e);
        }
        // Null only when the factory threw; otherwise it is whatever the factory returned.
        return t;
    }

}
