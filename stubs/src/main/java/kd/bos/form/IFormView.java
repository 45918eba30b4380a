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

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    void updateView();

    <T extends kd.bos.form.control.Control> T getControl(String key);

    /** Indexes controls added at run time (e.g. to a panel) so that later look-ups find them. */
    default void createControlIndex(java.util.List<kd.bos.form.control.Control> items) {
    }

    IPageCache getPageCache();

    IFormView getView(String pageId);

    IFormView getMainView();

    void close();

    void returnDataToParent(Object data);

    /** Sets the data this form gives back when it closes (without closing it). */
    void setReturnData(Object data);

    /** Asks the client to call back with the name (the view raises clientCallBack). */
    void addClientCallBack(String name);

    Object getReturnData();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message, Integer delay);

    void showErrorNotification(String message, Integer delay);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options,
            ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, String detail, MessageBoxOptions options);

    /** An error notification with links (e.g. "details"); clicking one calls back the listener. */
    void showErrorNotification(String message, java.util.List<MessageBoxLink> links, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            java.util.Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void sendFormAction(IFormView view);

    /** Sets a view made on the server up with its parameter: its plug-ins' initialize and registerListener. */
    void initialize(FormShowParameter parameter);

    <T> T getService(Class<T> type);

    /** The client actions this view has produced so far (messages, notifications...), each a map of "a" and "p". */
    java.util.List<Object> getActionResult();

    void cacheFormShowParameter();

    void updateControlMetadata(String key, java.util.Map<String, Object> config);
}
