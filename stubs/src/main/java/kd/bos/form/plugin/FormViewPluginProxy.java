// Stand-in for the host platform: fires a form event on every plug-in of a view.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void fireAfterBindData(EventObject e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterBindData(e);
        }
    }
}
