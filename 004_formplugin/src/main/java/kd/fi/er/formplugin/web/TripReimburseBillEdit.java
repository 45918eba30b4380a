/*
 * Drives the edit page of a trip reimbursement bill, which holds a header, trip rows (tripentry),
 * each trip's expense detail rows (entryentity), payee account rows (accountentry), loan-clearing
 * rows and write-off application rows. Platform events arrive as registered listeners, row add and
 * delete hooks, property changes, row clicks, popup close callbacks and operation hooks, and each
 * one recomputes amounts, currencies, sequence numbers, labels and control visibility through
 * shared service helpers. An expense item chosen in either popup comes back through
 * closedCallBack, which writes it into a detail row of the current trip and copies trip-level
 * fields into that row. entryRowClick sets the inherited flag and also stores it in the page cache
 * under "flag", and propertyChanged reads it back before handling a change. preOpenForm refuses a
 * new bill whose layout does not match the user's configured reimbursement type.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.businessutil.PrintUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.UnRepaymentAmountUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅报销单
 */
public class TripReimburseBillEdit extends TripBaseBillEdit implements UploadListener {

	private static Log logger = LogFactory.getLog(TripReimburseBillEdit.class);
	/**
	 * ADD_EXPENSE and UPDATE_EXPENSE serve both as control keys registered for clicks and as case
	 * labels in click(); ADD_EXPENSE is also the target key of the floating expense chooser.
	 */
	public static final String ADD_EXPENSE = "addexpense";
	public static final String UPDATE_EXPENSE = "updateexpense";

	/**
	 * The visibility of this panel follows the trip rows: it is hidden whenever tripentry is empty
	 * (afterBindData, afterDeleteRow, tripentryEditCloseCallBack) and shown again once a trip
	 * exists.
	 */
	public static final String EXPENSE_ENTRY_FLEX = "expenseentryflex";
	/**
	 * Clicking either tips control does no work of its own; click() forwards it as a click on the
	 * UPDATE_EXPENSE button.
	 */
	public static final String TRIPITEM_TIPS_CARD = "tripitemtipscard";
	public static final String TRIPITEM_TIPS_LABEL = "trip_expense_tips";

	// 已审核后的状态
	private static String[] afterApproveStatus = new String[] { ErBillStatusEnum.E.toString(), ErBillStatusEnum.F.toString(),
			ErBillStatusEnum.G.toString(), ErBillStatusEnum.H.toString(), ErBillStatusEnum.I.toString() };

	// 机票 ,火车 ,汽车, 酒店
	private static String[] orderType = { "er_planebill", "er_trainbill", "er_vehiclebill", "er_hotelbill" };

	// 表单标识对应的差旅报销单类型
	private static final Map<String, String> tripReimTypeByFormId = new HashMap<>(16);
	/**
	 * Starts as true; both row-deletion branches of afterDeleteRow set it to false.
	 */
	private boolean loanClearFlag = true;

	static {
		// Maps a form id to the layout type that preOpenForm compares with the user's configured
		// type; a form id missing from this map gives null and is never blocked.
		tripReimTypeByFormId.put("er_tripreimbursebill", "card");
		tripReimTypeByFormId.put("er_tripreimbill_grid", "grid");
	}
	/**
	 * Wires listeners once per view: clicks for the four keys, single-select F7 lists for
	 * currencies and cost department, row clicks on accountentry, the expense item F7 filter and
	 * the seat grade node filter.
	 */
	@Override
	@SdkDeprecated
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// All four keys are dispatched by click(), where the two tips keys fall through to the
		// same branch.
		addClickListeners(ADD_EXPENSE, UPDATE_EXPENSE, TRIPITEM_TIPS_CARD, TRIPITEM_TIPS_LABEL);

