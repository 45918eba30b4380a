/*
 * Resolves which trip car-use regulation applies to a rider, found by phone number. Both public
 * lookups fetch the rider's DiDi profile and read its "regulation_id" list. They match those ids
 * against er_trip_carregulation records, which getData keys by their "number" field, and return
 * the first DiDi id that matches, in DiDi's order. getUserTripCarRegulation filters records by
 * scene type and also requires them to be enabled and approved, while
 * getUserTripCarRegulationByVehicle filters by approval type only. Any empty or missing input
 * along the way ends in a logged null result.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商旅&滴滴：根据滴滴用车制度获取人员对应的出差用车制度
 */
public class DiDiTripCarRegulationUtil {

    private static Log logger = LogFactory.getLog(DiDiTripCarRegulationUtil.class);

    /**
     * 获取人员的用车制度（无对应出差用车制度时返回null）
     *
     * @param userPhone 用车人手机号
     */
    public static String getUserTripCarRegulation(final String userPhone, String scenetype) {
        // 根据用车人手机获取滴滴构建的人员信息
        HashMap<String, Object> didiUserMap = DiDiServiceUtil.getDiDiUserInfo(userPhone);
        // A missing or empty profile leaves nothing to match, so null is returned before any
        // regulation is loaded.
        if (didiUserMap == null || didiUserMap.size() == 0) {
            logger.info("商旅集成,获取人员用车制度,didiUserMap为空的人员,出差用车制度数据为空!");
            return null;
        }
        // 滴滴平台该用车人所在的企业制度,其实是滴滴用车制度
        ArrayList regulationIds = (ArrayList) didiUserMap.get("regulation_id");

        if (regulationIds == null || regulationIds.size() == 0) {
            logger.info("商旅集成,获取人员用车制度,regulationIds为空的人员,出差用车制度数据为空!");
            return null;
        }
        // 基础资料-商旅-出差用车制度
        Map<String, DynamicObject> tripRegulationObjOutIdMap = getAllTripCarRegulation(scenetype);

        if (tripRegulationObjOutIdMap == null || tripRegulationObjOutIdMap.size() == 0) {
            logger.info("商旅集成,获取人员用车制度,当前出差用车制度数据为空!");
            return null;
        }

        //人员所属的滴滴制度 中 被出差用车制度关联 并且 状态要启用和已审批的出差用车制度
        List curUserTripRegulationList = new ArrayList<>();
        // Example: regulationIds [A, B], where A is mapped but has enable "0" and B is mapped with
        // enable "1" and approvaltype "2", leaves only B in the list, so B is returned.
        for (int i = 0; i < regulationIds.size(); i++) {
            if (tripRegulationObjOutIdMap.containsKey(regulationIds.get(i))) {
                DynamicObject tripRegulation = tripRegulationObjOutIdMap.get(regulationIds.get(i));
                // A record qualifies only when enable is exactly "1" and approvaltype is anything
                // other than "0", which includes a null approvaltype.
                if ("1".equals(tripRegulation.getString("enable")) && !"0".equals(tripRegulation.getString("approvaltype"))) {
                    curUserTripRegulationList.add(regulationIds.get(i));
                }
            }
        }
        //对于某一个用车人,其关联几个用车制度,则只取用车制度的第一条
        String userTripRegulationOutId = null;
        // The list keeps DiDi's order, so when several ids qualify the earliest in regulation_id
        // wins; an empty list leaves the result null.
        if (curUserTripRegulationList != null && curUserTripRegulationList.size() >= 1) {
            userTripRegulationOutId = (String) curUserTripRegulationList.get(0);
        }
        return userTripRegulationOutId;

    }

    /**
     * 获取指定场景类型的出差用车制度
     */
    public static Map<String, DynamicObject> getAllTripCarRegulation(String scenetype) {
        // Only regulations whose scenetype equals the argument are loaded; the selected fields
        // include enable and approvaltype, which the caller checks.
        QFilter qFilter = new QFilter("scenetype", "=", scenetype);
        String setectProperties = "id,number,name,status,enable,createtime,modifytime,scenetype,isapprove,isusequota,approvaltype";
        return getData(qFilter, setectProperties);
    }

