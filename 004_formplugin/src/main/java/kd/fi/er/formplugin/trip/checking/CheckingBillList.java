/*
 * Runs the monthly settlement bill (er_checkingbill) list: it narrows the list from custom
 * parameters set by whoever opened it, checks toolbar actions in beforeItemClick, and carries them
 * out in itemClick, confirmCallBack, beforeDoOperation and afterDoOperation. Confirming bills
 * starts in beforeItemClick, which widens the selection to every bill sharing a bill number
 * prefix. It then shows an OK/Cancel box, which confirmCallBack answers by invoking the
 * confirmchecking operation, or it opens the er_invoiceconfirm modal through
 * openConfirmWithInvoicePage. closedCallBack handles the return of that modal and of the
 * er_getcheckingbill popup opened from afterDoOperation, reporting results and logging each
 * confirmed bill through recordLogInfo. Fetching invoices for selected bills is checked first and
 * then split by server in itemClick.
 */
package kd.fi.er.formplugin.trip.checking;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.log.OperationLogUtil;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.ExternalConstants;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 月结账单列表插件
 */
public class CheckingBillList extends AbstractListPlugin {
	/**
	 * Key of the BillList control; every action reads its selected rows or focus row through this
	 * key.
	 */
	private static final String BILLLISTAP = "billlistap";
    private static final String TOOLBARAP = "toolbarap";
    private static final String VIEWDETAIL_BTN = "viewdetailbtn";
    private static final String GETCHECKINGBILL_BTN = "getcheckingbillbtn";
    private static final String CONFIRM_BTN = "bar_confirm";
    private static final String DEL_BTN = "bar_del";
    private static final String VIEW_INVOICE_DETAILS_BTN = "viewinvoicedetails";
    // 获取账单发票
    private static final String GET_BILL_INVOICE = "getbillinvoice";

