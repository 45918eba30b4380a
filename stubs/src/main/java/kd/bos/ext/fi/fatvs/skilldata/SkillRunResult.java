// Stand-in for the host platform: what a skill run reports: counts, the data and the date.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

public class SkillRunResult {
    private String skillNum;
    private Object data;
    private Date date;
    private int totalCount;
    private int failCount;

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
