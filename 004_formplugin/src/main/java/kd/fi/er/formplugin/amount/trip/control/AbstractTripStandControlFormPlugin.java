/*
 * Supports the standard-control behaviour of trip expense bills: it caches per-form settings and
 * routes field changes to template contexts that refresh trip standards, recompute control amounts
 * or recompute over-standard results at header, trip-entry or detail-entry level. The *Changed
 * methods take a property-change event, pick the context from where the changed field lives, and
 * return whether they handled it. Standard days and high-season days are written to detail rows in
 * a set order: caldaycount first, then highseasondaycount, which is capped by caldaycount. The
 * cached flag and rule info are shared fields, cleared together by setOpenTripStandNull.
 */
package kd.fi.er.formplugin.amount.trip.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EmbedSubEntryType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.tripstd.v2.TripControlAmtFormula;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.amount.trip.control.template.AbstractTripBillStructTemplateContext;
import kd.fi.er.formplugin.amount.trip.control.template.CalcControlAmountFormPluginContext;
import kd.fi.er.formplugin.amount.trip.control.template.CalcTripOverStdFormPluginContext;
import kd.fi.er.formplugin.amount.trip.control.template.FireRefreshTripStandFormPluginContext;
import kd.fi.er.formplugin.amount.trip.control.template.RefreshTripStandFormPluginContext;

/**
 * 所有结构单据的费用单据扩展 用于实现费用单单据控制功能
 */
public class AbstractTripStandControlFormPlugin extends AbstractBillPlugIn implements INewTripReimburseBillStdandService {

    /**
     * Used only to record a callback name whose JSON part cannot be parsed.
     */
    private static Log logger = LogFactory.getLog(AbstractTripStandControlFormPlugin.class);

    /**
     * Null means not yet computed; getOpenTripStand fills it on first use and setOpenTripStandNull
     * clears it.
     */
    private Boolean openTripStand;

    /**
     * Loaded lazily by getBillSettingRuleInfo; subclasses may also read the field directly, in
     * which case it can still be null.
     */
    protected BillSettingRuleInfo ruleInfo = null;

    /**
     * Marks that the rule lookup has run, so a lookup that returned null is not repeated on every
     * call.
     */
    private boolean hasInit = false;

    /**
     * Queries the rule info from the current model once; if that query returns null, hasInit still
     * keeps it from running again until setOpenTripStandNull resets both fields.
     */
    protected BillSettingRuleInfo getBillSettingRuleInfo() {
        if (ruleInfo == null && !hasInit) {
            ruleInfo = BillSettingRuleUtil.getBillSettingRuleInfo(getModel());
            hasInit = true;
        }
        return this.ruleInfo;
    }

    protected void commonAfterCreateNewData() {
        // Takes the business item number from the form's custom parameter "bizitem" and falls back
        // to "DomesticTravel" when the form was opened without one.
        String bizitemNum = (String) getView().getFormShowParameter().getCustomParam("bizitem");
        bizitemNum = bizitemNum == null ? "DomesticTravel" : bizitemNum;
        getModel().setValue("bizitem", FeeStandardHelper.queryBizItem(bizitemNum));
    }


    /**
     * 功能描述：获取是否开启了标准的设置和控制，根据申请人所属公司
     */
    protected boolean getOpenTripStand() {
        // The system parameter is queried only when a company is set and nothing is cached yet. A
        // missing company stores false, and that cached false is then kept even after a company is
        // chosen, until setOpenTripStandNull clears it.
        Object company = getModel().getValue("company");
        if (company != null) {
            if (this.openTripStand == null)
                this.openTripStand = SystemParamterUtil.isEnableTripStandard(ErCommonUtils.getPk(company));
        } else {
            this.openTripStand = Boolean.valueOf(false);
        }
        return this.openTripStand;
    }

