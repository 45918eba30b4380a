// Stand-in for the host platform: an application log record of an operation, its name and description given as language texts.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private String opKey;

    public void setOpDesc(MultiLangEnumBridge desc) {
        setOpDescription(desc == null ? null : desc.loadKDString());
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        setOpName(opName == null ? opKey : opName.loadKDString());
    }
}
