// Stand-in for the host platform: what a report is queried with: its filter, custom parameters, batch state.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private final ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}
