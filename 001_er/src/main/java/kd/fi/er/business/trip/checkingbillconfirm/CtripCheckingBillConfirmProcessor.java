/*
 * Confirms monthly settlement bills with Ctrip's corporate settlement API in two stages.
 * buildConfirmedBodyParam turns one checking bill's rows into a request object with the stored
 * batch number, sub-batch number and summed settlement amount, and appends it to a shared
 * JSONArray. process then walks that array and queries each batch's check data. It passes
 * successful replies to dealXieChengResult, which finds the batch (and in sub-batch mode the
 * sub-batch), compares amounts and posts a confirm request. Outcomes go into resultMap keyed by
 * batch or sub-batch number, and a TripSyncLogParam snapshot is appended to the log list for the
 * calls made.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 携程账单确认请求处理
 */
public class CtripCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor {

    private static final Log logger = LogFactory.getLog(CtripCheckingBillConfirmProcessor.class);

    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        String billNum = (String) needParamMap.get("billNum");
        List<DynamicObject> bills = (List<DynamicObject>) needParamMap.get("bills");
        // One request object is appended per call, so the array holds one entry per checking bill,
        // which process later reads by index.
        requestArray.add(buildXieChengConfrimBodyParams(billNum, bills));
    }

    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
        // The billing method picks the confirm path in dealXieChengResult: 2 confirms the whole
        // batch and 3 confirms one sub-batch. Any other value, including the fallback 1, matches
        // the batch but makes no confirm call and writes no result for it.
        int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
        for (int i = 0; i < requestArray.size(); i++) {
            JSONObject data = requestArray.getJSONObject(i);
            String batchNo = data.getString("batchNo");
            // Request objects built when no settlement record was found are empty, so they are
            // skipped here and get no result or log entry.
            if (StringUtils.isBlank(batchNo)) {
                continue;
            }

            // 携程结算批次查询接口
            TripSyncLogParam tripSyncLogParam = initSyncLogParam(Supplier.XIECHENG.name());
            JSONObject postJson = new JSONObject();
            postJson.put("Auth", CorpSync.getCacheAuthentification(""));
            postJson.put("BatchNo", batchNo);
            logger.info("账单确认，携程结算批次查询接口请求数据：{}", postJson.toJSONString());
            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetCorpAccountAccCheck");
            tripSyncLogParam.setRequestdata(postJson.toJSONString());
            String result = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/SwitchApi/CorpSettlement/GetCorpAccountAccCheck", postJson.toJSONString());
            tripSyncLogParam.setResponsedata(result);//响应数据
            JSONObject backJson = JSONObject.parseObject(result);
            // An empty or unparsable reply leaves no resultMap entry and adds no log snapshot for
            // this batch.
            if (backJson == null) {
                logger.info("账单确认，携程结算批次查询接口请求数据，backJson为空");
                continue;
            }

            logger.info("账单确认，携程结算批次{}查询接口返回数据：{}", batchNo, backJson.toJSONString());
            // A missing Status becomes an empty object, so its ErrorCode is null and the reply
            // takes the failure branch with a null message.
            JSONObject responseStatus = (JSONObject) backJson.getOrDefault("Status", new JSONObject());
            if ("0".equals(responseStatus.getString("ErrorCode"))) {
                tripSyncLogParam.setBillno(batchNo);
                tripSyncLogParam.setStatus("A");//同步状态：A成功、B失败
                // The query's snapshot is added before dealXieChengResult, which reuses the same
                // object for the confirm call's URL, request and response.
                tripSyncLogParams.add(tripSyncLogParam.clone());
                dealXieChengResult(data, backJson.getJSONArray("CorpAccountAccCheckInfoList"), paramValue, resultMap, tripSyncLogParam, tripSyncLogParams);
            } else {
                // A failed query is keyed by the batch number even in sub-batch mode, unlike the
                // results written in dealXieChengResult.
                resultMap.put(batchNo, responseStatus.getString("Message"));
                tripSyncLogParam.setBillno(batchNo);
                tripSyncLogParam.setStatus("B");//同步状态：A成功、B失败
                tripSyncLogParam.setMessage(responseStatus.getString("Message"));
                tripSyncLogParams.add(tripSyncLogParam.clone());
            }
        }
    }

    /**
     * 获取确认账单所需的参数
     */
    private JSONObject buildXieChengConfrimBodyParams(String billNum, List<DynamicObject> dynamicObjects) {
        // Only the first row's formid and billnum are used to find the settlement record, so all
        // rows in the list are treated as part of that one record; an empty list throws
        // IndexOutOfBoundsException here.
        DynamicObject checkingBill = dynamicObjects.get(0);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(checkingBill.getString("formid"),
                "batchno,subbatchno",
                new QFilter[]{new QFilter("checkingbillnum", "=", checkingBill.getString("billnum"))});
        // 构造请求体
        JSONObject jsonObject = new JSONObject();
        if (dynamicObject == null) {
            logger.info("账单确认，根据月结账单号查询结算单未查询到，结算单类型为：{},月结账单号为:{}", checkingBill.getString("formid"),
                    checkingBill.getString("billnum"));
            // An empty object has no batchNo, which makes process skip it.
            return jsonObject;
        }
        jsonObject.put("batchNo", dynamicObject.getString("batchno"));
        jsonObject.put("subbatchno", dynamicObject.getString("subbatchno"));
        // Sums every row, not just the first: amounts of 100.00 and 50.50 give consumeMoney
        // 150.50. The ZERO fallback only applies to an empty stream, which get(0) above already
        // rules out.
        BigDecimal settlementAmount = dynamicObjects.stream().map(v -> v.getBigDecimal("settlementamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        jsonObject.put("consumeMoney", settlementAmount);

        return jsonObject;
    }

    /**
     * 处理携程返回信息
     */
    private void dealXieChengResult(JSONObject data, JSONArray checkInfoList, int paramValue, Map<String, String> resultMap, TripSyncLogParam tripSyncLogParam, List<TripSyncLogParam> tripSyncLogParamList) {
        String batchNo = data.getString("batchNo");
        // logBatchNo is the key for resultMap and the log billno. It is the batch number in mode 2
        // and the sub-batch number in mode 3, so callers must read mode 3 results by sub-batch.
        String logBatchNo = batchNo;//日志中记录对应的月结账单达到的批次号（如果是按子批次，则是子批次号）
        if (paramValue == 3) {
            logBatchNo = data.getString("subbatchno");
        }
        if (checkInfoList == null || checkInfoList.isEmpty()) {
            logger.info("账单确认，携程结算批次确认，CorpAccountAccCheckInfoList为空");
            resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin",
                    new Object[0]));
            return;
        }
        for (int i = 0; i < checkInfoList.size(); i++) {
            JSONObject checkInfo = checkInfoList.getJSONObject(i);
            JSONArray accCheckInfoList = checkInfo.getJSONArray("AccCheckInfoList");
            if (accCheckInfoList == null || accCheckInfoList.isEmpty()) {
                logger.info("账单确认，携程结算批次，AccCheckInfoList为空");
                // Ctrip may return several check-info groups. A success already recorded for this
                // key by an earlier group is kept when a later group has no entries.
                if (!"success".equals(resultMap.get(logBatchNo))) {
                    resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin",
                            new Object[0]));
                }
                continue;
            }
            // 遍历对存在的AccCheckInfoList，与我们自己的批次号比对，若找不到批次号，则确认失败
            JSONObject accCheckInfo = null;
            for (int j = 0; j < accCheckInfoList.size(); j++) {
                JSONObject jsonObject = accCheckInfoList.getJSONObject(j);
                // batchNo is never blank here because process skips blank ones before calling this
                // method.
                if (batchNo.equals(jsonObject.getString("BatchNo"))) {
                    accCheckInfo = jsonObject;
                    break;
                }
            }

            if (accCheckInfo == null) {
                logger.info("账单确认，携程返回数据中没有找到与批次号：{}相同的数据，checkInfoList：{}", batchNo, checkInfo.toJSONString());
                if (!"success".equals(resultMap.get(logBatchNo))) {
                    resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4", "fi-er-opplugin",
                            new Object[0]));
                }
            } else {
                // Each group gets its own request body, so fields set for one group never leak
                // into the next.
                JSONObject postJson = new JSONObject();
                postJson.put("Auth", CorpSync.getCacheAuthentification(""));
                // 按批次确认
                if (paramValue == 2) {
                    BigDecimal consumeMoney = TripClassUtil.getDefaultBigDecimal(accCheckInfo.getBigDecimal("ConsumeMoney"));
                    // compareTo ignores scale, so a local 150.5 matches Ctrip's 150.50, where
                    // equals would not.
                    if ((data.getBigDecimal("consumeMoney").compareTo(consumeMoney) == 0)) {
                        JSONArray batchEntityList = new JSONArray();
                        JSONObject batchEntity = new JSONObject();
                        batchEntity.put("BatchNo", batchNo);
                        batchEntity.put("ConfirmStatus", 1);  //ConfirmStatus  int  非空  1确认，2拒绝
                        batchEntityList.add(batchEntity);
                        // Takes the text between the first and last underscore, so X_12345_7 gives
                        // 12345. batchNo needs at least two underscores; otherwise the end index
                        // falls before the start and substring throws.
                        String accountID = batchNo.substring(batchNo.indexOf("_") + 1, batchNo.lastIndexOf("_"));
                        postJson.put("AccountID", accountID);  //accountID：关联主账号的批次单号，可通过确认的batchNo截取中间字段得到
                        postJson.put("ConfirmType", 0); //ConfirmType  非空  0批次确认，1子批次确认
                        postJson.put("BatchEntityList", batchEntityList);
                        logger.info("账单确认，携程结算批次确认接口请求数据：{}", postJson.toJSONString());

                        tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck");
                        tripSyncLogParam.setRequestdata(postJson.toJSONString());
                        String result = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck", postJson.toJSONString());
                        tripSyncLogParam.setResponsedata(result);//响应数据
                        JSONObject backJson = JSONObject.parseObject(result);
                        // The break ends the group loop, so no confirm snapshot is added for this
                        // batch and the failure written here is final.
                        if (backJson == null) {
                            logger.info("账单确认，携程结算批次{}确认接口请求数据，backJson为空", batchNo);
                            resultMap.put(logBatchNo,
                                    ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4",
                                            "fi-er-opplugin", new Object[0]));
                            break;
                        }
                        logger.info("账单确认，携程结算批次{}确认接口返回数据：{}", batchNo, backJson.toJSONString());

                        JSONObject responseStatus = backJson.getJSONObject("Status");
                        // A missing Status counts as failure, and the message is then null.
                        if (responseStatus != null && "0".equals(responseStatus.getString("ErrorCode"))) {
                            tripSyncLogParam.setBillno(logBatchNo);
                            tripSyncLogParam.setStatus("A");//同步状态：A成功、B失败
                            resultMap.put(logBatchNo, "success");
                        } else {
                            tripSyncLogParam.setBillno(logBatchNo);
                            tripSyncLogParam.setStatus("B");//同步状态：A成功、B失败
                            tripSyncLogParam.setMessage(responseStatus == null ? null : responseStatus.getString("Message"));
                            resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4",
                                    "fi-er-opplugin", new Object[0]));
                        }
                    } else {
                        // Amount mismatch: no confirm call is made, and the log object keeps the
                        // query's request and response data alongside the mismatch message.
                        tripSyncLogParam.setBillno(logBatchNo);
                        tripSyncLogParam.setStatus("B");//同步状态：A成功、B失败
                        tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("账单%1$s的“结算金额”和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3",
                                "fi-er-opplugin", new Object[0]), logBatchNo));
                        logger.info("账单确认，{}携程返回金额和账单金额合计不一致，账单金额：{}，携程返回金额：{}", batchNo, data.getBigDecimal("consumeMoney"),
                                consumeMoney);
                        resultMap.put(logBatchNo, String.format(ResManager.loadKDString("账单%1$s的“结算金额”和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3",
                                "fi-er-opplugin", new Object[0]), logBatchNo));
                    }
                    // Reached after a confirm reply or an amount mismatch, so each such batch
                    // attempt adds one snapshot.
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                } else if (paramValue == 3) {
                    String subBatchNo = data.getString("subbatchno");
                    // Without a sub-batch number nothing can match, so the break stops all further
                    // groups.
                    if (StringUtils.isBlank(subBatchNo)) {
                        logger.info("账单确认，按子批次确认时，子批次号为空");
                        resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4",
                                "fi-er-opplugin", new Object[0]));
                        break;
                    }
                    JSONArray subAccCheckInfoList = accCheckInfo.getJSONArray("SubAccCheckInfoList");
                    // continue moves on to the next group, where a matching sub-batch can still
                    // overwrite this failure.
                    if (subAccCheckInfoList == null || subAccCheckInfoList.isEmpty()) {
                        logger.info("账单确认，按子批次确认时，{}携程返回SubAccCheckInfoList为空,accCheckInfo：{}", subBatchNo,
                                accCheckInfo.toJSONString());
                        resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4",
                                "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                    // Each non-matching entry before the match writes a failure, which the match
                    // then overwrites. The break after a match stops the scan, so later entries
                    // are never read. If nothing matches, the last entry's failure stands.
                    for (int k = 0; k < subAccCheckInfoList.size(); k++) {
                        JSONObject subAccCheckInfo = subAccCheckInfoList.getJSONObject(k);
                        if (subAccCheckInfo != null && subBatchNo.equals(subAccCheckInfo.getString("SubAccCheckBatchNo"))) {
                            BigDecimal adjedReceiveMoney = TripClassUtil.getDefaultBigDecimal(subAccCheckInfo.getBigDecimal("AdjedReceiveMoney"));
                            // AdjedReceiveMoney, not ConsumeMoney, is the amount compared in
                            // sub-batch mode.
                            if (data.getBigDecimal("consumeMoney").compareTo(adjedReceiveMoney) == 0) {
                                JSONArray subBatchEntityList = new JSONArray();
                                JSONObject batchEntity = new JSONObject();
                                batchEntity.put("BatchNo", subBatchNo);
                                batchEntity.put("ConfirmStatus", 1);  //ConfirmStatus  int  非空  1确认，2拒绝
                                subBatchEntityList.add(batchEntity);
                                // Sub-batch confirms send no AccountID, unlike batch confirms, so
                                // the batch number format does not matter on this path.
                                postJson.put("ConfirmType", 1);  //ConfirmType  非空  0批次确认，1子批次确认
                                postJson.put("SubBatchEntityList", subBatchEntityList);
                                logger.info("账单确认，携程结算子批次确认接口请求数据：{}", postJson.toJSONString());

                                tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck");
                                tripSyncLogParam.setRequestdata(postJson.toJSONString());
                                String result = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/SwitchApi/CorpSettlement/ConfirmAccCheck", postJson.toJSONString());
                                tripSyncLogParam.setResponsedata(result);//响应数据
                                JSONObject backJson = JSONObject.parseObject(result);
                                if (backJson == null) {
                                    logger.info("账单确认，携程子结算批次{}确认接口请求数据，backJson为空", subBatchNo);
                                    resultMap.put(logBatchNo,
                                            ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4",
                                                    "fi-er-opplugin", new Object[0]));
                                    // continue moves to the next sub entry instead of ending the
                                    // scan and skips the snapshot. The failure stays unless a
                                    // later entry with the same sub-batch number succeeds.
                                    continue;
                                }
                                logger.info("账单确认，携程结算批次{}确认接口返回数据：{}", subBatchNo, backJson.toJSONString());

                                JSONObject responseStatus = backJson.getJSONObject("Status");
                                if (responseStatus != null && "0".equals(responseStatus.getString("ErrorCode"))) {
                                    resultMap.put(logBatchNo, "success");
                                    tripSyncLogParam.setBillno(logBatchNo);
                                    tripSyncLogParam.setStatus("A");//同步状态：A成功、B失败
                                } else {
                                    // This branch does not set billno, so the snapshot keeps the
                                    // batch number set in process rather than logBatchNo.
                                    tripSyncLogParam.setStatus("B");//同步状态：A成功、B失败
                                    tripSyncLogParam.setMessage(responseStatus == null ? null : responseStatus.getString("Message"));
                                    resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4",
                                            "fi-er-opplugin", new Object[0]));
                                }
                            } else {
                                tripSyncLogParam.setBillno(logBatchNo);
                                tripSyncLogParam.setStatus("B");//同步状态：A成功、B失败
                                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("账单%1$s的“结算金额”和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3",
                                        "fi-er-opplugin", new Object[0]), logBatchNo));
                                logger.info("账单确认，携程返回金额和账单金额合计不一致{}，账单金额：{}，携程返回金额：{}", subBatchNo,
                                        data.getBigDecimal("consumeMoney"), adjedReceiveMoney);
                                resultMap.put(logBatchNo, String.format(ResManager.loadKDString("账单%1$s的“结算金额”和携程方账单金额不一致，请核对。", "CheckingBillConfirmOp_3",
                                        "fi-er-opplugin", new Object[0]), logBatchNo));
                            }
                            // One snapshot per matched sub-batch, whether it was confirmed,
                            // rejected or mismatched.
                            tripSyncLogParamList.add(tripSyncLogParam.clone());
                            break;
                        } else {
                            logger.info("账单确认，按子批次确认时，{}携程返回SubAccCheckBatchNo和子批次号不等,accCheckInfo：{}", subBatchNo,
                                    accCheckInfo.toJSONString());
                            // Written for every non-matching entry, without the success check used
                            // for groups, so it can replace a success recorded by an earlier
                            // group.
                            resultMap.put(logBatchNo, ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_4",
                                    "fi-er-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }
    }
}
