/*
 * Builds the ORM filters for the expense detail report. One helper maps report filter items onto
 * ledger fields, and four static builders return bill-status conditions. The tax and
 * untaxed-amount conditions each combine a non-zero amount check with the union of the in-progress
 * and received conditions. Each call builds new QFilter objects; the only shared state is the
 * static appId.
 */
package kd.fi.er.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;

/**
 * 费用明细表（费用明细台账 er_expense_detaildata）的查询条件。
 * <p>
 * 报表过滤条件中以 "p" 开头的字段对应台账字段（如 pcompany.id 对应 company.id，pbizdate 对应 bizdate）；
 * 统计维度、统计周期、统计金额不是数据条件。单据状态条件把分录金额分为在途与已到账两类，互不重叠。
 */
public class DetailReportQueryUtil {

    /**
     * Matched against the part of the property name before the first dot, so
     * "pstatisticaldimension.id" is skipped too.
     */
    private static final List<String> NOT_DATA_FILTERS = Arrays.asList("pstatisticaldimension", "pstatisticalperiod",
            "pstatisticamt");

    /**
     * Static, so one value is shared by every caller in the JVM until the next setAppId.
     */
    private static String appId;

    private DetailReportQueryUtil() {
    }

    /** 当前报表所在应用。 */
    public static void setAppId(String appId) {
        DetailReportQueryUtil.appId = appId;
    }

    /** 报表过滤条件转为台账查询条件。 */
    public static List<QFilter> getQfilter(FilterInfo filterInfo) {
        List<QFilter> qFilters = new ArrayList<>();
        if (filterInfo == null) {
            return qFilters;
        }
        for (FilterItemInfo item : filterInfo.getFilterItems()) {
            String propName = item.getPropName();
            // A bare "p" is skipped, since stripping the prefix would leave an empty field name.
            if (propName == null || propName.length() < 2 || !propName.startsWith("p")
                    || NOT_DATA_FILTERS.contains(propName.split("\\.")[0]) || item.getValue() == null) {
                continue;
            }
            Object value = item.getValue();
            if (value instanceof DynamicObject) {
                // A selected base-data object is filtered by its primary key.
                value = ((DynamicObject) value).getPkValue();
            }
            // Compare types are normalised, e.g. " IN " becomes "in"; a missing one means
            // equality.
            String cp = item.getCompareType() == null ? "=" : item.getCompareType().trim().toLowerCase();
            if (value instanceof Collection && "=".equals(cp)) {
                // A multi-select value such as pcompany.id = [1, 2] becomes company.id in [1, 2].
                cp = "in";
            }
            // Dropping the first letter maps pbizdate to bizdate and pcompany.id to company.id.
            qFilters.add(new QFilter(propName.substring(1), cp, value));
        }
        return qFilters;
    }

    /** 在途：已提交、审核中、审核通过、等待付款且付现金额大于 0，或已提交、审核中且付现金额为 0。 */
    public static QFilter getInOrderStatus() {
        QFilter withCash = new QFilter("billstatus", "in", Arrays.asList("B", "C", "E", "F"))
                .and(new QFilter("encashamount", ">", BigDecimal.ZERO));
        QFilter withoutCash = new QFilter("billstatus", "in", Arrays.asList("B", "C"))
                .and(new QFilter("encashamount", "=", BigDecimal.ZERO));
        // A negative encashamount satisfies neither branch, here or in the received condition.
        return withCash.or(withoutCash);
    }

    /** 已到账：已付款、已关闭且付现金额大于 0，或审核通过、已关闭且付现金额为 0。 */
    public static QFilter getFinishedStatus() {
        QFilter withCash = new QFilter("billstatus", "in", Arrays.asList("G", "I"))
                .and(new QFilter("encashamount", ">", BigDecimal.ZERO));
        QFilter withoutCash = new QFilter("billstatus", "in", Arrays.asList("E", "I"))
                .and(new QFilter("encashamount", "=", BigDecimal.ZERO));
        return withCash.or(withoutCash);
    }

    /** 未含税申请金额：在途或已到账、且未含税金额不为 0 的分录。 */
    public static QFilter getCurrApproveStatus() {
        // Built fresh from both status helpers, so changing either status definition changes this
        // condition too.
        return new QFilter("curprice", "!=", BigDecimal.ZERO).and(getInOrderStatus().or(getFinishedStatus()));
    }

    /** 税额：在途或已到账、且可抵扣税额不为 0 的分录。 */
    public static QFilter getTaxStatus() {
        return new QFilter("deductibletax", "!=", BigDecimal.ZERO).and(getInOrderStatus().or(getFinishedStatus()));
    }
}
