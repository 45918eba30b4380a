/*
 * Opens platform forms, lists and bills from plugin code. The Map-based entry points turn loose
 * parameters into a FormModel, taking a default form type when formType is absent. Every path then
 * goes through the IFormView overload, which attaches the close callback, shows the form and may
 * close the current page. The parent and child pages share state through the formStatus custom
 * parameter: the parent writes it with setFormStatusToCustomParam and the mobile child reads it
 * back with setMobilePageFormStatus.
 */
package kd.fi.er.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.model.FormModel;

/**
 * 打开页面的公共方法。页面由FormModel（或同样含义的参数Map）描述：formId、formName、formType（见FormType）、
 * needCallBack（需要回调时以插件为监听、以formId为回调标识）、customParam。
 * 子页面的状态随父页面：父页面把自己的状态放入自定义参数formStatus，子页面据此设置状态。
 */
public class ShowPageUtils {

    /** 父页面状态的自定义参数 */
    private static final String FORM_STATUS = "formStatus";

    /**
     * Builds a callback only when the model asks for one. The plugin becomes the listener and the
     * formId becomes the action id that it sees on close.
     */
    public static void showPage(FormModel formModel, AbstractFormPlugin formPlugin) {
        CloseCallBack callBack = formModel.getCallBack() ? new CloseCallBack(formPlugin, formModel.getFormId()) : null;
        showPage(formModel, formPlugin.getView(), callBack);
    }

    /**
     * Uses the caller's callback as given, ignoring the model's needCallBack flag; null means no
     * callback.
     */
    public static void showPage(FormModel formModel, AbstractFormPlugin formPlugin, CloseCallBack callBack) {
        showPage(formModel, formPlugin.getView(), callBack);
    }

    /**
     * 在视图上打开页面，callBack不为空时关闭后回调
     */
    public static void showPage(FormModel formModel, IFormView view, CloseCallBack callBack) {
        // The callback must be set on the parameter before showForm, because the parameter is
        // handed over at that point.
        FormShowParameter parameter = formModel.getFormShowParameter();
        if (callBack != null) {
            parameter.setCloseCallBack(callBack);
        }
        view.showForm(parameter);
        // The current view is closed only after the new form has been requested, so closing cannot
        // cut off the show.
        if (formModel.getCloseCurrentPage()) {
            view.close();
        }
    }

    /**
     * 按参数打开页面：formId、formName、formType、needCallBack、customParam
     */
    public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        // Passes a null default, so a map without formType builds a model with a null form type.
        showPage(toFormModel(paramMap, null), formPlugin);
    }

    /**
     * 打开PC端表单（未指定表单类型时）
     */
    public static void showWebForm(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        showPage(toFormModel(paramMap, FormType.WEB_FORM), formPlugin);
    }

    /**
     * 打开PC端列表（未指定表单类型时）
     */
    public static void showWebList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        showPage(toFormModel(paramMap, FormType.WEB_LIST), formPlugin);
    }

    /**
     * 打开移动端表单（未指定表单类型时）
     */
    public static void showMobileForm(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        showPage(toFormModel(paramMap, FormType.MOBILE_FORM), formPlugin);
    }

    /**
     * 打开移动端单据列表（未指定表单类型时）
     */
    public static void showMobileBillList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        showPage(toFormModel(paramMap, FormType.MOBILE_BILL_LIST), formPlugin);
    }

    /**
     * 在新页签中以查看状态打开关联单据
     */
    public static void openLinkedForm(Object pkId, String formId, IFormView view) {
        // Takes pkId as an Object, so the caller's key type is passed through unchanged; compare
        // openBill, which parses a string.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 在主页面打开应用下的单据
     */
    public static void openBill(String appId, String entityName, String billId, IFormView rootView) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setAppId(appId);
        parameter.setFormId(entityName);
        // billId must be a decimal long; text such as "" or "12a" throws NumberFormatException
        // before anything is shown.
        parameter.setPkId(Long.valueOf(billId));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rootView.showForm(parameter);
    }

    /**
     * 把页面的状态放入要打开的子页面的自定义参数
     */
    public static void setFormStatusToCustomParam(Map<String, Object> customParams, IFormView view) {
        // A parent opened without a status adds no entry, and the child then keeps its own status.
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (status != null) {
            // Stores the enum name, for example "EDIT", which setMobilePageFormStatus turns back
            // with valueOf.
            customParams.put(FORM_STATUS, status.name());
        }
    }

    /**
     * 移动端子页面按父页面传来的状态设置自己的状态
     */
    public static void setMobilePageFormStatus(IFormView view) {
        // Reads back what setFormStatusToCustomParam stored on the parent side.
        Object status = view.getFormShowParameter().getCustomParam(FORM_STATUS);
        if (status != null) {
            // Any value that is not an exact OperationStatus name throws IllegalArgumentException.
            view.getFormShowParameter().setStatus(OperationStatus.valueOf(status.toString()));
        }
    }

    /**
     * Copies customParam key by key into a new map, with keys turned into strings by
     * String.valueOf. A customParam that is not a Map is ignored and gives an empty map.
     */
    private static FormModel toFormModel(Map<String, Object> paramMap, String defaultFormType) {
        Object formType = paramMap.get("formType");
        Map<String, Object> customParam = new HashMap<>();
        Object params = paramMap.get("customParam");
        if (params instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                customParam.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        // formId and formName are cast, so a non-String value throws ClassCastException.
        // needCallBack counts only when it is Boolean.TRUE, so the string "true" gives false.
        FormModel model = new FormModel((String) paramMap.get("formId"), (String) paramMap.get("formName"),
                formType == null ? defaultFormType : formType.toString(),
                Boolean.TRUE.equals(paramMap.get("needCallBack")), customParam);
        // A list template named by the caller (templateId) replaces the form type's default one.
        if (paramMap.get("templateId") != null) {
            // Cast as well: the value under templateId must be a String.
            model.setTemplateId((String) paramMap.get("templateId"));
        }
        // A show type named by the caller (showType) replaces the form type's default one.
        if (paramMap.get("showType") != null) {
            // The value must already be a ShowType constant, not its name as text.
            model.setShowType((ShowType) paramMap.get("showType"));
        }
        return model;
    }
}
