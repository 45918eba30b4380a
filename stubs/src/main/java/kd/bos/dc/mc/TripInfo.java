// Stand-in for the host platform: a tenant's registration of a business-travel supplier account (tenant, data center, protocol user).
package kd.bos.dc.mc;

public class TripInfo {
    private String tenantId;
    private String accountId;
    private String user;

    public TripInfo(String tenantId, String accountId, String user) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.user = user;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUser() {
        return user;
    }
}
