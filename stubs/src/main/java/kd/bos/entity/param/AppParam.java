// Stand-in for the host platform: which application parameters to read (app, org view, org, accounting book).
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getActBookId() {
        return actBookId;
    }
}
