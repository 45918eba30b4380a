/*
 * Drives how a public reimbursement bill draws from upstream bills, on top of the daily
 * reimbursement behaviour it inherits. Drawing is limited to the daily loan bill, with one fixed
 * conversion rule. When the company's supplier-filter parameter is on, the listed draw operations
 * are blocked until a counterparty is chosen. A change of detail type clears the drawn entries,
 * and deleting the last expense row can clear a supplier counterparty. The "relatenumber" toolbar
 * item is handled in two steps: beforeItemClick validates the selections and cancels when no
 * linking is needed, and itemClick then copies project and contract numbers into the loan rows.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.botp.Draw;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 对公报销插件
 */
public class PublicReimburseBotpUpPlugin extends ErDailyReimburseBotpUpPlugin {
	private static final Log log = LogFactory.getLog(PublicReimburseBotpUpPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Super runs first so the inherited listeners stay in place; this toolbar carries the
		// "relatenumber" item handled below.
		this.addItemClickListeners(new String[]{"advcontoolbarap"});
	}
	@Override
	protected List<String> getFilterEntity() {
		// getRuleId must return a rule for each entity named here.
		return Collections.singletonList("er_dailyloanbill");
	}
	@Override
	protected String getRuleId(String entityName) {
		// Only the daily loan bill has a rule; any other entity name yields null.
		if("er_dailyloanbill".equals(entityName)) {
			return "718587155932375040";
		}
		return null;
	}

	@Override
	protected String getDetailType() {
		// A null detail type becomes an empty string, so callers can compare it without a null
		// check.
		Object detailtype = this.getModel().getValue("detailtype");
		return detailtype == null ? "" : detailtype.toString();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 需要按供应商过滤时，校验是否已选往来单位
		if(isFilterSup() && args.getSource()instanceof Draw
				&& ("draw_project".equalsIgnoreCase(((Draw)args.getSource()).getOperateKey())
				|| "draw_prepay".equalsIgnoreCase(((Draw)args.getSource()).getOperateKey())
				|| "draw_contract_expense".equalsIgnoreCase(((Draw)args.getSource()).getOperateKey())
				|| "draw_estimate".equalsIgnoreCase(((Draw)args.getSource()).getOperateKey())
				|| "drawcontractestimate".equalsIgnoreCase(((Draw)args.getSource()).getOperateKey())
				)
				&& this.getModel().getValue("billpayerid") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择往来单位。","PublicReimburseBotpUpPlugin_0","fi-er-formplugin",new Object[0]));
			// Operate keys are matched case-insensitively. Operations that are not a Draw, and
			// other draw keys, pass through unchanged.
			args.setCancel(true);
		}
	}

