/*
 * List plugin over trip sync log rows that re-pushes a logged bill to its travel supplier through
 * the two retry operations. beforeDoOperation cancels either retry when more than one row is
 * selected. Once the platform operation succeeds, afterDoOperation calls doTestReqBill, shows any
 * exception as an error notification and refreshes the list. doTestReqBill reloads the selected
 * logs, groups their bill ids by supplier server and pushes each bill through that server's trip
 * service. For XIECHENG request bills, a budget push follows only when the request push counts as
 * successful.
 */
package kd.fi.er.business.trip.iscadmin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TripSyncLogListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only these two operation keys are limited, and other operations pass through unchanged.
        if ("reqbillretry".equals(operateKey) || "dailyvehiclebillretry".equals(operateKey)) {
            ListView listView = (ListView) this.getView();
            ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();
            // Only multi-row selections are blocked, so a retry proceeds with zero or one selected
            // row.
            if (selectedRowCollection.size() > 1) {
                listView.showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "TripSyncLogListPlugin_0", "fi-er-business", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        IOperationResult result = evt.getOperationResult();
        // The push runs only when the platform operation itself reported success.
        if (("reqbillretry".equals(operateKey) || "dailyvehiclebillretry".equals(operateKey)) && result.isSuccess()) {
            // Any exception from the push is shown to the user, and the list is refreshed either way so
            // the log rows show their latest state.
            try {
                doTestReqBill(operateKey);
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s", "TripSyncLogListPlugin_2", "fi-er-business", new Object[0]), e.getMessage()));
            } finally {
                ((ListView) this.getView()).refresh();
            }
        }
    }

    private void doTestReqBill(String operateKey) {
        // 1.参数校验
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();

        // With an empty selection nothing is queried or pushed.
        if (selectedRowCollection.size() < 1) {
            return;
        }
        Set<Object> rowIds = new HashSet<>();
        selectedRowCollection.forEach(row -> rowIds.add(row.getPrimaryKeyValue()));
        // Bill id, server and bill number are read again from er_tripsync_log by the selected
        // primary keys instead of being taken from the list columns.
        DynamicObject[] rows = QueryServiceHelper.query("er_tripsync_log", "billid,server,billno", new QFilter[]{new QFilter("id", "in", rowIds)}).toArray(new DynamicObject[0]);
        // Rows with a blank bill id or server are dropped, and the rest are grouped by server with
        // duplicates kept. For example, logs (b1,S1), (b2,S1) and (b3,blank) give S1 mapped to
        // [b1,b2].
        Map<String, List<Object>> params = Arrays.stream(rows).filter(row ->
                StringUtils.isNotBlank(row.getString("billid")) && StringUtils.isNotBlank(row.getString("server")))
                .collect(Collectors.groupingBy(row -> row.getString("server"), Collectors.mapping(row -> row.get("billid"), Collectors.toList())));
        for (Map.Entry<String, List<Object>> param : params.entrySet()) {
            String server = param.getKey();
            List<Object> billids = param.getValue();
            // The server code is mapped to a service name, and the factory returns the matching
            // ITripService, which is shared by every bill of that server.
            String tripServiceName = TripCommonUtil.getStandtripname().get(server);
            ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
            billids.forEach(billid -> {
                // 重试 第三方申请单类型特殊处理携程先申请再预算推送
                if (operateKey.equals("reqbillretry")) {
                    // XIECHENG request bills push the request first, and a budget push follows
                    // only if isReqPushSuccess became true.
                    if (server.equals(Supplier.XIECHENG.name())) {
                        boolean isReqPushSuccess = Boolean.FALSE;
                        // 存在携程插件标识执行插件申请单申请推送接口
                        if (TripCommonUtil.existsTripServicePlugin(server, "tripReqBillInvoke")) {
                            // When the tripReqBillInvoke service plugin exists, success means the
                            // returned code equals "200".
                            String code = iTripService.synReqbillToTrip(billid, "1");
                            isReqPushSuccess = "200".equals(code);
                        } else {
                            // 默认执行申请申请推送
                            Map<String, Object> map = new HashMap<>(2);
                            QFilter qFilter = new QFilter("id", "=", billid);
                            String formid = "er_tripreqbill";
                            DynamicObject bill = QueryServiceHelper.queryOne(formid, "id,billno", new QFilter[]{qFilter});
                            if (null != bill) {
                                map.put("billno", bill.getString("billno"));
                                // The generic invoke receives the server, the form id and the bill
                                // number, and its result is only used when it is a List.
                                Object result = TripCommonUtil.invoke(server, formid, null, null, map);
                                if (null != result && result instanceof List) {
                                    List<Map<String, Object>> ls = (List) result;
                                    // Only the first result is read; an empty list throws here and
                                    // the caller's catch reports it.
                                    Map<String, Object> firstResult = ls.get(0);
                                    // 申请单接口请求有失败回退法
                                    if (null != firstResult && !(boolean) firstResult.getOrDefault("success", Boolean.TRUE)) {
                                        String code = iTripService.synReqbillToTrip(billid, "1");
                                        isReqPushSuccess = "200".equals(code);
                                    } else {
                                        isReqPushSuccess = TripCommonUtil.checkCTripReqResult(firstResult);
                                    }
                                }
                            } else {
                                // A missing bill leaves isReqPushSuccess false, so no budget push
                                // happens for it.
                                listView.showTipNotification(ResManager.loadKDString("单据不存在。", "TripSyncLogListPlugin_1", "fi-er-business", new Object[0]));
                            }
                        }

                        // 预算推送
                        if (isReqPushSuccess) {
                            // The budget push runs for a single bill id, passing null for the
                            // second argument.
                            TripCommonUtil.tripBudgetPush(billid, null, server, "1");
                        }
                    } else {
                        // Other suppliers get a single request push, and its return code is
                        // ignored.
                        iTripService.synReqbillToTrip(billid, "1");
                    }
                }

                // The daily vehicle retry pushes every grouped bill through the same per-server
                // service, whatever the supplier.
                if (operateKey.equals("dailyvehiclebillretry")) {
                    iTripService.synDilyVehicleToTrip(billid, "1");
                }
            });
        }

    }

}
