// Stand-in for the host platform: the base of a bill list plug-in.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The list's own toolbar ("toolbarap") reports its item clicks to every list plug-in. */
    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    /** The rows selected in the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        kd.bos.form.IFormView view = getView();
        return view instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) view).getSelectedRows()
                : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }
}
