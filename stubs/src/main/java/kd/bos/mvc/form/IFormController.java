// Stand-in for the host platform: the controller of a form view (loads the form's data, firing the data events).
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
