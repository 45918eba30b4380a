/*
 * Applies vehicle seat-class travel standards to one expense detail entry. Matching follows the
 * same per-travel-document flow as the amount mode, but it uses the vehicle query and always the
 * standard currency. The description lists the allowed seat names for each group of people. The
 * over-standard check compares the seats chosen on the entry with the standard's seats.
 * calcOutStdCtrl reads the matched standards from the multi-basedata field "vehstands", and there
 * is no amount control.
 */
package kd.fi.er.business.tripstd.v2.imp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.ITripStandQuery;
import kd.fi.er.business.tripstd.v2.TripStandDescInfo;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单单据上交通工具标准配置的控制服务的具体实现
 */
@SuppressWarnings("Duplicates")
public final class VehicleControlServiceImp implements ITripStandControlService {

    /**
     * Loads candidates from the database and picks one of them in memory for each travel id.
     */
    private ITripStandQuery tripStandQuery = new VehicleModeQueryImpl();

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
            // Unlike the amount mode, there is no config switch here; the standard currency field
            // is always used.
            Long tripStandCurrencyId = ErCommonUtils.getPk(entry.getValueSafe("stdentrycurrency"));
            Date effectivedate = (Date) entry.getValueSafe("startDate");
            List<Long> travels = getTravels(entry);
            for (Long travelId:travels
            ) {
                Long tripStandOrg = getTripStandOrg(entry,companyId,travelId);
                Collection<DynamicObject> tripStands = tripStandQuery.getTripStandsInDB(tripStandOrg,
                        ErCommonUtils.getPk(entry.getValueSafe("bizitem")),
                        tripExpenseItemId,
                        tripStandCurrencyId);


                DynamicObject tripStandInfo = tripStandQuery.matchDimensionsInMemory(entry,
                        tripStandOrg,tripStands,dimensions,effectivedate,travelId);
                // A null match is kept, so every travel id appears as a key.
                tripStandInfoMap.put(travelId,tripStandInfo);
            }

        }
        return tripStandInfoMap;
    }

    @Override
    public String[] getTripStandDesc(Map<Long,DynamicObject> tripStandMap) {
        StringBuilder sb = new StringBuilder();
        if (!tripStandMap.isEmpty()) {
            TripStandDescInfo instance = TripStandDescInfo.getInstance(tripStandMap);
            for (Map.Entry<DynamicObject, Collection<String>> next : instance.getDescInfoMap().entrySet()) {
                String userNameStr = StringUtils.join(next.getValue(),"&");
                DynamicObject tripStandInfo= next.getKey();
                if(tripStandInfo.getBoolean("actualreimtrip")){
                    sb.append(String.format("%1s: %2s",
                            userNameStr,
                            ResManager.loadKDString("不控制","TripCtrlSettingsEdit_0", "fi-er-formplugin")));
                    sb.append(System.lineSeparator());
                    continue;
                }
                // "seats" is a multi-basedata collection; each row holds the seat base data under
                // "fbasedataid".
                DynamicObjectCollection multiSeatGrade = tripStandInfo.getDynamicObjectCollection("seats");
                List<String> collect = multiSeatGrade.stream()
                        .map(v -> v.getDynamicObject("fbasedataid"))
                        .map(v -> v.getString("name")) .collect(Collectors.toList());
                sb.append(userNameStr).append(":")
                        .append(StringUtils.join(collect,","))
                        .append(";");
                sb.append(System.lineSeparator());
            }
            if (instance.getPoorMan()!=null && !instance.getPoorMan().isEmpty()){
                sb.append(String.format("%1s: %2s",
                        StringUtils.join(instance.getPoorMan(),"&"),
                        ResManager.loadKDString("未设置","TripStandardUtils_7", "fi-er-business")));
            }
        }
        return new String[]{sb.toString(),sb.toString()};
    }

    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry){
        // Vehicle standards carry no amount, so the control amount is always zero.
        return BigDecimal.ZERO;
    }

    @Override
    public boolean calcOverStd(DetailEntryDynamicObjectWrapper entry){
        DynamicObjectCollection stdseatgrade = (DynamicObjectCollection)entry.getValueSafe("stdseatgrade");
        DynamicObjectCollection mulseatgrade = (DynamicObjectCollection)entry.getValueSafe("mulseatgrade");
        if (stdseatgrade.size() == 0 && mulseatgrade.size() > 0) {
            return true;
        }
        if (stdseatgrade.size() > 0) {
            /* 所选席别中存在标准外的席别即为超标 */
            Set<Object> stdSeatGradePks = (Set)stdseatgrade.stream()
                    .map(v -> v.getDynamicObject("fbasedataid"))
                    .map(v -> v.getPkValue())
                    .collect(Collectors.toSet());
            Set<Object> seatGradePks = (Set)mulseatgrade.stream()
                    .map(v -> v.getDynamicObject("fbasedataid"))
                    .map(v -> v.getPkValue())
                    .collect(Collectors.toSet());
            // The set difference leaves only the chosen seat ids that the standard does not allow.
            seatGradePks.removeAll(stdSeatGradePks);
            if (seatGradePks.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper entry){
        Object vehstands = entry.getValueSafe("vehstands");
        Collection<DynamicObject> tripStandInfos = this.convertToCollection(vehstands);
        if (tripStandInfos != null && !tripStandInfos.isEmpty()) {
            for (DynamicObject tripStandInfo:tripStandInfos) {
                if (tripStandInfo.getBoolean("actualreimtrip")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unwraps "fbasedataid" from each multi-basedata row. Any value that is not a
     * DynamicObjectCollection gives an empty list.
     */
    private Collection<DynamicObject>  convertToCollection(Object multiBasedataVal) {
        Collection<DynamicObject> tripStandInfos = Lists.newArrayListWithExpectedSize(2);
        if (multiBasedataVal instanceof DynamicObjectCollection) {
            DynamicObjectCollection collection = (DynamicObjectCollection) multiBasedataVal;
            for (int i = 0; i < collection.size(); i++) {
                tripStandInfos.add((collection.get(i)).getDynamicObject("fbasedataid"));
            }
        }

        return tripStandInfos;
    }
}
