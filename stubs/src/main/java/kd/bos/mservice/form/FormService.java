// Stand-in for the host platform: the form service (which app owns a form).
package kd.bos.mservice.form;

public interface FormService {
    String getAppId(String formId);
}
