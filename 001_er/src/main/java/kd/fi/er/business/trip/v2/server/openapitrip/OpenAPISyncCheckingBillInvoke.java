/*
 * Takes checking bills pushed over the open API, checks their signature and passes them through
 * the inherited PullInvoke mapping and save flow, returning the sync log object. fieldmapping
 * verifies the sign and turns the tripSync data value into a JSON array before delegating.
 * saveInfos saves the mapped bills inside a new transaction. When the field mapping's number
 * equals the checking-bill API name, saveInfos then starts a background task that copies invoice
 * links onto matching order and checking-bill records, runs invoice identification and saves them.
 * The inherited params map and tripSyncLogParam carry state between these steps.
 */
package kd.fi.er.business.trip.v2.server.openapitrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.trip.model.MethodEnum;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.trip.v2.utils.OpenApiSyncUtils;
import kd.fi.er.business.utils.TripInvoiceUtils;

public class OpenAPISyncCheckingBillInvoke extends PullInvoke {

    private static final Log logger = LogFactory.getLog(OpenAPISyncCheckingBillInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        // The parent runs the whole flow and fills tripSyncLogParam, so the log object is the
        // result, not the parent's return value.
        super.execute(params);
        return tripSyncLogParam;
    }

    @Override
    protected Object fieldmapping(Object data) {
        // The JSON round trip gives a detached copy of tripSync, so the sign check works on the
        // payload as received.
        JSONObject tripSync = JSON.parseObject(JSON.toJSONString(data)).getJSONObject("tripSync");

        Map<String, Object> datas = JSON.parseObject(tripSync.toJSONString(), Map.class);

        // When params has no needVerifySign entry, the sign is checked. A value there that is not
        // a Boolean fails the cast.
        Boolean needVerifySign = (Boolean) params.getOrDefault("needVerifySign", true);
        if (needVerifySign) {
            // 校验sign 是否正确
            OpenApiSyncUtils.verifySign(datas, params, tripSyncLogParam);
            // verifySign reports failure through the shared log object. Status "B" stops mapping
            // here, and null is returned instead of mapped data.
            if (tripSyncLogParam.getStatus().equals("B")) {
                return null;
            }
        }
        // The data value is re-parsed from its string form, so it reaches the parent mapping as a
        // JSON array whether it came as text or as a list.
        tripSync.put("data", JSON.parseArray(tripSync.get("data").toString()));

        // The caller's object must be a JSONObject. Its tripSync entry is replaced by the copy
        // that holds the parsed array.
        JSONObject result = (JSONObject) data;
        result.put("tripSync", tripSync);

        return super.fieldmapping(result);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        Long time = System.currentTimeMillis();
        List<DynamicObject> list = null;
        // The save runs in its own new transaction. On failure it is marked for rollback and the
        // error is rethrown wrapped, so the image step below never runs for a failed save.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                list = super.saveInfos(infos);
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        logger.info("字段映射保存月结账单耗费：{}", System.currentTimeMillis() - time);
        // 针对影像推送的事项,异步推送单据信息进行影像识别
        List finalList = list;
        String traceid = tripSyncLogParam.getTraceid();
        DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
        String number = fieldmapping.getString("number");
        // Only this mapping number triggers the image update. The task runs on another thread with
        // the current request context, so this method returns without waiting for it.
        if (number.equals(MethodEnum._CHECKINGBILL.getApiname())) {
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    logger.info("字段映射保存影像 traceid ：{}", traceid);
                    saveOrderImage(finalList);
                }
            }, TaskType.ER_TRIP_TASK, RequestContext.get());
        }
        return list;
    }

    /**
     * 更新单据影像识别信息,结算单及其对应的订单一并更新保存
     */
    private void saveOrderImage(List list) {
        // A null or empty save result leaves nothing to update.
        if (null == list || list.size() < 1) {
            return;
        }
        // 收集带下载地址的结算单号
        Set<String> ordernums = new HashSet<>(list.size());
        for (Object o : list) {
            DynamicObject dynamicObject = (DynamicObject) o;
            DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
            if (null == invoiceentry || invoiceentry.isEmpty()) {
                continue;
            }
            for (DynamicObject object : invoiceentry) {
                String checkingbillno = object.getString("checkingbillno");
                String downloadurl = object.getString("downloadurl");
                // Only entries that have both a non-blank bill number and a non-blank download URL
                // are collected. Entries without a URL never cause a lookup.
                if (null != checkingbillno && !checkingbillno.trim().isEmpty() && null != downloadurl && !downloadurl.trim().isEmpty()) {
                    ordernums.add(checkingbillno);
                }
            }
        }
        if (ordernums.isEmpty()) {
            return;
        }
        // 分批查询订单和结算单
        int intValue = TripSyncConfigUtil.getIntValue("trip_sync_order_size", 100);
        List<? extends List<? extends String>> partition = Lists.partition(ordernums.stream().collect(Collectors.toList()), intValue);
        Map<String, DynamicObject> checkingMapping = new HashMap<>();
        // This is an AtomicReference because the lambdas below read the field list and add
        // form-specific fields to a local copy. It is shared by every batch and both loops.
        AtomicReference<String> selectfield = new AtomicReference<>("id,ordernum,serialno,invoiceidentityflag,kddownloadlink,identityerrormsg,downloadlink");
        Map<String, DynamicObject> orderMapping = new HashMap<>();
        for (List<? extends String> strings : partition) {
            // The collected checking-bill numbers are matched against the ordernum field of both
            // the order index and the checking-bill index.
            QFilter qFilter = new QFilter("ordernum", "in", strings);
            DynamicObjectCollection allorderbills = QueryServiceHelper.query("er_allorderbill",
                    "id,ordernum,orderformid", new QFilter[]{qFilter});
            if (null != allorderbills) {
                Map<String, List<DynamicObject>> _orderfromidmapping = allorderbills.stream().
                        collect(Collectors.groupingBy(dynamic -> dynamic.getString("orderformid")));
                QFilter finalQFilter = qFilter;
                _orderfromidmapping.forEach((key, dynamicObjects) -> {
                    // Each group's key is the form that actually stores those records. Only the
                    // train forms get the trainticketnum field, because it exists only there.
                    String fields = "er_trainbill".equals(key) ? selectfield.get() + ",trainticketnum" : selectfield.get();
                    // The same ordernum filter is reused against each concrete form. Results are
                    // keyed by ordernum, so a later record with the same number replaces an
                    // earlier one.
                    DynamicObject[] checkings = BusinessDataServiceHelper.load(key, fields + ",expcommitcomnum", new QFilter[]{finalQFilter});
                    for (DynamicObject checking : checkings) {
                        orderMapping.put(checking.getString("ordernum"), checking);
                    }
                });

            }
            DynamicObjectCollection allcheckings = QueryServiceHelper.query("er_allcheckingbill",
                    "id,ordernum,checkingformid", new QFilter[]{qFilter});
            if (null != allcheckings) {
                Map<String, List<DynamicObject>> _checkingbillformid = allcheckings.stream()
                        .collect(Collectors.groupingBy(dynamic -> dynamic.getString("checkingformid")));
                QFilter finalQFilter = qFilter;
                _checkingbillformid.forEach((key, dynamicObjects) -> {
                    String fields = "er_traincheckingbill".equals(key) ? selectfield.get() + ",trainticketnum" : selectfield.get();
                    DynamicObject[] checkings = BusinessDataServiceHelper.load(key, fields + ",invoiceidentityflag,settlemain", new QFilter[]{finalQFilter});
                    for (DynamicObject checking : checkings) {
                        checkingMapping.put(checking.getString("ordernum"), checking);
                    }
                });
            }
        }
        // 保存
        List<DynamicObject> saveorderlist = new ArrayList<>(list.size());
        List<DynamicObject> savecheckinglist = new ArrayList<>(list.size());
        // 影像平台判断
        boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        for (Object o : list) {
            DynamicObject dynamicObject = (DynamicObject) o;
            DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
            if (null == invoiceentry || invoiceentry.isEmpty()) {
                continue;
            }
            for (DynamicObject object : invoiceentry) {
                String checkingbillno = object.getString("checkingbillno");
                String downloadurl = object.getString("downloadurl");
                String innerdownloadurl = object.getString("innerdownloadurl");
                String ticketno = object.getString("ticketno");
                // Both maps are keyed by ordernum. The entry's checking-bill number finds the
                // order and the checking bill that share that number.
                DynamicObject order = orderMapping.get(checkingbillno);
                DynamicObject checking = checkingMapping.get(checkingbillno);
                // Orders are updated only when their form has a downloadlink field. The
                // identification mode depends on whether the invoice cloud switch is on.
                if (null != order && order.containsProperty("downloadlink")) {
                    order.set("downloadlink", downloadurl);
                    order.set("kddownloadlink", innerdownloadurl);
                    if (order.containsProperty("trainticketnum")) {
                        order.set("trainticketnum", ticketno);
                    }
                    if (!enableXhInvoiceCloud) {
                        TripInvoiceUtils.checkInvoiceIdentifyByAwsNew(order);
                    } else {
                        TripInvoiceUtils.checkingInvoiceIdentifyNew(order);
                    }
                    saveorderlist.add(order);
                }
                if (null != checking) {
                    checking.set("downloadlink", downloadurl);
                    checking.set("kddownloadlink", innerdownloadurl);
                    if (checking.containsProperty("trainticketnum")) {
                        checking.set("trainticketnum", ticketno);
                    }
                    // The order is handled first in each entry. Its just-computed serialno and
                    // error message can therefore be copied here instead of identifying the
                    // checking bill again.
                    if (order != null && order.containsProperty("downloadlink")) {
                        // 有对应订单时,结算单的识别信息取自订单
                        if (checking.containsProperty("serialno") && order.containsProperty("serialno")) {
                            checking.set("serialno", order.getString("serialno"));
                        }
                        // A blank order serialno clears the flag if it is set, and a present
                        // serialno sets it to 1.
                        if (null == order.get("serialno") || order.getString("serialno").trim().isEmpty()) {
                            if (checking.getBoolean("invoiceidentityflag")) {
                                checking.set("invoiceidentityflag", 0);
                            }
                        } else {
                            checking.set("invoiceidentityflag", 1);
                        }
                        if (checking.containsProperty("identityerrormsg") && order.containsProperty("identityerrormsg")) {
                            checking.set("identityerrormsg", order.getString("identityerrormsg"));
                        }
                    } else {
                        if (!enableXhInvoiceCloud) {
                            TripInvoiceUtils.checkInvoiceIdentifyByAwsNew(checking);
                        } else {
                            TripInvoiceUtils.checkingInvoiceIdentifyNew(checking);
                        }
                    }
                    savecheckinglist.add(checking);
                }
            }
        }
        if (!saveorderlist.isEmpty()) {
            // Records are grouped by entity type name so that each save call gets records of a
            // single form.
            saveorderlist.stream().collect(Collectors.groupingBy(dynamic -> dynamic.getDataEntityType().getName())).forEach((key, dynamicObjects) -> {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            });
        }
        if (!savecheckinglist.isEmpty()) {
            savecheckinglist.stream().collect(Collectors.groupingBy(dynamic -> dynamic.getDataEntityType().getName())).forEach((key, dynamicObjects) -> {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            });
        }

    }

    /**
     * 是否确认更新：影像推送事项总是更新,否则已审核的结算单仅在配置允许时更新
     */
    @Override
    public boolean isComfirmUpdate(DynamicObject object) {
        // Returns whether an existing bill may be overwritten. Records under the
        // Openapi_Checkingbill_Image mapping always may be.
        DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
        String number = fieldmapping.getString("number");
        if ("Openapi_Checkingbill_Image".equals(number)) {
            return Boolean.TRUE;
        }

        Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
        // Otherwise an update is allowed when the confirmed_data_modified setting is on or the
        // bill status name is neither "2" nor "3". For example, with the setting off and status
        // "3", the result is false and the bill number is logged.
        Boolean comfirmUpdate = confirmed_data_modified || (!"2".equalsIgnoreCase(object.getString("billstatusname"))
                && !"3".equalsIgnoreCase(object.getString("billstatusname")));

        if (!comfirmUpdate) {
            logger.info("商旅集成,结算单保存,已审核的结算单,不再重新接收,结算单编号:" + object.getString("billno"));
        }
        return comfirmUpdate;
    }
}
