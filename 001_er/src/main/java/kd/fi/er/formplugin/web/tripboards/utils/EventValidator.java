/*
 * Checks the trip board's query form before a query runs. validateQuery checks the organization
 * first and then the date range. It stops at the first failure, shows one tip notification on the
 * plugin's view and returns false. The field keys come from the plugin, so the same checks serve
 * whichever fields the plugin reports.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.formplugin.web.tripboards.plugins.TripFinanceBoardPlugin;

public class EventValidator {
    private final TripFinanceBoardPlugin plugin;

    public EventValidator(TripFinanceBoardPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean validateQuery() {
        IDataModel model = plugin.getView().getModel();

        if (!validateOrganization(model)) return false;
        return validateDateRange(model);

    }

    private boolean validateOrganization(IDataModel model) {
        Object org = model.getValue(plugin.returnOrgKey());
        if (org == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "TripFinanceBoardPlugin_01", "fi-er-business"));
            return false;
        }

        return true;
    }

    private boolean validateDateRange(IDataModel model) {
        Date startDateObj = (Date) model.getValue(plugin.returnStartDateKey());
        Date endDateObj = (Date) model.getValue(plugin.returnEndDateKey());

        if (startDateObj == null || endDateObj == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择日期范围。", "TripSyncPullSelPlugin_11", "fi-er-business"));
            return false;
        } else {
            // Only reached when both dates are present, so validateDateSpan never sees a null
            // date.
            return validateDateSpan(startDateObj, endDateObj);
        }
    }

    private boolean validateDateSpan(Date startDate, Date endDate) {
        LocalDate start = TripBoardsUtil.convertDateToLocalDate(startDate);
        LocalDate end = TripBoardsUtil.convertDateToLocalDate(endDate);
        // The whole months between the dates, plus one. A start on a month's first day and an end
        // on the same day twelve months later gives 12 + 1 = 13, which is rejected.
        long monthsBetween = ChronoUnit.MONTHS.between(start, end) + 1;

        if (monthsBetween > 12) {
            plugin.getView().showTipNotification(ResManager.loadKDString("日期跨度不可超过一年。", "TripFinanceBoardPlugin_1", "fi-er-business"));
            return false;
        }

        // Compares against the current instant. An end date even slightly later than now is
        // rejected, not only one on a later day.
        if (startDate.after(new Date()) || endDate.after(new Date())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("开始或者结束时间不可选择未来时间。", "TripFinanceBoardPlugin_02", "fi-er-business"));
            return false;
        }

        return true;
    }
}
