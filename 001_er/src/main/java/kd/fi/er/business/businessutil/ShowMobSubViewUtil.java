/*
 * Opens mobile sub-pages for expense bills: the loan write-off page, the travel application behind
 * a row, and the receiving-account entry page. The target form or entry key is chosen from the
 * bill's entity id, which is tested against reimbursement, loan, application and prepayment kinds
 * in a fixed order. showClearLoanPage and showAccountPage build parameter maps for ShowPageUtils,
 * while the two write-off application methods query the application by bill number and open it
 * themselves in floating style.
 */
package kd.fi.er.business.businessutil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

public class ShowMobSubViewUtil {

    /**
     * Write-off form ids returned by getShowFormId; trip and card-grid trip reimbursements share
     * the trip form.
     */
    private static final String TRIP_REIM_WRITEOFF_FORM_ID = "er_tripreim_writeoff_mb";

    private static final String PUBIC_REIM_WRITEOFF_FORM_ID = "er_pubreim_writeoff_mb";

    private static final String DAILY_REIM_WRITEOFF_FORM_ID = "er_dailyreim_writeoff_mb";

    /**
     * Builds the write-off page parameters and returns them without showing anything. The row
     * index and entry key go into the custom parameters so that the page knows which entry row it
     * works on, and the form status of the calling view is copied in too.
     */
    public static Map<String, Object> showClearLoanPage(IFormView view, int rowIndex) {
        String identifier = ShowMobSubViewUtil.getEntryIdentifier(view);

        Map<String, Object> showParams = new HashMap<>();
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("index", rowIndex);
        customParams.put("entryIdentifier", identifier);
        ShowPageUtils.setFormStatusToCustomParam(customParams, view);
        showParams.put("customParam", customParams);
        Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
        // "exp" is the default, and a licensed "cexp" module (matched case-insensitively)
        // overrides it, so with both licensed the result is "cexp"; the "exp" match only sets the
        // default again.
        String appid = "exp";
        if (CollectionUtils.isNotEmpty(licenseModules)) {
            if (licenseModules.stream().anyMatch(module -> "exp".equalsIgnoreCase(module))) {
                appid = "exp";
            }
            if (licenseModules.stream().anyMatch(module -> "cexp".equalsIgnoreCase(module))) {
                appid = "cexp";
            }
        }
        showParams.put("appId", appid);
        showParams.put("formId", ShowMobSubViewUtil.getShowFormId(view));
        showParams.put("formType", "6");
        showParams.put("needCallBack", Boolean.TRUE);
        return showParams;
    }