    /**
     * 查询出差用车制度，并转换为以编码为key的map
     */
    private static Map getData(QFilter qFilter, String setectProperties) {
        // The cached load returns a map keyed by internal id, which cannot be compared with DiDi
        // ids, hence the re-keying by number below.
        Map<Object, DynamicObject> tripRegulationObjInnerIdMap = BusinessDataServiceHelper.loadFromCache("er_trip_carregulation",
                setectProperties, new QFilter[]{qFilter});

        // Null rather than an empty map is returned when nothing matches, and both callers test
        // for both.
        if (tripRegulationObjInnerIdMap == null || tripRegulationObjInnerIdMap.size() < 1) {
            return null;
        }
        //通过【出差用车制度】的外部ID为key值转化 主要方便key去比较获取的用车制度是否在出差用车制度能获取的到
        Map tripRegulationObjOutIdMap = Maps.newHashMapWithExpectedSize(tripRegulationObjInnerIdMap.size());
        for (Map.Entry<Object, DynamicObject> entry : tripRegulationObjInnerIdMap.entrySet()) {
            DynamicObject tripRegulationObj = entry.getValue();
            // If two records share a number, the one met later in iteration replaces the earlier
            // one.
            String tripRegulationOutId = (String) tripRegulationObj.get("number");
            tripRegulationObjOutIdMap.put(tripRegulationOutId, entry.getValue());
        }
        return tripRegulationObjOutIdMap;
    }

    /**
     * 按审批类型获取人员对应的出差用车制度
     */
    public static String getUserTripCarRegulationByVehicle(final String userPhone, final Integer approvalType) {
        // 根据用车人手机获取滴滴构建的人员信息
        HashMap<String, Object> didiUserMap = DiDiServiceUtil.getDiDiUserInfo(userPhone);
        // 滴滴平台该用车人所在的企业制度
        ArrayList regulationIds = didiUserMap == null ? null : (ArrayList) didiUserMap.get("regulation_id");

        // A null profile and an empty id list end up at the same log line and null result.
        if (regulationIds == null || regulationIds.size() == 0) {
            logger.info("商旅集成,获取人员用车制度,regulationIds为空的人员,出差用车制度数据为空!");
            return null;
        }

        // approvalType is compared as text, so an Integer 1 matches records whose approvaltype is
        // "1".
        QFilter qFilter = new QFilter("approvaltype", "=", String.valueOf(approvalType));
        String setectProperties = "id,number,name,status,enable,createtime,modifytime,scenetype,isapprove,isusequota,approvaltype";
        Map<String, DynamicObject> tripRegulationObjOutIdMap = getData(qFilter, setectProperties);

        if (tripRegulationObjOutIdMap == null || tripRegulationObjOutIdMap.size() == 0) {
            logger.info("Line 86 商旅集成,获取人员用车制度,当前出差用车制度数据为空!");
            return null;
        }
        //人员所属的滴滴制度 中 被出差用车制度关联
        List curUserTripRegulationList = new ArrayList<>();
        // Only presence in the map is checked; enable is not tested, and the query's approvaltype
        // filter is the only narrowing.
        for (int i = 0; i < regulationIds.size(); i++) {
            if (tripRegulationObjOutIdMap.containsKey(regulationIds.get(i))) {
                curUserTripRegulationList.add(regulationIds.get(i));
            }
        }
        //对于某一个用车人,其关联几个用车制度,则只取用车制度的第一条
        String userTripRegulationOutId = null;
        if (curUserTripRegulationList != null && curUserTripRegulationList.size() >= 1) {
            userTripRegulationOutId = (String) curUserTripRegulationList.get(0);
        }
        return userTripRegulationOutId;
    }
}
