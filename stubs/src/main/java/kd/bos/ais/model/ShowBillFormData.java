// Stand-in for the host platform: the data of a "ShowBillForm" action link of the assistant.
package kd.bos.ais.model;

public class ShowBillFormData {
    private String appId;
    private String formId;
    private Object pkId;

    public ShowBillFormData(String appId, String formId, Object pkId) {
        this.appId = appId;
        this.formId = formId;
        this.pkId = pkId;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public Object getPkId() {
        return pkId;
    }
}
