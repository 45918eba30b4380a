/*
 * Contract for one invoice cloud call. The default doPost overloads serialize a map with fastjson
 * and forward the body, together with desc(), to APIHelper.post.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * 调用发票云的一个接口：execute 发起请求并返回发票云响应的原始字符串，desc 为用于日志的接口描述
 */
public interface Action {

    String execute();

    String desc();

    /**
     * 以json格式提交参数
     */
    default String doPost(String url, Map params) {
        return doPost(url, JSON.toJSONString(params));
    }

    /**
     * 提交请求体，按发票云配置决定是否校验https证书（见 APIHelper.post）
     */
    default String doPost(String url, String body) {
        return APIHelper.post(url, body, desc());
    }
}
