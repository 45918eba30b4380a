package kd.fi.er.business.log;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 日志混淆工具类
 * 提供异或混淆算法，用于对敏感信息进行混淆处理
 */
public class ObfuscationUtil {
    /**
     * 默认密钥
     */
    private static final String DEFAULT_KEY = "KINGDEE_2025";
    
    /**
     * 异或混淆算法
     * @param input 待混淆的字符串
     * @param key 混淆密钥
     * @return 混淆后的字符串
     */
    public static String xorObfuscate(String input, String key) {
        // Null or empty input is returned as it is. The key must be non-null and non-empty,
        // because its length is used as a modulus.
        if (input == null || input.isEmpty()) {
            return input;
        }
        
        StringBuilder result = new StringBuilder();
        int keyLength = key.length();
        
        for (int i = 0; i < input.length(); i++) {
            char inputChar = input.charAt(i);
            // The key repeats cyclically. With a 4-character key and a 6-character input,
            // positions 4 and 5 reuse key characters 0 and 1.
            char keyChar = key.charAt(i % keyLength);
            char obfuscatedChar = (char) (inputChar ^ keyChar);
            result.append(obfuscatedChar);
        }
        
        return result.toString();
    }
    
    /**
     * 使用默认密钥进行混淆
     * @param input 待混淆的字符串
     * @return 混淆后的字符串
     */
    public static String obfuscate(String input) {
        return xorObfuscate(input, DEFAULT_KEY);
    }
    
    /**
     * 使用默认密钥进行解混淆
     * @param input 待解混淆的字符串
     * @return 解混淆后的字符串
     */
    public static String deobfuscate(String input) {
        // 异或算法是对称的，所以解混淆和混淆使用相同的方法
        return xorObfuscate(input, DEFAULT_KEY);
    }
    
    /**
     * 将混淆后的字符串转换为Base64编码
     * @param input 待编码的字符串
     * @return Base64编码后的字符串
     */
    public static String obfuscateToBase64(String input) {
        String obfuscated = obfuscate(input);
        if (input == null || input.isEmpty()) {
            return input;
        }
        return Base64.getEncoder().encodeToString(obfuscated.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * 将Base64编码的字符串进行解码并解混淆
     * @param input Base64编码的字符串
     * @return 解混淆后的字符串
     */
    public static String deobfuscateFromBase64(String input) {
        byte[] decoded = Base64.getDecoder().decode(input);
        String obfuscated = new String(decoded, StandardCharsets.UTF_8);
        return deobfuscate(obfuscated);
    }
}
