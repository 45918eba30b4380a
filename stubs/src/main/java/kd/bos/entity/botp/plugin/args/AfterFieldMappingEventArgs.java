// Stand-in for the host platform: the target bills were filled from the source rows.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs extends ConvertPluginEventArgs {
    public AfterFieldMappingEventArgs(Map<String, DynamicProperty> fldProperties, ExtendedDataEntitySet target) {
        super(fldProperties, target);
    }
}
