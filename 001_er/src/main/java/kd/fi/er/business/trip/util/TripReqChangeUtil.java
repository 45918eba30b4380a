/*
 * For each bill in the array marked as a change, keeps a history of trip entry rows that were
 * edited. The stored copies of the bills are loaded once by primary key. Each stored trip row is
 * matched by primary key to the current row and compared over the fields named in the shared
 * mapping table. When any mapped field differs, a row is appended to the current bill's
 * change-history collection. That row holds the stored row's values, its JSON text, the time and
 * the current user. Only the objects passed in are changed; no save is made here.
 */
package kd.fi.er.business.trip.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class TripReqChangeUtil {
    /**
     * Key is the field on the history row, value the field on the trip entry. Every value is read
     * from both the stored and the current trip entry, so it must exist on the trip entry; only the
     * qualified seq pair names the rows' own seq, which each user of the map handles apart.
     */
    private static Map<String, String> TRIPHISTORY_MAPPINGRESULT = new HashMap<>();

    /**
     * Returns the shared map itself, so a caller that adds or removes entries changes what every
     * later comparison and history copy uses.
     */
    public static Map<String, String> getTriphistoryMappingresult() {
        return TRIPHISTORY_MAPPINGRESULT;
    }
    /**
     * 创建映射关系
     */
    static {
        TRIPHISTORY_MAPPINGRESULT.put("historystartdate", "startdate");
        TRIPHISTORY_MAPPINGRESULT.put("historyenddate", "enddate");
        TRIPHISTORY_MAPPINGRESULT.put("historyfromcity", "from");
        TRIPHISTORY_MAPPINGRESULT.put("historytocity", "to");

        TRIPHISTORY_MAPPINGRESULT.put("historyvehicle", "vehicle");
        TRIPHISTORY_MAPPINGRESULT.put("historyvehicles", "vehicles");

        TRIPHISTORY_MAPPINGRESULT.put("historyexpenseitem", "tripexpenseitem");
        TRIPHISTORY_MAPPINGRESULT.put("historycostdept", "entrycostdept");
        TRIPHISTORY_MAPPINGRESULT.put("historycostcompany", "entrycostcompany");
        TRIPHISTORY_MAPPINGRESULT.put("historyproject", "std_project");

        TRIPHISTORY_MAPPINGRESULT.put("historyoriamount", "triporiamount");
        TRIPHISTORY_MAPPINGRESULT.put("historyamount", "tripamount");

        TRIPHISTORY_MAPPINGRESULT.put("historyoriappamount", "triporiaccappamount");
        TRIPHISTORY_MAPPINGRESULT.put("historyappamount", "tripaccappamount");
        TRIPHISTORY_MAPPINGRESULT.put("historytripcurrency", "tripcurrency");
        TRIPHISTORY_MAPPINGRESULT.put("historytripexchangerate", "tripexchangerate");
        TRIPHISTORY_MAPPINGRESULT.put("history_ismulcurrency", "istripmulcurrency");

        TRIPHISTORY_MAPPINGRESULT.put("historytripchangetravel", "travelers");
        TRIPHISTORY_MAPPINGRESULT.put("historyentrymulwayto", "mulwayto");
        TRIPHISTORY_MAPPINGRESULT.put("tripchangehistoryentry.seq", "tripentry.seq");
    }

    public static void recordChangeTrip(DynamicObject[] dynamicObjects) {
        // All stored copies are fetched in one call, keyed by primary key. The entity type is
        // taken from the first element, so the array must be non-empty and hold bills of one type;
        // an empty array throws ArrayIndexOutOfBoundsException here.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(Arrays.stream(dynamicObjects).map(m -> m.getPkValue()).toArray(), dynamicObjects[0].getDynamicObjectType());
        //获取当前传过来的数据
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection tripenrtys = dynamicObject.getDynamicObjectCollection("tripentry");
            Map<Object, DynamicObject> currentTripInfo = new HashMap<>(tripenrtys.size());
            for (DynamicObject tripenrty : tripenrtys) {
                // Current rows are indexed by primary key so each stored row can find its
                // counterpart; two rows sharing a key would keep only the last one put.
                currentTripInfo.put(tripenrty.getPkValue(), tripenrty);
            }
            //如果是变更单据
            if (dynamicObject.getBoolean("ischange")) {
                //如果DB里拿出的数据为空，跳过该单据
                if (dynamicObjectMap.get(dynamicObject.getPkValue()) == null || dynamicObjectMap.get(dynamicObject.getPkValue()).getDynamicObjectCollection("tripchangehistoryentry") == null) {
                    // A bill with no stored copy or no history collection is skipped; the
                    // remaining bills in the array are still processed.
                    continue;
                }
                //拿到原始的单据行
                DynamicObjectCollection oldTripcollection = dynamicObjectMap.get(dynamicObject.getPkValue()).getDynamicObjectCollection("tripentry");
                // Keys are unique within one entry collection, so each group normally holds one
                // row. Collectors.groupingBy throws NullPointerException if a row's key is null.
                Map<Object, List<DynamicObject>> map = oldTripcollection.stream().collect(Collectors.groupingBy(n -> n.getPkValue()));
                //拿到当前单据的变更历史分录
                DynamicObjectCollection oldTripHistoryColl = dynamicObject.getDynamicObjectCollection("tripchangehistoryentry");
                // History rows are added to the bill being processed, not to the stored copy, so
                // the new rows exist only on the objects passed in.
                compareAndDeleteHistoryTripWithOld(map, currentTripInfo, oldTripHistoryColl);
            }
        }
    }


    /**
     * 比较原始单据行与当前单据行，字段有变化时把原始数据记入变更历史分录
     */
    private static void compareAndDeleteHistoryTripWithOld(Map<Object, List<DynamicObject>> oldTripInfoMap, Map<Object, DynamicObject> currentTripInfo, DynamicObjectCollection oldTripHistoryColl) {
        Map<String, String> propetyMapping = TRIPHISTORY_MAPPINGRESULT;
        // With no current rows nothing is recorded, so a bill whose trip rows were all removed
        // gets no history.
        if (propetyMapping.size() == 0 || currentTripInfo.size() == 0) {
            return;
        }

        List<DynamicObject> latestTripChangeList = new ArrayList<>(oldTripInfoMap.size());
        //遍历按单据行pkid分组的map
        for (Map.Entry<Object, List<DynamicObject>> entry : oldTripInfoMap.entrySet()) {
            // Only the first row of each group is used; null or empty groups are skipped.
            if (entry.getValue() != null && entry.getValue().size() > 0) {
                // key 是单据行的 pkid value是单据行对象。
                latestTripChangeList.add(entry.getValue().get(0));
            }
        }

        //遍历最新的单据行信息
        for (DynamicObject oldTripHistoryEntry : latestTripChangeList) {
            //拿到原始的单据行的pkid，去拿当前最新的单据行
            Object srcTripEntryPk = oldTripHistoryEntry.getPkValue();
            DynamicObject currentTrip = currentTripInfo.get(srcTripEntryPk);
            //如果为空 的话，不用处理
            if (currentTrip == null) {
                // A stored row with no current row of the same key records nothing. Current rows
                // with no stored row are never visited, because the loop runs over stored rows
                // only.
                continue;
            }
            // The field loop stops at the first difference; the map's iteration order decides
            // which field is checked first, but not the outcome.
            boolean isEquals = true;
            //遍历字段映射
            for (Map.Entry<String, String> entry : propetyMapping.entrySet()) {
                // The qualified seq pair is the rows' position, not a field of the trip entry.
                if ("tripchangehistoryentry.seq".equals(entry.getKey())) {
                    continue;
                }
                //去拿单个字段的值
                Object oldProprtyValue = oldTripHistoryEntry.get(entry.getValue());
                Object newProprtyValue = currentTrip.get(entry.getValue());
                if(oldProprtyValue != null && newProprtyValue != null) {
                    // Base data values count as equal when their primary keys match, whatever
                    // their other properties hold. Timestamps and other plain values use equals. A
                    // collection on the stored row goes to compareTravels, which casts the current
                    // value to a collection too.
                    if (oldProprtyValue instanceof DynamicObject && newProprtyValue instanceof DynamicObject) {//判断类型是不是baseData  基础资料
                        //如果是基础资料，比较基础资料的id
                        isEquals = ((DynamicObject) oldProprtyValue).getPkValue().equals(((DynamicObject) newProprtyValue).getPkValue());
                    } else if (oldProprtyValue instanceof Timestamp) {
                        //如果是时间类型的
                        isEquals = newProprtyValue.equals(oldProprtyValue);
                    } else if (oldProprtyValue instanceof DynamicObjectCollection) {
                        //如果是明细类型的
                        isEquals = compareTravels((DynamicObjectCollection) oldProprtyValue, (DynamicObjectCollection) newProprtyValue);
                    } else {
                        //比较
                        isEquals = oldProprtyValue.equals(newProprtyValue);
                    }
                }else{
                    // 存在null值的情况下
                    if (oldProprtyValue == newProprtyValue) {
                        // Two nulls count as equal, while one null and one value differ, e.g. no
                        // project stored and a project now set.
                        isEquals = true;
                    }else {
                        isEquals = false;
                    }
                }
                //比较不等，跳出for循环
                if (!isEquals) {
                    break;
                }
            }
            //比较不等，那就复制数据
            if (!isEquals) {
                Date changeDate = new Date();
                // The new row is added before its seq is set, so the collection size read later
                // already counts it.
                DynamicObject newHistory = oldTripHistoryColl.addNew();
                //复制原始单据行的数据
                newHistory.set("srcentryid", oldTripHistoryEntry.getPkValue());
                String srcData = SerializationUtils.toJsonString(oldTripHistoryEntry);
                // The display field keeps at most 100 characters plus an ellipsis, e.g. 250
                // characters of JSON become 103; the full text goes to the tag field.
                newHistory.set("srcentrydata", srcData.length() > 100 ? srcData.substring(0, 100) + "..." : srcData);
                newHistory.set("srcentrydata_tag", srcData);
                newHistory.set("changetime", changeDate);
                newHistory.set("changer", CommonServiceHelper.getUser(CommonServiceHelper.getCurrentUserID()));
                // The changer is set both as a user object and as its id.
                newHistory.set("changer_id", CommonServiceHelper.getCurrentUserID());
                //复制字段信息
                for (Map.Entry<String, String> mappingEntry : TRIPHISTORY_MAPPINGRESULT.entrySet()) {
                    // Multi-select collections are rebuilt row by row, keeping only "fbasedataid".
                    // Every other value is set directly; the qualified seq pair gives the history
                    // row its own seq, after the rows already there.
                    if ("tripchangehistoryentry.seq".equals(mappingEntry.getKey())) {
                        // Because the new row is already in the collection, seq equals its
                        // position counted from one: with two history rows before, the new one
                        // gets 3.
                        newHistory.set("seq", oldTripHistoryColl.size());
                    } else if (oldTripHistoryEntry.get(mappingEntry.getValue()) instanceof DynamicObjectCollection) {
                        // The stored row's value type decides this branch, so the history field
                        // under the same key must be a collection as well.
                        DynamicObjectCollection histroryCollection = newHistory.getDynamicObjectCollection(mappingEntry.getKey());
                        for (DynamicObject d : oldTripHistoryEntry.getDynamicObjectCollection(mappingEntry.getValue())) {
                            DynamicObject n = histroryCollection.addNew();
                            // Each multi-select row copies the base data object and the key that
                            // ErCommonUtils.getPk returns for it.
                            n.set("fbasedataid", d.getDynamicObject("fbasedataid"));
                            n.set("fbasedataid_id", ErCommonUtils.getPk(d.getDynamicObject("fbasedataid")));
                        }
                    } else {
                        // Plain values and single base data are set as read from the stored row.
                        newHistory.set(mappingEntry.getKey(), oldTripHistoryEntry.get(mappingEntry.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Compares two collections by position: they are equal only when the sizes match and each
     * index holds two nulls or two rows with equal primary keys. Order counts, so [A, B] against
     * [B, A] differs.
     */
    private static boolean compareTravels(DynamicObjectCollection oldProprtyValue, DynamicObjectCollection newProprtyValue) {
        if (oldProprtyValue.size() != newProprtyValue.size())
            return false;
        else if (oldProprtyValue.size() == newProprtyValue.size() && newProprtyValue.size() == 0)
            return true;
        else {
            for (int i = 0; i < oldProprtyValue.size(); i++) {
                if (oldProprtyValue.get(i) != null && newProprtyValue.get(i) != null) {
                    if (!oldProprtyValue.get(i).getPkValue().equals(newProprtyValue.get(i).getPkValue())) {
                        return false;
                    }
                }else{
                    if (oldProprtyValue.get(i) != null || newProprtyValue.get(i) != null) {
                        return false;
                    }
                }

            }
            return true;
        }
    }
}
