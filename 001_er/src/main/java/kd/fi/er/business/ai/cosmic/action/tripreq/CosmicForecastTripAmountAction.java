/*
 * Forecasts an amount for each trip line of a travel requisition when a large-model action calls
 * it, writes the amounts back onto the bill and returns a text summary. invokeAction loads the
 * bill from the "billId" parameter and looks up two expense items: an enabled one with attribute
 * 5, and an enabled one with attribute 1 and control type 1 or 3. For each trip line it takes
 * per-day standards through getAccommodationAmount and getAccStandardFromAllDetail. It then
 * averages reimbursement history for the same route, trying the applier's bills first, then the
 * company's, then bills from any company. A line with too little history gets the "defValue"
 * parameter or 1000, and the bill is saved only when the resulting total is positive.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 *  行程金额预估
 */
public class CosmicForecastTripAmountAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicForecastTripAmountAction.class);
    /**
     * Message for a trip line that got no forecast, filled with the 1-based line number, the
     * departure name and the destination name.
     */
    private final String errorStr = ResManager.loadKDString("--第%1$s程：%2$s至%3$s根据您公司的历史行程记录无法得出预测金额。",
        "CosmicForecastTripAmountAction_6", "fi-er-business");
    /**
     * Expense item attribute codes whose entry amounts make up the transport part of a history
     * line; this sum is not divided by trip days, so the forecast transport amount is a per-trip
     * average.
     */
    private static final Set<String> vehicleAttributeSet = new HashSet<>(Lists.newArrayList("2", "3", "4", "7"));
    /**
     * Attribute codes summed as the "other" part, which is averaged per day and later multiplied
     * by the requisition line's trip days.
     */
    private static final Set<String> otherAttributeSet = new HashSet<>(Lists.newArrayList("0", "6", "8", "9", "10"));

    /**
     * Returns an empty map when forecasting is switched off, an "errorMsg" entry when the bill id
     * is blank or unknown, and otherwise a "resultStr" entry unless no line was forecast and none
     * was incomplete; the action argument is not read.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        long start = System.currentTimeMillis();

        boolean isSuccess = false;
        // Collects "resultStr" text for incomplete trip lines during the loop, before the forecast
        // summary is merged in at the end.
        Map<String, String> returnParams = new HashMap<>(16);
        String forecast = ErStdConfig.getCosmicTripReqForecast();

        // Only config values "1" and "3" enable forecasting; any other value, null included,
        // returns the empty map with no error message.
        if (!StringUtils.equals(forecast, "1") && !StringUtils.equals(forecast, "3")) {
            logger.info("cosmic.reqforecast的值不为1和3不进行预测行程金额");
            return returnParams;
        }
        String billId = params.get("billId");
        if (StringUtils.isBlank(billId)) {
            logger.info("行程金额预测  失败，未能从大模型获取到单据ID,请重试。");
            returnParams.put("errorMsg",
                ResManager.loadKDString("行程金额预测失败，未能从大模型获取到单据ID,请重试。", "CosmicForecastTripAmountAction_7", "fi-er-business"));
            return returnParams;
        }
        DynamicObject reqBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill");

        if (reqBill == null) {
            logger.info("行程金额预测失败，根据单据ID：{}没有查询到单据,请重试。", billId);
            returnParams.put("errorMsg",
                ResManager.loadKDString("行程金额预测失败，根据单据ID没有查询到单据，请重试。", "CosmicForecastTripAmountAction_8", "fi-er-business"));
            logger.info("ForecastTripAmount耗时：{}", System.currentTimeMillis() - start);
            return returnParams;
        }
        Long companyId = ErCommonUtils.getPk(reqBill.getDynamicObject("company"));
        Long applierId = ErCommonUtils.getPk(reqBill.getDynamicObject("applier"));
        Long currencyId = ErCommonUtils.getPk(reqBill.getDynamicObject("currency"));

        StringBuilder resultBuilder = new StringBuilder(ResManager.loadKDString("根据您公司的差旅标准及历史报销记录，为您预测行程金额如下：",
            "CosmicForecastTripAmountAction_0", "fi-er-business"));
        // stdService is used directly for the trip area lookup, while the proxy built around it
        // with the bill serves the standard lookups in getAccommodationAmount.
        IErTripStdService stdService = new ErTripStdServiceImp();
        IErTripStdService tripStdService =
            new ErTripStdServiceProxy(stdService, reqBill, new HashMap<>()).getInstance();
        IErDao erDao = ErDaoFactory.getInstance("er_tripexpenseitem");
        DynamicObjectCollection tripEntries = reqBill.getDynamicObjectCollection("tripentry");
        // 过滤器 基础数据过滤器
        QFilter expenseItemBaseFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
        // When the company base data filter exists it is added to both expense item queries, so
        // only items available to the bill's company are found; if no item matches, queryOne's
        // result is null and that standard part stays 0.
        QFilter filter = new QFilter("attribute", "=", '5');
        filter.and(new QFilter("enable", "=", true));
        if (null != expenseItemBaseFilter) {
            filter.and(expenseItemBaseFilter);
        }
        DynamicObject accommodationExpense = erDao.queryOne(filter);
        // Reuses the filter variable for the subsidy item, which needs attribute 1 and a control
        // type of 1 or 3.
        filter = new QFilter("attribute", "=", '1')
            .and(new QFilter("ctrltype", "in", Lists.newArrayList("1", "3")))
            .and(new QFilter("enable", "=", true));
        if (null != expenseItemBaseFilter) {
            filter.and(expenseItemBaseFilter);
        }
        DynamicObject subsidyExpense = erDao.queryOne(filter);
        // i is the zero-based line index; messages show it as i + 1.
        for (int i = 0; i < tripEntries.size(); i++) {
            DynamicObject tripEntry = tripEntries.get(i);
            DynamicObject from = tripEntry.getDynamicObject("from"); // 出发地
            DynamicObject to = tripEntry.getDynamicObject("to"); // 目的地
            // 保证出发地和目的地不为空
            if (from == null || to == null) {
                logger.info("行程id{}没有出发地或目的地。", ErCommonUtils.getPk(tripEntry));
                String format = String.format(
                    ResManager.loadKDString("第%1$s段行程的信息不完整无法有效预测。", "CosmicForecastTripAmountAction_9", "fi-er-business"),
                    i + 1);
                if (StringUtils.isNotBlank(returnParams.get("resultStr"))) {
                    returnParams.put("resultStr", returnParams.get("resultStr") + "\n" + format);
                } else {
                    returnParams.put("resultStr", format);
                }
                continue;
            }
            // tripDay multiplies the per-day standard and the per-day history averages for this
            // line.
            BigDecimal tripDay = tripEntry.getBigDecimal("tripday");
            // Counts record how many matching history entries contributed a positive amount to
            // each part; a sum is averaged only over its own count.
            int vehicleAmount = 0;
            int accommodationAmount = 0;
            int subsidyAmount = 0;
            int otherAmount = 0;
            int accommodationCounts = 0;
            BigDecimal accommodationAmountSum = BigDecimal.ZERO;
            int vehicleCounts = 0;
            BigDecimal vehicleAmountSum = BigDecimal.ZERO;
            int otherCounts = 0;
            BigDecimal otherAmountSum = BigDecimal.ZERO;
            // The area is found from the destination city and company; with no area, accommodation
            // and subsidy stay 0 and accommodation falls back to history.
            DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), companyId);
            // 获取金额
            // 如果匹配到差旅标准则预算差旅标准
            if (tripArea != null) {
                Long tripAreaId = ErCommonUtils.getPk(tripArea);
                accommodationAmount = getAccommodationAmount(companyId, applierId, currencyId, tripStdService,
                    accommodationExpense, tripEntry, tripDay, tripAreaId);
                // Same helper as accommodation but with the subsidy item, so the subsidy comes
                // only from the standard and is never averaged from history.
                subsidyAmount = getAccommodationAmount(companyId, applierId, currencyId, tripStdService, subsidyExpense,
                    tripEntry, tripDay, tripAreaId);
            }

            // 查询去同样行程报销的所有单据
            QFilter userFilter = new QFilter("applier", "=", applierId); // 同一个user
            QFilter currencyFilter = new QFilter("currency", "=", currencyId); // 同一个币种
            QFilter cityFilter = new QFilter("tripentry.from", "=", from.getPkValue()).and(
                new QFilter("tripentry.to", "=", to.getPkValue())); // 同样的出发地和目的地
            QFilter statusFilter = new QFilter("billstatus", "in", Lists.newArrayList('B', 'C', 'E', 'F', 'G', 'I'));
            // The one-year limit is applied in the company and cross-company queries.
            Date oneYearAgo = ErCommonUtils.getDateFromLocalDate(LocalDate.now().minusYears(1));
            QFilter dateFilter = new QFilter("createtime", ">", oneYearAgo); // 只查最近一年
            // Applier's own reimbursement bills in the same currency and on the same route, with
            // no ordering or row limit.
            DynamicObject[] query = BusinessDataServiceHelper.load("er_tripreimbursebill",
                "tripentry.from,tripentry.to,tripentry.entryentity,entryentity.expenseitem,entryentity.entryamount,tripentry.tripday", new QFilter[] {
                    currencyFilter, userFilter, cityFilter, statusFilter});
            // 如果同一个人的没有查到 则使用类似的 即同一个公司 同样的行程 且申请时间为最近一年
            if (query == null || query.length == 0) {
                logger.info("ForecastTripAmount查询同公司报销单");
                // Fallback to the company's bills from the last year, newest first, at most 200.
                query = BusinessDataServiceHelper.load("er_tripreimbursebill",
                    "tripentry.from,tripentry.to,tripentry.entryentity,entryentity.expenseitem,entryentity.entryamount,tripentry.tripday",
                    new QFilter[] {dateFilter, new QFilter("company", "=", companyId), cityFilter, statusFilter},
                    "createtime desc", 200);
            }
            // 如果同一个公司没有查到 则找同一个集团下的
            if (query == null || query.length == 0) {
                logger.info("ForecastTripAmount查询同集团报销单");
                // Last fallback drops the company condition, taking the newest 200 matching bills
                // from the last year.
                query = BusinessDataServiceHelper.load("er_tripreimbursebill",
                    "tripentry.from,tripentry.to,tripentry.entryentity,entryentity.expenseitem,entryentity.entryamount,tripentry.tripday",
                    new QFilter[] {dateFilter, cityFilter, statusFilter}, "createtime desc", 200);
            }
            // 遍历报销单 获得金额
            if (query != null) {
                // The route filter can match a bill whose from and to sit on different lines, or
                // that has other lines too, so each entry is checked again below.
                for (DynamicObject bill : query) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("tripentry");
                    for (DynamicObject entry : entries) {
                        BigDecimal day = entry.getBigDecimal("tripday");
                        DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
                        // 出发地目的地和申请单相同
                        if (Objects.equals(ErCommonUtils.getPk(from), ErCommonUtils.getPk(entry.getDynamicObject("from")))
                            && Objects.equals(ErCommonUtils.getPk(to), ErCommonUtils.getPk(entry.getDynamicObject("to")))) {
                            // History accommodation is gathered only when no standard amount was
                            // found; with a standard, each matched entry just raises the count so
                            // the check before the forecast can pass.
                            if (accommodationAmount == 0) {
                                BigDecimal entryAmount = entryentity.stream()
                                    .filter(v -> v.get("expenseitem") != null
                                        && "5".equals(v.getString("expenseitem.attribute")))
                                    .map(v -> v.getBigDecimal("entryamount") == null ? BigDecimal.ZERO
                                        : v.getBigDecimal("entryamount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                                // Only a positive accommodation sum counts; it is turned into a
                                // per-day rate, e.g. 900 over 3 days gives 300.
                                if (BigDecimal.ZERO.compareTo(entryAmount) < 0) {
                                    accommodationCounts++;
                                    // 行程天数大于0
                                    if (day.compareTo(BigDecimal.ZERO) > 0) {
                                        accommodationAmountSum =
                                            accommodationAmountSum.add(entryAmount.divide(day, 0, RoundingMode.HALF_UP));
                                    } else {
                                        // With zero or negative days the whole sum is treated as
                                        // one day's rate.
                                        accommodationAmountSum = accommodationAmountSum.add(entryAmount);
                                    }
                                }
                            } else if (accommodationAmount > 0) {
                                accommodationCounts++;
                            }
                            // Transport amounts from the matched entry are added whole, without
                            // dividing by days.
                            BigDecimal entryAmount = entryentity.stream()
                                .filter(v -> v.get("expenseitem") != null
                                    && vehicleAttributeSet.contains(v.getString("expenseitem.attribute")))
                                .map(v -> v.getBigDecimal("entryamount") == null ? BigDecimal.ZERO
                                    : v.getBigDecimal("entryamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                            if (BigDecimal.ZERO.compareTo(entryAmount) < 0) {
                                vehicleCounts++;
                                vehicleAmountSum = vehicleAmountSum.add(entryAmount);
                            }
                            // Other-expense sums follow the same per-day rule as accommodation,
                            // e.g. 200 over 4 days adds 50.
                            BigDecimal otherEntryAmount = entryentity.stream().filter(v -> v.get("expenseitem") != null
                                && otherAttributeSet.contains(v.getString("expenseitem.attribute"))).map(v -> v
                                    .getBigDecimal("entryamount") == null ? BigDecimal.ZERO : v.getBigDecimal("entryamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                            if (BigDecimal.ZERO.compareTo(otherEntryAmount) < 0) {
                                otherCounts++;
                                // 行程天数大于0
                                if (day.compareTo(BigDecimal.ZERO) > 0) {
                                    otherAmountSum = otherAmountSum.add(otherEntryAmount.divide(day, 0, RoundingMode.HALF_UP));
                                } else {
                                    otherAmountSum = otherAmountSum.add(otherEntryAmount);
                                }

                            }
                        }
                    }
                }
            }
            DynamicObject currency = tripEntry.getDynamicObject("tripcurrency"); // 币种
            if (currency == null) { // 如果币种为空，则取id为1的币种
                currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                    new QFilter[] {new QFilter("id", "=", 1L)});
            }
            // 币种符号
            String currencySign = currency.getString("sign");
            int allAmount;
            // 补助可以为0，住宿、交通、其他都有历史记录时才采用预测金额
            if (accommodationCounts > 0 && vehicleCounts > 0 && otherCounts > 0) {
                isSuccess = true;
                // 已匹配到住宿标准时保留标准金额
                if (accommodationAmount == 0) {
                    // Averaging with scale -1 rounds to tens: sums 300 and 350 over 2 entries give
                    // 325, rounded to 330, times 2 trip days gives 660; intValue drops any
                    // fraction left by a fractional tripDay.
                    accommodationAmount = accommodationAmountSum
                        .divide(BigDecimal.valueOf(accommodationCounts), -1, RoundingMode.HALF_UP)
                        .multiply(tripDay).intValue();
                }
                // For example, transport sums of 1234 and 1500 average 1367, which rounds to 1370.
                vehicleAmount =
                    vehicleAmountSum.divide(BigDecimal.valueOf(vehicleCounts), -1, RoundingMode.HALF_UP).intValue();
                otherAmount = otherAmountSum.divide(BigDecimal.valueOf(otherCounts), -1, RoundingMode.HALF_UP)
                    .multiply(tripDay).intValue();

                // This total becomes the line's amount; the four parts are only reported in the
                // message.
                allAmount = accommodationAmount + subsidyAmount + vehicleAmount + otherAmount;
                resultBuilder.append("\n");

                resultBuilder.append(String
                    .format(
                        ResManager.loadKDString("--第%1$s程：行程总金额：%2$s，包含交通%3$s、住宿%4$s、补助%5$s、其他%6$s。",
                            "CosmicForecastTripAmountAction_1", "fi-er-business"),
                        i + 1, currencySign + allAmount, currencySign + vehicleAmount, currencySign + accommodationAmount,
                        currencySign + subsidyAmount, currencySign + otherAmount));

            } else {
                // 没有预估出来金额
                resultBuilder.append("\n");

                resultBuilder.append(String.format(errorStr, i + 1, from.getString("name"), to.getString("name")));

                // A missing "defValue" falls back to "1000"; a blank or non-integer value also
                // gives 1000, and a valid value is used as given, without rounding.
                String defValueStr = params.getOrDefault("defValue", "1000");
                if (StringUtils.isBlank(defValueStr)) {
                    allAmount = 1000;
                } else {
                    try {
                        allAmount = Integer.parseInt(defValueStr);
                    } catch (NumberFormatException e) {
                        allAmount = 1000;
                    }
                }
            }
            BigDecimal tripAmount = BigDecimal.valueOf(allAmount);
            // The line amount is converted using the line's exchange rate, quote type and the
            // currency's amount precision, and the result is stored as the original-currency
            // amount.
            BigDecimal tripOriAmount = AmountUtils.getOriAmount(tripAmount, tripEntry.getBigDecimal("tripexchangerate"),
                currency.getInt("amtprecision"), tripEntry.getString("tripquotetype"));
            // Applied and approved fields get the same values, so the approved amount starts equal
            // to the forecast.
            tripEntry.set("triporiamount", tripOriAmount);
            tripEntry.set("tripamount", tripAmount);
            tripEntry.set("triporiaccappamount", tripOriAmount);
            tripEntry.set("tripaccappamount", tripAmount);
        }
        // Taken from all lines' tripamount, including incomplete lines that kept their earlier
        // value; if it is not positive, nothing is saved and the line changes are not persisted.
        BigDecimal amount = AmountUtils.getEntryAmount(tripEntries, "tripamount");
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            reqBill.set("amount", amount);
            reqBill.set("approveamount", amount);
            SaveServiceHelper.save(new DynamicObject[] {reqBill});
        }
        logger.info("ForecastTripAmount耗时：{}", System.currentTimeMillis() - start);
        // Incomplete-line notices are appended after the forecast summary; when nothing was
        // forecast they stay alone, and an empty key is removed.
        String incompleteStr = returnParams.get("resultStr");
        if (isSuccess) {
            returnParams.put("resultStr", StringUtils.isBlank(incompleteStr) ? resultBuilder.toString()
                : resultBuilder + "\n" + incompleteStr);
        } else if (StringUtils.isBlank(incompleteStr)) {
            returnParams.remove("resultStr");
        }
        return returnParams;
    }

    /**
     * Returns the standard rate times tripDay, rounded half-up, e.g. 450 × 3 = 1350; it returns 0
     * when the item is null, no standard or matching detail is found, or the applier is exempt
     * from the standard. It serves both accommodation and subsidy items.
     */
    private int getAccommodationAmount(Long companyId, Long applierId, Long currencyId, IErTripStdService tripStdService,
        DynamicObject expenseItem, DynamicObject tripEntry, BigDecimal tripDay, Long tripAreaId) {
        int amount = 0;
        if (expenseItem != null) {
            Long expenseItemId = ErCommonUtils.getPk(expenseItem);
            DynamicObject accStdObject =
                tripStdService.getAccmodationStd(applierId, companyId, currencyId, tripAreaId, expenseItemId);
            if (accStdObject == null) {
                logger.info("行程id{}没有匹配到住宿补助标准。", ErCommonUtils.getPk(tripEntry));
            } else {
                TripStandardDetail accStandardFromAlldetail =
                    getAccStandardFromAllDetail(accStdObject, applierId, currencyId, tripAreaId, expenseItemId);
                // An applier listed in the detail's out-of-standard users gets 0, so accommodation
                // falls back to history for that line.
                if (accStandardFromAlldetail != null && !accStandardFromAlldetail.getUserOutStdCtrl()) {
                    BigDecimal standardamount = accStandardFromAlldetail.getStandardamount();
                    amount = standardamount.multiply(tripDay).setScale(0, RoundingMode.HALF_UP).intValue();
                }
            }
        }
        return amount;
    }

    /**
     * Scans the standard's detail rows for the first one matching currency, trip area and expense
     * item, and returns it as a TripStandardDetail, or null if none matches; the ids are compared
     * with equals against the row's long ids.
     */
    private static TripStandardDetail getAccStandardFromAllDetail(DynamicObject accStdObject, Long userId, Object currencyId,
        Object tripAreaId, Object tripExpenseItemId) {

        DynamicObjectCollection details = accStdObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject detail : details) {
            if (!currencyId.equals(detail.getLong("currency_id")) || !tripAreaId.equals(detail.getLong("triparea_id"))
                || !tripExpenseItemId.equals(detail.getLong("tripstandardtype_id"))) {
                continue;
            }
            TripStandardDetail result = new TripStandardDetail();
            result.setCurrency(String.valueOf(currencyId));
            result.setTripstandardtype(String.valueOf(tripExpenseItemId));
            result.setStandardamount(detail.getBigDecimal("standardamount"));
            result.setHighSeasonStandardamount(detail.getBigDecimal("highseasonstandardamount"));
            result.setUserId(userId);
            // Collects the ids of users listed on the detail row, skipping empty references, to
            // decide whether the applier is exempt.
            Set<Long> userSet = detail.getDynamicObjectCollection("outtripstdctrluser").stream()
                .filter(traveler -> traveler.get("fbasedataid") != null)
                .map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toSet());
            if (userSet.contains(userId)) {
                result.setUserOutStdCtrl(Boolean.TRUE);
            } else {
                result.setUserOutStdCtrl(Boolean.FALSE);
            }
            return result;
        }
        return null;
    }

}
