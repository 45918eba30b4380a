/*
 * Base edit plugin for expense bills: it wires picker filters and click handlers when the form
 * registers, fills applier and cost-bearing defaults when a bill is created or bound, and cascades
 * field edits between the header, the trip rows and the expense rows nested under each trip row.
 * Nested rows are addressed as setValue(field, value, expenseRow, tripRow), with every trip row
 * holding its own "entryentity" collection. The pageCache field is set in initialize and must
 * exist before afterBindData calls initUserInfo, which uses it without a null check.
 * propertyChanged is the central dispatcher: it picks a handler by field name, and subclasses can
 * override the protected hooks it calls. After operations the plugin selects trip rows or switches
 * the view's bill status, and confirmCallBack closes the form.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.bizinterface.common.account.IAccountInfoService;
import kd.fi.er.business.bizinterface.common.account.ITripReimburseAccountService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ITripCostOrgService;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.task.datacheck.util.ErDataCheckUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.web.ReceiveEntryPlugin;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * Description: 共同单据录入基类，申请单KEY/请款单KEY/报销单KEY/公共业务单KEY等
 */
public class CoreBaseBillEdit extends AbstractBillPlugIn
		implements ClickListener, RowClickEventListener, BeforeF7SelectListener,IUserInfoService,ICostOrgService,
		ITripReimburseAccountService, IAccountInfoService,ITripCostOrgService {

	/**
	 * Passed to ErDataCheckUtil in beforeDoOperation so that entry row counts are logged per
	 * operation.
	 */
	private static Log logger = LogFactory.getLog(CoreBaseBillEdit.class);

	/**
	 * Control key registered for clicks; the click handler opens the loan repayment report for it.
	 */
	protected static final String VIEW_LOAN_REPAYMENT = "bar_viewloanrepayment";

	/**
	 * Control key handled in click; opens the personal-information form as a modal dialog.
	 */
	public static final String CHANGE_APPLIER = "changeapplier";
	/**
	 * SAVE and SUBMIT are operation keys matched in afterDoOperation.
	 */
	public static final String SUBMIT = "submit";
	public static final String SAVE = "save";
	public static final String DRAFT = "draft";

	/**
	 * 是否复制单据操作
	 */
	private static final String ISCOPY = "iscopy";


	/**
	 * Reloaded from the page cache entry "flag" at the start of every propertyChanged call when
	 * that entry exists; otherwise it keeps its last value, which starts as false.
	 */
	protected boolean flag = false;

	/**
	 * Assigned once in initialize; initUserInfo reads "newtel" from it without a null check, while
	 * propertyChanged checks for null first.
	 */
	protected IPageCache pageCache;

	@Override
	@SdkDeprecated
	public void initialize() {
		super.initialize();
		// Kept in a field so that later event handlers share one page cache instead of looking it
		// up again.
		this.pageCache =  this.getPageCache();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These three keys are exactly the cases handled in click, so a control added here needs a
		// matching case there.
		this.addClickListeners(new String[]{CHANGE_APPLIER, VIEW_LOAN_REPAYMENT,"creditlevel"});

		BasedataEdit payerF7 = this.getControl("payer");
		// This plugin's own beforeF7Select is attached only to the payer picker, so that method
		// can assume it is filtering payees.
		payerF7.addBeforeF7SelectListener(this);


		//付款方式带出时，设置为单选
		BasedataEdit payModeF7 = this.getControl("paymode");
		// The lambda only switches the picker list to single selection; it adds no filter.
		payModeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setMultiSelect(Boolean.FALSE);
		});
		//设置币别也为单选
		BasedataEdit currencyF7 = this.getControl("currency");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setMultiSelect(Boolean.FALSE);
		});

		//费用承担部门F7过滤设置
		this.setCostDeptF7Filter();
		//费用承担公司F7过滤设置
		this.setCostCompanyF7Filter();

		//成本中心字段过滤
		costCenterF7Filter();
	}

	/**
	 * One listener instance, built on the current view, is shared by up to four cost center
	 * pickers; each picker is optional and is skipped when the form lacks that control.
	 */
	private void costCenterF7Filter() {
		BasedataEdit costCenterF7 = this.getControl("std_costcenter");
		BasedataEdit entryCostCenterF7 = this.getControl("std_entrycostcenter");
		BasedataEdit secEntryCostCenterF7 = this.getControl("travelcostcenter");
		BasedataEdit std_entrycostcenter_crule = this.getControl("std_entrycostcenter_crule");
		BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
		if(costCenterF7!=null){
			costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}
		if(entryCostCenterF7!=null){
			entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}
		if(secEntryCostCenterF7 != null){
			secEntryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}

		if(std_entrycostcenter_crule !=null){
			std_entrycostcenter_crule.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}
	}

	/**
	 * 费用承担部门F7过滤设置
	 */
	protected void setCostDeptF7Filter() {
		// The listener receives the data model rather than fixed values, so it can read current
		// field values whenever the picker opens.
		BasedataEdit costDeptF7 = this.getControl("costdept");

		//如果费用承担部门字段存在，则设置F7过滤
		if(costDeptF7!=null){
			BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(getModel());
			costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
		}

	}

	/**
	 * 费用承担公司F7过滤设置
	 */
	protected void setCostCompanyF7Filter() {

		// No filter is attached when the company is empty, when the cost company or cost
		// department is missing, or when the unbinding condition below holds.
		BasedataEdit costCompanyF7 = this.getControl("costcompany");
		Object costDept = this.getModel().getValue("costdept");//费用承担部门
		Object company = this.getModel().getValue("company");	//归属公司

		if(company!=null){

			// The show type comes from the company's primary key, which is read again from the
			// model instead of reusing the local variable.
			int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(this.getModel().getValue("company")));
			//费用承担公司解绑
			boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
			if(!isNotRelated) {
				//如果费用承担公司存在
				if(costCompanyF7!=null && costDept != null){
					// The listener is built with the department and company keys read now, not
					// with references to the fields.
					BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
					costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
				}
			}
		}

	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getView().getModel();
		// The bill is filled for a consignor id left in the page cache when one exists, and for
		// the logged-in user otherwise.
		Long currentUserID = 0L;
		// This local page cache hides the field of the same name; both are obtained from the same
		// view.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		if( pageCache.get("consignorId") != null ){
			currentUserID = Long.valueOf(pageCache.get("consignorId") );
			// The entry is removed after use so that a later new bill in the same page falls back
			// to the logged-in user.
			pageCache.remove("consignorId");
		}else{
			RequestContext requestContext = RequestContext.get();
			currentUserID = Long.valueOf(requestContext.getUserId());
		}

		//设置用户的信息
		setUserInfo(this.getView(),currentUserID);
		//初始化单据头的成本中心
		ErCostCenterUtil.initHeadCostCenter(this.getView(),false);
		//检查启用成本中心存在单据
		ErCostCenterUtil.checkCostOrg(this,"1");

		Object currency = model.getValue("currency");
		// A company without a default currency points to a missing base-currency setup, so the
		// user sees an error notification; creation still goes on.
		if(model.getValue("company") !=null && currency == null){
			this.getView().showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "CoreBaseBillEdit_2", "fi-er-formplugin", new Object[0]));
		}
		DataCopyUtils.setOriginValue(this.getView());
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		//单据状态变化
		CoreBaseBillServiceHelper.setFromStatus(this);

		// Only in a shared-service-center view with two or more account rows is the received
		// amount enabled on each row; with zero or one row nothing is changed.
		int accountIndex = this.getModel().getEntryRowCount("accountentry");
		if(CommonServiceHelper.isSSC(this.getView()) && accountIndex > 1){
			for(int i = 0; i< accountIndex; i++){
				getView().setEnable(Boolean.valueOf(true), i, new String[]{"orireceiveamount"});
			}
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		DataCopyUtils.afterCopyBill(this.getModel(), this.getView());

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// initUserInfo needs pageCache from initialize and writes the tel field back into the
		// model.
		this.initUserInfo();

		// A default account row is added only when the bill has none and its status is "A" or "D".
		this.createNewDetailData(model);
		String billStatus = (String)model.getValue("billstatus");
		this.hiddenChangeApplier(view);

		// Copy post-processing runs only for a copy operation on a bill whose status is "A",
		// compared case-insensitively.
		if(FormOperateUtil.isCopyOperate(e) && StringUtils.equalsIgnoreCase(billStatus, "A")){
			DataCopyUtils.handleData(this.getModel(),this.getView());
		}
		//初始化成本中心使用模式字段
		CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);

		DynamicObject company = (DynamicObject) this.getModel().getValue("company");
		if(null != company){
			// The company primary key is cast to Long, and the returned mode string picks which
			// cost fields become mandatory.
			String mode = ErCommonUtils.getCostOrgUseMode((Long)company.getPkValue());
			// Worked example: mode "1" makes both std_costcenter and travelcostcenter mandatory;
			// mode "2" first does the same, then the block below makes std_costcenter and
			// costcompany optional, leaving only travelcostcenter mandatory; mode "0" changes
			// nothing.
			if(!"0".equals(mode)){
				BasedataEdit costCenter = this.getControl("std_costcenter");;
				if(costCenter != null){
					costCenter.setMustInput(true);
				}
				BasedataEdit secEntryCostCenter = this.getControl("travelcostcenter");
				if(secEntryCostCenter != null){
					secEntryCostCenter.setMustInput(true);
				}
			}

			if("2".equals(mode)){
				BasedataEdit costCompany = this.getControl("costcompany");
				if(costCompany != null){
					costCompany.setMustInput(false);
				}

				//成本中心mustinput删除
				BasedataEdit costCenter = this.getControl("std_costcenter");
				if(costCenter != null){
					costCenter.setMustInput(false);
				}
			}

		}
	}


	//如果个人信息界面为隐藏,则将修改申请人按钮改为隐藏
	protected void hiddenChangeApplier(IFormView view) {
		ShowUserInfoUtils.hiddenChangeApplier(view);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The switch is on the key of the clicked control; keys that match no case do nothing
		// beyond the superclass handling.
		String key = ((Control)evt.getSource()).getKey();
		FormModel formModel;
		Map<String, Object> customParam;
		DynamicObject applier;
		switch(key){
			case CHANGE_APPLIER:
				customParam = new HashMap<>();
				// The personal-information form gets showProps=applierprops as a custom parameter
				// and is shown modally.
				customParam.put("showProps", "applierprops");
				formModel = new FormModel("er_changeapplier",ResManager.loadKDString("个人信息","CoreBaseBillEdit_3", "fi-er-formplugin", new Object[0]),
						"1", true, customParam);
				formModel.setShowType(ShowType.Modal);
				ShowPageUtils.showPage(formModel, this);
				break;
			case VIEW_LOAN_REPAYMENT:
				// The report form gets an empty custom parameter map.
				formModel = new FormModel("er_loanrepaymentrpt",ResManager.loadKDString("借还款余额表","CoreBaseBillEdit_4", "fi-er-formplugin", new Object[0]),"3");
				customParam = new HashMap<>();
				formModel.setCustomParam(customParam);
				ShowPageUtils.showPage(formModel, this);
				break;
			case "creditlevel":
				applier = (DynamicObject)this.getModel().getValue("applier");
				//跳转员工信用档案
				CreditLevelServiceHelper.showCreditFilesForm(this.getView(), String.valueOf(applier.getPkValue()));
				break;
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set drives the dispatch below, so in a batch change
		// only the first row's new value and row index are used.
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();

		// The flag field is refreshed from the page cache before any case runs, so subclass
		// handlers see the current value.
		if(null != pageCache && null != pageCache.get("flag")){
			this.flag = Boolean.parseBoolean(pageCache.get("flag"));
		}

		switch (propName) {

			case "applier":
				// isloan is unboxed to a primitive boolean; on a loan bill with account rows, the
				// first account row is set up again for the new applier before the label is
				// refreshed.
				boolean isloan = (boolean)model.getValue("isloan");
				if(isloan) {
					int rowCount = model.getEntryRowCount("accountentry");
					if(rowCount > 0) {
						CoreBaseBillServiceHelper.initDefaultAccountEntry(model, 0);
					}
				}

				applierInfoChange(propName, propValue);
				break;
			case "applierpositionstr":
			// Position and phone changes only refresh their display labels, found by the field
			// name plus "V".
			case "tel": applierInfoChange(propName, propValue);
				break;

			case "org":
				deptChange((DynamicObject)propValue);
				break;

			case "payer":
				// A cleared payer is ignored here, so the account fields copied from the old payer
				// stay as they were.
				if(propValue != null) {
					payerChange(rowIndex, (DynamicObject)propValue);
				}
				break;

			case "costdept":
				//费用承担部门不能是空
				if(propValue==null){
					propValue=valueSet[0].getOldValue();
					this.getModel().setValue("costdept",ErCommonUtils.getPk(valueSet[0].getOldValue()));
				}
				costDeptChange(propName, (DynamicObject) propValue);
				break;
			case "entrycostdept":

				entryCostDeptChange((DynamicObject) propValue, rowIndex);
				//判断是否为PC差旅
				checkExpenseItem((DynamicObject) propValue, rowIndex);
				// After the row-level department changes, the header cost department display is
				// refreshed.
				getView().updateView("costdept");
				break;

			case "entrycostcompany":
				entryCostCompany((DynamicObject) propValue, rowIndex);
				break;

			case "payeraccount":
				ReceiveEntryPlugin.refreshPayerAcount(model, rowIndex, propValue);
				break;

			case "iscurrency":
				// With no company, the parameter keeps its default "0", and the header currency is
				// pushed down.
				String isgetaccountcurrency = "0";
				if(this.getModel().getValue("company")!=null) {
					isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
				}
				// When the parameter is "0", the header currency is copied to every account row,
				// every trip row and each expense row under it, and the trip total label is
				// recomputed; this runs whether iscurrency was checked or unchecked.
				if("0".equals(isgetaccountcurrency)) {
					Object currency = ErCommonUtils.getPk(model.getValue("currency"));
					DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
					if (properties.containsKey("accountentry")) {
						DynamicObjectCollection entryEntity = model.getEntryEntity("accountentry");
						if (entryEntity != null && entryEntity.size() > 0) {
							for (int i = 0; i < entryEntity.size(); i++) {
								model.setValue("accountcurrency", currency, i);
							}

						}
					}
					if (properties.containsKey("tripentry")) {
						DynamicObjectCollection entryEntity = model.getEntryEntity("tripentry");
						if (entryEntity != null && entryEntity.size() > 0) {
							for (int i = 0; i < entryEntity.size(); i++) {
								model.setValue("tripcurrency", currency, i);
								setExpenseEntryCurrency(model, currency, entryEntity, i);
							}
							sumTirpEntryAmount();
						}
					}
				}
				break;
			case "costcompany":  //费用承担公司不能为空
				// Clearing the header cost company restores the old value, and break skips the
				// currency and cost-center refresh.
				if(propValue==null){
					this.getModel().setValue(propName,valueSet[0].getOldValue());
					break;
				}
				DailyBillServiceHelper.refreshCurrency(getView(),valueSet);
				ErCostCenterUtil.headCostCompanyChange((DynamicObject) propValue,this.getView());
				costCompanyChange((DynamicObject) propValue);
				break;
			case "company":  //归属公司不能为空
				// An emptied company is restored; otherwise the currency is refreshed and the
				// bill's cost-org use mode is worked out again for the new company.
				if(propValue==null){
					this.getModel().setValue(propName,valueSet[0].getOldValue());
					break;
				}
				DailyBillServiceHelper.refreshCurrency(getView(),valueSet);
				//重新初始化成本中心使用模式字段
				CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
				break;
			case "travelcostcompany":  //费用承担公司不能为空
				if(propValue==null){
					// The header company is read without a null check, so a company must be set
					// for this revert logic to run.
					Long companyId = (Long)((DynamicObject)this.getModel().getValue("company")).getPkValue();
					//如果不使用成本会计组织，则为必录字段
					if("0".equals(ErCommonUtils.getCostOrgUseMode(companyId))) {
						this.getModel().setValue(propName,valueSet[0].getOldValue());
					}
					break;
				}
				travelCostCompanyChange((DynamicObject) propValue, rowIndex);
				break;

			case "travelcostdept":
				//差旅费用承担部门不能为空
				if(propValue==null){
					this.getModel().setValue(propName,valueSet[0].getOldValue());
					break;
				}
				// The change set gives both indexes: rowIndex is the expense row, and the parent
				// row index is its trip row.
				travelCostDeptChange((DynamicObject)propValue,rowIndex,valueSet[0].getParentRowIndex());

				break;
			case "istravelers":
				//如果勾选取消，则需将表体费用承担部门及费用承担公司还原为表头
				if(!(boolean)propValue){
					CoreBaseBillServiceHelper.refreshEntryCostOrgByHeadCostOrg(model);
				}

				break;
			case "std_costcenter":
				if(propValue != null && propValue != "") {
					// Only leaf cost centers are pushed to the trip rows; choosing a non-leaf node
					// leaves the rows as they are.
					if(ErCostCenterUtil.isLeafCostCenter(propValue)){  //只处理叶子节点的成本中心
						ErCostCenterUtil.costCenterChangeForTrip(this.getView(), propValue);
					}
				}
				break;
			case "std_entrycostcenter":
				ErCostCenterUtil.costEntryCenterChangeForTripPC(this.getView(), propValue, rowIndex);
				break;
			case "travelcostcenter":
				ErCostCenterUtil.travelEntryCostCenterChangeForPC(this.getView(), propValue, rowIndex, valueSet[0].getParentRowIndex());
				break;
		}
	}

	protected void sumTirpEntryAmount(){
		// Loan bills sum triporiamount over the trip rows; other bills sum entryamount over every
		// expense row of every trip row. Example: trips holding expense rows 100 and 50, and 30,
		// give 180.
		BigDecimal entryAmount = BigDecimal.ZERO;
		Boolean isloan = this.getModel().getDataEntity(true).getBoolean("isloan");
		if(isloan) {
			entryAmount = AmountUtils.getEntryAmount(this.getModel(), "tripentry", "triporiamount");
		}else {
			//先获取单据体的分录
			List<DynamicObject> entryEntitys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").stream()
					.flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
			//遍历分录行计算本位币总金额
			entryAmount  = AmountChangeUtil.sumAmountBy(entryEntitys,"entryamount");
		}
		this.refreshTripAmountLabel(entryAmount);
	}

	protected void refreshTripAmountLabel(BigDecimal amount){
		// Passing null for the applied amount leaves the applied-amount label unchanged.
		refreshTripAmountLabel(amount,null);
	}


	protected void refreshTripAmountLabel(BigDecimal amount,BigDecimal appamount){
		IDataModel model = this.getModel();
		Label tripamtlabel = this.getControl("totaltripamtlabel");
		DynamicObject currency = (DynamicObject)model.getValue("currency");
		if(tripamtlabel != null){
			// Amounts are formatted for the logged-in user in the header currency; each label is
			// optional and is skipped when the form lacks it.
			String amountStr = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())),currency,amount);
			tripamtlabel.setText(amountStr);
		}

		Label tripEntryAppAmountTotalLable = this.getControl("totaltripappamtlabel");
		if(tripEntryAppAmountTotalLable != null && appamount != null) {
			String amountStr = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())),currency,appamount);
			tripEntryAppAmountTotalLable.setText(amountStr);
		}
	}

	/**
	 * Sets entrycurrency on each expense row j under trip row i; the trip row's nested collection
	 * is taken from the passed entry collection.
	 */
	private void setExpenseEntryCurrency(IDataModel model, Object currency, DynamicObjectCollection entryEntity, int i) {
		DynamicObjectCollection expenseEntity = entryEntity.get(i).getDynamicObjectCollection("entryentity");
		if(expenseEntity != null && expenseEntity.size() > 0) {
			for(int j=0; j< expenseEntity.size(); j++) {
				model.setValue("entrycurrency", currency, j, i);
			}
		}
	}

	/**
	 * Despite the name, it returns the set of distinct trip currency ids, not a count; rows
	 * without a currency are skipped, and an empty set comes back when there are no trip rows.
	 */
	protected Set<Long> getTripEntryCurrencyCount(){
		IDataModel model = this.getModel();
		Set<Long> tripEntryCurrencyIdSet = new HashSet<Long>();
		DynamicObjectCollection tripentrys = model.getEntryEntity("tripentry");
		if(tripentrys != null && tripentrys.size() > 0) {
			for(DynamicObject tripentry : tripentrys) {
				DynamicObject tripEntrycurrency = tripentry.getDynamicObject("tripcurrency");
				if(tripEntrycurrency != null) {
					Long tripEntrycurrencyId = (Long)tripEntrycurrency.getPkValue();
					tripEntryCurrencyIdSet.add(tripEntrycurrencyId);
				}
			}
		}
		return tripEntryCurrencyIdSet;
	}

	/**
	 * The account currency defaults to the header currency and is replaced by the trip currency
	 * only when all trip rows that have a currency share one. Example: trips in currencies A, A
	 * give A; trips in A, B fall back to the header currency.
	 */
	protected DynamicObject refreshAccCurrency(IDataModel model, Set<Long> tripEntryCurrencyIdSet){
		int tripEntryCurrencyIdCount = tripEntryCurrencyIdSet.size();
		DynamicObject accCurrency = (DynamicObject) model.getValue("currency");
		int accountentryRowCount = model.getEntryRowCount("accountentry");
		String isgetaccountcurrency = "0";
		if(this.getModel().getValue("company")!=null) {
			isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
		}
		// Only account row 0 is written, and only when account rows exist and the company
		// parameter is "0"; the chosen currency is returned either way.
		if(accountentryRowCount > 0 && "0".equals(isgetaccountcurrency)){
			if(tripEntryCurrencyIdCount == 1){
				DynamicObjectCollection tripentrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
				for(DynamicObject tripentry : tripentrys){
					if(tripentry.getDynamicObject("tripcurrency") != null){
						accCurrency = tripentry.getDynamicObject("tripcurrency");
						break;
					}
				}
			}
			model.setValue("accountcurrency", ErCommonUtils.getPk(accCurrency),0);
			ErCommonUtils.updateView(getView(), 0, "accountcurrency");
		}
		return accCurrency;
	}

	//第一层 单据头部门变化
	protected void deptChange(DynamicObject dept){
		if (dept != null){
			IDataModel model = this.getModel();

			// The company is derived from the new department before anything is written, so that
			// the old and new companies can be compared.
			Long newCompanyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());

			//出差人变化需要重新初始化默认值
			if(TripBillTravelerUtils.needRecoverTravels((Long)((DynamicObject)model.getValue("company")).getPkValue(),
					newCompanyId)){
				TripBillTravelerUtils.initGetTravelerDefaultValue(this.getModel());
			}

			model.setValue("company",newCompanyId);
			if(newCompanyId != null){
				int showType = ErCommonUtils.getExpenseAssumeShowTypes(newCompanyId);
				// Under show type 2 on trip reimbursement bills, each expense row's quota-control
				// department is worked out again from its expense item and travel cost department.
				if(showType == 2){
					DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
					int entryRowCount = model.getEntryRowCount("tripentry");
					for(int i=0; i<entryRowCount; i++){
						//仅差旅报销单需要初始化表体费用项目与部门的额度管控控制部门
						if(ErEntityTypeUtils.isTripReimburseBill(getView().getEntityId())) {
							DynamicObjectCollection entryEntrys = tripEntrys.get(i).getDynamicObjectCollection("entryentity");
							if(entryEntrys != null && entryEntrys.size() > 0){
								for(int j=0; j<entryEntrys.size(); j++){
									Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject)getModel().getValue("travelexpenseitem", j, i),
											(DynamicObject)getModel().getValue("travelcostdept", j, i), getModel());
									this.getModel().setValue("travelquotactldept", quotaDeptId, j, i);
								}
							}
						}
					}
				}
			}
		}

		// Runs even for a null department, which clears the org label because refreshBaseInfoLabel
		// then sets null text.
		refreshBaseInfoLabel("org",dept);
	}

	/**
	 *  入口-费用承担部门变化
	 */
	protected void checkExpenseItem (DynamicObject costDept, int rowIndex) {
		// Hook called for row-level cost department changes; subclasses may override it to change
		// the expense item check.
		TempCheckExpenseItemUtils.checkExpenseItemTrip(costDept, this.getModel(), this.getView(), rowIndex);
	}

	protected void costDeptChange(String propName, DynamicObject costDept){
		// The field name is dropped; the work is delegated to the costDeptChange overload that
		// takes the view.
		costDeptChange(this.getView(), costDept);
	}

	protected void costCompanyChange(DynamicObject cotsCompany){
		// Delegates to the view-taking overload with the name spelled cotsCompanyChange;
		// overriding this method changes the behavior of the costcompany case.
		cotsCompanyChange(this.getView(),cotsCompany);
	}


	//第一层申请人信息变化
	protected void applierInfoChange(String propName,Object propValue){
		// Overridable hook; the base version only refreshes the matching display label.
		refreshBaseInfoLabel(propName,propValue);
	}


	//基本信息-申请人信息变化
	protected void refreshBaseInfoLabel(String propName,Object propValue){
		String propStr = null;
		// A base-data object shows its localized name, a string shows as is, and any other value,
		// including null, clears the label. Example: "tel" updates the control keyed "telV".
		if(propValue instanceof DynamicObject){
			ILocaleString name = ((DynamicObject)propValue).getLocaleString("name");
			propStr = name.getLocaleValue();
		}else if(propValue instanceof String){
			propStr = (String)propValue;
		}
		Label propControl = this.getControl(propName + "V");
		if(propControl!=null){
			propControl.setText(propStr);
		}
	}

	protected void payerChange(int rowIndex, DynamicObject payer){
		IDataModel model = this.getModel();
		// The payer name is always written, even when the payment mode stops the account copy
		// below.
		model.setValue("payername", payer == null ? null : payer.get("outpayer"), rowIndex);//外部人员
		//如果付款方式为现金，则不带出账号信息
		DynamicObject payMode = (DynamicObject) model.getValue("paymode", rowIndex);
		if(payMode != null){
			String settlementtype = payMode.getString("settlementtype");
			// With settlement type "0" the method returns here, leaving bank, account and
			// account-currency fields as they were, not cleared.
			if("0".equals(settlementtype)){
				return;
			}
		}
		model.setValue("payeraccount02", payer == null ? null : payer.get("payeraccount02"),rowIndex);
		model.setValue("payeraccount", payer == null ? null : payer.get("payeraccount"),rowIndex);
		model.setValue("payeraccount01", payer == null ? null : payer.get("payeraccount01"),rowIndex);
		model.setValue("payeraccountname", payer == null ? null : payer.get("payeraccountname"), rowIndex);		//收款方账户名称
		if(payer != null) {
			model.setValue("payerbank", ErCommonUtils.getPk(payer.get("payerbank")), rowIndex);
			// iscurrency is unboxed, so it must hold a value; the payer's currency is copied to
			// the row only when the bill is flagged as foreign currency and the payer has one.
			Boolean isCurrency = (Boolean) model.getValue("iscurrency");
			if (isCurrency) {
				DynamicObject currency = payer.getDynamicObject("CURRENCY");
				if (currency != null) {
					model.setValue("accountcurrency", currency.getPkValue(), rowIndex);
				}
			}
		}
		else
			model.setValue("payerbank", null, rowIndex);
	}


	//初始化用户信息
	protected void initUserInfo() {
		IDataModel model = this.getModel();
        String applierStr = null;
		String deptStr = null;
		String applierPicUrl = null;
		String costDeptStr = null;
        String positionStr = null;
		String costCompanyStr = null;

        DynamicObject applier = (DynamicObject)model.getValue("applier");
		DynamicObject dept = (DynamicObject)model.getValue("org");
        // toString is called directly, so the position field must not be null when the bill is
        // bound.
        positionStr =  model.getValue("applierpositionstr").toString(); //申请人职位
		DynamicObject costDept = (DynamicObject)model.getValue("costdept");
		DynamicObject costCompany = (DynamicObject)model.getValue("costcompany");

		String telStr = (String)model.getValue("tel");
        if (applier != null){
            applierStr = applier.getLocaleString("name").getLocaleValue();
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long)applier.getPkValue());
        }

		if(dept != null){
			deptStr = dept.getLocaleString("name").getLocaleValue();
		}
		if(costDept != null){
			costDeptStr = costDept.getLocaleString("name").getLocaleValue();
		}
		if(costCompany != null){
			costCompanyStr = costCompany.getLocaleString("name").getLocaleValue();
		}
		// Every display label is optional; a missing control is skipped, and a missing value sets
		// null text.
		if(this.getControl("applierv")!=null) {
			((Label) this.getControl("applierv")).setText(applierStr);
		}
		if(this.getControl("orgv")!=null) {
			((Label) this.getControl("orgv")).setText(deptStr);
		}
		// A phone number left in the page cache as "newtel" overrides the bill's value and is
		// written back into the model before it is displayed.
		telStr= pageCache.get("newtel")!=null ? pageCache.get("newtel") : telStr;
		model.setValue("tel",telStr);
		if(this.getControl("telv")!=null) {
			((Label) this.getControl("telv")).setText(telStr);
		}
		if(this.getControl("costdeptv")!=null) {
			((Label) this.getControl("costdeptv")).setText(costDeptStr);
		}
		if(this.getControl("applierpositionv")!=null) {
			((Label) this.getControl("applierpositionv")).setText(positionStr);
		}
		if(this.getControl("costcompanyv")!=null) {
			((Label) this.getControl("costcompanyv")).setText(costCompanyStr);
		}

		Image applierPic = this.getControl("applierpic");
		if(applierPic != null){
			applierPic.setUrl(applierPicUrl);
		}

		//员工信用档案
		if(applier!=null){
			String appilerIdStr = String.valueOf(applier.getPkValue());
			String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(appilerIdStr,this.getView());
			// An empty credit level hides the creditlevel control; otherwise that control is cast
			// to Label without a null check. With no applier the control is left untouched.
			if(StringUtils.isEmpty(creditlevelStr)){
				this.getView().setVisible(false,"creditlevel");
			}else {
				((Label) this.getControl("creditlevel")).setText(creditlevelStr);
			}
		}

    }

	/**
	 * Sums one amount field over all rows of an entry and writes the total to the header only when
	 * a target field is given. Example: rows 10 and 20 return 30; no rows return zero.
	 */
	protected BigDecimal refreshTotalAmount(String entryField,String entryAmountField,String totalAmountField){
		BigDecimal totalAmount = BigDecimal.ZERO;
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount(entryField);
		for (int i = 0; i < entryRowCount; i++) {
			BigDecimal tripAmount = (BigDecimal) model.getValue(entryAmountField, i);
			totalAmount = totalAmount.add(tripAmount);
		}
		if(totalAmountField!=null){
			model.setValue(totalAmountField,totalAmount);
		}
		return totalAmount;
	}


	protected void createNewDetailData(IDataModel model) {
		// initAccount decides and initAccountEntryDefaultData fills, so subclasses can override
		// either step.
		if(initAccount()) {
			initAccountEntryDefaultData(model);
		}
	}

	/**
	 * 是否初始化付款方式
	 */
	@SdkDeprecated
	protected boolean initAccount(){
		// True only when the bill has no account rows and its status is "A" or "D"; a status that
		// is not a string counts as empty and gives false.
		int accRowCount = this.getModel().getEntryRowCount("accountentry");
		String billStatus = "";
		Object statusObj = this.getModel().getValue("billstatus");
		if(statusObj instanceof String) {
			billStatus = (String)statusObj;
		}
		if(accRowCount==0 && (StringUtils.equals("A", billStatus) || StringUtils.equals("D", billStatus))){
			return true;
		}
		return false;
	}

	/**
	 * 默认带出第一行付款方式
	 */
	@SdkDeprecated
	protected int initAccountEntryDefaultData(IDataModel model){
		// Returns whatever the helper returns for the default account row it sets up.
		return CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
	}

	//明细行默认数据
	protected void initEntryDefaultData(IDataModel model,int rowIndex){
		// A new detail row takes the header currency and an exchange rate of 1.
		model.setValue("entrycurrency", ErCommonUtils.getPk(model.getValue("currency")) , rowIndex);
		model.setValue("exchangerate", BigDecimal.ONE , rowIndex);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String objectId = eventArgs.getOperateKey();
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		IFormView view = this.getView();
		switch(objectId){
			case SAVE:
			case SUBMIT:
				//自动定位到行程信息的第一条数据
				if(eventArgs.getOperationResult().isSuccess()){
					Object iscopy = null;
					if(customParams!=null){
						iscopy = customParams.get(ISCOPY);
					}
					if (customParams != null && (customParams.get("edit-from-list") != null || (iscopy!=null&&Boolean.parseBoolean(iscopy.toString())))) {
						int tripentryrows = this.getModel().getEntryRowCount("tripentry");
						EntryGrid tripentry = this.getControl("tripentry");
						if(tripentryrows>0){
							tripentry.selectRows(0);
						}
					}
				}
				break;
			case "unsubmit":
				if(eventArgs.getOperationResult().isSuccess()){
					((IBillView) view).setBillStatus(BillOperationStatus.EDIT);
				}
				break;
			case "invalidbtn":
				if(eventArgs.getOperationResult().isSuccess()){
					((IBillView)view).setBillStatus(BillOperationStatus.AUDIT);
				}
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject applier = (DynamicObject)this.getModel().getValue("applier");
		// The payee list is filtered by the current applier together with the ids of the bill's
		// other reimbursers.
		CoreBaseBillServiceHelper.setPayeeF7Filter(((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()), applier,CoreBaseBillServiceHelper.getMultiReimburserIdCollection(getView()));
	}

	//表体-费用承担公司
	protected void entryCostCompany(DynamicObject costCompany ,int rowIndex){
		// Delegates to the overload that takes the model, which is not defined in this class.
		entryCostCompany(this.getModel(),costCompany,rowIndex);
	}

	//表体-费用承担部门
	protected void entryCostDeptChange(DynamicObject costDept ,int rowIndex){
		entryCostDeptChange(this.getModel(),costDept,rowIndex);
	}

	/**
	 * Empty hook called when a travel cost company is chosen; subclasses add behavior here.
	 */
	protected void travelCostCompanyChange(DynamicObject costCompany,int rowIndex){
	}


	protected void travelCostDeptChange(DynamicObject costDept,int rowIndex){
		// For callers that lack the parent index, the trip row currently selected is taken as the
		// parent.
		int parentRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
		travelCostDeptChange(costDept,rowIndex,parentRowIndex);
	}

	/**
	 * 差旅报销单-表体费用明细-费用承担部门变化
	 */
	protected void travelCostDeptChange(DynamicObject costDept,int rowIndex,int parentRowIndex){
		if (costDept == null) return ;
		IDataModel model = this.getModel();
		Long costDeptId = (Long)costDept.getPkValue();

		DynamicObject company = (DynamicObject)model.getValue("company");		//归属公司
		// A missing company is looked up as id 0, and the resulting mode decides both the cost
		// company write and the cost center initialization below.
		String costMode =  ErCommonUtils.getCostOrgUseMode(company==null?Long.valueOf(0L):(Long)company.getPkValue());

		DynamicObject costCompany = (DynamicObject)model.getValue("entrycostcompany",rowIndex,parentRowIndex);
		CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE,costDept,costCompany,company);
		int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));

		// For any show type other than 3 the accounting org is worked out, but it is written to
		// travelcostcompany only under mode "0".
		if(showType !=3) {
			Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
			if("0".equals(costMode)) { //如果不使用成本会计组织，则为必录字段
				model.setValue("travelcostcompany",costCompanyId,rowIndex,parentRowIndex);
			}
		}

		//设置费用项目的额度控制方式与部门带出
		Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject)getModel().getValue("travelexpenseitem", rowIndex,parentRowIndex),
				(DynamicObject)getModel().getValue("travelcostdept", rowIndex,parentRowIndex), getModel());
		this.getModel().setValue("travelquotactldept", quotaDeptId, rowIndex, parentRowIndex);

		// Under any mode other than "0", the expense row's cost center is initialized instead.
		if(!"0".equals(costMode)) { //使用成本会计组织时初始化表体成本中心
			ErCostCenterUtil.initEntryCostCenter(model, "entryentity", rowIndex, parentRowIndex);
		}
	}

	@Override
	@SdkDeprecated
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		String showType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
		//删除行程信息行
		if("tripentry".equals(entryName)){
			int rowIndexs [] = e.getRowIndexs();
			int count = this.getModel().getEntryRowCount("tripentry");
			// When every trip row is gone, the header is left untouched.
			if(count ==0){
				return ;
			}
			// Only deleting the first row matters: the new first row's cost department is copied
			// to the header, and the loop stops after handling it.
			for(int row : rowIndexs) {
				//删除首行时，用新的首行同步表头
				if (row == 0) {
					Object entrycostcompany = this.getModel().getValue("entrycostcompany",0);
					Object costDept = this.getModel().getValue("entrycostdept",0);
					if(costDept != null){
						// The header department write is bracketed by beginInit and endInit, so
						// the view is refreshed explicitly afterwards.
						this.getModel().beginInit();
						this.getModel().setValue("costdept",costDept);
						this.getModel().endInit();
						this.getView().updateView("costdept");

						// The cost company follows only when show type is "2" or "3" and the new
						// first row has one; this write is made outside the init bracket.
						if(entrycostcompany != null && org.apache.commons.lang3.StringUtils.equalsAny(showType, "2", "3")) {
							this.getModel().setValue("costcompany", entrycostcompany);
						}
					}
					break;
				}
			}
		}
		//如果是报销单体信息——表体费用明细
		if("entryentity".equals(entryName)){
			// Expense rows belong to the trip row currently selected, so that row is the parent
			// for both the count and the lookup.
			int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
			int rowIndexs [] = e.getRowIndexs();
			for(int row : rowIndexs) {
				if (row == 0) { //删除首行时，按新首行刷新费用承担信息
					int count = this.getModel().getEntryRowCount("entryentity");
					if(this.getModel().getProperty("travelcostdept") !=null && count > 0) {
						Object costDept = this.getModel().getValue("travelcostdept",0,tripRowIndex);
						if(costDept != null) {
							// The new first expense row has its cost company, quota department and
							// cost center worked out again from its department; the method returns
							// after the first match.
							this.travelCostDeptChange((DynamicObject) costDept, 0, tripRowIndex);
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * 确认框操作完成后
	 */
	@Override
	@SdkDeprecated
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// On "ok" a form that is not a list view is marked unchanged before it closes; any other
		// callback id does nothing here.
		if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
			if(!(getView() instanceof ListView)) {
				getModel().setDataChanged(false);
			}
			getView().close();
		}
	}

	/**
	 * 操作之前调用 记录操作时的分录行数
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		IDataModel model = this.getModel();
		// Entry row counts are recorded for each operation key after the superclass has handled
		// the event.
		ErDataCheckUtil.recordEntryCount(operateKey, model, logger);

	}

	/**
	 * 单据是否外币：单据已勾选 iscurrency，或任一行程的行程币别（tripcurrency）不是单据币别
	 */
	public Boolean refreshIsCurrency(IDataModel model) {
		// The stored flag wins when it is set; without the trip entry or its currency field the
		// answer is FALSE.
		if (model.getProperty("iscurrency") != null && Boolean.TRUE.equals(model.getValue("iscurrency"))) {
			return Boolean.TRUE;
		}
		if (model.getProperty("tripentry") == null || model.getProperty("tripcurrency") == null) {
			return Boolean.FALSE;
		}
		Long currencyId = ErCommonUtils.getPk(model.getValue("currency"));
		// Trip rows without a currency are ignored. Example: header currency C1 with trips C1 and
		// C2 gives TRUE; all C1 gives FALSE. Nothing is written to the model.
		for (DynamicObject tripEntry : model.getEntryEntity("tripentry")) {
			Long tripCurrencyId = ErCommonUtils.getPk(tripEntry.get("tripcurrency"));
			if (tripCurrencyId != null && !tripCurrencyId.equals(currencyId)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
