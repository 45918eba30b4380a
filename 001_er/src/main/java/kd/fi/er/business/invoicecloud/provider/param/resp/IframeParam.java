/*
 * Describes how to open an iframe: the page URL, a push socket URL, whether the page is requested
 * with GET, and a map of data to push along with it. It only stores values; nothing is built or
 * checked here.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 返回的打开iframe地址参数
 */
public class IframeParam {

    /**
     * 地址
     */
    private String url;

    /**
     * 推送地址
     */
    private String socketUrl;

    /**
     * 是否get请求
     */
    private boolean isGetMethod = false;

    /**
     * 携带推送数据
     */
    private Map<String, Object> content;

    @SdkDeprecated
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @SdkDeprecated
    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    /**
     * Defaults to false, so the request is not treated as GET unless setGetMethod(true) is called.
     * With this getter and setter, the bean property name is getMethod.
     */
    public boolean isGetMethod() {
        return isGetMethod;
    }

    public void setGetMethod(boolean getMethod) {
        isGetMethod = getMethod;
    }
}
