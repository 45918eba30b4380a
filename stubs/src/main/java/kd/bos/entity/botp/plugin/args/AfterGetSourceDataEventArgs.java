// Stand-in for the host platform: the source rows were read.
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AfterGetSourceDataEventArgs extends ConvertPluginEventArgs {
    private final List<DynamicObject> sourceRows;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {
        super(fldProperties, null);
        this.sourceRows = sourceRows;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }
}
