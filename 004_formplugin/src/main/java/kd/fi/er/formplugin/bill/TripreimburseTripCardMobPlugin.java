/*
 * Shows one trip of a travel reimbursement bill as a mobile card form opened from a parent bill
 * page. On creation it reads the trip index and source bill from the custom parameters. It then
 * takes the matching "tripentry" row from the parent view's model, copies header and trip values
 * into this form, and fills the expense rows and their icon URLs. For card-grid bills it also sets
 * the budget display fields. Tapping a card in "entryentity" opens a floating, view-only entry
 * form carrying both the trip index and the tapped row index.
 */
package kd.fi.er.formplugin.bill;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripreimburseApproval;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;

import org.apache.commons.lang3.StringUtils;

public class TripreimburseTripCardMobPlugin extends AbstractFormPlugin implements ITripreimburseApproval, RowClickEventListener {

	@Override
	public void registerListener(EventObject e) {

		this.addClickListeners(new String[] { "vectorap" });
		AbstractGrid entryentity = getControl("entryentity");
		if (entryentity != null) {
			entryentity.addRowClickListener(this);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		String fromBill = (String) view.getFormShowParameter().getCustomParam("fromBill");
		model.setValue("frombill", fromBill);
		String tripIndexStr = (String) view.getFormShowParameter().getCustomParam("tripIndex");
		// tripIndex must be a numeric string; a missing or non-numeric value makes parseInt throw
		// NumberFormatException and the form fails to initialize.
		int index = Integer.parseInt(tripIndexStr);
		// The parent view is not null-checked, so this form must be opened from a page whose view
		// can still be looked up by its page id.
		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());

		IDataModel parentModel = parentView.getModel();
		DynamicObjectCollection tripentrys = parentModel.getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
		DynamicObjectCollection trips = parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
		Label label = getView().getControl("tripindex");
		// Shown 1-based against the total trip count: index 0 in a three-trip bill reads "1" and
		// "3".
		Optional.ofNullable(label).ifPresent(l -> l.setText(String.valueOf(index + 1)));
		Label tripCount = getView().getControl("tripCount");
		Optional.ofNullable(tripCount).ifPresent(l -> l.setText(String.valueOf(trips.size())));

		// An index at or past the row count skips all trip data, but the budget settings further
		// down still run.
		if (tripentrys.getRowCount() > index) {
			DynamicObject tripentry = tripentrys.get(index);
			if (tripentry == null) {
				return;
			}
			// The parent header values are applied first and the trip row's values second.
			this.setSubViewVal(view, parentModel.getDataEntity());
			this.setSubViewVal(view, tripentry);
			// trips and tripentrys are read from the same "tripentry" collection, so the index
			// check here repeats the outer guard.
			if (ErEntityTypeUtils.isCardGridTripReimburseBill(fromBill) && index < trips.getRowCount()) {
				DynamicObject trip = trips.get(index);
				Label amountLabel = getView().getControl("tripamountlabelap");
				Optional.ofNullable(amountLabel).ifPresent(lbl -> {
					String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(),
							currency, trip.getBigDecimal("tripappamount"));
					lbl.setText(formatMoneyByUser);
				});

			}

			DynamicObjectCollection entryentity = tripentry.getDynamicObjectCollection("entryentity");
			// Copies the selected trip's own expense rows into this form's "entryentity".
			MobileEntryUtil.addCollectionToModel(this.getModel(), "entryentity", entryentity);
			
			int count = this.getModel().getEntryRowCount("entryentity");
			for (int i = 0; i < count; i++) {
				// Every copied row needs an expense item, since a null value would fail on
				// getString.
				DynamicObject expenseitem = (DynamicObject) this.getModel().getValue("expenseitem", i);
				String iconUrl = expenseitem.getString("expenseitemiconmob");
				if (StringUtils.isNotEmpty(iconUrl)) {
					// The stored icon path is relative, so it is prefixed with the client's full
					// context path to form a usable URL. An empty path leaves "expenseitempic"
					// unchanged.
					iconUrl = RequestContext.get().getClientFullContextPath() + iconUrl;
					this.getModel().setValue("expenseitempic", iconUrl, i);
				}
			}

		}
		if (ErEntityTypeUtils.isCardGridTripReimburseBill(fromBill)) {
			String enableQueryBudgetAndShowBudget = parentView.getPageCache().get("enable_query_budget_and_show_budget");
			// The flag comes from the parent page cache: only the exact string "true" gives "1",
			// while a missing or any other value gives "0".
			this.getModel().setValue("showbudget", "true".equals(enableQueryBudgetAndShowBudget) ? "1" : "0");
			//取新版预算显示策略
			String tripbudgetdisplay = SystemParamterUtil.getNewTripBudgetDisply(ErCommonUtils.getPk(getModel().getValue("company")));
			this.getModel().setValue("tripbudgetdisplay", tripbudgetdisplay);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// The returned row is discarded and has no effect.
		evt.getRow();

		// Only cards of "entryentity" react, so clicks on other card entries are ignored.
		if (!(evt.getSource() instanceof CardEntry)
				|| !"entryentity".equals(((CardEntry) evt.getSource()).getEntryKey()))
			return;

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("er_tripreimburse_entry");
		parameter.getOpenStyle().setShowType(ShowType.Floating);

		// The trip index is passed on unchanged, together with the tapped row, so the detail form
		// can locate both the trip and the expense row.
		parameter.setCustomParam("tripIndex", getView().getFormShowParameter().getCustomParam("tripIndex"));
		parameter.setCustomParam("index", this.getModel().getEntryCurrentRowIndex("entryentity"));
		parameter.setStatus(OperationStatus.VIEW);
		getView().showForm(parameter);
	}

}
