/*
 * Turns the rows returned for each report table into chart data for a month-by-month amount
 * analysis: an x axis of month labels, a y axis of summed amounts, and totals for the period.
 * doHandler reads the end month from the form's bizdate field and the month count from the
 * DeptReimAnalysisContext. It then buckets every row by the calendar month of its date field,
 * while collecting distinct applier ids and bill numbers. createMonthXAxis and createYAxis walk
 * the same window of months ending at the end month, so label i and value i refer to the same
 * month.
 */
package kd.fi.er.business.reportmb.datahandler.analysis.dept;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.context.DeptReimAnalysisContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.business.reportmb.datahandler.IMBReportDataHandler;

import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 
 * 部门分析按月汇总金额的数据处理器
 * 
 *
 */
public class SumAmountByMonthDataHandler implements IMBReportDataHandler<JSONObject> {

    /**
     * Query results per table, supplied at construction and only read by doHandler; each row is
     * indexed through the owning TableDO's field positions.
     */
    private Map<TableDO, List<Object[]>> data;

    public SumAmountByMonthDataHandler(Map<TableDO, List<Object[]>> data) {
        this.data = data;
    }

    /**
     * The context must be a DeptReimAnalysisContext, since it is cast to one for the month range,
     * and bizdate must hold a Date. The result holds xAxis, yAxis, appliercount, billcount,
     * totalamt and adv.
     */
    @Override
    public JSONObject doHandler(AbstractReportContext context) {
        IFormView view = context.getView();
        IDataModel model = view.getModel();
        Object value = model.getValue("bizdate");
        int endMonth = getMonth((Date) value);

        Integer monthRange = ((DeptReimAnalysisContext) context).getMonthrange();

        JSONObject json = new JSONObject();
        // 构造x轴上的时间单位
        json.put("xAxis", createMonthXAxis(endMonth, monthRange));

        // 以月为维度将查询的单据分组，并把分组汇总值放在map中
        // key为月份，value为map，map中key为统计字段名称，value为汇总值
        Map<Integer, Map<String, BigDecimal>> groupMap = Maps.newTreeMap((v1, v2) -> v1 - v2);
        // Distinct applier ids and bill numbers across all tables and all months, not just the
        // charted window; their sizes become appliercount and billcount.
        Set<Long> applierSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> billSet = Sets.newHashSetWithExpectedSize(32);
        for (Map.Entry<TableDO, List<Object[]>> entry : data.entrySet()) {
            List<Object[]> rows = entry.getValue();
            TableDO tableDO = entry.getKey();
            List<FieldDO> sumFields = tableDO.getSumField();
            // Only the first configured sum field of each table is added up, so every table must
            // declare at least one.
            FieldDO sumField = sumFields.get(0);

            Integer bizDateIndex = tableDO.getFieldIndex(FieldDO.dateField.getAlias());
            for (Object[] row : rows) {
                // Rows are keyed by month of year alone (0 to 11), so rows dated in the same month
                // of different years share one bucket.
                int month = getMonth((Date) row[bizDateIndex]);
                Map<String, BigDecimal> map = groupMap.get(month);
                if (map == null) {
                    map = Maps.newHashMapWithExpectedSize(sumFields.size());
                    groupMap.put(month, map);
                }
                BigDecimal decimal = map.get(sumField.getAlias());
                if (decimal == null) {
                    decimal = BigDecimal.ZERO;
                }
                Object amount = row[tableDO.getFieldIndex(sumField.getAlias())];
                // A null amount counts as zero, so a month whose rows all lack amounts still gets
                // a bucket with a zero total.
                decimal = decimal.add(amount == null ? BigDecimal.ZERO : (BigDecimal) amount);
                map.put(sumField.getAlias(), decimal);
                Object applier = row[tableDO.getFieldIndex(FieldDO.applierField.getAlias())];
                if (applier != null) {
                    // The applier value must be a numeric id, because its text is parsed to a
                    // Long.
                    applierSet.add(Long.valueOf(applier.toString()));
                }
                Object billno = row[tableDO.getFieldIndex(FieldDO.billnoField.getAlias())];
                if (billno != null) {
                    billSet.add((String) billno);
                }
            }

        }

        // Only months inside the window reach the y axis, so totalamt covers the window even when
        // the month buckets hold other months too.
        BigDecimal[] createYAxis = createYAxis(groupMap, monthRange, endMonth);
        int applierCount = applierSet.size();
        BigDecimal totalAmt = getTotal(createYAxis);
        json.put("yAxis", createYAxis);
        json.put("appliercount", applierCount);
        json.put("billcount", billSet.size());
        json.put("totalamt", totalAmt);
        // Average per distinct applier, rounded half up to two places: a total of 100 over 3
        // appliers gives 33.33. With no appliers the average is zero rather than a division by
        // zero.
        json.put("adv", applierCount == 0 ? BigDecimal.ZERO
            : totalAmt.divide(new BigDecimal(applierCount), 2, RoundingMode.HALF_UP));
        return json;
    }

