// Stand-in for the host platform: the languages.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return zh_CN;
    }

    /** The default language of the account. */
    public static Lang defaultLang() {
        return zh_CN;
    }

    public Locale getLocale() {
        return Locale.forLanguageTag(name().replace('_', '-'));
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
