/*
 * Holds a report filter made of service providers, a date range and a cost-bearing company.
 * toString renders it as one line in which each unset part shows a localized "unlimited" text.
 */
package kd.fi.er.report.query;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

class FilterParam {

	/** 服务商 */
	private List<String> server;
	/** 查询区间-开始时间 */
	private Date startDate;
	/** 查询区间-结束时间 */
	private Date endDate;
	/** 费用承担公司 */
	private long company;

	/**
	 * A company of -1 means no company restriction, and toString shows it as unlimited.
	 */
	public FilterParam(List<String> server, Date startDate, Date endDate, long company) {
		this.server = server;
		this.startDate = startDate;
		this.endDate = endDate;
		this.company = company;
	}

	@Override
	public String toString() {
		String defaultValue = ResManager.loadKDString("不限", "TripOrderRpt_1", "fi-er-report", new Object[0]);

		// Each part falls back to the default text on its own: an empty server list, a null start
		// date (the end date is then ignored) or company -1. Otherwise the range prints as
		// start~end, so a set start with a null end prints "start~null".
		String server = this.server.isEmpty() ? defaultValue : String.valueOf(this.server);
		String startDate = this.startDate == null ? defaultValue : this.startDate + "~" + this.endDate;
		String company = this.company == -1 ? defaultValue : String.valueOf(this.company);

		return String.format("%1$s%2$s%3$s%4$s%5$s%6$s",
				ResManager.loadKDString("服务商:", "TripOrderRpt_0", "fi-er-report", new Object[0]), server,
				ResManager.loadKDString("查询时间:", "TripOrderRpt_3", "fi-er-report", new Object[0]), startDate,
				ResManager.loadKDString("费用承担公司:", "TripOrderRpt_4", "fi-er-report", new Object[0]), company);
	}

	public List<String> getServer() {
		return server;
	}

	public void setServer(List<String> server) {
		this.server = server;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public long getCompany() {
		return company;
	}

	public void setCompany(long company) {
		this.company = company;
	}

}
