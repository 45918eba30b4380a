/*
 * Reads and writes rows of the er_tripsync_datamapping entity, each pairing an internal data id or
 * number with an outside id or number for a given server and data type. The two save methods take
 * a list of models and look up which rows already exist for the first model's server and data
 * type. They then insert the unmatched entries and update the matched ones by primary key. The
 * lookup methods build a filter on server, datatype and a key set, then pass it to one of two
 * helpers that load rows from cache and fold them into a key-to-value map. getBudgetCenterId uses
 * a config value to pick an organization id from a bill and maps it through a caller-supplied map.
 */
package kd.fi.er.business.trip.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;

import org.apache.commons.lang3.StringUtils;

public class TripSyncDataMappingUtil {

    private static Log logger = LogFactory.getLog(TripSyncDataMappingUtil.class);

    public static final String ORG = "bos_org";
    public static final String USER = "bos_user";
    public static final String TRIPREQ = "er_tripreq";
    public static final String TRIPREQ_INTER = "er_tripreqbill_inter";
    public static final String DAILYVEHICLE = "er_dailyvehicle";
    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";

    /**
     * 批量保存对应关系（按innerdataid或number匹配已有数据）
     * @param dataMappingList
     */
    public static void saveTripSyncDataMapping(List<TripSyncDataMappingModel> dataMappingList) {
        // A null or empty list does nothing; otherwise the first element supplies server and
        // datatype for every lookup, so all entries are expected to share them.
        if (dataMappingList == null || dataMappingList.size() < 1 ) {
            return;
        }
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_tripsync_datamapping");

        TripSyncDataMappingModel model = dataMappingList.get(0);

        Set<Long> ids = dataMappingList.stream().filter(v -> null != v.getInnerdataid())
                          .map(v -> v.getInnerdataid()).collect(Collectors.toSet());
        Set<String> numbers = dataMappingList.stream().filter(v -> null != v.getNumber())
                .map(v -> v.getNumber()).collect(Collectors.toSet());

        // Only the first model decides which lookup fills mappingData. If it has an innerdataid,
        // the map is keyed by innerdataid. If it also has a number, the number lookup replaces
        // that map, which is then keyed by number. Values are outdataid in both cases.
        HashMap<Object, Object> mappingData = Maps.newHashMapWithExpectedSize(16);
        if (model.getInnerdataid() != null) {
            mappingData = getIdsDataMappingMap(model.getServer(), model.getDatatype(), ids);
        }
        if (model.getNumber() != null) {
            mappingData = getNumsDataMappingMap(model.getServer(), model.getDatatype(), numbers);
        }
        // This second lookup maps innerdataid to the row's primary key, so matched entries can be
        // updated in place instead of inserted again.
        QFilter idFilter = new QFilter("server", "=", model.getServer());
        idFilter.and(new QFilter("datatype", "=", model.getDatatype()));
        idFilter.and(new QFilter("innerdataid", "in", ids));
        HashMap<Object, Object> idMappingData = (HashMap<Object, Object>)getDataMappingMapByFilter(idFilter, "innerdataid", "id");

        List<DynamicObject> dynamicObjects = new LinkedList<>();
        HashMap<Object, Object> finalMappingData = mappingData;
        dataMappingList.stream().forEach(dataMapping -> {
            DynamicObject dataMappingInfo = new DynamicObject(billType);
            dataMappingInfo.set("server", dataMapping.getServer());
            dataMappingInfo.set("datatype", dataMapping.getDatatype());
            // createtime is set only when the innerdataid is not a key of mappingData. When that
            // map is keyed by String numbers, a Long innerdataid is never among its keys, so
            // createtime is always set.
            if (!finalMappingData.containsKey(dataMapping.getInnerdataid())) {
                dataMappingInfo.set("createtime", dataMapping.getCreatetime());
            }
            // modifytime is the time of this call, not a value taken from the model.
            dataMappingInfo.set("modifytime", new Date());
            if (dataMapping.getNumber() != null) {
                dataMappingInfo.set("number", dataMapping.getNumber());
            }
            if (dataMapping.getInnerdataid() != null) {
                dataMappingInfo.set("innerdataid", dataMapping.getInnerdataid());
            }
            if (dataMapping.getOutdataid() != null) {
                dataMappingInfo.set("outdataid", dataMapping.getOutdataid());
            }
            // Attaching the stored primary key is what makes the later update reach the existing
            // row; entries not found in idMappingData carry no id.
            if (idMappingData.containsKey(dataMapping.getInnerdataid())) {
                dataMappingInfo.set("id", idMappingData.get(dataMapping.getInnerdataid()));
            }
            dynamicObjects.add(dataMappingInfo);
        });
        if (dynamicObjects.size() > 0) {
            List <DynamicObject> updateDynamicObjects = new LinkedList <>();
            List <DynamicObject> newAddDynamicObjects = new LinkedList <>();
            logger.info("Line 57 待新增数据" + dynamicObjects);
            // Branch order matters: a nonzero innerdataid found in the map is tried first, then a
            // number found in the map, then a nonzero innerdataid not found, then a nonempty
            // number not found. Example: with mappingData {101: 5}, an entry with innerdataid 101
            // goes to the update list and one with 102 goes to the insert list. An entry whose
            // innerdataid is null or 0 and whose number is missing or empty matches no branch and
            // is neither saved nor updated.
            dynamicObjects.forEach(dynamicObject -> {
                if (dynamicObject.get("innerdataid") != null
                        && dynamicObject.getLong("innerdataid") != 0L
                        && finalMappingData.containsKey(dynamicObject.get("innerdataid"))) {
                    updateDynamicObjects.add(dynamicObject);
                } else if (dynamicObject.get("number") != null
                        && StringUtils.isNotEmpty(dynamicObject.getString("number"))
                        && finalMappingData.containsKey(dynamicObject.get("number"))) {
                    updateDynamicObjects.add(dynamicObject);
                } else if (dynamicObject.get("innerdataid") != null
                        && dynamicObject.getLong("innerdataid") != 0L
                        && !finalMappingData.containsKey(dynamicObject.get("innerdataid"))) {
                    newAddDynamicObjects.add(dynamicObject);
                } else if (dynamicObject.get("number") != null
                        && StringUtils.isNotEmpty(dynamicObject.getString("number"))
                        && !finalMappingData.containsKey(dynamicObject.get("number"))) {
                    newAddDynamicObjects.add(dynamicObject);
                }
            });
            // Inserts and updates run inside one required transaction. If either call throws, the
            // transaction is marked for rollback and the error is rethrown as a RuntimeException,
            // which the outer catch wraps once more.
            try (TXHandle txHandle = TX.required()){
                try {
                    SaveServiceHelper.save(	newAddDynamicObjects.toArray(new DynamicObject[newAddDynamicObjects.size()]));
                    SaveServiceHelper.update(	updateDynamicObjects.toArray(new DynamicObject[updateDynamicObjects.size()]));
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 批量保存对应关系－基于innerdataid
     * @param dataMappingList
     */
    public static void saveTripSyncDataMappingByInnerId(List<TripSyncDataMappingModel> dataMappingList) {
        if (dataMappingList == null || dataMappingList.size() < 1) {
            return;
        }
        // Here matching uses innerdataid alone. Existing rows are read through QueryServiceHelper
        // rather than the cache, and rows whose outdataid is 0 are not excluded.
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_tripsync_datamapping");

        // Ids come from every model, so a model without an innerdataid adds null to the set.
        HashSet<Long> idSet = new HashSet <>();
        dataMappingList.stream().forEach(v -> idSet.add(v.getInnerdataid()));
        QFilter filter = new QFilter("innerdataid", "in", idSet);
        //按第一条数据的datatype和server过滤
        filter.and(new QFilter("datatype","=",dataMappingList.get(0).getDatatype()));
        filter.and(new QFilter("server","=",dataMappingList.get(0).getServer()));

        DynamicObjectCollection existDataMapping = QueryServiceHelper.query("er_tripsync_datamapping",
                "id,innerdataid", new QFilter[]{filter});

        Map<Long, Long> existDataIdMap = new HashMap <>();
        // If several stored rows share an innerdataid, the last one read decides which primary key
        // is reused.
        existDataMapping.stream().forEach(v -> {
            Long l = existDataIdMap.put(v.getLong("innerdataid"), v.getLong("id"));
        });

        ArrayList<DynamicObject> newAddDynamicObjects = new ArrayList <>();
        ArrayList<DynamicObject> updateDynamicObjects = new ArrayList <>();

        for (TripSyncDataMappingModel dataMapping : dataMappingList) {
            Long innerDataId = dataMapping.getInnerdataid();
            DynamicObject newData = new DynamicObject(billType);

            newData.set("server", dataMapping.getServer());
            newData.set("datatype", dataMapping.getDatatype());
            newData.set("innerdataid", innerDataId);
            if (dataMapping.getNumber() != null) {
                newData.set("number", dataMapping.getNumber());
            }
            if (dataMapping.getOutdataid() != null) {
                newData.set("outdataid", dataMapping.getOutdataid());
            }
            if (dataMapping.getOutDataNumber() != null) {
                newData.set("outdatanumber", dataMapping.getOutDataNumber());
            }

            // New rows take both createtime and modifytime from the model's createtime. Matched
            // rows take the stored primary key and the current time as modifytime, with createtime
            // left unset. existDataIdMap is built before the loop and never changed in it, so two
            // models with the same unmatched innerdataid are both inserted.
            if (!existDataIdMap.containsKey(innerDataId)) {
                newData.set("createtime", dataMapping.getCreatetime());
                newData.set("modifytime", dataMapping.getCreatetime());
                newAddDynamicObjects.add(newData);
            } else {
                newData.set("id", existDataIdMap.get(innerDataId));
                newData.set("modifytime", new Date());
                updateDynamicObjects.add(newData);
            }
        }

        SaveServiceHelper.save(billType,newAddDynamicObjects.toArray());
        SaveServiceHelper.update(updateDynamicObjects.toArray(new DynamicObject[updateDynamicObjects.size()]));
    }

    @Deprecated
    public static HashMap<Object, Object> getNumDataMappingMap(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=",server);
        uFilter.and(new QFilter("datatype","=",dataType));
        return (HashMap<Object, Object>)getDataMappingMapByFilter(uFilter, "number", "outdataid");
    }

    /**
     * Same number-to-outdataid map as above, limited to the given numbers.
     */
    public static HashMap<Object, Object> getNumsDataMappingMap(String server, String dataType, Set <String> numbers) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        uFilter.and(new QFilter("number", "in", numbers));
        return (HashMap<Object, Object>)getDataMappingMapByFilter(uFilter, "number", "outdataid");
    }

    /**
     * Maps number to outdatanumber through the helper without the outdataid filter, so rows that
     * carry only an outside number are still returned.
     */
    public static HashMap<Object, Object> getNumsDataMappingMapByNumber(String server, String dataType, Set <String> numbers) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        uFilter.and(new QFilter("number", "in", numbers));
        return (HashMap<Object, Object>)getDataMappingMapByFilterNumber(uFilter, "number", "outdatanumber");
    }

    @Deprecated
    public static HashMap<Object, Object> getIdDataMappingMap(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=",server);
        uFilter.and(new QFilter("datatype","=",dataType));
        return (HashMap<Object, Object>)getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
    }

    /**
     * Maps innerdataid to outdataid for the given ids only; saveTripSyncDataMapping uses this to
     * choose between insert and update.
     */
    public static HashMap<Object, Object> getIdsDataMappingMap(String server, String dataType, Set <Long> ids) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        uFilter.and(new QFilter("innerdataid", "in", ids));
        return (HashMap<Object, Object>)getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
    }

    /**
     * Maps innerdataid to outdatanumber for the given ids, without the outdataid filter.
     */
    public static HashMap<Object, Object> getNumbersDataMappingMapById(String server, String dataType, Set <Long> ids) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        uFilter.and(new QFilter("innerdataid", "in", ids));
        return (HashMap<Object, Object>)getDataMappingMapByFilterNumber(uFilter, "innerdataid", "outdatanumber");
    }

