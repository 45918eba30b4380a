// Stand-in for the host platform: who is calling (user, org, tenant) for the current thread.
package kd.bos.context;

import java.util.Locale;

public class RequestContext implements Cloneable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    /**
     * Fixed starting values in this stub, given to every new context; on the platform the context
     * carries the user, org, tenant and account of the signed-in session that made the request.
     */
    private String userId = "1";
    private String userName = "admin";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = "trace";
    private String clientFullContextPath = "http://127.0.0.1:8080/ierp/";
    private String loginIP = "127.0.0.1";
    private String client = "web";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext copy(RequestContext ctx) {
        return ctx.clone();
    }

    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx.clone();
        CURRENT.set(copy);
        return copy;
    }

    @Override
    public RequestContext clone() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String path) {
        this.clientFullContextPath = path;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    private kd.bos.lang.Lang lang;

    public kd.bos.lang.Lang getLang() {
        return lang == null ? kd.bos.lang.Lang.get() : lang;
    }

    public void setLang(kd.bos.lang.Lang lang) {
        this.lang = lang;
    }

    private final Audit audit = new Audit();

    /** What the request is auditing: the service it serves. */
    public Audit getAudit() {
        return audit;
    }

    public static class Audit {
        private String serviceName;

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }
    }

    /** The address the client called this host at. */
    public String getClientUrl() {
        return getClientFullContextPath();
    }
}
