/*
 * Drives a per-row action over a bill whose trip rows each own detail rows. A header change walks
 * every trip row, a trip-row change walks every detail row of that trip, and each detail row ends
 * in the subclass's doExecute. Subclasses may override the three entry points to add work at one
 * level before passing control down.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 功能描述： 单据字段改变的模板方法实现， 分别提供表头、行程行、明细行的重写点。
 */
@SuppressWarnings("unused")
public abstract class AbstractTripBillStructTemplateContext {
    private final IFormView view;

    public AbstractTripBillStructTemplateContext(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() { return view.getModel(); }

    public IFormView getView() {
        return view;
    }

    // 表头字段改变
    public void headerFieldChange() {
        for (int i = 0; i < getModel().getEntryRowCount("tripentry"); i++) {
            tripEntryFieldChange(i);
        }
    }

    // 行程行
    public void tripEntryFieldChange(int tripEntryIndex) {
        final int entryRowCount = getModel().getEntryRowCount("tripentry");
        final int currentTripIndex = getModel().getEntryCurrentRowIndex("tripentry");
        if (entryRowCount > 0 && tripEntryIndex < entryRowCount) {
            // The trip row is made current before its detail rows are counted. The earlier current
            // row is put back at the end, so the form's current trip row is left as it was.
            getModel().setEntryCurrentRowIndex("tripentry", tripEntryIndex);
            int detailEntryRowCount = getModel().getEntryRowCount("entryentity");
            for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
                detailEntryFieldChange(detailIndex, tripEntryIndex);
            }
            getModel().setEntryCurrentRowIndex("tripentry", currentTripIndex);
        }
    }

    // 明细行
    public void detailEntryFieldChange(int detailEntryIndex, int tripEntryIndex) {
        doExecute(detailEntryIndex, tripEntryIndex);
    }

    // 明细行的具体处理
    protected abstract void doExecute(int detailEntryIndex, int tripEntryIndex);
}
