/*
 * Builds invoice cloud request URLs from paths stored in configuration under fixed keys read
 * through ErStdConfig.get. Most methods go through buildUrl, which calls getBaseBuilder to make a
 * URIBuilder with a scheme from the httpOfPC setting, the API domain as host, the path, an
 * optional access_token and a per-call reqid. It then renders the URL and logs a masked copy.
 * userKeyAction and getEditInvoiceUrlPc instead join strings directly, and several getters fall
 * back to built-in paths when their setting is blank.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Random;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.log.SensitiveDataMasker;
import kd.fi.er.business.utils.ErStdConfig;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.http.client.utils.URIBuilder;

public class AllInvoiceUrl {

    private static Log logger = LogFactory.getLog(AllInvoiceUrl.class);

    /**
     * Configuration keys. Each URL method reads one key and turns the configured path into a full
     * address.
     */
    private static final String KEY_QUERY_INVOICE = "invoicecloud.queryInvoice";
    private static final String KEY_DEL_ACTION = "invoicecloud.delAction";
    private static final String KEY_SELECT_INVOICE_ACTION = "invoicecloud.selectInvoiceAction";
    private static final String KEY_TOKEN_ACTION = "invoicecloud.tokenAction";
    private static final String KEY_UPDATE_INVOICE_STATUS = "invoicecloud.updateInvoiceStatus";
    private static final String KEY_USERKEY_ACTION = "invoicecloud.userKeyAction";
    private static final String KEY_VALIDATE = "invoicecloud.validate";
    private static final String KEY_GET_COMMON_USERKEY = "invoicecloud.getCommonUserKey";
    private static final String KEY_GET_EDIT_INVOICE_URL_PC = "invoicecloud.pc_editinvoice";
    private static final String KEY_EVENT_CODE_URL = "invoicecloud.eventCodeUrl";
    private static final String KEY_HTTP_OF_PC = "invoicecloud.httpOfPC";
    private static final String KEY_UP_LOAD = "invoicecloud.uploadImage";
    // 保存凭证和影像的关联
    private static final String KEY_SAVE_VOUCHER = "invoicecloud.saveVoucher";
    // 删除凭证和影像的关联
    private static final String KEY_DELETE_VOUCHER = "invoicecloud.deleteVoucher";

    //发票云-查询发票查询并集
    private static final String KEY_QUERY_INVOICE_BY_USER = "invoicecloud.queryInvoiceByuser";

    // 删除影像关联（pc端）
    private static final String KEY_DELETE_ATTACH_PAGE_PC = "invoicecloud.deleteattachpagepc";
    // 删除影像关联（mob端）
    private static final String KEY_DELETE_ATTACH_PAGE_MOB = "invoicecloud.deleteattachpagemob";
    // 查询单据关联的发票
    private static final String KEY_QUERY_ATTACH = "invoicecloud.queryattach";

    /**
     * A single shared SecureRandom, used by getRequestId to make the three-digit suffix.
     */
    private static final Random random = new SecureRandom();

    /**
     * 查寻发票详情URL
     *
     * @param token
     * @return
     */
    public static String queryInvoice(String token) {
        String path = ErStdConfig.get(KEY_QUERY_INVOICE);
        return buildUrl(path, token);
    }

    public static String getQueryInvoiceRelativeUrl() {
        // Returns the configured path unchanged, with no scheme, host, token or reqid.
        return ErStdConfig.get(KEY_QUERY_INVOICE);
    }

    /**
     * 删除发票URL
     *
     * @param token
     * @return
     */
    public static String delAction(String token) {
        String path = ErStdConfig.get(KEY_DEL_ACTION);
        return buildUrl(path, token);
    }

    /**
     * 查询发票URL
     *
     * @param token
     * @return
     */
    public static String selectInvoiceAction(String token) {
        String path = ErStdConfig.get(KEY_SELECT_INVOICE_ACTION);
        return buildUrl(path, token);
    }

    /**
     * 查询发票查询并集
     *
     * @param token
     * @return
     */
    public static String selectInvoiceActionByUser(String token) {
        String path = ErStdConfig.get(KEY_QUERY_INVOICE_BY_USER);
        return buildUrl(path, token);
    }


    /**
     * 弃用的发票云更新状态接口
     * */
    @SdkDeprecated
    public static String updateInvoiceStatus(String token) {
        String path = ErStdConfig.get(KEY_UPDATE_INVOICE_STATUS);
        return buildUrl(path, token);
    }

    public static String userKeyAction(String token) {
        String path = ErStdConfig.get(KEY_USERKEY_ACTION);
        // String concatenation instead of URIBuilder: finalUrl supplies the scheme, trimmed domain
        // and path, then the token is appended raw after ?access_token=, with no reqid and no
        // encoding.
        return finalUrl(path) + concatToken(token);
    }

    public static String validate(String token) {
        String path = ErStdConfig.get(KEY_VALIDATE);
        return buildUrl(path, token);
    }

    public static String getCommonUserKey() {
        String path = ErStdConfig.get(KEY_GET_COMMON_USERKEY);
        // With no token, buildUrl adds only the reqid parameter.
        return buildUrl(path);
    }

    public static String upload() {
        String path = ErStdConfig.get(KEY_UP_LOAD);
        return buildUrl(path);
    }

    public static String getEditInvoiceUrlPc() {
        String domainUrl = ErStdConfig.getInvoiceCloudApiDomain();
        // Plain concatenation of the configured iframe protocol, API domain and path. No slash is
        // added or trimmed between domain and path here.
        return ErStdConfig.getInvoiceIframeUrlProtocal() + domainUrl + ErStdConfig.get(KEY_GET_EDIT_INVOICE_URL_PC);
    }

    public static String tokenAction() {
        String path = ErStdConfig.get(KEY_TOKEN_ACTION);
        return buildUrl(path);
    }

    public static String eventCodeUrl() {
        String path = ErStdConfig.get(KEY_EVENT_CODE_URL);
        return buildUrl(path);
    }

    public static String httpOrHttps() {
        String httpOfPC = ErStdConfig.get(KEY_HTTP_OF_PC);
        if (!StringUtils.isBlank(httpOfPC) && StringUtils.equals("http://", httpOfPC)) {
            return httpOfPC;
        }

        return "https://";
    }

    public static String finalUrl(String path) {
        String ip = ErStdConfig.getInvoiceCloudApiDomain();
        StringBuilder finalUrl = new StringBuilder();
        finalUrl.append(httpOrHttps());
        // 去掉域名末尾多余的斜杠
        for (; ip.endsWith("/"); ip = ip.substring(0, ip.length() - 1)) {

        }

        finalUrl.append(ip);
        if (!path.startsWith("/")) {
            finalUrl.append("/");
        }

        finalUrl.append(path);
        logger.info("发票云url：" + finalUrl);
        return finalUrl.toString();
    }

    public static String concatToken(String token) {
        // The token is put in unencoded, and a null token becomes the literal text null.
        return "?access_token=" + token;
    }

    /**
     * 保存凭证和影像的关联
     *
     * @param token
     * @return
     */
    public static String getSaveVoucherUrl(String token) {
        // A blank configured value falls back to the built-in default path.
        String path = org.apache.commons.lang3.StringUtils.defaultIfBlank(ErStdConfig.get(KEY_SAVE_VOUCHER), "/m4/bill/expense/additionalInformation/collect");
        return buildUrl(path, token);
    }

    /**
     * 删除凭证和影像的关联
     *
     * @param token
     * @return
     */
    public static String getDeleteVoucherUrl(String token) {
        String path = org.apache.commons.lang3.StringUtils.defaultIfBlank(ErStdConfig.get(KEY_DELETE_VOUCHER), "/m4/bill/expense/voucher/del");
        return buildUrl(path, token);
    }

    /**
     * 删除影像关联
     * pc端
     *
     * @return
     */
    public static String getDeleteAttachPCPageUrl() {
        String path = StringUtils.defaultIfBlank(ErStdConfig.get(KEY_DELETE_ATTACH_PAGE_PC), "/m4/fpzs/web/bill-attaches/v3");
        return buildUrl(path);
    }

    /**
     * 查询当前单据关联的发票
     *
     * @return
     */
    public static String getQueryAttachUrl() {
        String path = StringUtils.defaultIfBlank(ErStdConfig.get(KEY_QUERY_ATTACH), "/m4/fpzs/bill-attaches");
        return buildUrl(path);
    }

    /**
     * 删除影像关联
     * mob端
     */
    public static String getDeleteAttachMOBPageUrl() {
        String path = StringUtils.defaultIfBlank(ErStdConfig.get(KEY_DELETE_ATTACH_PAGE_MOB), "/m4-web/fpzs/bill-attachments");
        // Built on the API-domain base with no token, then the host is replaced by the mobile H5
        // domain. The scheme and reqid set by getBaseBuilder stay.
        URIBuilder builder = getBaseBuilder(path, "");

        builder.setHost(ErStdConfig.getInvoiceMobH5Domain());
        return buildUrl(builder, path, "");
    }

    /**
     * 拼接发票云域名
     *
     * @param path
     * @param token
     * @return
     */
    public static URIBuilder getBaseBuilder(String path, String token) {
        URIBuilder uriBuilder = new URIBuilder();
        String httpOfPC = ErStdConfig.get(KEY_HTTP_OF_PC);
        if (!StringUtils.isBlank(httpOfPC) && StringUtils.equals("http://", httpOfPC)) {
            uriBuilder.setScheme("http");

        } else {
            uriBuilder.setScheme("https");
        }

        uriBuilder.setHost(ErStdConfig.getInvoiceCloudApiDomain());
        uriBuilder.setPath(path);
        // A blank token leaves access_token out entirely. URIBuilder encodes parameter values when
        // the URI is built.
        if (!StringUtils.isBlank(token)) {
            uriBuilder.addParameter("access_token", token);
        }

        // 请求Id，用于追踪发给发票云的请求
        uriBuilder.addParameter("reqid", getRequestId());
        return uriBuilder;
    }

    public static String buildUrl(String path) {
        // Passes an empty token, so getBaseBuilder adds no access_token.
        return buildUrl(path, "");
    }

    /**
     * 构建请求URL。
     * 使用URIBuilder用于构造请求URI可避免直接字符串拼接导致的一些问题
     *
     * @param path
     * @param token
     * @return
     */
    public static String buildUrl(String path, String token) {
        URIBuilder builder = getBaseBuilder(path, token);
        return buildUrl(builder, path, token);
    }

    /**
     * 使用调用方构建好的builder生成URL
     *
     * @param builder
     * @param path
     * @param token
     * @return
     */
    public static String buildUrl(URIBuilder builder, String path, String token) {
        String url = "";
        try {
            // On URISyntaxException the error is logged and the empty string is returned, so
            // callers must handle an empty URL rather than an exception.
            url = builder.build().toString();
        } catch (URISyntaxException e) {
            logger.error(e);
        }
        // Only the logged text goes through SensitiveDataMasker; the returned URL is unmasked.
        logger.info(SensitiveDataMasker.maskSensitiveInfo(String.format("发票云请求 url：%s", url)));
        return url;
    }

    /**
     * 用【毫秒】+【三位数】作为发票云请求Id
     *
     * @return
     */
    public static String getRequestId() {
        //随机成三位数
        int rand = random.nextInt(900) + 100;
        // nextInt(900) gives 0 to 899, so rand is 100 to 999 and always has three digits. For
        // example, millis 123456 with rand 142 gives 123456142, joined with no separator.
        return String.format("%d%d", System.currentTimeMillis(), rand);
    }
}
