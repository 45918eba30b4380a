/*
 * Holds a default text with its resource key and project, and resolves the localized text each
 * time it is read.
 */
package kd.fi.er.formplugin.mobile;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言文本：默认文本与其资源标识、所属资源工程，取值时按当前语言加载
 */
public class MultiLang {

    private final String text;
    private final String resKey;
    private final String project;

    public MultiLang(String text, String resKey, String project) {
        this.text = text;
        this.resKey = resKey;
        this.project = project;
    }

    /**
     * 当前语言的文本
     */
    public String getLocaleValue() {
        // The text is loaded on every call, so the value follows the current request's language,
        // with the stored text as the default.
        return ResManager.loadKDString(text, resKey, project, new Object[0]);
    }
}