    /**
     * Each custom parameter adds a filter only when the opener passed it. Both period bounds test
     * periodenddate, so a bill is kept when its period end falls between the given start and end
     * dates, whatever its period start.
     */
    @Override
    public void setFilter(SetFilterEvent e){  
        super.setFilter(e);
        IFormView view = getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        //月结账单列表过滤条件  
        Map<String, Object> customParams = showParameter.getCustomParams();
        //添加过滤条件
        List<QFilter> customQFilters = new ArrayList<>();
        if(null != customParams.get("server")){
        	customQFilters.add(new QFilter("server", "=", customParams.get("server")));
        }
        if(null != customParams.get("periodstartdate")){
            // The parameter is read through toString, so any object whose string form
            // convertToDate accepts will work here.
            Date periodstartdate = TripCommonUtil.convertToDate(customParams.get("periodstartdate").toString());
            customQFilters.add(new QFilter("periodenddate", ">=", periodstartdate));
        }
        if(null != customParams.get("periodenddate")){
            Date periodenddate = TripCommonUtil.convertToDate(customParams.get("periodenddate").toString());
            customQFilters.add(new QFilter("periodenddate", "<=", periodenddate));
        }
        if(null != customParams.get("settlemain")){
        	customQFilters.add(new QFilter("settlemain", "=", customParams.get("settlemain")));
        }
        
        // With no parameters the custom filters are left unset and the list shows every bill the
        // base filters allow.
        if(!customQFilters.isEmpty()){
            e.setCustomQFilters(customQFilters);
        }
        // Ordering is set on every load: newest period first, then server ascending within the
        // same period.
        e.setOrderBy("periodstartdate desc, server asc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the keys listed here get click listeners, and these are the keys that
        // beforeItemClick and itemClick compare against.
        this.addItemClickListeners(new String[]{TOOLBARAP, VIEWDETAIL_BTN, GETCHECKINGBILL_BTN,
                CONFIRM_BTN, DEL_BTN});
    }

    /**
     * 打开月结账单单据页面
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        String fieldName = e.getFieldName();
        // A click on the billnum link cancels the default hyperlink handling and opens the bill's
        // detail list for the focused row instead.
        if ("billnum".equals(fieldName)) {
            e.setCancel(Boolean.TRUE);
            this.showDetailCheckingList(true);
        }
    }

    /**
     * Checks three toolbar items before they run. Each failed check shows a tip and cancels the
     * event, so itemClick does not run. For CONFIRM_BTN the event is cancelled on every path,
     * because confirmation goes on through a confirm box or a modal page and not through
     * itemClick.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        IFormView view = this.getView();
        if (StringUtils.equals(itemKey, CONFIRM_BTN)){
            if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "CheckingBillList_22", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 账单编号或月结账单列表
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // First reads only the rows the user ticked; the filter built here is widened further
            // below to reach bills that share a prefix.
            DynamicObjectCollection idSelectedListDate = QueryServiceHelper.query("er_checkingbill",
                    "billnum,server,operationtype,id,settlementamount,billstatusname", new QFilter[]{qFilter});
            if (null == idSelectedListDate || idSelectedListDate.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("选择的账单信息不存在。",
                        "CheckingBillList_10", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 校验服务商是否存在，并且服务商是否相同
            long count = idSelectedListDate.stream().filter(bill -> {
                return bill != null && StringUtils.isNotEmpty(bill.getString("server"));
            }).map(bill -> bill.getString("server")).distinct().count();
            // Counts distinct non-empty servers. Rows with a blank server are left out, so one
            // server mixed with blank-server rows still passes.
            if (count >= 2) {
                view.showTipNotification(ResManager.loadKDString("只能同时选择相同服务商的数据。", "CheckingBillList_24", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 查看账单编号是否为空
            long nullBillNumCount = idSelectedListDate.stream().filter(bill -> {
                return bill != null && StringUtils.isBlank(bill.getString("billnum"));
            }).count();
            // A blank bill number would turn into a bare "%" pattern below and match far too many
            // bills, so one such row blocks the whole selection.
            if (nullBillNumCount >= 1) {
                view.showTipNotification(ResManager.loadKDString("存在账单编号为空的数据，请重新选择。", 
                		"CheckingBillList_27", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            
            // The same distinct servers as counted above; after that check the set holds at most
            // one value.
            Set<String> serverSet = idSelectedListDate.stream().filter(bill -> {
                return bill != null && StringUtils.isNotEmpty(bill.getString("server"));
            }).map(bill -> bill.getString("server")).collect(Collectors.toSet());
            //当前选择的月结账单的服务商
            List<String> serverList = new ArrayList<>(serverSet);

            //以下服务商支持账单确认，其他服务商的月结账单不支持确认
            List<String> notControlServerList = Arrays.asList(Supplier.CHAILVYIHAO.name(), Supplier.DIDI.name(), 
            		Supplier.XIECHENG.name(), Supplier.MEIYA.name(), Supplier.TONGCHENG.name(),Supplier.MEITUAN_NEW.name());
            // Removing the servers that support confirmation leaves only the unsupported ones, so
            // a non-empty set means the selection must be refused.
            notControlServerList.forEach(serverSet::remove);

            // 不支持确认的服务商名称
            if (!serverSet.isEmpty()) {
                // Looks up display names by server number in er_biz_info so the tip shows names
                // rather than codes.
                DynamicObjectCollection servers = QueryServiceHelper.query("er_biz_info", "name", new QFilter[]{
                        	new QFilter("number", "in", serverSet)});
                List<String> serverNameList = servers.stream().filter(server -> {
                    return server != null && StringUtils.isNotEmpty(server.getString("name"));
                }).map(server -> server.getString("name")).collect(Collectors.toList());
                String serverName = String.join(",", serverNameList);
                view.showTipNotification(String.format(
                		ResManager.loadKDString("%s服务商的月结账单暂不支持账单确认。", "CheckingBillList_25", "fi-er-formplugin", new Object[0]),
                		serverName));
                evt.setCancel(true);
                return;
            }

            // Empty when every selected row has a blank server; then none of the server-specific
            // checks below match.
            String serverName = serverList.isEmpty() ? "" : serverList.get(0);

            //这里处理滴滴/携程的账单编号前缀
            Set<String> validateBillNums = Sets.newHashSetWithExpectedSize(idSelectedListDate.size());
            // validateBillNums keeps the part of each bill number before the first '-'. For
            // example "A100-1" and "A100-2" both give "A100", so the set size counts distinct
            // prefixes, not rows.
            List<String> waitConfirmBillNums = idSelectedListDate.stream()
            		.filter(bill -> StringUtils.isNotEmpty(bill.getString("billnum")))
            		.map(bill -> bill.getString("billnum")).collect(Collectors.toList());
            for (String waitConfirmBillNum : waitConfirmBillNums) {
                if (waitConfirmBillNum.contains("-")) {
                    waitConfirmBillNum = waitConfirmBillNum.substring(0, waitConfirmBillNum.indexOf("-"));
                }
                validateBillNums.add(waitConfirmBillNum);
            }
            // For DIDI only one prefix may be confirmed at a time; "A100-1" plus "A100-2" passes
            // (one prefix), while "A100-1" plus "B200-1" is refused.
            if (serverName.equals(Supplier.DIDI.name()) && validateBillNums.size() >= 2) {
                view.showTipNotification(
                		ResManager.loadKDString("滴滴服务商的月结账单不支持批量账单确认。", "CheckingBillList_26", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            //服务类型为8（用餐预订）的滴滴账单暂不支持进行账单确认操作
            if (serverName.equals(Supplier.DIDI.name())) {
                // The tip text names operation type "8"; any DIDI row with it blocks the whole
                // selection.
                long didiNotVehicleCount = idSelectedListDate.stream().filter(bill -> {
                    return bill != null && "8".equalsIgnoreCase(bill.getString("operationtype"));
                }).count();
                if (didiNotVehicleCount >= 1) {
                    view.showTipNotification(ResManager.loadKDString("目前暂不支持滴滴服务类型为“用餐预订”的月结账单进行账单确认。",
                     "CheckingBillList_28", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            if (serverName.equals(Supplier.XIECHENG.name())) {
                //账单模式默认为1，仅2和3支持账单确认
                int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
                if (paramValue != 2 && paramValue != 3) {
                    view.showTipNotification(ResManager.loadKDString("携程服务商的月结账单暂不支持账单确认。", 
                    		"CheckingBillList_29", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }

            // Widens qFilter, which still holds the id-in condition, with one LIKE pattern per
            // selected bill. "A100-1" becomes "A100%"; a number with no '-' gets "%" appended,
            // except for XIECHENG, where every business type code in CTRIP_BUSINESSTYPE found in
            // the number is replaced by "%".
            for (DynamicObject dynamicObject : idSelectedListDate) {
                String billNum = dynamicObject.getString("billnum");
                //月结账单的编码要么是xx-x的格式，要么是xx格式。要获取所有的提单编号为xx或者xx-x的数据，必须去除后缀
                if (billNum.contains("-")) {
                    billNum = billNum.substring(0, billNum.indexOf("-")) + "%";
                } else {
                    if (serverName.equals(Supplier.XIECHENG.name())) {
                        for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                            //将携程的业务类型替换为通配符
                            billNum = billNum.replace(businessType, "%");
                        }
                    } else {
                        billNum = billNum + "%";
                    }
                }
                // The return value is not kept, so the widening depends on or() adding the pattern
                // to qFilter itself.
                qFilter.or(QFilter.like("billnum", billNum));
            }
            /*是否已审核的判断*/
            DynamicObjectCollection allSelectedListData = QueryServiceHelper.query("er_checkingbill",
                    "billnum,server,billstatusname,settlemain,settlementamount,operationtype,formid,currency", new QFilter[]{qFilter});
            if (null == allSelectedListData || allSelectedListData.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("选择的账单信息不存在。", 
                		"CheckingBillList_10", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Every bill in the widened set must have billstatusname "2", not only the ticked
            // ones; one sibling with another value blocks the whole confirmation.
            long notAuditCount = allSelectedListData.stream().filter(bill -> {
                return bill != null && !"2".equals(bill.getString("billstatusname"));
            }).count();
            if (notAuditCount >= 1) {
                view.showTipNotification(ResManager.loadKDString("已审核的月结账单才允许确认，账单编号前缀相同的月结账单必须都为已审核才允许同时被确认。",
                        "CheckingBillConfirmOp_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // A pattern like "A100%" also matches "A1005-1". This loop keeps only rows whose own
            // prefix before '-' equals the selected prefix: "A1005-1" gives "A1005", which is not
            // "A100", so it is removed. Rows that do not start with the prefix are not examined
            // here.
            for (String validateBillNum : validateBillNums) {
                List<DynamicObject> samePreBillNums = allSelectedListData.stream().filter(bill -> {
                    return bill.getString("billnum").startsWith(validateBillNum);
                }).collect(Collectors.toList());
                int size = samePreBillNums.size();
                // Removal works on allSelectedListData while the loop walks the separate
                // samePreBillNums list, so the loop is not disturbed by the removal.
                for (int i = 0; i < size; i++) {
                    DynamicObject dynamicObject = samePreBillNums.get(i);
                    String billnum = dynamicObject.getString("billnum");
                    String newBillNum = "";
                    if (billnum.contains("-")) {
                        newBillNum = billnum.substring(0, billnum.indexOf("-"));
                    } else {
                        newBillNum = billnum;
                    }
                    if (!newBillNum.equals(validateBillNum)) {
                        allSelectedListData.remove(dynamicObject);
                    }
                }
            }

            //获取所有id的账单号拼接
            StringBuilder billNums = new StringBuilder();
            // Builds the text of bill numbers, one per line. It is used as the detail of the
            // confirm box and is also passed to the invoice confirmation page.
            for (DynamicObject dynamicObject : allSelectedListData) {
                billNums.append(dynamicObject.get("billnum"));
                billNums.append(" \n");
            }

            // 美亚：按配置打开发票确认页面
            if(Supplier.MEIYA.name().equals(serverName)) {
            	String method = TripSyncConfigUtil.getTripsyncSettingByKey("Meiya_bill_confirmation_method");
            	if("1".equals(method)) {
            		openConfirmWithInvoicePage(evt, billNums, allSelectedListData, serverList);
            		return;
            	}
            }
            
            // 同程：按配置打开发票确认页面
            if(Supplier.TONGCHENG.name().equals(serverName)) {
            	String method = TripSyncConfigUtil.getTripsyncSettingByKey("Tongcheng_bill_confirmation_method");
            	if("1".equals(method)) {
            		openConfirmWithInvoicePage(evt, billNums, allSelectedListData, serverList);
            		return;
            	}
            }
            
            // The message box carries callback id "ok", which confirmCallBack checks before it
            // invokes the operation.
            String message = ResManager.loadKDString("即将确认以下账单。", "CheckingBillList_11", "fi-er-formplugin", new Object[0]);

            view.showConfirm(message, billNums.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("ok"));
            // Cancelling stops the button from running anything now; the real confirmation happens
            // only after the user presses OK.
            evt.setCancel(true);
        }else if(StringUtils.equals(itemKey, VIEW_INVOICE_DETAILS_BTN)){
        	// Viewing invoice details needs exactly one ticked row, because itemClick opens the
        	// form for the first selected row.
        	if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(
                		ResManager.loadKDString("请选择一张账单进行查看。", 
                				"CheckingBillList_19", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (CollectionUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
                view.showTipNotification(
                		ResManager.loadKDString("仅支持查看单张账单的开票详情。", 
                				"CheckingBillList_12", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }else if(StringUtils.equals(itemKey, GET_BILL_INVOICE)) {
        	// The limit is checked before emptiness: exactly 10 rows pass, 11 are refused.
        	if (selectedRows.size() > 10) {
                view.showTipNotification(
	                ResManager.loadKDString("不支持同时获取10条以上月结账单的发票信息。", 
	                		"CheckingBillList_3", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        	if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(
	                ResManager.loadKDString("请勾选月结账单后，再手动获取账单发票。", 
	                		"CheckingBillList_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 账单编号或月结账单列表
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // Only billnum and server are needed to decide whether the selection is allowed.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_checkingbill", 
            		"billnum,server", new QFilter[]{qFilter});
            // 判断选择的账单是否是差旅壹号或携程
            List<DynamicObject> collect = dynamicObjects.stream().filter(bill -> {
                return StringUtils.isNotEmpty(bill.getString("server")) &&
                        !Supplier.CHAILVYIHAO.name().equals(bill.getString("server")) &&
                        !Supplier.XIECHENG.name().equals(bill.getString("server"));
            }).collect(Collectors.toList());
            // Any row whose non-empty server is neither CHAILVYIHAO nor XIECHENG blocks the
            // request. Rows with a blank server are not caught here.
            if (CollectionUtils.isNotEmpty(collect)) {
                view.showTipNotification(
                		ResManager.loadKDString("目前仅支持获取差旅壹号和携程的发票，请重新选择。", 
                				"CheckingBillList_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Every XIECHENG bill number must be non-empty and must give a non-empty result from
            // CtripSyncInvoiceUtil.dealBillNum; the first failure cancels the click.
            List<String> ctripBillNums = dynamicObjects.stream().filter(bill -> {
                return Supplier.XIECHENG.name().equals(bill.getString("server"));
            }).map(bill -> {
                return bill.getString("billnum");
            }).collect(Collectors.toList());
            for (String ctripBillNum : ctripBillNums) {
                if ("".equals(ctripBillNum)) {
                    view.showTipNotification(
                    		ResManager.loadKDString("账单编号不允许为空。", 
                    				"CTripSyncInvoiceValidate_0", "fi-er-formplugin", new Object[0]
			        		));
                    evt.setCancel(true);
                    return;
                }
                if (CtripSyncInvoiceUtil.dealBillNum(ctripBillNum).isEmpty()) {
                    view.showTipNotification(
                    		ResManager.loadKDString("请检查携程服务商对应的月结账单编号是否正确。", 
                    				"CTripSyncInvoiceValidate_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // The detail button opens the same list as the billnum link, but it works from the ticked
        // rows instead of the focused row.
        if (VIEWDETAIL_BTN.equalsIgnoreCase(key)) {
            this.showDetailCheckingList(false);
        } else if (VIEW_INVOICE_DETAILS_BTN.equals(key)) {
        	BillList billList = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setFormId("er_checkingbill");
            // Takes the first selected row; beforeItemClick has already refused selections other
            // than exactly one row.
            billShowParameter.setPkId(selectedRows.get(0).getPrimaryKeyValue());
            getView().showForm(billShowParameter);
        } else if(GET_BILL_INVOICE.equals(key)) {
        	IFormView view = this.getView();
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_checkingbill", 
            		"billnum,server,formid,operationtype", new QFilter[]{qFilter});
            // Groups the selected bills by server so each supported server can be synced with its
            // own request format.
            Map<String, List<DynamicObject>> serverAndBillsMap = checkingBills.stream()
            		.collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("server")));
            // An exception from either sync replaces the success tip with a general error tip. The
            // CHAILVYIHAO step runs first, so a failure there also skips the XIECHENG step.
            try {
                if (serverAndBillsMap.get(Supplier.CHAILVYIHAO.name()) != null &&
                        !serverAndBillsMap.get(Supplier.CHAILVYIHAO.name()).isEmpty()) {
                    List<DynamicObject> numberOneBills = serverAndBillsMap.get(Supplier.CHAILVYIHAO.name());
                    // Bills with an empty billnum are dropped, and the rest are grouped by formid,
                    // the entity that holds their detail rows.
                    Map<String, List<DynamicObject>> datas =
                            numberOneBills.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum"))).
                                    collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("formid")));
                    Set<Map.Entry<String, List<DynamicObject>>> entries = datas.entrySet();
                    Map<String, Set<String>> formAndBillNumMap = Maps.newHashMapWithExpectedSize(16);
                    for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                        String formid = entry.getKey();
                        List<DynamicObject> value = entry.getValue();
                        // Bill numbers are normalised by
                        // TripCheckingInvoiceImageInfoUtil.dealBillNum and collected into a set,
                        // so duplicates within a form collapse.
                        Set<String> billNums =
	                            value.stream().map(dynamicObject -> TripCheckingInvoiceImageInfoUtil.dealBillNum(dynamicObject.getString("billnum"))).collect(Collectors.toSet());
                        formAndBillNumMap.put(formid, billNums);
                    }
                    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                    Set<String> allNums = Sets.newHashSetWithExpectedSize(16);
                    // Only er_planecheckingbill fills "plane" and only er_traincheckingbill fills
                    // "train", while "all" collects numbers from every form. For example plane
                    // {X}, train {Y} and another form {Z} give plane [X], train [Y] and all [X, Y,
                    // Z], in no fixed order.
                    formAndBillNumMap.forEach((k, v) -> {
                        if ("er_planecheckingbill".equalsIgnoreCase(k)) {
                            params.put("plane", new ArrayList<>(v));
                        }
                        if ("er_traincheckingbill".equalsIgnoreCase(k)) {
                            params.put("train", new ArrayList<>(v));
                        }
                        allNums.addAll(v);
                    });
                    params.put("all", new ArrayList<>(allNums));
                    // The service is looked up by the key "TTripService" and also receives the
                    // server name in params.
                    ITripService ttripService = TripServiceFactory.getTripService("TTripService");
                    params.put("server", Supplier.CHAILVYIHAO.name());
                    ttripService.syncCheckingImageInfoFromTrip(params);
                }
                if (serverAndBillsMap.get(Supplier.XIECHENG.name()) != null &&
                        !serverAndBillsMap.get(Supplier.XIECHENG.name()).isEmpty()) {
                    getCtripInvoice(serverAndBillsMap);
                }
                view.showSuccessNotification(
                		ResManager.loadKDString("已获取所选账单的发票信息。", 
                				"CheckingBillList_20", "fi-er-formplugin", new Object[0]));
            } catch (Exception e) {
                view.showErrorNotification(
                		ResManager.loadKDString("操作失败，请查看商旅集成日志。", 
                				"CheckingBillList_21", "fi-er-formplugin", new Object[0]));
            }
        }
    }

	/**
	 * Only the "ok" box answered with Yes invokes confirmchecking; Cancel, or a box with any other
	 * callback id, does nothing.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    	//检查是否点击 确定
        if (StringUtils.equals("ok", messageBoxClosedEvent.getCallBackId()) 
        		&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            this.getView().invokeOperation("confirmchecking", operateOption);
        }
    }

    /**
     * Handles two popups by their action id: the bill-fetch popup opened from afterDoOperation and
     * the invoice confirmation modal opened from openConfirmWithInvoicePage.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("er_getcheckingbill".equals(actionId)) {//拉取月结账单返回
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            // On failure the popup's own "detail" text is shown as the error message.
            Boolean isSuccess = (Boolean) returnData.get("isSuccess");
            if (isSuccess) {
                getView().showSuccessNotification(
                		ResManager.loadKDString("账单获取成功。", 
                				"CheckingBillList_16", "fi-er-formplugin", new Object[0]));
            } else {
                String detail = (String) returnData.get("detail");
                getView().showErrorNotification(detail);
            }
        } else if ("er_invoiceconfirm".equals(actionId)) {// 发票确认对话框回调
            // The list is refreshed before the return data is checked, so status changes made in
            // the modal appear even when it closes without data.
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            billList.refresh();
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            // resultmap maps each bill number to "success" or to an error text, and invoicemap
            // maps each bill number to its invoice data for logging.
            Map<String, String> resultMap = (Map<String, String>) returnData.get("resultmap");

            Map<String, DynamicObject> invoiceMap = (Map<String, DynamicObject>) returnData.get("invoicemap");
            StringBuilder msg = new StringBuilder();
            int count = 0;//请求失败的次数
            // Counts the non-success entries and lists them one per line. For example three
            // entries with one error give the title "3 bills, 2 succeeded, 1 failed", followed by
            // that bill's error.
            for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                String billnum = entry.getKey();
                String errormsg = entry.getValue();
                if (!"success".equalsIgnoreCase(errormsg)) {
                    msg.append(billnum).append(":  ").append(errormsg).append("\t").append("\n");
                    count++;
                }
            }
            // The detailed message box appears only when at least one bill failed; otherwise a
            // short success tip is shown.
            if (StringUtils.isNotEmpty(msg.toString())) {
                int size = resultMap.size();
                String title = String.format(ResManager.loadKDString("共%1$s条单据，账单确认成功%2$s条，失败%3$s条。",
                        "ConfirmBillMsg_0", "fi-er-formplugin", new Object[0]), size, size - count, count);
                getView().showMessage(title, msg.toString(), MessageTypes.Default);
            } else {
                getView().showSuccessNotification(
                		ResManager.loadKDString("账单确认成功。", 
                				"ConfirmBillMsg_1", "fi-er-formplugin", new Object[0]));
            }
            // Logging walks invoicemap, not resultmap, so only bills with invoice data get a log
            // entry.
            recordLogInfo(invoiceMap, resultMap);
        }
    }

    /**
     * 弹出月结账单对应弹性域的单据页面
     *
     * @param isRowClick 是否通过行的超链接进入
     */
    private void showDetailCheckingList(Boolean isRowClick) {
        IFormView view = this.getView();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        Long checkingBillId = null;
        if (!isRowClick) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() == 0) {//如果未选中行
                view.showTipNotification(
                		ResManager.loadKDString("请选择要执行的数据。", 
                				"CheckingBillList_17", "fi-er-formplugin", new Object[0]));
                return;
            } else if (selectedRows.size() > 1) {//如果不止一行，不支持批量查看
                view.showTipNotification(
                		ResManager.loadKDString("不支持批量查看。", 
                				"CheckingBillList_18", "fi-er-formplugin", new Object[0]));
                return;
            }
            checkingBillId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        } else {
            // On the link path the focused row is the row whose link was clicked.
            checkingBillId = (Long) billList.getFocusRowPkId();
        }

        // formid names the entity that holds this bill's detail rows; without it there is no list
        // to open.
        DynamicObject checkingBill = QueryServiceHelper.queryOne("er_checkingbill",
                "formid,server,periodstartdate,periodenddate,billnum", new QFilter[]{new QFilter("id", "in", checkingBillId)});
        String formId = checkingBill.getString("formid");
        //如果未查到弹性域列表页面信息,提示信息
        if (formId == null || formId.trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("单据类型未确认，请检查数据。",
                    "CheckingBillList_23", "fi-er-formplugin", new Object[0]));
            return;
        }
        //打开月结账单下的单据列表页面
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId(formId);
        // Server, period dates and bill number go to the opened list as custom parameters,
        // together with a flag marking that it was opened from a bill.
        listShowParameter.setCustomParam("server", checkingBill.getString("server"));
        listShowParameter.setCustomParam("startdate", checkingBill.getDate("periodstartdate"));
        listShowParameter.setCustomParam("enddate", checkingBill.getDate("periodenddate"));
        listShowParameter.setCustomParam("checkingbillnum", checkingBill.getString("billnum"));
        listShowParameter.setCustomParam("isViewCheckingbill", true);
        view.showForm(listShowParameter);
    }

    /**
     * Guards the delete operation: only one bill at a time, and only when no detail row in the
     * bill's own entity refers to its bill number.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key is read only when the source is a FormOperate; any other source gives ""
        // and no check runs.
        String itemKey = args.getSource() instanceof FormOperate ? ((FormOperate)args.getSource()).getOperateKey() : "";
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (StringUtils.equals(itemKey, "delete")) {
            if(selectedRows.size() > 1){
                this.getView().showTipNotification(
                		ResManager.loadKDString("不支持批量操作。", 
                				"CheckingBillList_0", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 账单编号或月结账单列表
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObject idSelectedDate = QueryServiceHelper.queryOne("er_checkingbill",
                    "billnum,formid", new QFilter[]{qFilter});
            if (null == idSelectedDate) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的账单信息不存在。", 
                		"CheckingBillList_10", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String billnum = idSelectedDate.getString("billnum");
            String formid = idSelectedDate.getString("formid");

            // The detail rows live in the entity named by formid and point back to the bill
            // through checkingbillnum.
            qFilter = new QFilter("checkingbillnum", "=", billnum);
            DynamicObjectCollection listDate = QueryServiceHelper.query(formid, "id",
                    new QFilter[]{qFilter});
            // No detail rows found means the delete goes ahead without a tip.
            if (null == listDate || listDate.isEmpty()){
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("月结账单存在结算明细，不能删除。", 
            		"CheckingBillList_13", "fi-er-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * After a successful getcheckingbillbtn operation, opens the er_getcheckingbill popup with a
     * callback, and closedCallBack handles its result under that action id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        OperationResult result = eventArgs.getOperationResult();
        if (result == null || !result.isSuccess()){
            return;
        }
        if("getcheckingbillbtn".equals(eventArgs.getOperateKey())){
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_getcheckingbill");
            paramMap.put("formType", "14"); //弹窗
            paramMap.put("needCallBack", Boolean.TRUE);
            Map<String, Object> customParam = new HashMap<>();
            ListView list = (ListView) this.getView();
            ControlFilters filters = list.getControlFilters();
            // The settlement org is chosen in order: the first value of the list's settlemain.id
            // filter, else the first org the user may query er_checkingbill in, else the current
            // request org.
            List<Object> settlemains = filters.getFilter("settlemain.id");
            Long settlemainId = null;
            if(settlemains != null && settlemains.size() > 0 && StringUtils.isNotBlank(settlemains.get(0).toString())){
                settlemainId = Long.valueOf(settlemains.get(0).toString());
            }
            if(settlemainId == null){
                // A blank app id falls back to "em" for the permission lookup.
                String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
                List<Long> orgs = ErPermissionServiceHelper.getOrgListWithQueryPerm(appNum, "er_checkingbill");
                if(orgs != null && orgs.size() > 0){
                    settlemainId = orgs.get(0);
                }
            }
            if(settlemainId == null){
                settlemainId = RequestContext.get().getOrgId();
            }
            customParam.put("settlemain", settlemainId);
            paramMap.put("customParam", customParam);
            ShowPageUtils.showPage(paramMap, this);
        }
    }

    /**
     * 获取携程服务商账单的发票
     */
    private void getCtripInvoice(Map<String, List<DynamicObject>> serverAndBillsMap){
        List<DynamicObject> cTripBills = serverAndBillsMap.get(Supplier.XIECHENG.name());
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);
        // 账单编号不重复集合
        Set<String> billNums = cTripBills.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum")))
                .map(dynamicObject -> dynamicObject.getString("billnum")).collect(Collectors.toSet());
        // 账单编号，operationtype映射关系
        Map<String, String> billNumAndOpertionTypeMap = cTripBills.stream().collect(Collectors.toMap(
        		(bill) -> bill.getString("billnum"), bill -> {
                    return bill.getString("operationtype");
                    // 编号重复时保留先出现的数据
                },(exist, newData) -> {return exist;}));
        for (String billNum : billNums) {
            // The same params map is reused, and each loop overwrites both keys before the call.
            params.put("billnum", billNum);
            params.put("operationtype", billNumAndOpertionTypeMap.get(billNum));
            TripCommonUtil.invoke(Supplier.XIECHENG.name(), "er_checkingbill", null, "C_SyncInvoice", params);
        }
    }

    /**
     * 记录发票确认日志
     */
    private void recordLogInfo(Map<String, DynamicObject> invoiceMap, Map<String, String> resultMap) {
        for (Map.Entry<String, DynamicObject> entryMap : invoiceMap.entrySet()) {
            String billnum = entryMap.getKey();
            DynamicObject entry = entryMap.getValue();
            String res = "";
            String errmsg = ResManager.loadKDString("成功", "CorpAccountSettingEdit_6", "fi-er-formplugin", new Object[0]);
            String result = resultMap.get(billnum);
            // A result of "success" in any letter case counts as success; otherwise, including a
            // bill missing from resultMap, the entry is logged as failed with the raw result as
            // its feedback text.
            if (StringUtils.isNotEmpty(result) && "success".equalsIgnoreCase(result)) {
                res = ResManager.loadKDString("成功", "CorpAccountSettingEdit_6", "fi-er-formplugin", new Object[0]);
            } else {
                res = ResManager.loadKDString("失败", "CorpAccountSettingEdit_5", "fi-er-formplugin", new Object[0]);
                errmsg = result;
            }
            // Fourteen placeholders in order: bill number, settlement amount, the ten invoice and
            // contact fields, then the result label and the feedback text.
            MultiLangEnumBridge logmsg = new MultiLangEnumBridge(String.format("月结账单%1$s，账单金额：%2$s，开票抬头：%3$s，纳税人识别号：%4$s，联系人：%5$s，联系电话：%6$s，接收邮箱：%7$s，配送地址：%8$s，电话：%9$s，账号：%10$s，开户银行：%11$s，注册地址：%12$s；\n确认结果：%13$s，反馈信息：%14$s",
                    billnum, entry.getBigDecimal("settlementamount").toString(), entry.getString("invoicetitle"),
                    entry.getString("taxpayeridentifynum"), entry.getString("contact"), entry.getString("phone"),
                    entry.getString("email"), entry.getString("address"), entry.getString("telephone"),
                    entry.getString("bankaccount"), entry.getString("depositbank"), entry.getString("registeredaddress"),
                            res, errmsg), "OperationLogMsg_0", "fi-er-formplugin");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("确认账单并申请开票","ConfirmBillAndApplyInvoice_0", "fi-er-formplugin");
            // The log is keyed by bill number, under the current request org and the operation key
            // "applyinvoice".
            OperationLogUtil.saveLogInfo(billnum, logmsg, RequestContext.get().getOrgId(), "applyinvoice", opName, getView());
        }
    }

    /**
     * 打开发票确认页面
     */
    private void openConfirmWithInvoicePage(BeforeItemClickEvent evt, StringBuilder billNums, 
    		DynamicObjectCollection allSelectedListData, List<String> serverList) {
        FormModel formModel = new FormModel("er_invoiceconfirm",
                ResManager.loadKDString("发票信息确认页", "ConfirmInvoice_0", "fi-er-formplugin", new Object[0]), "1", true);
        formModel.setShowType(ShowType.Modal);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("billnums", billNums.toString());
        customParam.put("checkingBills", allSelectedListData);
        customParam.put("server", serverList.get(0));
        formModel.setCustomParam(customParam);
        ShowPageUtils.showPage(formModel, this);
        // Cancelling the click here means the confirm box in beforeItemClick is skipped, because
        // the caller returns right after this call.
        evt.setCancel(true);
    }
}
