/*
 * Static helpers for mobile bill pages. initViewUserInfo fills the personal info labels and the
 * applier photo, and setExpenseAmount shows the formatted sum of expense amounts. changeApplier
 * opens the applier change form, whose closing returns to the calling plugin under the
 * APPLIER_FORM id.
 */
package kd.fi.er.formplugin.daily.mobile.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;

/**
 * 移动端单据页面的公共显示控制：个人信息、费用金额合计、修改申请人
 */
public class CommonViewControlUtil {

    /**
     * 修改申请人页面，关闭时以同名标识回调
     */
    public static final String APPLIER_FORM = "er_daily_applier_mb";

    private CommonViewControlUtil() {
    }

    /**
     * 个人信息区：标签与申请人头像（imageap_photo）
     */
    public static void initViewUserInfo(IDataModel model, IFormView view) {
        ShowUserInfoUtils.initUserInfo(model, view);
        Control photo = view.getControl("imageap_photo");
        // The photo is set only when the control is an Image, the form has an applier field and an
        // applier is chosen.
        if (photo instanceof Image && model.getProperty("applier") != null) {
            DynamicObject applier = (DynamicObject) model.getValue("applier");
            if (applier != null) {
                ((Image) photo).setUrl(ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue()));
            }
        }
    }

    /**
     * 费用明细金额合计（expenseamount 之和）按单据币别格式化后显示在合计标签 totalamountlab
     */
    public static void setExpenseAmount(IDataModel model, IFormView view) {
        Control control = view.getControl("totalamountlab");
        // Forms without a Label named totalamountlab are left unchanged.
        if (!(control instanceof Label)) {
            return;
        }
        DynamicObjectCollection entries = model.getEntryEntity("expenseentryentity");
        // sumAmountBy adds up expenseamount across the expense entry rows.
        BigDecimal total = AmountChangeUtil.sumAmountBy(entries, "expenseamount");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Without a currency there is no format to apply, so the label is cleared rather than
        // showing an unformatted total.
        if (currency == null) {
            ((Label) control).setText("");
            return;
        }
        AmountFormatsUtil.setAmountLabel((Label) control, currency, total);
    }

    /**
     * 打开修改申请人页面，带上单据标识与当前申请人、公司
     *
     * @param entityName 单据标识
     * @param plugin 接收关闭回调的插件
     * @param view 当前页面
     */
    public static void changeApplier(String entityName, Object plugin, IFormView view) {
        IDataModel model = view.getModel();
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("billformid", entityName);
        // Primary keys, rather than the data objects, are passed to the form.
        customParams.put("applier", ErCommonUtils.getPk(model.getValue("applier")));
        customParams.put("company", ErCommonUtils.getPk(model.getValue("company")));
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(APPLIER_FORM);
        showParameter.setCaption(ResManager.loadKDString("修改申请人", "CommonViewControlUtil_0", "fi-er-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParams(customParams);
        // The plugin given here receives the closed callback, with APPLIER_FORM as the action id
        // that identifies it.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, APPLIER_FORM));
        view.showForm(showParameter);
    }
}
