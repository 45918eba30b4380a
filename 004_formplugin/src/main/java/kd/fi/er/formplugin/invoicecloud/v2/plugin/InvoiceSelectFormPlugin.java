/*
 * Lets the user pick invoices from a copy of the parent bill's invoice entry and sends them back
 * together with the expense rows selected in the parent. On new data, and whenever
 * "containseleted" changes, loadInvoiceEntry rebuilds this form's "invoiceentry" from the
 * parent's. It copies each property the two entries share and leaves out rows flagged
 * "ismapexpense" unless the flag passed in is true. On "btnok" it wraps the parent's selected
 * "entryentity" rows under the focused "tripentry" row as DetailExpenseModel objects, collects the
 * ids of invoice rows selected here, returns both in one map and closes. Both paths reach the
 * parent view through the show parameter's parent page id.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.utils.DetailExpenseModel;

public class InvoiceSelectFormPlugin extends AbstractBillPlugIn {

	private static final Log log = LogFactory.getLog(InvoiceSelectFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration click never receives events from "btnok".
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The first load passes false, so invoices already flagged "ismapexpense" are left out.
		loadInvoiceEntry(false);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if ("btnok".equals(source.getKey())) {
			// 父页面
			IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
			IDataModel parentModel = parentView.getModel();
			EntryGrid selectCard_parent = ((EntryGrid) parentView.getControl("tripentry"));
			AbstractGrid.GridState entryState = selectCard_parent.getEntryState();
			// The focused trip row is the parent index for the embedded sub-entry, so the selected
			// "entryentity" rows are read under that trip row.
			int parentIndex = entryState.getFocusRow();
			EmbedSubEntryGrid entryGrid_parent = (EmbedSubEntryGrid) parentView.getControl("entryentity");
			int[] selectRows_parent = entryGrid_parent.getSelectRows();

			log.info("parentIndex : " + parentIndex + ",selectRows_parent : " + Arrays.toString(selectRows_parent));
			List<DetailExpenseModel> expenseModels = new ArrayList<>(selectRows_parent.length);
			for(int index = 0;index<selectRows_parent.length;index++){
				int rowIndex = selectRows_parent[index];
				// Each model keeps the row entity with its row and parent index; for example,
				// selected rows [0, 2] under trip row 1 give models (0, 1) and (2, 1).
				DetailExpenseModel expenseModel = new DetailExpenseModel(parentModel.getEntryRowEntity("entryentity", rowIndex, parentIndex), rowIndex, parentIndex);
				expenseModels.add(expenseModel);
			}

			IFormView view = this.getView();
			IDataModel model = this.getModel();
			EntryGrid control = (EntryGrid) view.getControl("invoiceentry");
			int[] selectRows = control.getSelectRows();
			List<Long> selectedInvoiceIds = new ArrayList<>(selectRows.length);
			// Row indexes point into this form's copy, whose "id" was set from the parent's
			// primary key, so the collected ids match parent invoice rows.
			if (selectRows.length != 0) {
				DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
				for(int selectRow : selectRows){
					DynamicObject invoiceObject = invoiceEntry.get(selectRow);
					long id = invoiceObject.getLong("id");
					selectedInvoiceIds.add(id);
				}
			}
			// Both keys are always put, so with nothing selected the parent still gets two empty
			// lists.
			Map<String, Object> returnMap = new HashMap<>();
			returnMap.put("selectExpense", expenseModels);
			returnMap.put("selectedInvoiceIds", selectedInvoiceIds);

			view.returnDataToParent(returnMap);
			view.close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read; for "containseleted" it carries the new checkbox
		// value.
		Object newValue = changeSet[0].getNewValue();
		if ("containseleted".equals(name)) {
			loadInvoiceEntry((Boolean) newValue);
		}
	}

	/**
	 * 加载发票分录
	 *
	 * @param containSelected
	 *            是否包括已勾选的发票
	 */
	private void loadInvoiceEntry(boolean containSelected) {
		IDataModel model = this.getModel();
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		IDataModel parentModel = parentView.getModel();

		DynamicObjectCollection invoiceEntry_parent = parentModel
				.getEntryEntity("invoiceentry");
		int invoiceCount = invoiceEntry_parent.size();

		// With no parent invoices it returns before clearing, so rows already in this form's entry
		// stay as they are.
		if (invoiceCount == 0) {
			return;
		}

		DynamicObjectCollection invoiceEntry_current = model.getEntryEntity("invoiceentry");
		// Clearing first makes each reload a full rebuild instead of appending a second copy of
		// every invoice.
		invoiceEntry_current.clear();

		DataEntityPropertyCollection properties = invoiceEntry_current.getDynamicObjectType().getProperties();

		for (int index = 0; index < invoiceCount; index++) {
			DynamicObject parentInvoiceEntity = invoiceEntry_parent.get(index);
			// 是否显示已选明细
			if (!containSelected && parentInvoiceEntity.getBoolean("ismapexpense")) {
				continue;
			}

			DynamicObject invoiceObj_cur = invoiceEntry_current.addNew();

			// Only properties present on both rows are copied, so fields that exist on one side
			// only stay unset.
			for (IDataEntityProperty property : properties) {
				String name = property.getName();
				if (parentInvoiceEntity.containsProperty(name)) {
					if ("id".equals(name)) {
						// The parent's primary key is stored as "id", which is what the confirm
						// step returns as the selected invoice ids.
						invoiceObj_cur.set(name, parentInvoiceEntity.getPkValue());
					} else if ("seq".equals(name)) {
						// 序号不复制
					} else {
						invoiceObj_cur.set(name, parentInvoiceEntity.get(name));
					}
				}
			}
		}

		// The collection was edited directly, so the entry cache and then the grid are refreshed
		// to show the new rows.
		model.updateEntryCache(invoiceEntry_current);

		this.getView().updateView("invoiceentry");
	}
}
