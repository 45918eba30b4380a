// Stand-in for the host platform: sets up the request context of a call that comes from outside (no login session).
package kd.bos.context;

public class RequestContextCreator {
    /** A context for a business-travel supplier's call: the given tenant, data center and user. */
    public static RequestContext createForTripSI(String tenantId, String accountId, String userId) {
        RequestContext ctx = new RequestContext();
        ctx.setTenantId(tenantId);
        ctx.setAccountId(accountId);
        ctx.setUserId(userId);
        RequestContext.set(ctx);
        return ctx;
    }
}
