/*
 * Customizes the public reimbursement bill list by showing reimbursement-type names instead of
 * codes, switching the asset toolbar items by app id, and checking list operations before they
 * run. Unaudit, copy and red-offset reread the chosen bill's fields from the database and cancel
 * with a tip when a rule fails. A red-offset that passes opens the bill for editing in a new tab,
 * and closing that tab refreshes the list. A multi-bill apply-pay push is cancelled, confirmed by
 * the user, then invoked again with a flag that lets it run. The "newasset" operation leaves a
 * page-cache flag that beforeShowBill reads and clears so the new bill opens as an asset bill.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import com.google.common.collect.Maps;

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

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.license.LicenseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.EntityInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公报销单列表
 */
public class PublicReimListPlugin extends AbstractListPlugin {
    /**
     * Toolbar item keys whose visibility afterBindData sets from the app id of the list.
     */
    private static final String bar_pushAsset = "bar_pushpurchase";
    private static final String bar_newAsset = "addasset";
    /**
     * One key serves as the push operation key, the confirm callback id and the option variable
     * set when the push is invoked again.
     */
    private static final String pushapplypay = "pushapplypay";
    /**
     * Starts true so the first multi-bill push asks for confirmation; confirmCallBack sets it
     * false before invoking the push again, so that run is not stopped a second time.
     */
    private Boolean ispushapplypay = Boolean.TRUE;
    /**
     * Maps standard-type number to name; null until the first reimbursetype cell is packaged.
     */
    private Map<String, String> bizItemNameMap = null;

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the reimbursetype column is reformatted, and a code with no matching number keeps
        // the platform's own display value.
        if ("reimbursetype".equals(e.getColKey())) {
            // Built on first use, so the standard types are queried once per plugin instance
            // rather than once per row.
            if (bizItemNameMap == null) {
                bizItemNameMap = Maps.newHashMapWithExpectedSize(16);
                initBizItemMap(bizItemNameMap);
            }
            String bizItemName = bizItemNameMap.get(e.getRowData().getString("reimbursetype"));
            if (bizItemName != null){
                e.setFormatValue(bizItemName);
            }
        }
    }

    /**
     * 初始化报销类型编码名称列表
     * @param bizItemNameMap
     */
    private void initBizItemMap(Map<String, String> bizItemNameMap){
        // The filter "1 = 1" matches every row, so all standard types are loaded.
        DynamicObjectCollection query =
                QueryServiceHelper.query("er_standard_type", "number,name", new QFilter[]{new QFilter("1", "=", 1)});
        // On a null or empty result the map stays empty but non-null, so packageData does not
        // query again.
        if (query == null || query.size() == 0){
            return;
        }

        for(DynamicObject dynamicObject : query){
            // If two rows share a number, the later row's name overwrites the earlier one.
            bizItemNameMap.put(dynamicObject.getString("number"), dynamicObject.getString("name"));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据页面传的APPID,动态控制标准资产和费用的按钮显示
        IFormView view = getView();
        String appId = view.getFormShowParameter().getAppId();
        // equalsIgnoreCase returns false for a null app id, so a list opened without one shows
        // both items.
        if (StringUtils.equalsIgnoreCase(appId, "exp")) {
            view.setVisible(false,  new String[]{bar_pushAsset});
            view.setVisible(false,  new String[]{bar_newAsset});
        } else {
            view.setVisible(true,  new String[]{bar_pushAsset});
            view.setVisible(true,  new String[]{bar_newAsset});
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String[] oneLineOpBar = getOneLineOpBar();
        // An item is held to one row only when its key is in getOneLineOpBar.
        if (Arrays.asList(oneLineOpBar).contains(itemKey)) {
            // Keys go into a set, so rows with the same primary key count once; selecting no rows
            // also shows the tip and cancels.
            Set<Object> ids = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (ids.size() != 1) {
                getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择一行数据进行操作。", "PublicReimListPlugin_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
        // Only the first selected row is checked, and the two flags are tested separately, so a
        // bill with both set shows both tips.
        if ("unaudit".equals(evt.getOperationKey())) {
            ListSelectedRowCollection list = getSelectedRows();
            if (list.size() > 0) {
                ListSelectedRow row = list.get(0);
                String entityType = ((ListView)this.getView()).getEntityTypeId();
                // Reads the stored flags from the entity this list shows instead of the row's list
                // values, so the check sees the current saved state.
                DynamicObject bill = QueryServiceHelper.queryOne(entityType, "isredoffset,ischangeinvoice"
                        , new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
                Boolean isredoffset = bill.getBoolean("isredoffset");
                Boolean ischangeinvoice = bill.getBoolean("ischangeinvoice");
                if(isredoffset) {
                    this.getView().showTipNotification(ResManager.loadKDString("已红冲的单据不允许反审核。", "UnAuditValidator_4", "fi-er-opplugin", new Object[0]));
                    evt.setCancel(true);
                }
                if(ischangeinvoice) {
                    this.getView().showTipNotification(ResManager.loadKDString("已换发票的单据不允许反审核。", "UnAuditValidator_5", "fi-er-opplugin", new Object[0]));
                    evt.setCancel(true);
                }

            }

        }
    }

    /**
     * 只允许选择一行数据进行操作的按钮
     * @return
     */
    public String[] getOneLineOpBar(){
        return new String[] {""};
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        String operateKey = ((FormOperate)source).getOperateKey();
        ListView view = (ListView) this.getView();

        switch (operateKey) {
            case "copy":
                // Uses the focused row from getSelectPublicReimburseBill, not the whole selection.
                DynamicObject selectedBill = this.getSelectPublicReimburseBill();
                if (selectedBill == null) {
                    view.showTipNotification(ResManager.loadKDString("该单据数据发生异常。", "PublicReimListPlugin_14", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // Only a bill whose detailtype equals "biztype_other", ignoring case, can be
                // copied; a null detailtype cancels the copy too.
                if (!StringUtils.equalsIgnoreCase("biztype_other"
                        , selectedBill.getString("detailtype"))) {
                    args.setCancel(true);
                    view.showTipNotification(
                            ResManager.loadKDString("所选报销单的关联业务不为其他，不允许复制。"
                                    , "PublicReimListPlugin_3"
                                    , "fi-er-formplugin"
                                    , new Object[0]));
                }
                break;
            //标记为新增资产单据
            case "newasset":
                // Read and then removed by beforeShowBill when the new bill form opens.
                getPageCache().put("isAssetBill", "true");
                break;
            case "modifyforredoffset":
                // Keys are collected into a set, so several rows of one bill pass, but two
                // distinct bills cancel.
                Set<Long> selectbill =
                        (Set)args.getListSelectedData().stream().map((v) -> {
                            return (Long) v.getPrimaryKeyValue();
                        }).collect(Collectors.toSet());
                if (selectbill.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择一条单据进行操作。", "PublicReimListPlugin_1", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                DynamicObject selectedDy = this.getSelectPublicReimburseBill();
                if (selectedDy == null) {
                    view.showTipNotification(ResManager.loadKDString("该单据数据发生异常。", "PublicReimListPlugin_14", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The checks run in order and each failure returns at once, so the user sees only
                // the first failing rule.
                String billStatus = selectedDy.getString("billstatus");
                // Allows only the two statuses that the tip text describes as approved or awaiting
                // payment.
                if (!billStatus.equals("E") && !billStatus.equals("F")) {
                    view.showTipNotification(ResManager.loadKDString("只有审核通过或等待付款的单据才可以“红冲”。", "PublicReimListPlugin_6", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                BigDecimal approveamount = selectedDy.getBigDecimal("approveamount");
                Boolean isredoffset = selectedDy.getBoolean("isredoffset");
                // A bill already red-offset with nothing left to offset is rejected; compareTo
                // ignores scale, so an approveamount of 0.00 counts as zero here.
                if(isredoffset && approveamount.compareTo(BigDecimal.ZERO) == 0) {
                    view.showTipNotification(ResManager.loadKDString("不允许超额红冲。", "PublicReimListPlugin_7", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                boolean isbeforeshare = selectedDy.getBoolean("isbeforeshare");
                if(isbeforeshare) {
                    view.showTipNotification(ResManager.loadKDString("存在费用分摊的单据，不支持红冲。", "PublicReimListPlugin_5", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if(selectedDy != null && selectedDy.getBoolean("ischangeinvoice")) {
                    view.showTipNotification(ResManager.loadKDString("已换发票的单据不支持红冲。", "ErLoanBaseBillList_18", "fi-er-formplugin", new Object[0]));
                    return;
                }
                if(selectedDy != null && selectedDy.getBoolean("hasvoucher")
                        && !"true".equals(ErStdConfig.get("OffsetControl"))) {
                    view.showTipNotification(ResManager.loadKDString("已生成凭证的单据不支持红冲。", "PublicReimListPlugin_13", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // Finds downstream bills keyed by entity name; any of the three entities named
                // next blocks the red-offset.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_publicreimbursebill", new Long[]{(Long)args.getListSelectedData().get(0).getPrimaryKeyValue()});
                if (!targetBills.containsKey("er_expensesharebill") && !targetBills.containsKey("ap_finapbill") && !targetBills.containsKey("er_withholdingbill")) {
                    // Each EntityInfo names a downstream entity, its entry, the field holding the
                    // source bill id and the status codes passed to isHasOnWayDownBill.
                    EntityInfo agent = (new EntityInfo.Builder()).statusName("A", "B", "C", "E").entityName("cas_agentpaybill").entryName("entry").sourceName("sourcebillid").build();
                    EntityInfo pay = (new EntityInfo.Builder()).statusName("A", "B", "C", "E", "J").entityName("cas_paybill").entryName("entry").sourceName("e_sourcebillid").build();
                    EntityInfo applypay = (new EntityInfo.Builder()).statusName("A", "B", "C", "D", "E", "F").entityName("er_applypaybill").entryName("accountentry").sourceName("recsrcbillid").build();
                    List<EntityInfo> res = new ArrayList(2);
                    res.add(agent);
                    res.add(pay);
                    res.add(applypay);
                    boolean isHasOnWayBills = ErCommonUtils.isHasOnWayDownBill(view.getEntityTypeId(), (Long)args.getListSelectedData().get(0).getPrimaryKeyValue(), res);
                    if (isHasOnWayBills) {
                        view.showTipNotification(ResManager.loadKDString("当前单据存在在途下游“代发单”、“付款单“、“挂账付款申请单”，不允许红冲。", "PublicReimListPlugin_11", "fi-er-formplugin", new Object[0]));
                        args.setCancel(true);
                    } else {
                        // Opens the stored bill in edit mode in a new main tab with
                        // isredoffset=true; the "redoffset" callback id makes closedCallBack
                        // refresh the list on close.
                        ListSelectedRowCollection selectedRows = this.getSelectedRows();
                        Object selectId = selectedRows.get(0).getPrimaryKeyValue();
                        BillShowParameter formShowParameter = new BillShowParameter();
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        formShowParameter.setCustomParam("isredoffset", "true");
                        formShowParameter.setFormId(view.getEntityTypeId());
                        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
                        formShowParameter.setPkId(selectId);
                        formShowParameter.setCloseCallBack(new CloseCallBack(this, "redoffset"));
                        view.showForm(formShowParameter);
                    }
                } else {
                    view.showTipNotification(ResManager.loadKDString("当前单据存在下游“费用分摊单”或“财务应付单”或“费用预提单”，不允许红冲。", "PublicReimListPlugin_12", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "pushapplypay":
                //多选时先提示合并生成挂账付款申请单的前提条件，确认后再执行
                Set<Long> selectbills = (Set)args.getListSelectedData().stream().map((v) -> {
                    return (Long) v.getPrimaryKeyValue();
                }).collect(Collectors.toSet());
                // A single-bill push goes ahead without asking; a multi-bill push shows an
                // OK/Cancel prompt and is cancelled until the user confirms.
                if (selectbills.size() > 1 && ispushapplypay) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("多张对公报销单合并生成一张挂账付款申请单的前提是：单据头的关联业务、往来类型、申请人公司、费用承担公司及是否启用多币种都相同。",
                                    "PublicReimListPlugin_9",
                                    "fi-er-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(pushapplypay));
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        //确认后继续推送挂账付款申请单
        if (pushapplypay.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                // The option variable travels with the operation that is invoked again, so that
                // run can tell it was confirmed.
                operateOption.setVariableValue(pushapplypay, "true");
                // Cleared before invoking so the new run passes the multi-bill check in
                // beforeDoOperation instead of prompting again.
                ispushapplypay = Boolean.FALSE;
                this.getView().invokeOperation(pushapplypay, operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After the genbeforeshare operation the list control is reloaded so the rows show the
        // updated data.
        if ("genbeforeshare".equalsIgnoreCase(args.getOperateKey())) {
            this.refreshList();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the "redoffset" close from the red-offset tab triggers a refresh; other action ids
        // do nothing.
        switch(actionId) {
            case "redoffset":
                this.getView().invokeOperation("refresh");
                break;
            default:
                return;
        }
    }

    private void refreshList() {
        // "billlistap" is the key of the list control on this form.
        BillList billList = (BillList)this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * Reads the focused row through getCurrentSelectedRowInfo and loads only the fields the copy
     * and red-offset checks use; returns null when no bill has that id.
     */
    private DynamicObject getSelectPublicReimburseBill() {
        ListView view = (ListView)this.getView();
        String entityName = view.getListModel().getEntityId();
        Long pkId = (Long)view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return QueryServiceHelper.queryOne(entityName, "billstatus,approveamount,isbeforeshare,billno,detailtype,reimbursetype,isredoffset,hasvoucher,ischangeinvoice", new QFilter[]{new QFilter("id", "=", pkId)});
    }

    /***
     * 修改新建单据标题名称
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        // A null primary key means a new bill is being opened rather than an existing one.
        final Object billId = billShowParameter.getPkId();
        //新增资产单据时，设置报销类型和标题
        if (billId == null) {
            final String isAssetBillStr = getPageCache().get("isAssetBill");
            boolean isAssetBill = Boolean.parseBoolean(isAssetBillStr);
            if (isAssetBill) {
                Map<String, Object> customParams = new HashMap();
                customParams.put("reimbursetype", "asset");
                billShowParameter.setCustomParams(customParams);
                billShowParameter.setCaption(ResManager.loadKDString("资产报账单",
                        "PublicReimListPlugin_4",
                        "fi-er-formplugin",
                        new Object[0]));
            }
        }
        // Removed whether or not it was used, so the flag affects only the first new-bill form
        // after "newasset".
        getPageCache().remove("isAssetBill");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 授权校验
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // The license check runs only for the "dhc" app and only when the list shows the public
        // reimbursement bill.
        String appId = formShowParameter.getAppId();
        if (StringUtils.equalsIgnoreCase("dhc", appId)) {
            if ("er_publicreimbursebill".equals(((ListShowParameter) formShowParameter).getBillFormId())) {
                String menupath = (String) formShowParameter.getCustomParam("menupath");
                // The menupath picks the license: "EXP" for dhc_expenseaccounting, "CEXP" for
                // dhc_vendorpayment, and both ids when the path is empty or any other value.
                if (StringUtils.isNotEmpty(menupath) && "dhc_expenseaccounting".equals(menupath)) {
                    LicenseUtils.checkLicenseByAppId(e, "EXP");
                } else if (StringUtils.isNotEmpty(menupath) && "dhc_vendorpayment".equals(menupath)) {
                    LicenseUtils.checkLicenseByAppId(e, "CEXP");
                } else {
                    LicenseUtils.checkLicenseByAppIds(e, new String[]{"EXP", "CEXP"});
                }
            }
        }
    }
}
