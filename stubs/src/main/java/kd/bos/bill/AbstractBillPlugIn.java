// Stand-in for the host platform: the base of a bill form plug-in.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
    public void queryImportBasedata(kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs e) {
    }
}
