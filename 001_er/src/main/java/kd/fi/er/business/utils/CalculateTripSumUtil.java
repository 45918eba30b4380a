/*
 * Sums each trip's expense detail rows of a travel bill into vehicle, accommodation, allowance and
 * other totals, and works out how far accommodation and allowance rows exceed the travel standard.
 * calculate walks every trip entry, and setTripOver repeats the accommodation and allowance part
 * for one trip. Per-row excess comes from checkAccdAllowanceEntryStdIsOver, and group excess comes
 * from checkSumGroupStdIsOver, which looks up the standard through getSumGroupStd and adds delay
 * days and high-season days; both convert the standard with getCurrencyAmount. Results go onto the
 * trip entry, and also onto the view model when a non-mobile view is passed. The label methods
 * then format those trip values for display.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state of its own beyond the fixed attribute sets and the logger, so every method works
 * only on the bill, view and company parameters passed in.
 */
public class CalculateTripSumUtil {

    /**
     * Expense-item attribute codes whose detail rows are added to the trip's vehicle amount rather
     * than going through the standard checks.
     */
    private static HashSet<String> vehicleAttributes = Sets.newHashSet("2", "4", "7", "3");// 交通类费用属性
    private static HashSet<String> accommodationAttributes = Sets.newHashSet("5");// 住宿
    private static HashSet<String> allowanceAttributes = Sets.newHashSet("1");// 补贴
    /**
     * Union of the vehicle, accommodation and allowance sets; any attribute outside it, including
     * the empty string used for rows without an expense item, is counted as an other expense.
     */
    private static HashSet<String> notOthers = Sets.newHashSet("2","4","7","5","1","3");// 非其他费用的属性
    /**
     * Written to only by getSumGroupStd, which logs the standard lookup inputs and result.
     */
    private static Log logger = LogFactory.getLog(CalculateTripSumUtil.class);
    /**
     * 计算行程总金额额与行程明细分录
     *
     * @param bill 业务单据数据包
     */
    @SdkDeprecated
    public static DynamicObject calculate(DynamicObject bill, IFormView view) {
        // A bill without a company is treated as company 0 so the parameter lookups below still
        // get an id, whereas setTripOver returns early in that case.
        Long companyId = ErCommonUtils.getPk(bill.get("company"));
        companyId = companyId == null ? Long.valueOf("0") : companyId;
        // sumcheck enables the per-group check, and tripStdNeedOnlySumCheck suppresses the per-row
        // check so that only the group check can set an excess.
        boolean sumcheck = SystemParamterUtil.getTripStdNeedSumCheck(companyId);
        boolean tripStdNeedOnlySumCheck = SystemParamterUtil.getTripStdNeedOnlySumCheck(companyId);
        boolean isEnableStandard = isEnableStandard(companyId);
        boolean isEnableAccdAllowance = isEnableAccdAllowance(companyId);
        boolean enableAccdAllowanceStd = isEnableStandard && isEnableAccdAllowance;
        // High-season standards are applied only when the trip standard and the
        // accommodation/allowance control are both enabled as well.
        boolean highSeason = isEnableStandard && isEnableAccdAllowance && isOpenHighSeasonStd(companyId);
        // The vehicle over flag is raised only when the trip standard is on and vehicle control is
        // not NO_CONTROL.
        boolean enableVehicleStd = isEnableStandard(companyId) && isEnableVehicle(companyId);
        // The bill currency supplies the precision used when converting standard amounts in the
        // checks below.
        CurrencyBO currencyBO = new CurrencyBO(ErCommonUtils.getPk(bill.get("currency")));
        String billKind = bill.getString("billkind");

        DynamicObjectCollection tripEntryCollction = bill.getDynamicObjectCollection("tripentry");
        // Each trip entry gets fresh totals and a fresh groupby list, so excesses never carry over
        // from one trip to the next.
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
            DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
            // 交通金额
            BigDecimal tripvehicleamount = BigDecimal.ZERO;
            // 住宿费金额
            BigDecimal tripaccommodationamount = BigDecimal.ZERO;
            // 补贴金额
            BigDecimal tripallowanceamount = BigDecimal.ZERO;
            // 其他费用金额
            BigDecimal tripotheramount = BigDecimal.ZERO;
            // 住宿费、补贴超标金额
            BigDecimal tripaccommodationover = BigDecimal.ZERO;
            BigDecimal tripallowanceover = BigDecimal.ZERO;
            //总的交通超标标识
            String tripvehicleover = "0";
            // Keys of expense-item plus currency groups already charged in this trip, so a group's
            // total excess is added once and not once per row.
            List<String> groupby = new ArrayList<>(4);
            DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
            for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
                DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
                DynamicObject expenseItem = (DynamicObject) detailEntry.get("expenseitem");
                // A row without an expense item gets an empty attribute, which matches no set and
                // so ends up in the other amount.
                String attribute = expenseItem == null ? "" : expenseItem.getString("attribute");
                if (expenseItem != null && vehicleAttributes.contains(attribute)) {
                    // 交通行程
                    tripvehicleamount = tripvehicleamount.add(detailEntry.getBigDecimal("entryappamount"));
                    // The over flag is taken from the row's stored isover value and is not
                    // recomputed here; only attributes 2, 4 and 7 can raise it, so attribute 3
                    // adds to the amount but never flags it.
                    if (Arrays.asList("2", "4", "7").contains(attribute) && enableVehicleStd&&detailEntry.getBoolean("isover")){
                        tripvehicleover= "1";
                    }
                } else {
                    // Starts at zero for every row and stays zero unless a check below writes an
                    // excess, so rows that are not over add nothing to the over totals.
                    RefObject<BigDecimal> refObject=new RefObject<>(BigDecimal.ZERO);
                    boolean isover = detailEntry.getBoolean("isover");
                    boolean over = detailEntry.getBoolean("isover");
                    // Standard checks run only for accommodation and allowance rows, and only when
                    // both the standard and its control are enabled.
                    if (enableAccdAllowanceStd) {
                        if (accommodationAttributes.contains(attribute) || allowanceAttributes.contains(attribute)) {
                            // 住宿或补贴
                            if (!tripStdNeedOnlySumCheck) {
                                // 仅汇总校验时不做明细校验
                                checkAccdAllowanceEntryStdIsOver(companyId, detailEntry, tripEntryIndex, detailEntryIndex, currencyBO.getPrecision(),highSeason,refObject);
                            }
                            // The group check runs only when summary checking is on, the bill kind
                            // is not "1" and the row's isover flag is set.
                            if (sumcheck && !"1".equals(billKind) && over) {
                                // The first row of a group carries the whole group excess.
                                // Example: two accommodation rows with the same item and currency,
                                // of 300 and 200 against a group standard of 400, give 100 on the
                                // first row and 0 on the second, because the second lands in the
                                // else branch.
                                if (!groupby.contains(TripStandardUtils.fetchGroupKey(detailEntry, "expenseitem", "entrycurrency"))) {
                                    // A row with user out-of-standard control set neither runs the
                                    // group check nor records the key, so a later row of the same
                                    // group can still run it.
                                    if (!detailEntry.getBoolean("useroutstdctrl")) {
                                        // When the group is over, its excess replaces any per-row
                                        // value already in refObject; when it is not over,
                                        // refObject keeps the per-row excess.
                                        checkSumGroupStdIsOver(bill, detailEntry, detailEntryCollction, tripEntryIndex, detailEntryIndex, currencyBO.getPrecision(), refObject,"expenseitem", "entrycurrency");
                                        groupby.add(TripStandardUtils.fetchGroupKey(detailEntry, "expenseitem", "entrycurrency"));
                                    }
                                }else {
                                    // A group already charged earlier in this trip contributes
                                    // zero for this row, discarding any per-row excess computed
                                    // just above.
                                    refObject=new RefObject<>(BigDecimal.ZERO);
                                }
                            }
                        }
                    }
                    // 其他行程
                    if (expenseItem == null || !notOthers.contains(attribute)) {
                        tripotheramount = tripotheramount.add(detailEntry.getBigDecimal("entryappamount"));
                    } else {
                        if (accommodationAttributes.contains(attribute)) {
                            tripaccommodationamount = tripaccommodationamount.add(detailEntry.getBigDecimal("entryappamount"));
                            // In only-summary mode the per-row check did not run, so the value
                            // added here is the group excess or zero; in either branch the excess
                            // counts only for rows whose isover flag is set.
                            if (tripStdNeedOnlySumCheck && over) {
                                tripaccommodationover=tripaccommodationover.add(refObject.getValue());
                            } else if (isover || over) {
                                tripaccommodationover=tripaccommodationover.add(refObject.getValue());
                            }
                        } else if (allowanceAttributes.contains(attribute)) {
                            // Same accumulation as accommodation but into the allowance totals.
                            tripallowanceamount = tripallowanceamount.add(detailEntry.getBigDecimal("entryappamount"));
                            if (tripStdNeedOnlySumCheck && over) {
                                tripallowanceover=tripallowanceover.add(refObject.getValue());
                            } else if (isover || over) {
                                tripallowanceover=tripallowanceover.add(refObject.getValue());
                            }
                        }
                    }
                }
            }
            // The view model is updated only for non-mobile views, but the entry fields below are
            // always set, so callers still see the totals on the returned bill.
            if (view!=null && !(view instanceof IMobileView)){
                view.getModel().setValue("tripvehicleamount", tripvehicleamount, tripEntryIndex);
                view.getModel().setValue("tripvehicleover", tripvehicleover, tripEntryIndex);
                view.getModel().setValue("tripaccommodationamt", tripaccommodationamount, tripEntryIndex);
                view.getModel().setValue("tripaccommodationover", tripaccommodationover, tripEntryIndex);
                view.getModel().setValue("tripallowanceamount", tripallowanceamount, tripEntryIndex);
                view.getModel().setValue("tripallowanceover", tripallowanceover, tripEntryIndex);
                view.getModel().setValue("tripotheramount", tripotheramount, tripEntryIndex);
            }
            // The vehicle over flag is stored as the string "0" or "1", not as a boolean.
            tripEntry.set("tripvehicleamount", tripvehicleamount);
            tripEntry.set("tripvehicleover", tripvehicleover);
            tripEntry.set("tripaccommodationamt", tripaccommodationamount);
            tripEntry.set("tripaccommodationover", tripaccommodationover);
            tripEntry.set("tripallowanceamount", tripallowanceamount);
            tripEntry.set("tripallowanceover", tripallowanceover);
            tripEntry.set("tripotheramount", tripotheramount);
        }
        return bill;
    }

    /**
     * 设置指定行程的住宿、补贴金额及超标金额
     */
    @SdkDeprecated
    public static void setTripOver(DynamicObject bill, IFormView view, int tripEntryIndex) {
        // Unlike calculate, a bill with no company is left unchanged.
        Long companyId = ErCommonUtils.getPk(bill.get("company"));
        if (companyId == null) {
            return;
        }
        boolean sumcheck = false;
        boolean tripStdNeedOnlySumCheck = false;
        // The parameter is read directly: "yes" or "onlytrip" enables the group check, "onlytrip"
        // also turns off the per-row check, and any other value, including null, leaves both off.
        Object tripstdsummarycheck = ErCommonUtils.getEMParameter(companyId.longValue(), "tripstdsummarycheck");
        if ("yes".equals(tripstdsummarycheck)||"onlytrip".equals(tripstdsummarycheck)) {
            sumcheck = true;
        }
        if ("onlytrip".equals(tripstdsummarycheck)) {
            tripStdNeedOnlySumCheck = true;
        }

        boolean isEnableStandard = isEnableStandard(companyId);
        boolean isEnableAccdAllowance = isEnableAccdAllowance(companyId);
        boolean enableAccdAllowanceStd = isEnableStandard && isEnableAccdAllowance;
        boolean highSeason = isEnableStandard && isEnableAccdAllowance && isOpenHighSeasonStd(companyId);

        CurrencyBO currencyBO = new CurrencyBO(ErCommonUtils.getPk(bill.get("currency")));
        String billKind = bill.getString("billkind");
        DynamicObjectCollection tripEntryCollction = bill.getDynamicObjectCollection("tripentry");
        // An empty trip list leaves the bill unchanged; an index outside a non-empty list fails in
        // get.
        if (tripEntryCollction == null || tripEntryCollction.size() < 1) {
            return;
        }
        DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
        // 住宿费金额
        BigDecimal tripaccommodationamount = BigDecimal.ZERO;
        // 补贴金额
        BigDecimal tripallowanceamount = BigDecimal.ZERO;
        // 住宿费、补贴超标金额
        BigDecimal tripaccommodationover = BigDecimal.ZERO;
        BigDecimal tripallowanceover = BigDecimal.ZERO;
        String tripvehicleover = "0";
        List<String> groupby = new ArrayList<>(4);
        DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
        for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
            DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
            DynamicObject expenseItem = (DynamicObject) detailEntry.get("expenseitem");
            String attribute = expenseItem == null ? "" : expenseItem.getString("attribute");
            // Reset per row for the same reason as in calculate, so rows that are not over add
            // zero.
            RefObject<BigDecimal> refObject=new RefObject<>(BigDecimal.ZERO);
            boolean isover = detailEntry.getBoolean("isover");
            boolean over = detailEntry.getBoolean("isover");
            if (enableAccdAllowanceStd) {
                if (accommodationAttributes.contains(attribute) || allowanceAttributes.contains(attribute)) {
                    // 住宿或补贴
                    if (!tripStdNeedOnlySumCheck) {
                        checkAccdAllowanceEntryStdIsOver(companyId, detailEntry, tripEntryIndex, detailEntryIndex, currencyBO.getPrecision(),highSeason,refObject);
                    }
                    // Same group-check gate and first-row-carries-the-group rule as in calculate,
                    // limited to this one trip's rows.
                    if (sumcheck && !"1".equals(billKind) && over) {
                        if (!groupby.contains(TripStandardUtils.fetchGroupKey(detailEntry, "expenseitem", "entrycurrency"))) {
                            if (!detailEntry.getBoolean("useroutstdctrl")) {
                                checkSumGroupStdIsOver(bill, detailEntry, detailEntryCollction, tripEntryIndex, detailEntryIndex, currencyBO.getPrecision(), refObject,"expenseitem", "entrycurrency");
                                groupby.add(TripStandardUtils.fetchGroupKey(detailEntry, "expenseitem", "entrycurrency"));
                            }
                        }else {
                            refObject=new RefObject<>(BigDecimal.ZERO);
                        }
                    }
                }
            }
            // 住宿与补贴行程
            if (expenseItem != null && notOthers.contains(attribute)) {
                if (accommodationAttributes.contains(attribute)) {
                    tripaccommodationamount = tripaccommodationamount.add(detailEntry.getBigDecimal("entryappamount"));
                    if (tripStdNeedOnlySumCheck && over) {
                        tripaccommodationover = tripaccommodationover.add(refObject.getValue());
                    } else if (isover || over) {
                        tripaccommodationover = tripaccommodationover.add(refObject.getValue());
                    }
                } else if (allowanceAttributes.contains(attribute)) {
                    tripallowanceamount = tripallowanceamount.add(detailEntry.getBigDecimal("entryappamount"));
                    if (tripStdNeedOnlySumCheck && over) {
                        tripallowanceover = tripallowanceover.add(refObject.getValue());
                    } else if (isover || over) {
                        tripallowanceover = tripallowanceover.add(refObject.getValue());
                    }
                }
            }
        }
        // Writes the four accommodation and allowance fields to the view model only for non-mobile
        // views; the entry itself is always updated below.
        if (view!=null && !(view instanceof IMobileView)) {
            view.getModel().setValue("tripaccommodationamt", tripaccommodationamount, tripEntryIndex);
            view.getModel().setValue("tripaccommodationover", tripaccommodationover, tripEntryIndex);
            view.getModel().setValue("tripallowanceamount", tripallowanceamount, tripEntryIndex);
            view.getModel().setValue("tripallowanceover", tripallowanceover, tripEntryIndex);
        }
        tripEntry.set("tripaccommodationamt", tripaccommodationamount);
        tripEntry.set("tripaccommodationover", tripaccommodationover);
        tripEntry.set("tripallowanceamount", tripallowanceamount);
        tripEntry.set("tripallowanceover", tripallowanceover);
    }

    /**
     * 展示行程费用信息
     */
    @SdkDeprecated
    public static void setTripSumLabel(IFormView view, int tripEntryIndex) {
        // Labels are filled only for bill kind "0", a bill with at least one trip, and a
        // non-mobile view; otherwise nothing is changed.
        String billKind = view.getModel().getDataEntity().getString("billkind");
        DynamicObjectCollection tripCollection = view.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if ("0".equals(billKind) && tripCollection.size() > 0 && !(view instanceof IMobileView)) {
            CurrencyBO currencyBO = new CurrencyBO(ErCommonUtils.getPk(view.getModel().getDataEntity().get("currency")));
            // The current user id selects the amount format used by formatMoneyByUser.
            long currUserId = RequestContext.get().getCurrUserId();
            // Each key is read from the model at the given trip row and shown in the control named
            // labv plus the key; null amounts are skipped inside setTripLabelValue.
            for (String key : Arrays.asList("tripvehicleamount", "tripaccommodationamt", "tripaccommodationover","tripallowanceamount",  "tripallowanceover", "tripotheramount","tripappnottaxamount")) {
                BigDecimal amount = (BigDecimal) view.getModel().getValue(key, tripEntryIndex);
                setTripLabelValue(view, key, amount, AmountFormatsUtil.formatMoneyByUser(currUserId, currencyBO, amount));
            }
            // Shows the first text in red only when the model returns a Boolean true for the
            // vehicle over flag; any other value, including null, shows the second text in gray.
            String msg = ResManager.loadKDString("是", "CalculateTripSumUtil_0", "fi-er-business");
            if (view.getModel().getValue("tripvehicleover", tripEntryIndex) instanceof Boolean && (Boolean) view.getModel().getValue("tripvehicleover", tripEntryIndex) ){
                setLabelColor(view, "tripvehicleover", "#FF0000");
            }else {
                msg = ResManager.loadKDString("否", "CalculateTripSumUtil_1", "fi-er-business");
                setLabelColor(view, "tripvehicleover", "#999999");
            }
            // The label may be absent from the form, so the text is set only when the control
            // exists.
            Label tripVehicleOver = view.getControl("labvtripvehicleover");
            if (tripVehicleOver!=null){
                tripVehicleOver.setText(msg);
            }
            // The deductible tax and non-tax amount labels are refreshed after the amount labels,
            // using their own currency and user lookups.
            setLabelTripdeductibletax(view,tripEntryIndex);
            setLabelTripappnottaxamount(view,tripEntryIndex);
        }
    }

    /**
     * Builds a metadata update under the key fc and sends it to the control named labv plus the
     * given field name, so the field name must match the label suffix.
     */
    private static void setLabelColor(IFormView view, String tripVehicleover, String color) {
        Map<String, Object> map = new HashMap<>();
        map.put("fc", color);
        view.updateControlMetadata("labv" + tripVehicleover, map);
    }

    /**
     * Does nothing when the amount is null or the label control is missing. The two excess fields
     * are colored red when positive and gray otherwise; other fields keep their color.
     */
    private static void setTripLabelValue(IFormView view, String key, BigDecimal amount, String text) {
        if (amount == null) {
            return;
        }
        Label label = view.getControl("labv" + key);
        if (label == null) {
            return;
        }
        if (text != null) {
            label.setText(text);
        }
        if (Arrays.asList("tripaccommodationover", "tripallowanceover").contains(key)) {
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                setLabelColor(view,key,"#FF0000");
            }
            else {
                setLabelColor(view,key,"#999999");
            }
        }
    }

    /**
     * 设置行程不含税金额标签
     */
    public static void setLabelTripappnottaxamount(IFormView view,int tripEntryIndex) {
        // Mobile views are skipped, as are forms without the label.
        if (view instanceof IMobileView){
            return;
        }
        Label labtripappnottaxamount = (Label) view.getControl("labvtripappnottaxamount");
        if (labtripappnottaxamount==null){
            return;
        }
        // The bill-level currency is used for formatting here, while the deductible tax label uses
        // the trip's own currency.
        DynamicObject currency = (DynamicObject) view.getModel().getValue("currency");
        BigDecimal val = (BigDecimal) view.getModel().getValue("tripappnottaxamount",tripEntryIndex);
        // A null value is shown as zero rather than leaving the label unchanged.
        val = val==null? BigDecimal.ZERO:val;
        // The user id comes from getUserId parsed as a long, whereas setTripSumLabel uses
        // getCurrUserId.
        labtripappnottaxamount.setText(AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currency, val));
    }
    /**
     * 设置行程抵扣税额
     */
    public static void setLabelTripdeductibletax(IFormView view, int tripEntryIndex) {
        if (view instanceof IMobileView){
            return;
        }
        Label taxamounttotalori = (Label) view.getControl("labvtripdeductibletax");
        if (taxamounttotalori==null){
            return;
        }
        // A missing tax value is shown as zero.
        BigDecimal val = (BigDecimal) view.getModel().getValue("tripdeductibletax",tripEntryIndex);
        if (val==null){
            val= BigDecimal.ZERO;
        }
        // Formatting uses the currency of this trip row rather than the bill currency.
        DynamicObject  tripcurrency = (DynamicObject) view.getModel().getValue("tripcurrency",tripEntryIndex);
        taxamounttotalori.setText(AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), tripcurrency, val));
    }

    /**
     * 设置行程不含税金额
     */
    public static void calculateAppnotaxamount(IFormView view, int tripEntryIndex) {
        // Sums curprice over the trip's detail rows with AmountChangeUtil.sumAmountBy and writes
        // the result through the view model, so setTripSumLabel can later display it.
        DynamicObject tripEntry = view.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripEntryIndex);
        BigDecimal val = AmountChangeUtil.sumAmountBy(tripEntry.getDynamicObjectCollection("entryentity"), "curprice");
        view.getModel().setValue("tripappnottaxamount", val, tripEntryIndex);
    }

    /**
     * 校验明细行是否超标，超标金额写入refObject
     */
    private static boolean checkAccdAllowanceEntryStdIsOver(Long companyId, DynamicObject entry, int parentEntryIndex, int curEntryIndex, int amtprecision, boolean highSeason, RefObject<BigDecimal> refObject) {
        // 明细超标
        boolean isOverStd = false;// 记录当前行是否超标
        // A row is over only when user out-of-standard control is off, the row is not a cancelled
        // order, and its amount strictly exceeds the converted standard. Example: a standard of
        // 120 at a direct rate of 7 becomes 840.00; an amount of 900 gives an excess of 60.00, and
        // an amount of 840 gives none.
        boolean isCancelOrder = entry.getBoolean("iscancelorder");
        BigDecimal oriEntryAmount = entry.getBigDecimal("entryappamount");// 费用金额
        boolean userOutStdCtrl = entry.getBoolean("useroutstdctrl");
        // The standard total comes from TripHighSeasonStandardUtil, which uses high-season
        // standards only when highSeason is true.
        BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(highSeason, entry);
        // 标准金额按标准汇率换算
        oriMaxStdAmount = getCurrencyAmount(entry,amtprecision,oriMaxStdAmount);
        // When the row is not over, refObject is left untouched, so it keeps whatever the caller
        // put there, which is zero in both callers.
        if (!userOutStdCtrl && !isCancelOrder && oriEntryAmount.compareTo(oriMaxStdAmount) > 0) {
            isOverStd = true;
            refObject.setValue(oriEntryAmount.subtract(oriMaxStdAmount));
        }
        return isOverStd;
    }

    /**
     * 按标准汇率换算标准金额
     */
    private static BigDecimal getCurrencyAmount(DynamicObject entry,int precision,BigDecimal oriMaxStdAmount){
        // The row's standard exchange rate and quote type decide the direction of the conversion.
        BigDecimal stdexchangerate = entry.getBigDecimal("stdexchangerate");
        // A precision outside 0 to 10 falls back to 2 decimals.
        precision = precision < 0 || precision > 10 ? 2 : precision;
        // Quote type "0" multiplies by the rate; any other type divides. Example: 100 with a rate
        // of 0.5 gives 50.00 when multiplied and 200.00 when divided.
        if("0".equals(entry.getString("stdexpquotetype"))) {
            // 直接汇率 乘汇率
            oriMaxStdAmount = oriMaxStdAmount.multiply(stdexchangerate).setScale(precision, RoundingMode.HALF_UP);
        }else {
            // 间接汇率 除汇率
            if(stdexchangerate.compareTo(BigDecimal.ZERO) != 0) {
                // With a zero rate the division is skipped, so the standard is returned
                // unconverted and unrounded.
                oriMaxStdAmount = oriMaxStdAmount.divide(stdexchangerate, precision, RoundingMode.HALF_UP);
            }
        }
        return oriMaxStdAmount;
    }

    /**
     * 处理分组超标.
     *
     * @param tripObject   单据数据包
     * @param entryObject  当前明细行
     * @param cardIndex    行程的索引
     * @param rowIndex     明细行的索引
     * @param entryColl    分录集合
     * @param amtprecision 金额精度，由币别决定
     * @param groupPrppertyName 分组字段
     */
    private static boolean checkSumGroupStdIsOver(DynamicObject tripObject, DynamicObject entryObject, DynamicObjectCollection entryColl, int cardIndex, int rowIndex, int amtprecision, RefObject<BigDecimal> refObject, String... groupPrppertyName) {
        // Returns false and leaves refObject untouched when any input is null or empty.
        boolean isOver = false;
        if (entryObject == null || entryColl == null || entryColl.isEmpty() || ArrayUtils.isEmpty(groupPrppertyName)) {
            return isOver;
        }
        // Groups every row of the trip by the key built from the given properties, which the
        // callers set to expense item and currency, and picks the current row's group, which
        // includes the row itself.
        Map<String, List<DynamicObject>> sumGroupEntry = entryColl.stream().collect(Collectors.groupingBy(entry1 -> TripStandardUtils.fetchGroupKey(entry1, groupPrppertyName)));
        List<DynamicObject> entryOfGroup = sumGroupEntry.getOrDefault(TripStandardUtils.fetchGroupKey(entryObject, groupPrppertyName), new ArrayList<>());
        BigDecimal sumStdAmount = BigDecimal.ZERO;// 分组合计标准金额
        BigDecimal sumReimAmount = BigDecimal.ZERO;// 分组合计报销金额
        BigDecimal daycount;// 天数
        BigDecimal highSeasonDays; // 旺季天数
        BigDecimal tripSTDAmount, highSeasonTripSTDAmount;
        DynamicObject tripExp = entryObject.getDynamicObject("expenseitem");
        // A row without an expense item returns false without changing refObject.
        if (tripExp != null) {
            // Standard days start from the row's day count; allowance rows (attribute "1") add the
            // delay days from getTripDelayDay.
            daycount = BigDecimal.valueOf(entryObject.getInt("daycount"));// 实际选择的天数
            String attributeType = tripExp.getString("attribute");
            if (StringUtils.equals("1", attributeType)) {
                // 获取补助时间顺延的天数
                BigDecimal delayday = getTripDelayDay(cardIndex, rowIndex, tripObject);
                daycount = daycount.add(delayday);
            }
            Long companyId = ErCommonUtils.getPk(tripObject.get("company"));
            // High-season days are taken from the row only when the standard, high season and
            // control are all enabled, and are 0 otherwise.
            highSeasonDays = getTripHighDays(entryObject, companyId);// 记录下实际选择天数内的旺季天数
            if (!entryOfGroup.isEmpty()) {
                // Travelers come from the parent trip entry; only those with a base data reference
                // count, so their number drives the lookup and the "max" multiplication.
                DynamicObjectCollection travelers = ((DynamicObject) entryObject.getParent()).getDynamicObjectCollection("travelers");
                List<Long> userIds = travelers.stream().filter(traveler -> traveler.get("fbasedataid") != null).map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toList());
                String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId);// 多出差人标准控制方式
                Map<String, Object> expMap = new HashMap<>();
                expMap.put("applyCompany", tripObject.get("company"));
                // When TripStandardUtils reports an override, the bill, indexes and entry are
                // passed to the lookup as extra context.
                if (TripStandardUtils.overrideGetAccmodationStd()) {
                    expMap.put("view", null);
                    expMap.put("bill", tripObject);
                    expMap.put("parentIndex", cardIndex);
                    expMap.put("index", rowIndex);
                    expMap.put("entry", entryObject);
                }
                // The lookup returns null for no travelers, no currency or area, or an empty
                // result; the group standard then stays zero, so any positive reimbursed total
                // counts as over.
                TripStandardDetail tripStdDetail = getSumGroupStd(expMap, userIds, entryObject, mulTraStdCtrType);
                if (tripStdDetail != null) {
                    tripSTDAmount = tripStdDetail.getStandardamount();// 标准金额
                    highSeasonTripSTDAmount = tripStdDetail.getHighSeasonStandardamount();// 旺季标准金额
                    // 当标准控制方式为多人行程最大值的时候，住宿金额需要乘以人数
                    String attribute = entryObject.getDynamicObject("expenseitem").getString("attribute");
                    // Accommodation rows (attribute "5") under the "max" control type multiply
                    // both standards by the traveler count, for example 300 for 2 travelers gives
                    // 600.
                    if ("5".equals(attribute) && ("max").equals(mulTraStdCtrType)) {
                        tripSTDAmount = tripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
                        highSeasonTripSTDAmount = highSeasonTripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
                    }
                    // Normal days use the normal standard and high-season days use the high-season
                    // one. Example: 4 days with 1 in high season, at 300 and 450, gives 300×3 +
                    // 450×1 = 1350.
                    sumStdAmount = sumStdAmount.add(tripSTDAmount.multiply(daycount.subtract(highSeasonDays))).add(highSeasonTripSTDAmount.multiply(highSeasonDays));// 旺季天数单独使用旺季的标准
                }
                // Every row of the group is added, including rows with out-of-standard control or
                // cancelled orders, and the current row is counted too.
                for (DynamicObject entry : entryOfGroup) {
                    sumReimAmount = sumReimAmount.add(entry.getBigDecimal("entryappamount"));
                }
            }
            // The whole group total is converted with the current row's rate and quote type.
            sumStdAmount = getCurrencyAmount(entryObject, amtprecision, sumStdAmount);
            // Only a strictly greater total counts; the excess then overwrites any per-row value
            // in refObject.
            if (sumReimAmount.compareTo(sumStdAmount) > 0) {
                isOver = true;
                refObject.setValue(sumReimAmount.subtract(sumStdAmount));
            }
        }
        return isOver;
    }

    private static boolean isOpenTripDateControl(DynamicObject tripObject) {
        // True only when the company's trip date control is on, the bill has isopentripstd set,
        // and either the bill has no travelers or they share the same standard.
        return SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(tripObject.get("company")))
                && (!tripObject.getBoolean("istravelers")
                || (tripObject.getBoolean("istravelers") && tripObject.getBoolean("travelerssamestd")))
                && tripObject.getBoolean("isopentripstd");
    }

    /**
     * 获取行程补贴费用的顺延天数
     *
     * @param cardIndex   行程的索引
     * @param rowIndex    明细行的索引
     * @param tripObject  单据数据包
     * @return BigDecimal, 默认0.
     */
    private static BigDecimal getTripDelayDay(int cardIndex, int rowIndex, DynamicObject tripObject) {
        // Only allowance (Subsidy) rows can get delay days; all other rows get 0.
        Long companyId = ErCommonUtils.getPk(tripObject.get("company"));
        String billKind = tripObject.getString("billkind");
        DynamicObjectCollection mainPageTripEntry = tripObject.getDynamicObjectCollection("tripentry");
        DynamicObjectCollection tripEntry = tripObject.getDynamicObjectCollection("tripentry");
        DynamicObjectCollection detailEntry = tripEntry.get(cardIndex).getDynamicObjectCollection("entryentity");
        DynamicObject curRow = detailEntry.get(rowIndex); //当前明细行
        if (curRow.getDynamicObject("expenseitem") != null
                && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), curRow.getDynamicObject("expenseitem").getString("attribute"))) {
            // Without trip date control, every allowance row gets the company's delay days.
            if (!isOpenTripDateControl(tripObject)) {
                return TripHighSeasonStandardUtil.getDelayDay(companyId);
            }
            // With date control on, only bill kind "0" can get delay days; any other kind gets 0.
            switch (billKind) { // 按单据类型
                case "0":
                    // The first trip always gets delay days. A later trip gets them only when the
                    // previous trip's end date and this trip's start date are both present and
                    // differ to the millisecond, so a trip starting exactly when the last one
                    // ended gets 0.
                    if (cardIndex == 0) {
                        return TripHighSeasonStandardUtil.getDelayDay(companyId);
                    } else {
                        Date preTripEndDay = mainPageTripEntry.get(cardIndex - 1).getDate("enddate");
                        Date curTripStartDay = tripEntry.get(cardIndex).getDate("startdate");
                        if (preTripEndDay != null && curTripStartDay != null && preTripEndDay.getTime() != curTripStartDay.getTime()) {
                            return TripHighSeasonStandardUtil.getDelayDay(companyId);
                        } else {
                            return BigDecimal.ZERO;
                        }
                    }
                default:
                    return BigDecimal.ZERO;
            }
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 根据分录获取旺季天数
     *
     * @param entry     分录数据包
     * @param companyId 申请公司Id
     * @return BigDecimal, 默认0.
     */
    private static BigDecimal getTripHighDays(DynamicObject entry, Long companyId) {
        // Reads the row's stored high-season days only when the trip standard, the high-season
        // standard and a control level other than NO_CONTROL are all enabled.
        if (SystemParamterUtil.isEnableTripStandard(companyId)
                && SystemParamterUtil.isEnableHighSeasonTripStandard(companyId)
                && SystemParamterUtil.getTripStandardControlLevel(companyId) != ControlMethodEnum.NO_CONTROL) {
            return entry.getBigDecimal("originhighseasondays");
        } else {
            return BigDecimal.ZERO;
        }
    }

    private static TripStandardDetail getSumGroupStd(Map<String, Object> expMap, List<Long> userIds, DynamicObject entryObject, String mulTraStdCtrType) {
        // With no travelers there is no standard to look up, and the caller then treats the group
        // standard as zero.
        if (userIds == null || userIds.size() == 0) {
            return null;
        }
        DynamicObject entryCurrency = entryObject.getDynamicObject("entrycurrency");
        DynamicObject tripArea = entryObject.getDynamicObject("triparea");
        DynamicObject expenseItem = entryObject.getDynamicObject("expenseitem");
        // 明细没有地区时取行程的地区
        if (tripArea == null || ((long) tripArea.getPkValue() == 0L)) {
            tripArea = ((DynamicObject) entryObject.getParent()).getDynamicObject("tripentryarea");
        }
        TripStandardDetail tripStdDetail = null;
        // The bill is the detail row's grandparent; its number tags the thread-local value and the
        // log lines.
        DynamicObject parent = ((DynamicObject) ((DynamicObject) entryObject.getParent()).getParent());
        // The thread-local tag is set before the lookup and removed after logging, so it does not
        // stay on the thread for later calls.
        TripStandardUtils.threadLocal.set("CalculateTripSumUtil" + parent.get("billno"));
        if (entryCurrency != null && tripArea != null) {
            // The first standard in the returned list is the one used; an empty or null list gives
            // null.
            List<TripStandardDetail> tripStdDetailList = TripStandardUtils.getAccmodationStdFromPageCache(userIds, null, mulTraStdCtrType, entryCurrency.getPkValue(), tripArea.getPkValue(), expenseItem, expMap);
            tripStdDetail = tripStdDetailList == null || tripStdDetailList.isEmpty() ? null : tripStdDetailList.get(0);
            String logStr = "billNo:%s,CalculateTripSumUtil_user :%s,company:%s,currency:%s,area:%s,expenseitem:%s-----------result=%s";
            logger.info(String.format(logStr,
                    parent.get("billno"),
                    JSONObject.toJSONString(userIds),
                    expMap.get("applyCompany") != null ? ((DynamicObject) expMap.get("applyCompany")).getPkValue() : "null",
                    (entryCurrency.getPkValue()),
                    (tripArea.getPkValue()),
                    (expenseItem.getPkValue()),
                    JSONObject.toJSONString(tripStdDetail)));
        }
        // This log runs even when the lookup was skipped for a missing currency or area, and then
        // shows a null result.
        logger.info(TripStandardUtils.threadLocal.get() + JSONObject.toJSONString(tripStdDetail));
        TripStandardUtils.threadLocal.remove();
        return tripStdDetail;
    }

    private static boolean isEnableStandard(Long companyId) {
        return SystemParamterUtil.isEnableTripStandard(companyId);
    }

    /**
     * Accommodation and allowance checks count as enabled for any control level other than
     * NO_CONTROL.
     */
    private static boolean isEnableAccdAllowance(Long companyId) {
        return SystemParamterUtil.getTripStandardControlLevel(companyId) != ControlMethodEnum.NO_CONTROL;
    }

    /**
     * Used only for the vehicle over flag in calculate.
     */
    private static boolean isEnableVehicle(Long companyId) {
        return SystemParamterUtil.getVehicleStdControlLevel(companyId) != ControlMethodEnum.NO_CONTROL;
    }


    /**
     * Combined with the standard and accommodation switches in the callers to decide whether
     * high-season standards apply.
     */
    private static boolean isOpenHighSeasonStd(Long companyId) {
        return SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
    }


}