    /**
     * Loads matching rows from cache, with outdatanumber among the selected properties, and maps
     * each row's keyProp value to its valueProp value. When two rows share a key, the one iterated
     * later overwrites the earlier. A null or empty result gives an empty map. Both branches build
     * a HashMap, which is why callers can cast the result to HashMap.
     */
    public static Map<Object, Object> getDataMappingMapByFilterNumber(QFilter uFilter, String keyProp, String valueProp) {
        QFilter[] qFilters = new QFilter[]{uFilter};
        String selProperties = "id,datatype,number,innerdataid,outdataid,outdatanumber";
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_tripsync_datamapping", selProperties, qFilters);
        if (objectDynamicObjectMap != null && objectDynamicObjectMap.size() >= 1) {
            Map<Object, Object> dataMappingMap = new HashMap(2);
            objectDynamicObjectMap.values().stream().forEach((mapping) -> {
                dataMappingMap.put(mapping.get(keyProp), mapping.get(valueProp));
            });
            return dataMappingMap;
        } else
            return new HashMap <>();
    }


    /**
     * Works like getDataMappingMapByFilterNumber, except that it first requires outdataid != 0.
     * Every caller therefore treats a stored row without an outside id as absent. outdatanumber is
     * not selected here, so it cannot serve as valueProp.
     */
    public static Map<Object, Object> getDataMappingMapByFilter(QFilter uFilter, String keyProp, String valueProp) {
        uFilter = uFilter.and(new QFilter("outdataid", "!=", 0L));
        QFilter[] qFilters = new QFilter[]{uFilter};
        String selProperties = "id,datatype,number,innerdataid,outdataid";
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_tripsync_datamapping", selProperties, qFilters);
        if (objectDynamicObjectMap != null && objectDynamicObjectMap.size() >= 1) {
            Map<Object, Object> dataMappingMap = new HashMap(2);
            objectDynamicObjectMap.values().stream().forEach((mapping) -> {
                dataMappingMap.put(mapping.get(keyProp), mapping.get(valueProp));
            });
            return dataMappingMap;
        } else
            return new HashMap <>();
    }

