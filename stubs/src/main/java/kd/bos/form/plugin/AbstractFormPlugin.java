// Stand-in for the host platform: the base of a form plug-in: its view, model, page cache, controls and event methods.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener,
        BeforeF7SelectListener, AfterF7SelectListener, HyperLinkClickListener, RowClickEventListener, TabSelectListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return getView() == null ? null : getView().getModel();
    }

    public IPageCache getPageCache() {
        return getView() == null ? null : getView().getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return getView().getControl(key);
    }

    public String getPluginName() {
        return getClass().getName();
    }

    /** Listens for clicks on the controls with the given keys. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getView().getControl(key);
            if (c != null) {
                c.addClickListener(this);
            }
        }
    }

    /** Listens for item clicks on the toolbars (or panels, or toolbar items) with the given keys. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getView().getControl(key);
            if (c != null) {
                c.addItemClickListener(this);
            }
        }
    }

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void afterCopyData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
    }

    public void contextMenuClick(kd.bos.form.events.ContextMenuClickEvent e) {
    }

    public void pageRelease(EventObject e) {
    }

    public void loadCustomControlMetas(kd.bos.form.events.LoadCustomControlMetasArgs e) {
    }

    public void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
    }

    public void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) {
    }

    public void entryGridBindData(kd.bos.form.control.events.EntryGridBindDataEvent e) {
    }

    public void segmentedControlSelected(kd.bos.form.control.events.SegmentedControlSelectEvent e) {
    }
}
