/*
 * Masks sensitive values in strings with regex rules. MaskConfig gathers MaskPatterns through
 * chained adders. maskSensitiveInfo applies them in the order they were added, each replaceAll
 * working on the previous result. The default config masks JSON "password" and "token" string
 * values and the URL parameter access_token with six asterisks.
 */
package kd.fi.er.business.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 敏感信息脱敏工具类
 * 提供可配置的脱敏规则，用于处理日志中的敏感信息
 */
public final class SensitiveDataMasker {
    
    // 工具类不允许实例化
    private SensitiveDataMasker() {}
    
    // 脱敏规则：字段名和对应的脱敏正则表达式
    public static class MaskPattern {
        /**
         * The field name is kept only for getField and plays no part in matching.
         */
        private final String field;
        private final String searchPattern;
        private final String replacementPattern;
        
        /**
         * The constructor is private, so patterns are created only through MaskConfig's adders.
         */
        private MaskPattern(String field, String searchPattern, String replacementPattern) {
            this.field = field;
            this.searchPattern = searchPattern;
            this.replacementPattern = replacementPattern;
        }
        
        public String getSearchPattern() {
            return searchPattern;
        }
        
        public String getReplacement(String maskString) {
            // String.replace swaps "{mask}" literally. The result is then used as a replaceAll
            // replacement, so "$" or "\" in the mask or the pattern act as special characters
            // there.
            return replacementPattern.replace("{mask}", maskString);
        }
        
        public String getField() {
            return field;
        }
    }
    
    // 脱敏配置
    public static class MaskConfig {
        /**
         * getPatterns returns this list itself, and its order is the order the adders were called.
         */
        private final List<MaskPattern> patterns = new ArrayList<>();
        private String maskString = "******";
        
        public MaskConfig addJsonField(String fieldName) {
            // Matches fieldName":"value" only when the value is a non-empty quoted string with no
            // quote inside. For example, {"password":"abc"} becomes {"password":"******"}. Numbers
            // and "" are not matched. The name goes into the regex unescaped.
            patterns.add(new MaskPattern(
                fieldName,
                fieldName + "\":\"[^\"]+\"",
                fieldName + "\":\"{mask}\""
            ));
            return this;
        }
        
        public MaskConfig addUrlParameter(String paramName) {
            // The value runs up to the next "&" or the end of the string. For example,
            // access_token=xyz&a=1 becomes access_token=******&a=1.
            patterns.add(new MaskPattern(
                paramName,
                paramName + "=[^&]+",
                paramName + "={mask}"
            ));
            return this;
        }
        
        public MaskConfig addCustomPattern(String field, String searchPattern, String replacementPattern) {
            // searchPattern is a Java regex. replacementPattern may hold "{mask}" and group
            // references such as $1.
            patterns.add(new MaskPattern(field, searchPattern, replacementPattern));
            return this;
        }
        
        public MaskConfig setMaskString(String maskString) {
            this.maskString = maskString;
            return this;
        }
        
        public List<MaskPattern> getPatterns() {
            return patterns;
        }
        
        public String getMaskString() {
            return maskString;
        }
    }
    
    /**
     * 对字符串进行脱敏
     * @param input 待脱敏的字符串
     * @param config 脱敏配置
     * @return 脱敏后的字符串
     */
    public static String maskSensitiveInfo(String input, MaskConfig config) {
        // Null or empty input is returned unchanged, without reading the config.
        if (input == null || input.isEmpty()) {
            return input;
        }
        
        String result = input;
        for (MaskPattern pattern : config.getPatterns()) {
            result = result.replaceAll(pattern.getSearchPattern(), 
                                       pattern.getReplacement(config.getMaskString()));
        }
        
        return result;
    }
    
    // 默认配置
    public static final MaskConfig DEFAULT_CONFIG = new MaskConfig()
        .setMaskString("******")
        .addJsonField("password")
        .addJsonField("token")
        .addUrlParameter("access_token");
    
    /**
     * 使用默认配置对字符串进行脱敏
     * @param input 待脱敏的字符串
     * @return 脱敏后的字符串
     */
    public static String maskSensitiveInfo(String input) {
        return maskSensitiveInfo(input, DEFAULT_CONFIG);
    }
}
