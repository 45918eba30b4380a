// Stand-in for the host platform: resources return the text that they are given.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The text as a locale string of the current language. */
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }

    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        return loadKDString(text, resourceId, systemType, args);
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
