/*
 * Lists daily loan bills on mobile and groups them into three tabs by status code. It adds a menu
 * entry that opens a new loan bill. It also redirects the opening of an existing bill to the
 * "er_dlbill_tabap" container form, passing the bill's identity through custom params. Submitted
 * or finished bills in that container are switched to view (audit) status.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.ObjectUtils;

public class ERDailyloanMobileListPlugin  extends CoreBaseBillListNew{
	private static Log log = LogFactory.getLog(ERDailyloanMobileListPlugin.class);
    private static final List<String> todoStateList = Collections.unmodifiableList(Lists.newArrayList("A", "B", "C", "D", "E", "F"));
    private static final List<String> doingStateList = Collections.unmodifiableList(Lists.newArrayList("G"));
    private static final List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList("H", "I"));
    private static final MobileListStateInfo todoStateInfo = new MobileListStateInfo("todotab", todoStateList, new MultiLang(getApplyMsg(), "ERDailyloanMobileListPlugin_0", "fi-er-formplugin"));
    private static final MobileListStateInfo doingStateInfo = new MobileListStateInfo("doingtab", doingStateList, new MultiLang(getLoanMsg(), "ERDailyloanMobileListPlugin_1", "fi-er-formplugin"));
    private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang(getCompleteMsg(), "ERDailyloanMobileListPlugin_2", "fi-er-formplugin"));
    private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(3);

    static {
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(doingStateInfo);
        stateInfoList.add(didStateInfo);
    }
    @SdkDeprecated
    public ERDailyloanMobileListPlugin() {
        super(stateInfoList);
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
       // Registers the two reimburse buttons, so their click events are delivered to this plugin.
       this.addClickListeners(new String[] { "btn_reimburse", "btn_pub_reimburse" });
	}

	@Override
	public void contextMenuClick(ContextMenuClickEvent e) {
		super.contextMenuClick(e);
		if(e.getItemKey().toLowerCase().equals("new_dailyloan")) {
			String formId = "er_dailyloanbill_mob";
			MobileBillShowParameter showParameter = new MobileBillShowParameter();
			showParameter.setFormId(formId);
			showParameter.setCaption(ResManager.loadKDString("借款单", "ERDailyloanMobileListPlugin_3", "fi-er-formplugin", new Object[0]));
			// The close callback's action id is the form id itself, which lets a closed-callback
			// handler recognise the returning new loan bill.
			showParameter.setCloseCallBack(new CloseCallBack(this, formId));
			ShowType showType = (ShowType) ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
			showParameter.getOpenStyle().setShowType(showType);
			showParameter.setAppId("18X6P1ZSXS44");
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter billShowParameter = e.getParameter();
		MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParam = new HashMap<>();
		// The primary key is cast to Long, so the list's bills must use Long keys. The key, form
		// id, status and page id are copied into custom params, which the container form reads
		// back by these same names.
		Long billId = (Long) billShowParameter.getPkId();
		String formId = billShowParameter.getFormId();
		customParam.put("FormId", formId);
		customParam.put("Status", billShowParameter.getBillStatusValue());
		customParam.put("PageId", billShowParameter.getPageId());
		customParam.put("billId", billId);
        // The key is cleared on the original parameter, and the container form opens the bill
        // itself by the copied billId.
        billShowParameter.setPkId(null);
		MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
		formShowParameter.setCustomParams(customParam);
		formShowParameter.setFormId("er_dlbill_tabap");
		formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        if(e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
        	// 已完成 提交状态改为查看态
            String billStatus = ((IListView)this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if(ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus) || ErBillStatusEnum.F.toString().equals(billStatus)
                    || ErBillStatusEnum.G.toString().equals(billStatus) || ErBillStatusEnum.H.toString().equals(billStatus)|| ErBillStatusEnum.I.toString().equals(billStatus)){
            	e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
            	// Overwrites the Status captured earlier with the value read after the switch to
            	// AUDIT, so the container opens the bill with the switched status.
            	formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }
        this.getView().showForm(formShowParameter);	
	}
	private static String getApplyMsg() {
		return ResManager.loadKDString("申请中", "ERDailyloanMobileListPlugin_0", "fi-er-formplugin", new Object[0]);
	}

	private static String getLoanMsg() {
		return ResManager.loadKDString("已借款", "ERDailyloanMobileListPlugin_1", "fi-er-formplugin", new Object[0]);
	}

	private static String getCompleteMsg() {
		return ResManager.loadKDString("已完成", "ERDailyloanMobileListPlugin_2", "fi-er-formplugin", new Object[0]);
	}
}
