/*
 * Runs the skill with SQL that creates and fills t_wf_message before the run. The matching rows in
 * the period are 1, whose text wraps the phrase, and 2, late on 2024-03-31. That makes totalCount
 * 2 and shows the text is matched by containment. Row 3 falls on the excluded end, and row 4 lacks
 * the phrase. Row 5 is dated now and counts for this week and this month; row 6 is one month back
 * and counts for last month, so each indicator is 1.
 */
package kd.fi.er.business.fatvs.skilldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The skill counts the workflow messages that warn of a contract payment: in the run's period (end excluded), and
 * for this week, this month and last month.
 */
public class AutoContractPayWarningSkillTest {

    @Test
    public void countsWarningMessagesInThePeriodAndThisWeekAndMonth() {
        JSONObject input = JSON.parseObject("{'kind':'skill','params':{'skillNum':'htfkznyj',"
                + "'startTime':'2024-03-01','endTime':'2024-04-01'},'sql':["
                + "'CREATE TABLE t_wf_message (fid BIGINT, fcontent_summary VARCHAR(200), fcreatedate TIMESTAMP)',"
                + "\"INSERT INTO t_wf_message VALUES (1, '提醒：您有合同在一周内需要付款，请处理', TIMESTAMP '2024-03-05 10:00:00'),"
                + " (2, '您有合同在一周内需要付款', TIMESTAMP '2024-03-31 23:00:00'),"
                + " (3, '您有合同在一周内需要付款', TIMESTAMP '2024-04-01 00:00:00'),"
                + " (4, '审批通知', TIMESTAMP '2024-03-06 10:00:00'),"
                + " (5, '您有合同在一周内需要付款', CURRENT_TIMESTAMP),"
                + " (6, '您有合同在一周内需要付款', DATEADD('MONTH', -1, CURRENT_TIMESTAMP))\"]}");

        JSONObject out = Runner.run(AutoContractPayWarningSkill.class.getName(), input);

        assertNull(out.toJSONString(), out.get("error"));
        JSONObject result = out.getJSONObject("returned");
        assertEquals("htfkznyj", result.getString("skillNum"));
        assertEquals(2, result.getIntValue("totalCount"));
        JSONArray data = result.getJSONArray("data");
        assertEquals(3, data.size());
        // this week, this month and last month, each under its own indicator number
        String[] numbers = {"bzzs", "byzs", "syzs"};
        // Number and value are compared as one "number=value" string, so a mismatch shows both.
        for (int i = 0; i < 3; i++) {
            assertEquals(numbers[i] + "=1", data.getJSONObject(i).getString("number") + "=" + data.getJSONObject(i).getString("value"));
        }
    }

    @Test
    public void anotherSkillGetsItsResultBackUntouched() {
        // A skillNum other than htfkznyj, with no SQL, must come back without a data list and
        // without error.
        JSONObject out = Runner.run(AutoContractPayWarningSkill.class.getName(), JSON.parseObject(
                "{'kind':'skill','params':{'skillNum':'other','startTime':'2024-03-01','endTime':'2024-04-01'}}"));

        assertNull(out.toJSONString(), out.get("error"));
        assertNull(out.getJSONObject("returned").get("data"));
    }
}
