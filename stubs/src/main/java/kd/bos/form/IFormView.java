// Stand-in for the host platform: a form on screen, with its model, its show parameter and what it shows.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    String getFormId();

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    void openUrl(String url);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void updateView();
}
