/*
 * Finds the current user's trip requests that can still be reimbursed and reports them to the
 * assistant. invokeAction resolves the user's department and company and reads the company's
 * reimbursement-count parameter. It then queries trip request bills in status E or G applied for
 * by the user, and drops those already pushed to a trip reimbursement bill when that parameter is
 * 0. The remaining bill numbers go back as "billNo". A single remaining bill is also returned as
 * "billids", while several trigger a checkbox card that getJsonObject builds from each bill's trip
 * entries. Every failure returns early, either with an empty map or with "errorMsg".
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class CosmicQueryAvailableReqBillAction implements IGPTAction {


    private static final Log logger = LogFactory.getLog(CosmicQueryAvailableReqBillAction.class);

    @Override
    public Map<String, String> invokeAction(String billFormId, Map<String, String> params) {

        // Filled with "billNo", "billids" or "errorMsg". When the user, department or company
        // can't be resolved, the map comes back empty and the cause is only logged.
        Map<String, String> returnParams = new HashMap<>(16);
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(currUserId, null, false);
        if (userMap.isEmpty()) {
            logger.error("获取用户信息失败 userMap为空");
            return returnParams;
        }
        // The user map's "org" entry is used as the department from which the company is derived.
        // A null or zero company ends the action.
        DynamicObject dept = ((DynamicObject) userMap.get("org"));
        if (dept == null){
            logger.error("获取用户信息失败  dept为空");
            return returnParams;
        }
        Long deptId = ErCommonUtils.getPk(dept);
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        if (companyId == null || companyId == 0L){
            logger.error("获取用户信息失败  companyId为空");
            return returnParams;
        }
        // 查询申请单允许单据报销次数参数
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(companyId, "reqbilltoreimbursecount");
        // Candidates are only bills in status E or G whose applier is the current user, and only
        // id and billno are read.
        DynamicObjectCollection query = QueryServiceHelper.query("er_tripreqbill",
                "id,billno"
                , new QFilter[]{
                        new QFilter("billstatus", "in", new String[]{"E", "G"}),
                        new QFilter("applier", "=", currUserId)
                });
        if (query == null || query.isEmpty()) {
            logger.error("当前用户没有审通过的申请单");
            returnParams.put("errorMsg", ResManager.loadKDString("您没有可报销的出差申请单。", "CosmicQueryAvailableReqBillAction_01", "fi-er-business", new Object[0]));
            return returnParams;
        }
        // The merge function keeps the first billno if an id repeats, so Collectors.toMap does not
        // throw on duplicate keys.
        Map<Long, String> idMap = query.stream()
                .collect(Collectors.toMap(v -> v.getLong("id")
                        , v -> v.getString("billno")
                        , (v1, v2) -> v1));
        // The reimbursement bill's main table id is the target passed to filterHavePush to detect
        // requests already pushed into it.
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("er_tripreimbursebill");
        Long tableId = tableDefine.getTableId();
        Set<Long> ids = new HashSet<>(idMap.size());
        // A parameter of 0 excludes requests already pushed downstream. Any other value keeps
        // every queried request.
        if (reqbilltoreimbursecount == 0){
            //报销次数为1时多次报销的处理
            Set<Long> billIds = AutoCreateTripReimUtils.filterHavePush(idMap.keySet(), tableId, new HashMap<>(), false, "er_tripreqbill");
            if (billIds.isEmpty()){
                logger.error("可报销次数为1，审核通过的申请单为1，过滤掉已报销的申请单后为空");
                returnParams.put("errorMsg", ResManager.loadKDString("您没有可报销的出差申请单。", "CosmicQueryAvailableReqBillAction_01", "fi-er-business", new Object[0]));
                return returnParams;
            }
            ids.addAll(billIds);

            // retainAll on the keySet view removes entries from idMap itself, so billNo lists only
            // unpushed requests. Example: ids 1, 2 and 3 with numbers A, B and C, where
            // filterHavePush returns {1, 3}, give billNo "A,C".
            idMap.keySet().retainAll(ids);

            String billNos = ErCommonUtils.join(idMap.values(), ",");
            returnParams.put("billNo", billNos);
        }else {
            //可多次报销的处理
            String billNos = ErCommonUtils.join(idMap.values(), ",");
            ids.addAll(idMap.keySet());
            returnParams.put("billNo", billNos);
        }

        if (ids.isEmpty()){
            logger.error("过滤掉已报销的申请单后为空");
            returnParams.put("errorMsg", ResManager.loadKDString("您没有可报销的出差申请单。", "CosmicQueryAvailableReqBillAction_01", "fi-er-business", new Object[0]));
            return returnParams;
        }

        // With exactly one candidate, its id is returned directly and no card is sent.
        if (ids.size() == 1){
            returnParams.put("billids", ids.iterator().next().toString());
        }else {
            // 多张申请单时向助手发送选择卡片
            JSONObject message = new JSONObject();
            // The session id selects the cached "ErAI"+sessionId value in the "er" cache, which is
            // passed to sendMsgToErAssistant as the identify type.
            String sessionId = params.get("sessionid");
            message.put("title", ResManager.loadKDString("您有多个待报销出差申请单，请选择需要报销的行程", "CosmicQueryAvailableReqBillAction_02", "fi-er-business", new Object[0]));
            JSONObject checkbox = getJsonObject(ids);

            message.put("checkbox",checkbox);
            JSONObject confirm = new JSONObject();
            confirm.put("text",ResManager.loadKDString("确认", "CosmicQueryAvailableReqBillAction_03", "fi-er-business", new Object[0]));
            message.put("confirm",confirm);
            String identifytype = AppCache.get("er").get("ErAI" + sessionId, String.class);
            ErAIUtils.sendMsgToErAssistant(identifytype,"checkboxCard",message,new JSONObject());
        }

        // billNo is returned in both cases, including when a selection card was sent.
        return returnParams;


    }

    /**
     * Loads the given bills with their trip entries and builds the card's checkbox object. Each
     * option holds the bill id, a title made of the city route joined by "->", and a subtitle made
     * of the matching dates. It returns an empty object when nothing loads.
     */
    private static JSONObject getJsonObject(Set<Long> billids) {
        JSONObject checkbox = new JSONObject();
        JSONArray option = new JSONArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load("er_tripreqbill"
                , "id,description," +
                        "tripentry.from," +
                        "tripentry.to," +
                        "tripentry.startdate," +
                        "tripentry.enddate"
                , new QFilter[]{
                        new QFilter("id","in",billids)
                });
        if (bills == null || bills.length == 0){
            logger.info("查询可报销出差申请单，根据id未查询到申请单");
            return checkbox;
        }

        // The default selection is the first loaded bill, even if that bill is later skipped for
        // having no trip entries.
        checkbox.put("defaultValue",new String[]{bills[0].get("id").toString()});

        for (DynamicObject bill : bills) {
            JSONObject req = new JSONObject();
            req.put("id",bill.get("id").toString());
            DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
            // A bill without trip entries gets no option in the card.
            if (tripEntries == null || tripEntries.isEmpty()){
                logger.info("查询可报销出差申请单，申请单id：{}，无行程分录跳过", bill.get("id"));
                continue;
            }
            // Each leg adds at most two cities and two dates, hence the doubled capacity.
            ArrayList<String> cityList = new ArrayList<>(tripEntries.size()*2);
            ArrayList<String> timeList = new ArrayList<>(tripEntries.size()*2);
            // lastCity suppresses the departure city when a leg starts where the previous leg
            // ended. Example: legs A→B (d1 to d2) and B→C (d3 to d4) give title "A->B->C" and
            // subtitle "d1->d2->d4"; d3 is dropped because B is already listed.
            String lastCity= "";
            for (DynamicObject tripEntry : tripEntries) {
                String from = ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("from"));
                if (!lastCity.equals(from)){
                    cityList.add(from);
                    timeList.add(TripCommonUtil.DateToShortStr(tripEntry.getDate("startdate")));
                }
                String to = ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("to"));
                lastCity = to;
                cityList.add(to);
                timeList.add(TripCommonUtil.DateToShortStr(tripEntry.getDate("enddate")));
            }
            req.put("title",ErCommonUtils.join(cityList, "->"));
            req.put("subtitle",ErCommonUtils.join(timeList, "->"));
            option.add(req);
        }
        checkbox.put("option",option);
        return checkbox;
    }
}
