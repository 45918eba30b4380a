/*
 * Backs the mobile expense-entry form of a public reimbursement bill that is opened from a parent
 * bill view. It copies the detail type, write-off type, invoice settings and project type from the
 * parent. It recalculates the write-back amount when an approved amount changes. Hyperlink clicks
 * on contract or project fields become a floating, view-only mobile form of the linked source
 * bill. The click handler reads the source bill type and id from the parent row given by the
 * "index" custom parameter, maps them to a mobile form id or looks up the contract by its code,
 * and then hands them to openLinkClick.
 */
package kd.fi.er.formplugin.bill.publicreimbursebill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.publicbiz.bill.publicreim.PublicReimBillEdit;

import org.apache.commons.lang.StringUtils;

public class PublicReimburseExpenseMobFormPlugin extends AbstractMobFormPlugin implements HyperLinkClickListener {

	private static final Log log = LogFactory.getLog(PublicReimburseExpenseMobFormPlugin.class);
	
	@Override
	public void registerListener(EventObject e) {
		// The grid may be absent from the layout, so the listener is attached only when the
		// control exists.
		if (this.getControl("expenseentryentity") != null) {
			((EntryGrid) this.getControl("expenseentryentity")).addHyperClickListener(this);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//设置明细类型
		IFormView view = this.getView();
		IFormView parentView = this.getView().getParentView();
		
		if(parentView != null) {
			IDataModel parentModel = parentView.getModel();
			IDataModel model = view.getModel();
			
			Object detailType = parentModel.getValue("detailtype");
			model.setValue("detailtype", detailType);
			String writeofftype = (String)parentModel.getValue("writeofftype");
			model.setValue("writeofftype", writeofftype);
			
			boolean drawProject = "biztype_project".equals(detailType);
			// The button is hidden when the detail type is "biztype_project" and shown for any
			// other value, including null.
			view.setVisible(!drawProject, "buttonap");
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		// Returns without copying anything when there is no view, no parent view, or the entity is
		// not a public reimbursement bill.
		if(view == null || view.getParentView() == null || 
				!ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
			//只处理公共报销单
			return;
		}
		//复制父页面上的字段值
		this.getModel().setValue("isenableinvoice", view.getParentView().getModel().getValue("isenableinvoice"));
		this.getModel().setValue("automapinvoice", view.getParentView().getModel().getValue("automapinvoice"));
		this.getModel().setValue("projecttype", view.getParentView().getModel().getValue("projecttype"));

	}
	
	/**
	 * 值改变事件
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// The new and old values are read but discarded, and only the row index is used. The code
		// assumes the change set holds at least one entry.
		valueSet[0].getNewValue();
		valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		IDataModel model = this.getModel();
		switch (propName) {
			// A change to either approved amount recalculates the write-back amount for that same
			// row.
			case "expeapproveamount":
			case "expeapprovecurramount":
				//核定金额改变后重算回写金额
				PublicReimBillEdit.recountWriteBackAmount(model, rowIndex);
				break;
			default:
				break;
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		//获取超链标识
		String fieldName = hyperLinkClickEvent.getFieldName();
		IFormView view = this.getView();
		int parentIndex = -1;
		FormShowParameter param = view.getFormShowParameter();
		Long sourceBillId = 0L;
		String billType = "";
		IDataModel parentModel = null;
		if(param != null && param.getCustomParam("index") != null ) {
			// The parent row is known only when the "index" parameter is set and the parent page's
			// view and model can both be found. Otherwise parentIndex stays at -1.
			if(view.getViewNoPlugin(param.getParentPageId()) != null && view.getViewNoPlugin(param.getParentPageId()).getModel() != null) {
				//获取父页面分录行号
				parentIndex = (Integer)param.getCustomParam("index");
				parentModel = view.getViewNoPlugin(param.getParentPageId()).getModel();
			}
		}
		// Only the contract number, contract name and project number links are handled.
		if (!(StringUtils.equals("entrycontractno", fieldName) || StringUtils.equals("entrycontractname", fieldName)
				|| StringUtils.equals("entryprojectno", fieldName))) {
			return;
		}
		
		// Without a parent row there is no source bill to resolve.
		if(parentModel == null || parentIndex == -1) {
			return;
		}
		billType = (String)parentModel.getValue("wbsrcbilltype", parentIndex);
		sourceBillId = (Long)parentModel.getValue("wbsrcbillid", parentIndex);
		//移动端不支持查看云合同
		if (StringUtils.equals("contract", billType)) {
			view.showTipNotification(ResManager.loadKDString("移动端暂不支持查看项目云合同。", "PublicReimBillEdit_8", "fi-er-formplugin",
					new Object[0]));
			return;
		} else if (StringUtils.equals("entryprojectno", fieldName)) {
			//转为移动端单据标识
			if (!StringUtils.isBlank(billType)&&!billType.endsWith("_mob")) {
				if("project".equals(billType)) {
					billType="er_applyprojectbill_mob";
				}else {
					billType+="_mob";
				}	
			}
		} else {
			//按合同编号查询合同单
			DynamicObject contractObject = null;
			// Contract links look up "er_contractbill" by the row's contract code. A match
			// replaces the type and id with the contract's. An empty code or no match keeps the
			// row's source bill type and id.
			if(!StringUtils.isEmpty((String)parentModel.getValue("entrycontractno", parentIndex))) {
				contractObject = 
						QueryServiceHelper.queryOne("er_contractbill", "id",
								new QFilter[] { new QFilter("contractcode", "=", parentModel.getValue("entrycontractno", parentIndex))});
				if (contractObject != null) {
					billType = "er_contractbill_mob";
					sourceBillId = (Long)contractObject.get("id");
				}
			}
		}
		
		openLinkClick(sourceBillId, billType, "1GARA29DA8+R");// 预览分录关联关系

	}

	protected void openLinkClick(Long sourceBillId, String billType, String appId) {
		try {
			// A null or zero id, or a blank type, means there is nothing to open.
			if (sourceBillId == null || sourceBillId == 0) {
				return;
			}
			if (StringUtils.isBlank(billType)) {
				return;
			}

			// The target form id, view status, toolbar-hidden flag and bill id are passed as
			// custom parameters to the container form "er_dlbill_tabap_inh", not opened directly.
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("FormId", billType);
			customParam.put("Status", BillOperationStatus.VIEW.getValue());
			customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
			customParam.put("billId", sourceBillId);
			MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
			if (!StringUtils.isBlank(appId)) {
				formShowParameter.setAppId(appId);
			}
			formShowParameter.setCustomParams(customParam);
			formShowParameter.setFormId("er_dlbill_tabap_inh");
			// The caption comes from the target form's metadata, so an unknown bill type fails
			// here and is handled by the catch below.
			formShowParameter.setCaption(FormMetadataCache.getFormConfig(billType).getCaption().getLocaleValue());
			formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
			this.getView().showForm(formShowParameter);
		} catch (Exception e) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("该单据数据发生异常。", "PublicReimListPlugin_14", "fi-er-formplugin", new Object[0]));
			log.error("openLinkClick error", e);
		}
	}


}
