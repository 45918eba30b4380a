// Stand-in for the host platform: string helpers, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean contains(CharSequence s, CharSequence part) {
        return org.apache.commons.lang3.StringUtils.contains(s, part);
    }

    public static boolean endsWithIgnoreCase(CharSequence s, CharSequence suffix) {
        return org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(s, suffix);
    }

    public static int indexOf(CharSequence s, CharSequence part) {
        return org.apache.commons.lang3.StringUtils.indexOf(s, part);
    }

    public static boolean isNumeric(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }

    public static String abbreviate(String s, int maxWidth) {
        return org.apache.commons.lang3.StringUtils.abbreviate(s, maxWidth);
    }

    public static <T extends CharSequence> T defaultIfBlank(T s, T defaultValue) {
        return org.apache.commons.lang3.StringUtils.defaultIfBlank(s, defaultValue);
    }

    public static String substring(String s, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(s, start, end);
    }

    public static String join(Object[] parts, String separator) {
        return org.apache.commons.lang3.StringUtils.join(parts, separator);
    }

    public static String join(Object[] parts, char separator) {
        return org.apache.commons.lang3.StringUtils.join(parts, separator);
    }

    public static String join(Iterable<?> parts, String separator) {
        return org.apache.commons.lang3.StringUtils.join(parts, separator);
    }

    public static boolean contains(CharSequence s, int searchChar) {
        return org.apache.commons.lang3.StringUtils.contains(s, searchChar);
    }

    public static int indexOf(CharSequence s, int searchChar) {
        return org.apache.commons.lang3.StringUtils.indexOf(s, searchChar);
    }
}
