/*
 * Pushes one or more trip request bills (er_tripreqbill) into trip reimbursement bills through the
 * BOTP convert service, finishes setting up each saved bill, and returns a JSON summary as a GPT
 * action result. invokeAction drives the flow. doPush builds the push arguments and calls
 * pushAndSave. processResult turns the convert report into a map from request id to reimbursement
 * id, and writes error or success ids into the shared returnParams map. invokeAction then drops
 * pairs that fail initTripReimBill, loads the remaining bills and builds JSON for each one with
 * its trip legs, amounts, first account and request links. A null map from processResult ends the
 * call, leaving only errorMsg set.
 */
package kd.fi.er.business.ai.cosmic.action.tripreim;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 宇宙能力，根据行程申请下推生成差旅报销单
 * </p>
 *
 */
public class CosmicPushTripReimAction implements IGPTAction {

    /**
     * Shared by both helper methods; every message is written at info level, including those for
     * blank input and failed pushes.
     */
    private static final Log logger = LogFactory.getLog(CosmicPushTripReimAction.class);

    /**
     * @param params 传递的参数：
     *               billids:行程申请单据ids，多个按照逗号分隔
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // Also filled by processResult. The keys set across the flow are errorMsg, successIds,
        // reimBillInfos and billIds.
        Map<String, String> returnParams = new HashMap<>(16);
        String billids = params.get("billids");
        // With blank input nothing is pushed, and the caller gets only errorMsg.
        if (StringUtils.isBlank(billids)) {
            logger.info("CosmicPushTripReimAction.billid is null");
            returnParams.put("errorMsg", "fail,reqid is null");
            return returnParams;
        }
        // Pieces are not trimmed. Empty pieces between commas are kept, for example "1,,2" gives
        // "1", "", "2", and doPush skips them. A piece such as " 2" reaches Long.valueOf and
        // throws NumberFormatException.
        String[] reqIdStrArr = billids.split(",");
        List<String> reqIds = new ArrayList<>(reqIdStrArr.length);
        Collections.addAll(reqIds, reqIdStrArr);
        ConvertOperationResult convertOperationResult = doPush(reqIds);
        // 处理下推结果
        Map<Long, Long> idMap = processResult(convertOperationResult, returnParams);
        // Null means the convert result was null or no source bill pushed fully, and processResult
        // has already set errorMsg.
        if (idMap == null) {
            logger.info("CosmicPushTripReimAction.idMap is null");
            return returnParams;
        }
        // reimId：单据标识
        DynamicObjectCollection query = QueryServiceHelper.query("er_tripreimbursebill",
                "id,billkind", new QFilter[]{new QFilter("id", "in", idMap.values())});
        // Maps each reimbursement id to the form number matching its billkind: "0" is the standard
        // form and "1" is the grid form. Any other value gets no entry, so reimBillKind.get passes
        // null to initTripReimBill.
        HashMap<Long, String> reimBillKind = new HashMap<>();
        for (DynamicObject reimBill : query) {
            String billkind = reimBill.getString("billkind");
            if ("0".equals(billkind)) {
                reimBillKind.put(reimBill.getLong("id"), "er_tripreimbursebill");
            } else if ("1".equals(billkind)) {
                reimBillKind.put(reimBill.getLong("id"), "er_tripreimbill_grid");
            }
        }
        JSONArray reimBillInfos = new JSONArray(idMap.size());
        // reqId：error
        HashMap<Long, String> errorMap = new HashMap<>();
        // 遍历下推结果，过滤掉不满足自动生成差旅报销单的req
        Iterator<Map.Entry<Long, Long>> iterator = idMap.entrySet().iterator();
        // iterator.remove is used so entries can be deleted while walking the map. Removing
        // through the map inside a for-each would throw ConcurrentModificationException.
        // Afterwards idMap holds only pairs whose initialisation succeeded, and the load below and
        // the billIds output cover only those pairs.
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            Long reqId = entry.getKey();
            Long reimId = entry.getValue();
            boolean saveSuccess = AutoCreateTripReimUtils.initTripReimBill(reqId, reimId, reimBillKind.get(reimId), errorMap, false, null);
            if (!saveSuccess) {
                // 生成差旅报销单失败，移除该单据
                iterator.remove();
            }
        }
        // 返回差旅报销单信息
        List<String> subsidyList = Arrays.asList("1", "8", "9", "10");
        // Every amount below is formatted for this user together with the bill's currency.
        long currUserId = RequestContext.get().getCurrUserId();
        // 按报销单id加载单据
        DynamicObjectType entityname = EntityMetadataCache.getDataEntityType("er_tripreimbursebill");
        // Loads full bills, including the entry collections, for the reimbursement ids that
        // survived initialisation.
        DynamicObject[] bills = BusinessDataServiceHelper.load(idMap.values().toArray(), entityname);
        //循环处理
        for (DynamicObject bill : bills) {
            JSONObject reimBillInfo = new JSONObject();
            // 摘要信息
            reimBillInfo.put("description", bill.get("description"));
            // 币别
            DynamicObject currency = bill.getDynamicObject("currency");
            // 差旅信息
            DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
            JSONArray tripentry = new JSONArray();
            for (int i = 0; i < tripEntries.size(); i++) {
                DynamicObject tripEntry = tripEntries.get(i);
                JSONObject entry = new JSONObject();
                // The trip leg index is 1-based for display.
                entry.put("index", i + 1);
                // Dates are turned into short strings and parsed back as ISO local dates. The
                // string form must therefore be yyyy-MM-dd, or LocalDate.parse throws
                // DateTimeParseException.
                String startdate = TripCommonUtil.DateToShortStr(tripEntry.getDate("startdate"));
                String enddate = TripCommonUtil.DateToShortStr(tripEntry.getDate("enddate"));
                entry.put("startdate", startdate);
                entry.put("enddate", enddate);
                DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE;
                // The end day is not counted. A start of the 3rd and an end of the 5th gives 2
                // days, and a same-day trip gives 0.
                long days = ChronoUnit.DAYS.between(LocalDate.parse(startdate, formatter), LocalDate.parse(enddate, formatter));
                entry.put("days", days);
                entry.put("from", ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("from")));
                entry.put("to", ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("to")));
                // Five running totals, reset for each trip leg and filled from that leg's detail
                // lines.
                BigDecimal planeMonthAmount = BigDecimal.ZERO, trainMonthAmount = BigDecimal.ZERO, hotelMonthAmount = BigDecimal.ZERO,
                        vehicleMonthAmount = BigDecimal.ZERO, subsidyAmount = BigDecimal.ZERO;

                DynamicObjectCollection detailEntrys = tripEntry.getDynamicObjectCollection("entryentity");
                for (DynamicObject detailEntry : detailEntrys) {
                    String itemfrom = detailEntry.getString("itemfrom");
                    BigDecimal amount = detailEntry.getBigDecimal("entryappamount");
                    // Lines with itemfrom "3" are bookings and are routed by orderformid into the
                    // plane, train, hotel or vehicle total. A booking with any other form id adds
                    // to no total.
                    if ("3".equals(itemfrom)) {
                        // 订票需要计入对应的交通方式中
                        String orderformid = detailEntry.getString("orderformid");
                        if ("er_planebill".equals(orderformid)) {
                            // 飞机
                            planeMonthAmount = planeMonthAmount.add(amount);
                        } else if ("er_trainbill".equals(orderformid)) {
                            // 火车
                            trainMonthAmount = trainMonthAmount.add(amount);
                        } else if ("er_hotelbill".equals(orderformid)) {
                            hotelMonthAmount = hotelMonthAmount.add(amount);
                        } else if ("er_vehiclebill".equals(orderformid)) {
                            vehicleMonthAmount = vehicleMonthAmount.add(amount);
                        }
                    } else {
                        DynamicObject expenseitem = detailEntry.getDynamicObject("expenseitem");
                        String attribute = expenseitem.getString("attribute");
                        if (subsidyList.contains(attribute)) {
                            subsidyAmount = subsidyAmount.add(amount);
                        }
                    }
                }
                // 合计
                BigDecimal sumAmount = planeMonthAmount.add(trainMonthAmount).add(hotelMonthAmount).add(vehicleMonthAmount).add(subsidyAmount);
                entry.put("planeMonthAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, planeMonthAmount));
                entry.put("trainMonthAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, trainMonthAmount));
                entry.put("hotelMonthAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, hotelMonthAmount));
                entry.put("vehicleMonthAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, vehicleMonthAmount));
                entry.put("subsidyAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, subsidyAmount));
                entry.put("sumAmount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, sumAmount));
                tripentry.add(entry);
            }
            reimBillInfo.put("tripentry", tripentry);
            DynamicObjectCollection accountentries = bill.getDynamicObjectCollection("accountentry");
            JSONObject accountentry = new JSONObject();
            // Only the first account entry is reported. With no entries the caller still receives
            // an empty accountentry object.
            if (!accountentries.isEmpty()) {
                DynamicObject entry = accountentries.get(0);
                accountentry.put("payeraccount", entry.getString("payeraccount"));
                accountentry.put("payerbank", ErCommonUtils.getDynObjLocalName(entry.getDynamicObject("payerbank")));
                accountentry.put("receiveamount", AmountFormatsUtil.formatMoneyByUser(currUserId, currency, entry.getBigDecimal("receiveamount")));
            }
            reimBillInfo.put("accountentry", accountentry);

            String billkind = bill.getString("billkind");
            String formid = "er_tripreimbursebill_mob";
            // A billkind of "1" opens the grid mobile form; any other value opens the standard
            // mobile form.
            if ("1".equals(billkind)) {
                // 差旅报销Grid模式
                formid = "er_tripreim_grid_mb";
            }
            // For a bill whose key is 123 and whose billkind is not "1", this gives
            // "#/form/er_tripreimbursebill_mob?pkId=123".
            String reimUrl = String.format("#/form/%s?pkId=%s", formid, ErCommonUtils.getPk(bill));
            reimBillInfo.put("reimBillno", bill.getString("billno"));
            reimBillInfo.put("reimUrl", reimUrl);
            // 申请单信息
            DynamicObjectCollection writeoffapply = bill.getDynamicObjectCollection("writeoffapply");
            JSONArray reqLink = new JSONArray();
            boolean isAiTripReq = false;
            for (DynamicObject entry : writeoffapply) {
                String applybillno = entry.getString("applybillno");
                // 申请单id
                String sourceapplybillid = entry.getString("sourceapplybillid");
                // Write-off lines missing either the request id or the request number produce no
                // link.
                if (StringUtils.isBlank(sourceapplybillid) || StringUtils.isBlank(applybillno)) {
                    continue;
                }
                JSONObject link = new JSONObject();
                link.put("reqBillno", applybillno);
                String reqUrl = String.format("#/form/%s?pkId=%s", "er_tripreqbill_mob", sourceapplybillid);
                // The link uses the key reimUrl, but the value is the request's mobile form URL.
                link.put("reimUrl", reqUrl);

                reqLink.add(link);

                // The exists query runs for each link until one linked request has origin "4".
                // After that, later lines skip the query.
                if (!isAiTripReq) {
                    isAiTripReq = QueryServiceHelper.exists("er_tripreqbill", new QFilter[]{new QFilter("id", "=", sourceapplybillid),
                            new QFilter("origin", "=", "4")});
                }
            }
            reimBillInfo.put("reqLink", reqLink);
            reimBillInfos.add(reimBillInfo);
            // Runs once for each bill that has no such linked request. A batch of several bills
            // can therefore call it several times.
            if (!isAiTripReq) {
                ErAIUtils.writebackLicGroupAssign();
            }
        }
        returnParams.put("reimBillInfos", reimBillInfos.toJSONString());
        // Lists the reimbursement ids that survived initialisation, joined by commas.
        returnParams.put("billIds", ErCommonUtils.join(idMap.values(), ","));
        return returnParams;
    }

    /**
     * 根据行程申请单信息，下推生成差旅报销单
     *
     * @param billIds 行程申请单id
     */
    private ConvertOperationResult doPush(List<String> billIds) {
        // Builds the push from trip request to trip reimbursement under app "tra", with one
        // selected row per non-blank id.
        PushArgs pushArgs = PushArgsFactory.newInstances();
        pushArgs.setAppId("tra");
        pushArgs.setSourceEntityNumber("er_tripreqbill");
        pushArgs.setTargetEntityNumber("er_tripreimbursebill");
        List<ListSelectedRow> selectedRows = Lists.newArrayListWithCapacity(billIds.size());
        for (String billId : billIds) {
            if (StringUtils.isBlank(billId)) {
                continue;
            }
            ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(billId));
            selectedRows.add(selectedRow);
        }
        pushArgs.setSelectedRows(selectedRows);
        // The convert report must be built, because processResult reads getBillReports from it.
        pushArgs.setBuildConvReport(true);
        Map<String, String> customParams = new HashMap<>();
        // Copied with putAll into the push's own custom parameter map, so the flag travels with
        // the convert request.
        customParams.put("cosmicAutoPush", "true");
        pushArgs.getCustomParams().putAll(customParams);
        // pushAndSave both converts and saves the target bills. The ids it creates are recovered
        // later through the main table define in processResult.
        return ConvertServiceHelper.pushAndSave(pushArgs);
    }

    /**
     * 处理下推结果，返回源单id:目标单id
     *
     * @param convertResult 下推结果
     */
    private Map<Long, Long> processResult(ConvertOperationResult convertResult, Map<String, String> returnParams) {
        // A null convert result stops the flow with a fixed error message.
        if (convertResult == null) {
            returnParams.put("errorMsg", "fail, convertResult is null");
            return null;
        }
        List<SourceBillReport> billReports = convertResult.getBillReports();
        ArrayList<Long> successIds = new ArrayList<>();
        StringBuilder errorMsgBuilder = new StringBuilder();
        // Only fully successful source bills are kept. Each failed report's text is appended with
        // no separator, forming one message.
        for (SourceBillReport billReport : billReports) {
            // The id goes through toString and then Long.valueOf, so any numeric key type becomes
            // a Long.
            Long billId = Long.valueOf(billReport.getBillId().toString());
            if (billReport.isFullSuccess()) {
                successIds.add(billId);
                continue;
            }
            logger.info("生成差旅报销单失败，下推失败：{}", billReport.toString());
            errorMsgBuilder.append(billReport);
        }

        // The concatenated reports are returned only when nothing succeeded. For a partly
        // successful batch, failures are only logged.
        if (successIds.isEmpty()) {
            returnParams.put("errorMsg", errorMsgBuilder.toString());
            logger.info("processResult successIds isnull");
            return null;
        }
        // The reimbursement entity's main table id lets getPushSuccessBillId map each source id to
        // the target bill created from it.
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("er_tripreimbursebill");
        Long tableId = tableDefine.getTableId();
        Map<Long, Long> idMap = AutoCreateTripReimUtils.getPushSuccessBillId(successIds, tableId);
        // Records request ids that pushed fully, including any whose reimbursement later fails
        // initialisation in invokeAction.
        returnParams.put("successIds", ErCommonUtils.join(successIds, ","));
        return idMap;
    }
}
