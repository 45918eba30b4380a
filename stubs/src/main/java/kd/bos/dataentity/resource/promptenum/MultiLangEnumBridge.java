// Stand-in for the host platform: a text with its resource key and project, loaded in the current language.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String text, String resourceID, String systemType) {
        this.text = text;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /** The text in the current language. */
    public String loadKDString() {
        return ResManager.loadKDString(text, resourceID, systemType);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
