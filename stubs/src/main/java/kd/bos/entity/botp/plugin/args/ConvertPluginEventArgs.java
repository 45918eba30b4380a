// Stand-in for the host platform: what every conversion event carries: the source fields read, the target bills.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class ConvertPluginEventArgs {
    private final Map<String, DynamicProperty> fldProperties;
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public ConvertPluginEventArgs(Map<String, DynamicProperty> fldProperties, ExtendedDataEntitySet targetExtDataEntitySet) {
        this.fldProperties = fldProperties;
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    /** The source fields read, by name (dotted for entry fields); getValue(sourceRow) reads one from a source row. */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
