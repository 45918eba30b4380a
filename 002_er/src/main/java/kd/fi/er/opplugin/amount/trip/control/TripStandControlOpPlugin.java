/*
 * Validates expense bills against travel standards during an operation and flags bills whose trip
 * details exceed them. The validator first recalculates each trip detail's over-standard mark. It
 * may then check standard days per traveller and clear marks where a group of details stays within
 * the standard in total. Finally it reports each detail still over standard as an error, a warning
 * or a log line, depending on the company's control level. The validator passes its result to the
 * transaction step through overStd_head, so it must run before beginOperationTransaction reads
 * that map to set the bill's stdover field.
 */
package kd.fi.er.opplugin.amount.trip.control;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.tripstd.v2.ITripOverStdFormula;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.imp.AmountModeControlServiceImp;
import kd.fi.er.business.tripstd.v2.imp.VehicleControlServiceImp;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅标准控制校验
 */
public class TripStandControlOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(TripStandControlOpPlugin.class);

    /**
     * Bill pk to over-standard flag. An entry is set to TRUE for an over-standard detail and back
     * to FALSE when the summary check resets every over-standard detail of the bill.
     */
    private Map<Long, Boolean> overStd_head = Maps.newHashMapWithExpectedSize(4);
    
    /**
     * Pks of expense items that had an over-standard detail in any bill this instance has
     * validated. entryCalcOverStd adds to it and sumCheckOverStd uses it to choose which details
     * to group, so a detail is grouped whenever its item was over standard somewhere.
     */
    private final Set<Object> overStdTripExpenseItemPks = Sets.newHashSetWithExpectedSize(2);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
        // The trip entry's seq key is requested explicitly, on top of the fields added just
        // before.
        e.getFieldKeys().add("tripentry.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This validator is where overStd_head gets filled before beginOperationTransaction reads
        // it.
        e.addValidator(new TripStandControlValidate());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            // Runs after validation, so it sees the flags the validator left. A pk missing from
            // the map counts as not over, and stdover is only ever set to true here, never
            // cleared.
            if (overStd_head.getOrDefault(bill.getPkValue(), Boolean.FALSE)) {
                bill.set("stdover", Boolean.TRUE);
            }
        }
    }

    /**
     * Runs the over-standard checks for each bill in the operation and records the bill-level
     * result in the outer plugin's shared state.
     */
    class TripStandControlValidate extends AbstractValidator {

        @Override
        public void validate() {
            boolean enableTripStandard;
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject bill = extendedDataEntity.getDataEntity();
                // A bill without a company gets an error and is skipped entirely, so it is never
                // flagged as over standard.
                if (bill.getDynamicObject("company") == null) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
                    continue;
                }
                // Standards are checked only for companies where they are enabled; bills of other
                // companies are not recalculated at all.
                enableTripStandard = ErCommonUtils.getEnableTripStandard(ErCommonUtils.getPk(bill.getDynamicObject("company")));
                if (enableTripStandard) {
                    // The first pass only recalculates marks and fills overStd_head and the item
                    // pk set, so the day and summary checks below see every over-standard detail.
                    entryCalcOverStd(extendedDataEntity, true);
                    boolean hasErrorMsg = false;
                    if (ErStdConfig.getBoolean("tripstandcontrol.checkDup")) {
                        // The day and summary checks run only when the config switch is on and the
                        // company's day-count-change parameter is off.
                        if (!SystemParamterUtil.isCalDayCountChange(ErCommonUtils.getPk(bill.get("company")))) {
                            hasErrorMsg = checkSumStdDays(extendedDataEntity);
                            // The summary check is skipped when the days check reported an error
                            // or when no detail of this bill is over standard.
                            if (!hasErrorMsg && overStd_head.getOrDefault(bill.getPkValue(), Boolean.FALSE)) {
                                sumCheckOverStd(bill);
                            }
                        }
                    }
                    // The second pass raises tips only for details still marked 1, so details
                    // cleared by the summary check produce no message.
                    entryCalcOverStd(extendedDataEntity, false);
                }
            }
        }

        /**
         * 合计累加超标校验
         * @param bill
         */
        private void sumCheckOverStd(DynamicObject bill) {
            // Company parameter that decides whether over-standard details are summed; any value
            // other than yes or onlytrip leaves every mark unchanged.
            Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(bill.getDynamicObject("company")), "tripstdsummarycheck");
            // 超标累加校验
            if ("yes".equals(value)
                    || "onlytrip".equals(value)) {
                DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
                // Groups details by the dimension key. The multimap is cleared after each trip, so
                // details of different trips are never summed together.
                ArrayListMultimap<String, DynamicObject> arrayListMultimap = ArrayListMultimap.create();
                boolean billStillOver = false;
                for (int tripIndex = 0; tripIndex < tripEntry.size(); tripIndex++) {
                    DynamicObjectCollection detailEntries = tripEntry.get(tripIndex).getDynamicObjectCollection("entryentity");
                    for (int detailIndex = 0; detailIndex < detailEntries.size(); detailIndex++) {
                        DynamicObject detailEntry = detailEntries.get(detailIndex);
                        DynamicObject tripExpenseItem = detailEntry.getDynamicObject("expenseitem");
                        if (tripExpenseItem != null &&
                                overStdTripExpenseItemPks.contains(tripExpenseItem.getPkValue())) {
                            DimensionMonster dimensionMonster = new DimensionMonster(detailEntry);
                            arrayListMultimap.put(dimensionMonster.getKey(), detailEntry);
                        }
                    }
                    // Records whether the trip had an over detail before grouping, so the trip's
                    // isoverstd is reset to 0 only when this check cleared its last over detail.
                    boolean tripOverBefore = hasOverDetail(detailEntries);
                    check(arrayListMultimap);
                    arrayListMultimap.clear();
                    if (hasOverDetail(detailEntries)) {
                        billStillOver = true;
                    } else if (tripOverBefore) {
                        tripEntry.get(tripIndex).set("isoverstd", "0");
                    }
                }
                // The bill flag returns to false only when no trip keeps an over-standard detail.
                if (!billStillOver) {
                    overStd_head.put((Long) bill.getPkValue(), Boolean.FALSE);
                }
            }
        }

        /**
         * Returns true at the first detail marked 1; an empty collection gives false.
         */
        private boolean hasOverDetail(DynamicObjectCollection detailEntries) {
            for (DynamicObject detailEntry : detailEntries) {
                if ("1".equals(detailEntry.getString("isover"))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * For each dimension group, sums the amount and control amount fields named by
         * TripOverStdFormula and clears the group's isover marks when the totals are not over. For
         * example, details of 300 and 200 against limits of 250 and 300 total 500 against 550;
         * when overFeeAmount reports these as not over, both marks go back to 0, even though the
         * first detail alone exceeded its limit.
         */
        private void check(ArrayListMultimap<String, DynamicObject> entryCollect) {
            if (!entryCollect.isEmpty()) {
                Set<String> attibutes = entryCollect.keySet();
                for (String dimensionKey : attibutes) {
                    BigDecimal totalAppAmount = BigDecimal.ZERO;
                    BigDecimal totalCurControlAmt = BigDecimal.ZERO;
                    List<DynamicObject> entries = entryCollect.get(dimensionKey);
                    // A group with a single detail is left alone, because its mark already
                    // reflects its own amount against its own limit.
                    if (entries != null && entries.size() > 1) {// 超标至少两笔
                        ITripOverStdFormula instance = TripOverStdFormula.getInstance();
                        for (DynamicObject detailEntry : entries) {
                            BigDecimal appAmount = detailEntry.getBigDecimal(instance.amountKey());
                            BigDecimal curControlAmt = detailEntry.getBigDecimal(instance.controlAmtKey());
                            totalAppAmount = totalAppAmount.add(appAmount);
                            totalCurControlAmt = totalCurControlAmt.add(curControlAmt);
                        }
                        if (!FeeStandardHelper.overFeeAmount(totalAppAmount, totalCurControlAmt)) {// 合计没超标
                            for (DynamicObject detailEntry : entries) {
                                // 合计未超标，重置明细超标标记
                                detailEntry.set("isover", "0");
                            }
                            logger.info("dimensionKey{} not overstd,reset detail_isover,appamt:{},controlamt:{}", dimensionKey, totalAppAmount, totalCurControlAmt);
                        }
                    }
                }
            }
        }

        /**
         * 差旅标准超标计算规则
         *
         * @param extendedDataEntity
         * @param justReCalc 为true时只重新计算超标，为false时添加超标提示
         */
        private void entryCalcOverStd(ExtendedDataEntity extendedDataEntity, boolean justReCalc) {
            // With justReCalc true, it recalculates marks for unmarked details. With false, it
            // only raises tips for marked details. In both modes every marked detail sets the bill
            // flag and records its item pk. Bill pks are cast to Long, so the bill pk must be a
            // Long.
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
            for (int tripIndex = 0; tripIndex < tripEntries.size(); tripIndex++) {
                DynamicObjectCollection detailEntries = tripEntries.get(tripIndex).getDynamicObjectCollection("entryentity");
                for (int detailIndex = 0; detailIndex < detailEntries.size(); detailIndex++) {
                    DynamicObject detailEntry = detailEntries.get(detailIndex);
                    DynamicObject tripExpenseItem = detailEntry.getDynamicObject("expenseitem");
                    if (tripExpenseItem != null) {
                        String attribute = tripExpenseItem.getString("attribute");
                        String overStd = detailEntry.getString("isover");
                        // A detail already marked 1, whether from the form or from the first pass,
                        // stays over; this method never recalculates it or clears it.
                        if ("1".equals(overStd)) {
                            overStd_head.put((Long) bill.getPkValue(), Boolean.TRUE);
                            overStdTripExpenseItemPks.add(tripExpenseItem.getPkValue());
                            if (!justReCalc) {
                                // 按管控等级添加超标提示
                                addOverStdTips(extendedDataEntity, tripExpenseItem, detailIndex, tripIndex, detailEntry.getString("overdesc"));
                            }
                        } else if (justReCalc) {
                            // Only in the first pass is an unmarked detail recalculated. It stays
                            // unmarked if no service exists for the item attribute, or if the
                            // service puts the detail outside standard control.
                            ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(attribute);
                            if (tripStandControlService != null
                                    && !tripStandControlService.calcOutStdCtrl(new DetailEntryDynamicObjectWrapper(detailEntry))
                                    && tripStandControlService.calcOverStd(new DetailEntryDynamicObjectWrapper(detailEntry))) {
                                overStd_head.put((Long) bill.getPkValue(), Boolean.TRUE);
                                overStdTripExpenseItemPks.add(tripExpenseItem.getPkValue());
                                detailEntry.set("isover", "1");
                                // Marks the trip row as well; sumCheckOverStd may later reset it
                                // to 0.
                                tripEntries.get(tripIndex).set("isoverstd", "1");
                            }
                        }
                    }
                }
            }
        }

        private void addOverStdTips(ExtendedDataEntity extendedDataEntity, DynamicObject tripExpenseItem, int detailIndex, int tripIndex, String overDesc) {
            ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(tripExpenseItem.getString("attribute"));
            // Only the amount-mode and vehicle services have a control level. For any other
            // service controlMethod stays null, and the detail is only logged.
            ControlMethodEnum controlMethod = null;
            String detailName = null;
            //管控等级
            if (tripStandControlService instanceof AmountModeControlServiceImp) {
                controlMethod = SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(extendedDataEntity.getDataEntity().getDynamicObject("company")));
                detailName = ResManager.loadKDString("报销金额", "AbstractTripStdCtrlForGridStylePlugin_1", "fi-er-formplugin");
            } else if (tripStandControlService instanceof VehicleControlServiceImp) {
                controlMethod = SystemParamterUtil.getVehicleStdControlLevel(ErCommonUtils.getPk(extendedDataEntity.getDataEntity().getDynamicObject("company")));
                detailName = ResManager.loadKDString("座位等级", "AbstractTripStdCtrlForGridStylePlugin_2", "fi-er-formplugin");
            }
            if (controlMethod == ControlMethodEnum.STRICT_CONTROL) {// 错误管控
                // Row numbers in messages are one-based: tripIndex 0 and detailIndex 2 read as
                // trip 1, detail row 3.
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("行程%1$s：第%2$s行明细，%3$s已超标，不允许提交。",
                        "TripStandardValidator_22", "fi-er-opplugin"), tripIndex + 1, detailIndex + 1, detailName));
            } else if (controlMethod == ControlMethodEnum.DESC_CONTROL) {// 说明管控
                // Under description control the detail passes once an over-standard description is
                // filled in; a blank or whitespace-only description is an error.
                if (StringUtils.isBlank(overDesc)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("行程%1$s：第%2$s行明细，%3$s已超标，请填写超标说明。",
                            "TripStandardValidator_23", "fi-er-opplugin"), tripIndex + 1, detailIndex + 1, detailName));
                }
            } else if (controlMethod == ControlMethodEnum.TIP_CONTROL) {//提示管控
                // Tip control adds a warning, which does not count as an error.
                addWarningMessage(extendedDataEntity, String.format(ResManager.loadKDString("行程%1$s：第%2$s行明细，%3$s已超标。",
                        "TripStandardValidator_24", "fi-er-opplugin"), tripIndex + 1, detailIndex + 1, detailName));
            } else {
                // Reached when the company's level matches none of the three handled controls, or
                // when the service type has no level at all.
                logger.info("detailIndex:{},tripIndex:{} overstd", detailIndex, tripIndex);
            }
        }

        /**
         * 按出行人校验标准天数
         *
         * @param extendedDataEntity
         * @return hasErrorMsg
         */
        private boolean checkSumStdDays(ExtendedDataEntity extendedDataEntity) {
            // Checks standard days trip by trip and adds every message the check produces as an
            // error. It returns true if any trip produced a message, which stops the summary
            // check.
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
            boolean hasErrorMsg = false;
            for (int tripIndex = 0; tripIndex < tripEntries.size(); tripIndex++) {
                // A new collector is built for each trip, so day totals never carry over from one
                // trip to the next.
                StdDaysMonster stdDaysMonster = new StdDaysMonster(tripEntries.get(tripIndex));
                DynamicObjectCollection detailEntries = tripEntries.get(tripIndex).getDynamicObjectCollection("entryentity");
                for (int detailIndex = 0; detailIndex < detailEntries.size(); detailIndex++) {
                    DynamicObject detailEntry = detailEntries.get(detailIndex);
                    DynamicObject tripExpenseItem = detailEntry.getDynamicObject("expenseitem");
                    if (tripExpenseItem != null) {
                        List<String> travels = getTravels(new DetailEntryDynamicObjectWrapper(detailEntry));
                        // A detail with several travellers is appended once per traveller, each
                        // time with the same dimension key and row index.
                        for (String username : travels) {
                            DimensionMonster dimensionMonster = new DimensionMonster(detailEntry);
                            stdDaysMonster.append(username, dimensionMonster.getKey(), detailIndex);
                        }
                    }
                }
                stdDaysMonster.checkStdDays();
                if (stdDaysMonster.getErrorMsg() != null && stdDaysMonster.getErrorMsg().size() > 0) {
                    hasErrorMsg = true;
                    stdDaysMonster.getErrorMsg().forEach(errorMsg -> addErrorMessage(extendedDataEntity, errorMsg));
                }
            }
            return hasErrorMsg;
        }

        private List<String> getTravels(DetailEntryDynamicObjectWrapper entry) {
            // Casts the detail's traveller field to a collection. Travellers whose base data is
            // null are skipped, and duplicate names are kept.
            DynamicObjectCollection trip2travelers = (DynamicObjectCollection) entry.getValueSafe("trip2travelers");
            List<String> travles = Lists.newArrayListWithExpectedSize(trip2travelers.size());
            for (DynamicObject travel : trip2travelers) {
                DynamicObject fbasedataid = travel.getDynamicObject("fbasedataid");
                if (fbasedataid != null)
                    travles.add(fbasedataid.getString("name"));
            }
            return travles;
        }

    }


}
