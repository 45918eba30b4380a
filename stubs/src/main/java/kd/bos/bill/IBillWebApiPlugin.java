// Stand-in for the host platform: a bill's web API plug-in, called with the request's parameters.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
