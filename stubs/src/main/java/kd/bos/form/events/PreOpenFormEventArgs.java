// Stand-in for the host platform: before a form opens; a plug-in may change its show parameter or cancel it.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    private final FormShowParameter parameter;

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    private String cancelFormShowParameter;

    /** When cancelled, the form to show instead (its parameter as text). */
    public void setCancelFormShowParameter(String cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public String getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
