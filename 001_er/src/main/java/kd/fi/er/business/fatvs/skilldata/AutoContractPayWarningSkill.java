/*
 * Reports counts of workflow messages whose summary contains a fixed contract-payment phrase as
 * skill data. When the context's skill number matches, pullData stores a total for the context's
 * start-to-end range from getRangeDateCount. It also stores a three-item statistics list from
 * genStatisticsData, which reads week, current-month and previous-month counts from
 * getOverPayCount. Every count comes from the same LIKE query on t_wf_message over a half-open
 * fcreatedate window.
 */
package kd.fi.er.business.fatvs.skilldata;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class AutoContractPayWarningSkill implements ISkillRunnable {

    private final static Log logger = LogFactory.getLog(AutoContractPayWarningSkill.class);


    /**
     * 技能数据包编码
     */
    private final static String skillNumber = "htfkznyj";


    /**
     * For any other skill number the context's result object is returned untouched. The range
     * total follows the context's times, while the statistics list follows the current system
     * date, so the two can cover different periods.
     */
    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        String skillNum = skillRunContext.getSkillNum();
        SkillRunResult skillResult = skillRunContext.getSkillResult();
        if (StringUtils.equals(skillNum, skillNumber)) {
            skillResult.setDate(skillRunContext.getStartTime());
            skillResult.setSkillNum(skillNum);
            skillResult.setTotalCount(getRangeDateCount(skillRunContext.getStartTime(), skillRunContext.getEndTime()));
            skillResult.setFailCount(0);
            skillResult.setData(genStatisticsData());
        }
        return skillResult;
    }

    private Map<String, Integer> getOverPayCount() {
        LocalDate now = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Each bound is a first day of month taken at start of day, giving the windows [curMonth,
        // nextMonth) for this month and [lastMonth, curMonth) for last month.
        LocalDate nextMonth = now.plusMonths(1).with(TemporalAdjusters.firstDayOfMonth());
        LocalDate curMonth = now.with(TemporalAdjusters.firstDayOfMonth());
        LocalDate lastMonth = now.plusMonths(-1).with(TemporalAdjusters.firstDayOfMonth());
        LocalDate monday = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        // Despite its name this is the next Monday strictly after today, so the week window is
        // [this Monday, next Monday). On a Wednesday it starts two days back and ends five days
        // ahead; on a Monday it runs from today to seven days later.
        LocalDate sunday = now.with(TemporalAdjusters.next(DayOfWeek.MONDAY));

        LocalDateTime curMonthEnd = nextMonth.atStartOfDay();
        LocalDateTime curMonthDate = curMonth.atStartOfDay();
        LocalDateTime lastMonthStart = lastMonth.atStartOfDay();
        LocalDateTime curWeekStart = monday.atStartOfDay();
        LocalDateTime curWeekEnd = sunday.atStartOfDay();

        String nexMonthStr = curMonthEnd.format(formatter);
        String curMonthStr = curMonthDate.format(formatter);
        String lastMonthStr = lastMonthStart.format(formatter);
        String curWeekStartStr = curWeekStart.format(formatter);
        String curWeekEndStr = curWeekEnd.format(formatter);
        // String.format turns each doubled %% into a single %, which puts LIKE wildcards around
        // the phrase. Upper bounds use < so a row created exactly at a boundary midnight lands in
        // only one window.
        String curMonthTotalSql = String.format("select  count(1) as count from t_wf_message where fcontent_summary like '%%您有合同在一周内需要付款%%' and fcreatedate >= '%s' and fcreatedate < '%s'", curMonthStr, nexMonthStr);
        String lastMonthTotalSql = String.format("select  count(1) as count from t_wf_message where fcontent_summary like '%%您有合同在一周内需要付款%%' and fcreatedate >= '%s' and fcreatedate < '%s'", lastMonthStr, curMonthStr);
        String curWeekTotalSql = String.format("select  count(1) as count from t_wf_message where fcontent_summary like '%%您有合同在一周内需要付款%%' and fcreatedate >= '%s' and fcreatedate < '%s'", curWeekStartStr, curWeekEndStr);

        int curWeekTotal = 0;
        // The count query yields one row, whose value the loop keeps; if no row comes back the
        // total stays 0. try-with-resources closes the DataSet.
        try (DataSet ds = DB.queryDataSet(AutoContractPayWarningSkill.this.getClass().getName(), DBRoute.workflow, curWeekTotalSql)) {
            for (Row row : ds) {
                curWeekTotal = row.getInteger("count");
            }
        }
        int curMonthTotal = 0;
        try (DataSet ds = DB.queryDataSet(AutoContractPayWarningSkill.this.getClass().getName(), DBRoute.workflow, curMonthTotalSql)) {
            for (Row row : ds) {
                curMonthTotal = row.getInteger("count");
            }
        }
        int lastMonthTotal = 0;
        try (DataSet ds = DB.queryDataSet(AutoContractPayWarningSkill.this.getClass().getName(), DBRoute.workflow, lastMonthTotalSql)) {
            for (Row row : ds) {
                lastMonthTotal = row.getInteger("count");
            }
        }
        // genStatisticsData reads these keys back and calls toString on each value, so the names
        // must match exactly.
        Map<String, Integer> result = new HashMap<>();
        result.put("curWeekTotal", curWeekTotal);
        result.put("curMonthTotal", curMonthTotal);
        result.put("lastMonthTotal", lastMonthTotal);
        return result;
    }

    /**
     * Builds the entries in a fixed order: this week, this month, last month. Each holds a code
     * number, a name loaded through ResManager by resource key, the count as a string, and
     * valueType "0".
     */
    private List genStatisticsData() {
        List<Map> data = new ArrayList<>();
        Map<String, Integer> overPayCount = getOverPayCount();
        Map<String, Object> bzzs = new HashMap<>(4);
        bzzs.put("number", "bzzs");
        bzzs.put("name", ResManager.loadKDString("本周总数", "AutoContractPayWarningSkill_0",
                "fi-er-business", new Object[0]));
        bzzs.put("value", overPayCount.get("curWeekTotal").toString());
        bzzs.put("valueType", "0");


        Map<String, Object> byzs = new HashMap<>(4);
        byzs.put("number", "byzs");
        byzs.put("name", ResManager.loadKDString("本月总数", "AutoContractPayWarningSkill_1",
                "fi-er-business", new Object[0]));
        byzs.put("value", overPayCount.get("curMonthTotal").toString());
        byzs.put("valueType", "0");

        Map<String, Object> syzs = new HashMap<>(4);
        syzs.put("number", "syzs");
        syzs.put("name", ResManager.loadKDString("上月总数", "AutoContractPayWarningSkill_2",
                "fi-er-business", new Object[0]));
        syzs.put("value", overPayCount.get("lastMonthTotal").toString());
        syzs.put("valueType", "0");

        data.add(bzzs);
        data.add(byzs);
        data.add(syzs);

        return data;
    }


    /**
     * Formats both bounds with the same pattern used for the other windows and counts messages in
     * [startDate, endDate). The formatter is local to the call and uses the default time zone.
     */
    private int getRangeDateCount(Date startDate, Date endDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDateStr = format.format(startDate);
        String endDateStr = format.format(endDate);
        String countRangeSql = String.format("select  count(1) as count from t_wf_message where fcontent_summary like '%%您有合同在一周内需要付款%%' and fcreatedate >= '%s' and fcreatedate < '%s'", startDateStr, endDateStr);
        int count = 0;
        try (DataSet ds = DB.queryDataSet(AutoContractPayWarningSkill.this.getClass().getName(), DBRoute.workflow, countRangeSql)) {
            for (Row row : ds) {
                count = row.getInteger("count");
            }
        }
        return count;
    }
}
