/*
 * Builds and opens a signed MeiTuan H5 login URL. login assembles the query from the app key,
 * enterprise id, a random nonce, a timestamp and the employee number in param. It signs that exact
 * text with the app's RSA private key and appends the URL-encoded signature. process then opens
 * the URL in the form view, or reports a failure when the URL is empty.
 */
package kd.fi.er.business.trip.supplier.meituan.invoke;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.interfaces.RSAPrivateKey;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.meituan.enums.MeiTuanProductTypeEnum;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.supplier.meituan.utils.RsaUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 美团登录
 */
public class MeiTuanLoginInvoke extends AbstractLoginInvoke {
    private static Log logger = LogFactory.getLog(MeiTuanLoginInvoke.class);
    @Override
    public String login() {
        String loginURL = "";

        String productType = MeiTuanProductTypeEnum.SQT_HOME.getName();//产品类型
        String nounce = getNounce();//请求唯一流水，36位
        String appKey = MeiTuanTripUtil.getMeiTuanAppId();//用户apiKey
        Long requestTime = getRequestTime();//请求当前时间:yyyyMMddHHmmss
        String entId = MeiTuanTripUtil.getMeiTuanOrationid();//企业id
        // A missing employee number is sent as an empty staffNo rather than the text "null".
        String staffNo = param.get("employeeNumber") != null ? (String) param.get("employeeNumber"):"";//员工编号
        String signature ="";

        // 请求的拼接参数
        String params = "appKey=" + appKey + "&entId=" + entId + "&nounce=" + nounce + "&productType=" + productType + "&requestTime=" + requestTime + "&staffNo=" + staffNo;
        // The signed string is the same text placed in the URL, with keys in alphabetical order,
        // so any change to the query must keep both in step.
        try {
            //获取商企通的应用私钥进行加密
            RSAPrivateKey rsaPrivateKey = RsaUtil.loadPrivateKey(MeiTuanTripUtil.getAppPrivateKey(true));
            //签名
            signature = RsaUtil.sign(params.getBytes(), rsaPrivateKey);
        } catch (Exception e) {
                // If signing fails, no URL is built and an empty string is returned.
                logger.error("生成签名错误:"+e.getMessage());
                return loginURL;
        }

        // If encoding fails, loginURL stays empty and process reports the failure.
        try {
            loginURL=MeiTuanTripUtil.getMeiTuanH5Url() + "?" + params+ "&signature=" + URLEncoder.encode(signature, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("编号错误:"+e.getMessage());
        }
        logger.info("美团登录URL:"+loginURL);
        return loginURL;

    }

    private Long getRequestTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The current time formatted as yyyyMMddHHmmss in the server's default time zone and
        // parsed as a 14-digit number.
        return Long.valueOf(simpleDateFormat.format(new Date(System.currentTimeMillis())));
    }

    //生成36位的字母+数字
    private static String getNounce() {
        // Letters and digits only, so the nonce needs no URL encoding.
        return RandomStringUtils.random(36, true, true);
    }

    @Override
    protected void process(String loginString) {
        // Expects an IFormView under "view" and opens the URL in that view. An empty URL means the
        // login failed, which is shown instead.
        IFormView formView = (IFormView)param.get("view");
        if (StringUtils.isEmpty(loginString)) {
            formView.showErrorNotification(ResManager.loadKDString("登录美团页面失败，生成签名错误。", "MeiTuanLoginInvoke_0", "fi-er-business", new Object[0]));
            return;
        }
        formView.openUrl(loginString);
    }
}
