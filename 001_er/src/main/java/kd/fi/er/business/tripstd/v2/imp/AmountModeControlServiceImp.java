/*
 * Applies amount-based travel standards to one expense detail entry. matchingTripStands finds one
 * standard per travel document: it loads candidates through the query object and narrows them in
 * memory, and getTripStandDesc turns the resulting map into display text. calcControlAmt and
 * calcOutStdCtrl take a different path: they read the standard ids stored as a JSON object in the
 * entry field "accstandjson" and reload those standards through convertToCollection. calcOverStd
 * hands off to the shared over-standard formula unless the entry opts out of control. The
 * instances share no mutable state; the query object and the logger are set once.
 */
package kd.fi.er.business.tripstd.v2.imp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.tripstd.v2.ITripOverStdFormula;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.ITripStandQuery;
import kd.fi.er.business.tripstd.v2.TripControlAmtFormula;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripStandDescInfo;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 金额模式-控制实现
 */
public final class AmountModeControlServiceImp implements ITripStandControlService {
    private static Log logger = LogFactory.getLog(AmountModeControlServiceImp.class);

    /**
     * Used only by matchingTripStands: it first loads candidates from the database, then picks one
     * of them in memory.
     */
    private ITripStandQuery tripStandQuery = new AmountModeQueryImpl();

