// Stand-in for the host platform: a text with one value per language; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    /**
     * The current language is fixed to zh_CN here, whereas the host platform takes it from the
     * language of the running request.
     */
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.putAll(map);
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(CURRENT);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String getLocaleValue_en() {
        return get("en_US");
    }

    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
