/*
 * Fills the personal-information area of a bill form from its model: text labels for the applier,
 * org, cost department, cost company, position and phone, and the applier's avatar image. Every
 * read goes through getValue and every write through setText. Between them they tolerate a model
 * without the field and a view without the control, so one helper serves bill layouts that show
 * only part of the area. hiddenChangeApplier treats a missing applierv label as a form with no
 * such area and hides changeapplier.
 */
package kd.fi.er.formplugin.daily.web.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据个人信息区：申请人、部门、岗位、联系方式、费用承担部门与公司的显示
 */
public class ShowUserInfoUtils {

    /**
     * The class holds static helpers only and is not instantiated.
     */
    private ShowUserInfoUtils() {
    }

    /**
     * 按单据的申请人、部门、岗位、电话、承担部门、承担公司设置个人信息区的标签与头像；表单上没有的控件跳过
     */
    public static void initUserInfo(IDataModel model, IFormView view) {
        DynamicObject applier = (DynamicObject) getValue(model, "applier");
        setText(view, "applierv", getName(applier));
        setText(view, "orgv", getName((DynamicObject) getValue(model, "org")));
        setText(view, "costdeptv", getName((DynamicObject) getValue(model, "costdept")));
        setText(view, "costcompanyv", getName((DynamicObject) getValue(model, "costcompany")));
        Object position = getValue(model, "applierpositionstr");
        setText(view, "applierpositionv", position == null ? null : position.toString());
        // tel is cast straight to String, while the position value goes through toString. A null
        // in either field clears its label.
        setText(view, "telv", (String) getValue(model, "tel"));
        Control pic = view.getControl("applierpic");
        // The avatar is set only when an applier is chosen. Its primary key is cast to Long to
        // build the image path.
        if (pic instanceof Image && applier != null) {
            ((Image) pic).setUrl(ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue()));
        }
    }

    /**
     * 表单上没有个人信息区（申请人标签）时，修改申请人按钮也隐藏
     */
    public static void hiddenChangeApplier(IFormView view) {
        if (view.getControl("applierv") == null) {
            view.setVisible(Boolean.FALSE, "changeapplier");
        }
    }

    private static Object getValue(IDataModel model, String key) {
        // Guarding with getProperty means getValue is never called for a field the entity lacks;
        // the caller just sees null.
        return model.getProperty(key) == null ? null : model.getValue(key);
    }

    private static String getName(DynamicObject object) {
        // Reads the localized name property in the current language; a null object gives a null
        // label text.
        return object == null ? null : object.getLocaleString("name").getLocaleValue();
    }

    private static void setText(IFormView view, String key, String text) {
        Control control = view.getControl(key);
        // instanceof is also false for null, so a control missing from the form is skipped without
        // error.
        if (control instanceof Label) {
            ((Label) control).setText(text);
        }
    }
}
