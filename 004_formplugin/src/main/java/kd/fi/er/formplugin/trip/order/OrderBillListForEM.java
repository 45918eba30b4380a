/*
 * Trip order bills are shown in a list here, with behavior layered on the parent list plugin.
 * Main-org filtering also matches the expense commit company, and filter-column orgs are limited
 * to three pattern types. Two flows run through modal or confirm callbacks. For "pushmessage",
 * itemClick sorts the selected orders by confirmed and feedback state, writes flags to the page
 * cache and shows a confirm box, then confirmCallBack reads those flags to pick which orders get
 * the confirmation message. For "batchedit", the er_batch_edit form returns a field and value, and
 * closedCallBack applies them through modifyData inside one transaction.
 */
package kd.fi.er.formplugin.trip.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.trip.util.BatchEditUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

public class OrderBillListForEM extends OrderBillList {
    /**
     * Page cache key set to "true" when the selection holds orders with feedback, so that in
     * confirmCallBack a No or Cancel answer leaves those orders out of the push.
     */
    private static String existfeedback = "existfeedback";
    /**
     * Page cache key set to "true" when a No or Cancel answer should just return to the list,
     * sending nothing.
     */
    private static String returnList = "returnList";
    private final static Log logger = LogFactory.getLog(OrderBillListForEM.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would not receive these two toolbar keys.
        this.addItemClickListeners("pushmessage", "batchedit");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            // The new condition reuses the main org filter's compare operator and value. For
            // example, "org in (1,2)" also admits rows whose expcommitcomnum is in (1,2).
            Object mainOrgValue = mainOrgQFilter.getValue();
            String cp = mainOrgQFilter.getCP();
            // 主组织条件同时匹配报销提交公司
            mainOrgQFilter.or(new QFilter("expcommitcomnum", cp, mainOrgValue));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Pattern types are passed as Character values '1', '2' and '5', so only orgs of those
        // three types are offered in the filter column.
        args.getQFilters().add(new QFilter("orgpattern.patterntype", "in",
                new Object[]{Character.valueOf('1'), Character.valueOf('2'), Character.valueOf('5')}));
    }