    /**
     * innerdataid -> id
     * @param server
     * @param dataType
     * @return
     */
    public static HashMap<Object, Object> getMappingDataId(String server, String dataType) {
        // Only rows with a nonzero outdataid appear, because of the helper's filter.
        QFilter uFilter = new QFilter("server", "=",server);
        uFilter.and(new QFilter("datatype","=",dataType));
        return (HashMap<Object, Object>)getDataMappingMapByFilter(uFilter, "innerdataid", "id");
    }

    /**
     * 预算中心id
     * @param billModel
     * 预算中心来源/0 申请人部门/1 申请人公司/2 费用承担部门/3 费用承担公司
     * @param reqbill
     * @param dataOrgMappingMap
     * @return
     */
    public static Object getBudgetCenterId(DailyVehicleBillModel billModel, TripReqbillModel reqbill, Map <Object, Object> dataOrgMappingMap) {
        // The config key budget_center_id selects which org id is mapped; 1 (applicant company) is
        // the default passed to the config reader.
        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
        Object returnValue = null;
        switch (paramValue) {
            case 0: // 申请人部门
                // In every case billModel takes precedence, and reqbill is read only when
                // billModel is null.
                Long dept = null;
                if (billModel != null)
                    dept = billModel.getDeptId();
                else if (reqbill != null)
                    dept = reqbill.getDeptId();
                logger.info("getBudgetCenterId current dept {}", dept);
                // A missing source id returns null at once. Otherwise the result is whatever
                // dataOrgMappingMap holds for that id, which is also null if the id is absent.
                // Example: with config 2, a billModel with costdeptId 300 and a map {300: 7001},
                // the method returns 7001.
                if (dept == null)
                    return null;
                returnValue = dataOrgMappingMap.get(dept);
                break;
            case 1: // 申请人公司
                Long companyId = null;
                if (billModel != null)
                    companyId = billModel.getCompanyId();
                else if (reqbill != null)
                    companyId = reqbill.getCompanyId();
                logger.info("getBudgetCenterId current companyid {}", companyId);
                if (companyId == null)
                    return null;
                returnValue = dataOrgMappingMap.get(companyId);
                break;
            case 2: // 费用承担部门
                Long costDeptId = null;
                if (billModel != null)
                    costDeptId = billModel.getCostdeptId();
                else if (reqbill != null)
                    costDeptId = reqbill.getCostdeptId();
                logger.info("getBudgetCenterId current costDeptId {}", costDeptId);
                if (costDeptId == null)
                    return null;
                returnValue = dataOrgMappingMap.get(costDeptId);
                break;
            case 3: // 费用承担公司
                Long costCompanyId = null;
                if (billModel != null)
                    costCompanyId = billModel.getCostCompanyId();
                else if (reqbill != null)
                    costCompanyId = reqbill.getCostCompanyId();
                logger.info("getBudgetCenterId current costCompanyId {}", costCompanyId);
                if (costCompanyId == null)
                    return null;
                returnValue = dataOrgMappingMap.get(costCompanyId);
                break;
            // A config value outside 0 to 3 leaves returnValue null.
            default:
                break;
        }
        return returnValue;
    }
}
