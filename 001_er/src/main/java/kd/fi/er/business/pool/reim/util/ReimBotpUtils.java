/*
 * Answers two questions about reimbursement bills. The first is which expense item ids a bill may
 * use, found by combining a bill-type and cost-department filter with the organisation's base-data
 * visibility filter on er_expenseitemedit. The second is whether a bill came from a push, found by
 * probing its tracking table in the er database route.
 */
package kd.fi.er.business.pool.reim.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;

/**
 * 报销单据的费用项目工具
 */
public class ReimBotpUtils {

    /**
     * 单据可使用的费用项目：启用、适用于该单据类型和费用承担部门、且组织可见的费用项目id
     *
     * @param billType   单据标识
     * @param costDeptId 费用承担部门，0表示无
     * @param orgId      使用组织
     */
    public static Set<Object> getAllowUseItemsId(String billType, Long costDeptId, Long orgId) {
        QFilter filter = ExpenseItemServiceHelper.getRelExpItemsFilter(billType, costDeptId);
        filter.and(BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", orgId));
        return QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[]{filter}).stream()
                .map(item -> item.get("id")).collect(Collectors.toSet());
    }

    /**
     * 单据是否由下推生成：单据跟踪表（如 T_ER_PUBREIMBILL_TC）中有以该单据为目标单据（ftbillid）的记录
     *
     * @param billId     单据id
     * @param trackTable 单据的跟踪表名
     */
    public static boolean isPush(Long billId, String trackTable) {
        // A null or zero id counts as not pushed, and no query runs.
        if (billId == null || billId == 0L) {
            return false;
        }
        String sql = "select ftbillid from " + trackTable + " where ftbillid = ?";
        // The result is true as soon as one matching row exists; the row's value is never read.
        return DB.query(DBRoute.of("er"), sql, new Object[]{billId}, resultSet -> resultSet.next());
    }
}
