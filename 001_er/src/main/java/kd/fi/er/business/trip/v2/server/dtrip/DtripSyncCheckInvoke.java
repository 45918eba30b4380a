/*
 * Pulls DiDi bill-checking data through DtripPullCommonInvoke and prunes it before mapping.
 * filterdata walks data.list and drops three kinds of bill: root bills (pid "0") unless the
 * Obtain_the_root_bill config is 1; bills whose out_budget_id (or out_bill_split_group_key)
 * differs from the org param; and bills left with no sub_bill_summary entries. Summary entries are
 * removed when they belong to another business type or carry zero refund and zero amount. The
 * private TypeEnum translates the operationtype param into the business type code used for that
 * comparison, and isComfirmUpdate decides from billstatusname and configuration whether an
 * existing record may be overwritten.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

public class DtripSyncCheckInvoke extends DtripPullCommonInvoke {
    private static final Log logger = LogFactory.getLog(DtripSyncCheckInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpull(Object t) {
        return super.batpull(t);
    }

    @Override
    public Object fieldmapping(Object data) {
        // Both branches delegate the same way; a null input reaches the parent unchanged.
        if (data == null) {
            return super.fieldmapping(data);
        }
        return super.fieldmapping(data);
    }

    @Override
    protected Object filterdata(Object data) {
        if (null == data) {
            logger.info("DtripSyncCheckInvoke infos is null");
            return null;
        }
        // Parent filtering runs first, and a null result from it ends filtering here.
        data = super.filterdata(data);
        if (data == null) {
            return null;
        }
        JSONObject jsonData = (JSONObject) data;
        JSONObject json = jsonData.getJSONObject("data");
        if (json == null) {
            return jsonData;
        }
        JSONArray dataList = json.getJSONArray("list");
        if (dataList == null || dataList.size() == 0) {
            return jsonData;
        }
        int size = dataList.size();
        String orgId = "";
        // When the org or operationtype param is absent, its filter stays empty, which turns off
        // organisation or business-type filtering below.
        if (params.containsKey("org")) {
            orgId = params.get("org").toString();
        }
        String operationType = "";
        if (params.containsKey("operationtype")) {
            // getTripType falls back to PLANE_202 for an unknown code, so an unrecognised
            // operationtype filters on business type "202". For example, operationtype "5" gives
            // "204".
            operationType = TypeEnum.getTripType(params.get("operationtype").toString()).getType();
        }
        List<JSONObject> removeOutJsonList = Lists.newArrayListWithCapacity(size);
        // Removals are collected and applied after the loop, so the indexes stay valid while
        // iterating.
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = dataList.getJSONObject(i);
            String pid = jsonObject.getString("pid");
            // The config value is limited to 0 or 1, with 0 as the default, and it is read again
            // for every bill in the list.
            int intValue = TripSyncConfigUtil.getIntValue("Obtain_the_root_bill", 0, Arrays.asList(0, 1));
            if ("0".equals(pid) && intValue == 0) {
                // 0 主账单
                removeOutJsonList.add(jsonObject);
                continue;
            }
            Object out_budget_id = jsonObject.get("out_budget_id");
            // out_bill_split_group_key stands in when out_budget_id is missing or empty; a bill
            // with neither key is kept whatever the org filter says.
            if ((out_budget_id == null || StringUtils.isEmpty(out_budget_id.toString())) && jsonObject.containsKey("out_bill_split_group_key")) {
                out_budget_id = jsonObject.get("out_bill_split_group_key");
            }
            if (StringUtils.isNotEmpty(orgId) && out_budget_id != null && !orgId.equals(out_budget_id.toString())) {
                // 不属于当前组织
                removeOutJsonList.add(jsonObject);
                continue;
            }
            // A bill with no sub-bill summary is kept as is.
            JSONArray sub_bill_summary = jsonObject.getJSONArray("sub_bill_summary");
            if (sub_bill_summary == null || sub_bill_summary.size() == 0) {
                continue;
            }
            int subSize = sub_bill_summary.size();
            List<JSONObject> removeJsonList = Lists.newArrayListWithCapacity(subSize);
            for (int subIndex = 0; subIndex < subSize; subIndex++) {
                JSONObject subJson = sub_bill_summary.getJSONObject(subIndex);
                String business_type = subJson.getString("business_type");
                if (StringUtils.isNotEmpty(operationType) && !operationType.equals(business_type)) {
                    removeJsonList.add(subJson);
                    continue;
                }
                // Sub-bills missing either amount key are kept.
                if (!subJson.containsKey("refund_amount") || !subJson.containsKey("amount_money")) {
                    continue;
                }
                BigDecimal refund_amount = subJson.getBigDecimal("refund_amount");
                BigDecimal amount = subJson.getBigDecimal("amount_money");
                // compareTo makes 0 and 0.00 both count as zero; a sub-bill is dropped only when
                // both values are zero.
                if (refund_amount != null && amount != null && BigDecimal.ZERO.compareTo(refund_amount) == 0 && BigDecimal.ZERO.compareTo(amount) == 0) {
                    removeJsonList.add(subJson);
                    continue;
                }
            }
            // A bill is dropped only when this pass emptied its summary; a bill whose summary was
            // already empty was kept by the earlier check.
            if (CollectionUtils.isNotEmpty(removeJsonList)) {
                for (JSONObject removeJson : removeJsonList) {
                    sub_bill_summary.remove(removeJson);
                }
                if (sub_bill_summary.size() == 0) {
                    removeOutJsonList.add(jsonObject);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(removeOutJsonList)) {
            for (JSONObject removeJson : removeOutJsonList) {
                dataList.remove(removeJson);
            }
        }
        return jsonData;
    }

    @Override
    public Boolean businessIsContinue() {
        return Boolean.FALSE;
    }

    @Override
    public boolean isComfirmUpdate(DynamicObject object){
        //单据状态为2、3时不更新，除非配置允许修改已确认数据
        Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
        return confirmed_data_modified || !Arrays.asList("2", "3").contains(object.getString("billstatusname"));

    }

    /**
     * Each constant links a business type code, an order form id, a checking form id and the
     * operationtype value that selects it; this class reads only the type code.
     */
    private enum TypeEnum {
        PLANE_202("202", "er_planebill", "er_planecheckingbill","2"),
        PLANE_205("205", "er_planebill", "er_planecheckingbill","4"),
        HOTEL_201("201", "er_hotelbill", "er_hotelcheckingbill","1"),
        HOTEL_204("204", "er_hotelbill", "er_hotelcheckingbill","5"),
        TRAIN_203("203", "er_trainbill", "er_traincheckingbill","6");


        private String type;

        private String order;

        private String checking;

        private String operationtype;

        TypeEnum(String type, String order, String checking,String operationtype) {
            this.type = type;
            this.order = order;
            this.checking = checking;
            this.operationtype = operationtype;
        }

        /**
         * Matching is on operationtype, not on type, despite the parameter name; when nothing
         * matches, PLANE_202 is returned.
         */
        public static TypeEnum getTripType(String type) {
            for (TypeEnum value : TypeEnum.values()) {
                if (value.operationtype.equals(type)) {
                    return value;
                }
            }

            return TypeEnum.PLANE_202;
        }

        public String getOrder() {
            return order;
        }

        public String getChecking() {
            return checking;
        }
        public String getOperationtype() {
            return operationtype;
        }

        public String getType() {
            return type;
        }
        public void setType(String type) {
            this.type = type;
        }
    }
}
