/*
 * Describes a form to open and turns it into a platform FormShowParameter through
 * getFormShowParameter. The string code in formType drives everything: getShowType, getTemplateId
 * and getTargetKey each fill their field from that code on first read when nothing was set, and
 * keep that value afterwards, while getFormShowParameter picks the parameter class from the same
 * code and then reads those getters. Explicit setters win over derived values, but a value already
 * derived is not recomputed when formType later changes, so set formType first. A null formType
 * makes these switches throw NullPointerException once they are reached.
 */
package kd.fi.er.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkDeprecated;

@KSObject
public class FormModel implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String formId;
    private String formName;
    private String formType;
    /**
     * Boxed so it can be null; getCallBack, getLookup and getCloseCurrentPage report a null as
     * false.
     */
    private Boolean callBack;
    private Map<String, Object> customParam;
    private ShowType showType;
    private String templateId;
    private Boolean lookup;
    /**
     * Replaced by each getFormShowParameter call whose code is listed there; there is no setter.
     */
    private FormShowParameter formShowParameter;
    private String targetKey;
	private ListFilterParameter listFilterParameter;
	private Boolean closeCurrentPage;
	
	/**
	 * Integer.MIN_VALUE marks the size as unset; getFormShowParameter applies a size only when
	 * width and height are both above it.
	 */
	private int width = Integer.MIN_VALUE;
	private int height = Integer.MIN_VALUE;
	/**
	 * Passed to setShowTitle on every built parameter, so a title is shown unless turned off.
	 */
	private boolean showTitle = true;

    /**
     * Defaults to code "14", which getShowType maps to Modal and getFormShowParameter to a plain
     * FormShowParameter, with no template id or target key derived.
     */
    public FormModel(String formId){
        this.formId = formId;
        this.callBack = false;
        this.formType = "14";
    }
    
    @SdkDeprecated
    public FormModel(String formId,String formName,String formType){
    	this(formId, formName, formType, false);
    }
    
    @SdkDeprecated
    public FormModel(String formId,String formName,String formType, boolean callBack){
        this(formId, formName, formType, callBack, null);
    }
    
    /**
     * formType is not checked here; a null value reaches the switches in the code-driven getters.
     */
    @SdkDeprecated
    public FormModel(String formId,String formName,String formType, boolean callBack, Map<String, Object> customParam){
        this.formId = formId;
        this.formName = formName;
        this.formType = formType;
        this.callBack = callBack;
        this.customParam = customParam;
    }

    @KSMethod
    @SdkDeprecated
    public String getFormId() {
        return formId;
    }
    
    public void setFormId(String formId) {
        this.formId = formId;
    }
    
    public String getFormName() {
        return formName;
    }
    
    public void setFormName(String formName) {
        this.formName = formName;
    }
    
    public String getFormType() {
        return formType;
    }
    
    public void setFormType(String formType) {
        this.formType = formType;
    }
    
    @KSMethod
    @SdkDeprecated
    public Boolean getCallBack() {
    	if (callBack == null) {
    		return Boolean.FALSE;
    	}
        return callBack;
    }

    @SdkDeprecated
    public void setCallBack(Boolean callBack) {
        this.callBack = callBack;
    }

    @SdkDeprecated
    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    @SdkDeprecated
    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    /**
     * Derives and caches the show type on first call when none was set: for example "2" gives
     * MainNewTabPage, "15" gives Modal, "6" gives Floating and "11" gives NewWindow. Codes not
     * listed, such as "13", leave it null, so the switch runs again on each call.
     */
    public ShowType getShowType() {
    	if(showType == null) {
    		 switch (formType) {
	            case "7":
	            case "2":
	            case "1":
	            case "0":
	            case "3":
	            case "9":
	                showType = ShowType.MainNewTabPage;
	                break;
	            case "14":
	            case "15":
	                showType = ShowType.Modal;
	                break;
	            case "8":
	            case "10":
	            case "6":
	            case "4":
	            case "5":
	                showType = ShowType.Floating;
	                break;
	            case "11":
	            case "12":
	                showType = ShowType.NewWindow;
	                break;
	            default:
	                break;
    		}
    	}
        return showType;

    }

    @SdkDeprecated
    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /**
     * Only codes "0", "9", "10", "4" and "12" derive a template id; for others it stays null. The
     * list branch of getFormShowParameter opens this value as the form id, e.g. code "0" opens
     * "bos_list" with the model's form id passed as the bill form id.
     */
    public String getTemplateId() {
    	if(templateId == null) {
    		switch (formType) {
	            case "0":
	                templateId = "bos_list";
	                break;
	            case "9":
	                templateId = "bos_treelist";
	                break;
	            case "10":
	                templateId = "er_basetemplate";
	                break;
	            case "4":
	            case "12":
	                templateId = "er_billtemplate";
	                break;
	            default:
	                break;
	        }
    	}
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public Boolean getLookup() {
        if (lookup == null) {
            return Boolean.FALSE;
        }
        return lookup;
    }

    public void setLookup(Boolean lookup) {
        this.lookup = lookup;
    }

    /**
     * 按表单类型构建表单参数
     *
     * @return FormShowParameter
     */
    @KSMethod
    @SdkDeprecated
    public FormShowParameter getFormShowParameter() {
        // Each call builds a new parameter for a listed code, e.g. "3" gives a
        // ReportShowParameter; for a code not listed no object is built and the field keeps the
        // one from the previous call.
        switch (formType) {
            case "0":
            case "9":
                formShowParameter = new ListShowParameter();
                break;
            case "1":
            case "14":
            	formShowParameter = new FormShowParameter();
            	break;
            case "2":
                formShowParameter = new BillShowParameter();
                break;
            case "3":
                formShowParameter = new ReportShowParameter();
                break;
            case "7":
                formShowParameter = new BaseShowParameter();
                break;
            case "5":
            case "11":
                formShowParameter = new MobileFormShowParameter();
                break;
            case "6":
                formShowParameter = new MobileBillShowParameter();
                break;
            case "4":
            case "10":
            case "12":
                formShowParameter = new MobileListShowParameter();
                break;
            case "8":
                formShowParameter = new MobileBaseShowParameter();
                break;
            case "13":
            case "15":
                formShowParameter = new MobileFormShowParameter();
                break;
            default:
                break;
        }
        // List parameters open the template form and carry the model's form id as the bill form
        // id, plus the lookup flag and filter; every other type opens the form id directly.
        if (formShowParameter instanceof ListShowParameter) {
        	ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
        	listShowParameter.setBillFormId(getFormId());
            listShowParameter.setFormId(getTemplateId());
            listShowParameter.setLookUp(getLookup());
            listShowParameter.setListFilterParameter(getListFilterParameter());
        }else {
        	 formShowParameter.setFormId(getFormId());
        }

        formShowParameter.getOpenStyle().setShowType(getShowType());
        formShowParameter.getOpenStyle().setTargetKey(getTargetKey());
        formShowParameter.setCaption(getFormName());
        // Entries are added into the parameter's own map, so a null map is skipped and keys
        // already present there are overwritten.
        if (getCustomParam() != null) {
            formShowParameter.getCustomParams().putAll(getCustomParam());
        }
        formShowParameter.getOpenStyle().setShowType(getShowType());
        
        // With width 800 and height 600 the inline style gets "800" and "600"; setting only one of
        // them leaves the size untouched.
        if (this.width > Integer.MIN_VALUE && this.height > Integer.MIN_VALUE) {
			StyleCss inlineStyleCss = new StyleCss();
			inlineStyleCss.setWidth(String.valueOf(this.width));
			inlineStyleCss.setHeight(String.valueOf(this.height));
			formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
		}
        formShowParameter.setShowTitle(this.showTitle);
        return formShowParameter;

    }

    /**
     * Codes "7", "2", "1", "0", "3" and "9", the same ones getShowType maps to MainNewTabPage,
     * derive "_submaintab_"; other codes leave the key null unless set.
     */
    public String getTargetKey() {
    	if (targetKey == null) {
    		switch (formType) {
	            case "7":
	            case "2":
	            case "1":
	            case "0":
	            case "3":
	            case "9":
	                targetKey = "_submaintab_";
	                break;
	            default:
	                break;
	        }
    	}
        return targetKey;
    }

    @SdkDeprecated
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

	/**
	 * No default; only the list branch of getFormShowParameter reads it, and passes null through
	 * as is.
	 */
	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	public Boolean getCloseCurrentPage() {
		if (closeCurrentPage == null) {
            return Boolean.FALSE;
        }
		return closeCurrentPage;
	}

	public void setCloseCurrentPage(Boolean closeCurrentPage) {
		this.closeCurrentPage = closeCurrentPage;
	}

	/**
	 * 获取自定义宽度
	 *
	 * @return 宽度
	 */
	public int getWidth() {
		// Returns Integer.MIN_VALUE until set, which means no custom size.
		return width;
	}

	/**
	 * 设置自定义宽度
	 *
	 * @param width 宽度
	 */
	@SdkDeprecated
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * 获取自定义高度
	 *
	 * @return 高度
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * 设置自定义高度
	 *
	 * @param height 高度
	 */
	@SdkDeprecated
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 获取弹窗样式 True：显示，False：不显示
	 *
	 * @return 弹窗样式
	 */
	public boolean isShowTitle() {
		return showTitle;
	}

	/**
	 * 设置弹窗样式 True：显示，False：不显示
	 *
	 * @param showTitle 弹窗样式
	 */
	@SdkDeprecated
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
}
