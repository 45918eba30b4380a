// Stand-in for the host platform: the target bills were linked to their source rows.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateLinkEventArgs extends ConvertPluginEventArgs {
    public AfterCreateLinkEventArgs(Map<String, DynamicProperty> fldProperties, ExtendedDataEntitySet target) {
        super(fldProperties, target);
    }
}
