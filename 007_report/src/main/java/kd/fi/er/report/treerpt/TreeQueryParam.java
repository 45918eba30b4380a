/*
 * Wraps a report query param and answers whether the showtype filter asks for organisation-level
 * display.
 */
package kd.fi.er.report.treerpt;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 树形报表的查询参数：包装报表查询参数，并给出是否分级显示（过滤条件 showtype 为 "1"）。
 */
public class TreeQueryParam {

    private final ReportQueryParam queryParam;

    public TreeQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** 按组织分级显示；否则平铺显示。 */
    public boolean isLevelShow() {
        FilterItemInfo item = queryParam.getFilter() == null ? null : queryParam.getFilter().getFilterItem("showtype");
        // Compared as text, so 1 and "1" both mean level display; a missing filter, item or value
        // means flat display.
        return item != null && item.getValue() != null && "1".equals(String.valueOf(item.getValue()));
    }
}
