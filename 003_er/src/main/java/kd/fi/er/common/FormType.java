/*
 * Assigns each PC or mobile form kind a numeric code held as a string, from "0" to "15" with no
 * value repeated. Being strings, the codes must be compared with equals rather than ==.
 */
package kd.fi.er.common;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 应用中所有的表单类型静态配置
 *
 */
@SdkDeprecated
public class FormType {
    public static final String WEB_LIST = "0"; // PC端列表
    public static final String WEB_FORM = "1"; // PC端表单
    public static final String WEB_BILL = "2"; // PC端单据
    public static final String WEB_REPORT = "3"; // PC报表
    /**
     * Listed with the PC group but numbered 14, after the mobile and shared codes.
     */
    public static final String WEB_MODAL = "14"; // PC模态对话框

    public static final String MOBILE_BILL_LIST = "4"; // 移动端单据列表
    public static final String MOBILE_FORM = "5";// 移动端表单
    public static final String MOBILE_BILL = "6"; // 移动端单据

    public static final String WEB_BASE = "7"; // PC端基础单据
    public static final String MOBILE_BASE = "8";// 移动端基础单据
    public static final String WEB_TREE_LIST = "9";// PC端树型列表
    public static final String MOBILE_BASE_LIST = "10";// 移动端基础列表

    public static final String MOBILE_MAINPAGE_FORM = "11"; // 移动端主界面表单
    public static final String MOBILE_MAINPAGE_LIST = "12";// 移动端主界面列表
    public static final String SHARE_DIALOG = "13";// 共享对话框

    public static final String MOBILE_MODAL = "15"; //移动端模态表单
}
