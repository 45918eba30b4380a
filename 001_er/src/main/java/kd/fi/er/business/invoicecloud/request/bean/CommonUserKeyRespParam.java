/*
 * Holds the user-key response, with plain getters and setters. The key itself lives in the nested
 * data object, which stays null until it is set.
 */
package kd.fi.er.business.invoicecloud.request.bean;

/**
 * 获取单据userKey的响应：errcode为"0000"表示成功，data.userKey 为结果
 */
public class CommonUserKeyRespParam {

    private String errcode;

    private String description;

    private Data data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Nested payload whose only field is the user key.
     */
    public static class Data {

        private String userKey;

        public String getUserKey() {
            return userKey;
        }

        public void setUserKey(String userKey) {
            this.userKey = userKey;
        }
    }
}
