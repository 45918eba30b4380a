/*
 * Opens a mobile form from the given view with a caption, form id and show type, adding custom
 * parameters and a close callback only when they are supplied.
 */
package kd.fi.er.formplugin.pool.mobile;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

/**
 * 移动端打开页面
 */
public class OpenFormUtil {

    private OpenFormUtil() {
    }

    /**
     * 打开移动端页面
     *
     * @param view 当前页面
     * @param caption 标题
     * @param formId 页面标识
     * @param showType 打开方式
     * @param customParams 自定义参数，可为空
     * @param closeCallBack 关闭回调，可为空
     */
    public static void openMobileFormPage(IFormView view, String caption, String formId, ShowType showType,
                                          Map<String, Object> customParams, CloseCallBack closeCallBack) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(showType);
        // Null parameters or a null callback leave the show parameter's defaults untouched, so
        // callers may pass null for either.
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        // The form is shown from the calling view, which receives the close callback when one was
        // set.
        view.showForm(showParameter);
    }
}
