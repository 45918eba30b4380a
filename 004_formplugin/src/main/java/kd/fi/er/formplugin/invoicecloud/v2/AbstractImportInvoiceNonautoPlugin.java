/*
 * Base for manual-link invoice import, where imported invoices are attached to detail rows the
 * user picks. getSelectedItems finds the detail rows: the expense entry when the bill has one,
 * otherwise the entryentity rows under the current tripentry row. getSelectedRows turns the grid
 * selection into row objects, using the focused row when nothing is ticked. Indexes outside the
 * collection are dropped, so the result may be empty but is never null. Company comes from the
 * header company field, and isUseExpenseDate is off.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;

/**
 * 非自动关联（手工关联）导入发票的抽象类：发票导入后关联到所选的费用明细或行程明细行。
 */
public abstract class AbstractImportInvoiceNonautoPlugin extends AbstractImportInvoicePlugin {

    /**
     * 所选的明细行：费用明细（expenseentryentity）或当前行程下的行程明细（entryentity）中勾选的行，
     * 未勾选时取当前行；没有明细分录时为空
     */
    public List<DynamicObject> getSelectedItems() {
        IDataModel model = getModel();
        // The expense entry takes precedence; trip rows are looked at only when the bill has no
        // expenseentryentity.
        if (model.getProperty("expenseentryentity") != null) {
            return getSelectedRows("expenseentryentity", model.getEntryEntity("expenseentryentity"));
        }
        if (model.getProperty("tripentry") != null && model.getProperty("entryentity") != null) {
            int tripIndex = model.getEntryCurrentRowIndex("tripentry");
            DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
            // With no current trip row (index -1) or an index past the end, an empty list is
            // returned instead of an index error.
            if (tripIndex < 0 || tripIndex >= tripEntrys.size()) {
                return new ArrayList<>(0);
            }
            // The detail rows come from the current trip row's own collection, so grid indexes are
            // matched against that trip's rows only.
            return getSelectedRows("entryentity", tripEntrys.get(tripIndex).getDynamicObjectCollection("entryentity"));
        }
        return new ArrayList<>(0);
    }

    /**
     * 报销单的费用日期不参与发票导入
     */
    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject billEntity) {
        return billEntity.getDynamicObject("company");
    }

    /**
     * 刷新发票查验结果汇总
     */
    protected void updateInvoiceValidateSummary(IFormView view) {
        InvoiceProcessUtil.updateInvoiceValidateSummary(view);
    }

    private List<DynamicObject> getSelectedRows(String entryKey, DynamicObjectCollection rows) {
        List<DynamicObject> selected = new ArrayList<>();
        int[] selectRows = null;
        Control control = getView().getControl(entryKey);
        // Without an EntryGrid control there is no ticked selection, and the current row is used.
        if (control instanceof EntryGrid) {
            selectRows = ((EntryGrid) control).getSelectRows();
        }
        if (selectRows == null || selectRows.length == 0) {
            // The current row index can be -1 when no row has focus. The range check below drops
            // it, giving an empty list.
            selectRows = new int[]{getModel().getEntryCurrentRowIndex(entryKey)};
        }
        for (int row : selectRows) {
            // Each index is checked against the collection size. For example, a selection {0, 5}
            // over three rows yields only row 0.
            if (row >= 0 && row < rows.size()) {
                selected.add(rows.get(row));
            }
        }
        return selected;
    }
}
