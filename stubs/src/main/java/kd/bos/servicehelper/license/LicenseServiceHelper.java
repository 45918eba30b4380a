// Stand-in for the host platform: licence service. The stand-in holds no licence: every check refuses.
package kd.bos.servicehelper.license;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String NO_LICENSE = "No licence.";

    public static LicenseCheckResult checkLicenseModules(String bizAppId) {
        return refused();
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refused();
    }

    /** No licensed module. */
    public static Set<String> getLicenseModules() {
        return new HashSet<>();
    }

    /** Licensed user count of a group: none. */
    public static int getTotalNumber(Long groupId) {
        return 0;
    }

    public static boolean updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount) {
        return false;
    }

    /** Deployment mode of the licence; 0 when there is none. */
    public static int getModeType() {
        return 0;
    }

    /** The notice form shown in place of an unlicensed one. */
    public static FormShowParameter buildNoticeFormShowParameter(String title, List<String> details) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_licensenotice");
        parameter.setCaption(title);
        parameter.setCustomParam("details", details);
        return parameter;
    }

    private static LicenseCheckResult refused() {
        LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE, NO_LICENSE);
        // the notice form as the JSON text that FormShowParameter.fromJsonString reads back
        FormShowParameter notice = buildNoticeFormShowParameter(NO_LICENSE, new java.util.ArrayList<>());
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject(true);
        json.put("formId", notice.getFormId());
        json.put("caption", notice.getCaption());
        json.put("customParams", notice.getCustomParams());
        result.setCancelFormShowParameter(json.toJSONString());
        return result;
    }
}