    protected void commonAfterBindData() {
        // Saves the dirty flag so the values written during binding do not make an unedited bill
        // look changed; it is restored on the last line.
        boolean dataChange = getModel().getDataChanged();
        setStdControlSystemParam(getModel());
        getModel().setValue("isopentripstd", Boolean.valueOf(getOpenTripStand()));
        // 下推生成的单据，执行一次标准刷新动作
        if (getOpenTripStand() && getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            new RefreshTripStandFormPluginContext(getView()).headerFieldChange();
        }
        getModel().setDataChanged(dataChange);
    }

    protected void commonClientCallBack(ClientCallBackEvent e) {
        // Callback names look like the prefix followed by JSON with "d" (detail row) and "t" (trip
        // row), for example Re:{"d":-1,"t":3}.
        final String REFRESHTRIPSTAND = "Re:";

        if (e.getName().startsWith(REFRESHTRIPSTAND)) {
            int detailEntryIndex = -1, tripEntryIndex = -1;
            String rowIndexStr = e.getName().replace(REFRESHTRIPSTAND, "");

            try {
                JSONObject jsonObject = JSON.parseObject(rowIndexStr);
                // "d" is read first. If it is missing, the exception leaves both indexes at -1; if
                // only "t" is missing, d keeps its value and t stays -1.
                detailEntryIndex = jsonObject.getInteger("d").intValue();
                tripEntryIndex = jsonObject.getInteger("t").intValue();
            } catch (Exception ex) {
                logger.error("rowIndexStr parseJson error" + rowIndexStr, ex);
            }

            RefreshTripStandFormPluginContext refreshTripStandFormPluginContext =
                    new RefreshTripStandFormPluginContext(getView());
            // Both -1 refreshes the whole bill, trip only refreshes one trip row, and any other
            // pair refreshes one detail row. For example {"d":-1,"t":3} calls
            // tripEntryFieldChange(3), while {"t":3} fails on "d" and falls back to a header
            // refresh.
            if (detailEntryIndex == -1 && tripEntryIndex == -1) {
                refreshTripStandFormPluginContext.headerFieldChange();
            } else if (detailEntryIndex == -1 && tripEntryIndex != -1) {
                refreshTripStandFormPluginContext.tripEntryFieldChange(tripEntryIndex);
            } else {
                refreshTripStandFormPluginContext.detailEntryFieldChange(detailEntryIndex, tripEntryIndex);
            }
        }
    }

    protected boolean dimensionsChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is used for the row position, even if several
        // rows changed.
        int rowIndex = (e.getChangeSet())[0].getRowIndex();
        int parentRowIndex = (e.getChangeSet())[0].getParentRowIndex();

        // Beyond the fixed list of fields that affect standards, any field named as a dimension of
        // the current business item also counts.
        if (!"expenseitem".equals(propName) && !"entrycurrency".equals(propName) && !"tripentryarea".equals(propName) && !"stdentrycurrency".equals(propName) && !"startdate".equals(propName) && !"bizitem".equals(propName) && !"trip2travelers".equals(propName) && !matchDimensions(propName, rowIndex, parentRowIndex))
            return false;
        FireRefreshTripStandFormPluginContext fireRefreshTripStandContext = new FireRefreshTripStandFormPluginContext(getView());

        // The detail-entry check runs before the trip-entry and header checks, so each field is
        // routed to exactly one level. It returns true even when none of the three checks matches.
        if (detailEntryProp(getModel(), propName)) {
            fireRefreshTripStandContext.detailEntryFieldChange(rowIndex, parentRowIndex);
        } else if (tripProp(getModel(), propName)) {
            fireRefreshTripStandContext.tripEntryFieldChange(rowIndex);
        } else if (FeeStandardHelper.headProp(getModel(), propName)) {
            fireRefreshTripStandContext.headerFieldChange();
        }