    private BigDecimal getTotal(BigDecimal[] createYAxis) {
        BigDecimal totalamt = BigDecimal.ZERO;
        for (BigDecimal amount : createYAxis) {
            totalamt = totalamt.add(amount);
        }
        return totalamt;
    }

    /**
     * Builds one value per month of the window, oldest first; a month with no bucket yields zero.
     */
    private BigDecimal[] createYAxis(Map<Integer, Map<String, BigDecimal>> groupMap, int monthRange, int endMonth) {
        BigDecimal[] values = new BigDecimal[monthRange];
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (int i = 0; i < monthRange; i++) {
            // Maps slot i to a Calendar month: with endMonth 2 (March) and monthRange 3, i = 0, 1,
            // 2 give (2 - 3 + 13 + i) % 12 = 0, 1, 2, i.e. January to March. With endMonth 1 the
            // first slot is (1 - 3 + 13) % 12 = 11, December, so adding 12 keeps the index
            // non-negative across the year start.
            Map<String, BigDecimal> map = groupMap.get((endMonth - monthRange + 12 + 1 + i) % 12);
            if (map == null || map.isEmpty()) {
                values[i] = BigDecimal.ZERO;
            } else {
                // Takes the first entry of the month's map; doHandler stores amounts under the sum
                // field alias, so with one alias per month this is that month's total.
                values[i] = map.entrySet().iterator().next().getValue();
            }
            totalAmt = totalAmt.add(values[i]);
        }
        return values;
    }

    /**
     * Localized labels indexed like Calendar.MONTH: index 0 is January and index 11 is December.
     */
    private String[] monthStr = new String[] {getMonth1(), getMonth2(), getMonth3(), getMonth4(), getMonth5(),
        getMonth6(), getMonth7(), getMonth8(), getMonth9(), getMonth10(), getMonth11(), getMonth12()};

    /**
     * Covers the same window as createYAxis: month is first made one-based so that (month + i -
     * monthRange + 12) % 12 equals the y-axis index. For example, month 2 with range 3 gives
     * labels 0, 1, 2, January to March.
     */
    private String[] createMonthXAxis(int month, int monthRange) {
        String[] xAxis = new String[monthRange];
        month += 1;
        for (int i = 0; i < monthRange; i++) {
            xAxis[i] = monthStr[(month + i - monthRange + 12) % 12];
        }
        return xAxis;
    }

    /**
     * Returns the zero-based month (January is 0) from a calendar in the default time zone and
     * locale; the date must not be null.
     */
    private int getMonth(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        return instance.get(Calendar.MONTH);
    }

    /**
     * Each getMonthN supplies the label for month N through ResManager under its own resource key.
     */
    private String getMonth1() {
        return ResManager.loadKDString("1月", "SumAmountByMonthDataHandler_0", "fi-er-business", new Object[0]);
    }

    private String getMonth2() {
        return ResManager.loadKDString("2月", "SumAmountByMonthDataHandler_1", "fi-er-business", new Object[0]);
    }

    private String getMonth3() {
        return ResManager.loadKDString("3月", "SumAmountByMonthDataHandler_2", "fi-er-business", new Object[0]);
    }

    private String getMonth4() {
        return ResManager.loadKDString("4月", "SumAmountByMonthDataHandler_3", "fi-er-business", new Object[0]);
    }

    private String getMonth5() {
        return ResManager.loadKDString("5月", "SumAmountByMonthDataHandler_4", "fi-er-business", new Object[0]);
    }

    private String getMonth6() {
        return ResManager.loadKDString("6月", "SumAmountByMonthDataHandler_5", "fi-er-business", new Object[0]);
    }

    private String getMonth7() {
        return ResManager.loadKDString("7月", "SumAmountByMonthDataHandler_6", "fi-er-business", new Object[0]);
    }

    private String getMonth8() {
        return ResManager.loadKDString("8月", "SumAmountByMonthDataHandler_7", "fi-er-business", new Object[0]);
    }

    private String getMonth9() {
        return ResManager.loadKDString("9月", "SumAmountByMonthDataHandler_8", "fi-er-business", new Object[0]);
    }

    private String getMonth10() {
        return ResManager.loadKDString("10月", "SumAmountByMonthDataHandler_9", "fi-er-business", new Object[0]);
    }

    private String getMonth11() {
        return ResManager.loadKDString("11月", "SumAmountByMonthDataHandler_10", "fi-er-business", new Object[0]);
    }

    private String getMonth12() {
        return ResManager.loadKDString("12月", "SumAmountByMonthDataHandler_11", "fi-er-business", new Object[0]);
    }

}
