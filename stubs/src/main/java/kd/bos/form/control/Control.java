// Stand-in for the host platform: a control of a form, found by its key; it records what plug-ins set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final Map<String, Object> state = new LinkedHashMap<>();
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    /** Item clicks: on a toolbar or panel, or on a toolbar item itself (keyed by the item's key). */
    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
        addListener(listener);
    }

    public void setVisible(Boolean visible) {
        record("visible", visible);
    }

    public void setEnable(Boolean enable) {
        record("enable", enable);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        record("caption", caption == null ? null : caption.getLocaleValue());
    }

    /** Notes a setting made on the control, shown by the runner. */
    protected void record(String name, Object value) {
        state.put(name, value);
    }

    public Map<String, Object> getState() {
        return state;
    }

    protected void addListener(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Drops the listeners (a new request of the page registers them again). */
    public void clearListeners() {
        listeners.clear();
    }

    /** The listeners of the given kind, in the order they were added. */
    public <T> List<T> getListeners(Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (Object l : listeners) {
            if (kind.isInstance(l)) {
                found.add(kind.cast(l));
            }
        }
        return found;
    }
}
