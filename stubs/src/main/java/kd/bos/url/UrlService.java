// Stand-in for the host platform: the addresses under which this host is reached, from the request context.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {

    /** The context address without the trailing slash. */
    public static String getDomainContextUrl() {
        String path = RequestContext.get().getClientFullContextPath();
        if (path == null) {
            return "";
        }
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }

    public static String getMobileDomainContextUrl() {
        return getDomainContextUrl();
    }

    public static String getImageFullUrl(String path) {
        return join(path);
    }

    public static String getAttachmentPreviewUrl(String path) {
        return join(path);
    }

    private static String join(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + (path.startsWith("/") ? path : "/" + path);
    }
}
