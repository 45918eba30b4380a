/*
 * Lookup form that lets the user pick a bank account for a payee and hands the choice back to the
 * calling form. The custom parameter payeeType picks the tabs. "1" opens an account-bank list plus
 * the supplier and customer bank-entry lists. "2" opens only the supplier and customer lists. Any
 * other value shows nothing. Each list opens embedded in its own tab as a single-select lookup. A
 * choice reaches the parent as a map of "entity" and "id", either through closedCallBack when a
 * list returns rows or through the OK button, which reads the selected row of "billlistap".
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>自由选择基础资料</p>
 */
public class ErFreeChoiceEdit extends AbstractFormPlugin {

	/**
	 * Registered in registerListener. click matches it against the lowercased control key.
	 */
	private static final String BTN_OK = "btnok";

	/**
	 * 表单数据初始化及相关初始化
	 * 
	 * @param e
	 *            事件对象
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Map<String, Object> customParams = fsp.getCustomParams();
		// A missing payeeType becomes "" and falls to the default branch. A missing payeeId
		// becomes 0L, which showEntryBank rejects with a tip.
		String payeeType = (String) customParams.getOrDefault("payeeType", "");
		Object payeeId = customParams.getOrDefault("payeeId", 0L);

		switch (payeeType) {
		case "1":
			// 账户银行
			showBankInfo(customParams, payeeId);
			// 收款银行 供应商
			showEntryBank("bd_supplier", payeeId, customParams, "suppilerbanktab");
			// 收款银行 客户
			showEntryBank("bd_customer", payeeId, customParams, "custombanktab");

			this.getView().setVisible(true, "accountbanktab");
			this.getView().setVisible(true, "suppilerbanktab");
			this.getView().setVisible(true, "custombanktab");
			break;

		// Same as case "1" but without the account-bank list, so its tab is hidden.
		case "2":
			// 收款银行 供应商
			showEntryBank("bd_supplier", payeeId, customParams, "suppilerbanktab");
			// 收款银行 客户
			showEntryBank("bd_customer", payeeId, customParams, "custombanktab");

			this.getView().setVisible(false, "accountbanktab");
			this.getView().setVisible(true, "suppilerbanktab");
			this.getView().setVisible(true, "custombanktab");
			break;

		default:
			break;
		}
	}

	/**
	 * 注册事件监听
	 * 
	 * @param e
	 *            事件对象
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(BTN_OK);
	}

	/**
	 * 显示非法人账户银行，数据来源自资金账户及组织建立的银行
	 * 
	 * @param customParams
	 *            自定义参数
	 * @param payeeId
	 *            收款人ID
	 */
	private void showBankInfo(Map<String, Object> customParams, Object payeeId) {
		// 用到的字段=》 组织 用户 账户名 银行 银行账号
		List<String> showFields = new ArrayList<>(8);

		showFields.add("company.name");
		showFields.add("name");
		showFields.add("acctname");
		showFields.add("bank.name");
		showFields.add("bankaccountnumber");
		showFields.add("isdefaultrec");

		// The list entity is am_accountbank unless isXkModeType() is true, in which case it is
		// bd_accountbanks. Both show the same fields.
		ListShowParameter lsp = ListConstructorHelper.createDynamicListShowParameter("am_accountbank", null,
				showFields);
		if (ErCommonUtils.isXkModeType()) {
			lsp = ListConstructorHelper.createDynamicListShowParameter("bd_accountbanks", null, showFields);
		}
		// 组织ID直接拼入SQL，只允许数值
		String useOrgId = payeeId == null ? "null" : String.valueOf(Long.parseLong(payeeId.toString()));
		ListFilterParameter lfp = new ListFilterParameter();
		// Matches accounts owned by the payee company, or accounts with ctrlstrategy "5", or
		// accounts assigned to that org through the use table. The enable, account-status and
		// data-status conditions are then added to the parameter's filter list.
		lfp.setFilter(
				new QFilter("company", "=", payeeId).or(new QFilter("ctrlstrategy", "=", "5"))
						.or(QFilter.sqlExpress("id", "in",
								" ( select fdataid from  t_bd_accountbanks_u where fuseorgid = " + useOrgId + " )")));
		// 是否可用
		lfp.getQFilters().add(new QFilter("enable", "=", "1"));

		// 账户状态
		lfp.getQFilters().add(new QFilter("acctstatus", "=", "normal"));

		// 数据状态
		lfp.getQFilters().add(new QFilter("status", "=", "C"));

		lsp.setListFilterParameter(lfp);
		lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
		lsp.getOpenStyle().setTargetKey("accountbanktab");
		lsp.setMultiSelect(false);
		lsp.setShowTitle(false);
		lsp.setLookUp(true);
		lsp.setCustomParam("comeFrom", "er_freechoice");

		// The action id is "bd_accountbanks" even when the list entity is am_accountbank.
		// closedCallBack uses it to return the header primary key and as the returned entity name.
		CloseCallBack closeCallBack = new CloseCallBack(this, "bd_accountbanks");
		lsp.setCloseCallBack(closeCallBack);

		this.getView().showForm(lsp);
	}

