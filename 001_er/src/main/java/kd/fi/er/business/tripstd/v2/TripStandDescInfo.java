/*
 * Groups matched trip standards by the travellers who share them, for building standard
 * descriptions. The factory rejects a null or empty user-to-standard map, and the constructor does
 * all the work up front. It resolves user names, records travellers without a standard, flags
 * whether any matched standard is actual-reimbursement, and maps each distinct standard to the
 * names of the travellers using it. The getters only expose these results.
 */
package kd.fi.er.business.tripstd.v2;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TripStandDescInfo {
    /**
     * 标准信息Map
     */
    private Map<Long, DynamicObject> tripStandMap;

    /**
     * 未匹配出差标准的同行人
     */
    private Set<String> poorMan = null;

    /**
     * 是否实报实销（其中某一个同行人）设置为true
     */
    private boolean actualReimTrip = false;

    /**
     * Map<DynamicObject, Collection<String>> 标准对象、出差人集合
     */
    private Map<DynamicObject, Collection<String>> descInfoMap;

    private TripStandDescInfo(Map<Long, DynamicObject> tripStandMap) {
        this.tripStandMap = tripStandMap;
        initInfo();
    }

    /**
     * Throws KDException for a null or empty map, so an instance always has at least one
     * traveller.
     */
    public static TripStandDescInfo getInstance(Map<Long, DynamicObject> tripStandMap) {
        if ((tripStandMap == null) || (tripStandMap.size() <= 0)) {
            throw new KDException("tripStandMap is null");
        }
        return new TripStandDescInfo(tripStandMap);
    }

    private void initInfo() {
        Set<Map.Entry<Long, DynamicObject>> tripStandEntrySet = tripStandMap.entrySet();
        Set<Long> userIds = tripStandMap.keySet();
        // One query fetches the names of all users in the map; a user missing from bos_user yields
        // a null name in the later sets.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", userIds)});
        // userId - userName
        Map<Long, String> userNameMap = query.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("name")));

        // tripStand Id - tripStand
        Map<Long, DynamicObject> tempMap = Maps.newHashMapWithExpectedSize(tripStandMap.size());
        descInfoMap = Maps.newHashMapWithExpectedSize(tripStandMap.size());

        for (Map.Entry<Long, DynamicObject> entry : tripStandEntrySet) {
            Long userId = entry.getKey();
            DynamicObject tripStandInfo = entry.getValue();
            if (tripStandInfo == null) {
                // 无任何标准，记录未匹配标准的同行人
                if (poorMan == null) {
                    poorMan = Sets.newHashSetWithExpectedSize(2);
                }
                poorMan.add(userNameMap.get(entry.getKey()));
            } else {
                if (tripStandInfo.getBoolean("actualreimtrip")) {
                    actualReimTrip = true;
                }
                // Standards are grouped by primary key, not by object identity: tempMap keeps the
                // first object seen for each key, and that object keys descInfoMap. If travellers
                // A and B both match standard 7, even as separate instances, the result is one
                // entry mapping that first instance to {A, B}.
                if (tempMap.containsKey((Long) tripStandInfo.getPkValue())) {
                    Collection<String> userSet = descInfoMap.get(tempMap.get((Long) tripStandInfo.getPkValue()));
                    if (userSet == null) {
                        userSet = Sets.newHashSetWithExpectedSize(2);
                        userSet.add(userNameMap.get(userId));
                    } else {
                        userSet.add(userNameMap.get(userId));
                    }
                } else {
                    tempMap.put((Long) tripStandInfo.getPkValue(), tripStandInfo);
                    Set<String> userSet = Sets.newHashSetWithExpectedSize(2);
                    userSet.add(userNameMap.get(userId));
                    descInfoMap.put(tripStandInfo, userSet);
                }
            }
        }
    }

    public Set<String> getPoorMan() {
        return poorMan;
    }

    public boolean isActualReimTrip() {
        return actualReimTrip;
    }

    public Map<DynamicObject, Collection<String>> getDescInfoMap() {
        return descInfoMap;
    }
}