    @Override
    public String getEntity(String entity) {
        // Returns the given entity id unchanged, so no mapping is applied in this list.
        return entity;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Reacts only to the updateticketstatus operation, and only when it succeeded.
        if ("updateticketstatus".equals(afterDoOperationEventArgs.getOperateKey()) &&
                afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            IListView listView = (IListView) this.getView();
            // Exactly one row is needed because the modal edits a single bill. With zero or
            // several rows the plugin shows a message and opens nothing.
            if (listView.getSelectedRows().size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择一行数据。", "OrderBillListForEM_5", "fi-er-formplugin", new Object[0]));
                return;
            } else if (listView.getSelectedRows().size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "OrderBillListForEM_1", "fi-er-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow selectedRow = listView.getSelectedRows().get(0);
            QFilter[] qFilters = {new QFilter("id", "=", selectedRow.getPrimaryKeyValue())};
            // 获取对象
            DynamicObject row = QueryServiceHelper.queryOne(listView.getListModel().getEntityId(), "id, ticketstatus", qFilters);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("er_updata_planebill");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> map = new HashMap<>(2);
            map.put("billtype", listView.getListModel().getEntityId());
            map.put("billid", row.getLong("id"));
            map.put("ticketstatus", row.getString("ticketstatus"));
            fsp.setCustomParams(map);
            // The close callback's action id is the form id "er_updata_planebill", which is the
            // value closedCallBack matches on.
            fsp.setCloseCallBack(new CloseCallBack(this, fsp.getFormId()));
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("er_updata_planebill".equals(closedCallBackEvent.getActionId())) {
            Object data = closedCallBackEvent.getReturnData();
            // The "result" entry is read through its string form. Only a value that parses as true
            // leads to the success notice and the list refresh; anything else closes silently.
            if (data instanceof Map && ((Map) data).get("result") != null && Boolean.parseBoolean(((Map) data).get("result").toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "OrderBillListForEM_2", "fi-er-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        } else if ("er_batch_edit".equals(closedCallBackEvent.getActionId())) {
            // The batch edit form returns a map whose "key", "value", "relatedEntityId" and
            // "entityId" entries are read in modifyData. A null map means the form closed without
            // a choice.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                try {
                    IListView listView = (IListView) this.getView();
                    ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                    // All batch updates run in one required transaction. On an exception it is
                    // marked for rollback and rethrown, and the outer catch logs it and returns
                    // before any notification or refresh.
                    try (TXHandle txHandle = TX.required()) {
                        try {
                            modifyData(selectedRows, returnData);
                        } catch (Exception e) {
                            txHandle.markRollback();
                            throw e;
                        }
                    } catch (Exception ex) {
                        logger.error("订单批量修改失败:", ex);
                        return;
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "OrderBillListForEM_2", "fi-er-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                } catch (Exception e) {
                    // Exceptions raised outside the transaction block are wrapped and rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("pushmessage".equals(itemKey)) {
            IListView listView = (IListView) this.getView();
            int selectedSize = listView.getSelectedRows().size();
            if (selectedSize == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择一行数据。", "OrderBillListForEM_5", "fi-er-formplugin", new Object[0]));
                return;
            }
            // Primary keys of every selected row, used to re-query confirm and feedback state from
            // the database rather than from the list grid.
            List<Object> ids = Arrays
                    .stream(listView.getSelectedRows().toArray()).map(e -> ((ListSelectedRow) e).getPrimaryKeyValue())
                    .collect(Collectors.toList());
            QFilter[] qFilters = {new QFilter("id", "in", ids)};
            // 查询所有订单，判断状态
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(listView.getListModel().getEntityId(),
                    "isconfirm,feedback", qFilters);
            // An order counts as having feedback when its feedback text is not blank. Both counts
            // feed the case tree below.
            long confirmedSize = dynamicObjects.stream().filter(e -> e.getBoolean("isconfirm")).count();
            long feedbackSize = dynamicObjects.stream().filter(e -> StringUtils.isNotBlank(e.getString("feedback")))
                    .count();
            // 情况A：全部选择为已确认
            if (selectedSize == confirmedSize) {
                this.getView().showConfirm(
                        ResManager.loadKDString("选择订单均已确认，无需再次确认。请重新选择未确认订单进行推送。",
                                "OrderBillListForEM_01", "fi-er-formplugin", new Object[0]),
                        MessageBoxOptions.OK);
            } else if (confirmedSize == 0) {
                // 情况B: 全部为未确认
                // 情况C：全部选择为已反馈
                if (feedbackSize == selectedSize) {
                    // Case C sets both flags. No returns to the list, and Yes pushes every
                    // selected order because no confirmed orders exist.
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().getPageCache().put(existfeedback, "true");
                    MessageBoxOptions messageBoxOptions = MessageBoxOptions.YesNo;
                    this.getView().showConfirm(ResManager.loadKDString("选择订单均已反馈，是否重新推送确认消息。",
                            "OrderBillListForEM_02", "fi-er-formplugin", new Object[0]),
                            ResManager.loadKDString("选择“否”将返回列表界面。选择“是”将重新全部推送。",
                                    "OrderBillListForEM_03", "fi-er-formplugin", new Object[0]),
                            messageBoxOptions, null, new ConfirmCallBackListener("ok", this));
                } else if (feedbackSize == 0) { // 情况D 全部为未反馈
                    // Case D sets only returnList, so Cancel returns to the list and OK pushes all
                    // selected orders.
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().showConfirm(
                            ResManager.loadKDString("确认是否推送通知？", "OrderBillListForEM_04", "fi-er-formplugin",
                                    new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("ok", this));
                } else { // 情况E: 选中包括已反馈/未反馈
                    // Case E sets only existfeedback. No pushes only the orders without feedback,
                    // and Yes pushes all of them.
                    this.getView().getPageCache().put(existfeedback, "true");
                    this.getView().showConfirm(ResManager.loadKDString("已选择的数据中包含已反馈的数据。是否重新推送此部分数据？", "OrderBillListForEM_05", "fi-er-formplugin", new Object[0]),
                            ResManager.loadKDString("否：仅推送未反馈的订单；是：推送全部订单。",
                                    "OrderBillListForEM_06", "fi-er-formplugin", new Object[0]), MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("ok", this));
                }
                // 未确认与已确认的数据混合
            } else {
                // The counts here cover unconfirmed orders only. Example with 5 selected and 2
                // confirmed: if all 3 unconfirmed orders have feedback, case F applies. If none of
                // them do, case G applies. If 1 does, case H applies.
                long unConfirmedSize = dynamicObjects.stream().filter(e -> !e.getBoolean("isconfirm")).count();
                long unConfirmedAndFeedbackSize = dynamicObjects.stream().filter(e -> !e.getBoolean("isconfirm"))
                        .filter(e -> StringUtils.isNotBlank(e.getString("feedback"))).count();
                // 情况F: 未确认订单均已反馈
                if (unConfirmedSize == unConfirmedAndFeedbackSize) {
                    // Case F sets both flags. No returns to the list, and Yes pushes the
                    // unconfirmed orders that have feedback.
                    this.getView().getPageCache().put(existfeedback, "true");
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("选择订单均为已确认/已反馈订单。已确认订单无需再次确认，已反馈订单是否需要重新推送确认消息。",
                                            "OrderBillListForEM_07", "fi-er-formplugin", new Object[0]),
                                    ResManager.loadKDString("选择“否”将返回列表界面。选择“是”将重新推送已反馈订单。",
                                            "OrderBillListForEM_08", "fi-er-formplugin", new Object[0]),
                                    MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("ok", this));
                    return;
                } else if (unConfirmedAndFeedbackSize == 0) { // 情况G: 选择订单包含已确认订单，剩余订单是否推送通知
                    // Case G sets only returnList. Cancel returns to the list, and OK pushes the
                    // unconfirmed orders, since confirmed ones are always removed later.
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("选择订单包含已确认订单。已确认订单无需再次确认，剩余订单是否确认推送通知。",
                                            "OrderBillListForEM_09", "fi-er-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ok", this));
                    return;
                } else {// 情况H: 包括已确认、已反馈(未确认)和未反馈订单
                    // Case H sets only existfeedback. No pushes only unconfirmed orders without
                    // feedback, and Yes pushes every unconfirmed order.
                    this.getView().getPageCache().put(existfeedback, "true");
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("选择订单包含已确认/已反馈订单。已确认订单无需再次确认，已反馈订单是否需要重新推送确认消息。",
                                            "OrderBillListForEM_13", "fi-er-formplugin", new Object[0]),
                                    ResManager.loadKDString("否：仅推送未反馈的订单；是：推送全部订单。",
                                            "OrderBillListForEM_06", "fi-er-formplugin", new Object[0]),
                                    MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("ok", this));
                }
            }
        } else if("batchedit".equals(itemKey)){
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            int selectedSize = selectedRows.size();
            // With no selection, batch edit does nothing and shows no message.
            if (selectedSize == 0) {
                return;
            }

            // 批量
            openBatchEditPage();
        }
    }

    /**
     * Every "ok" confirm box opened by itemClick ends up here. Its result is read together with
     * the page cache flags left behind by the chosen case.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 重新获取对象
        List<Object> ids = Arrays
                .stream(((ListView) this.getView()).getSelectedRows().toArray())
                .map(e -> ((ListSelectedRow) e).getPrimaryKeyValue()).collect(Collectors.toList());
        // Loads the full bill objects for the selected keys using the list's bill form id, because
        // the fields read below come from these loaded objects.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load(ids.toArray(), EntityMetadataCache.getDataEntityType(((ListShowParameter) this.getView()
                        .getFormShowParameter()).getBillFormId()));
        // With returnList set, No or Cancel means go back to the list: nothing is sent and the
        // cache flags are cleared.
        if (Boolean.parseBoolean(this.getView().getPageCache().get(this.returnList))
                && (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel
                        || messageBoxClosedEvent.getResult() == MessageBoxResult.No)) {
            this.getView().getPageCache().remove(this.existfeedback);
            this.getView().getPageCache().remove(this.returnList);
            return;
        }
        // Copied into a mutable list so confirmed and feedback orders can be removed from it.
        List<DynamicObject> total = Stream.of(dynamicObjects).collect(Collectors.toList());
        List<DynamicObject> confrimList = total.stream().filter(e -> e.getBoolean("isconfirm"))
                .collect(Collectors.toList());
        List<DynamicObject> feedbackList = new ArrayList<>(1);
        // Orders with feedback are dropped only when existfeedback is set and the user answered No
        // or Cancel. After a Yes, feedbackList stays empty and those orders are pushed again.
        if (Boolean.parseBoolean(this.getView().getPageCache().get(this.existfeedback)) && 
                (messageBoxClosedEvent.getResult() == MessageBoxResult.No || messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel)) {
            // 获取已反馈订单
            feedbackList = total.stream().filter(e -> StringUtils.isNotBlank(e.getString("feedback")))
                    .collect(Collectors.toList());
            // If every selected order is confirmed, nothing would be sent, so the method stops
            // here.
            if (total.stream().allMatch(e -> e.getBoolean("isconfirm"))) {
                return;
            }
        }
        // The flags are cleared before sending so the next push starts with a clean page cache.
        this.getView().getPageCache().remove(this.existfeedback);
        this.getView().getPageCache().remove(this.returnList);
        // Whatever remains in total is pushed: the selection without confirmed orders and, on No
        // or Cancel, without feedback orders. Example for case E with 4 orders, 1 with feedback,
        // answered No: 3 are pushed.
        total.removeAll(confrimList);
        total.removeAll(feedbackList);
        // 统计不推送的订单（去重）
        Set<DynamicObject> set = new HashSet<DynamicObject>(confrimList);
        set.addAll(feedbackList);
        String pushResultMessage = ResManager.loadKDString("成功推送消息%1$d条，失败%2$d条。", "ER-D-373065", "fi-er-formplugin", new Object[0]);
        String feedbackMessage = ResManager.loadKDString("订单：%1$s已反馈", "ER-D-131257", "fi-er-formplugin", new Object[0]);
        String confirmedMessage = ResManager.loadKDString("订单：%1$s已确认", "ER-D-813645", "fi-er-formplugin", new Object[0]);

        // The first number is the count of pushed orders and the second is the count of skipped
        // ones. For the case E example above this gives 3 and 1.
        StringBuilder sb = new StringBuilder(String.format(pushResultMessage, total.size(), set.size()));
        if (feedbackList.size() + confrimList.size() > 0) {
            if (feedbackList.size() > 0) {
                // The order numbers are formatted as a List, so they appear in its toString form,
                // for example "[A1, A2]".
                sb.append(String.format(feedbackMessage,
                        feedbackList.stream().map(e -> e.getString("ordernum")).collect(Collectors.toList())));
            }
            if (confrimList.size() > 0) {
                if (feedbackList.size() > 0) {
                    // The separator is only needed when both the feedback part and the confirmed
                    // part are present.
                    sb.append("，");
                }
                sb.append(String.format(confirmedMessage,
                        confrimList.stream().map(e -> e.getString("ordernum")).collect(Collectors.toList())));
            }
            if (confrimList.size() > 0 || feedbackList.size() > 0) {
                // The summary closes with a full stop after the order lists.
                sb.append("。");
            }
        }
        // 无数据页面提示，有数据后台提示
        if (total.size() > 0) {
            // Sends the confirmation message for the remaining orders using the list's bill form
            // id. The success notice shows the summary built above.
            ErMessageServiceHelper.sendTripOrderConfrimMessage(total.toArray(new DynamicObject[0]),
                    ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId(), false, true);
            this.getView().showSuccessNotification(sb.toString());
        } else {
            logger.info("商旅集成, 没有需要发送消息的订单");
            // With nothing left to send, the summary is shown as a tip, and the server log notes
            // that no messages went out.
            this.getView().showTipNotification(sb.toString());
        }
    }

    /**
     * Passes the list's bill form id as "entityId". The modal er_batch_edit form then returns it,
     * and modifyData uses it to pick the metadata for loading the bills.
     */
    private void openBatchEditPage() {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String entityId = param.getBillFormId();

        Map<String, Object> customParamMap=new HashMap<>( 16);
        customParamMap.put("entityId",entityId);

        FormModel formModel = new FormModel(
                "er_batch_edit",
                ResManager.loadKDString("批量操作", "TravelExpenseBillPlugin_2", "fi-er-formplugin",
                        new Object[0]),
                "1",
                true,
                customParamMap );
        formModel.setShowType(ShowType.Modal);

        ShowPageUtils.showPage(formModel, this);
    }

    /**
     * Each returned entry is converted with toString, so "key", "value", "relatedEntityId" and
     * "entityId" must all be present. The method checks which entities carry the edited property,
     * then saves the selected bills and finally updates the related bills.
     */
    private void modifyData(ListSelectedRowCollection selectedRows, Map<String, Object> returnData) {
        Object modifyProp = returnData.get("key");
        Object modifyValue = returnData.get("value");
        String relatedEntityId = returnData.get("relatedEntityId").toString();

        boolean isAllOrderField = BatchEditUtil.checkPropIsExist(modifyProp.toString(),
                "er_allorderbill");
        boolean isAllCheckingField = BatchEditUtil.checkPropIsExist(modifyProp.toString(),
                "er_allcheckingbill");
        boolean isOrderField = BatchEditUtil.checkPropIsExist(modifyProp.toString(),
                relatedEntityId);
        // The related checking and order bills are updated only when this check on the related
        // entity passes. The er_allorderbill update does not depend on it.
        boolean requiresUpdate = BatchEditUtil.checkIsModify(relatedEntityId,
                modifyProp.toString(), modifyValue.toString());

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(
                returnData.get("entityId").toString());
        // Loads the selected bills in full so BatchEditUtil can write the new value and log the
        // change.
        DynamicObject[] selectedBills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), dataEntityType);

        // 记录日志和保存数据
        List<String> relatedOrderParamList = Arrays.stream(selectedBills)
                .map(bill -> bill.getString("ordernum"))
                .collect(Collectors.toList());
        // The selected bills themselves are logged and saved before any related entity is touched.
        // A failure in any later update still rolls back this save through the caller's
        // transaction.
        BatchEditUtil.recordLogAndSaveData(returnData, modifyProp, modifyValue, selectedBills, this.getView());
        // Related checking and order bills are matched by the selected bills' order numbers, not
        // by their ids.
        QFilter qFilter = new QFilter("ordernum", "in", relatedOrderParamList);
        if (isAllCheckingField && requiresUpdate) {
            BatchEditUtil.updateBills("er_allcheckingbill", modifyProp, modifyValue, qFilter);
        }
        if (isOrderField && requiresUpdate) {
            BatchEditUtil.updateBills(relatedEntityId, modifyProp, modifyValue, qFilter);
        }
        if (isAllOrderField) {
            // er_allorderbill is matched on orderid against the selected primary keys converted to
            // strings.
            QFilter allOrderFilter = new QFilter("orderid", "in", Arrays.stream(selectedRows.getPrimaryKeyValues()).map(String::valueOf).collect(Collectors.toList()));
            BatchEditUtil.updateBills("er_allorderbill", modifyProp, modifyValue, allOrderFilter);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Any error while formatting a cell is logged and swallowed so one bad amount cannot break
        // list rendering.
        try{
            DynamicObject datum = e.getRowData();
            Object totalamount = datum.get("totalamount");
            if(totalamount != null){
                String colKey = e.getColKey();
                // compareTo ignores scale, so for example 1.0 and 1.00 count as equal to the
                // initial amount.
                BigDecimal bigDecimal = new BigDecimal(totalamount.toString());
                // Only the totalamount column is affected. An amount equal to the initial order
                // amount is shown as "-" instead of a number.
                if("totalamount".equalsIgnoreCase(colKey) && bigDecimal.compareTo(ConvertUtil.getOrderAmountInit()) == 0){
                    e.setFormatValue("-");
                }
            }
        }catch(Exception ex){
            logger.error("packageData error",ex);
        }
    }

    @Override
    protected boolean getHasRight() {
        return false;
    }
}
