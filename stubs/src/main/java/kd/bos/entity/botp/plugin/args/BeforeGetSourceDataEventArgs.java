// Stand-in for the host platform: before the source rows are read.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class BeforeGetSourceDataEventArgs extends ConvertPluginEventArgs {
    private final List<String> srcFields;

    public BeforeGetSourceDataEventArgs(List<String> srcFields) {
        super(null, null);
        this.srcFields = srcFields;
    }

    public void addSrcField(String field) {
        if (!srcFields.contains(field)) {
            srcFields.add(field);
        }
    }
}