        return true;
    }

    /**
     * True only when the property sits in an embedded sub-entry named entryentity, that is, a
     * detail row under a trip row.
     */
    protected static boolean detailEntryProp(IDataModel model, String propName) {
        IDataEntityProperty property = model.getProperty(propName);
        if (property != null && property.getParent() != null && property.getParent() instanceof EmbedSubEntryType)
            return "entryentity".equals(((EmbedSubEntryType) property.getParent()).getName());
        return false;
    }

    /**
     * True only when the property's parent entry is named tripentry.
     */
    protected static boolean tripProp(IDataModel model, String propName) {
        IDataEntityProperty property = model.getProperty(propName);
        if (property != null && property.getParent() != null && property.getParent() instanceof EntryType)
            return "tripentry".equals(((EntryType) property.getParent()).getName());
        return false;
    }

    /**
     * The row arguments are not used. The answer depends only on the dimension field names that
     * TripStandControlUtils collects from the business item on the header.
     */
    protected boolean matchDimensions(String propName, int rowIndex, int parentRowIndex) {
        DynamicObject bizitem = (DynamicObject) getModel().getValue("bizitem");
        Set<String> dimensions = TripStandControlUtils.collectDimension(bizitem, null);
        return dimensions.contains(propName);
    }

    protected boolean formulaFieldsChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        int rowIndex = (e.getChangeSet())[0].getRowIndex();
        int parentRowIndex = (e.getChangeSet())[0].getParentRowIndex();

        // Changes to the accumulated standard JSON or to any field used in the control-amount
        // formula recompute the control amount at the matching level.
        if ("accstandjson".equals(propName) || TripControlAmtFormula.getCalcExprField().contains(propName)) {
            CalcControlAmountFormPluginContext calcControlAmountFormPluginContext =
                    new CalcControlAmountFormPluginContext(getView());

            if (detailEntryProp(getModel(), propName)) {
                calcControlAmountFormPluginContext.detailEntryFieldChange(rowIndex, parentRowIndex);
            } else if (tripProp(getModel(), propName)) {
                calcControlAmountFormPluginContext.tripEntryFieldChange(rowIndex);
            } else if (FeeStandardHelper.headProp(getModel(), propName)) {
                calcControlAmountFormPluginContext.headerFieldChange();
            }

            return true;
        } else if ("vehstands".equals(propName)) {
            Object newValue = (e.getChangeSet())[0].getNewValue();
            if (newValue instanceof DynamicObjectCollection) {
                calcStdSeatGrade((DynamicObjectCollection) newValue, rowIndex, parentRowIndex);
            }
        }

        return false;
    }

    // 计算标准的坐席等级
    protected void calcStdSeatGrade(DynamicObjectCollection vehicleStands, int rowIndex, int parentRowIndex) {
        // The set removes duplicates across all vehicle standards. For example, standards allowing
        // seats {A,B} and {B,C} give {A,B,C}. A null or empty collection writes an empty array,
        // which clears the field.
        Set<Object> seatGradePks = Sets.newHashSetWithExpectedSize(8);
        if (vehicleStands != null && vehicleStands.size() > 0) {
            for (DynamicObject vehicleStandInfo : vehicleStands) {
                // Each entry holds its vehicle standard in fbasedataid, and that standard's seats
                // collection holds the seat grades in the same way.
                DynamicObjectCollection multiBaseDataCollection =
                        vehicleStandInfo.getDynamicObject("fbasedataid").getDynamicObjectCollection("seats");
                multiBaseDataCollection.stream().forEach(v -> {
                    seatGradePks.add(v.getDynamicObject("fbasedataid").getPkValue());
                });
            }
        }
        getModel().setValue("stdseatgrade", seatGradePks.toArray(), rowIndex, parentRowIndex);
    }

    protected boolean controlAmtChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        int rowIndex = (e.getChangeSet())[0].getRowIndex();
        int parentRowIndex = (e.getChangeSet())[0].getParentRowIndex();

        // Reacts to fields of the over-standard formula and to both seat-grade fields, so seat
        // changes re-evaluate whether the trip exceeds its standard.
        if (!TripOverStdFormula.getCalcExprField().contains(propName) && !"stdseatgrade".equals(propName) && !"mulseatgrade".equals(propName)) {
            return false;
        }
        CalcTripOverStdFormPluginContext calcControlAmountFormPluginContext =
                new CalcTripOverStdFormPluginContext(getView());

        if (detailEntryProp(getModel(), propName)) {
            calcControlAmountFormPluginContext.detailEntryFieldChange(rowIndex, parentRowIndex);
        } else if (tripProp(getModel(), propName)) {
            calcControlAmountFormPluginContext.tripEntryFieldChange(rowIndex);
        } else if (FeeStandardHelper.headProp(getModel(), propName)) {
            calcControlAmountFormPluginContext.headerFieldChange();
        }

        return true;
    }

    /**
     * Same as calStdDayAndHighDay. A rowIndex of -1 means every detail row of the trip.
     */
    protected void calStdDayHighDay(int rowIndex, int tripIndex) {
        //设置标准天数
        calStdDayAndHighDay(rowIndex, tripIndex);
    }

    protected void calStdDayAndHighDayByTrip(int tripIndex) {
        // Recomputes every detail row of the given trip.
        calStdDayAndHighDay(-1, tripIndex);
    }

    /**
     * Clears all three cached values, so the next calls query the company parameter and the bill
     * rules again.
     */
    protected void setOpenTripStandNull() {
        this.openTripStand = null;
        this.ruleInfo = null;
        this.hasInit = false;
    }

    /***
     * 清空行程标准内容
     */
    protected void clearTripStand() {
        RefreshTripStandFormPluginContext refreshTripStandFormPluginContext =
                new RefreshTripStandFormPluginContext(getView());

        // An anonymous template context whose only step is clearing, so the template decides which
        // rows doExecute visits.
        AbstractTripBillStructTemplateContext clearTemplateContext = new AbstractTripBillStructTemplateContext(getView()) {
            @Override
            protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
                refreshTripStandFormPluginContext.clearTripStandInfo(detailEntryIndex, tripEntryIndex);
            }
        };
        // Started as a header-level change so that clearing covers the bill rather than a single
        // row.
        clearTemplateContext.headerFieldChange();
    }


    /**
     * Writes caldaycount and, for accommodation-type items, highseasondaycount. It does nothing
     * when the trip has no start or end date or the trip index is past the last trip.
     */
    private void calStdDayAndHighDay(int rowIndex, int tripIndex) {

        Date startDate = (Date) this.getModel().getValue("startdate", tripIndex);
        Date endDate = (Date) this.getModel().getValue("enddate", tripIndex);

        if (startDate == null || endDate == null) {
            return;
        }

        DynamicObjectCollection tripentrys = this.getModel().getEntryEntity("tripentry");
        if (tripIndex >= tripentrys.size()) {
            return;
        }

        int entryRowCount = tripentrys.get(tripIndex).getDynamicObjectCollection("entryentity").size();
        Object stdDayCount = getModel().getValue("tripday", tripIndex);
        // The bound check in the condition always holds inside the loop, so the real test is: all
        // rows when rowIndex is -1, otherwise only the matching row.
        for (int detailEntryIndex = 0; detailEntryIndex < entryRowCount; detailEntryIndex++) {

            // Starts from the trip's day count. Subsidy-type items on a trip that does not
            // continue the previous one replace it with the company's subsidy-day calculation.
            Object entryStdDay = stdDayCount;// 行程天数
            if (((detailEntryIndex < entryRowCount) && (rowIndex == -1)) || (
                    (rowIndex != -1) && rowIndex == detailEntryIndex)) {
                final DynamicObject tripExpenseitem = (DynamicObject) this.getModel().getValue("expenseitem", detailEntryIndex, tripIndex);
                if (tripExpenseitem == null) {
                    continue;
                }
                // A continuous trip keeps the plain trip day count, so the shared day with the
                // previous trip is not given a second full subsidy.
                if (TripStandControlServiceFactory.subsidyAttibute.contains(tripExpenseitem.getString("attribute")) && !continuousTrip(tripIndex)) {
                    double stdDay = TripStandControlUtils.calculateSubsidyDays(startDate, endDate, ErCommonUtils.getPk(this.getModel().getValue("company")));
                    entryStdDay = stdDay;
                }
                // caldaycount must be set before calHighDay runs, because getCalHighDay reads it
                // as the upper limit for high-season days.
                getModel().setValue("caldaycount", entryStdDay, detailEntryIndex, tripIndex);
                if (TripStandControlServiceFactory.accModitionAttibute.contains(tripExpenseitem.getString("attribute"))) {
                    calHighDay(detailEntryIndex, tripIndex);
                }
            }
        }
    }

    /**
     * 连续出差补贴处理
     * 属于补贴类别，如果行程连续，前一段行程与当前行程结束跟开始日期一致则计算结算补贴不累计补贴，返回true
     */
    private boolean continuousTrip(int tripIndex) {
        // The first trip has no previous trip, so it is never continuous.
        if (tripIndex == 0) {
            return false;
        }
        boolean openTripDateControl = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(this.getModel().getValue("company")));
        if (openTripDateControl) {
            // Comparing yyyy-MM-dd strings ignores time of day, so an earlier trip ending in the
            // evening and the next one starting that same morning count as continuous. The check
            // only applies when the company's trip-date-control parameter is on.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date preTripEndDay = (Date) this.getModel().getValue("enddate", tripIndex - 1);
            Date curTripStartDay = (Date) this.getModel().getValue("startdate", tripIndex);
            if (preTripEndDay != null && curTripStartDay != null) {
                if (simpleDateFormat.format(preTripEndDay).equals(simpleDateFormat.format(curTripStartDay))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取标准天数，行程标准天数，公用方法
     * 补贴类费用项目按补贴天数计算
     */
    protected BigDecimal getStdDay(int rowIndex, int tripIndex) {

        // Returns zero when either date is missing or the trip index is out of range. Unlike
        // calStdDayAndHighDay, it does not check continuousTrip, so subsidy items always get the
        // subsidy-day calculation.
        Date startDate = (Date) this.getModel().getValue("startdate", tripIndex);
        Date endDate = (Date) this.getModel().getValue("enddate", tripIndex);

        if (startDate == null || endDate == null) {
            return BigDecimal.ZERO;
        }

        DynamicObjectCollection tripentrys = this.getModel().getEntryEntity("tripentry");
        if (tripIndex >= tripentrys.size()) {
            return BigDecimal.ZERO;
        }

        // A missing day count becomes zero, and a missing expense item returns the trip day count
        // unchanged.
        Integer stdDayCount = (Integer) getModel().getValue("tripday", tripIndex);
        BigDecimal stdDays = new BigDecimal(stdDayCount == null ? 0 : stdDayCount);

        final DynamicObject tripExpenseitem = (DynamicObject) this.getModel().getValue("expenseitem", rowIndex, tripIndex);
        if (tripExpenseitem == null) {
            return stdDays;
        }
        if (TripStandControlServiceFactory.subsidyAttibute.contains(tripExpenseitem.getString("attribute"))) {
            double stdDay = TripStandControlUtils.calculateSubsidyDays(startDate, endDate, ErCommonUtils.getPk(this.getModel().getValue("company")));
            stdDays = BigDecimal.valueOf(stdDay);
        }
        return stdDays;
    }

    protected void calHighDay(int rowIndex, int tripIndex) {
        // Uses the same row selection as calStdDayAndHighDay. Rows whose item is not
        // accommodation-type, or whose result is null, keep their current high-season value.
        DynamicObjectCollection tripentrys = this.getModel().getEntryEntity("tripentry");
        if (tripIndex >= tripentrys.size()) {
            return;
        }

        int entryRowCount = tripentrys.get(tripIndex).getDynamicObjectCollection("entryentity").size();

        for (int detailEntryIndex = 0; detailEntryIndex < entryRowCount; detailEntryIndex++) {
            if ((detailEntryIndex < entryRowCount && rowIndex == -1) || (rowIndex != -1 && rowIndex == detailEntryIndex)) {
                DynamicObject tripExpenseitem = (DynamicObject) this.getModel().getValue("expenseitem", detailEntryIndex, tripIndex);
                if (tripExpenseitem == null) {
                    continue;
                }
                if (TripStandControlServiceFactory.accModitionAttibute.contains(tripExpenseitem.getString("attribute"))) {
                    BigDecimal highDay = getCalHighDay(detailEntryIndex, tripIndex);
                    if (highDay != null) {
                        getModel().setValue("highseasondaycount", highDay, detailEntryIndex, tripIndex);
                    }
                }
            }
        }

    }

    /**
     * 获得旺季天数
     */
    protected BigDecimal getCalHighDay(int rowIndex, int tripIndex) {
        // Null is returned in every case where no value applies: index out of range, missing dates
        // or item, a non-accommodation item, the high-season parameter turned off, or no trip
        // area.
        BigDecimal cal = null;
        Date startDate = (Date) this.getModel().getValue("startdate", tripIndex);
        Date endDate = (Date) this.getModel().getValue("enddate", tripIndex);
        DynamicObjectCollection tripentrys = this.getModel().getEntryEntity("tripentry");
        if (tripIndex >= tripentrys.size() || startDate == null || endDate == null) {
            return cal;
        }
        int entryRowCount = tripentrys.get(tripIndex).getDynamicObjectCollection("entryentity").size();
        if (rowIndex >= entryRowCount) {
            return cal;
        }
        final DynamicObject tripExpenseitem = (DynamicObject) this.getModel().getValue("expenseitem", rowIndex, tripIndex);

        if (tripExpenseitem == null) {
            return cal;
        }
        if (TripStandControlServiceFactory.accModitionAttibute.contains(tripExpenseitem.getString("attribute"))) {
            boolean enableHighSeasonTripStandard = SystemParamterUtil.isEnableHighSeasonTripStandard(ErCommonUtils.getPk(this.getModel().getValue("company")));
            if (enableHighSeasonTripStandard) {
                Object tripentryarea = this.getModel().getValue("tripentryarea", tripIndex);
                if (tripentryarea == null) {
                    return cal;
                }
                //行程城市旺季策略，累计各旺季区间天数
                DynamicObject tripAreaDy = BusinessDataServiceHelper.loadSingleFromCache("er_triparea", "dateentry.startmonth,dateentry.startday,dateentry.endmonth,dateentry.endday,", new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(tripentryarea))});
                DynamicObjectCollection dateEntry = tripAreaDy.getDynamicObjectCollection("dateentry");
                int totalPeakseasonDays = 0;
                // Adds up the days of the trip that fall inside each high-season range of the
                // area.
                for (int i = 0; i < dateEntry.size(); i++) {
                    DynamicObject record = dateEntry.get(i);
                    String startMonth = record.getString("startmonth");
                    String startDay = record.getString("startday");
                    String endMonth = record.getString("endmonth");
                    String endDay = record.getString("endday");
                    totalPeakseasonDays += TripStandControlUtils.calculatePeakSeasonDays(startDate, endDate, startMonth, startDay, endMonth, endDay);
                }
                // The result is the smaller of caldaycount and the high-season total. For example,
                // 3 standard days and 5 high-season days give 3. A null caldaycount gives 5.
                BigDecimal stdDayCount = (BigDecimal) this.getModel().getValue("caldaycount", rowIndex, tripIndex);
                if (stdDayCount != null && stdDayCount.compareTo(new BigDecimal(totalPeakseasonDays)) < 0) {
                    return stdDayCount;
                } else {
                    return new BigDecimal(totalPeakseasonDays);
                }
            }
        }
        return cal;
    }

}
