// Stand-in for the host platform: the source query is built; plug-ins add source fields to read.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs extends ConvertPluginEventArgs {
    private final List<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(List<String> srcFields) {
        super(null, null);
        this.srcFields = srcFields;
    }

    public void addSrcField(String field) {
        if (!srcFields.contains(field)) {
            srcFields.add(field);
        }
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