	private void showSupplierEntryBank() {
	}

	/**
	 * 显示供应商或客户的收款银行，数据来自特定字段
	 * 
	 * @param payeeType
	 *            收款人实体标识
	 * @param payeeId
	 *            收款人ID
	 * @param customParams
	 *            自定义参数
	 * @param targetKey
	 *            目标标签页标识
	 */
	private void showEntryBank(String payeeType, Object payeeId, Map<String, Object> customParams, String targetKey) {
		// A null or zero payeeId shows a tip and opens no list.
		if (payeeId == null || Long.parseLong(payeeId.toString()) == 0L) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择收款人。", "BdFreeChoiceEdit_01", "bd-assistant-formplugin"));
			return;
		}
		// Only supplier and customer entities are listed; anything else gets a tip.
		if (StringUtils.equals("bd_supplier", payeeType) || StringUtils.equals("bd_customer", payeeType)) {
			List<String> showFields = new ArrayList<>(8);
			if (payeeType.equals("bd_supplier")) {
				showFields.add("bank.name");
				showFields.add("bankaccount");
				showFields.add("accountname");
				showFields.add("isdefault_bank");
			}else if (payeeType.equals("bd_customer")) {
				showFields.add("bank.name");
				showFields.add("bankaccount");
				showFields.add("accountname");
				showFields.add("isdefault_bank");
			}
			
			// Lists rows of the payee entity's "entry_bank" entry, restricted to rows whose
			// internal_company.id equals payeeId.
			ListShowParameter lsp = ListConstructorHelper.createDynamicListShowParameter(payeeType, "entry_bank",
					showFields);
			lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
			lsp.getOpenStyle().setTargetKey(targetKey);
			lsp.setMultiSelect(false);
			lsp.setShowTitle(false);
			lsp.setLookUp(true);
			ListFilterParameter lfp = new ListFilterParameter();
			lfp.setFilter(new QFilter("internal_company.id", "=", payeeId));
			lsp.setListFilterParameter(lfp);
			lsp.setCustomParam("comeFrom", "er_freechoice");

			// The action id is the entity name, so closedCallBack returns the entry primary key
			// for these lists.
			CloseCallBack closeCallBack = new CloseCallBack(this, payeeType);
			lsp.setCloseCallBack(closeCallBack);

			this.getView().showForm(lsp);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("收款人类型必须为客户或者供应商。", "BdFreeChoiceEdit_02", "bd-assistant-formplugin"));
		}
	}

	/**
	 * 点击事件
	 * 
	 * @param evt
	 *            事件对象
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		switch (key) {
		case BTN_OK:
			btnOk();
			break;
		}
	}

	/**
	 * 表单弹框回调事件
	 * 
	 * @param closedCallBackEvent
	 *            回调事件对象
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Null return data means the list closed without a choice. This form closes either way.
		if (returnData != null) {
			ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
			Object entryKey;
			// Only the first selected row is used, since every list is single-select.
			if ("bd_accountbanks".equals(actionId)) {
				entryKey = rowInfo.getPrimaryKeyValues()[0];
			} else {
				entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
			}
			Map<String, Object> returnDatas = new HashMap<>(8);
			returnDatas.put("entity", actionId);
			returnDatas.put("id", entryKey);
			this.getView().returnDataToParent(returnDatas);
		}
		this.getView().close();
	}

	/**
	 * 根据当前标签页获取实体名称
	 * 
	 * @return 实体名称
	 */
	private String getEntityName() {
		// Maps the active tab to an entity name. An unrecognised tab yields null, and that null is
		// returned as "entity".
		Tab tab = (Tab) getView().getControl("tabap");
		String activeTab = tab.getCurrentTab();
		String realEntity = null;
		switch (activeTab) {
		case "accountbanktab":
			realEntity = "bd_accountbanks";
			break;
		case "suppilerbanktab":
			realEntity = "bd_supplier";
			break;
		case "custombanktab":
			realEntity = "bd_customer";
			break;
		default:
			break;
		}
		return realEntity;
	}

	/**
	 * 确定按钮操作
	 */
	private void btnOk() {
		String entityName = getEntityName();
		Tab tab = (Tab) getView().getControl("tabap");
		tab.getCurrentTab();
		long selectDataId;

		BillList billList = (BillList) getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Gives 0 when nothing is selected. That case is then stopped with a tip before anything
		// is returned.
		selectDataId = (selectedRows.size() == 0 ? 0L : Long.parseLong(selectedRows.get(0).getPrimaryKeyValue().toString()));

		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "BdFreeChoiceEdit_03", "bd-assistant-formplugin"));
			return;
		}

		Map<String, Object> returnData = new HashMap<>(8);
		returnData.put("entity", entityName);
		// Unlike the callback path, this returns the row's primary key for every tab, not an entry
		// key.
		returnData.put("id", selectDataId);
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}
}
