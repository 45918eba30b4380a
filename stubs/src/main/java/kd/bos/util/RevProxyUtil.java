// Stand-in for the host platform: what the reverse proxy tells about a request (the tenant it was addressed to).
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {
    /** The tenant code the proxy puts in the "tenantcode" header (or parameter); null when absent. */
    public static String getTenantCode(HttpServletRequest request) {
        String code = request.getHeader("tenantcode");
        return code != null ? code : request.getParameter("tenantcode");
    }
}
