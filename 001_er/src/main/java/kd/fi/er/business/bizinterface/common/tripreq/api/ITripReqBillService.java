/*
 * Default form logic for a trip request bill whose trips live in the "tripentry" card entry, each
 * trip holding expense rows in the child "entryentity". Most methods take the form view, read
 * header values such as company, currency, costcompany and bizdate from its data model, and write
 * into a trip row (by trip index) or an expense row (by row index and trip index). The card
 * summary text comes from buildTripInfo, which reads dates and cities already in the model, so it
 * reflects whatever values were set before it runs. getTripExpenseItemInfosMap builds, per source
 * trip id, the default expense items that initDefaultTargetEntryData then turns into expense rows
 * on a target bill. simTripCallback merges an edited list of simulated trips back into the form's
 * trip rows, and buildTripDateAndPlace and buildTripCityListData render summaries of those rows.
 */
package kd.fi.er.business.bizinterface.common.tripreq.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.OutValue;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.TripExpenseItemServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.SettlementTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Every member is a default method, so an implementing form plugin gets all of this behaviour
 * without overriding anything.
 */
public interface ITripReqBillService {

    /**
     * The row count is taken from the data entity, so every existing trip card gets its label
     * rebuilt, one row at a time, through the indexed overload.
     */
    default void setTripLabel(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            setTripLabel(view, i);
        }
    }

    /**
     * Writes the summary into the "text" property of the "tripinfo" control on one card row.
     */
    default void setTripLabel(IFormView view, int tripIndex) {
        setTripLabel(view, tripIndex, "tripinfo", "text");
    }

    /**
     * Builds the nested map {key: {property: summary}} that setCustomProperties expects for one
     * card row; the summary is read from the card entry's own view model rather than the passed
     * view.
     */
    default void setTripLabel(IFormView view, int tripIndex, String key, String property) {
        CardEntry cardEntry = (CardEntry) view.getControl("tripentry");
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> mapProperty = new HashMap<>(1);
        mapProperty.put(property, buildTripInfo(cardEntry.getView(), tripIndex));
        map.put(key, mapProperty);
        cardEntry.setCustomProperties(cardEntry.getKey(), tripIndex, map);
    }


    /**
     * Joins the formatted start and end dates with "~" and the city names with "-". Because
     * formatDate and formatCity return "" for null, an unset part leaves only its separator. For
     * example, with no dates the date string is just "~" (length 1) and the date sentence is
     * skipped; if only one date is set, the sentence still appears with the other side blank.
     */
    default String buildTripInfo(IFormView view, int tripIndex) {
        IDataModel model = view.getModel();
        StringBuilder sb = new StringBuilder();
        String dateStr = formatDate((Date) model.getValue("startdate", tripIndex)) + "~"
                + formatDate((Date) model.getValue("enddate", tripIndex));
        // A length of 1 means only the "~" separator is present, i.e. both dates are missing.
        if (dateStr.length() > 1) {
            sb.append(String.format(ResManager.loadKDString("%1$s，预计%2$s天。", "ER-P-223548", "fi-er-opplugin", new Object[0]), dateStr, model.getValue("tripday", tripIndex)));
        }
        // The same separator test is used for the cities: "-" alone means neither origin nor
        // destination is set.
        String cityStr = formatCity((DynamicObject) model.getValue("from", tripIndex)) + "-" + formatCity((DynamicObject) model.getValue("to", tripIndex));
        if (cityStr.length() > 1) {
            sb.append("，").append(cityStr);
        }
        return sb.toString();
    }

    /**
     * For each trip, copies the header cost department, cost center and cost company into the trip
     * row, resets each of its expense rows to the header currency with rate 1, and gives the trip
     * row a newly generated id. setValue with (j, i) addresses child row j of trip row i.
     */
    default void initTripEntryInfo(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            model.setValue("entrycostdept", model.getValue("costdept"), i);
            model.setValue("std_entrycostcenter", model.getValue("std_costcenter"), i);
            model.setValue("entrycostcompany", model.getValue("costcompany"), i);
            DynamicObjectCollection expEntrys = trips.get(i).getDynamicObjectCollection("entryentity");
            if (expEntrys != null && expEntrys.size() > 0) {
                for (int j = 0; j < expEntrys.size(); j++) {
                    model.setValue("entrycurrency", model.getValue("currency"), j, i);
                    model.setValue("exchangerate", BigDecimal.ONE, j, i);
                }
            }
            // One id is generated from the entity alias and overwrites whatever id the trip row
            // had, so running this on saved rows replaces their ids.
            long[] ids = DBServiceHelper.genLongIds(trips.get(i).getDataEntityType().getAlias(), 1);
            trips.get(i).set("id", ids[0]);
        }
    }

    default void setFlexAbstract(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            setFlexAbstract(view, i);
        }
    }

    /**
     * Sets the card panel title to the trip's 1-based number (trip index 0 shows as trip 1) and
     * its abstract to the same summary used by setTripLabel. It returns early on an empty entry or
     * a negative index; an index past the end is not checked here.
     */
    default void setFlexAbstract(IFormView view, int tripIndex) {
        DynamicObjectCollection trips = view.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (CollectionUtils.isEmpty(trips) || tripIndex < 0) {
            return;
        }
        CardEntry cardEntry = (CardEntry) view.getControl("tripentry");
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> mapProperty = new HashMap<>(1);
        mapProperty.put("text", String.format(ResManager.loadKDString("第%1$s行程", "", "fi-er-business", new Object[0]), tripIndex + 1));
        mapProperty.put("flexabstract", buildTripInfo(cardEntry.getView(), tripIndex));
        map.put("tripcardpanelap", mapProperty);
        cardEntry.setCustomProperties(cardEntry.getKey(), tripIndex, map);
    }

    /**
     * Chains a trip to the one before it: the origin becomes the previous trip's destination and
     * the start date becomes the previous trip's end date. For example, tripIndex 2 copies row 1's
     * "to" and "enddate". Index 0 is skipped because it has no previous trip, and indexes at or
     * beyond the row count are skipped too.
     */
    default void setTripEntryDefaultValue(IFormView view, int tripIndex) {
        IDataModel model = view.getModel();
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntrys == null || tripEntrys.isEmpty()) {
            return;
        }
        if (tripIndex >= tripEntrys.size() || tripIndex < 1) {
            return;
        }
        DynamicObject tripEntry = tripEntrys.get(tripIndex - 1);
        DynamicObject toPlace = tripEntry.getDynamicObject("to");
        model.setValue("from", ErCommonUtils.getPk(toPlace), tripIndex);
        model.setValue("startdate", tripEntry.getDate("enddate"), tripIndex);
    }

    /**
     * Seeds the multi-traveler field with the applier alone; nothing is changed when no applier is
     * set. The cast requires the applier's primary key to be a Long.
     */
    default void setMultiTravelers(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier != null) {
            Long pkid = (Long) applier.getPkValue();
            Long[] applierIds = {pkid};
            model.setValue("multitravelers", applierIds);
        }
    }

    /**
     * Reads the base-data ids ("fbasedataid_id") from the header multi-select and writes the same
     * id array into the travelers of every trip row. When the header list is empty, trip rows keep
     * their current travelers rather than being cleared.
     */
    default void setTripEntryTravelers(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        DynamicObjectCollection multitravelers = (DynamicObjectCollection) model.getValue("multitravelers");
        Object[] pks = null;
        if (multitravelers != null && multitravelers.size() > 0) {
            pks = multitravelers.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList()).toArray(new Object[0]);
        }

        if (tripEntrys != null && tripEntrys.size() > 0) {
            if (multitravelers != null && multitravelers.size() > 0) {
                for (int i = 0; i < tripEntrys.size(); i++) {
                    this.setTripEntryTravelers(model, pks, i);
                }
            }
        }
    }

    /**
     * A null or empty id array leaves the row's travelers unchanged.
     */
    default void setTripEntryTravelers(IDataModel model, Object[] pks, int index) {
        if (pks != null && pks.length > 0) {
            model.setValue("travelers", pks, index);
        }
    }


    /**
     * A new formatter is created per call; a null date yields "", which buildTripInfo relies on to
     * detect a missing date.
     */
    default String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * A null city yields "", so callers can concatenate without null checks.
     */
    default String formatCity(DynamicObject city) {
        if (city == null) {
            return "";
        }
        return city.getString("name");
    }

    /**
     * Defaults a single expense row to the header currency with rate 1. The trip row is fetched
     * unconditionally, so tripIndex must be valid; an out-of-range rowIndex is simply ignored.
     */
    default void setExpenseEntryDefaultValue(IFormView view, int rowIndex, int tripIndex) {
        IDataModel model = view.getModel();
        DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripIndex);
        DynamicObjectCollection expenseEntry = tripEntry.getDynamicObjectCollection("entryentity");
        if (expenseEntry != null && !expenseEntry.isEmpty() && expenseEntry.size() > rowIndex) {
            model.setValue("entrycurrency", model.getValue("currency"), rowIndex, tripIndex);
            model.setValue("exchangerate", BigDecimal.ONE, rowIndex, tripIndex);
        }
    }

    /**
     * Recomputes one expense row's quote type and exchange rate from its own currency to the
     * header (base) currency. If either currency is unset, or the lookup map lacks a value, the
     * row falls back to quote type "0" and rate 1. The lookup uses the company id, cost company,
     * the trip row, the bizdate and a fixed argument of 5.
     */
    default void setExchangeRate(IFormView view, int rowIndex, int tripIndex) {
        IDataModel model = view.getModel();
        DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripIndex);
        DynamicObjectCollection expenseEntry = tripEntry.getDynamicObjectCollection("entryentity");
        // 本位币
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (expenseEntry != null && !expenseEntry.isEmpty() && expenseEntry.size() > rowIndex) {
            DynamicObject entryCurrency = expenseEntry.get(rowIndex).getDynamicObject("entrycurrency");
            String quoteType = "0";
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (entryCurrency != null && currency != null) {
                long sourceCurrencyId = entryCurrency.getLong("id");
                long targetCurrencyId = currency.getLong("id");
                // The value is unboxed into a primitive long, so a company id must be present
                // whenever both currencies are set.
                long companyId = (Long) model.getValue("company_Id");
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(Long.valueOf(companyId), model.getValue("costcompany"), Long.valueOf(sourceCurrencyId), Long.valueOf(targetCurrencyId), tripEntry, model.getValue("bizdate"), 5);
                quoteType = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
                exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
            }
            // Both fields are written even on the fallback path, so a row that loses its currency
            // is reset to "0" and 1.
            model.setValue("detailquotetype", quoteType, rowIndex, tripIndex);
            model.setValue("exchangerate", exchangeRate, rowIndex, tripIndex);
        }
    }

    /**
     * Switches every expense row of every trip back to the header currency and recomputes its
     * converted amount. For each row it first sets the currency, reads the original amount,
     * fetches rate and quote type, writes them, and only then computes "entryamount" from the
     * original amount, the rate, the header currency's precision and the quote type.
     */
    default void closeMultiCurrency(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");

        for (int i = 0; i < tripEntry.size(); i++) {
            DynamicObjectCollection expenseEntry = tripEntry.get(i).getDynamicObjectCollection("entryentity");

            if (expenseEntry != null && expenseEntry.size() > 0) {
                for (int j = 0; j < expenseEntry.size(); j++) {
                    model.setValue("entrycurrency", currency, j, i);
                    BigDecimal orientryamount = (BigDecimal) model.getValue("orientryamount", j, i);
                    // The header currency is passed as the entry currency, so the lookup is from
                    // the base currency to itself for this trip row.
                    Map<String, Object> exchangeMap = this.refreshExchangeRate(view, tripEntry.get(i), currency);
                    BigDecimal exchangerate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                    String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
                    // The quote type is written only when the model defines "detailquotetype", so
                    // forms without that field still work.
                    if (model.getProperty("detailquotetype") != null) {
                        model.setValue("detailquotetype", quoteType, j, i);
                    }
                    model.setValue("exchangerate", exchangerate, j, i);
                    int currencyPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
                    BigDecimal entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangerate, currencyPrecision, quoteType);
                    model.setValue("entryamount", entryamount, j, i);
                }
            }
        }

    }

    /**
     * Returns the rate lookup result with keys "exchangeRate" and "quoteType", as read by
     * closeMultiCurrency. When the entry currency, header currency or company is missing it
     * returns an empty map, which makes callers fall back to rate 1 and quote type "0".
     */
    default Map<String, Object> refreshExchangeRate(IFormView view, DynamicObject tripEntry, DynamicObject entryCurrency) {
        IDataModel model = view.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, tripEntry, model.getValue("bizdate"), 5);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Only bill statuses "A" and "D" are editable; any other status, including an unset one,
     * counts as read-only.
     */
    default boolean readOnly(IFormView view) {
        return !"A".equals(view.getModel().getValue("billstatus")) && !"D".equals(view.getModel().getValue("billstatus"));
    }

    /**
     * True only when the config value is exactly the string "true"; a missing value yields false.
     */
    default boolean getVihicleFromStdConfig() {
        return StringUtils.equals(ErStdConfig.get("notMultiVehicles"), "true");
    }

    /**
     * Hides one of the two vehicle controls on every trip card: in read-only mode or when the
     * config flag is not "true", "vehicle" is hidden and "vehicles" stays; otherwise "vehicles" is
     * hidden. Cards are addressed by the entry row count, so rows added later are not covered
     * until this runs again.
     */
    default void setVehiclesVisible(IFormView view) {
        String vihicleKey = "";
        if (readOnly(view) || !getVihicleFromStdConfig()) {
            vihicleKey = "vehicle";
        } else {
            vihicleKey = "vehicles";
        }
        CardEntry tripentry = (CardEntry) view.getControl("tripentry");
        for (int i = 0; i < view.getModel().getEntryRowCount("tripentry"); i++) {
            tripentry.setChildVisible(false, i, new String[]{vihicleKey});
        }
    }

    default List<DynamicObject> queryNotReimbursedOrdersByReq(List<Long> reqBillIds, List<String> reqBillNos, Long companyId) {
        // 出差申请单查询订单
        List<DynamicObject> notReimbursedOrderList = new ArrayList<>();
        // With no request ids there is nothing to trace, so an empty list is returned without
        // querying.
        if (reqBillIds == null || reqBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }

        // Traces the bills generated downstream from the given requests, grouped by target bill
        // type; only the trip reimbursement bills in that group are examined below.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill_inter", reqBillIds.toArray(new Long[reqBillIds.size()]));
        // Reimbursements in status "H" are excluded, so order numbers used only on such bills
        // count as not reimbursed.
        QFilter reimburFilter = new QFilter("id", "in", targetBills.get("er_tripreimburse_cardgrid")).and(new QFilter("billstatus", "!=", "H"));
        DynamicObject[] reimburseObjects = BusinessDataServiceHelper.load("er_tripreimburse_cardgrid", "id,tripentry,tripentry.entryentity,ordernum", new QFilter[]{reimburFilter});
        // Collects the order numbers already used by the remaining reimbursements.
        Set<String> existOrderNums = TripNotReimbursedOrderUtil.getExistOrderNums(reimburseObjects);
        // Orders are matched to the requests by their request bill number, not by id.
        QFilter orderFilter = new QFilter("oabillnum", "in", reqBillNos);
        // The exclusion is added only when at least one order number is already used.
        if (existOrderNums != null && !existOrderNums.isEmpty()) {
            orderFilter.and(new QFilter("ordernum", "not in", existOrderNums));
        }

        // 机票订单过滤
        QFilter planeFilter = new QFilter("orderstatus", "!=", "30000").and(QFilter.of("producttype !='2' or servicefeepaytype='1'", new Object[0]));
        // Flight orders get their own status and product/service-fee conditions plus the shared
        // ones; the same orderFilter object is passed unchanged for the other four order
        // categories.
        planeFilter.and(orderFilter);
        return TripNotReimbursedOrderUtil.queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId, true);
    }

    /**
     * Returns id and status of bills of the target type generated from one source bill, leaving
     * out those in status "H".
     */
    default DynamicObjectCollection getExistReimburseBillList(Long sourceBillId, String srcbilltype, String targetBilltype) {
        Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills(srcbilltype, new Long[]{sourceBillId});
        QFilter qFilter = new QFilter("id", "in", targetBillGroup.get(targetBilltype));
        qFilter = qFilter.and(new QFilter("billstatus", "!=", "H"));
        return QueryServiceHelper.query(targetBilltype, "id,billstatus", new QFilter[]{qFilter});
    }

    /**
     * 出差人F7过滤
     *
     * @param view
     */
    default void getF7FilterInfo(IFormView view, String travels) {
        // The listener runs each time the traveler selector opens, so it reads the company and org
        // current at that moment. The system parameter picks the scope: 1 limits to departments
        // under the company, 2 to departments under the root org, and 0 or any other value to the
        // header org's own department (matched by masterid). Each scope also requires enabled
        // records.
        BasedataEdit travelerF7 = (BasedataEdit) view.getControl(travels);
        if (travelerF7 != null) {
            travelerF7.addBeforeF7SelectListener((listener) -> {
                ListShowParameter list = (ListShowParameter) listener.getFormShowParameter();
                IDataModel model = view.getModel();
                DynamicObject company = (DynamicObject) model.getValue("company");
                if (company != null) {
                    int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(company));
                    List<Long> allOrgList;
                    switch (multravelersrange) {
                        case 0:
                        default:
                            DynamicObject dept = (DynamicObject) model.getValue("org");
                            list.getListFilterParameter().setFilter(QFilter.of("entryentity.dpt.masterid=?", new Object[]{dept.get("masterid")}).and(new QFilter("enable", "=", Boolean.TRUE)));
                            break;
                        case 1:
                            allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(ErCommonUtils.getPk(company)), true);
                            list.getListFilterParameter().setFilter((new QFilter("entryentity.dpt.masterid", "in", allOrgList)).and(new QFilter("enable", "=", Boolean.TRUE)));
                            break;
                        case 2:
                            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                            allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(rootOrgId), true);
                            list.getListFilterParameter().setFilter((new QFilter("entryentity.dpt.masterid", "in", allOrgList)).and(new QFilter("enable", "=", Boolean.TRUE)));
                    }
                    // Only ranges 0 and 1 preset the org tree: range 0 roots it at the header org
                    // and range 1 at the company. A value that falls into the default branch (for
                    // example 5) gets the range-0 filter but no preset tree.
                    if (multravelersrange == 0 || multravelersrange == 1) {
                        Long id = ErCommonUtils.getPk(model.getValue("org"));
                        if (multravelersrange == 1) {
                            id = ErCommonUtils.getPk(company);
                        }
                        listener.getFormShowParameter().setCustomParam("initRootOrgId", id);
                        listener.getFormShowParameter().setCustomParam("initOrgId", id);
                    }
                    // Sub-organisations are included for every scope whenever a company is set.
                    list.setCustomParam("isIncludeAllSub", true);
                }
            });
        }
    }

    /**
     * Stores the company's expense-bearing show type as a string on the bill. Type 2 makes both
     * the trip cost department and trip cost company mandatory, type 3 makes only the cost
     * department mandatory, and any other type leaves the mandatory flags as they were.
     */
    default void setTripEntryMustInput(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            model.setValue("expensesassumeshowtypes", String.valueOf(showType));
            if (showType == 2 || showType == 3) {
                FieldEdit entrycostdept = (FieldEdit) view.getControl("entrycostdept");
                if (entrycostdept != null) {
                    entrycostdept.setMustInput(true);
                }
                if (showType == 2) {
                    FieldEdit entrycostcompany = (FieldEdit) view.getControl("entrycostcompany");
                    if (entrycostcompany != null) {
                        entrycostcompany.setMustInput(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts to a changed cost department on trip row rowIndex; a null department or missing
     * company stops early. The show type and the company's cost-org use mode decide the follow-up
     * steps.
     */
    default void entryCostDeptChange(IFormView view, DynamicObject costDept, int rowIndex) {
        if (costDept == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }
        Long costDeptId = (Long) costDept.getPkValue();
        int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
        // Use mode "0" is the mode in which the cost company is derived from the cost department.
        boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long) company.getPkValue()));
        // Outside show type 3, and only in mode "0", the trip's cost company is replaced by the
        // accounting org derived from the new department and the row's current cost company.
        if (showType != 3) {
            if (isModeOne) {
                DynamicObject costCompany = (DynamicObject) model.getValue("entrycostcompany", rowIndex);
                CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
                Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
                model.setValue("entrycostcompany", costCompanyId, rowIndex);
            }
        }
        // In the other use mode the cost center is refreshed instead: show type 3 derives it from
        // the department, other types reset it to the entry default.
        if (!isModeOne) {
            //成本部门使用方式-成本利润分离
            if (showType == 3) {
                //入口费用承担形式为成本中心
                ErCostCenterUtil.setCostCenterByCostDept(view, "tripentry", costDept, rowIndex, -1);
            } else {
                //带入默认值
                ErCostCenterUtil.initEntryCostCenter(model, "tripentry", rowIndex, -1);
            }

        }
        // The first trip row drives the header: with show type 2 or 3 its department is copied to
        // the bill's cost department.
        if (rowIndex == 0) {
            if (showType == 2 || showType == 3) {
                model.setValue("costdept", costDeptId);
            }
        }
    }

    /**
     * Mirrors the first trip's cost company into the header, but only under show type 2; other
     * rows and types change nothing.
     */
    default void entryCostCompanyChange(IFormView view, int index, DynamicObject propValue) {
        IDataModel model = view.getModel();
        Object company = model.getValue("company");
        if (company == null) {
            return;
        }
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
        if (showType == 2 && index == 0) {
            model.setValue("costcompany", propValue);
        }
    }


    /**
     * Restricts the expense item selector to the items listed in the business item's
     * "tripexpenseitementity" rows. The listener is registered only if a business item is set at
     * registration, and it rereads the business item when the selector opens; if no ids are found,
     * no filter is applied.
     */
    default void expenseitemF7Filter(IFormView view) {
        IDataModel model = view.getModel();
        BasedataEdit expenseitem = (BasedataEdit) view.getControl("expenseitem");
        BasedataEdit bizitemview = (BasedataEdit) view.getControl("bizitem");
        if (expenseitem != null && bizitemview != null && model.getValue("bizitem") != null) {
            expenseitem.addBeforeF7SelectListener((listener) -> {
                ListShowParameter list = (ListShowParameter) listener.getFormShowParameter();
                DynamicObject bizitem = (DynamicObject) model.getValue("bizitem");
                if (bizitem != null && bizitem.containsProperty("tripexpenseitementity") && bizitem.getDynamicObjectCollection("tripexpenseitementity") != null && bizitem.getDynamicObjectCollection("tripexpenseitementity").size() > 0) {
                    Set<Long> numberSet = (Set) bizitem.getDynamicObjectCollection("tripexpenseitementity").stream().filter((it) -> it != null && it.getDynamicObject("tripexpenseitem") != null).map((it) -> it.getLong("tripexpenseitem.id")).collect(Collectors.toSet());
                    if (numberSet != null && !numberSet.isEmpty()) {
                        list.getListFilterParameter().setFilter(new QFilter("id", "in", numberSet));
                    }

                }
            });
        }
    }

    /**
     * Clears an expense row's item when it is not among the business item's listed items. If the
     * business item has no such list, or it is empty, the current item is kept, matching the
     * unfiltered selector above.
     */
    default void clearExpenseItem(IFormView view, int rowindex, int parentIndex) {
        IDataModel model = view.getModel();
        BasedataEdit expenseitemView = (BasedataEdit) view.getControl("expenseitem");
        BasedataEdit bizitemview = (BasedataEdit) view.getControl("bizitem");
        if (expenseitemView != null && bizitemview != null && model.getValue("bizitem") != null) {
            DynamicObject expenseitem = (DynamicObject) model.getValue("expenseitem", rowindex, parentIndex);
            DynamicObject bizitem = (DynamicObject) model.getValue("bizitem");
            if (expenseitem != null && bizitem != null && bizitem.containsProperty("tripexpenseitementity") && bizitem.getDynamicObjectCollection("tripexpenseitementity") != null && bizitem.getDynamicObjectCollection("tripexpenseitementity").size() > 0) {
                Set<Long> numberSet = (Set) bizitem.getDynamicObjectCollection("tripexpenseitementity").stream().filter((it) -> it != null && it.getDynamicObject("tripexpenseitem") != null).map((it) -> it.getLong("tripexpenseitem.id")).collect(Collectors.toSet());
                if (!numberSet.contains((Long) expenseitem.getPkValue())) {
                    model.setValue("expenseitem", null, rowindex, parentIndex);
                }
            }
        }
    }

    /**
     * Builds, once per source trip id, the default expense items for that trip. The trip's
     * comma-separated "vehicles" string is split and blanks are dropped, so ",x,,y" becomes [x, y]
     * before being passed to getDefaultExpenseItems.
     */
    default Map<String, List<DynamicObject>> getTripExpenseItemInfosMap(Long companyId, DynamicObject saveSourceBill) {
        Map<String, List<DynamicObject>> tripExpenseItemMap = new HashMap<>();
        DynamicObjectCollection sourceTripEntrys = saveSourceBill.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < sourceTripEntrys.size(); i++) {
            DynamicObject sourceTripEntry = sourceTripEntrys.get(i);
            String vehicles = sourceTripEntry.getString("vehicles");
            String sourceTripEntryId = String.valueOf(sourceTripEntry.getPkValue());
            // A trip id already in the map is not recomputed.
            if (tripExpenseItemMap.get(sourceTripEntryId) == null) {
                List<String> collect = Arrays.stream(vehicles.split(",")).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
                List<DynamicObject> tripExpenseItemInfos = getDefaultExpenseItems(companyId, collect);
                tripExpenseItemMap.put(sourceTripEntryId, tripExpenseItemInfos);
            }
        }
        return tripExpenseItemMap;
    }

    /**
     * Fills one target trip with defaults: traveler count, travel area and a fresh set of default
     * expense rows. The trip is located by matching "tripentrysourceid" to the given source id,
     * and the expense items come from the map built by getTripExpenseItemInfosMap under that id as
     * a string.
     */
    default void initDefaultTargetEntryData(Map<String, List<DynamicObject>> tripExpenseItemMap, DynamicObject targetBill, Long tripentrysourceid, int index) {
        //按来源行程id定位目标行程
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < targetTripEntrys.size(); i++) {
            DynamicObject targetTripEntry = targetTripEntrys.get(i);
            if (tripentrysourceid.equals(targetTripEntry.get("tripentrysourceid"))) {
                index = i;
                if (targetTripEntry.getDynamicObjectCollection("travelers") != null && targetTripEntry.getDynamicObjectCollection("travelers").size() > 0) {
                    // The count mirrors the traveler list; with more than one traveler the whole
                    // bill is flagged as multi-traveler.
                    targetTripEntry.set("travelerscount", targetTripEntry.getDynamicObjectCollection("travelers").size());
                    if (targetTripEntry.getDynamicObjectCollection("travelers").size() > 1) {
                        targetBill.set("istravelers", true);
                    }
                }
                break;
            }
        }

        // If no trip matched, the index passed in by the caller is used unchanged.
        DynamicObject targetTripEntry = targetTripEntrys.get(index);
        //行程区域赋值
        Long companyId = ErCommonUtils.getPk(targetBill.get("company"));
        Long currencyId = ErCommonUtils.getPk(targetBill.get("currency"));
        DynamicObject to = targetTripEntry.getDynamicObject("to");
        Long countryId = 0L;
        Long toCityId = 0L;
        if (to != null) {
            toCityId = (Long) to.getPkValue();
            countryId = to.getLong("country.id");
        }
        // The area is filled only when empty: first by destination city, then, if no area is found
        // and the destination has a country, by country. With no destination both ids stay 0, the
        // city lookup uses 0 and the country fallback is skipped.
        if (targetTripEntry.get("tripentryarea") == null) {
            IErTripStdService stdService = new ErTripStdServiceImp();
            DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId, companyId);
            if (tripArea != null) {
                targetTripEntry.set("tripentryarea", tripArea);
            } else {
                if (countryId != null && countryId != 0) {
                    tripArea = stdService.getTripAreaByCountryIdAndCompanyId(countryId, companyId);
                    targetTripEntry.set("tripentryarea", tripArea);
                }
            }
        }
        Date startDate = (Date) targetTripEntry.get("startdate");
        Date endDate = (Date) targetTripEntry.get("enddate");
        DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
        if (entryentitys != null && entryentitys.size() > 0) {
            // Existing expense rows are always removed before the item list is checked, so a trip
            // with no default items ends up with no expense rows.
            entryentitys.clear();
        }
        List<DynamicObject> tripExpenseItemInfos = tripExpenseItemMap.get(String.valueOf(tripentrysourceid));
        if (tripExpenseItemInfos == null || tripExpenseItemInfos.isEmpty()) {
            return;
        }
        boolean configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);
        // Offset is allowed only if both the company parameter and the taxpayer check agree; each
        // row then also needs its item's own "isoffset" flag.
        configOffset = configOffset && isOrgOffset;
        Integer entrySeq = 0;
        // The standard currency setting is looked up by destination country and company, once for
        // all rows.
        DynamicObject set = TripStandControlUtils.getStdCurrencySet(countryId, companyId);
        // Unless "TravelCurrencyControl" is "1", the standard currency of a row comes from this
        // setting; otherwise it stays the bill currency.
        boolean notOriCurrencyControl = !"1".equals(ErStdConfig.get("TravelCurrencyControl"));
        // Ids for all new rows are generated in one batch sized to the item count, and idIndex
        // walks through them in order.
        long[] expenseIds = ORM.create().genLongIds(targetBill.getDataEntityType().getName(), tripExpenseItemInfos.size());
        int idIndex = 0;
        for (DynamicObject tripExpenseItemInfo : tripExpenseItemInfos) {
            DynamicObject entry = entryentitys.addNew();
            entry.set("id", expenseIds[idIndex++]);
            entry.set("expenseitem_id", tripExpenseItemInfo.getPkValue());
            entry.set("entrycurrency_id", currencyId);
            entry.set("exchangerate", BigDecimal.ONE);
            Long stdentrycurrency = currencyId;
            // 是否开启原币控制参数
            if (notOriCurrencyControl && set != null) {
                // With "applytoall" every row takes the setting's currency; otherwise the
                // setting's row for the same expense item is used, and with no such row the bill
                // currency stays.
                if (set.getBoolean("applytoall")) {
                    //使用全部
                    stdentrycurrency = ErCommonUtils.getPk(set.get("currency"));
                } else {
                    //按照费用项目
                    DynamicObject entryCur = set.getDynamicObjectCollection("entry").stream()
                            .filter(m -> Objects.equals(tripExpenseItemInfo.getPkValue(),
                                    ErCommonUtils.getPk(m.get("expenseitem")))
                            ).findFirst().orElse(null);
                    if (entryCur != null) {
                        stdentrycurrency = ErCommonUtils.getPk(entryCur.get("entrycurrency"));
                    }
                }
            }
            entry.set("stdentrycurrency_id", stdentrycurrency);
            entry.set("detailquotetype", "0");
            entry.set("offset", configOffset && tripExpenseItemInfo.getBoolean("isoffset"));
            entry.set("taxrate", tripExpenseItemInfo.get("taxrate"));
            // Sequence numbers are 1-based: the first item gets 1, the second 2.
            entry.set("seq", entrySeq += 1);
            // The default day count is the number of stay days between the trip dates; items with
            // attribute "1" use the company's subsidy day count instead.
            BigDecimal calDaycount = CommonServiceHelper.getLiveDaysByDate(startDate, endDate);
            if ("1".equals(tripExpenseItemInfo.getString("attribute"))) {
                //计补贴天数
                calDaycount = CommonServiceHelper.getSubsidyDaysByDate(startDate, endDate, companyId);
            }
            entry.set("caldaycount", calDaycount);
            entry.set("isdefault", Boolean.TRUE);
            entry.set("itemfrom", ItemFrom.Manual.getValue());
            // Every generated row starts with settlement type "1", so whether the travelers link
            // below is copied depends only on whether that equals the month-settlement code.
            entry.set("settlementtype", "1");
            //行程联动关联费用信息
            DynamicObjectCollection tripTravlers = targetTripEntry.getDynamicObjectCollection("travelers");
            if (!SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(entry.getString("settlementtype"))) {
                entry.set("trip2travelers", tripTravlers);
                entry.set("trip2travelerscount", tripTravlers == null ? 0 : tripTravlers.size());
            }
        }
    }

    /**
     * Starts from the company's trip expense items flagged "isdefault". When the
     * "needcarryvehicle" parameter is "1", each vehicle's mapped item is moved to the front of the
     * list, or added there if it was not a default.
     */
    default List<DynamicObject> getDefaultExpenseItems(Long companyId, List<String> vehicles) {
        List<DynamicObject> tripExpenseItems = CoreBaseBillServiceHelper.getTripExpenseItems(companyId);
        //行程对应费用项目
        Map<Object, DynamicObject> tripExpItemMaps = tripExpenseItems.stream().filter(e -> e != null).collect(Collectors.toMap(e -> e.getPkValue(), e -> e));
        List<DynamicObject> defaultList = tripExpenseItems.stream().filter(item -> Boolean.TRUE.equals(item.getBoolean("isdefault"))).collect(Collectors.toList());
        String needCarryVehicle = (String) ErCommonUtils.getEMParameter(companyId.longValue(), "needcarryvehicle");
        if (needCarryVehicle != null && "1".equals(needCarryVehicle)) {
            // 携带交通工具
            for (int i = 0; i < vehicles.size(); i++) {
                String vehicle = vehicles.get(i);
                //交通工具对应费用项目
                Long vehicleItem = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vehicle);
                DynamicObject vehicleExpenseItem = tripExpItemMaps.get(vehicleItem);
                if (vehicleExpenseItem != null) {
                    // Each moved item is inserted at index 0, so later vehicles end up first:
                    // vehicles [A, B] give B's item, then A's item, then the other defaults.
                    defaultList.remove(vehicleExpenseItem);
                    defaultList.add(0, vehicleExpenseItem);
                }
            }
        }
        return defaultList;
    }

    /**
     * 设置开始截止日期可选范围
     *
     * @param view
     */
    default void setTripDateRangeMin(IFormView view) {
        // Sets today as the earliest selectable trip date, but only when the company's
        // date-select-range parameter is "1" and the form has the "tirpdate" control.
        IDataModel model = view.getModel();
        DateRangeEdit tripDate = (DateRangeEdit) view.getControl("tirpdate");
        LocalDate now = LocalDate.now();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if (tripDate != null && StringUtils.equals("1", ErCommonUtils.getTripDateSelectRange(companyId))) {
            tripDate.setMinDate(ErCommonUtils.getDateFromLocalDate(now));
        }
    }

    /**
     * 按费用分录是否有数据显示或隐藏费用分录的列
     *
     * @param view
     */
    default void setEntryFieldVisisble(IFormView view) {
        // Shows or hides the currency, rate and amount columns depending on whether trips have
        // expense rows. Each pass of the loop overwrites the previous one, so the last trip
        // decides: trips [with rows, without rows] end with the columns hidden.
        IDataModel model = view.getModel();
        CardEntry tripentryView = (CardEntry) view.getControl("tripentry");
        EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
        if (tripentryView != null && entryGrid != null && model.getEntryRowCount("tripentry") > 0) {
            DynamicObjectCollection tripentrys = model.getEntryEntity("tripentry");
            if (tripentrys != null && tripentrys.size() > 0) {
                for (int i = 0; i < tripentrys.size(); i++) {
                    DynamicObjectCollection expenses = tripentrys.get(i).getDynamicObjectCollection("entryentity");
                    if (expenses != null && expenses.size() != 0) {
                        view.setVisible(true, new String[]{"entrycurrency", "exchangerate", "entryamount"});
                    } else {
                        view.setVisible(false, new String[]{"entrycurrency", "exchangerate", "entryamount"});
                    }
                }
            }
        }
    }

    /**
     * Chooses the international business item and turns on "iscurrency" when the new value is
     * flagged "isinternational"; any other value, including null, chooses the domestic one and
     * turns it off. The business item is written only when the lookup finds one.
     */
    default void setBizItem(IFormView view, Object newValue) {
        IDataModel model = view.getModel();
        DynamicObject bizItem = null;
        if (newValue != null && ((DynamicObject) newValue).containsProperty("isinternational") && Boolean.TRUE.equals(((DynamicObject) newValue).getBoolean("isinternational"))) {
            bizItem = FeeStandardHelper.queryBizItem("InternationalTravel");
            model.setValue("iscurrency", true);
        } else {
            bizItem = FeeStandardHelper.queryBizItem("DomesticTravel");
            model.setValue("iscurrency", false);
        }
        if (bizItem != null) {
            model.setValue("bizitem", bizItem.getPkValue());
        }
    }

    /**
     * 作废或启动行程
     *
     * @param view       视图
     * @param cancelTrip true-作废行程，false-启动行程
     */
    default void tripCancel(IFormView view, boolean cancelTrip) {
        // A primary key that is not a Long is checked as 0. Any message about an existing
        // downstream bill aborts with an exception before the trip row is touched.
        Object pk = view.getModel().getDataEntity().getPkValue();
        String validateDown = TripReqInterUtil.existDownBill(view.getModel().getDataEntityType().getName(), pk instanceof Long ? ((Long) pk).longValue() : 0L);
        if (StringUtils.isNotEmpty(validateDown)) {
            throw new KDBizException(validateDown);
        }
        // Marks the currently selected trip row "1" to cancel or "0" to restart, then runs the
        // "changed" operation.
        view.getModel().setValue("tripcancel", cancelTrip ? "1" : "0", view.getModel().getEntryCurrentRowIndex("tripentry"));
        view.invokeOperation("changed");
    }

    /**
     * 模拟行程区域构建行程日期和行程天数
     *
     * @param view
     */
    default void buildTripDateAndPlace(IFormView view) {
        // Shows the overall trip span: the earliest non-null start date and the latest non-null
        // end date across all trips, plus the day count between them. For example, trips spanning
        // days 1–3 and 2–5 give a span of days 1–5. With no trips nothing is shown.
        IDataModel model = view.getModel();
        DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
        int size = tripentry.size();
        if (size == 0) {
            return;
        }
        OutValue<Date> begin = new OutValue();
        OutValue<Date> end = new OutValue();
        // Sorting by start date and taking the first element gives the minimum start date; rows
        // without a start date are ignored.
        List<DynamicObject> sortByStartDate = (List) tripentry.stream().filter(m -> m.getDate("startdate") != null).sorted(Comparator.comparing(e -> e.getDate("startdate"))).collect(Collectors.toList());
        if (sortByStartDate.size() > 0) {
            sortByStartDate.stream().findFirst().ifPresent(m -> begin.set(m.getDate("startdate")));
        }
        // Sorted descending, so the first element holds the latest end date.
        List<DynamicObject> sortByEndDate = (List) tripentry.stream().filter(m -> m.getDate("enddate") != null).sorted((e1, e2) -> {
            return e2.getDate("enddate").compareTo(e1.getDate("enddate"));
        }).collect(Collectors.toList());
        if (sortByEndDate.size() > 0) {
            sortByEndDate.stream().findFirst().ifPresent(m -> end.set(m.getDate("enddate")));
        }
        Long tripDays = CommonServiceHelper.calcDays(begin.get(), end.get());
        String dayCountStr = String.format(ResManager.loadKDString("%1$s~%2$s，共%3$s天", "ITripReqBillService_0", "fi-er-business", new Object[0]), ErCommonUtils.formatDate(begin.get()), ErCommonUtils.formatDate(end.get()), tripDays);
        Label simtripinfolabelap = (Label) view.getControl("simtripinfolabelap");
        // The label is updated only if the form has that control.
        Optional.ofNullable(simtripinfolabelap).ifPresent(m -> m.setText(dayCountStr));
    }

    /**
     * 模拟行程回调
     *
     * @param view
     * @param currTrips
     */
    default void simTripCallback(IFormView view, DynamicObjectCollection currTrips) {
        // Merges an edited list of simulated trips into the form's trip rows. Row 0 of currTrips
        // carries only the first origin and start date; each later row maps to a form row matched
        // by a non-zero primary key, or to a new row. Properties are copied, origins and start
        // dates are chained, and form rows with no counterpart are deleted. For example, currTrips
        // [head, A, B] against form rows [A, C] updates A at 0, adds B at 2 and deletes C at 1.
        IDataModel sourceModel = view.getModel();
        DynamicObjectCollection sourceTrips = sourceModel.getEntryEntity("tripentry");
        // Fewer than two rows means no real trips came back; the form is left unchanged rather
        // than cleared.
        if (currTrips == null || currTrips.size() < 2) {
            return;
        }
        DataEntityPropertyCollection properties = currTrips.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection sourceProperties = sourceTrips.getDynamicObjectType().getProperties();
        List<Integer> existIndexs = new ArrayList<>(currTrips.size());
        for (int i = 0; i < currTrips.size(); i++) {
            if (i == 0) {
                continue;
            }
            DynamicObject currTrip = currTrips.get(i);
            // Rows with a null or zero key never match, so unsaved form rows are always treated as
            // unmatched.
            Optional<DynamicObject> optional = sourceTrips.stream().filter(m -> m.getPkValue() != null && !Long.valueOf(0L).equals(m.getPkValue()) && Objects.equals(m.getPkValue(), currTrip.getPkValue())).findFirst();
            int index = 0;
            if (!optional.isPresent()) {
                index = sourceModel.createNewEntryRow("tripentry");
            } else {
                index = sourceTrips.indexOf(optional.get());
            }
            existIndexs.add(index);
            for (IDataEntityProperty property : properties) {
                // "sourcetripid" is never copied onto the form row.
                if ("sourcetripid".equals(property.getName())) {
                    continue;
                }
                if (Collections.singletonList("seq").contains(property.getName())) {
                    // The sequence number is set directly on the row entity instead of through
                    // setValue.
                    sourceModel.getEntryEntity("tripentry").get(index).set(property.getName(), currTrip.get(property.getName()));
                } else if ("id".equals(property.getName())) {
                    // An existing non-zero id is kept; otherwise a new id is generated so the row
                    // has one before saving.
                    if (currTrip.get(property.getName()) != null && currTrip.getLong(property.getName()) != 0L) {
                        // 已存在不处理
                    } else {
                        long[] ids = DBServiceHelper.genLongIds(sourceTrips.getDynamicObjectType().getAlias(), 1);
                        sourceModel.getEntryEntity("tripentry").get(index).set(property.getName(), ids[0]);
                    }
                } else if (sourceProperties.containsKey(property.getName())) {
                    // Other properties are copied through setValue, and only when the form's trip
                    // type has a property of the same name.
                    sourceModel.setValue(property.getName(), currTrip.get(property.getName()), index);
                }
            }
            if (i == 1) {
                // 第一个行程取首行的出发地和开始时间
                DynamicObject last = currTrips.get(i - 1);
                sourceModel.setValue("from", last.get("from"), index);
                sourceModel.setValue("startdate", last.get("startdate"), index);
            } else {
                // 行程开始地默认上一个行程目的地，开始时间为上一行程结束时间
                DynamicObject last = currTrips.get(i - 1);
                sourceModel.setValue("from", last.get("to"), index);
                sourceModel.setValue("startdate", last.get("enddate"), index);
            }
        }

        // Collects every form row index and removes those touched above; what remains is deleted
        // in one call.
        List<Integer> index = new ArrayList<>(currTrips.size());
        for (int n = 0; n < sourceModel.getEntryEntity("tripentry").size(); n++) {
            index.add(n);
        }
        index.removeAll(existIndexs);
        if (index.size() > 0) {
            sourceModel.deleteEntryRows("tripentry", index.stream().mapToInt(m -> m).toArray());
        }
    }

    /**
     * 构建行程城市列表数据
     *
     * @param view
     */
    default void buildTripCityListData(IFormView view) {
        // Builds the city list shown in the custom control: the first trip adds two entries
        // (origin with start date, destination with end date and day count), and each later trip
        // adds only its destination. Three trips therefore give four entries. With no trips the
        // method returns before setData, so the control keeps its previous data.
        CustomControl customControl = (CustomControl) view.getControl("ertripcitylist");
        if (customControl == null) {
            return;
        }
        Map map = Maps.newHashMapWithExpectedSize(1);
        JSONArray jsonArray = new JSONArray();
        map.put("list", jsonArray);
        IDataModel model = view.getModel();
        DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
        int size = tripentry.size();
        if (size == 0) {
            return;
        }
        for (int i = 0; i < tripentry.size(); i++) {
            DynamicObject trip = tripentry.get(i);
            JSONObject jsonObject = new JSONObject();
            if (i == 0) {
                jsonObject.put("name", this.formatCity(trip.getDynamicObject("from")));
                jsonObject.put("date", trip.getDate("startdate") == null ? "" : DateUtils.formatString(trip.getDate("startdate"), "yyyy-MM-dd"));
                jsonArray.add(jsonObject);
                JSONObject firstTo = new JSONObject();
                firstTo.put("name", this.formatCity(trip.getDynamicObject("to")));
                firstTo.put("date", trip.getDate("enddate") == null ? "" : DateUtils.formatString(trip.getDate("enddate"), "yyyy-MM-dd"));
                // The day count is read as a long from "tripDay" and formatted by
                // buildCityListDayCountField.
                firstTo.put("daycount", this.buildCityListDayCountField(trip.getLong("tripDay")));
                jsonArray.add(firstTo);
            } else {
                jsonObject.put("name", this.formatCity(trip.getDynamicObject("to")));
                jsonObject.put("date", trip.getDate("enddate") == null ? "" : DateUtils.formatString(trip.getDate("enddate"), "yyyy-MM-dd"));
                jsonObject.put("daycount", this.buildCityListDayCountField(trip.getLong("tripDay")));
                jsonArray.add(jsonObject);
            }
        }
        customControl.setData(map);
    }

    /**
     * 按填单模式在无行程时隐藏行程分录
     *
     * @param view
     */
    default void setTripCardVisible(IFormView view) {
        // When the company's "tripreqbillintermode" parameter is 1, the trip card is visible only
        // if it has rows; in any other mode its visibility is left alone.
        IDataModel model = view.getModel();
        if (SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(model.getValue("company")).longValue(), "tripreqbillintermode") == 1) {
            int count = model.getEntryRowCount("tripentry");
            view.setVisible(count != 0, "tripentry");
        }
    }

    /**
     * Wraps the day count and the localized day unit in parentheses, e.g. 3 becomes "(3天)".
     */
    default String buildCityListDayCountField(Object tripDay) {
        String tian = ResManager.loadKDString("天", "TripBoard_10", "fi-er-business", new Object[0]);
        String template = "(%1$s%2$s)";
        return String.format(template, tripDay, tian);
    }

    /**
     * 初始化行程字段的默认值
     *
     * @param view
     */
    default void initTripReq(IFormView view) {
        // Copies the company's trip request fill mode onto the bill; in mode "1" all trip rows are
        // removed. When a cost company is set, its country becomes the bill's "bdcountry".
        IDataModel model = view.getModel();
        String writebillmode = SystemParamterUtil.getTripReqbillInterMode(ErCommonUtils.getPk(model.getValue("company")));
        model.setValue("writebillmode", writebillmode);
        if ("1".equals(writebillmode)) {
            model.deleteEntryData("tripentry");
        }
        DynamicObject costcompany = (DynamicObject) model.getValue("costcompany");
        if (costcompany != null) {
            model.setValue("bdcountry", costcompany.getLong("country.id"));
        }
    }
}
