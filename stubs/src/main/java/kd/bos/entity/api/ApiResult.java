// Stand-in for the host platform: the answer of a web API: success, error code, message and data.
package kd.bos.entity.api;

import java.util.Map;

public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    /** Reads the answer from a map with the keys success, errorCode, message and data. */
    public static ApiResult fromMap(Map<?, ?> map) {
        ApiResult r = new ApiResult();
        if (map != null) {
            Object s = map.get("success");
            r.setSuccess(s instanceof Boolean ? (Boolean) s : Boolean.parseBoolean(String.valueOf(s)));
            r.setErrorCode(map.get("errorCode") == null ? null : String.valueOf(map.get("errorCode")));
            r.setMessage(map.get("message") == null ? null : String.valueOf(map.get("message")));
            r.setData(map.get("data"));
        }
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
