/*
 * Opens a mobile bill form inside the "tabbill" container of this approval record page, using the
 * bill id, status and entity name passed in as custom parameters. While doing so it shows the
 * "printsetting" menu item only for trip reimbursement bills and only when the current user holds
 * that function. A "printsetting" menu click is forwarded to the embedded bill view, whose page id
 * is read from the page cache key "billPageId". When the embedded form closes with the callback
 * key, its return data is passed up to this page's parent and this page closes.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.common.model.UserCurrentDeptInfo;

import org.apache.commons.lang3.StringUtils;

public class Approvalrecord extends AbstractMobFormPlugin {

	private static Log logger = LogFactory.getLog(Approvalrecord.class);
	/**
	 * Action id that links the embedded bill's close callback to the branch in closedCallBack.
	 */
	private static final String CLOSE_CLOSE_KEY = "listChangeBillType";
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		IFormView view = this.getView();
		IMobileView approvalRecordView = (IMobileView) view;
		FormShowParameter para = view.getFormShowParameter();
		MobileBillShowParameter showParameter = new MobileBillShowParameter();
		Map<String, Object> customParams = para.getCustomParams();
		// Status, billId and EntityName are all required; if any is missing, the menu item keeps
		// its current state and no bill form is opened. MobileFormId is optional.
		if (customParams.size() == 0 || customParams.get("Status") == null|| customParams.get("billId") == null||customParams.get("EntityName") == null) {
			return;
		}

		String billEntityName = String.valueOf(customParams.get("EntityName"));
		
		// Checks whether the current user has the "printsetting" function; the result only matters
		// for trip reimbursement bills.
		boolean isOpen = TrialOrgServiceHelper.isHaveFunction(Long.valueOf(RequestContext.get().getUserId()), "printsetting");
		// The menu item is visible only when the entity is er_tripreimbursebill (case-insensitive)
		// and the user has the function; every other case hides it.
		if(billEntityName.equalsIgnoreCase("er_tripreimbursebill")){
			if(isOpen){
				approvalRecordView.setMenuItemVisible(true, new String[]{"printsetting"});
			}else{
				approvalRecordView.setMenuItemVisible(false, new String[]{"printsetting"});
			}
		} else {
			approvalRecordView.setMenuItemVisible(false, new String[]{"printsetting"});
		}
		
		String entityName = (String) customParams.get("EntityName");
		String mobileFormId = (String) customParams.get("MobileFormId");
		// A non-blank MobileFormId wins. Otherwise the form id is derived, e.g. entity
		// "er_tripreqbill" with no MobileFormId gives "er_tripreqbill_mob".
		if(StringUtils.isNoneBlank(mobileFormId)){
			showParameter.setFormId(mobileFormId);
		} else {
			showParameter.setFormId(entityName + "_mob");
		}
		

		showParameter.setParentFormId("er_approvalrecord");
		showParameter.setParentPageId(getView().getPageId());
		// Embeds the bill in this page's "tabbill" container instead of opening a separate page.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("tabbill");
		// Status must arrive as an Integer for this cast. billId is passed through as-is.
		showParameter.setBillStatusValue((Integer) customParams.get("Status"));
		showParameter.setPkId(customParams.get("billId"));
		// Only these two entity types get a fixed caption; any other entity keeps the form's own
		// caption.
		if ("er_tripreqbill".equalsIgnoreCase(entityName)) {
			showParameter.setCaption(ResManager.loadKDString("出差申请单", "Approvalrecord_0",
					"fi-er-formplugin", new Object[0]));

		} else if ("er_tripreimbursebill".equalsIgnoreCase(entityName)) {
			showParameter.setCaption(ResManager.loadKDString("差旅报销单", "Approvalrecord_1",
					"fi-er-formplugin", new Object[0]));
		}
		showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CLOSE_KEY));
		view.showForm(showParameter);
	}
	
	@Override
	public void contextMenuClick(ContextMenuClickEvent e) {
		super.contextMenuClick(e);
		// The item key is lower-cased before comparing, so any casing of "printsetting" matches.
		if(e.getItemKey().toLowerCase().equals("printsetting")){
			IFormView view = this.getView();
			IPageCache pageCache = view.getService(IPageCache.class);
			String billPageId = pageCache.get("billPageId");
			// Runs the operation on the embedded bill view, then sendFormAction pushes that view's
			// pending client actions.
			IFormView billView = this.getView().getView(billPageId);
			billView.invokeOperation("printsetting");
			view.sendFormAction(billView);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		if (CLOSE_CLOSE_KEY.equals(actionId)) {
			// Return data is cast to UserCurrentDeptInfo. It is handed to the parent in two ways,
			// and the parent view's actions are sent before this page closes so the parent
			// receives it.
			UserCurrentDeptInfo userInfo = (UserCurrentDeptInfo)closedCallBackEvent.getReturnData();
			this.getView().returnDataToParent(userInfo);
			getView().setReturnData(userInfo);
			getView().sendFormAction(getView().getParentView());
	        getView().close();
		}
	}
}
