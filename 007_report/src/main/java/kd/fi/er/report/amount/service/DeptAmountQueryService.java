/*
 * Builds the filters for the departmental reimbursement amount query report, and hands row
 * handling to the base class's departmental processing. getQFilters extends the base filters. When
 * there is no company.id filter, it adds an org filter based on permissions. It then maps the four
 * department picker filter items onto real dept fields and removes the picker properties. Last, it
 * keeps only expense items whose isreimburseamountctl is "2". allCanShowCompanyList is a separate
 * lookup of the orgs the current user is permitted to see.
 */
package kd.fi.er.report.amount.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 部门报销额度查询报表构建服务
 */
public class DeptAmountQueryService extends AbstractAmountQueryService {

    @Override
    public void processRowData(DynamicObject v, ReportQueryParam queryParam) {
        super.processRowDataForDepartmental(v, queryParam);
    }

    /*
    * 只过滤部门费用控制的单据
    * */
    @Override
    public List<QFilter> getQFilters(ReportQueryParam queryParam) {
        List<QFilter> qFilters = super.getQFilters(queryParam);
        // 没有公司过滤条件时，按权限设置组织过滤
        if (!qFilters.stream().anyMatch(filter -> "company.id".equals(filter.getProperty()))) {
            // The app id is the value of the appId filter item when that value is present and not
            // blank, and "em" otherwise; for example, an appId item with value "" still gives "em"
            // through defaultIfBlank.
            String appId = "em";
            FilterItemInfo appFilter = queryParam.getFilter().getFilterItem("appId");
            if (appFilter != null) {
                appId = (String) appFilter.getValue();
            }
            appId = StringUtils.defaultIfBlank(appId, "em");
            // The permission filter is keyed to er_dept_reimctl_query and is added straight into
            // qFilters, only when the base list has no company.id property.
            ErPermissionServiceHelper.setOrgFilterByPerm(qFilters, null, appId, "er_dept_reimctl_query", null);
        }

        // 部门过滤器过滤内容，支持只过滤部门下条件
        List<FilterItemInfo> deptNameIDFilterInfos = queryParam.getFilter().getFilterItems("deptnamefilter.id");
        List<FilterItemInfo> deptNumberIDFilterInfos = queryParam.getFilter().getFilterItems("deptnumberfilter.id");
        List<FilterItemInfo> deptNameFilterInfos = queryParam.getFilter().getFilterItems("deptnamefilter.name");
        List<FilterItemInfo> deptNumberFilterInfos = queryParam.getFilter().getFilterItems("deptnumberfilter.number");
        // Name-picker items map to dept.id or dept.name, and number-picker items map to dept.id or
        // dept.number, so both pickers can yield dept.id conditions. Both lists are appended to
        // qFilters after the permission step.
        List<QFilter> deptNameQFilters = Lists.newArrayList();
        if(deptNameIDFilterInfos != null) {
            for (int i = 0; i < deptNameIDFilterInfos.size(); ++i) {
                FilterItemInfo filter = deptNameIDFilterInfos.get(i);
                String propName = "dept.id";
                String compareType = filter.getCompareType();
                Object value = filter.getValue();
                deptNameQFilters.add(new QFilter(propName, compareType, value));
            }
        }
        if(deptNameFilterInfos != null) {
            for (int i = 0; i < deptNameFilterInfos.size(); ++i) {
                FilterItemInfo filter = deptNameFilterInfos.get(i);
                String propName = "dept.name";
                String compareType = filter.getCompareType();
                Object value = filter.getValue();
                deptNameQFilters.add(new QFilter(propName, compareType, value));
            }
        }
        List<QFilter> deptNumberQFilters = Lists.newArrayList();
        if(deptNumberIDFilterInfos != null) {
            for (int i = 0; i < deptNumberIDFilterInfos.size(); ++i) {
                FilterItemInfo filter = deptNumberIDFilterInfos.get(i);
                String propName = "dept.id";
                String compareType = filter.getCompareType();
                Object value = filter.getValue();
                deptNumberQFilters.add(new QFilter(propName, compareType, value));
            }
        }
        if(deptNumberFilterInfos != null) {
            for (int i = 0; i < deptNumberFilterInfos.size(); ++i) {
                FilterItemInfo filter = deptNumberFilterInfos.get(i);
                String propName = "dept.number";
                String compareType = filter.getCompareType();
                Object value = filter.getValue();
                deptNumberQFilters.add(new QFilter(propName, compareType, value));
            }
        }
        qFilters.addAll(deptNameQFilters);
        qFilters.addAll(deptNumberQFilters);

        // deptnamefilter.id 作为查询过滤器，不用实际作为过滤条件存在最终的qFilters中
        if (qFilters != null && qFilters.size() > 0) {
            qFilters.removeIf(element -> {
                return element.getProperty().equals("deptnamefilter.id") || element.getProperty().equals("deptnumberfilter.id") || element.getProperty().equals("deptnamefilter.name") || element.getProperty().equals("deptnumberfilter.number");
            });
        }

        //过滤部门费用控制的费用项目
        qFilters.add(new QFilter("expenseitem.isreimburseamountctl", "=", "2"));
        return qFilters;
    }

    /**
     * Returns the org ids the current user holds on er_finance_amount_query for this permission
     * item. The user id string is parsed with Long.valueOf, so a non-numeric id throws
     * NumberFormatException.
     */
    public List<Long> allCanShowCompanyList() {
        String permItemId = "47150e89000000ac";
        String userId = RequestContext.getOrCreate().getUserId();
        return PermissionServiceHelper.getAllPermissionOrgs(Long.valueOf(userId), "er_finance_amount_query", permItemId);
    }
}