    @Override
    public Map<Long,DynamicObject> matchingTripStands(DetailEntryDynamicObjectWrapper entry){
        Map<Long,DynamicObject> tripStandInfoMap = new HashMap<>();

        DynamicObject tripExpenseItem = (DynamicObject) entry.getValueSafe("expenseitem");
        if (tripExpenseItem != null) {
            /* 收集匹配维度 */
            Set<String> dimensions = TripStandControlUtils.collectDimension(
                    (DynamicObject) entry.getValueSafe("bizitem"),
                    tripExpenseItem.getString("attribute"));
            Long companyId = ErCommonUtils.getPk(entry.getValueSafe("company"));
            Long tripExpenseItemId = ErCommonUtils.getPk(entry.getValueSafe("expenseitem"));
            Long tripStandCurrencyId =null;
            // When the config value "TravelCurrencyControl" is "1", standards are looked up in the
            // entry's own currency. Otherwise they are looked up in the standard currency field
            // "stdentrycurrency".
            if("1".equals(ErStdConfig.get("TravelCurrencyControl"))){
                tripStandCurrencyId = ErCommonUtils.getPk(entry.getValueSafe("entrycurrency"));
            }else{
                tripStandCurrencyId = ErCommonUtils.getPk(entry.getValueSafe("stdentrycurrency"));
            }
            Date effectivedate = (Date) entry.getValueSafe("startDate");
            List<Long> travels = this.getTravels(entry);
            // Each travel id can resolve to a different standard organisation, so candidates are
            // queried again on every pass instead of once per entry.
            for (Long travelId:travels
            ) {
                Long tripStandOrg = getTripStandOrg(entry,companyId,travelId);

                // An empty collection comes back when any of the four ids is null or 0, and
                // matchDimensionsInMemory then yields null.
                Collection<DynamicObject> tripStands = tripStandQuery.getTripStandsInDB(tripStandOrg,
                        ErCommonUtils.getPk(entry.getValueSafe("bizitem")),
                        tripExpenseItemId,
                        tripStandCurrencyId);

                logger.info("db size:{},org{},biz{},exp{},cur{}",tripStands.size(),tripStandOrg,
                        ErCommonUtils.getPk(entry.getValueSafe("bizitem")),
                        tripExpenseItemId,
                        tripStandCurrencyId);
                DynamicObject tripStandInfo = tripStandQuery.matchDimensionsInMemory(entry,
                        tripStandOrg,tripStands,dimensions,effectivedate,travelId);
                logger.info("match:{},all:{},dim:{},date:{},travelId:{}",tripStandInfo==null?"null":tripStandInfo.getPkValue(),tripStands.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()),dimensions,effectivedate,travelId);
                // A null match is still put, so the map has one key per travel id whether or not a
                // standard was found.
                tripStandInfoMap.put(travelId,tripStandInfo);
            }

        }
        return tripStandInfoMap;
    }

    @Override
    public String[] getTripStandDesc(Map<Long,DynamicObject> tripStandMap) {
        StringBuilder sb = new StringBuilder();
        if (!tripStandMap.isEmpty()) {
            TripStandDescInfo descInfo = TripStandDescInfo.getInstance(tripStandMap);
            // In Java, "%1s" is a string with a minimum width of 1, so this pattern simply
            // concatenates. For example, "Ann", "100.00", "/天" gives "Ann100.00/天".
            String messageTemple = "%1s%2s%3s";
            for (Map.Entry<DynamicObject, Collection<String>> next : descInfo.getDescInfoMap().entrySet()) {
                String userNameStr = StringUtils.join(next.getValue(),"&");
                DynamicObject tripStandInfo= next.getKey();
                // An actual-reimbursement standard prints only its label, and the amount
                // formatting below is skipped.
                if(tripStandInfo.getBoolean("actualreimtrip")){
                    sb.append(String.format("%1s: %2s",
                            userNameStr,
                            ResManager.loadKDString("实报实销","FeeStandardControlFormPlugin_actualReimExpense","fi-er-formplugin")));
                    sb.append(System.lineSeparator());
                    continue;
                }
                Long userId = RequestContext.get().getCurrUserId();
                DynamicObject currency = tripStandInfo.getDynamicObject("currency");
                DynamicObject tripExpenseitem = tripStandInfo.getDynamicObject("tripexpenseitem");
                Boolean ladderSubsidy = tripStandInfo.getBoolean("isladdersubsidy");
                // An expense item whose attribute is "8" switches to a per-km unit and mileage
                // bands. Any other item uses a per-day unit and day bands.
                boolean myCarForBusiness = tripExpenseitem !=null &&"8".equals(tripExpenseitem.getString("attribute"));
                String unit = myCarForBusiness ?" /km":ResManager.loadKDString("/天", "TripStandardUtils_8", "fi-er-business");
                // The tier rows are printed in stored order. The first row shows only its upper
                // bound, the last row only its lower bound, and middle rows show both. For
                // example, day rows (≤3, 3–7, >7) print as "≤3.0天:a/天 | ( >3.0天,≤7.0天):b/天 |
                // >7.0天:c/天". A single row takes only the first branch.
                if (ladderSubsidy) {
                    DynamicObjectCollection entryEntities = tripStandInfo.getDynamicObjectCollection("entryentity");
                    sb.append(userNameStr).append(':');
                    String startKey,endKey;
                    DecimalFormat decimalFormat ;
                    if (myCarForBusiness) {
                        startKey = "startmileage";
                        endKey = "endmileage";
                        // Mileage keeps two decimals, so 12.5 prints as "12.50". Days keep one
                        // decimal, so 3 prints as "3.0".
                        decimalFormat = new DecimalFormat("#.00");
                    }else {
                        startKey = "startday";
                        endKey = "endday";
                        decimalFormat = new DecimalFormat("#.0");
                    }
                    for (int i = 0; i < entryEntities.size(); i++) {
                        DynamicObject entry = entryEntities.get(i);
                        BigDecimal stepStandardAmount = entry.getBigDecimal("stepstandardamount");
                        String formatInfo = AmountFormatsUtil.formatMoneyByUser(userId, currency, stepStandardAmount);
                        if (i == 0) {
                            sb.append("≤").append(decimalFormat.format(entry.get(endKey))).append(unit.replace("/","")).append(":").append(formatInfo).append(unit);
                        } else if (i == entryEntities.size() - 1) {
                            sb.append(" | ");
                            sb.append(">").append(decimalFormat.format(entry.get(startKey))).append(unit.replace("/","")).append(":").append(formatInfo)
                                    .append(unit);
                        } else {
                            sb.append(" | ");
                            sb.append("( >").append(decimalFormat.format(entry.get(startKey))).append(unit.replace("/","")).append(",");
                            sb.append("≤").append(decimalFormat.format(entry.get(endKey))).append(unit.replace("/","")).append(")").append(":").append(formatInfo)
                                    .append(unit);
                        }
                    }
                }else {
                    String formatInfo = AmountFormatsUtil.formatMoneyByUser(userId, currency, tripStandInfo.getBigDecimal("standardamount"));
                    sb.append(String.format(messageTemple, userNameStr,formatInfo,unit ));

                    /* 旺季金额 */
                    BigDecimal peakSeasonAmount = tripStandInfo.getBigDecimal("peakseasonamount");
                    // The peak-season amount is added only when it is strictly positive.
                    if (peakSeasonAmount.compareTo(BigDecimal.ZERO) > 0) {
                        sb.append(",").append(ResManager.loadKDString("旺季", "TripStandardUtils_9", "fi-er-business"));
                        sb.append(AmountFormatsUtil.formatMoneyByUser(userId, currency, peakSeasonAmount));
                        sb.append(unit);
                    }
                }

                sb.append(System.lineSeparator());
            }
            // People with no standard are listed last under "未设置". This line gets no trailing line
            // separator.
            if (descInfo.getPoorMan()!=null && !descInfo.getPoorMan().isEmpty()){
                sb.append(String.format("%1s: %2s",
                        StringUtils.join(descInfo.getPoorMan(),"&"),
                        ResManager.loadKDString("未设置","TripStandardUtils_7", "fi-er-business")));
            }
        }
        return new String[]{sb.toString(),sb.toString()};
    }

    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry){
        BigDecimal controlAmt = BigDecimal.ZERO;
        String accstandjson = (String)entry.getValueSafe("accstandjson");
        Collection<DynamicObject> tripStandInfos = this.convertToCollection(accstandjson);
        if (tripStandInfos != null && !tripStandInfos.isEmpty()) {
            // "First" follows the value order of the parsed JSON object, which Jackson keeps in
            // insertion order for a plain Map.
            DynamicObject tripStandInfo = tripStandInfos.iterator().next();
            String calcexpr = tripStandInfo.getString("calcexpr");
            if ("1".equals(calcexpr)) {
                controlAmt = TripControlAmtFormula.byDays.calcControlAmt(entry, tripStandInfos);
            } else if ("2".equals(calcexpr)) {
                controlAmt=TripControlAmtFormula.byMiles.calcControlAmt(entry, tripStandInfos);
            }
        }
        return controlAmt;
    }

    /**
     * Expects a JSON object whose values are er_trip_standard primary keys; the keys are ignored.
     * Ids that do not load from the cache are dropped. A JSON parse failure is logged and an empty
     * list is returned.
     */
    private Collection<DynamicObject> convertToCollection(String accstandjson) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String,Object> tripStandMap = null;
        try {
            tripStandMap = objectMapper.readValue(accstandjson,Map.class);
        } catch (JsonProcessingException e) {
            logger.error("accstandjson convert failed",e);
        }
        if (tripStandMap != null) {
            Collection<Object> pks = tripStandMap.values();
            Map<Object,DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(pks.toArray(),
                    "er_trip_standard");
            Collection<DynamicObject> result =  Lists.newArrayListWithExpectedSize(pks.size());
            for (Object pk:pks){
                DynamicObject tripStandInfo = loadFromCache.get(pk);
                if (tripStandInfo != null) {
                    result.add(tripStandInfo);
                }
            }
            return result;
        }

        return Collections.EMPTY_LIST;
    }

    @Override
    public boolean calcOverStd(DetailEntryDynamicObjectWrapper entry){
        // When "useroutstdctrl" is TRUE the entry is never over standard, whatever its amounts.
        boolean overStd;
        // 是否不控制标准
        if (Boolean.TRUE.equals(entry.getValueSafe("useroutstdctrl"))) {
            overStd = false;
        }else {
            ITripOverStdFormula formula = TripOverStdFormula.getInstance();
            overStd = formula.overTripStd(entry);
        }
        return overStd;
    }

    @Override
    public boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper entry){
        String accstandjson = (String) entry.getValueSafe("accstandjson");
        Collection<DynamicObject> tripStandInfos = this.convertToCollection(accstandjson);
        if(tripStandInfos != null && !tripStandInfos.isEmpty()){
            for (DynamicObject tripStandInfo:tripStandInfos) {
                if (tripStandInfo.getBoolean("actualreimtrip")) {
                    return true;
                }
            }
        }
        return false;
    }
}
