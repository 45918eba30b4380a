/*
 * Extends the card-style standard display with per-row day counts for the grid layout.
 * getTripDelayDay yields the allowance extension days for subsidy rows. calcuHighSeasonDay turns a
 * row's dates, area and item into a high-season day count plus that extension.
 * entryPropertyUpdateStd re-runs the inherited display refresh for a row and can redraw the detail
 * grid.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;

/**
 * 差旅管控报销标准（表格风格）：在卡片风格的标准展示之外，提供补贴顺延天数、旺季天数与明细行标准的刷新。
 */
public abstract class AbstractTripStdCtrlForGridStylePlugin extends AbstractTripStdCtrlForCardStylePlugin {

    /**
     * 补贴费用项目属性
     */
    private static final String SUBSIDY_ATTRIBUTE = "1";

    /**
     * 明细行的补贴顺延天数：补贴类费用项目按公司的补助天数管控参数取得，其余为0
     */
    protected BigDecimal getTripDelayDay(int parentEntryIndex, int curEntryIndex, Long companyId) {
        DynamicObject entry = getDetailEntry(this.getModel(), parentEntryIndex, curEntryIndex);
        // A row that cannot be found, or a missing company, gives zero extension days.
        if (entry == null || companyId == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
        // Only items whose attribute is "1" get extension days; a missing item or any other
        // attribute gives zero.
        if (expenseItem == null || !SUBSIDY_ATTRIBUTE.equals(expenseItem.getString("attribute"))) {
            return BigDecimal.ZERO;
        }
        return TripHighSeasonStandardUtil.getDelayDay(companyId);
    }

    /**
     * 按明细行的起止日期、出差地区、费用项目计算旺季天数（highseasondaycount）
     *
     * @param check 是否校验旺季天数不超过标准天数（超过时取标准天数）
     * @param delayDay 补贴顺延天数
     */
    protected void calcuHighSeasonDay(int curEntryIndex, int parentEntryIndex, boolean check, BigDecimal delayDay) {
        // Unlike the other methods here, this one takes the row index first and the parent index
        // second.
        IDataModel model = this.getModel();
        Date begin = (Date) model.getValue("trip2startdate", curEntryIndex, parentEntryIndex);
        Date end = (Date) model.getValue("trip2enddate", curEntryIndex, parentEntryIndex);
        DynamicObject tripArea = (DynamicObject) model.getValue("triparea", curEntryIndex, parentEntryIndex);
        DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", curEntryIndex, parentEntryIndex);
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        BigDecimal highSeasonDays = TripHighSeasonStandardUtil.getHighSeasonDays(companyId, begin, end, tripArea, expenseItem);
        // The extension is added only when some high-season days exist: 3 days with a delay of 1
        // become 4, while 0 days stay 0 whatever the delay.
        if (delayDay != null && highSeasonDays.compareTo(BigDecimal.ZERO) > 0) {
            highSeasonDays = highSeasonDays.add(delayDay);
        }
        model.setValue("highseasondaycount", highSeasonDays, curEntryIndex, parentEntryIndex);
        if (check) {
            // The check runs after the count is stored, so it sees the value that already includes
            // the extension.
            TripHighSeasonStandardUtil.checkAndSetHighSeasonDay(model, curEntryIndex, parentEntryIndex);
        }
    }

    /**
     * 明细行值更新后刷新该行的标准展示
     *
     * @param isUpdateView 是否刷新界面上的该行
     * @param propName 变化的字段，为空表示整行
     */
    protected void entryPropertyUpdateStd(DynamicObject entry, int parentEntryIndex, int curEntryIndex, boolean isUpdateView, String propName) {
        if (entry == null) {
            return;
        }
        DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
        setTripStdShowInfo(entry, expenseItem == null ? null : expenseItem.getString("attribute"), parentEntryIndex, curEntryIndex);
        if (isUpdateView) {
            // The whole entryentity grid is redrawn, not only the changed row.
            this.getView().updateView("entryentity");
        }
    }
}
