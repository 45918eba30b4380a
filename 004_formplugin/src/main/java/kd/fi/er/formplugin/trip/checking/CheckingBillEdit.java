/*
 * Handles the toolbar, dialog callbacks and invoice grid links of a checking bill form. The
 * confirm item collects every er_checkingbill whose number shares the current bill's prefix and
 * lists them in a confirm box. Its callback id "ok" leads confirmCallBack to invoke the
 * confirmchecking operation. The delete item first checks that the bill exists and has no
 * settlement rows. closedCallBack reports the result sent back by a child form opened under action
 * er_getcheckingbill, and hyperLinkClick, attached to the invoiceentry grid, opens an invoice URL
 * or the settlement bills behind a row.
 */
package kd.fi.er.formplugin.trip.checking;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅账单编辑界面插件
 *
 */
public class CheckingBillEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Toolbar item keys; registerListener subscribes to both and click compares the clicked key
     * against them.
     */
    private static final String CONFIRM_BTN = "bar_confirm";
    private static final String DEL_BTN = "bar_del";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {CONFIRM_BTN, DEL_BTN });

        // The grid is null-checked so the hyperlink listener is only attached when the
        // invoiceentry control exists on this form.
        AbstractGrid invoiceEntry = (AbstractGrid) this.getControl("invoiceentry");
        if(invoiceEntry != null) {
            invoiceEntry.addHyperClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Toolbar clicks are routed through click, which can also take a plain control event and
        // then uses that control's key.
        click(evt);
    }

    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        // An ItemClickEvent carries the toolbar item key; any other event falls back to the key of
        // the source control.
        String key = evt instanceof ItemClickEvent ? ((ItemClickEvent) evt).getItemKey() : source.getKey();
        // Both branches work from the bill number of the current data entity.
        String billnum =this.getView().getModel().getDataEntity(true).getString("billnum");
        if (StringUtils.equals(key, CONFIRM_BTN)) {
        	// The prefix before the first "-" is matched with a trailing wildcard: for "B001-2"
        	// the filter is billnum like "B001%". A number with no "-" is used whole as the
        	// prefix.
        	QFilter qFilter = new QFilter("billnum", "like", StringUtils.substringBefore(billnum, "-")+"%");
			DynamicObjectCollection allSelectedListDate = QueryServiceHelper.query("er_checkingbill","billnum",
					new QFilter[] { qFilter });
			// With no matching bill the user gets a tip and no confirm box is shown.
			if (null == allSelectedListDate || allSelectedListDate.size() == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillEdit_01", "fi-er-formplugin", new Object[0]));
				return;						
			}
			StringBuilder billNums = new StringBuilder();
			// Each matching number goes on its own line in the confirm box body.
			for (DynamicObject dynamicObject : allSelectedListDate) {
				billNums.append(dynamicObject.get("billnum"));
				billNums.append(" \n");
			}

			String title = ResManager.loadKDString("即将确认以下账单：  \n", "CheckingBillEdit_2", "fi-er-formplugin", new Object[0]);
			// The callback id "ok" must match the id that confirmCallBack checks.
			getView().showConfirm(title, billNums.toString(),

					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("ok"));
            
            return;
        }else if (StringUtils.equals(key, DEL_BTN)) {
        	// Deletion looks up this exact bill number, not the prefix used for confirm.
        	QFilter qFilter = new QFilter("billnum", "=", billnum);
        	DynamicObject idSelectedDate = QueryServiceHelper.queryOne("er_checkingbill","billnum,formid",
					new QFilter[] { qFilter });
        	if (null == idSelectedDate) {
				getView().showTipNotification(
						ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillEdit_01", "fi-er-formplugin", new Object[0]));
				return;						
			}
        	// 根据billnum,formid取出字段值
        	String formid = idSelectedDate.getString("formid");
        	    		
        	// The formid read from the bill names the entity that holds its settlement rows, which
        	// are found by checkingbillnum.
        	qFilter = new QFilter("checkingbillnum", "=", billnum);
        	DynamicObjectCollection listDate = QueryServiceHelper.query(formid,"id",
					new QFilter[] { qFilter });
			// Any single settlement row blocks the delete with a tip.
			if (null != listDate && !listDate.isEmpty()) {
				getView().showTipNotification(
						ResManager.loadKDString("月结账单存在结算明细，不能删除。", "CheckingBillEdit_3", "fi-er-formplugin", new Object[0]));
				return;

			}
            
            // When no settlement rows exist, this branch takes no further action here.
            return;
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {// 确认后调用确认账单操作
    	// Only the dialog opened by the confirm branch is handled, and only a Yes result runs the
    	// operation.
    	if (StringUtils.equals("ok", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// 调用确认账单
				OperateOption operateOption = OperateOption.create();
				this.getView().invokeOperation("confirmchecking", operateOption);
			}
    	}
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only results from the er_getcheckingbill child form are handled; null or empty return
        // data shows nothing.
        if( "er_getcheckingbill".equals(actionId)) {
            Map<String,Object> returnData = (Map<String,Object>)event.getReturnData();
            if(returnData == null || returnData.size() == 0) {
                return;
            }
            Boolean isSuccess = (Boolean)returnData.get("isSuccess");
            // isSuccess is cast to Boolean and unboxed. When it is false, the child's detail text
            // is shown as the error message.
            if(isSuccess) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("获取账单成功","CheckingBillEdit_4",
                                "fi-er-formplugin",new Object[0]));
            }else {
                String detail = (String)returnData.get("detail");
                this.getView().showErrorNotification(detail);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Links on any other column are ignored.
        if (!StringUtils.equalsAny(fieldName, new CharSequence[]{"invoiceno", "checkingbillno"})) {
            return;
        }
        IDataModel model = this.getModel();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        IFormView view = this.getView();
        switch (fieldName) {
            case "invoiceno":
                // The row's innerdownloadurl is opened directly. A null value does nothing, while
                // an empty string shows a tip.
                Object downLoadUrl = model.getValue("innerdownloadurl",rowIndex);
                if (downLoadUrl != null) {
                    String innerDownLoadUrl = downLoadUrl.toString();
                    if(StringUtils.isNotEmpty(innerDownLoadUrl)){
                        view.openUrl(innerDownLoadUrl);
                    }else{
                        view.showTipNotification(
                                ResManager.loadKDString("未获取到对应发票地址。","CheckingBillEdit_5",
                                        "fi-er-formplugin",new Object[0]));
                    }
                }
                break;
            case "checkingbillno":
                Object checkingbillno = model.getValue("checkingbillno",rowIndex);
                String checkingBillNum = checkingbillno.toString();
                // One cell may hold several numbers separated by commas: "S1,S2" gives two lookups
                // and two opened forms.
                String[] numArr = checkingBillNum.split(",");
                for (String bill : numArr) {
                    // This is a two-step lookup. er_allcheckingbill gives the entity id
                    // (checkingformid) for the order number, and that entity is then queried by
                    // the same ordernum for the record id.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_allcheckingbill","id,checkingformid",new QFilter[]{new QFilter("ordernum","=",bill)});
                    if(dynamicObject == null){
                        view.showTipNotification(
                                ResManager.loadKDString("未查询到相应的结算单。", "CheckingBillEdit_6",
                                        "fi-er-formplugin", new Object[0]));
                        // Returning here ends the loop, so bills from earlier numbers in the list
                        // stay open.
                        return;
                    }
                    DynamicObject checking = QueryServiceHelper.queryOne(dynamicObject.getString("checkingformid"),"id",new QFilter[]{new QFilter("ordernum","=",bill)});
                    if(checking == null){
                        view.showTipNotification(
                                ResManager.loadKDString("未查询到相应的结算单。","CheckingBillEdit_6",
                                        "fi-er-formplugin",new Object[0]));
                        return;
                    }
                    ShowPageUtils.openLinkedForm(checking.get("id"), dynamicObject.getString("checkingformid"), view);
                }
                return;
            default:
                break;
        }

    }
}
