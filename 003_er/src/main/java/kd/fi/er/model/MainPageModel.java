/*
 * Holds a form id, name, type, callback flag and custom parameter map with plain getters and
 * setters. The constructors chain: the three-argument one passes callBack false to the
 * four-argument one, which passes a new empty HashMap to the five-argument one, so those paths
 * never leave customParam null, while the five-argument constructor stores whatever map it gets,
 * null included.
 */
package kd.fi.er.model;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

public class MainPageModel {
	private String formId; // 需要打开的表单
	private String formName; // 表单名称
	private String formType;// 打开的表单类型
	private Boolean callBack;// 是否需要进行页面回调
	private Map<String, Object> customParam;// 传递更多的自定义参数到目标界面

	@SdkDeprecated
	public String getFormId() {
		return this.formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	@SdkDeprecated
	public String getFormName() {
		return this.formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	@SdkDeprecated
	public String getFormType() {
		return this.formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	@SdkDeprecated
	public Boolean getCallBack() {
		// Unlike FormModel there is no false default; this is null only after setCallBack(null),
		// since every constructor boxes a primitive.
		return this.callBack;
	}

	public void setCallBack(Boolean callBack) {
		this.callBack = callBack;
	}

	@SdkDeprecated
	public Map<String, Object> getCustomParam() {
		return this.customParam;
	}

	public void setCustomParam(Map<String, Object> customParam) {
		this.customParam = customParam;
	}

	@SdkDeprecated
    public MainPageModel(String formId, String formName, String formType, boolean callBack, Map<String, Object> customParam) {
        this.formId = formId;
        this.formName = formName;
        this.formType = formType;
        this.callBack = callBack;
        this.customParam = customParam;
    }

	@SdkDeprecated
    public MainPageModel(String formId, String formName, String formType) {
        this(formId, formName, formType, false);
    }

	@SdkDeprecated
    public MainPageModel(String formId, String formName, String formType, boolean callBack) {
        // The fresh HashMap is mutable, so entries can be added through getCustomParam() without a
        // null check.
        this(formId, formName, formType, callBack, new HashMap<>());
    }
	
}