	private boolean isFilterSup() {
		// The header company selects the parameter, so changing the company can switch supplier
		// filtering for later draws and row deletions.
		Long company = ErCommonUtils.getPk(this.getModel().getValue("company"));
		return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();

		IDataModel dataModel = this.getModel();
		// Only the first change in the set is read, which gives the previous and new type codes.
		Object oldValue = valueSet[0].getOldValue();
		Object newValue = valueSet[0].getNewValue();

		switch(propName) {
			case "detailtype":
				String relationcontract = SystemParamterUtil.getRelationContract(ErCommonUtils.getPk(dataModel.getValue("company")));
				// 关联合同时，合同类与其他类之间切换保留分录
				if("1".equals(relationcontract) && oldValue != null && newValue != null &&
						((StringUtils.equals(oldValue.toString(), "biztype_contract") && StringUtils.equals(newValue.toString(), "biztype_other")) || (StringUtils.equals(oldValue.toString(), "biztype_other") && StringUtils.equals(newValue.toString(), "biztype_contract")) )
				) {
					return;
				}
				// With relation off, or for any other switch including one from or to null, all
				// three entries are cleared. For example, biztype_contract to biztype_other keeps
				// the rows only when relationcontract is "1".
				dataModel.deleteEntryData("expenseentryentity");
				dataModel.deleteEntryData("invoiceentry");
				dataModel.deleteEntryData("contractentry");
				break;
			default:
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		switch(entryName) {
			case "expenseentryentity":
				// For example, with 0 rows left, billpayertype bd_supplier, automapinvoice true
				// and filtering off, billpayerid is set to null. With filtering on, the
				// counterparty stays, so filtered draws still find it.
				int currRowCount = this.getModel().getEntryRowCount("expenseentryentity");
				boolean autoMapInvoice = (Boolean)this.getModel().getValue("automapinvoice");
				if(currRowCount <= 0 && !this.isFilterSup() && "bd_supplier".equals(this.getModel().getValue("billpayertype")) && autoMapInvoice) {
					this.getModel().setValue("billpayerid", null);
				}
				break;
			default:
		}

	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		IDataModel model = this.getModel();
		if ("relatenumber".equals(itemKey)) {
			boolean isneedrelate = false;
			// Exactly one expense row must be selected; zero rows or more than one cancel the
			// click with a message.
			int[] selectRows = getAssetSelectedRows();
			if (selectRows == null || selectRows.length < 1) {
				evt.setCancel(true);
				getView().showMessage(ResManager.loadKDString("请先选择一行费用明细。", "ErDailyReimburseBotpUpPlugin_1", "fi-er-formplugin", new Object[0]));
				return;
			}
			if (selectRows != null && selectRows.length > 1) {
				evt.setCancel(true);
				getView().showMessage(ResManager.loadKDString("只能选择一行费用明细。", "ErDailyReimburseBotpUpPlugin_2", "fi-er-formplugin", new Object[0]));
				return;
			}
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("writeoffmoney");
			// The write-off grid needs at least one selected row; several are allowed.
			selectRows = entryGrid.getSelectRows();
			if (selectRows == null || selectRows.length < 1) {
				//如果没勾选借款明细，就当成校验没有勾选好了
				evt.setCancel(true);
				this.getView().showMessage(ResManager.loadKDString("请先选择一行冲预付/借款明细。", "EM-P-335387", "fi-er-formplugin", new Object[0]));
				return;
			}
			//校验是否需要关联
			String projectno = "";
			String contractno = "";
			// The numbers come from the focused expense row. With no focused row (-1) both stay
			// empty, so linking is never found to be needed.
			int currentRowIndex = model.getEntryCurrentRowIndex("expenseentryentity");
			if (currentRowIndex != -1) {
				projectno = (String) model.getValue("entryprojectno", currentRowIndex);
				contractno = (String) model.getValue("entrycontractno", currentRowIndex);
			}
			for (int i = 0; i < selectRows.length; i++) {
				String loanprojectno = (String) model.getValue("loanprojectno", selectRows[i]);
				String loancontractno = (String) model.getValue("loancontractno", selectRows[i]);
				// One selected loan row that lacks a number the expense row has is enough. For
				// example, an expense project "P1" with an empty loan project means linking is
				// needed. If every selected loan row already has the numbers, the click is
				// cancelled.
				if ((!StringUtils.isEmpty(projectno) && StringUtils.isEmpty(loanprojectno)) || (!StringUtils.isEmpty(contractno) && StringUtils.isEmpty(loancontractno))) {
					isneedrelate = true;
					break;
				}
			}
			if (!isneedrelate) {
				evt.setCancel(true);
				getView().showMessage(ResManager.loadKDString("冲预付/借款明细无需关联。", "EM-P-072587", "fi-er-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		IDataModel model = this.getModel();
		// The grid selection is read without re-checking it, relying on beforeItemClick to cancel
		// invalid clicks.
		if ("relatenumber".equals(key)) {
			//关联处理
			String projectno = "";
			String contractno = "";
			int currentRowIndex = model.getEntryCurrentRowIndex("expenseentryentity");
			if (currentRowIndex != -1) {
				projectno = (String) model.getValue("entryprojectno", currentRowIndex);
				contractno = (String) model.getValue("entrycontractno", currentRowIndex);
			}
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("writeoffmoney");
			int[] selectRows = entryGrid.getSelectRows();
			for (int i = 0; i < selectRows.length; i++) {
				String loanprojectno = (String) model.getValue("loanprojectno", selectRows[i]);
				String loancontractno = (String) model.getValue("loancontractno", selectRows[i]);
				// Only empty loan numbers are filled, so existing links are not overwritten. An
				// expense row without a number writes its empty value.
				if (StringUtils.isEmpty(loanprojectno)) {
					model.setValue("loanprojectno", projectno, selectRows[i]);
				}
				if (StringUtils.isEmpty(loancontractno)) {
					model.setValue("loancontractno", contractno, selectRows[i]);
				}
			}
			// The message appears even when no loan row was changed.
			getView().showMessage(ResManager.loadKDString("关联成功。", "RelateExpenseOrTripItemAndInvoiceUtil_4", "fi-er-formplugin", new Object[0]));
		}
	}

}