    /**
     * Throws IllegalStateException for any entity that is none of the four reimbursement kinds, so
     * showClearLoanPage fails on other bills.
     */
    private static String getShowFormId(IFormView view) {
        String entityId = view.getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return PUBIC_REIM_WRITEOFF_FORM_ID;
        } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return DAILY_REIM_WRITEOFF_FORM_ID;
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return TRIP_REIM_WRITEOFF_FORM_ID;
        }else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            return TRIP_REIM_WRITEOFF_FORM_ID;
        }
        throw new IllegalStateException(String.format("Invalid entity id : %s", entityId));
    }

    /**
     * Public and daily reimbursements keep their write-off rows in "writeoffmoney", and trip and
     * card-grid trip reimbursements keep them in "clearloanentry"; any other entity throws
     * IllegalStateException.
     */
    public static String getEntryIdentifier(IFormView view) {
        String entityId = view.getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "writeoffmoney";
        } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "writeoffmoney";
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "clearloanentry";
        }else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            return "clearloanentry";
        }
        throw new IllegalStateException(String.format("Invalid entity id : %s", entityId));
    }

    /**
     * Finds the travel application named on the given row and, if one matches, opens it read-only
     * in a floating mobile form with the toolbar hidden. No form opens when no bill matches.
     */
    public static void showWriteoffApply(IFormView billView, int index, String formName) {
        IDataModel model = billView.getModel();
        String applyBillNo = (String) model.getValue("applybillno", index);
        String srcBillIdStr = (String) model.getValue("sourceapplybillid", index);
        QFilter qFilter = new QFilter("billno", "=", applyBillNo);
        // The id condition is added only when the stored source id is all digits. It narrows a
        // bill-number match; a null or empty id leaves the number as the only filter.
        if (StringUtils.isNumeric(srcBillIdStr)) {
            qFilter.and("id", "=", Long.valueOf(srcBillIdStr));
        }
        // Only the id is selected, since the id alone is passed to the shown form.
        DynamicObject applyBill = QueryServiceHelper.queryOne("er_tripreqbill", "id", new QFilter[]{qFilter});
        if (applyBill != null) {
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("FormId", "er_tripreqbill_mob");
            customParam.put("Status", BillOperationStatus.VIEW.getValue());
            customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
            customParam.put("isDrawPreViewBill", Boolean.TRUE);
            customParam.put("billId", applyBill.getLong("id"));
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.setCustomParams(customParam);
            // The shown form id differs from the application's mobile form id. That id is passed
            // as the "FormId" custom parameter together with the bill id and view status.
            formShowParameter.setFormId("er_dlbill_tabap_inh");
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            if (StringUtils.isNotEmpty(formName)) {
                formShowParameter.setCaption(formName);
            }
            billView.showForm(formShowParameter);
        }
    }

    /**
     * Builds the receiving-account page parameters and lets extension plugins decide whether it
     * opens. The first non-null result of the ER_EXTCASE_SUPERBEFORESHOWFORM extension decides,
     * and with no result or a null first result the page opens.
     */
    public static void showAccountPage(IFormView view, int rowIndex, String formName, AbstractFormPlugin plugin) {
        IDataModel model = view.getModel();
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        param.put("index", rowIndex);
        paramMap.put("formId", ShowMobSubViewUtil.getReceiveEntryFormId(view));
        paramMap.put("formType", "5");
        if (StringUtils.isNotEmpty(formName)) {
            paramMap.put("formName", formName);
        }
        ShowPageUtils.setFormStatusToCustomParam(param, view);
        paramMap.put("customParam", param);
        paramMap.put("needCallBack", Boolean.TRUE);
        // Extensions get the same map instances that are later shown, so any changes they make to
        // param or paramMap are carried into the opened page.
        Object[] parma = {view, model, param, paramMap};
        Boolean boo = Boolean.TRUE;
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM,
                plugin.getClass(), ShowMobSubViewUtil.getReceiveEntryFormId(view), Boolean.FALSE, parma);
        if (!result.isEmpty() && result.get(0) != null) {
            boo = (Boolean) result.get(0);
        }
        // When the extension returns false the page is not shown and nothing else happens.
        if (boo) {
            ShowPageUtils.showPage(paramMap, plugin);
        }
    }

    /**
     * Maps the bill kind to its mobile receiving-entry form. The checks run in this order, and any
     * entity that matches none of them falls back to the daily reimbursement form.
     */
    public static String getReceiveEntryFormId(IFormView view) {
        String entityId = view.getEntityId();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "er_dailyreimrecentry_mb";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "er_pubreimrecentry_mb";
        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
            return "er_dailyloanrecentry_mb";
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "er_tripreimrecentry_mb";
        } else if (ErEntityTypeUtils.isTripReqBill(entityId)) {
            return "er_triploanrecentry_mb";
        } else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
            return "er_prepayrecentry_mb";
        } else if (ErEntityTypeUtils.isApplyPayBill(entityId)) {
            return "er_applypayrecentry_mb";
        }
        return "er_dailyreimrecentry_mb";
    }

    /**
     * International variant. It filters "er_tripreqbill_inter" the same way and opens the approval
     * form as a bill view by primary key in view status, with "showBillno" set. No form opens when
     * no bill matches.
     */
    public static void showWriteoffApplyInter(IFormView billView, int index, String formName) {
        IDataModel model = billView.getModel();
        String applyBillNo = (String)model.getValue("applybillno", index);
        String srcBillIdStr = (String)model.getValue("sourceapplybillid", index);
        QFilter qFilter = new QFilter("billno", "=", applyBillNo);
        if (StringUtils.isNumeric(srcBillIdStr)) {
            qFilter.and("id", "=", Long.valueOf(srcBillIdStr));
        }

        DynamicObject applyBill = QueryServiceHelper.queryOne("er_tripreqbill_inter", "id", new QFilter[]{qFilter});
        if (applyBill != null) {
            MobileBillShowParameter formShowParameter = new MobileBillShowParameter();
            formShowParameter.setFormId("er_tripreq_inter_approval");
            formShowParameter.setPkId(applyBill.getLong("id"));
            formShowParameter.setBillStatus(BillOperationStatus.VIEW);
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            if (StringUtils.isNotEmpty(formName)) {
                formShowParameter.setCaption(formName);
            }

            formShowParameter.setCustomParam("showBillno", "1");
            billView.showForm(formShowParameter);
        }
    }
}
