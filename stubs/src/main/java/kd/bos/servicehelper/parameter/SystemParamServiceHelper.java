// Stand-in for the host platform: application parameters per app, org view, org and book, kept in memory.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new HashMap<>();

    public static synchronized void clear() {
        PARAMS.clear();
    }

    /** A copy of the saved parameters; empty when none were saved. */
    public static synchronized Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> saved = PARAMS.get(key(param.getAppId(), param.getViewType(), param.getOrgId(), param.getActBookId()));
        return saved == null ? new HashMap<>() : new HashMap<>(saved);
    }

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        return loadAppParameterFromCache(param).get(name);
    }

    /** The parameters of each org, keyed by the org id's text. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId),
                    loadAppParameterFromCache(new AppParam(param.getAppId(), param.getViewType(), orgId, param.getActBookId())));
        }
        return result;
    }

    public static synchronized void saveAppParameter(String appId, String viewType, Long orgId, Long actBookId, Map<String, Object> params) {
        PARAMS.put(key(appId, viewType, orgId, actBookId), new HashMap<>(params));
    }

    private static String key(String appId, String viewType, Long orgId, Long actBookId) {
        return appId + "|" + viewType + "|" + orgId + "|" + actBookId;
    }
}
