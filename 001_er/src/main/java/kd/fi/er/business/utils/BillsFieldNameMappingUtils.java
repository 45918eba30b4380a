package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Field keys are held in public static fields shared by every caller. They reflect whichever view
 * last called loanClearEntryCheck, so a caller holds the class's lock across the check and its
 * reads of the keys.
 */
public class BillsFieldNameMappingUtils {

    /**
     * All keys stay null until loanClearEntryCheck matches a trip or daily reimbursement form, and
     * are null again after it is called for a view that matches neither.
     */
    public static String entryKey = null;
    public static String loanClearKey = null;
    public static String entryCurrencyKey = null;
    public static String loanClearCurrencyKey = null;
    public static String entryExchangerateKey = null;
    public static String approveAmtOriKey = null;
    public static String approveAmtKey = null;
    public static String checkAmtOriKey = null;
    public static String checkAmtKey = null;
    public static String loanBalanceOriAmtkey = null;
    public static String loanBalanceAmtkey = null;
    public static String encashAmtKey = null;

    /**
     * 提供根据不同界面设置不同的单据体字段的的名字
     * @param view
     */
    @Deprecated
    public static synchronized void loanClearEntryCheck(IFormView view) {
        // The trip check runs first. If neither branch matches, every key is cleared.
        if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())||ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())) {
            loanClearKey = "clearloanentry";
            entryKey = "tripentry";
            entryCurrencyKey = "tripcurrency";
            loanClearCurrencyKey = "loancurrency";
            entryExchangerateKey = "tripexchangerate";
            approveAmtOriKey = "tripapporiamount";
            approveAmtKey = "tripappamount";
            checkAmtOriKey = "loanclearoriamount";
            checkAmtKey = "loanclearamount";
            loanBalanceOriAmtkey = "loanoribalanceamount";
            loanBalanceAmtkey = "loanaccbalanceamount";
            encashAmtKey = "encashamount";
        } else if (isDailyReimburse(view)) {
            loanClearKey = "writeoffmoney";
            entryKey = "expenseentryentity";
            entryCurrencyKey = "entrycurrency";
            loanClearCurrencyKey = "loancurrency";
            entryExchangerateKey = "exchangerate";
            approveAmtKey = "expeapprovecurramount";
            approveAmtOriKey = "expeapproveamount";
            checkAmtOriKey = "accloanamount";
            checkAmtKey = "curraccloanamount";
            loanBalanceOriAmtkey = "loanamount";
            loanBalanceAmtkey = "currloanamount";
            encashAmtKey = "payamount";
        } else {
            entryKey = loanClearKey = entryCurrencyKey = loanClearCurrencyKey = entryExchangerateKey = approveAmtOriKey = null;
            approveAmtKey = checkAmtOriKey = checkAmtKey = loanBalanceOriAmtkey = loanBalanceAmtkey = encashAmtKey = null;
        }
    }

    /**
     * This matches either daily reimbursement form, or any form derived from one of them through
     * bos_formmeta parents.
     */
    public static boolean isDailyReimburse(IFormView view) {
        return compareByTree(view.getFormShowParameter().getFormId(), "er_dailyreimbursebill",
                "er_dailyreimbursebil_ssc");
    }

    @SdkDeprecated
    public static boolean isTripReimburse(IFormView view) {
        return ErEntityTypeUtils.isTripReimburseBill(view.getEntityId());
    }

    /** 根据bos_formmeta递归判断表单是否为指定表单或者是其子表单
     * @param formid 被比较表单id
     * @param compareForms 比较的基础表单（可变长参数，可传多个，被比较表单只要是其中一个或者其子表单即为true）
     * */
    public static boolean compareByTree(String formid, String ... compareForms) {
        // formid must not be null. With no compareForms, the parent chain is still walked and the
        // result is false.
        boolean eq = false;
        for (String compareForm : compareForms) {
            // eq only becomes true through equals, so the loop returns on the first direct match.
            eq = eq || formid.equals(compareForm);
            if (eq) {
                return eq;
            }
        }
        QFilter filter = new QFilter("number","=",formid);
        DynamicObject formmeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,parentid.number", new QFilter[]{filter});
        // For an unknown mobile id, a second lookup is tried with "_mob" removed. For example,
        // "er_dailyreimbursebill_mob" is looked up as "er_dailyreimbursebill". Every occurrence is
        // removed, not only the suffix.
        if(formmeta ==null && formid.endsWith("_mob")){
            filter = new QFilter("number","=",formid.replace("_mob",""));
            formmeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,parentid.number", new QFilter[]{filter});
        }
        // Recursion climbs one parent per call. It returns false when the form has no metadata or
        // the chain ends with no match.
        if (formmeta != null && formmeta.get("parentid") != null) {
            return compareByTree(formmeta.getString("parentid.number"), compareForms);
        }
        return eq;
    }

}
