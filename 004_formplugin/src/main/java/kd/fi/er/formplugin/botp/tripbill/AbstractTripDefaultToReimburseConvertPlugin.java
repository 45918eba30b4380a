/*
 * Fills the expense detail rows (entryentity) under each target tripentry row after the parent has
 * set up the header. For each target bill, initDefaultTargetEntryData reloads company expense
 * items, two parameters and the source bills with their trip entries. It then builds
 * vehicle-to-item and destination-city-to-area lookups in instance fields that the private helpers
 * read later, so those fields must be set before the helpers run. When the cosmicAutoPush option
 * is "true", items come from the applier's accommodation standards matched on area and currency.
 * Otherwise each trip row gets the company default items, with vehicle-matched items moved to the
 * front. initDefaultTargetEntryData_2 writes the actual detail rows in both paths.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.TripExpenseItemServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单下推费用报销单
 * 带出出差申请单和申请的"交通工具"相同的费用项目
 *
 */

public class AbstractTripDefaultToReimburseConvertPlugin extends
		AbstractTripBillToReimburseBotpPlugin {

    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(AbstractTripDefaultToReimburseConvertPlugin.class);

    /**
     * Source bills by id, loaded with their tripentry rows; replaced for each target bill.
     */
    private Map<Object, DynamicObject> srcBillDyObjMap = new HashMap<>();
    /**
     * Vehicle value to expense item id for the company, filled by one batched lookup per target
     * bill.
     */
    private Map<String, Long> vehicleMap = new HashMap<>();
    /**
     * Destination city id to trip area id; when a city is in several areas, only the first area
     * returned is kept.
     */
    private Map<Long, Long> tripAreaMap = new HashMap<>();
    /**
     * Company trip expense items by pk; used to turn vehicleMap ids into item objects.
     */
    private Map<Object, DynamicObject> tripExpItemMaps = null;
    /**
     * Items whose isdefault is true, in the order the service returned them;
     * getDefaultExpenseItems copies this list and never changes it.
     */
    private List<DynamicObject> defaultList = null;
    /**
     * Set from the target bill header at the start of each initDefaultTargetEntryData call and
     * read by the helpers.
     */
    private Long companyId = null;
    /**
     * True only when the company parameter needcarryvehicle equals "1".
     */
    private boolean needCarryVehicle;
    // 抵扣开关
    private boolean configOffset;

    @Override
    @SdkDeprecated
	protected void initDefaultTargetEntryData(DynamicObject targetBill,
                                              Map<String, DynamicProperty> srcfldPro, List<DynamicObject> convertSourceBillRows,
                                              Map<String, Object> targetBillIdMap) {
        // Start time for the elapsed-millisecond log written at the end.
        Long time = System.currentTimeMillis();
        //初始化费用项目
        companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
        List<DynamicObject> tripExpenseItems = CoreBaseBillServiceHelper.getTripExpenseItems(companyId);
        // Null items are dropped; Collectors.toMap throws if two items share a pk, so pks must be
        // distinct.
        tripExpItemMaps = tripExpenseItems
                .stream()
                .filter(e -> e != null)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e));
        defaultList = tripExpenseItems
                .stream()
                .filter(item -> item.getBoolean("isdefault") == Boolean.TRUE)
                .collect(Collectors.toList());

        //是否匹配费用项目 1表示是 0表示否
        String needCarryVehicle_str = (String) ErCommonUtils.getEMParameter(companyId, "needcarryvehicle");
        // A null parameter or any value other than "1" turns vehicle matching off.
        needCarryVehicle = needCarryVehicle_str != null && needCarryVehicle_str.equals("1");
        //先判断总开关是否开启，再判断纳税人是否抵扣
        configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId) && InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);
        // Distinct source ids for this target bill, read through the parent's "id" property.
        Set<Object> srcBillIds = new HashSet<>(convertSourceBillRows.size());
        for (int i = 0; i < convertSourceBillRows.size(); i++) {
            Object srcBillId = srcfldPro.get("id").getValue(convertSourceBillRows.get(i));
            srcBillIds.add(srcBillId);
        }
        String select = "id,tripentry.id,tripentry.vehicle,tripentry.vehicles,tripentry.travelers,tripentry.mulwayto";
        // Loads full source bills, limited to the trip fields needed for vehicles, so tripentry
        // rows are available.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(getSrcMainType().getName(), select, new QFilter("id", "in", srcBillIds).toArray());
        this.srcBillDyObjMap = Stream.of(srcBills).collect(Collectors.toMap(v -> v.get("id"), v -> v));

        //初始化交通工具和"关联费用项目"间的关系
        Set<String> vehicleSet = new HashSet<>();
        // Every comma-separated vehicle of every source trip row is pooled; for example, "a,b"
        // adds "a" and "b".
        for (DynamicObject srcBill : srcBills) {
            DynamicObjectCollection sourceTripEntrys = srcBill.getDynamicObjectCollection("tripentry");
            for (int i = 0; i < sourceTripEntrys.size(); i++) {
                DynamicObject sourceTripEntry = sourceTripEntrys.get(i);
                String vehicles = sourceTripEntry.getString("vehicles");
                vehicleSet.addAll(Arrays.asList(vehicles.split(",")));
            }
        }
        // Each target trip row also adds its single vehicle value and, when set, its destination
        // city for the batched lookups below.
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        Set<Long> toCityIds = new HashSet<>();
        for (DynamicObject targetTripEntry : targetTripEntrys) {
            String vehicle = targetTripEntry.getString("vehicle");
            vehicleSet.add(vehicle);
            DynamicObject to = targetTripEntry.getDynamicObject("to");
            if (null != to) {
                Long toCityId = (Long) to.getPkValue();
                toCityIds.add(toCityId);
            }
        }
        this.vehicleMap = TripExpenseItemServiceHelper
                .getSingleTripExpItemByCompanyAndVehicle(companyId, vehicleSet);
        // One query resolves areas for all destination cities of this bill.
        this.tripAreaMap = batchGetTripAreaByCityIdAndCompanyId(toCityIds);

        // The option defaults to "false"; only the exact string "true" selects the automatic path.
        String autoPush = this.getOption().getVariableValue("cosmicAutoPush", "false");
        if ("true".equals(autoPush)){
            initAutoPushTargetEntryData(targetBill, srcfldPro, convertSourceBillRows);
        } else {
            // Source row i is paired with target tripentry row i, so the two lists must line up by
            // position.
            for (int i = 0; i < convertSourceBillRows.size(); i++) {
                Object srcBillId = srcfldPro.get("id").getValue(convertSourceBillRows.get(i));
                DynamicObject sourceBillDynamicObject = srcBillDyObjMap.get(srcBillId);
                // The map covers all trip rows of that source bill and is keyed by the source
                // tripentry pk as a string.
                Map<String, List<DynamicObject>> tripExpenseItemMap = getTripExpenseItemInfosMap(companyId, sourceBillDynamicObject);
                // The tripentry.id value exists only because the parent added that field to the
                // query.
                Long tripentrysourceid = (Long) srcfldPro.get("tripentry.id").getValue(convertSourceBillRows.get(i));
                initDefaultTargetEntryData_2(tripExpenseItemMap, targetBill, tripentrysourceid, i);
            }
        }
        logger.info("AbstractTripDefaultToReimburseConvertPlugin.initDefaultTargetEntryData 出差申请单下推耗费 {}", (System.currentTimeMillis() - time));
    }

    /**
     * Restricts areas to enabled ones containing the cities and, when the base data filter is
     * non-null, to data visible to the company. The query yields one row per area-city pair; for
     * city 10 in areas 2 and 1 returned in that order, 10 maps to 2.
     */
    private Map<Long, Long> batchGetTripAreaByCityIdAndCompanyId(Set<Long> toCityIds) {
        QFilter filter = new QFilter("entryentity.city.id", "in", toCityIds);
        filter.and(new QFilter("enable", "=", true));
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", companyId);
        if (null != baseFilter) {
            filter.and(baseFilter);
        }
        DynamicObjectCollection tripAreas = QueryServiceHelper.query("er_triparea", "id,entryentity.city.id cityid", new QFilter[]{filter});
        Map<Long, Long> ret = new HashMap<>();
        for (DynamicObject tripArea : tripAreas) {
            Long cityId = tripArea.getLong("cityid");
            if (ret.get(cityId) == null) {
                ret.put(cityId, tripArea.getLong("id"));
            }
        }
        return ret;
    }

    /**
     * Each source trip row gets its own ordered item list, and a key already in the map is not
     * rebuilt. Blank pieces of the comma-separated vehicles value are dropped before matching.
     */
    protected Map<String, List<DynamicObject>> getTripExpenseItemInfosMap(Long companyId, DynamicObject sourceBillDynamicObject) {
        Map<String, List<DynamicObject>> tripExpenseItemMap = new HashMap<>();
        DynamicObjectCollection sourceTripEntrys = sourceBillDynamicObject.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < sourceTripEntrys.size(); i++) {
            DynamicObject sourceTripEntry = sourceTripEntrys.get(i);
            String vehicles = sourceTripEntry.getString("vehicles");
            String sourceTripEntryId = String.valueOf(sourceTripEntry.getPkValue());
            if (tripExpenseItemMap.get(sourceTripEntryId) == null){
                List<String> collect = Arrays.stream(vehicles.split(",")).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
                List<DynamicObject> tripExpenseItemInfos = this.getDefaultExpenseItems(companyId, collect);
                tripExpenseItemMap.put(sourceTripEntryId, tripExpenseItemInfos);
            }
        }
        return tripExpenseItemMap;
    }

    /**
     * 选择费用项目时，匹配交通工具
     */
    private List<DynamicObject> getDefaultExpenseItems(Long companyId, List<String> vehicles) {
        // Works on a copy, so the reordering below never changes the shared defaultList.
        List<DynamicObject> _defaultList = new ArrayList<>(this.defaultList);
        // Each matched vehicle item is moved to the front, so later vehicles end up ahead of
        // earlier ones. For vehicles [plane, train] with items P and T and defaults [X, P], the
        // list becomes [P, X], then [T, P, X]; an item not among the defaults is still inserted.
        if (needCarryVehicle) {
            for (int i = 0; i < vehicles.size(); i++) {
                String vehicle = vehicles.get(i);
                Long vehicleItem = this.vehicleMap.get(vehicle);
                // A vehicle with no mapped item, or an item id with no loaded item, gives null and
                // is skipped.
                DynamicObject vehicleExpenseItem = tripExpItemMaps.get(vehicleItem);
                if (vehicleExpenseItem != null) {
                    _defaultList.remove(vehicleExpenseItem);
                    _defaultList.add(0, vehicleExpenseItem);
                }
            }
        }
        return _defaultList;
    }

    /**
     * Writes detail rows for the target trip row at index, using the item list stored under the
     * string form of tripentrysourceid.
     */
    private void initDefaultTargetEntryData_2(Map<String, List<DynamicObject>> tripExpenseItemMap, DynamicObject targetBill, Long tripentrysourceid, int index) {
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        DynamicObject targetTripEntry = targetTripEntrys.get(index);
        //带出行程目的地对应的行程地区
        DynamicObject to = targetTripEntry.getDynamicObject("to");
        // The trip area is set only when the destination city has a mapped area; otherwise the
        // field keeps its mapped value.
        if (null != to) {
            Long toCityId = (Long) to.getPkValue();
            Long tripAreaId = this.tripAreaMap.get(toCityId);
            if (tripAreaId != null){
                targetTripEntry.set("tripentryarea_id", tripAreaId);
            }
        }
        Long currencyId = ErCommonUtils.getPk(targetBill.get("currency"));
        String vehicle = targetTripEntry.getString("vehicle");
        // The item mapped to this row's vehicle; a detail row with the same item is marked
        // isdefault below.
        Long currentTripEntryTripItemId = vehicleMap.get(vehicle);
        Date startDate = (Date) targetTripEntry.get("startdate");
        Date endDate = (Date) targetTripEntry.get("enddate");
        Long tirpCurrencyId = ErCommonUtils.getPk(targetTripEntry.get("tripcurrency"));
        DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
        // The key must be built with String.valueOf, as in the map builders, or the lookup misses
        // and no rows are added.
        List<DynamicObject> tripExpenseItemInfos = tripExpenseItemMap.get(String.valueOf(tripentrysourceid));
        if (tripExpenseItemInfos == null){
            //如果没有默认的费用项目，直接返回，防止空指针异常
            return;
        }
        // Rows added here are numbered 1, 2, 3 and so on in item order.
        Integer entrySeq = 0;
        for (DynamicObject tripExpenseItemInfo : tripExpenseItemInfos) {
            DynamicObject entry = entryentitys.addNew();
            entry.set("expenseitem_id", tripExpenseItemInfo.getPkValue());
            //初始化汇率和原币
            entry.set("exchangerate", targetTripEntry.getBigDecimal("tripexchangerate"));
            entry.set("entrycurrency", targetTripEntry.getDynamicObject("tripcurrency"));
            entry.set("detailquotetype", (String) targetTripEntry.get("tripquotetype"));
            // Set only when the row's trip currency differs from the header currency; for example,
            // trip currency 2 against header currency 1 sets the flag.
            if (tirpCurrencyId != null && tirpCurrencyId.compareTo(currencyId) != 0){
                entry.set("isMulticurrency", Boolean.TRUE);
            }
            entry.set("pic", tripExpenseItemInfo.get("expenseitemicon"));
            //设置是否抵扣
            entry.set("offset", configOffset && tripExpenseItemInfo.getBoolean("isoffset"));
            //设置税率
            entry.set("taxrate", tripExpenseItemInfo.get("taxrate"));
            // Pre-increment stores the already increased value, so the first row gets 1.
            entry.set("seq", entrySeq += 1);
            //天数
            entry.set("daycount", targetTripEntry.get("tripday"));
            //默认按住宿天数计算，属性为1的费用项目按补助天数计算
            BigDecimal calDaycount = CommonServiceHelper.getLiveDaysByDate(startDate, endDate);
            // Items with attribute "1" use subsidy days for the company; all others keep the
            // lodging days from the start and end dates.
            if (tripExpenseItemInfo.getString("attribute").equals("1")) {
                calDaycount = CommonServiceHelper.getSubsidyDaysByDate(startDate, endDate, companyId);
            }
            //天数计算
            entry.set("caldaycount", calDaycount);
            entry.set("trip2startdate", startDate);
            entry.set("trip2enddate", endDate);
            // Objects.equals also handles a null vehicle item id, which marks no row.
            if (Objects.equals(tripExpenseItemInfo.getPkValue(), currentTripEntryTripItemId)) {
                entry.set("isdefault", Boolean.TRUE);
            }
            entry.set("itemfrom", ItemFrom.Manual.getValue());
            entry.set("settlementtype", "1");
        }
    }
    //自动下推时，按差旅标准带出补助项目：
    //只带出控制类型为1、标准地区与行程目的地地区一致、且标准币别与行程币别一致的项目。
    private void initAutoPushTargetEntryData(DynamicObject targetBill, Map<String, DynamicProperty> srcfldPro, List<DynamicObject> convertSourceBillRows) {
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        Long userID = ErCommonUtils.getPk(targetBill.get("applier"));
        // Standards for the applier and company; a null result means no automatic items.
        DynamicObject[] accmodationStds = tripStdService.getAccmodationStdByUserId(userID, companyId);

        DynamicObjectCollection tripEntry = targetBill.getDynamicObjectCollection("tripentry");
        // Only rows with a destination are handled. A null area from tripAreaMap matches only
        // standard rows whose area pk is also null.
        for (int i = 0;i < tripEntry.size();i++){
            DynamicObject entry = tripEntry.get(i);
            DynamicObject to = entry.getDynamicObject("to");
            if (null != to){
                Long toCityId = (Long) to.getPkValue();
                Long tripAreaId = this.tripAreaMap.get(toCityId);

                Long tripCurrencyId = ErCommonUtils.getPk(entry.get("tripcurrency"));
                ArrayList<DynamicObject> tripExpenseItemInfos = new ArrayList<>();
                if (null != accmodationStds){
                    for(DynamicObject accmodationStd : accmodationStds){
                        DynamicObjectCollection entryEntity = accmodationStd.getDynamicObjectCollection("entryentity");
                        for(DynamicObject entity : entryEntity){
                            //补助类型
                            DynamicObject tripExpenseItem = entity.getDynamicObject("tripstandardtype");
                            if (tripExpenseItem == null){
                                continue;
                            }
                            //标准地区
                            Long stdTripAreaId = ErCommonUtils.getPk(entity.get("triparea"));
                            //用户补贴类型
                            String ctrlType = tripExpenseItem.getString("ctrltype");
                            //币别
                            Long currencyId = ErCommonUtils.getPk(entity.get("currency"));
                            if ("1".equals(ctrlType)
                                    && Objects.equals(tripAreaId, stdTripAreaId)
                                    && Objects.equals(currencyId, tripCurrencyId)){
                                tripExpenseItemInfos.add(tripExpenseItem);
                            }
                        }
                    }
                }
                // Rows with no matching standard item get no detail rows.
                if (!tripExpenseItemInfos.isEmpty()){
                    Map<String, List<DynamicObject>> tripExpenseItemMap = new HashMap<>();
                    // The target row's own pk serves both as the map key and as tripentrysourceid,
                    // so initDefaultTargetEntryData_2 finds the list; i keeps the row position.
                    Long entryId = ErCommonUtils.getPk(entry);
                    tripExpenseItemMap.put(String.valueOf(entryId), tripExpenseItemInfos);
                    initDefaultTargetEntryData_2(tripExpenseItemMap, targetBill, entryId, i);
                }
            }
        }
    }
}
