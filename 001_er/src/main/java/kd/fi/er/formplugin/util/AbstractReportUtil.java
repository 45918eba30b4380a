/*
 * Sets default organisations on report filter panels and rejects date filters that span a year or
 * more. initFilterColumn and initCompanyDefaultValue both start from the organisation of the
 * current request. The first decides by the bill entity's main-org kind and the user's query
 * permission; the second decides by the org column's own combo items. checkDateFilterOverOneYear
 * reports a bad range by throwing KDBizException, which stops the caller's flow. The methods are
 * static and share no state.
 */
package kd.fi.er.formplugin.util;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CustomOrgFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AbstractReportUtil {
    /**
     * 初始化主组织
     *
     * @param commonFilterColumn
     * @param view
     */
    public static void initFilterColumn(FilterColumn commonFilterColumn, IFormView view) {
        // An org id of 0 means the request carries no current organisation, so no default is set
        // at all.
        long orgId = RequestContext.get().getOrgId();
        if (orgId != 0) {
            // The cast assumes the view was opened as a list; any other show parameter type fails
            // here with a ClassCastException.
            ListShowParameter showParameter = (ListShowParameter) view.getFormShowParameter();
            String billFormId = showParameter.getBillFormId();
            String appId = showParameter.getAppId();
            if (appId == null) {
                return;
            }
            // Fetched before the main-org check, although only the "costcompany" branch below
            // reads this list.
            List<Long> orgList = ErPermissionServiceHelper.getOrgListWithQueryPerm(appId, billFormId);
            String mainOrg = EntityMetadataCache.getDataEntityType(billFormId).getMainOrg();
            // The main org kind of the bill entity decides the test. With "company", the current
            // org only needs to pass checkOrgFunction with "10". With "costcompany", it must be
            // among the orgs the user may query. Any other kind leaves the column without a
            // default.
            if (StringUtils.equals("company", mainOrg) && OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
                commonFilterColumn.setDefaultValue(String.valueOf(orgId));
            } else if (StringUtils.equals("costcompany", mainOrg) && orgList.contains(orgId)) {
                commonFilterColumn.setDefaultValue(String.valueOf(orgId));
            }
        }
    }

    /**
     * 校验日期相差天数，过滤字段不同尝试
     * @param filterValuesMap
     * @param dateSign
     */
    public static void checkDateFilterOverOneYear(Map<String, List<Map<String, List<Object>>>> filterValuesMap, String dateSign){
        // The two lists are checked the same way except for the compare value they accept. A
        // missing or empty list is skipped.
        List<Map<String, List<Object>>> customFilterValuelist = filterValuesMap.get("customfilter");
        List<Map<String, List<Object>>> schemeriltervaluelist = filterValuesMap.get("schemefilter");
        if (CollectionUtils.isNotEmpty(customFilterValuelist)) {
            for (Map<String, List<Object>> filterMap : customFilterValuelist) {
                List<Object> fieldNameList = filterMap.get("FieldName");
                List<Object> compareList = filterMap.get("Compare");
                List<Object> valueList = filterMap.get("Value");
                // An entry is checked only when its first field name equals dateSign, it has
                // exactly one compare value equal to the empty string, and it has exactly two
                // values. Every other entry passes unchecked.
                if (StringUtils.equals(String.valueOf(fieldNameList.get(0)),dateSign) && CollectionUtils.size(compareList) == 1 && StringUtils.equals(String.valueOf(compareList.get(0)), "")&& CollectionUtils.size(valueList) == 2) {
                    String startDate = (String) valueList.get(0);
                    String endDate = (String) valueList.get(1);
                    // LocalDate.parse takes ISO yyyy-MM-dd text, and malformed text throws
                    // DateTimeParseException. The values are cast to String, so non-string values
                    // fail before parsing.
                    LocalDate sdate = LocalDate.parse(startDate);
                    LocalDate edate = LocalDate.parse(endDate);
                    // Whichever date is earlier becomes the start, so reversed ranges are measured
                    // the same way. A range running from a day to the same day one year later
                    // gives getYears 1 and throws. One day less gives 0 years, 11 months and some
                    // days, and passes.
                    if (sdate.isAfter(edate)) {
                        if(edate.until(sdate).getYears() >= 1){
                            throw new KDBizException(ResManager.loadKDString("日期跨度不可超过一年。", "TripFinanceBoardPlugin_1", "fi-er-business"));
                        }
                    } else {
                        if(sdate.until(edate).getYears() >= 1){
                            throw new KDBizException(ResManager.loadKDString("日期跨度不可超过一年。", "TripFinanceBoardPlugin_1", "fi-er-business"));
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(schemeriltervaluelist)) {
            for (Map<String, List<Object>> filterMap : schemeriltervaluelist) {
                List<Object> fieldNameList = filterMap.get("FieldName");
                List<Object> compareList = filterMap.get("Compare");
                List<Object> valueList = filterMap.get("Value");
                // Same rule as for custom filters, except that scheme filters match only when the
                // single compare value is "1".
                if (StringUtils.equals(String.valueOf(fieldNameList.get(0)),dateSign) && CollectionUtils.size(compareList) == 1 && StringUtils.equals(String.valueOf(compareList.get(0)),"1")&& CollectionUtils.size(valueList) == 2) {
                    String startDate = (String) valueList.get(0);
                    String endDate = (String) valueList.get(1);
                    LocalDate sdate = LocalDate.parse(startDate);
                    LocalDate edate = LocalDate.parse(endDate);
                    if (sdate.isAfter(edate)) {
                        if(edate.until(sdate).getYears() >= 1){
                            throw new KDBizException(ResManager.loadKDString("日期跨度不可超过一年。", "TripFinanceBoardPlugin_1", "fi-er-business"));
                        }
                    } else {
                        if(sdate.until(edate).getYears() >= 1){
                            throw new KDBizException(ResManager.loadKDString("日期跨度不可超过一年。", "TripFinanceBoardPlugin_1", "fi-er-business"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the org filter column named fieldName a default. It uses the current org if that org
     * is one of the column's combo options, otherwise the first option, and leaves the column
     * unchanged when there are no options.
     */
    public static void initCompanyDefaultValue(FilterContainerInitEvent contInitEvent,String fieldName){
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        commonFilterColumns.forEach(v->{
            if (kd.bos.dataentity.utils.StringUtils.equals(v.getFieldName(),fieldName)){
                // The cast requires the column matching fieldName to be a CustomOrgFilterColumn.
                CustomOrgFilterColumn orgFC = (CustomOrgFilterColumn) v;
                List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
                // This looks up the first column with the same name again. With one matching
                // column it is the same object as v, so the combo items and the column given the
                // default agree.
                FilterColumn companyFilterCol = filterColumnList.stream().filter(fc -> fc.getFieldName().equals(fieldName)).findFirst().get();
                List<ComboItem> comboItems = ((CustomOrgFilterColumn) companyFilterCol).getComboItems();
                long orgId = RequestContext.get().getOrgId();
                String orgIdStr = orgId + "";
                // Combo values are strings, so the org id is turned into text before comparing.
                // For example, with current org 100 and items "200" and "300", there is no match
                // and the default becomes "200".
                boolean anyMatch = comboItems.stream().anyMatch(u -> u.getValue().equals(orgIdStr));
                String defaultCompanyId = "";
                if (anyMatch) {
                    defaultCompanyId = orgIdStr;
                } else {
                    if (comboItems.size() > 0) {
                        defaultCompanyId = comboItems.get(0).getValue();
                    }
                }
                // Only an empty combo list leaves defaultCompanyId empty, and in that case no
                // default is set.
                if (!kd.bos.dataentity.utils.StringUtils.isEmpty(defaultCompanyId)) {
                    orgFC.setDefaultValue(defaultCompanyId);
                }
            }
        });

    }
}