		BasedataEdit entrycurrencyF7 = this.getControl("entrycurrency");
		// Only this F7 and entrytravelexpenseitem are null-checked, so they are wired only when
		// the layout contains them.
		if (entrycurrencyF7 != null) {
			entrycurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
				ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				formShowParameter.setMultiSelect(Boolean.FALSE);
				
			});
		}
		
		BasedataEdit accountcurrencyF7 = this.getControl("accountcurrency");
		accountcurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setMultiSelect(Boolean.FALSE);
		});
		
		BasedataEdit costDeptF7 = this.getControl("costdept");
		costDeptF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setMultiSelect(Boolean.FALSE);
		});
		
		
		// 让币种金额行的点击事件生效
		EntryGrid accountentry = this.getControl("accountentry");
		// Without this listener entryRowClick would not fire for accountentry, and the focus-field
		// check that sets the cached flag would never run.
		accountentry.addRowClickListener(this);

		// The entity name of the bill and the field key "entrycostdept" are handed to
		// BeforeExpenseItemF7SelectListener, which builds the expense item filter from them.
		String number = this.getModel().getDataEntityType().getName();
		BasedataEdit entryexpenseitemF7 = this.getControl("entrytravelexpenseitem");
		if(null != entryexpenseitemF7){
			entryexpenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
		}
		//补贴标准只可选择用车申请上的坐席等级
		BasedataEdit mulseatgradeF7 = this.getControl("mulseatgrade");
		// Limits the seat grade list to one vehicle node: the expenseitem attribute is looked up
		// as an er_vehicle number, and only an exact single match passes its id as the "nodeId"
		// custom parameter. For example, an attribute that matches one vehicle restricts the list
		// to that node, while zero or two matches leave the list without a node parameter.
		mulseatgradeF7.addBeforeF7SelectListener(evt -> {
			DynamicObject expenseitem = (DynamicObject) getModel().getValue("expenseitem");
			if (expenseitem != null) {
				String attribute = expenseitem.getString("attribute");//车辆费用项目 对应的车辆类型
				if (StringUtils.isNotEmpty(attribute)) {
					DynamicObjectCollection er_vehicles = QueryServiceHelper.query("er_vehicle", "id",
							new QFilter[]{new QFilter("number", "=", attribute)});
					if (er_vehicles.size() == 1) {
						ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
						lsp.setCustomParam("nodeId",er_vehicles.get(0).getString("id"));
					}
				}
			}

		});
	}

	/**
	 * After a new detail row is added, the detail rows of the current trip are renumbered; a new
	 * account row gets its currency forced by the inherited helper.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e){
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = getModel();
		switch(entryName) {
			case "entryentity":
				//序号
				int curTripIndex = model.getEntryCurrentRowIndex("tripentry");
				// Passes false for the boolean argument, whereas afterBindData and
				// delTripItemByCompanyChange pass true when renumbering.
				CoreBaseBillServiceHelper.refreshEntryRowSeq(this.getModel(), false, curTripIndex);
				break;
			case "accountentry":
				forceAccountCurrencyChane(getView(),e);
				break;
			default:
				break;

		}

	}

	/**
	 * On load, account rows without a pay mode get the default one, and the card row sequence
	 * column is hidden unless the status matches A or D; here the match ignores case, whereas
	 * afterBindData uses an exact comparison.
	 */
	@Override
	@SdkDeprecated
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		initAccountEntryInfo();

		IDataModel model = getModel();
		String billStatus = (String) model.getValue("billstatus");

		// 单据状态不为已创建  则隐藏卡片分录 序号列
		if (!ErBillStatusEnum.A.toString().equalsIgnoreCase(billStatus) && !ErBillStatusEnum.D.toString().equalsIgnoreCase(billStatus)) {
			this.getView().setVisible(false, "cardentryfixrowap1");
		}
		CommonServiceHelper.getDeductibleTaxShowType(model, this.getView());

	}

	@Override
	@SdkDeprecated
	public void afterBindData(EventObject e) {
		// Prepares the bound form: loan panel collapse state, sequence column and expense panel
		// visibility, cost-bearing display type and required fields, first trip selection, invoice
		// fields, relation counts, trip summary labels and invoice currencies.
		super.afterBindData(e);
		CommonServiceHelper.getDeductibleTaxShowType(this.getModel(), this.getView());
		IDataModel model = this.getModel();
		PublicBillUtil.showInvoiceEntry(this.getView());
		DynamicObject company = (DynamicObject) model.getValue("company");
		Container advconap1 = getControl("advconap1");

		Boolean isloan = (Boolean) model.getValue("isloan");
		// The loan panel is collapsed when the bill is a loan-clearing bill with no clearloanentry
		// rows, and expanded as soon as at least one row exists.
		if(advconap1 != null && isloan){
			int entryRowCount = this.getModel().getEntryRowCount("clearloanentry");
			if(entryRowCount <= 0){
				advconap1.setCollapse(true);
			}else{
				advconap1.setCollapse(false);
			}
		}

		// 设置卡片分录 序号列和卡片分录的可见性
		IFormView view = this.getView();
		String billStatus = (String) model.getValue("billstatus");
		// 单据状态不为已创建、重新提交 则隐藏卡片分录、费用明细 序号列
		if (!ErBillStatusEnum.A.toString().equals(billStatus) && !ErBillStatusEnum.D.toString().equals(billStatus)) {
			// 隐藏卡片分录 序号列
			view.setVisible(false, "cardentryfixrowap1");
		} else {
			// 如果差旅分录没有数据时，则隐藏费用明细（添加费用、删除按钮）
			DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
			// The add-expense panel needs a selected trip to attach detail rows to, so it is shown
			// only when at least one trip row exists.
			boolean hideExpenseAdd = tripEntrys == null || (tripEntrys.size() == 0);
			// 差旅分录 不为空时 控制费用明细按钮显示
			view.setVisible(!hideExpenseAdd, EXPENSE_ENTRY_FLEX);
			// 显示費用明細序號
			view.setVisible(true, "cardentryfixrowap3");
			// 显示差旅明细序号
			view.setVisible(true, "cardentryfixrowap1");
		}

		// Stays 1 when company is null, so the required-field branch below still runs for a bill
		// without a company.
		int showType = 1;
		// 根据费用承担公司，设置费用承担列是否显示
		if (company != null) {
			// The values written inside this block are display settings derived from company
			// parameters; the setDataChanged(false) at its end clears the dirty flag so that
			// opening the bill alone does not mark it as modified.
			showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
			model.getDataChanged();
			model.setValue("expensesassumeshowtypes", String.valueOf(showType));
			getView().updateView("expensesassumeshowtypes");
			String trippartneraccstdtype = (String) ErCommonUtils.getEMParameter(company.getLong("id"), "trippartneraccstd");
			// An empty or missing company parameter falls back to "max" for the partner
			// accommodation standard type.
			trippartneraccstdtype = StringUtils.isEmpty(trippartneraccstdtype) ? "max" : trippartneraccstdtype;
			model.setValue("trippartneraccstdtype", trippartneraccstdtype);
			model.setDataChanged(false); // 恢复数据
		}

		// 按是否启用了费用承担公司，控制费用承担列必录 设置承担部门，承担公司是否可以手动修改
		if (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
			// 来源单据
			DynamicObject targetBill = model.getDataEntity();
			// 费用承担公司id
			Long companyId = company == null ? Long.valueOf(0L) : (Long) company.getPkValue();
			// 根据差旅申请单设置按钮是否可用
			boolean alterFlag = CoreBaseBillServiceHelper.isEnableAlterCostOrgInfoFromSrcBill(companyId, targetBill);
			model.getDataChanged();
			model.setValue("enablealtercostbear", alterFlag);
			model.setDataChanged(false);
			// 如果按费用项目承担，费用承担部门和费用承担公司为必录
			if (showType == 1) {
				// When showType is 1, cost department and cost company are marked as required in
				// both the A and the D status.
				BasedataEdit costdept = this.getControl("costdept");
				costdept.setMustInput(true);
				BasedataEdit costcompany = this.getControl("costcompany");
				costcompany.setMustInput(true);
			}
		}

		// 差旅分录 选中第一条
		int tripentryrows = this.getModel().getEntryRowCount("tripentry");
		EntryGrid tripentry = this.getControl("tripentry");
		if (tripentryrows > 0) {
			// Selecting the first trip makes getEntryCurrentRowIndex("tripentry") below return 0,
			// so the sequence numbers and summary labels refer to that trip.
			tripentry.selectRows(0);
		}
		//发票号
		initInvoiceExt();
		// 在关联单据分录中添加相关凭证数据
		CoreBaseBillServiceHelper.setValueVhc(model);
		// 在页面上生成关联单据数量
		updateRelateCount();
		// 获取“当前”的行程
		int currentTripIndex = this.getView().getModel().getEntryCurrentRowIndex("tripentry");
		// 差旅分录序号
		CoreBaseBillServiceHelper.refreshEntryRowSeq(model,true, currentTripIndex);

		// 拜访人/同行人页签显示 张数
		CoreBaseBillServiceHelper.refreshTrip2TravelersCount(model);
		// 恢复默认值【行程汇总模式】
		TripReimburseServiceHelper.handleExpenseFieldDefaultValue(model);
		// 设置行程汇总
		CalculateTripSumUtil.setTripSumLabel(this.getView(), currentTripIndex);

		//收款人页面查看收款人限制
		PayeeServiceHelper.viewStorageLimits(this.getView());

		//数电发票相关的逻辑
		Object applyId = model.getValue("sourcebillid");
		// Runs only for bills that carry a non-blank sourcebillid and have invoice rows; each row
		// is handled on its own.
		int invoiceCount = model.getEntryRowCount("invoiceentry");
		if(null != applyId &&  StringUtils.isNotBlank(applyId.toString()) && invoiceCount > 0){
			for (int rowIndex = 0; rowIndex < invoiceCount; rowIndex++) {
				Object oldValue = model.getValue("invoicecurrency", rowIndex);
				if(null == oldValue){
					// A row with no invoice currency gets the currency that
					// KingdeeInvoiceCloudConfig derives from the whole bill.
					Long invoiceEntryCurrency = KingdeeInvoiceCloudConfig.getInvoiceCurrency(this.getModel().getDataEntity());
					this.getModel().setValue("invoicecurrency",invoiceEntryCurrency,rowIndex);
				}else {
					Object isZero = model.getValue("currtotalamount", rowIndex);
					//财云发票需要设置一下原币金额，否则无法重置修改币种
					if(null == isZero || BigDecimal.ZERO.compareTo((BigDecimal)isZero) == 0){
						model.setValue("invoicecurrency", null, rowIndex);
						model.beginInit();
						model.setValue("invoicecurrency", oldValue, rowIndex);
						model.endInit();
					}
				}

			}
		}

	}
	private void initInvoiceExt(){
		// Delegates to the inherited setInvoicenoExt, which fills the extended invoice number
		// field for the view.
		setInvoicenoExt(this.getView());
	}

	/**
	 * 删除行
	 */
	@Override
	@SdkDeprecated
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);

		IDataModel model = getModel();
		String entryName = e.getEntryProp().getName();
		// After a detail row is removed, trip amounts, account currencies, sequence numbers and
		// trip sums are recalculated; after a trip row is removed, the header total, account
		// currencies, panel visibility and amount labels are recalculated.
		switch (entryName) {
		case "entryentity":
			TripReimburseServiceHelper.updateTripEntryAmount(model);
			// getTripEntryCurrencyCount is recomputed after the removal, so the account rows
			// reflect only the currencies that are still in use.
			refreshAccCurrency(this.getModel(), getTripEntryCurrencyCount());
			loanClearFlag = false;
			int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");
			CoreBaseBillServiceHelper.refreshEntryRowSeq(model,false, currentTripIndex);
			CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true), this.getView());
			CalculateTripSumUtil.setTripSumLabel(this.getView(),
					this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
			break;
		case "tripentry":
			refreshTotalAmount("tripentry", "tripamount", "amount");
			refreshAccCurrency(this.getModel(), getTripEntryCurrencyCount());
			loanClearFlag = false;
			int tripEntrySize = model.getEntryRowCount("tripentry");
			if (tripEntrySize == 0) {
				// With no trip left there is nothing to attach expenses to, so the expense panel
				// is hidden.
				this.getView().setVisible(false, new String[] { EXPENSE_ENTRY_FLEX});
			}
			DynamicObjectCollection tripEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
			// Both sums reduce over the remaining trip rows and fall back to zero when none are
			// left; for example, trips of 100 and 250 give a tripamount total of 350.
			BigDecimal tripAmounts = tripEntries.stream().map(entry -> entry.getBigDecimal("tripamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			BigDecimal tripAppAmounts = tripEntries.stream().map(entry -> entry.getBigDecimal("tripappamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			refreshTripAmountLabel(tripAmounts, tripAppAmounts);
			if (tripEntries.isEmpty()){
				// The header currency switch is enabled again only when every trip row has been
				// removed.
				this.getView().setEnable(Boolean.TRUE, "iscurrency");
			}
			break;
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);

		IDataModel model = this.getModel();
		String entryName = e.getEntryProp().getName();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String formid = showParameter.getFormId();
		int[] rowIndexs = e.getRowIndexs();
		switch (entryName) {
			case "tripentry":
			case "entryentity":
				// Runs before the rows disappear, so deteleTravelInvoiceByDetail still sees the
				// trip or detail rows at the given indexes and can remove the invoices tied to
				// them.
				this.deteleTravelInvoiceByDetail(this.getView(), entryName, rowIndexs);
				break;
			case "writeoffapply":
				// The "allowdeleteinvoice" marker goes into the page cache before
				// tripReimburseDelWriteOffApply runs, so that the deletion it triggers is
				// permitted.
				this.getView().getPageCache().put("allowdeleteinvoice", "true");
				CommonServiceHelper.tripReimburseDelWriteOffApply(model,this.getView(),rowIndexs);
				break;
			default:
				break;
		}
	}

	@Override
	@SdkDeprecated
	public void click(EventObject e) {
		super.click(e);

		// Dispatches on the key of the clicked control; keys outside the four handled cases do
		// nothing here beyond the inherited handling.
		String key = ((Control) e.getSource()).getKey();
		IDataModel model = this.getModel();
		DynamicObject company = (DynamicObject) this.getModel().getValue("company");

		switch (key) {
		case ADD_EXPENSE:
			// Opens er_chooseexpenseitem as a floating form with the bill's formid and the company
			// id; without a company only a log line is written and companyid is left out.
			// closedCallBack accepts the chooser's Map result under the er_chooseexpenseitem
			// action id.
			FormModel formModel = new FormModel("er_chooseexpenseitem",
					ResManager.loadKDString("费用项目", "TripReimburseBillEdit_0", "fi-er-formplugin", new Object[0]), "1", true);//费用项目
			formModel.setShowType(ShowType.Floating);
			formModel.setTargetKey(ADD_EXPENSE);
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("formid", model.getValue("formid"));
			if (company == null) {
				logger.info(">>>>>申请人公司异常了哦");
			} else {
				customParam.put("companyid", company.getLong("id"));
			}
			formModel.setCustomParam(customParam);
			ShowPageUtils.showPage(formModel, this);
			break;
		case UPDATE_EXPENSE:
			// Opens a single-select list of er_tripexpenseitem; the company's base data filter is
			// added only when a company exists, and data permission filters for used and approved
			// records are always appended to it.
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("er_tripexpenseitem",
					false);
			List<QFilter> listQF = Lists.newArrayList();
			if (company == null) {
				logger.info(">>>>>申请人公司异常了哦");
			} else {
				QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem",
						(Long) company.getPkValue());
				listQF.add(bdFilter);
			}

			listShowParameter.setListFilterParameter(new ListFilterParameter(listQF, (String) null));
			listShowParameter.setShowUsed(true);
			listShowParameter.setShowApproved(true);
			List<QFilter> buildDataPermissionFilter = FilterUtil.buildDataPermissionFilter("er_tripexpenseitem",
					listShowParameter.isShowUsed(), listShowParameter.isShowApproved());
			listShowParameter.getListFilterParameter().getQFilters().addAll(buildDataPermissionFilter);
			listShowParameter.setHasRight(true);
			// The action id "er_tripexpenseitem" makes closedCallBack take the first selected list
			// row and write it into the current detail row.
			listShowParameter.setCloseCallBack(new CloseCallBack(this, "er_tripexpenseitem"));
			getView().showForm(listShowParameter);
			break;
		case TRIPITEM_TIPS_CARD:
		case TRIPITEM_TIPS_LABEL:
			Button updateExpense = this.getControl(UPDATE_EXPENSE);
			// Simulates a click on the update button, so the tips controls open the same filtered
			// list.
			updateExpense.click();
			break;
		}
	}

	@Override
	@SdkDeprecated
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first ChangeData is read, so a change set with several rows is handled using
		// the row and parent indexes of its first entry.
		Object propValue = valueSet[0].getNewValue();
		Object oldPropValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		int parentIndex = valueSet[0].getParentRowIndex();

		// 得到之前保存在Cache中的flag
		if (null != pageCache && null != pageCache.get("flag")) {
			// Restores the flag that entryRowClick cached when an account row field had focus.
			flag = Boolean.parseBoolean(pageCache.get("flag"));
		}

		IDataModel model = getModel();
		switch (propName) {
			case "applier":
				// A new applier clears any loan-clearing rows and recomputes the pay amount using
				// the current loanchecktype.
				if(this.getModel().getEntryRowCount("clearloanentry") > 0){
					model.deleteEntryData("clearloanentry");
					AmountChangeUtil.refreshPayAmount(this.getView(), getModel(), (String) this.getModel().getValue("loanchecktype"));
				}
				break;
			// 如果申请币种变化，其下级的币种变化
			case "iscurrency":
				Boolean isCurrency = (Boolean) propValue;
				entryCurrencyChange(isCurrency);
				break;
			case "offset":
				// offsetChange runs first so that the trip-level offset_trip value is current
				// before the invoice offset and the inbound and outbound amounts are recalculated.
				this.offsetChange(valueSet);
				OffsetUtils.setInvoiceOffset((Boolean) propValue, this.getModel().getDataEntity(true), rowIndex, parentIndex,getModel(),this.getView());
				AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.All);
				break;
			case "deductibletax":
				BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentIndex);
				// An invalid deductible tax is rolled back to the old value and the method
				// returns, so no amount is recalculated for the rejected value.
				if (!OffsetUtils.checkDeductibletax(taxAmount, (BigDecimal) propValue)) {
					this.getModel().setValue("deductibletax", oldPropValue, rowIndex, parentIndex);
					return;
				}
				AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.DEDUCTIBLE_TAX);
				break;
			case "itemreasonfortransferout":
				OffsetUtils.updateInvoiceOutReason(valueSet[0].getRowIndex(), parentIndex, (String) valueSet[0].getNewValue(), this.getView());
				break;
			case "itemnodeductionreason":
				OffsetUtils.updateInvoiceNoDeductionReason(valueSet[0].getRowIndex(), parentIndex, (String) valueSet[0].getNewValue(), this.getView());
				break;
			case "iteminoutamount":
				InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(),rowIndex,parentIndex);
				break;
			case "company":
				DynamicObject company = (DynamicObject) model.getValue("company");
				Long companyId = ErCommonUtils.getPk(company);
				// Only a non-null company updates the display type and the required fields and
				// removes trip items; the trip-currency setting and the loan reset below run even
				// when company is cleared.
				if (company != null) {
					int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
					model.setValue("expensesassumeshowtypes", String.valueOf(showType));

					// 如果按费用项目承担，费用承担部门和费用承担公司为必录
					if (showType == 1) {
						BasedataEdit costdept = this.getControl("costdept");
						costdept.setMustInput(true);
						BasedataEdit costcompany = this.getControl("costcompany");
						costcompany.setMustInput(true);
					}
					this.delTripItemByCompanyChange(model, valueSet, company, parentIndex);
				}
				//组织上的参数设置一下，用来判断 差旅报销单的行程币种是否需要显示
				boolean iscurrencyshowintripentry =  !DailyBillServiceHelper.isNewTripReim(this.getModel())&& null != companyId && SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
				model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);
				// Unlike the applier branch, a company change clears the loan rows without first
				// checking that any exist.
				model.deleteEntryData("clearloanentry");
				AmountChangeUtil.refreshPayAmount(this.getView(), getModel(), (String) this.getModel().getValue("loanchecktype"));
				break;
			case "org":
				Long companyId1 = ErCommonUtils.getPk(getModel().getValue("company"));
				String range = SystemParamterUtil.getLoanDrawRange(companyId1);
				// Loan rows are cleared on an org change only when the company's loan draw range
				// parameter equals "2" and at least one loan row exists.
				if (StringUtils.equals(range,"2") && this.getModel().getEntryRowCount("clearloanentry") > 0) {
					model.deleteEntryData("clearloanentry");
					AmountChangeUtil.refreshPayAmount(this.getView(), getModel(), (String) this.getModel().getValue("loanchecktype"));
				}
				break;
			case "vehicles":
				CoreBaseBillServiceHelper.refreshVehicleRelateEntry(getModel(), (String) propValue, rowIndex);
				CoreBaseBillServiceHelper.setValueVhc(model);
				break;
			case "tripexpenseitem":
			case "headexpenseitem":
				Object description = getModel().getValue("description");
				logger.info("come in there 1 , description : " + description);
				// 用户已填写描述时，不自动生成描述
				if (description != null && !(((String) description).isEmpty())) {
					break;
				}

				logger.info("come in there one , description : " + description);
				ErTripReimAutoWriteDescription.setDiscription(this.getView());
				break;
			case "curprice":
				// The no-tax application amount is recalculated for the trip that owns the changed
				// detail row, while the label shows the trip that is currently selected.
				CalculateTripSumUtil.calculateAppnotaxamount(this.getView(), parentIndex);
				CalculateTripSumUtil.setLabelTripappnottaxamount(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "tripdeductibletax":
				CalculateTripSumUtil.setLabelTripdeductibletax(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "entryappamount":
				// 设置汇总 label 行程总金额 实际总金额
				CalculateTripSumUtil.calculate(this.getModel().getDataEntity(true), this.getView());

				CalculateTripSumUtil.setTripSumLabel(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
				break;
			case "invoiceno_ext":
				// Copies the extended invoice number into invoiceno_entry on the same detail row
				// and parent trip.
				model.setValue("invoiceno_entry", valueSet[0].getNewValue(), rowIndex, parentIndex);
				break;
			case "costcompany":
				PublicBillUtil.showInvoiceEntry(this.getView());
				break;
			default:
				break;
			// A switch matches labels regardless of their order, so this case is still reached
			// even though it follows default; as the last case it needs no break.
			case "automapinvoice":
				PublicBillUtil.showInvoiceEntry(this.getView());
				InvoiceUtils.toggleAutoMapInvoice(this.getView(), (Boolean) propValue);
		}
	}

	private void offsetChange(ChangeData[] valueSet) {
		// Sets offset_trip on the parent trip to true only when the trip has at least one detail
		// row and every detail row is offset. For example, 3 offset rows out of 3 give true, 2 out
		// of 3 give false, and a trip with no detail rows gives false.
		int parentRowIndex = valueSet[0].getParentRowIndex();
		DynamicObject tripentry = this.getModel().getEntryRowEntity("tripentry", parentRowIndex);
		if (tripentry != null) {
			DynamicObjectCollection dynamicObjectCollection = tripentry.getDynamicObjectCollection("entryentity");
			int offsetCount = 0;
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				boolean offset = dynamicObject.getBoolean("offset");
				if (offset) {
					offsetCount += 1;
				}
			}
			tripentry.set("offset_trip", true);
			if (offsetCount != 0 && offsetCount == dynamicObjectCollection.size()) {
				tripentry.set("offset_trip", true);
			} else {
				tripentry.set("offset_trip", false);
			}
		}
	}

	/**
	 * 如果申请币种变化，其下级的币种变化
	 * @param iscurrency 申请币种
	 */
	private void entryCurrencyChange(boolean iscurrency) {
		// Turning the switch off while a header currency is set pushes that currency into every
		// trip's tripcurrency and into every detail row's entrycurrency (detail row j, trip i);
		// turning it on leaves the existing row currencies as they are.
		IDataModel model = getModel();
		int count = model.getEntryRowCount("entryentity");
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		if(!iscurrency && currency != null){
			DynamicObjectCollection entryEntity = model.getEntryEntity("tripentry");
			for (int i = 0; i < entryEntity.size(); i++) {
				model.setValue("tripcurrency", currency.getPkValue(), i);
				DynamicObjectCollection entry = entryEntity.get(i).getDynamicObjectCollection("entryentity");
				for(int j=0; j<entry.size();j++){
					model.setValue("entrycurrency", currency.getPkValue(), j, i);
				}
			}
		}
		int rowIndex = model.getEntryCurrentRowIndex("accountentry");
		DynamicObject accountCurrency = (DynamicObject) model.getValue("accountcurrency",rowIndex);
		// Whether the exchange rate of the current account row is locked depends on that row's
		// account currency, so this check is repeated after any currency change.
		this.isLockAccexchangeByAccCurrency(rowIndex,accountCurrency);
		// 控制主表（币种）的变化
		EntryGrid control = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = control.getSelectRows();
		// updateView redraws the detail grid, and the earlier selection is then restored with the
		// first selected row as the focused one; when nothing was selected, no row is selected
		// again.
		this.getView().updateView("entryentity");
		if (selectRows.length > 0) {
			control.selectRows(selectRows, selectRows[0]);
		}
	}

	@Override
	@SdkDeprecated
	public void entryRowClick(RowClickEvent evt) {

		// Re-sums the trip labels when a trip row is clicked; once the status is in
		// afterApproveStatus it only clears the dirty flag; otherwise it refreshes the detail grid
		// or caches the account focus flag.
		IDataModel model = this.getModel();
		super.entryRowClick(evt);

		// 获取当前的分录表格名称
		EntryGrid source = evt.getSource() instanceof EntryGrid ? (EntryGrid) evt.getSource() : null;
		// A non-grid source gives an empty key, which matches no case below.
		String key =  source == null ? "" : source.getKey();

		if("tripentry".equals(key)){
			// 设置汇总 label
			CalculateTripSumUtil.setTripSumLabel(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
		}

		String billStatus = (String) model.getValue("billstatus");
		// For statuses in afterApproveStatus the click only clears the dirty flag, so selecting
		// rows on an approved bill does not ask the user to save.
		if (isArrayContainsThisStr(billStatus, afterApproveStatus)) {
			model.setDataChanged(false);
			return;
		}

		switch (key) {
		case "tripentry":
			// 明细信息
			this.getView().updateView("entryentity");
			break;
		case "accountentry":
			// 收款人账户信息点击行
			// 焦点在以下字段时，设置flag为true并缓存，只有在flag为true的时候才会触发校验、费用合计、主币种金额的更新
			String focusField = source == null ? "" : source.getEntryState().getFocusField();
			// Only focus on account currency, exchange rate or received amount sets the flag to
			// true and caches it as the string "true"; other fields leave both unchanged.
			switch (focusField) {
			case "accountcurrency":
			case "accexchangerate":
			case "orireceiveamount":
				flag = true;
				pageCache.put("flag", String.valueOf(flag));
				return;
			default:

			}
		}
	}

	/**
	 * 关闭回调事件
	 */
	@Override
	@SdkDeprecated
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		IDataModel model = getModel();
		Object returndate = e.getReturnData();
		// Both expense item popups end here; the shape of the returned data decides the target
		// row: a list selection overwrites the current detail row, while a chooser Map creates a
		// new detail row. Any other result returns without changes.
		if ("er_tripexpenseitem".equals(actionId) || "er_chooseexpenseitem".equals(actionId)){
			int rowIndex = 0;
			Long tripexpenseId = 0L;
			if(returndate instanceof ListSelectedRowCollection){
				ListSelectedRowCollection selectedRowColl = (ListSelectedRowCollection) returndate;
				ListSelectedRow listSelectedRow = selectedRowColl.get(0);
				rowIndex = model.getEntryCurrentRowIndex("entryentity");
				tripexpenseId = (Long) listSelectedRow.getPrimaryKeyValue();
			}else if(returndate instanceof Map){
				Map returnData = (Map) returndate;
				rowIndex = model.createNewEntryRow("entryentity");
				tripexpenseId = (Long) returnData.get("tripexpenseId");
			}else{
				return;
			}
			int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
			// The expense item id is written into the chosen detail row under the current trip.
			model.setValue("expenseitem", tripexpenseId, rowIndex, tripEntryIndex);

			DynamicObject company = (DynamicObject) model.getValue("company");
			Long companyId = ErCommonUtils.getPk(company);

			boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(companyId);
			// When the company shows currency on trip rows, the detail row ends up with the trip
			// currency whenever the trip has one; otherwise only the chooser path aligns the
			// detail currency with the header currency.
			if(isCurrencyShowinTripentry) {
				DynamicObject tripcurrency = (DynamicObject) model.getValue("tripcurrency",tripEntryIndex);
				changeEntryCurrencyBusiness(model,rowIndex,tripEntryIndex,tripcurrency);
				if (tripcurrency != null) {
					model.setValue("entrycurrency", tripcurrency.getPkValue(), rowIndex, tripEntryIndex);
				}
			}else{
				// 需要将费用项目的币种与申请单的币种统一
				if("er_chooseexpenseitem".equals(actionId)){
					model.setValue("entrycurrency", ErCommonUtils.getPk(model.getValue("currency")),rowIndex,tripEntryIndex);
				}
			}

			// The trip's cost company, cost department, date, expense item, cities and the derived
			// quota-control department are copied into the detail row inside beginInit/endInit.
			model.beginInit();
			DynamicObject tripEntry = model.getEntryRowEntity("tripentry",tripEntryIndex);
			DynamicObject tripEntryCostcompany = tripEntry.getDynamicObject("entrycostcompany");
			DynamicObject tripEntryCostdept = tripEntry.getDynamicObject("entrycostdept");
			Date tripEntryHappendate = tripEntry.getDate("triphappendate");
			DynamicObject tripEntryExpenseitem = tripEntry.getDynamicObject("tripexpenseitem");
			DynamicObject tripFrom = tripEntry.getDynamicObject("from");
			DynamicObject tripTo = tripEntry.getDynamicObject("to");

			model.setValue("travelcostcompany",tripEntryCostcompany,rowIndex,tripEntryIndex);//费用承担公司
			model.setValue("travelcostdept",tripEntryCostdept,rowIndex,tripEntryIndex);//费用承担部门
			model.setValue("travelhappendate",tripEntryHappendate,rowIndex,tripEntryIndex);//发生日期
			model.setValue("travelexpenseitem",tripEntryExpenseitem,rowIndex,tripEntryIndex);
			Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, model);
			model.setValue("travelquotactldept",quotaDeptId,rowIndex,tripEntryIndex);// 控制额度部门
			model.setValue("trip2from",tripFrom,rowIndex,tripEntryIndex); // 出发城市
			model.setValue("trip2to",tripTo,rowIndex,tripEntryIndex); // 到达城市
			model.endInit();
		}
		// 弹出差旅行程 返回修改
		else if (getTripEntryEditForm().equals(actionId)) {
			// 通过扩展插件在回调前后插入处理
			PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class,
					"FI_ER_SUPERCLOSEDCALLBACK", null);
			// Starts as true, so the built-in handling runs unless a plugin's beforeClosedCallBack
			// sets it to false; even then, afterClosedCallBack is still called.
			AtomicBoolean execute = new AtomicBoolean(true);
			pluginProxy.callReplace(plugin -> {
				execute.set(plugin.beforeClosedCallBack(TripReimburseBillEdit.class, getTripEntryEditForm(), Boolean.TRUE,
						new Object[] { this.getView(), returndate }));
				return null;
			});
			// The built-in refresh also requires the trip edit form to have returned data; a form
			// closed without data skips it.
			if (execute.get() && returndate != null) {
				tripentryEditCloseCallBack(e, model);
			}
			// 基础功能执行完成后，再交由扩展插件处理
			pluginProxy.callReplace(plugin -> {
				plugin.afterClosedCallBack(TripReimburseBillEdit.class, getTripEntryEditForm(), Boolean.TRUE,
						new Object[] { this.getView(), returndate });
				return null;
			});
		}
	}

	private void changeEntryCurrencyBusiness(IDataModel model, int rowIndex, int tripEntryIndex, DynamicObject tripcurrency) {
		// Acts only when the header currency switch is on and the header and trip currencies are
		// both set and differ; a detail row whose currency equals the trip currency is then moved
		// to the header currency. For example, with header id 1, trip id 2 and detail id 2, the
		// detail becomes 1, and a detail with id 3 is left alone.
		boolean isCurModelcurrency = (boolean) model.getValue("iscurrency"); //当前单据 的 差旅报销单的行程币种是否需要显示
		if(isCurModelcurrency){
			//行程币种显示开启时，申请币种需要与行程币种相同，费用项目上的币种需要显示为和行程的币种一样
			DynamicObject currency = (DynamicObject) model.getValue("currency"); //申请币种
			if(null != currency && null != currency.getPkValue()
					&& null != tripcurrency && tripcurrency.getPkValue() != null){
				Object currencyPK = currency.getPkValue();
				Object tripCurrencyPk = tripcurrency.getPkValue();
				// Primary keys are compared as strings, so numerically equal keys of different
				// object types still count as the same currency.
				if(!StringUtils.equals(currencyPK.toString(), tripCurrencyPk.toString())){ //请币种与行程币种不同
					DynamicObject defaultEntryCurrency = (DynamicObject) model.getValue("entrycurrency",rowIndex,tripEntryIndex);
					if(null != defaultEntryCurrency){
						Object defaultEntryCurrencyPK = defaultEntryCurrency.getPkValue();
						if(StringUtils.equals(defaultEntryCurrencyPK.toString(), tripCurrencyPk.toString())){
							//将收款币种设置为申请币种
							model.beginInit();
							model.setValue("entrycurrency", currency.getPkValue(), rowIndex, tripEntryIndex);
							model.endInit();
						}
					}
				}
			}
		}
	}

	/**
	 * Runs after the trip edit form returns data: it syncs panel visibility and account
	 * currencies, selects a newly added trip, and copies the current trip's fields into all of
	 * that trip's detail rows.
	 */
	protected void tripentryEditCloseCallBack(ClosedCallBackEvent e, IDataModel model) {
		// 【差旅分录】表格是否有数据? 有--》显示分录 ; 无--》隐藏分录
		int tripentryRowCount = model.getEntryRowCount("tripentry");
		if (tripentryRowCount > 0) {
			this.getView().setVisible(true, new String[] { EXPENSE_ENTRY_FLEX });
			refreshAccCurrency(this.getModel(), getTripEntryCurrencyCount());
		} else {
			this.getView().setVisible(false, new String[] { EXPENSE_ENTRY_FLEX });
		}

		// 新增行程后 差旅分录 选中最后一行
		int tripentryrows = this.getModel().getEntryRowCount("tripentry");
		EntryGrid tripentry = this.getControl("tripentry");
		Map<String, Object> returnParam = (Map<String, Object>) e.getReturnData();
		// Only a result whose isUpdate is false selects the last row, which is where a newly added
		// trip ends up; an edit keeps the current selection.
		if (returnParam != null && tripentryrows > 0 && returnParam.get("isUpdate").equals(false)) {
			tripentry.selectRows(tripentryrows - 1);
		}

		int tripIndex = model.getEntryCurrentRowIndex("tripentry");
		DynamicObject trip = model.getEntryRowEntity("tripentry",tripIndex);
		if(trip != null){
			DynamicObject tripCurrency = trip.getDynamicObject("tripcurrency");
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			// A detail row is marked as multi-currency when the trip currency and the header
			// currency are both set and differ, for example trip id 2 against header id 1.
			boolean multiCurrency = tripCurrency != null && currency != null && !tripCurrency.getPkValue().equals(currency.getPkValue());
			DynamicObject tripEntryCostcompany = trip.getDynamicObject("entrycostcompany");
			DynamicObject tripEntryCostdept = trip.getDynamicObject("entrycostdept");
			Date tripEntryHappendate = trip.getDate("triphappendate");
			DynamicObject tripEntryExpenseitem = trip.getDynamicObject("tripexpenseitem");
			DynamicObject tripFrom = trip.getDynamicObject("from");
			DynamicObject tripTo = trip.getDynamicObject("to");

			Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, model);

			DynamicObjectCollection travelexpenseentry = trip.getDynamicObjectCollection("entryentity");
			// Values are set directly on the data objects rather than through model.setValue, and
			// the quota department is stored through its id field travelquotactldept_id.
			travelexpenseentry.forEach(v->{
				v.set("isMulticurrency", multiCurrency);
				v.set("travelcostcompany",tripEntryCostcompany);
				v.set("travelcostdept",tripEntryCostdept);
				v.set("travelhappendate",tripEntryHappendate);
				v.set("travelexpenseitem",tripEntryExpenseitem);
				v.set("travelquotactldept_id",quotaCtrlDeptId);// 控制额度部门
				v.set("trip2from",tripFrom); // 出发城市
				v.set("trip2to",tripTo); // 到达城市
			});
		}
	}

	/**
	 * Has an empty body, so a call to it changes nothing.
	 */
	@Deprecated
	public void callBack2SetExpenseItem(IDataModel model, Integer rowIndex, Long tripexpenseId) {
	}

	/**
	 * Has an empty body, so a call to it changes nothing.
	 */
	@Deprecated
	public void setStandardDays(IDataModel model, Map<String, Object> returnParam) {
	}

	/**
	 * 操作事件 后的处理
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {

		// Reacts by operation key: save and draft reselect the first trip on success; unsubmit
		// restores the editing controls; submit reselects the first trip, refreshes the labels and
		// the share fields. Relation counts are refreshed after save, draft and submit.
		String objectId = eventArgs.getObjectId();

		switch (objectId) {
			case "save" :
			case "draft" :
				if (eventArgs.getOperationResult().isSuccess()) {
					IDataModel model = this.getModel();
					if (model.getEntryRowCount("tripentry") > 0) {
						EntryGrid tripentry = (EntryGrid) this.getView().getControl("tripentry");
						tripentry.selectRows(0);
					}
				}
				// 如果是保存操作，则即刻获取关联单据数量
				updateRelateCount();
				break;
			case "unsubmit" :
				// setValueVhc writes voucher rows into the model; the dirty flag is saved
				// beforehand and restored afterwards so that this refresh does not mark the bill
				// as changed.
				boolean dataChange = this.getModel().getDataChanged();
				CoreBaseBillServiceHelper.setValueVhc(this.getModel());
				this.getModel().setDataChanged(dataChange);

				// 重新显示添加费用按钮
				this.getView().setVisible(true, new String[] { ADD_EXPENSE });
				// 重新展示卡片分录 序号列
				this.getView().setVisible(true, new String[] { "cardentryfixrowap1", "cardentryflexpanelap3" });
				// 重新展示费用明细 序号列
				this.getView().setVisible(true, new String[] { "cardentryfixrowap3" });
				break;
			case "submit" :
				if (getModel().getEntryRowCount("tripentry") > 0) {
					EntryGrid tripEntry = (EntryGrid) this.getView().getControl("tripentry");
					tripEntry.selectRows(0);
				}
				// 在页面上生成关联单据数量
				updateRelateCount();
				// 提交时，重新设置行程合计值
				CalculateTripSumUtil.setTripSumLabel(this.getView(),
						this.getView().getModel().getEntryCurrentRowIndex("tripentry"));

				// The share fields are redrawn only for the trip reimbursement entity, and only
				// when isbeforeshare is false.
				if(ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())){
					if(!(Boolean) getModel().getValue("isbeforeshare")){
						this.getView().updateView("sharerule_startdate");
						this.getView().updateView("sharerule_enddate");
						this.getView().updateView("isshared");
						this.getView().updateView("expenseentryentity_rule");
						this.getView().updateView("sharedetailentry");
					}
				}
				break;
		}
		
	}

	private void initAccountEntryInfo() {

		// Fills a missing pay mode with the default on each account row directly on the data
		// object; rows that already have a pay mode keep it.
		DynamicObjectCollection accountEntrys = this.getModel().getEntryEntity("accountentry");

		for (int i = 0; i < accountEntrys.size(); i++) {
			DynamicObject accountEntry = accountEntrys.get(i);
			if (accountEntry.get("paymode") == null) {
				DynamicObject paymode = PayeeServiceHelper.getDefaultPayMode();
				accountEntry.set("paymode", paymode);
			}
		}

	}
	
	/**
	 * 判断targetStr字符串是否在strArray数组中
	 * @param targetStr
	 * 	目标字符串
	 * @param strArray
	 * 	字符串数组
	 * @return
	 */
	private boolean isArrayContainsThisStr(String targetStr, String[] strArray){

		// Case-insensitive linear scan; an empty array always returns false.
		for(String str : strArray){
			if(targetStr.equalsIgnoreCase(str)){
				return true;
			}
		}
		return false;
	}
	

	/**
	 * 操作事件 前的处理
	 */
	@Override
	@SdkDeprecated
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		// Before submit, account currencies may be forced to the header currency; before print
		// preview the print template is set; for every operation the attachment count and the
		// unrepaid amounts are refreshed, and save or submit also recomputes the checked loan
		// amount.
		super.beforeDoOperation(args);
		final FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if(StringUtils.equalsIgnoreCase(operateKey, "submit")){
			DynamicObjectCollection tripentrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
			// The emptiness check is needed because allMatch on an empty stream returns true,
			// which would otherwise force account currencies on a bill with no detail rows.
			boolean isEmpty = tripentrys.stream().flatMap(tripentry -> tripentry.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList()).isEmpty();
			// Every detail row must have an entryamount above zero and a settlementtype of "2";
			// for example, rows (100, "2") and (50, "2") pass, while one row with amount 0 blocks
			// the change.
			boolean isAllMonthly = tripentrys.stream().flatMap(tripentry -> tripentry.getDynamicObjectCollection("entryentity").stream()).allMatch(entry -> entry.getBigDecimal("entryamount").compareTo(BigDecimal.ZERO)>0 && StringUtils.equals("2", entry.getString("settlementtype")));
			if (!isEmpty && isAllMonthly) {
				final Object currnecy = this.getModel().getValue("currency");
				// Each account row is set to the header currency, including rows that already held
				// another currency.
				IntStream.range(0, this.getModel().getEntryRowCount("accountentry")).forEach(idx -> this.getModel().setValue("accountcurrency", currnecy, idx));
			}
		}
		else if(StringUtils.equals(operateKey, "printpreview")){
			// 设置 打印预览的 打印模板
			PrintUtil.setPrintOpParamter(operate);
		}
		AttachmentCountUtils.setAttachmentCount(operate, this.getModel(), this.getView());
		UnRepaymentAmountUtil.setUnrepaymentAmountAndBillPayerAmount(this.getView(), operate);
		//贷款清账合计时 赋值给 贷款金额
		if(operate instanceof Save || operate instanceof Submit){
			IDataModel dataModel = this.getModel();
			dataModel.beginInit();
			if(null != dataModel.getProperty("checkloanamount") && dataModel.getProperty("loanclearamount") != null){
				dataModel.setValue("checkloanamount",AmountUtils.getEntryAmount(dataModel,"clearloanentry","loanclearamount"));
			}
			dataModel.endInit();
		}
	}

	/**
	 * 在页面上生成关联单据数量
	 */
	private void updateRelateCount() {
		// Bill numbers are collected in row order, one per row, with duplicates kept, so
		// CommonServiceHelper receives a list that lines up with the rows it updates.
		DynamicObjectCollection writeOffApplyEntity = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("writeoffapply");
		// 查询根据单据号
		List<String> billNumbers = new LinkedList<>();
		for (DynamicObject row : writeOffApplyEntity) {
			billNumbers.add(row.getString("applybillno"));
		}

		CommonServiceHelper.updateRelateCount(billNumbers, writeOffApplyEntity);
		this.getView().updateView("writeoffapply");
	}
	

	/**
	 * Acts only when the new company has a primary key and differs from the old value; when
	 * delTripItemByExpenseItem reports that rows were removed, the grid, sequence numbers, trip
	 * amounts, header totals and account currencies are all refreshed.
	 */
	private void delTripItemByCompanyChange(IDataModel model, ChangeData[] valueSet, DynamicObject company, int parentIndex) {
		if(company.getPkValue() != null){
			if(!Objects.equals(valueSet[0].getNewValue(), valueSet[0].getOldValue())){
				final boolean isEntryChange = this.delTripItemByExpenseItem(model, valueSet[0].getOldValue(), (DynamicObject) valueSet[0].getNewValue());
				if (isEntryChange) {
					this.getView().updateView("tripentry");
					CoreBaseBillServiceHelper.refreshEntryRowSeq(model,true, parentIndex);
					TripReimburseServiceHelper.updateTripEntryAmount(model);
					refreshTotalAmount("tripentry", "tripamount", "amount");
					// Two totals are refreshed: tripamount rolls up into amount, and triporiamount
					// rolls up into encashamount.
					refreshTotalAmount("tripentry", "triporiamount", "encashamount");
					refreshAccCurrency(this.getModel(), getTripEntryCurrencyCount());
				}
			}
		}
	}


	/**
	 * 校验冲申请分录关联的申请单是否已存在其他下游报销单
	 * @return
	 */
	private Boolean validatWriteOffApply() {
		// Returns true immediately when the company parameter reqbilltoreimbursecount is above
		// zero; otherwise it checks the linked applications for other reimbursement bills.
		Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
		int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(company, "reqbilltoreimbursecount");
		if (reqbilltoreimbursecount > 0) {
			return true;
		}

		// 从冲销申请分录（writeoffapply）的值 集合
		DynamicObjectCollection writeOffApply = this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply");
		if (writeOffApply != null && !writeOffApply.isEmpty()) {
			//申请单号--集合 去重
			Set<String> applyBillNo = writeOffApply.stream().map(v -> v.getString("applybillno")).collect(Collectors.toSet());
			//没有填写申请单据
			if (applyBillNo.isEmpty()) {
				return true;
			}
			// 由冲借款申请单据头信息查 申请单ID集合
			DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill","id",new QFilter("billno","in",applyBillNo).toArray());
			Set<Long> applyBillId = bills.stream().map(v -> (Long)v.get("id")).collect(Collectors.toSet());
			//根据申请单查询关联的报销单。
			Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", applyBillId.stream().toArray(Long[]::new));
			
			if (targetBills != null && targetBills.containsKey("er_tripreimbursebill")) {
				HashSet<Long> targetBillId = targetBills.get("er_tripreimbursebill");
				Object id = this.getModel().getValue("id");
				if (id != null) {
					// The current bill is taken out of the downstream ids, so only other
					// reimbursement bills can cause the check to fail.
					targetBillId.remove(ErCommonUtils.getPk(id));
				}
				// 查询该申请单关联的其他报销单，排除状态为H的单据
				QFilter qFilter = new QFilter("id", "in", targetBillId);
				// Bills whose status is 'H' are excluded from the query; any remaining downstream
				// bill shows the error and returns false.
				qFilter.and("billstatus", "!=", 'H');
				DynamicObjectCollection targetBill = QueryServiceHelper.query("er_tripreimbursebill", "id", new QFilter[] { qFilter });
				if (targetBill.size() > 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("冲申请分录关联单据已存在下游单据，请清理后操作。","TripReimburseBillEdit_3", "fi-er-formplugin", new Object[0]));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs event) {
		// Reports are skipped first, then app cards carrying userInfo; after that only a new,
		// non-copied bill has its layout checked against the user's configured type.
		final FormShowParameter billShowParameter = event.getFormShowParameter();
		OperationStatus status = billShowParameter.getStatus();
		Boolean isCopy = (Boolean)billShowParameter.getCustomParam("iscopy");
		String serviceName = RequestContext.get().getAudit().getServiceName();
		//过滤 查看单据的报表卡片
		if (billShowParameter.getCustomParam("showreport") != null) {
			return;
		}

		//过滤 app端 卡片   app端扫码   ======》 属于具备列表功能的 卡片
		Object userInfoObj = billShowParameter.getCustomParam("userInfo");
		if (userInfoObj != null) {
			return;
		}

		if (status == OperationStatus.ADDNEW && (isCopy == null || !isCopy)) {
			String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
			String formId = event.getFormShowParameter().getFormId();
			String expectedType = tripReimTypeByFormId.get(formId);
			//如果是单元测试，直接返回
			if(serviceName.toLowerCase().lastIndexOf("unittest") != -1){
				return;
			}
			//如果打开的单据类型和让用户填报的单据类型不匹配，提示
			if (expectedType != null && !org.apache.commons.lang3.StringUtils.equals(tripReimType, expectedType)) {
				event.setCancel(true);
				if(org.apache.commons.lang3.StringUtils.equals(tripReimType, "card")){
					event.setCancelMessage(ResManager.loadKDString("您不在表格式差旅报销单使用范围，请选择“差旅报销”，填报差旅费。", "TripReimburseBillEdit_1","fi-er-formplugin", new Object[0]));
				}else{
					event.setCancelMessage(ResManager.loadKDString("您不在卡片式差旅报销单使用范围，请选择“差旅报销(表)”，填报差旅费。", "TripReimburseBillEdit_2","fi-er-formplugin", new Object[0]));
				}
			}
		}
	}

}
