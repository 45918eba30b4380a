/*
 * Turns approval history fetched from a linked EAS system into the item list that the bill form's
 * approval record control shows. It also decides whether the form should treat a bill as having no
 * approval flow. getEASAppApproves looks up the EAS id and link config through IscHelper, pulls
 * the approval JSON and hands it to consoleApprove, which splits it into a three-slot array: an
 * initiator map, a list of finished approvals and a list of pending approvers.
 * getApprovalRecordItems walks that array in slot order and builds group maps, and
 * buildApprovalRecord pushes them, with share parameters, into the control. Every method is static
 * and no state is kept besides the logger.
 */
package kd.fi.er.formplugin.daily.web.workflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.IApprovalRecord;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ApproveRecoderServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class ErDailyWorkFlowService {
    private static final Log logger = LogFactory.getLog(ErDailyWorkFlowService.class);
    // 审批控件标识
    public static final String APPROVAL_RECORD_CONTROL = "approvalrecordap";

    public ErDailyWorkFlowService() {
    }

    // 弹框时去掉审批流缓存
    public static void noApprovel(IFormView view) {
        // Only the control keyed approvalrecordap is touched; when the form has no such control
        // the call does nothing. The noAutoFillData flag is handed to the control as a parameter
        // map.
        ApprovalRecord approvalRecord = (ApprovalRecord) view.getControl(APPROVAL_RECORD_CONTROL);
        if (approvalRecord != null) {
            Map<String, Object> parameters = new HashMap(16);
            parameters.put("noAutoFillData", "noAutoFillData");
            approvalRecord.setParameters(parameters);
        }
    }

    // 是否显示审批流页签
    public static boolean isNoApproval(IDataModel model, IFormView view) {
        // Returns true in these cases. On a bill page: the bill is saved in status A and is not in
        // a running workflow, or the page is opened for a new bill, or CommonServiceHelper reports
        // an SSC or scene view. On any other page: the custom params carry a non-blank billId,
        // Status is the string "1", and the bill is not in a workflow.
        boolean noApproval = false;
        BillOperationStatus status = BillOperationStatus.VIEW;
        if (view.getFormShowParameter() instanceof BillShowParameter) {
            status = ((BillShowParameter) view.getFormShowParameter()).getBillStatus();
            BillShowParameter ps = (BillShowParameter) view.getFormShowParameter();
            Object pk = ps.getPkId();
            String billstatus = (String) model.getValue("billstatus");
            // Starts as true, so without a primary key the status-A clause can never hold; an
            // unsaved bill is then caught only by the ADDNEW check.
            boolean process = true;
            // The workflow query is made only for a non-blank key, and its duration is logged.
            if (pk != null && StringUtils.isNotBlank(pk.toString())) {
                long start = System.currentTimeMillis();
                logger.info("开始调用工作流inProcess");
                process = WorkflowServiceHelper.inProcess(pk.toString());
                logger.info("结束调用工作流inProcess cost: {}ms", System.currentTimeMillis() - start);
            }
            noApproval =
                (billstatus != null && "A".equals(billstatus) && !process) || BillOperationStatus.ADDNEW.compareTo(status) == 0
                    || CommonServiceHelper.isSSC(view)
                    || CommonServiceHelper.isSCENE(view);
        } else {
            FormShowParameter params = view.getFormShowParameter();
            Object pk = params.getCustomParam("billId");
            Object statusParam = params.getCustomParam("Status");
            // Without billId the result stays false, whatever Status holds.
            if (pk != null && StringUtils.isNotBlank(pk.toString())) {
                long start = System.currentTimeMillis();
                logger.info("开始调用工作流inProcess");
                boolean process = WorkflowServiceHelper.inProcess(pk.toString());
                logger.info("结束调用工作流inProcess cost: {}ms", System.currentTimeMillis() - start);
                if ("1".equals(statusParam) && !process) {
                    noApproval = true;
                }
            }
        }
        return noApproval;
    }

    @SdkDeprecated
    public static void showApprovelFromEas(IFormView view, String billId, Object pkId) {
        // billId is passed on as the entity number, and pkId, converted through its string to a
        // Long, as the bill id, so pkId must hold a numeric value. Nothing is shown when the EAS
        // lookup yields null.
        Object[] result = ErDailyWorkFlowService.getEASAppApproves(billId, pkId);
        if (result != null) {
            ErDailyWorkFlowService.buildApprovalRecord(view, Long.valueOf(pkId.toString()), billId, result);
        }
    }

    // easapp的审批流展示
    public static Object[] getEASAppApproves(String billId, Object pkId) {
        // Returns null when no EAS id is mapped, when the target link config is empty, or when any
        // step throws (the exception is only logged). Otherwise it returns the three-slot array
        // from consoleApprove, which can itself be null for an empty or unparsable reply.
        Map<String, Object> map = IscHelper.getEasId(billId, pkId);
        if (map != null) {
            String easId = (String) map.get("data");
            if (StringUtils.isNotBlank(easId)) {
                try {
                    DynamicObject link = (DynamicObject) map.get("TAR_LINK");
                    Map linkMap = IscHelper.buildIscLinkMap(link);
                    if (linkMap != null && linkMap.size() >= 1) {
                        String ret = IscHelper.getEasApproves(easId);
                        return consoleApprove(ret);
                    } else {
                        logger.info("获取目标系统工作流失败:未获取到目标系统连接配置信息,请联系管理员!");
                        return null;
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
        return null;
    }

    // easapp的审批流展示
    public static List<Map<String, Object>> getEASApprovalRecordItems(String billId, Object pkId) {
        // 获取审批流信息
        Object[] result = ErDailyWorkFlowService.getEASAppApproves(billId, pkId);
        if (result != null) {
            return getApprovalRecordItems(result);
        }
        return null;
    }

    // 审批流展示
    public static List<Map<String, Object>> getApprovalRecordItems(Object[] result) {
        // Output order follows the slots: one startGroup item, then one approved item per finished
        // record, then at most one currentGroup item.
        List<Map<String, Object>> listApprovels = new ArrayList(10);
        Map<String, Object> mapApprovels;
        List<Map<String, Object>> listChildrens;
        Map<String, Object> mapChildren;
        String personname;
        String resultName;
        Map<String, Object> mapApprove;
        DynamicObject dyUser;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Object object;
        Object aactdefname;
        Long id;
        Date creatTime;
        // Precondition: result has the shape built by consoleApprove, with slot 0 a Map and slots
        // 1 and 2 lists. Any further slots are ignored, and a wrong slot type fails with a
        // ClassCastException.
        for (int i = 0; i < result.length; i++) {
            mapApprovels = new HashMap(16);
            listChildrens = new ArrayList(10);
            mapChildren = new HashMap(16);
            mapApprove = new HashMap(16);
            // personname and resultName are reset once per slot, not once per record inside slot
            // 1.
            personname = "";
            resultName = "";
            Boolean ispass = true;
            // (0)发起者信息
            if (i == 0) {
                mapApprovels.put("group", "startGroup");
                mapApprovels.put("groupDecisionType", "approve");
                mapApprove = (Map) result[0];
                object = mapApprove.get("personid");
                // With a mapped user id, the name, open id and avatar come from the bos_user
                // record; if that record is missing, none of the three keys is set. Without an id,
                // only the raw name from EAS is used and the other two keys are blank.
                if (object != null) {
                    // 根据userId到ng获取对应的openId(avatar对应头像大url)
                    id = (Long) object;
                    dyUser = CommonServiceHelper.getObjById("bos_user", id);
                    if (dyUser != null) {
                        personname = dyUser.getString("name");
                        mapChildren.put("userName", personname);
                        mapChildren.put("openId", dyUser.get("useropenid"));
                        mapChildren.put("avatar", dyUser.get("picturefield"));
                    }
                } else {
                    personname = (String) mapApprove.get("personname");
                    mapChildren.put("userName", personname);
                    mapChildren.put("openId", "");
                    mapChildren.put("avatar", "");
                }
                // The initiator always gets the fixed localized text for submitting an
                // application, whatever the source node says.
                resultName = ResManager.loadKDString("提出申请","ErDailyWorkFlowService_0", "fi-er-business");
                mapChildren.put("resultName", resultName);
                aactdefname = mapApprove.getOrDefault("aactdefname","");
                mapChildren.put("aactdefname", aactdefname);
                creatTime = (Date) mapApprove.get("createtime");
                if (creatTime != null) {
                    mapChildren.put("time", format.format(creatTime));
                }
                mapChildren.put("message", mapApprove.get("opinion"));
                listChildrens.add(mapChildren);
                mapApprovels.put("children", listChildrens);
                listApprovels.add(mapApprovels);
            } else if (i == 1) { // (1)审批者信息，已审批完成的记录，承认着信息
                List<Map<String, Object>> applist = (List<Map<String, Object>>) result[1];
                if (applist.size() == 0) {
                    continue;
                }
                // Each finished record becomes its own approved group with one child, so three
                // approvals give three groups.
                for (int j = 0; j < applist.size(); j++) {
                    mapApprovels = new HashMap(16);
                    listChildrens = new ArrayList(10);
                    mapChildren = new HashMap(16);
                    mapApprovels.put("group", "approved");
                    mapApprovels.put("groupDecisionType", "approve");
                    mapApprove = (Map) applist.get(j);
                    // ispass must be present: it is unboxed at the branch below, and convert2Map
                    // sets it only when the node carries that field.
                    ispass = (Boolean) mapApprove.get("ispass");
                    object = mapApprove.get("personid");
                    if (object != null) {
                        // 根据userId到ng获取对应的openId(avatar对应头像大url)
                        id = (Long) object;
                        dyUser = CommonServiceHelper.getObjById("bos_user", id);
                        if (dyUser != null) {
                            personname = dyUser.getString("name");
                            mapChildren.put("userName", personname);
                            mapChildren.put("openId", dyUser.get("useropenid"));
                            mapChildren.put("avatar", dyUser.get("picturefield"));
                        }
                    } else {
                        personname = (String) mapApprove.get("personname");
                        mapChildren.put("userName", personname);
                        mapChildren.put("openId", "");
                        mapChildren.put("avatar", "");
                    }
                    if (ispass) {
                        aactdefname = mapApprove.get("aactdefname");
                        // A passing record whose node name equals the localized word for submit
                        // keeps that name. For example, aactdefname 提交 is shown as it is, while
                        // any other passing node shows the generic approved text.
                        if (ResManager.loadKDString("提交","ErDailyWorkFlowService_1", "fi-er-business").equals(aactdefname)){
                            resultName = (String) aactdefname;
                        }else {
                            resultName = ResManager.loadKDString("已通过审批","ErDailyWorkFlowService_2", "fi-er-business");
                        }
                        mapChildren.put("decisionType", "approve");
                    } else {
                        resultName = ResManager.loadKDString("审批不通过","ErDailyWorkFlowService_3", "fi-er-business");
                        mapChildren.put("decisionType", "reject");
                    }
                    mapChildren.put("resultName", resultName);
                    aactdefname = mapApprove.getOrDefault("aactdefname","");
                    mapChildren.put("aactdefname", aactdefname);
                    creatTime = (Date) mapApprove.get("createtime");
                    if (creatTime != null) {
                        mapChildren.put("time", format.format(creatTime));
                    }
                    mapChildren.put("message", mapApprove.get("opinion"));
                    listChildrens.add(mapChildren);
                    mapApprovels.put("children", listChildrens);
                    listApprovels.add(mapApprovels);
                }
            } else if (i == 2) { // (2)待审批人信息
                mapApprovels.put("group", "currentGroup");
                mapApprovels.put("groupDecisionType", "wait");
                List<Map<String, Object>> nextorList = (List<Map<String, Object>>) result[2];
                if (nextorList.size() == 0) {
                    continue;
                }
                // Only the last pending entry is shown, so with two pending approvers only the
                // second one appears.
                mapApprove = (Map) nextorList.get(nextorList.size() - 1);
                object = mapApprove.get("personid");
                if (object != null) {
                    // 根据userId到ng获取对应的openId(avatar对应头像大url)
                    id = (Long) object;
                    dyUser = CommonServiceHelper.getObjById("bos_user", id);
                    if (dyUser != null) {
                        personname = dyUser.getString("name");
                        // userName is left blank here; the approver's name goes into the waiting
                        // text instead, so a personname of X gives the localized form of 等待X审批.
                        mapChildren.put("userName", "");
                        mapChildren.put("openId", dyUser.get("useropenid"));
                        mapChildren.put("avatar", dyUser.get("picturefield"));
                    }
                } else {
                    personname = (String) mapApprove.get("personname");
                    mapChildren.put("userName", "");
                    mapChildren.put("openId", "");
                    mapChildren.put("avatar", "");
                }
                resultName = String.format(ResManager.loadKDString("等待%s审批","ErDailyWorkFlowService_4", "fi-er-business"),
                    personname);
                mapChildren.put("resultName", resultName);
                creatTime = (Date) mapApprove.get("createtime");
                if (creatTime != null) {
                    mapChildren.put("time", format.format(creatTime));
                }
                mapChildren.put("message", mapApprove.get("opinion"));
                listChildrens.add(mapChildren);
                mapApprovels.put("children", listChildrens);
                listApprovels.add(mapApprovels);
            }
        }
        return listApprovels;
    }

    // 审批流展示
    @SdkDeprecated
    public static void buildApprovalRecord(IFormView view, Long billId, String entityNumber, Object[] result) {
        //隐藏其他数据展示扩展控件
        view.setVisible(false, new String[] {"imageap", "labelap"});
        logger.info("print objs................" + Arrays.toString(result));
        List<Map<String, Object>> listApprovels = ErDailyWorkFlowService.getApprovalRecordItems(result);

        // When the conversion yields no items the control is left untouched, though the two
        // extension controls stay hidden.
        if (!listApprovels.isEmpty()) {
            // The control is cast without a null check, so the form must contain approvalrecordap.
            // hideMoreChat and isPC are passed as strings.
            IApprovalRecord approvalRecordAp = (IApprovalRecord) view.getControl(APPROVAL_RECORD_CONTROL);
            HashMap<String, Object> extObjs = new HashMap();
            extObjs.put("hideMoreChat", "true");
            extObjs.put("isPC", "false");
            approvalRecordAp.setParameters(extObjs);
            approvalRecordAp.setData(listApprovels);
            // 设置shareParam
            Map<String, Object> map = ApproveRecoderServiceHelper.setParamBeaforeShareReqBill(entityNumber, billId.toString());
            approvalRecordAp.setShareParams(map);
            logger.info("print approvalRecordItems:{}, bill's pkid is:{}, shareParam value:{}", listApprovels, billId.toString(), map);
        }
    }

    /**
     * Parses the EAS reply, a JSON array, into {initiator map, list of approved maps, list of
     * pending maps}. Each element's type is compared through its JSON text, so a numeric type 0, 1
     * or 2 selects the slot and any other type is skipped. Returns null for an empty array or when
     * parsing fails, which includes an element without a type field; only the failure path logs
     * the elapsed time.
     */
    @SdkDeprecated
    public static Object[] consoleApprove(String approveData) {
        long start = System.currentTimeMillis();
        ObjectMapper objectMapper = new ObjectMapper();
        Object[] objs;
        try {
            JsonNode jnode = objectMapper.readValue(approveData, JsonNode.class);
            int nsize = jnode.size();
            if (nsize == 0) {
                return null;
            }
            Map<String, Object> origiMap = new HashMap(10);
            List approveList = new ArrayList();
            List nextorList = new ArrayList();
            for (int i = 0; i < nsize; ++i) {
                JsonNode jn = jnode.get(i);
                // Several type 0 elements all write into the same map, so later ones overwrite
                // earlier keys.
                if ("0".equals(jn.get("type").toString())) {
                    convert2Map(jn, origiMap,
                        new String[]{"personid", "personname", "personnumber", "adminname", "admindisplayname", "createtime",
                            "aactdefname"});
                } else if ("1".equals(jn.get("type").toString())) {
                    Map<String, Object> apprvoe = new HashMap(10);
                    convert2Map(jn, apprvoe,
                        new String[]{"personid", "personname", "personnumber", "adminname", "admindisplayname", "createtime",
                            "ispass", "opinion", "aactdefname"});
                    addListMap(approveList, apprvoe, jn);
                } else if ("2".equals(jn.get("type").toString())) {
                    Map<String, Object> nextMap = new HashMap(10);
                    // Pending entries keep only identity fields; they get no createtime, ispass or
                    // opinion.
                    convert2Map(jn, nextMap, new String[]{"personid", "personname", "personnumber", "adminname", "admindisplayname"});
                    addListMap(nextorList, nextMap, jn);
                }
            }
            objs = new Object[]{origiMap, approveList, nextorList};
        } catch (Exception e) {
            logger.error("consoleApprove:", e);
            logger.info("consoleApprove.time: " + (System.currentTimeMillis() - start));
            return null;
        }
        return objs;
    }

    /**
     * Copies only the listed properties that exist in the node. createtime is read as epoch
     * milliseconds into a Date. ispass becomes true only for the text "true". personid is replaced
     * by the mapped internal user id, which may be null. All other properties are taken as text,
     * which gives null for non-text nodes.
     */
    private static void convert2Map(JsonNode jnode, Map<String, Object> map, String[] properties) {
        String[] props = properties;
        int length = properties.length;

        for (int idx = 0; idx < length; ++idx) {
            String k = props[idx];
            JsonNode jn = jnode.get(k);
            if (jn != null) {
                if ("createtime".equals(k)) {
                    map.put(k, new Date(jn.longValue()));
                } else if ("ispass".equals(k)) {
                    map.put(k, "true".equals(jn.textValue()));
                } else if ("personid".equals(k)) {
                    map.put(k, getNGUserByPerson(jn.textValue()));
                } else {
                    map.put(k, jn.textValue());
                }
            }
        }

    }

    /**
     * The entry is added whether or not the person could be mapped; a missing mapping is only
     * logged. The log line reads personname and personid from the node, so both must be present
     * there.
     */
    private static void addListMap(List<Map<String, Object>> list, Map<String, Object> map, JsonNode jn) {
        if (map.get("personid") == null) {
            logger.info(String.format("用户【%s】查询映射表失败，id=%s", jn.get("personname").textValue(), jn.get("personid").textValue()));
            list.add(map);
        } else {
            list.add(map);
        }
    }

    /**
     * 根据person.id获取NG的员工
     */
    private static Long getNGUserByPerson(String id) {
        // Asks the system integration service for the internal id of a bos_person record with the
        // given external id, sending a null id as an empty string. Returns null unless the reply
        // holds an id key. A non-numeric id throws NumberFormatException, which consoleApprove
        // catches and turns into a null result.
        String entityType = "bos_person";
        long start = System.currentTimeMillis();
        Map<String, String> retMap =
            SysIntegrationServiceHelper.getInternalData(1L, entityType, id == null ? "" : id.toString(), null, null);
        logger.info(String.format(
            "calling getNGUserByPerson time:%1$s,SysIntegrationServiceHelper.getInternalData:String id=%2$s,String entityType=%3$s ret=%4$s",
            (System.currentTimeMillis() - start), id, entityType, retMap == null ? "{}" : retMap.toString()));
        //判断返回结果是否包含 "id",包含时读取id,否则返回为空
        if (retMap != null && retMap.containsKey("id")) {
            return Long.valueOf(retMap.get("id").toString());
        }
        return null;
    }

    /**
     * Builds one child item with the same keys that getApprovalRecordItems writes inline. time is
     * parsed with the pattern shown; when it is null or fails to parse, the time key is left out.
     */
    private static Map<String, Object> getChildrenMap(String openId, String avatar, String decisionType, String time,
        String userName, String message, String resultName) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("openId", openId);
        hashMap.put("avatar", avatar);
        hashMap.put("decisionType", decisionType);
        hashMap.put("userName", userName);
        hashMap.put("message", message);
        hashMap.put("resultName", resultName);
        SimpleDateFormat y = new SimpleDateFormat("YYYY - MM - DD HH:mm:ss");
        try {
            if (time != null) {
                hashMap.put("time", y.parse(time));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Builds one group item with the three keys used for each entry of the list the control
     * receives.
     */
    private static Map<String, Object> getApproveItemMap(String group, String groupDecisionType, Object children) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("group", group);
        hashMap.put("groupDecisionType", groupDecisionType);
        hashMap.put("children", children);
        return hashMap;
    }

}
