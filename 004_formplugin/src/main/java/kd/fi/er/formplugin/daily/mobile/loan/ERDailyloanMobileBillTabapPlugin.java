/*
 * Shows a daily loan bill on mobile as a tabbed container: one tab embeds the bill form and
 * another holds the approval record. It reads FormId, Status and billId from its own custom
 * params, the keys that ERDailyloanMobileListPlugin.beforeShowBill fills. afterBindData opens the
 * bill inside the "tabbill" container and sets the print-setting menu item from the user's
 * permission. afterCreateNewData loads the approval history unless the workflow service reports no
 * approval. The print-setting menu runs the print operation on the embedded bill view.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.formplugin.daily.web.workflow.ErDailyWorkFlowService;

import org.apache.commons.lang.StringUtils;

public class ERDailyloanMobileBillTabapPlugin extends AbstractMobFormPlugin {
	private static Log logger = LogFactory.getLog(ERDailyloanMobileBillTabapPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = (Tab) getControl("tabap");
		IFormView formView = this.getView();
		// Hides the parent view's "mtoolbarap" toolbar whenever the "tabapprove" tab is chosen.
		// Selecting any other tab leaves the toolbar as it is, so it is not shown again here.
		tab.addTabSelectListener(new TabSelectListener() {
            public void tabSelected(TabSelectEvent event) {
                String key = event.getTabKey();
                if(StringUtils.equals(key, "tabapprove")){
                	formView.getParentView().getControl("mtoolbarap");
                	formView.getParentView().setVisible(false,"mtoolbarap");
                }
            }
        });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = getView();
		FormShowParameter para = view.getFormShowParameter();
		MobileBillShowParameter showParameter = new MobileBillShowParameter();
		Map<String, Object> customParams = para.getCustomParams();
		// The child bill is opened InContainer with target "tabbill", and this page is its parent.
		// This places the bill inside this form's tab and does not open it as a separate page.
		showParameter.setParentFormId("er_dlbill_tabap");
		showParameter.setParentPageId(getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("tabbill");
		String formId = (String)customParams.get("FormId");
		Integer status = (Integer)customParams.get("Status");
		Object pkId = customParams.get("billId");
		showParameter.setCustomParam("hiddenmtoolbarap", customParams.get("hiddenmtoolbarap"));
		showParameter.setCustomParam("isDrawPreViewBill", customParams.get("isDrawPreViewBill"));
		// If FormId is missing, no bill is opened at all. pkId and status are optional, and each
		// is set only when present, so a missing billId leaves the bill without a primary key.
		if (formId != null) {
			if (pkId != null) {
				showParameter.setPkId(pkId);
			}

			if (status != null) {
				showParameter.setBillStatusValue(status);
			}

			showParameter.setFormId(formId);
			view.showForm(showParameter);
		}

		IMobileView approvalRecordView = (IMobileView)view;
		// Menu visibility follows the current user's right to the "printsetting" function. Only
		// the item's visibility changes; the click handler below does not check the permission
		// again.
		boolean isOpen = TrialOrgServiceHelper.isHaveFunction(Long.valueOf(RequestContext.get().getUserId()), "printsetting");

		if (isOpen) {
			approvalRecordView.setMenuItemVisible(true, new String[] { "printsetting" });
		} else {
			approvalRecordView.setMenuItemVisible(false, new String[] { "printsetting" });
		}
	
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		// Returns early when isNoApproval is true, so the approval record control is left
		// unconfigured.
		if (ErDailyWorkFlowService.isNoApproval(this.getModel(), this.getView())) {
            return;
        }
		loadApproveDetailTabData();
	}
	protected void loadApproveDetailTabData() {
		FormShowParameter showParameter = getView().getFormShowParameter();
		Object billId = showParameter.getCustomParam("billId");
		ApprovalRecord approvalRecord = (ApprovalRecord) this.getView().getControl("approvalrecordap");
		// Marks the control as a non-PC (mobile) display. The business key is set before the null
		// check, so a null billId becomes the text "null" as the key.
		Map<String, Object> parameters = new HashMap(8);
		parameters.put("isPC", String.valueOf(false));
		approvalRecord.setParameters(parameters);
		approvalRecord.setBusinessKey(String.valueOf(billId));
		if (billId != null) {
			List<?> allApprovalRecord = WorkflowServiceHelper
					.getAllApprovalRecord(billId.toString());
			// When the workflow service has no records for this bill, the history is taken from
			// EAS instead, using a source form id that depends on how the parent was opened. From
			// a mobile list it is the list's bill form id. From a mobile bill it is this page's
			// FormId. Any other parent type shows nothing extra.
			if (allApprovalRecord.isEmpty()) {
				if(getView().getParentView().getFormShowParameter() instanceof MobileListShowParameter) {
					MobileListShowParameter paent = (MobileListShowParameter)getView().getParentView().getFormShowParameter();
					String sourceBillId = paent.getBillFormId();
					ErDailyWorkFlowService.showApprovelFromEas(getView(), sourceBillId, billId);
				}else if(getView().getParentView().getFormShowParameter() instanceof MobileBillShowParameter ){
					Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
					
					 String formId = (String)customParam.get("FormId");
					 // FormId must be present on this path. Stripping "_mob" turns a mobile form
					 // id such as "er_dailyloanbill_mob" into "er_dailyloanbill".
					 formId=formId.replace("_mob", "");
					 ErDailyWorkFlowService.showApprovelFromEas(getView(), formId, billId);
				}
				
			}
		}
	}

	@Override
	public void contextMenuClick(ContextMenuClickEvent e) {
		super.contextMenuClick(e);
		if (e.getItemKey().toLowerCase().equals("printsetting")) {
			IFormView view = this.getView();
			IPageCache pageCache = view.getService(IPageCache.class);
			// The bill view is found through the page id stored under "billPageId" in this view's
			// page cache. If no view matches, the click does nothing.
			String billPageId = pageCache.get("billPageId");
			IFormView billView = getView().getView(billPageId);
			if (billView != null) {
				// An app id is filled in only when the bill's show parameter has none. An existing
				// value is kept.
				if (billView.getFormShowParameter().getAppId() == null) {
					billView.getFormShowParameter().setAppId("10MYBGBYHXDU");
				}
				billView.invokeOperation("printsetting");
				view.sendFormAction(billView);
			}
		}
	}
}
