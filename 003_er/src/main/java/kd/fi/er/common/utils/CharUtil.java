/*
 * Turns a trailing full stop into a comma: a final "。" becomes "，" and a final "." becomes ",";
 * any other string comes back unchanged.
 */
package kd.fi.er.common.utils;

public class CharUtil {


    /**
     * 只处理字符串末尾的最后一个标点符号的简洁版本
     * 如果末尾的标点"。"则替换为"，"，如果末尾的标点"."则替换为","，否则不进行替换
     * @param input 输入的字符串
     * @return 替换后的字符串
     */
    public static String replaceLastPunctuationConcise(String input) {
        if (input.endsWith("。")) {
            return input.replaceFirst("。$", "，");
        } else if (input.endsWith(".")) {
            return input.replaceFirst("\\.$", ",");
        }
        return input;
    }
}
