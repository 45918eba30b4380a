/*
 * Keeps the three arguments for ResManager.loadKDString and calls it anew on each read, so the
 * text follows the current language and nothing is cached. getDescription and toString both return
 * that loaded text.
 */
package kd.fi.er.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言枚举桥：枚举常量保存文本、资源ID和所属系统，在使用时才按当前语言加载文本
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * 按当前语言加载文本
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    /**
     * Returns the loaded text, not the raw description field passed to the constructor.
     */
    public String getDescription() {
        return loadKDString();
    }

    @Override
    public String toString() {
        // Printing or concatenating the object yields the loaded text as well.
        return loadKDString();
    }
}
