/*
 * Confirms TongCheng bills through field mappings, splitting each bill's order numbers into
 * request bodies of at most 1000 and sending them one by one. buildConfirmedBodyParam gets the
 * order numbers in one of two ways: from a billNumMap supplied by the caller, or, on the invoicing
 * path flagged by "type", by querying them per form id from the entry rows. process sends every
 * body and keeps one result per statement code: the first failing part's result, or the last one
 * when all parts succeed. It then hands that set to dealFieldMappingResult. specialResultDeal
 * reports a non-"0" errorCode as a failure with its errorMessage.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * <p>同程单独确认账单处理器</p>
 */
public class TongChengCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor{

    /**
     * Mapping number for plain confirmation, used when resultMap has no "type" key.
     */
    private static final String CONFIRM_NOT_INVOICE_NUMBER = "TC_ConfirmBill";

    /**
     * Mapping number for confirmation with invoicing, used when resultMap has a "type" key.
     */
    private static final String CONFIRM_WITH_INVOICE_NUMBER = "TC_ConfirmBill&Billing";

    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        logger.info("同程账单确认构造请求体");
        // 同程没有发起批量组装请求 没有请求地址
        if (!needParamMap.containsKey("type")) {
            // billNumMap maps each bill number to its order numbers; a bill missing from it is
            // treated like one with no orders.
            Map<String, List<String>> billNumMap = (Map<String, List<String>>) needParamMap.get("billNumMap");
            String billNum = (String)needParamMap.get("billNum");
            // 获取业务类型
            String operationType = (String)needParamMap.get("businessType");
            List<String> orderNumbers = billNumMap.containsKey(billNum) ? billNumMap.get(billNum) : new ArrayList<>();
            // A bill with no orders gets a formatted failure message and no request body.
            if (orderNumbers.isEmpty()) {
                resultMap.put(billNum, String.format(ResManager.loadKDString("%s：账单明细为空。",
                        "TC_Checking_Confirm_01",
                        "fi-er-business"), billNum));
                return;
            }

            // Example: 2500 order numbers give three bodies of 1000, 1000 and 500, all sharing the
            // same billnum and statementCode.
            List<List<String>> partition = Lists.partition(orderNumbers, 1000);
            // 商品类型
            Integer productTypeId = getProductTypeId(operationType);
            // An operation type outside the mapped set adds no body and no resultMap entry, so the
            // bill is skipped without a message.
            if (null == productTypeId) {
                return;
            }
            for(List<String> partitionList : partition) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("billnum", billNum);
                jsonObject.put("param.statementCode", billNum);
                jsonObject.put("param.billNoList",partitionList);
                jsonObject.put("param.productTypeId", productTypeId);
                requestArray.add(jsonObject);
            }
        } else {
            Map<String, DynamicObject> invoiceMap = Maps.newHashMapWithExpectedSize(16);
            // entryData rows name the entity to query in their formid field; grouping by it makes
            // one query per entity for all bill numbers of that entity.
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) needParamMap.get("entryData");
            // 一张账单单据中的账单可能来自不同的平台
            Map<String, List<DynamicObject>> formIdAndBillMap = entryEntity.stream()
                    .collect(Collectors.groupingBy(entry -> entry.getString("formid")));
            // 记录账单所有订单明细
            Map<String, List<String>> billNumAndCheckingBillsMap = new HashMap<>(16);

            for (Map.Entry<String, List<DynamicObject>> entry : formIdAndBillMap.entrySet()) {
                List<DynamicObject> bills = entry.getValue();
                // 获取账单号
                Set<String> checkingBillNums = bills.stream().map(obj -> obj.getString("billnum")).collect(Collectors.toSet());
                // Each query returns the order number and checking bill number of rows in that
                // entity whose checking bill number is among the group's bill numbers.
                DynamicObjectCollection checkingBills = QueryServiceHelper.query(entry.getKey(), "ordernum," +
                                "checkingbillnum",
                        new QFilter[]{new QFilter("checkingbillnum", "in", checkingBillNums)});
                if (!(null == checkingBills || checkingBills.isEmpty())) {
                    // Rows are folded into one list of order numbers per checking bill number, in
                    // query order. For example, rows (B1, O1) and (B1, O2) give B1 -> [O1, O2].
                    // putAll lets a later entity's list replace an earlier one for the same bill
                    // number.
                    billNumAndCheckingBillsMap.putAll(checkingBills.stream().collect(Collectors.toMap(obj -> obj.getString("checkingbillnum"),
                            obj -> {
                                List<String> data = new ArrayList<>();
                                data.add(obj.getString("ordernum"));
                                return data;
                            },
                            (newData, existData) -> {
                                newData.addAll(existData);
                                return newData;
                            })));
                }
            }

            for (DynamicObject entry : entryEntity) {
                String billNum = entry.getString("billnum");
                List<String> checkingBillNums = billNumAndCheckingBillsMap.get(billNum);
                // Bills with no orders found get a failure message and are left out of both
                // invoiceMap and requestArray.
                if (checkingBillNums == null || checkingBillNums.isEmpty()) {
                    resultMap.put(billNum, ResManager.loadKDString("账单明细为空。",
                            "TC_Checking_Confirm_02",
                            "fi-er-business"));
                    continue;
                }
                List<List<String>> partition = Lists.partition(checkingBillNums, 1000);
                // 营运类型
                String operationType = entry.getString("operationtype");
                invoiceMap.put(billNum, entry);
                for (List<String> partitionList : partition) {
                    // Every part of a bill repeats the same invoice and receiver fields; only
                    // billNoList differs.
                    Map<String, Object> params = new HashMap<>(16);
                    // 账单代码
                    params.put("billnum", billNum);
                    // billnum参数二次赋值
                    params.put("param.statementCode", billNum);
                    params.put("param.productTypeId", getProductTypeId(operationType));
                    // 订单号列表
                    params.put("param.billNoList", partitionList);
                    // 银行账号
                    params.put("param.invoiceList.bankAccount", entry.getString("bankaccount"));
                    // 纳税人识别号
                    params.put("param.invoiceList.taxPayerIdentifyNum", entry.getString("taxpayeridentifynum"));
                    // 地址
                    params.put("param.invoiceList.address", entry.getString("registeredaddress"));
                    // 发票抬头
                    params.put("param.invoiceList.invoiceTitle", entry.getString("invoicetitle"));
                    // 开户银行
                    params.put("param.invoiceList.bankName", entry.getString("depositbank"));
                    // 电话号码
                    params.put("param.invoiceList.telephone", entry.getString("telephone"));
                    // 收票地址
                    params.put("param.receiverInfo.address", entry.getString("address"));
                    // 邮箱
                    params.put("param.receiverInfo.email", entry.getString("email"));
                    // 手机号
                    params.put("param.receiverInfo.phone", entry.getString("phone"));
                    // 联系人
                    params.put("param.receiverInfo.receiverName", entry.getString("contact"));
                    requestArray.add(params);
                }
            }
            // invoiceMap is returned to the caller through needParamMap and covers only bills that
            // produced bodies.
            needParamMap.put("invoiceMap", invoiceMap);
        }
    }

    /**
     * Maps the operation type code to a product type id: "2" and "4" give 1, "1" and "5" give 2,
     * "6" gives 3, "3" gives 4, and anything else gives null.
     */
    private static Integer getProductTypeId(String operationType) {
        int productTypeId;
        switch (operationType) {
            case "2":
            case "4":
                productTypeId = 1;
                break;
            case "1":
            case "5":
                productTypeId = 2;
                break;
            case "6":
                productTypeId = 3;
                break;
            case "3":
                productTypeId = 4;
                break;
            default:
                return null;
        }
        return productTypeId;
    }

    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap,List<TripSyncLogParam> tripSyncLogParam) {
        logger.info("同程组装请求以及发起请求");
        Map<String, Object> fieldResultMap = new HashMap<>(16);
        // The mapping number is picked before the empty check, from the "type" key that the caller
        // places in resultMap.
        String fieldMappingNumber;
        // 通过是否字段映射参数口判断是否确认带开票
        if (resultMap.containsKey("type")) {
            fieldMappingNumber = CONFIRM_WITH_INVOICE_NUMBER;
        } else {
            fieldMappingNumber = CONFIRM_NOT_INVOICE_NUMBER;
        }
        // A null or empty array returns before dealFieldMappingResult, so resultMap gains no
        // entries here.
        if (requestArray == null || requestArray.isEmpty()) {
            logger.info("请求体为空,无需发起请求");
            return;
        }

        // 对每一单通过字段映射表发起请求
        for (int i = 0; i < requestArray.size(); i++){
            JSONObject dataJson = requestArray.getJSONObject(i);
            // Results are keyed by statementCode, which equals billnum. When a bill was split into
            // several bodies, a later result replaces the one before only while that one succeeded.
            String billNum = dataJson.getString("param.statementCode");
            Object result = fieldMappingServerSendRequestAndCommonResultDeal(Supplier.TONGCHENG.name(), fieldMappingNumber, dataJson);
            // For example, parts ok, fail, ok leave the fail result: the second replaces the
            // first, and the third is dropped because the stored one failed.
            if (!fieldResultMap.containsKey(billNum) || isConfirmed(fieldResultMap.get(billNum))) {
                fieldResultMap.put(billNum,result);
            }
        }
        dealFieldMappingResult(fieldResultMap, resultMap);
    }

    /**
     * Runs a single result through the shared dealFieldMappingResult under an empty key and
     * reports whether it came out as "success", so the partial check follows the same rules as the
     * final one.
     */
    private boolean isConfirmed(Object result) {
        Map<String, Object> partResultMap = new HashMap<>(1);
        partResultMap.put("", result);
        Map<String, String> partConfirmMap = new HashMap<>(1);
        dealFieldMappingResult(partResultMap, partConfirmMap);
        return "success".equals(partConfirmMap.get(""));
    }

    @Override
    public String getErrorCodeKey() {
        return "errorCode";
    }

    @Override
    public void specialResultDeal(String billNum, JSONObject resultJson, Map<String, String> resultMap) {
        String code = resultJson.getString(getErrorCodeKey());
        // Non-"0" codes (compared ignoring case) are failures carrying errorMessage; code "0" is
        // left to the interface's default handling.
        if (!"0".equalsIgnoreCase(code)) {
            String errorMessage = resultJson.getString("errorMessage");
            resultMap.put(billNum, errorMessage);
        } else {
            CheckingBillConfirmProcessor.super.specialResultDeal(billNum, resultJson, resultMap);
        }
    }
}
