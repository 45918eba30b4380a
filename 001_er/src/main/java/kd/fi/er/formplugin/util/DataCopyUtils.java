/*
 * Reworks the data model of a bill that has just been copied into a new form, so that stale
 * people, organisations, expense items, exchange rates and amounts are refreshed before the user
 * edits it. handleData is the main entry point. It stamps the PC or mobile origin, refreshes the
 * applier and organisation data, clears frozen cost-bearing orgs, and then dispatches on the
 * entity name to one per-bill routine. That routine clears disabled or no-longer-allowed expense
 * items and recomputes row exchange rates. A shared tail then rebuilds approval, receive and
 * payment totals. afterCopyBill is a separate pass: it trims or refills account rows, deletes
 * entries listed in needDeleteEntry, and links share-rule rows to expense rows. Every step mutates
 * the one IDataModel it is given and reports to the same IFormView. Several steps bracket their
 * writes with beginInit/endInit and then call updateView on the touched controls.
 */
package kd.fi.er.formplugin.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Only static helpers live here. The only static state is the logger and the constant list of
 * entry names, so any number of forms can call these methods at once without sharing mutable data.
 */
public class DataCopyUtils {

    private static final Log logger = LogFactory.getLog(DataCopyUtils.class);
    /**
     * Property name read as a string from expense items (where "0" marks a disabled item) and as a
     * boolean from settlement types in updateAccountEntry.
     */
    private static final String ENABLE = "enable";
    /**
     * 复制后需要删除的单据体标识
     */
    private static final String[] needDeleteEntry = new String[]{"caspayentry",
        "clearloanentry", "invoiceentry", "invoiceitementry",
        "invoiceandexpense", "writeoffapply", "writeoffmoney",
        "withholdingentry", "writeofftriprelate",
        "sharedetailentry"};

    /**
     * 判断当前操作是否为复制单据。
     *
     * @param view
     * @return
     */
    @SdkDeprecated
    public static Boolean isCopyBill(IFormView view) {

        // A missing parameter counts as not copying. handleData removes this parameter at its end,
        // so for the same view this returns false once handleData has completed.
        Boolean isCopy = (Boolean) view.getFormShowParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是PC端操作
     *
     * @param view
     * @return
     */
    public static boolean isPCView(IFormView view) {
        // Any view that is not an IMobileView counts as PC, including a null view, because
        // instanceof is false for null.
        boolean isPCView = false;
        if (!(view instanceof IMobileView)) {
            isPCView = true;
        }
        return isPCView;
    }

    /**
     * 判断是否是移动端操作
     *
     * @param view
     * @return
     */
    public static boolean isMobView(IFormView view) {
        // Always the exact opposite of isPCView for the same argument. setOriginValue therefore
        // always writes one of its two values.
        boolean isMobView = false;

        if (view instanceof IMobileView) {
            isMobView = true;
        }
        return isMobView;
    }

    /**
     * 信息处理
     *
     * @param model
     * @param view
     */
    @SdkDeprecated
    public static void handleData(IDataModel model, IFormView view) {
        // Run order matters here. updateUserInfo may reset the applier, org and company, and
        // checkCostDept may clear the cost company. Both run before the company check and before
        // the base currency is recomputed, so every later step sees the refreshed header.
        MainEntityType entityType = model.getDataEntityType();
        String entityId = entityType.getName();

        //来源
        setOriginValue(view);

        //更新申请人、申请人部门等信息
        updateUserInfo(model, view);
        // 检查费用承担信息是否被封存.
        checkCostDept(model, view);

        // 其他信息处理
        if (model.getValue("company") == null) {
            // Returning here skips all bill-specific processing and also skips the removal of the
            // "iscopy" parameter at the end, so isCopyBill keeps returning true for this view.
            view.showTipNotification(ResManager.loadKDString("申请人公司或部门信息存在异常，请联系管理员。", "DataCopyUtils_2",
                "fi-er-business", new Object[0]));
            return;
        }
        if (model.getValue("costcompany") != null){
            // The header currency is replaced by the base currency derived from the applier
            // company and the cost company. Every per-bill routine below compares row currencies
            // against this value, so it must be set before the dispatch.
            Long newCurrency = BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"),model.getValue("costcompany"));
            model.setValue("currency", newCurrency);
        }

        logger.info("kd.fi.er.formplugin.util.DataCopyUtils.handleData复制 - " + entityId);

        // The branches are exclusive. A bill type that matches none of them gets only the common
        // steps that follow: write-off type, iscurrency and nothing else type-specific.
        if (ErEntityTypeUtils.isTripReqBill(entityId) || ErEntityTypeUtils.isTripReqBillInter(entityId)) { //出差申请单
            copyReqBill(model, view);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) { //差旅报销单
            copyReimburseBill(model, view);
            refreshOffset(model, view);

        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) { //日常借款单
            copyDailyLoanBill(model, view);
        } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) { //日常报销单
            // Only the copy itself runs between beginInit and endInit. refreshOffset, the
            // deductible-tax display and expItemHandle run afterwards in normal mode, so their
            // writes happen outside the init bracket.
            model.beginInit();
            copyDailyReimBill(model, view);
            model.endInit();
            refreshOffset(model, view);
            CommonServiceHelper.getDeductibleTaxShowType(model, view);
            expItemHandle(model, view);
        } else if (ErEntityTypeUtils.isDailyApplyBill(entityId)) { //日常申请业务单
            copyDailyApplyBill(model, view);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)){//对公费用报销单
            copyPublicReimburseBill(model, view);
            refreshOffset(model, view);
        }else if (ErEntityTypeUtils.isWithholdingBill(entityId)){//预提单
            copyWithholdingBill(model,view);
        }else if (ErEntityTypeUtils.isPrePayBill(entityId)){//预付款申请单
            copyPrePayBill(model, view);
        }

        Object company = model.getValue("company");
        if (company != null) {
            IDataEntityProperty writeOffType = model.getProperty("writeofftype");
            IDataEntityProperty loanCheckType = model.getProperty("loanchecktype");
            // The same company parameter value feeds both writeofftype and loanchecktype. Each is
            // written only when the bill's metadata has that property, so bills without those
            // fields are left untouched.
            String typeFlag = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
            if(writeOffType != null){
                model.setValue("writeofftype",  typeFlag);
            }
            if(loanCheckType != null){
                model.setValue("loanchecktype",  typeFlag);
            }
        }
        //单据复制取付款币种
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            // Defaults to "0" when there is no company. Only the value "1" turns iscurrency on,
            // and never for the card-grid trip reimbursement bill.
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        if ("1".equals(isgetaccountcurrency)) {
            if (!ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                model.setValue("iscurrency", true);
            }
        }

        //日常、预申  公共金额部分
        if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)
                || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // Loan, daily reimbursement, prepay and public reimbursement bills share one amount
            // rebuild: approved amounts from request amounts, then receive amounts from the
            // approved total.
            dailyReimAfterCopyData(model, view, entityId);
        }

        //差旅报销单、出差申请单(普通、国际)金额处理
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId) || ErEntityTypeUtils.isTripReqBill(entityId) ||
                ErEntityTypeUtils.isTripReqBillInter(entityId)) {
            // Both trip reimbursement types and both trip request types get the trip amount
            // rebuild instead. Daily apply and withholding bills get neither.
            tripReimAfterCopyData(model, view);
        }

        //清除复制
        view.getFormShowParameter().getCustomParams().remove("iscopy");
        // The removal alone only changes the in-memory parameter. Caching the show parameter makes
        // later reads of the form parameters also see "iscopy" as gone.
        view.cacheFormShowParameter();
    }

    private static void copyPublicReimburseBill(IDataModel model, IFormView view) {
        // Expense rows are revalidated and re-rated first, and expItemHandle then clears items not
        // related to this bill type. This order means both filters apply to the same refreshed
        // rows. The contract entry is always emptied on copy.
        updateExpEntry(model, view);
        //费用类型页头过滤处理
        expItemHandle(model, view);
        updateAccountEntry(model, view);
        checkProject(model, view);
        CommonServiceHelper.getDeductibleTaxShowType(model, view);
        //清除合同分录
        model.deleteEntryData("contractentry");
    }

    private static void checkProject(IDataModel model, IFormView view) {
    }

    /**
     * 设置来源(PC移动端)
     *
     * @param view
     */
    public static void setOriginValue(IFormView view) {
        // Runs only when the bill's metadata has an "origin" property. Mobile views get 2 and
        // every other view gets 1, since isPCView is true whenever isMobView is false.
        IDataModel model = view.getModel();
        //来源
        if (model.getDataEntity().getDataEntityType().getProperties().get("origin") != null) {
            if (isMobView(view)) {
                model.setValue("origin", 2);
            } else if (isPCView(view)) {
                model.setValue("origin", 1);
            }
        }
    }

    /**
     * 处理复制-出差申请类型的单据
     *
     * @param model
     * @param view
     */
    private static void copyReqBill(IDataModel model, IFormView view) {
        //清除编辑分录
        model.setValue("editentry", 0);

        // A null flag is treated as false, so a bill without an "isloan" or "iscurrency" value
        // skips the amount conversion below.
        Boolean isLoan = (Boolean) model.getValue("isloan");   //是否借款
        isLoan = (isLoan == null) ? false : isLoan;
        Boolean isCurrncy = (Boolean) model.getValue("iscurrency");   //申请单币种和企业本位币不一致时是否转换金额
        isCurrncy = (isCurrncy == null) ? false : isCurrncy;
        //判断出差类型是否可用
        DynamicObject tripType = (DynamicObject) model.getValue("triptype");
        // An unavailable trip type is cleared with a tip, but processing continues. By contrast, a
        // missing currency or company stops the method before the expense items are filtered and
        // before the repayment date is set.
        if (tripType != null && !checkTripType(tripType.getLong("id"))) {
            model.setValue("triptype", null);
            view.showTipNotification(
                    ResManager.loadKDString("出差类型不可用，请重新选择。", "DataCopyUtils_0", "fi-er-business", new Object[0]));
        }

        //申请单币种、费用承担公司、申请人公司币种转换金额-begin
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            view.showErrorNotification(
                    ResManager.loadKDString("请联系管理员设置本位币。", "DataCopyUtils_1", "fi-er-business", new Object[0]));
            return;
        }
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            view.showTipNotification(
                    ResManager.loadKDString("申请人公司或部门信息存在异常，请联系管理员。", "DataCopyUtils_2", "fi-er-business", new Object[0]));
            return;
        }
        // Trip rows are re-rated only for loan requests that are not the international variant and
        // that have conversion enabled. Otherwise the row amounts stay as copied.
        if (isLoan && !ErEntityTypeUtils.isTripReqBillInter(view.getEntityId()) && isCurrncy) {
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            //表头上的币别精度
            int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
            BigDecimal loanAmount = BigDecimal.ZERO;

            Object costCompany = model.getValue("costcompany");
            //处理行程分录的汇率和金额
            String tripQuoteType = "0";     //行程币别与本位币，默认直接
            // Each row gets its rate from the system-parameter lookup with source type 1. A
            // missing rate defaults to 1 and a missing quote type to "0". For example, rows
            // converting to 700 and 50 give a loanAmount of 750, which is written to loanamount,
            // approveamount and amount alike.
            for (int rowIndex = 0; rowIndex < tripEntry.size(); rowIndex++) {
                DynamicObject tripCurrency = (DynamicObject) model.getValue("tripcurrency", rowIndex);   //行程币别
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(
                        company, costCompany, tripCurrency.getLong("id"), currency.getLong("id"), tripEntry,  model.getValue("bizdate"), 1);
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull(
                        (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                tripQuoteType = ObjectUtils
                        .defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
                // The rate is written to the row first and then read back for the amount
                // calculation, so the amount uses whatever value the model holds after the write.
                model.setValue("tripexchangerate", exchangeRate, rowIndex);

                BigDecimal tripOriAmount = (BigDecimal) model.getValue("triporiamount", rowIndex);
                BigDecimal tripAmount = AmountUtils
                        .getCurrencyAmount(tripOriAmount, (BigDecimal) model.getValue("tripexchangerate", rowIndex), currencyPrecision, tripQuoteType);
                loanAmount = loanAmount.add(tripAmount);
                model.setValue("tripquotetype", tripQuoteType, rowIndex);
                model.setValue("tripamount", tripAmount, rowIndex);
                model.setValue("tripaccappamount", tripAmount, rowIndex);
            }
            model.setValue("loanamount", loanAmount);
            model.setValue("approveamount", loanAmount);
            model.setValue("amount", loanAmount);

            // Account rows are re-rated only after the header amounts change, and only inside this
            // loan branch.
            updateAccountEntry(model, view);
        }

        // 费用类型页签过滤处理-begin
        StringBuilder rowReccorder = new StringBuilder();

        //获取行程分录
        DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
        // The returned set holds the ids of the items on these rows that are leaf items, found in
        // one query for the whole entry instead of one per row.
        Set<Long> validItemIDSet = validateNonLeafExpItem(tripEntry,"tripexpenseitem");

        // A disabled item is cleared and its 1-based row number is recorded for the tip. An
        // enabled item that is not a leaf is cleared silently. For example, disabled items on rows
        // 1 and 3 build "1，3，".
        for (int rowIndex = 0; rowIndex < tripEntry.size(); rowIndex++) {
            Object tripexpenseitemOb = model.getValue("tripexpenseitem", rowIndex);   //行程分录费用类型
            if (tripexpenseitemOb != null) {
                DynamicObject tripexpenseitem = (DynamicObject) tripexpenseitemOb;
                String enable = tripexpenseitem.getString(ENABLE);
                if (enable.equals("0")) {  //费用类型不可用
                    model.setValue("tripexpenseitem", null, rowIndex);
                    rowReccorder.append(rowIndex + 1).append('，');
                }
                else if(!validItemIDSet.contains(ErCommonUtils.getPk(tripexpenseitem))){
                    model.setValue("tripexpenseitem", null, rowIndex);
                }
            }
        }
        if (rowReccorder.length() != 0) {
            // Cutting at the last fullwidth comma drops the trailing separator, turning "1，3，"
            // into "1，3" before it is formatted into the message.
            String rows = rowReccorder.toString().substring(0, rowReccorder.lastIndexOf("，"));
            String format = String.format(
                    ResManager.loadKDString("行程信息第%s行存在禁用的费用项目，已清空处理。", "DataCopyUtils_3", "fi-er-business", new Object[0]), rows);
            view.showTipNotification(format);
        }
        // The repayment date is recomputed only for the domestic trip request. The international
        // variant keeps its copied date.
        if(!ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())){
            setRePayDate(model);
        }
        // 费用类型页签过滤处理-end
    }

    /**
     * 处理-复制差旅报销单
     *
     * @param model
     * @param view
     */
    private static void copyReimburseBill(IDataModel model, IFormView view) {
        //清除编辑分录，先判断是否有这个属性
        if (model.getDataEntityType().getProperty("editentry") != null) {
            // Unlike copyReqBill, the property is checked first, because not every trip
            // reimbursement form defines "editentry".
            model.setValue("editentry", 0);
        }

        //判断出差类型是否可用
        DynamicObject tripType = (DynamicObject) model.getValue("triptype");
        if (tripType != null && !checkTripType(tripType.getLong("id"))) {
            model.setValue("triptype", null);
            view.showTipNotification(
                    ResManager.loadKDString("出差类型不可用，请重新选择。", "DataCopyUtils_0", "fi-er-business", new Object[0]));
        }

        MainEntityType entityType = model.getDataEntityType();
        String entityId = entityType.getName();
        // The card-grid variant changes how rates are looked up: it uses source type 5 for both
        // trip and detail rows and passes the trip row as context. The classic form uses 1 for
        // trip rows and 2 for details, with the detail row as context.
        boolean isTripReimburseBillNew = ErEntityTypeUtils.isCardGridTripReimburseBill(entityId);

        //处理账户分录
        updateAccountEntry(model, view);

        Boolean isCurrncy = (Boolean) model.getValue("iscurrency");   //申请单币种和企业本位币不一致时是否转换金额
        isCurrncy = (isCurrncy == null) ? false : isCurrncy;
        //申请单币种、费用承担公司、申请人公司币种转换金额-begin
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            view.showTipNotification(
                    ResManager.loadKDString("请联系管理员设置本位币。", "DataCopyUtils_4", "fi-er-business", new Object[0]));
            return;
        }
        //申请人公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            view.showTipNotification(
                    ResManager.loadKDString("申请人公司或部门信息存在异常，请联系管理员。", "DataCopyUtils_2", "fi-er-business", new Object[0]));
            return;
        } else {
            // Row rates are recomputed only when iscurrency is true. handleData sets that flag
            // only on the classic form and only when the company parameter asks for it, so
            // otherwise this flag comes from the copied bill.
            if (isCurrncy) {
                DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
                Object costCompany = model.getValue("costcompany");
                //表头上的币别精度
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                //处理行程分录的汇率和金额
                for (int rowIndex = 0; rowIndex < tripEntry.size(); rowIndex++) {
                    DynamicObject trip = tripEntry.get(rowIndex);
                    DynamicObject tripCurrency = null;//行程币别
                    // The assignment inside the condition reads the trip currency only when the
                    // row type defines that property. Rows without it skip the trip-level
                    // conversion but still have their details processed.
                    if (trip.getDynamicObjectType().getProperties().containsKey("tripcurrency") && (tripCurrency = trip.getDynamicObject("tripcurrency")) != null) {

                        if (tripCurrency != currency) {
                            Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(
                                    company, costCompany, tripCurrency.getLong("id"), currency.getLong("id"),tripEntry , model.getValue("bizdate"),
                                    isTripReimburseBillNew ? 5 : 1);
                            BigDecimal exchangeRate = ObjectUtils.defaultIfNull(
                                    (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                            String tripQuoteType = ObjectUtils.defaultIfNull(
                                    (String) exchangeRateAndQuoteType.get("quoteType"), "0");
                            logger.info(">>>>>行程汇率 " + exchangeRate);
                            model.setValue("tripexchangerate", exchangeRate, rowIndex);

                            //原币金额
                            BigDecimal tripOriAmount = (BigDecimal) model.getValue("triporiamount", rowIndex);
                            //按汇率计算本币金额
                            BigDecimal tripAmount = AmountUtils.getCurrencyAmount(tripOriAmount,
                                    (BigDecimal) model.getValue("tripexchangerate", rowIndex),
                                    currencyPrecision, tripQuoteType);

                            model.setValue("tripquotetype", tripQuoteType, rowIndex);
                            model.setValue("tripamount", tripAmount, rowIndex);
                            model.setValue("tripappamount", tripAmount, rowIndex);
                        }
                    }

                    //处理行程下费用明细分录的汇率
                    boolean isMonthly = false;  //是否包含月结

                    // Details are scanned in order. Details before the first one with settlement
                    // type "2" already receive new rates before the scan stops.
                    DynamicObjectCollection expenseDetail = trip.getDynamicObjectCollection("entryentity");
                    for (int expRowIndex = 0; expRowIndex < expenseDetail.size(); expRowIndex++) {
                        DynamicObject expItem = expenseDetail.get(expRowIndex);
                        String setType = expItem.getString("settlementtype");
                        if ("2".equals(setType)) {
                            isMonthly = true;
                            break;
                        }

                        DynamicObject expCurrency = expItem.getDynamicObject("entrycurrency");   //费用明细分录的币别
                        if (expCurrency != null && expCurrency != currency) {
                            Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(
                                    company, costCompany, expCurrency.getLong("id"),
                                    currency.getLong("id"), isTripReimburseBillNew ? trip  : expItem , model.getValue("bizdate"), isTripReimburseBillNew ? 5 : 2);
                            BigDecimal exchangeRate = ObjectUtils.defaultIfNull(
                                    (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                            String detailQuoteType = ObjectUtils.defaultIfNull(
                                    (String) exchangeRateAndQuoteType.get("quoteType"), "0");
                            // The two-index form of setValue addresses the detail row expRowIndex
                            // inside the trip row rowIndex.
                            model.setValue("detailquotetype", detailQuoteType, expRowIndex, rowIndex);
                            model.setValue("exchangerate", exchangeRate, expRowIndex, rowIndex);
                        }
                    }

                    // Finding such a detail clears the whole trip entry and stops the outer loop,
                    // so later trip rows are not re-rated. The following item checks then see an
                    // empty entry.
                    if (isMonthly) {
                        view.showTipNotification(ResManager.loadKDString("行程中包含月结，不允许复制。", "DataCopyUtils_5",
                                "fi-er-business", new Object[0]));
                        tripEntry.clear();
                        view.updateView("tripentry");
                        break;
                    }
                }
            }
        }

        CommonServiceHelper.getDeductibleTaxShowType(model, view);
        //差旅报销表头类型过滤处理-begin
        String formId = view.getFormShowParameter().getFormId();
        StringBuilder rowReccorder = new StringBuilder();
        String detailMsgs = "";
        String headMsgs = "";
        // An enabled head item is kept only if it is also a leaf in er_expenseitemedit. A non-leaf
        // item is cleared without adding to headMsgs.
        Object headexpenseitemOb = model.getValue("headexpenseitem");   //费用项目
        if (headexpenseitemOb != null) {
            DynamicObject headexpenseitem = (DynamicObject) headexpenseitemOb;
            String enable = headexpenseitem.getString(ENABLE);
            if (enable.equals("0")) {  //费用类型不可用
                model.setValue("headexpenseitem", null);
                headMsgs = String.format(
                        ResManager.loadKDString("基本信息存在禁用的费用项目，已清空处理。", "DataCopyUtils_6", "fi-er-business",
                                new Object[0]));
            } else {
                DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "id", new QFilter[]{
                        new QFilter("id", "in", headexpenseitem.get("id")), new QFilter("isleaf", "=", Boolean.TRUE)});
                if (item == null) {
                    model.setValue("headexpenseitem", null);
                }
            }
        }
        //差旅报销表头类型过滤处理-end

        //差旅报销/明细分录处理-begin
        //获取行程分录
        DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
        //当前行程信息索引
        int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
        // The valid set covers trip-level items only. Detail items below are checked only for the
        // disabled flag, not for leaf status.
        Set<Long> validItemIDSet = validateNonLeafExpItem(tripEntry,"tripexpenseitem");
        for (int rowIndex = 0; rowIndex < tripEntry.size(); rowIndex++) {
            Object tripexpenseitemOb = model.getValue("tripexpenseitem", rowIndex);   //行程分录费用类型
            if (tripexpenseitemOb != null) {
                DynamicObject tripexpenseitem = (DynamicObject) tripexpenseitemOb;
                String enable = tripexpenseitem.getString(ENABLE);
                if (enable.equals("0")) {  //费用类型不可用
                    model.setValue("tripexpenseitem", null, rowIndex);
                    rowReccorder.append(rowIndex + 1).append('，');

                }
                else if(!validItemIDSet.contains(ErCommonUtils.getPk(tripexpenseitem))){
                    model.setValue("tripexpenseitem", null, rowIndex);
                }
            }

            //处理行程下费用明细分录费用项目
            DynamicObjectCollection reimburseDetails = tripEntry.get(rowIndex).getDynamicObjectCollection("entryentity");
            if (reimburseDetails.size() > 0) {
                List<Integer> needRemoveRows = Lists.newArrayList();
                DynamicObjectCollection needRemoveObs = new DynamicObjectCollection();
                StringBuilder detailReccorder = new StringBuilder();
                // Each detail index j is recorded 1-based in the message. The amount reset below
                // runs for every detail, including those about to be removed.
                for (int j = 0; j < reimburseDetails.size(); j++) {
                    DynamicObject reimburseDetail = reimburseDetails.get(j);
                    DynamicObject tripItemDO = reimburseDetail.getDynamicObject("expenseitem");//费用项目
                    if (tripItemDO != null) {
                        String enable = tripItemDO.getString(ENABLE);
                        if (enable.equals("0")) {  //费用项目不可用
                            //当前行程行
                            if(tripEntryIndex == rowIndex){
                                needRemoveRows.add(j);
                            } else{
                                needRemoveObs.add(reimburseDetail);
                            }
                            detailReccorder.append(j + 1).append('，');
                        }
                    }
                    //先改后还原原币金额，触发金额重算
                    BigDecimal orientryamount = reimburseDetails.get(j).getBigDecimal("orientryamount");
                    // Writing the same value twice would not be a change. The intermediate value
                    // one lower makes the second write a real change, so the amount-dependent
                    // fields of the row are recomputed from the restored amount.
                    model.setValue("orientryamount", orientryamount.subtract(BigDecimal.ONE), j, rowIndex);
                    model.setValue("orientryamount", orientryamount, j, rowIndex);
                }

                //执行删除
                if (!needRemoveRows.isEmpty()) {
                    // Indexes are gathered first and deleted afterwards in one call, so removing a
                    // row does not shift the indexes still to be checked in the loop.
                    model.deleteEntryRows("entryentity",
                            needRemoveRows.stream().mapToInt(Integer::intValue).toArray());
                }
                if (!needRemoveObs.isEmpty()) {
                    reimburseDetails.removeAll(needRemoveObs);
                }
                if (detailReccorder.length() != 0) {
                    String rows = detailReccorder.toString()
                            .substring(0, detailReccorder.lastIndexOf("，"));
                    //差旅报销单（新）
                    if ("er_tripreimbill_grid".equals(formId)) {
                        detailMsgs = String.format(ResManager
                                .loadKDString("第%s行差旅明细存在禁用的差旅项目，已清空处理。", "DataCopyUtils_7", "fi-er-business",
                                        new Object[0]), rows);
                    } else {
                        if (detailMsgs.length() != 0) {
                            detailMsgs +=
                                    "\r\n" + String.format(ResManager
                                            .loadKDString("行程信息第%1$s行中第%2$s行差旅明细存在禁用的差旅项目，已清空处理。", "DataCopyUtils_8",
                                                    "fi-er-business", new Object[0]), rowIndex + 1, rows);
                        } else {
                            detailMsgs += String.format(ResManager
                                    .loadKDString("行程信息第%1$s行中第%2$s行差旅明细存在禁用的差旅项目，已清空处理。", "DataCopyUtils_8",
                                            "fi-er-business", new Object[0]), rowIndex + 1, rows);
                        }
                    }
                }
            }
        }
        //差旅报销/明细分录处理-end

        String msgs = "";
        // The trip-level disabled-item message is built only for forms other than the grid form.
        if (rowReccorder.length() != 0 && !"er_tripreimbill_grid".equals(formId)) {
            String rows = rowReccorder.toString()
                    .substring(0, rowReccorder.lastIndexOf("，"));
            msgs = String.format(
                    ResManager.loadKDString("行程信息第%s行存在禁用的费用项目，已清空处理。", "DataCopyUtils_3", "fi-er-business",
                            new Object[0]), rows);
        }
        //拼接提示消息
        if (msgs.length() != 0 && detailMsgs.length() == 0) {
            view.showTipNotification(msgs);
        } else if (msgs.length() == 0 && detailMsgs.length() != 0) {
            if (headMsgs.length() != 0) {
                detailMsgs = headMsgs + "\r\n" + detailMsgs;
            }
            view.showTipNotification(detailMsgs);
        } else if (msgs.length() != 0 && detailMsgs.length() != 0) {
            view.showTipNotification(msgs + "\r\n" + detailMsgs);
        } else if (headMsgs.length() != 0) {
            view.showTipNotification(headMsgs);
        }

        // Only the classic trip reimbursement bill gets a recomputed repayment date. The card-grid
        // variant does not.
        if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
            setRePayDate(model);
        }
    }

    private static void copyDailyLoanBill(IDataModel model, IFormView view) {
        // The repayment date is set in normal mode before the init bracket. Expense and account
        // rows are then refreshed inside it.
        refreshRepaymentDate(model);
        model.beginInit();
        updateExpEntry(model, view);
        updateAccountEntry(model, view);
        model.endInit();
    }

    /**
     * 复制日常报销单
     *
     * @param model
     * @param view
     */
    private static void copyDailyReimBill(IDataModel model, IFormView view) {
        // Account rows are refreshed before expense rows here, which is the reverse of the prepay
        // and public reimbursement order.
        updateAccountEntry(model, view);
        updateExpEntry(model, view);
    }

    /**
     * 复制日常申请单
     *
     * @param model
     * @param view
     */
    private static void copyDailyApplyBill(IDataModel model, IFormView view) {
        // Apply-bill totals are rebuilt from the copied row amounts first. updateExpEntry then
        // re-rates rows, so the header totals reflect the currency amounts as they were before
        // re-rating.
        updateApplyBillExpEntry(model, view);
        updateExpEntry(model, view);
    }

    private static void copyWithholdingBill(IDataModel model, IFormView view) {
        //预提类型可用性处理
        DynamicObject withholdingType = (DynamicObject) model.getValue("withholdingtype");
        // A disabled withholding type is cleared with a tip. The header field is refreshed on
        // screen either way.
        if (withholdingType != null && !checkWithholdingType(withholdingType.getLong("id"))) {
            model.setValue("withholdingtype", null);
            view.showTipNotification(
                    ResManager.loadKDString("单头存在禁用的预提类型，已清空处理。", "DataCopyUtils_20", "fi-er-business", new Object[0]));
        }
        view.updateView("withholdingtype");

        updateExpEntry(model, view);
        checkProject(model,view);
    }

    private static void copyPrePayBill(IDataModel model, IFormView view) {
        updateExpEntry(model, view);
        // updateExepenseItem runs after updateExpEntry, so each row item that already passed the
        // leaf check is also matched against that row's cost department and cost company.
        updateAccountEntry(model, view);
        updateExepenseItem(model,view);
    }

    private static void updateExepenseItem(IDataModel model, IFormView view) {
        //费用明细分录
        DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        Map<Long, Map<Long, Set<Long>>> expenseItemMap = new HashMap<>(3);
        for(int i =0; i< entry.size(); i++){
            DynamicObject row = entry.get(i);
            DynamicObject entryCostDept = row.getDynamicObject("entrycostdept");
            DynamicObject entryCostCompany = row.getDynamicObject("entrycostcompany");
            DynamicObject expenseitem = row.getDynamicObject("expenseitem");
            // A row lacking its cost department, cost company or item has its item cleared. The
            // row is not reported in any message.
            if(entryCostDept == null || entryCostCompany == null || expenseitem == null){
                model.setValue("expenseitem", null, i);
                continue;
            }
            // The query keeps items related to the prepay bill for the department and visible as
            // base data for the company. Both filters must hold because the second is joined with
            // and.
            BiFunction<Long, Long, Set<Long>> queryFun = (costDeptPk, costCompany) -> {
                QFilter relExpItemsFilter = ExpenseItemServiceHelper.getRelExpItemsFilter("er_prepaybill", costDeptPk);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompany);
                relExpItemsFilter.and(baseDataFilter);
                //先根据费用承担部门过滤，后根据费用承担公司过滤
                return QueryServiceHelper
                        .query("er_expenseitemedit", "id", new QFilter[] {relExpItemsFilter}).stream()
                        .map(e -> e.getLong("id")).collect(Collectors.toSet());
            };

            Long costDeptPk = ErCommonUtils.getPk(entryCostDept);
            Long costCompanyPk = ErCommonUtils.getPk(entryCostCompany);

            Set<Long> relExpItems;
            // A new department gets its own company map. A known department reuses its map and
            // queries only when this company has not been seen with it before.
            if(! expenseItemMap.containsKey(costDeptPk)){
                HashMap<Long, Set<Long>> relExpItemsByCompany = new HashMap<Long, Set<Long>>();
                relExpItems = queryFun.apply(costDeptPk, costCompanyPk);
                relExpItemsByCompany.put(costCompanyPk, relExpItems);
                expenseItemMap.put(costDeptPk, relExpItemsByCompany);
            } else{
                Map<Long, Set<Long>> relExpItemsByCompany = expenseItemMap.get(costDeptPk);

                relExpItems = relExpItemsByCompany.get(costCompanyPk);

                if(relExpItems == null){
                    relExpItems = queryFun.apply(costDeptPk, costCompanyPk);
                    relExpItemsByCompany.put(costCompanyPk, relExpItems);
                }
            }
            // Items outside the allowed set are cleared silently. Items inside it are kept
            // unchanged.
            if(! relExpItems.contains(ErCommonUtils.getPk(expenseitem))){
                model.setValue("expenseitem", null, i);
            }
        }
    }

    /**
     * 获取申请人、申请部门、申请岗位、公司等信息
     *
     * @param model
     * @param view
     */
    public static void updateUserInfo(IDataModel model, IFormView view) {
        String telStr = null;
        String deptStr = null;
        String positionStr = null;
        String applierPicUrl = null;
        String nameStr = null;

        // The copied applier is required. Its id is later replaced by the current user's id when
        // the delegation check below decides to reset it.
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        Long applierId = (Long) applier.getLong("id");

        //当前登录人员
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        //复制单据申请人保留参数
        Object keepapplier = ErCommonUtils
                .getEMParameter(OrgUnitServiceHelper.getRootOrgId(), "keepapplier");
        // The delegation lookup runs only when someone other than the applier is copying the bill.
        // It looks for an enabled record where the current user is trustee for the applier and
        // today lies within the start and end dates.
        if (applierId.longValue() != currentUserID.longValue()) {
            QFilter trustReimFilter = new QFilter("trustee", "=", currentUserID);
            trustReimFilter.and(new QFilter("consignor", "=", applierId));
            trustReimFilter.and(new QFilter("enable", "=", Boolean.TRUE));
            Date currentDate = new Date();
            trustReimFilter.and(new QFilter("startdate", "<=", currentDate));
            trustReimFilter.and(new QFilter("enddate", ">=", currentDate));
            DynamicObject trustReim = BusinessDataServiceHelper
                    .loadSingleFromCache("er_entrustreimburse",
                            "consignor.id", new QFilter[]{trustReimFilter});
            //委托关系不存在或者已过期且保留参数不为复制时,修改申请人信息
            if (trustReim == null && checkIsChangeApplier(model) && !"copy".equals(keepapplier)) {
                view.showTipNotification(ResManager.loadKDString("委托关系已不存在，已重置单据申请人信息为登录人员的信息。", "DataCopyUtils_9", "fi-er-business"
                        , new Object[0]));
                applierId = currentUserID;
                //处理申请人、部门等相关信息
                Map<String, Object> userMap = CommonServiceHelper.getUserMap(applierId);
                DynamicObject org = (DynamicObject) userMap.get("org");
                if (org == null) {
                    view.showTipNotification(
                            ResManager.loadKDString("申请人组织信息异常。", "DataCopyUtils_10", "fi-er-business", new Object[0]));
                } else {
                    model.setValue("org", ErCommonUtils.getPk(org));
                }
                model.setValue("applier", applierId);

                //费用承担部门,费用承担公司
                Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
                Object costdept = billMap.get("costdept");
                Object costcompany = billMap.get("costcompany");
                model.setValue("costdept", ErCommonUtils.getObjectValue(costdept));
                model.setValue("costcompany", ErCommonUtils.getObjectValue(costcompany));

                //触发申请人，更新账户分录
                initAccountEntry(model, view);
            }
            //更新头像
            if (isPCView(view)) {
                Image applierPic = (Image) view.getControl("applierpic");
                Long finalApplierId = applierId;
                Optional.ofNullable(applierPic)
                        .ifPresent(m -> m.setUrl(ErCommonUtils.getUserImageFullPath(finalApplierId)));
            } else {
                Control imageap_photo = view.getControl("imageap_photo");
                if (imageap_photo != null) {
                    ((Image) imageap_photo).setUrl(ErCommonUtils.getUserImageFullPath(applierId));
                }
            }
        }

        //处理申请人、部门等相关信息
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(applierId);
        nameStr = ((OrmLocaleValue) userMap.get("name")).getLocaleValue();
        telStr = (String) userMap.get("tel");

        //组织
        DynamicObject org = (DynamicObject) model.getValue("org");
        //没有上一次选择的组织，将申请人组织、岗位信息赋值
        if (org == null) {
            org = (DynamicObject) userMap.get("org");
            positionStr = (String) userMap.get("applierpositionstr");
        }
        //有上一次选择的组织，判断是否没变化
        else {
            // A copied org is kept only if the applier still holds a position in it, according to
            // bos_userposition. Otherwise it falls back to the applier's default org and position
            // text from the user data.
            QFilter filter = new QFilter("user.id", "=", applierId);
            filter.and(new QFilter("org.id", "=", org.getLong("id")));
            DynamicObject userPosition = BusinessDataServiceHelper
                    .loadSingleFromCache("bos_userposition", "org,position", new QFilter[]{filter});
            if (userPosition == null) {
                //组织信息变更，重置申请人组织信息
                view.showTipNotification(ResManager.loadKDString("组织信息已变更，申请人公司部门信息已重置。", "DataCopyUtils_11",
                        "fi-er-business", new Object[0]));

                org = (DynamicObject) userMap.get("org");
                positionStr = (String) userMap.get("applierpositionstr");
            } else {
                // A missing or unreadable position only raises a tip. positionStr stays null and
                // is still written to the bill below.
                try {
                    ILocaleString position = userPosition.getLocaleString("position");
                    positionStr = position.getLocaleValue();
                } catch (Exception e) {
                    view.showTipNotification(
                            ResManager.loadKDString("申请人职位信息不存在，请联系管理员。", "DataCopyUtils_12", "fi-er-business",
                                    new Object[0]));
                }
            }
        }
        // With no org at all the method stops here, so company, phone, position and the labels
        // keep their copied values.
        if (org == null) {
            view.showTipNotification(
                    ResManager.loadKDString("未找到人员部门信息。", "DataCopyUtils_13", "fi-er-business", new Object[0]));
            return;
        }
        logger.info("model中的org：" + ErCommonUtils.getPk(model.getValue("org")) + ",setvalue的org：" + ErCommonUtils.getPk(org));
        // The org is written in normal mode, and the derived company, phone and position are
        // written inside the init bracket. The company is changed only when the department yields
        // a non-zero id.
        model.setValue("org", ErCommonUtils.getPk(org));
        model.beginInit();
        //部门
        deptStr = org.getString("name");
        Long deptId = (Long) org.getLong("id");
        //公司
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        if (companyId != null && companyId.longValue() != 0L) {
            model.setValue("company", companyId);
        }
        model.setValue("tel", telStr);
        //设置申请人岗位字段值
        model.setValue("applierpositionstr", positionStr);
        model.endInit();
        view.updateView("tel");

        //pc
        if (isPCView(view)) {
            //pc更新组织、电话、申请人信息
            lableSetting(view, "orgv", deptStr);
            lableSetting(view, "telv", telStr);
            lableSetting(view, "applierv", nameStr);
            //设置申请人岗位
            lableSetting(view, "applierpositionv", positionStr);
            //移动端
        } else {
            //更新组织
            lableSetting(view, "lb_org", deptStr);
            if (ErEntityTypeUtils.isTripReqBill(view.getEntityId()) || ErEntityTypeUtils
                    .isTripReimburseBill(view.getEntityId())) {
                lableSetting(view, "label_appiler", nameStr);
            } else {
                lableSetting(view, "lb_name", nameStr);
            }
        }
    }

    private static void lableSetting(IFormView view, String controlName, String controlValue) {
        // A control that is missing or is not a Label is skipped without error.
        Control control = view.getControl(controlName);
        if (control instanceof Label) {
            ((Label) control).setText(controlValue);
        }
    }

    /**
     * 判断费用承担信息是否被封存.
     *
     * @param model
     * @param view
     */
    private static void checkCostDept(IDataModel model, IFormView view) {
        // A frozen cost company clears both the company and the department. The department is
        // checked only when the company passes.
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (costCompany != null) {
            if (!checkOrg(costCompany.getLong("id"))) {
                model.setValue("costcompany", null);
                model.setValue("costdept", null);
                view.showTipNotification(
                        ResManager.loadKDString("费用承担公司已被封存，请重新选择。", "DataCopyUtils_14", "fi-er-business", new Object[0]));
            } else {
                DynamicObject costDept = (DynamicObject) model.getValue("costdept");
                if (costDept != null && !checkOrg(costDept.getLong("id"))) {
                    model.setValue("costdept", null);
                    view.showTipNotification(
                            ResManager.loadKDString("费用承担部门已被封存，请重新选择。", "DataCopyUtils_15", "fi-er-business", new Object[0]));
                }
            }
        }
    }

    /**
     * 判断组织是否封存.未封存的为true,已封存的为false
     *
     * @param orgId
     * @return
     */
    public static Boolean checkOrg(Long orgId) {
        // Finds a structure record that is frozen for this org with view id 1. Any match means
        // frozen and returns false. No match returns true, including for an id with no structure
        // record.
        QFilter freeze = new QFilter("isfreeze", "=", Boolean.TRUE);
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter viewType = new QFilter("view.id", "=", 1);

        DynamicObject org = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org_structure", "id", new QFilter[]{freeze, orgFilter, viewType});

        if (org != null) {
            return false;
        }
        return true;
    }

    /**
     * 判断出差类型是否可用，true可用
     *
     * @param triptypeid
     * @return
     */
    public static Boolean checkTripType(Long triptypeid) {
        // True only when an enabled trip type with this id exists. An unknown id gives false, just
        // like a disabled one.
        QFilter tripTypeFilter = new QFilter("id", "=", triptypeid);
        tripTypeFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject tripType = BusinessDataServiceHelper
                .loadSingleFromCache("er_triptype", "id", new QFilter[]{tripTypeFilter});
        if (tripType != null) {
            return true;
        }
        return false;
    }

    /**
     * 判断预提类型是否可用，true可用
     *
     * @param withholdingtypeid
     * @return
     */
    public static Boolean checkWithholdingType(Long withholdingtypeid) {
        // Same check as checkTripType, run on the withholding type base data.
        QFilter qFilter = new QFilter("id", "=", withholdingtypeid);
        qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject withholdingType = BusinessDataServiceHelper
                .loadSingleFromCache("er_withholdingtype", "id", new QFilter[]{qFilter});
        if (withholdingType != null) {
            return true;
        }
        return false;
    }

    /**
     * 费用类型页签过滤处理
     *
     * @param model
     * @param view
     */
    public static void expItemHandle(IDataModel model, IFormView view) {
        // Without a company the parameter cannot be read, so no rows are touched.
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }

        //父单据费用项目显示
        Object isShowParentBillExpItem = ErCommonUtils
                .getEMParameter(ErCommonUtils.getPk(company), "isshowparentbillexpitem");
        DynamicObjectCollection expEntry = model.getEntryEntity("expenseentryentity");
        //费用项目与所在行号
        Map<DynamicObject, Set<Integer>> recorderOfExpItem = new HashMap<>();
        Set<Long> expenseItemSet = new HashSet<>();
        for (int rowIndex = 0; rowIndex < expEntry.size(); rowIndex++) {
            Object expenseItem = model.getValue("expenseitem", rowIndex);
            if (expenseItem != null) {
                DynamicObject expenseItemId = (DynamicObject) expenseItem;
                expenseItemSet.add((Long) expenseItemId.getPkValue());
                Set<Integer> indexes;
                if (recorderOfExpItem.containsKey(expenseItemId)) {
                    indexes = recorderOfExpItem.get(expenseItemId);
                } else {
                    indexes = new HashSet<>();
                }
                indexes.add(rowIndex);
                recorderOfExpItem.put(expenseItemId, indexes);
            }
        }

        // Filtering runs only when at least one row has an item and the company parameter equals
        // "1", ignoring case. The related item list is fetched once for the whole bill type.
        if (recorderOfExpItem.size() != 0 && isShowParentBillExpItem != null
                && StringUtils.equalsIgnoreCase("1", isShowParentBillExpItem.toString())) {
            List<Long> relatedExpenseItemByBillType = CommonServiceHelper
                    .getRelatedExpenseItemForBillType(view.getEntityId(), expenseItemSet);

            // Every row of an item absent from the related list is cleared. For example, item A on
            // rows 0 and 2 that is not related to this bill type clears both rows without a
            // message.
            Set<Integer> collect = recorderOfExpItem.entrySet().stream()

                    .filter(e ->
                            !relatedExpenseItemByBillType.contains(ErCommonUtils.getPk(e.getKey()))

                    ).flatMap(e -> e.getValue().stream()).collect(Collectors.toSet());

            for (Integer r : collect) {
                model.setValue("expenseitem", null, r.intValue());
            }
        }
    }


    /**
     * 更新费用明细分录
     *
     * @param model
     * @param view
     */
    private static void updateExpEntry(IDataModel model, IFormView view) {
        //费用明细分录处理
        //申请单币种
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Returning early on a missing currency or company also skips the final refresh of the
        // expense entry on screen.
        if (currency == null) {
            view.showTipNotification(
                    ResManager.loadKDString("请联系管理员设置本位币。", "DataCopyUtils_16", "fi-er-business", new Object[0]));
            return;
        }
        //申请人公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            view.showTipNotification(
                    ResManager.loadKDString("申请人公司或部门信息存在异常，请联系管理员。", "DataCopyUtils_2", "fi-er-business", new Object[0]));
            return;
        }

        // When this company parameter is off, the offset flag below is always false, whatever the
        // expense item says.
        boolean fromItem = SystemParamterUtil.manuallyaddexpenseoffset(ErCommonUtils.getPk(company));

        DynamicObjectCollection expEntry = model
                .getEntryEntity("expenseentryentity");
        StringBuilder rowReccorder = new StringBuilder();
        Map<Integer, Set<Long>> validItemMap = new HashMap<>(0);
        Set<Long> validItemIDSet = null;
        //日常借款单按行的费用承担部门、公司校验费用项目
        if(ErEntityTypeUtils.isDailyLoanBill(view.getEntityId())) {
            validItemMap = validateExpItem(model, expEntry, "expenseitem");
        } else{
            validItemIDSet = validateNonLeafExpItem(expEntry, "expenseitem");
        }

        int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
        for (int rowIndex = 0; rowIndex < expEntry.size(); rowIndex++) {
            // A null amount is treated as zero. Writing zero and then the amount forces a real
            // change, so fields derived from the request amount are recomputed.
            BigDecimal expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
            //重置金额
            expAmount = (expAmount == null) ? BigDecimal.ZERO : expAmount;
            model.setValue("expenseamount", BigDecimal.ZERO, rowIndex);
            model.setValue("expenseamount", expAmount, rowIndex);

            DynamicObject entrycurrency = (DynamicObject) model.getValue("entrycurrency", rowIndex);
            if (entrycurrency != null) {
                // Rows already in the header currency keep their rate. Converted rows get rate
                // source type 0, and their approved original amount is reset to the request amount
                // while both currency amounts take the converted value.
                if (currency != entrycurrency) {
                    Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(
                            company, model.getValue("costcompany"), entrycurrency.getLong("id"),
                            currency.getLong("id"), expEntry.get(rowIndex), model.getValue("bizdate"), 0);
                    BigDecimal exchangeRate = ObjectUtils.defaultIfNull(
                            (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                    //明细分录的报价类型
                    String expQuoteType = ObjectUtils
                            .defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
                    //重置汇率
                    model.setValue("expquotetype", expQuoteType, rowIndex);
                    model.setValue("exchangerate", exchangeRate, rowIndex);

                    BigDecimal expOrrAmount = AmountUtils
                            .getCurrencyAmount(expAmount, (BigDecimal) model.getValue("exchangerate", rowIndex),
                                    currencyPrecision, expQuoteType);
                    //重置申请单币种金额
                    model.setValue("currexpenseamount", expOrrAmount, rowIndex);
                    model.setValue("expeapproveamount", expAmount, rowIndex);
                    model.setValue("expeapprovecurramount", expOrrAmount, rowIndex);
                }
            }

            //费用项目页签过滤处理
            DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", rowIndex);
            if (expenseItem != null) {
                String enable = expenseItem.getString(ENABLE);
                // A disabled item is cleared, its row number is recorded, and the rest of the row
                // is skipped, so its tax and offset fields keep their copied values.
                if (enable.equals("0")) { //费用项目不可用
                    model.setValue("expenseitem", null, rowIndex);
                    rowReccorder.append(rowIndex + 1).append("，");
                    continue;
                }
                // For daily loan bills the row's own set replaces the shared one. Every row index
                // has a map entry, so the set is never null here.
                if(ErEntityTypeUtils.isDailyLoanBill(view.getEntityId())) {
                    validItemIDSet = validItemMap.get(rowIndex);
                }
                // An item is cleared silently when it is missing from the valid set, unless
                // specialBill exempts the bill because of its reimbursement type.
                if(validItemIDSet != null && ! validItemIDSet.contains(ErCommonUtils.getPk(expenseItem)) && !specialBill(model)) {
                    model.setValue("expenseitem", null, rowIndex);
                }
            }
            //含税模式(报销税额、开票税额、可抵扣进项税额)
            if (model.getProperty("taxamount") != null) {
                // Resetting the tax through zero forces a real change, so tax-dependent amounts
                // are recomputed from the copied tax.
                BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
                //重置税额
                model.setValue("taxamount", BigDecimal.ZERO, rowIndex);
                model.setValue("taxamount", taxAmount, rowIndex);
            }

            //审核税额=税额
            if (model.getProperty("approvetax") != null) {
                model.setValue("approvetax",  model.getValue("taxamount", rowIndex), rowIndex);
            }
            //费用项目是否可抵扣进项税
            if (model.getProperty("offset") != null) {
                // The offset flag is true only when the parameter is on, the row still has an
                // item, and that item has a true "offset" property. With tax 13, offset true gives
                // deductible 13 and in-out 0; offset false gives deductible 0 and in-out 13.
                boolean offset = false;
                DynamicObject newExpenseItem = (DynamicObject) model.getValue("expenseitem", rowIndex);
                if (newExpenseItem != null && fromItem && newExpenseItem.containsProperty("offset")) {
                    offset = newExpenseItem.getBoolean("offset");
                }
                // 费用明细可抵扣进项税，默认从费用项目里读
                model.setValue("offset", offset, rowIndex);
                if (offset) {
                    if (model.getProperty("deductibletax") != null ) {
                        model.setValue("deductibletax", model.getValue("taxamount", rowIndex), rowIndex);
                    }
                    if (model.getProperty("iteminoutamount") != null) {
                        model.setValue("iteminoutamount", BigDecimal.ZERO, rowIndex);
                    }
                } else {
                    if (model.getProperty("deductibletax") != null ) {
                        model.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
                    }
                    if (model.getProperty("iteminoutamount") != null) {
                        model.setValue("iteminoutamount", model.getValue("taxamount", rowIndex), rowIndex);
                    }
                }

            }
        }
        if (rowReccorder.length() != 0) {
            String rows = rowReccorder.toString().substring(0, rowReccorder.lastIndexOf("，"));
            // The entry label depends on the bill type: prepay, loan, or the general expense label
            // for everything else.
            String entryName = getEntryName(model.getDataEntityType().getName());
            String format = String.format(
                    ResManager.loadKDString("%1$s第%2$s行存在禁用的费用项目，已清空处理。", "DataCopyUtils_17", "fi-er-business", new Object[0]),
                    entryName, rows);
            view.showTipNotification(format);
        }

        view.updateView("expenseentryentity");
    }

    private static Map<Integer, Set<Long>> validateExpItem(IDataModel model, DynamicObjectCollection entry, String itemPropName) {
        //首先获取所有费用项目
        Set<Long> expenseItemIdSet = entry.stream()
                .filter(row -> row.getDynamicObject(itemPropName) != null)
                .map(row -> row.getDynamicObject(itemPropName).getLong("id")).collect(Collectors.toSet());

        //查询可用配置的费用项目
        QFilter validateFilter = new QFilter("isleaf", "=", Boolean.TRUE);
        // The shared filter keeps leaf items that are on the rows and are related to the daily
        // loan bill. It is then widened with or to admit any item id taken from upstream bills.
        validateFilter.and("id", "in", expenseItemIdSet);
        validateFilter.and(ExpenseItemServiceHelper.getRelBillFilter("er_dailyloanbill"));
        //加上上游来源单中的费用项目
        List<Long> upBillItem = ExpenseItemServiceHelper.getUpBillExpItemId(model.getDataEntity(true));
        validateFilter.or("id", "in", upBillItem);

        String entryName = entry.getDynamicObjectType().getName();
        Map<Integer, Set<Long>> expItemIds = new HashMap<>(entry.size());
        for (int rowIndex = 0; rowIndex < entry.size(); rowIndex++) {
            DynamicObject dyn = entry.get(rowIndex);
            Long deptId = 0L;
            Long useId = 0L;
            //费用承担部门、费用承担公司属性名
            ThreeTuple<String, String, String> tuple = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(entryName);
            if (tuple != null) {
                String deptProp = tuple.item1;
                String userProp = tuple.item2;
                deptId = dyn.getDynamicObject(deptProp) != null ? (Long) dyn.getDynamicObject(deptProp).getPkValue() : Long.valueOf("0");
                useId = dyn.getDynamicObject(userProp) != null ? (Long) dyn.getDynamicObject(userProp).getPkValue() : Long.valueOf("0");
            }
            //查询可用配置的费用项目
            QFilter deptFilter = ExpenseItemServiceHelper.getRelDeptFilter(deptId);
            QFilter userFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", useId);

            deptFilter.and(userFilter);
            // One query runs per row, with no caching across rows, unlike updateExepenseItem. The
            // keys of the loaded map are the item ids kept for that row.
            Map<Object, DynamicObject> entryItemMap = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id",  new QFilter[]{deptFilter.and(validateFilter)});
            expItemIds.put(rowIndex, (Set) entryItemMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toSet()));
        }
        return expItemIds;
    }

    /**
     * 报销类型不是费用或资产的单据，无需过滤费用项目
     * @param model
     * @return
     */
    private static boolean specialBill(IDataModel model) {
        // Exemption applies only when the bill defines "reimbursetype" and its value is neither
        // "expense" nor "asset", including a null value. Bills without the property are never
        // exempt.
        if(model.getProperty("reimbursetype")!=null){
            Object reimbursetype = model.getValue("reimbursetype");
            if(!"expense".equals(reimbursetype) && !"asset".equals(reimbursetype))
                return true;
        }

        return false;
    }

    /**
     * 根据单据标识获取单据体名称
     *
     * @param billType
     * @return
     */
    private static String getEntryName(String billType) {
        // Returns the localized label used to name the entry in the disabled-item message.
        if (ErEntityTypeUtils.isPrePayBill(billType)) {
            return ResManager.loadKDString("预付信息", "DataCopyUtils_21", "fi-er-business", new Object[0]);
        } else if (ErEntityTypeUtils.isDailyLoanBill(billType)) {
            return ResManager.loadKDString("借款明细", "DataCopyUtils_22", "fi-er-business", new Object[0]);
        }
        return ResManager.loadKDString("费用明细", "DataCopyUtils_23", "fi-er-business", new Object[0]);
    }

    /**
     * 更新账户分录
     *
     * @param model
     * @param view
     */
    private static void updateAccountEntry(IDataModel model, IFormView view) {
        DynamicObject company = (DynamicObject) model.getValue("company");
        // With no applier company, the root org id stands in for the company in the rate lookup
        // below.
        Long companyId = company == null ? OrgUnitServiceHelper.getRootOrgId() : company.getLong("id");
        //申请单币种
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            view.showTipNotification(
                    ResManager.loadKDString("请联系管理员设置本位币。", "DataCopyUtils_18", "fi-er-business", new Object[0]));
            return;
        }
        DynamicObjectCollection accEntryEntity = model.getEntryEntity("accountentry");
        for (int rowIndex = 0; rowIndex < accEntryEntity.size(); rowIndex++) {
            DynamicObject accEntryCurrency = (DynamicObject) model.getValue("accountcurrency", rowIndex);
            if (accEntryCurrency != null) {
                if (currency != accEntryCurrency) {
                    // Rate source type 3 uses the whole model as context. A missing rate or quote
                    // type falls back to 1 and "0".
                    Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(
                            companyId, model.getValue("costcompany"), accEntryCurrency.getLong("id"),
                            currency.getLong("id"), model, model.getValue("bizdate"), 3);
                    BigDecimal exchangeRate = ObjectUtils.defaultIfNull(
                            (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                    //账户分录的报价类型
                    String accQuoteType = ObjectUtils
                            .defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
                    //重置汇率
                    model.setValue("accquotetype", accQuoteType, rowIndex);
                    model.setValue("accexchangerate", exchangeRate, rowIndex);
                }
            }
            DynamicObject paymode = (DynamicObject) model.getValue("paymode", rowIndex);
            if (paymode != null) {
                // The pay mode is reloaded with only its "enable" field. A pay mode that is gone
                // or disabled is replaced by the default pay mode.
                paymode = BusinessDataServiceHelper
                        .loadSingleFromCache(paymode.getPkValue(), "bd_settlementtype",
                                "enable");
                if (paymode == null || !paymode.getBoolean(ENABLE)) {
                    paymode = PayeeServiceHelper.getDefaultPayMode();
                    model.setValue("paymode", paymode, rowIndex);
                }
            }
        }
    }

    /**
     * 申请人变化触发带出账户分录
     */
    private static void initAccountEntry(IDataModel model, IFormView view) {
        // Only a trip request, and only when its "isloan" flag is true, can trigger this. Trip
        // reimbursement, daily reimbursement and daily loan bills always do. Other bill types
        // leave the account entry alone.
        String formId = view.getFormShowParameter().getFormId();
        Boolean isLoan = false;
        if (ErEntityTypeUtils.isTripReqBill(formId)) {
            isLoan = (Boolean) model.getValue("isloan");   //是否借款
            isLoan = (isLoan == null) ? false : isLoan;
        }
        //先判断是否有借款，为true则表头的申请人变化时触发下面逻辑
        if (isLoan || ErEntityTypeUtils.isTripReimburseBill(formId) || ErEntityTypeUtils
                .isDailyReimburseBill(formId) || ErEntityTypeUtils.isDailyLoanBill(formId)) {
            //先清空账户分录
            model.deleteEntryData("accountentry");
            DynamicObject applier = (DynamicObject) model.getValue("applier");
            Long applierId = (Long) applier.getLong("id");
            // An applier id of 0 falls back to the request's user id, which is parsed from its
            // string form.
            if (applierId == null || applierId.longValue() == 0L) {
                applierId = Long.valueOf(RequestContext.get().getUserId());
            }
            DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(applierId);
            //创建新行
            int rowIndex = model.createNewEntryRow("accountentry");

            CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccount);
        }
    }

    /**
     * 获取分录中为叶子节点的费用类型
     *
     * @param entry
     * @param entryNumber
     * @return
     */
    private static Set<Long> validateNonLeafExpItem(DynamicObjectCollection entry, String entryNumber) {
        // Collects the distinct item ids on the rows. It returns only those that
        // er_expenseitemedit marks as leaf items, in one query for the whole entry.
        Set<Long> expenseItemIdSet = entry.stream().filter(row -> row.getDynamicObject(entryNumber) != null)
                .map(row -> row.getDynamicObject(entryNumber).getLong("id")).collect(Collectors.toSet());
        //用于校验是否是叶子节点
        Map<Object, DynamicObject> expItemMap = BusinessDataServiceHelper
                .loadFromCache("er_expenseitemedit", "id", new QFilter[] {
                        new QFilter("id", "in", expenseItemIdSet), new QFilter("isleaf", "=", Boolean.TRUE)});

        return (Set) expItemMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toSet());

    }

    /**
     * 计算并设置还款日期。还款日期=单据日期(或付款日期)+(系统参数预计还款日期)个月
     *
     * @param model
     */
    private static void setRePayDate(IDataModel model) {
        // Without a business date nothing changes, even when a pay date exists.
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        Date baseDate = (Date) model.getValue("bizdate");
        if (baseDate == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(baseDate);

        //还款日期是否以付款时间为主
        if (SystemParamterUtil.getRepaymentDateBase(companyId) == 1) {
            //获取付款日期
            Date payDate = (Date) model.getValue("head_paydate");
            if (payDate != null) {
                calendar.setTime(payDate);
            }
        }
        // Months are added with Calendar rules: a base of 31 January plus one month gives the last
        // day of February.
        calendar.add(Calendar.MONTH, SystemParamterUtil.getExpectedRepaymentDate(companyId));
        model.setValue("repaymentdate", calendar.getTime());
    }

    /**
     * 重新计算并设置日常申请单申请金额、核准金额、余额、可借款金额为各分录行金额之和
     */
    private static void updateApplyBillExpEntry(IDataModel model, IFormView view) {
        //只处理单据状态为暂存的数据
        if (!StringUtils.equalsIgnoreCase("A", model.getValue("billStatus").toString())) {
            return;
        }
        DynamicObjectCollection expenseEntry = model
                .getEntryEntity("expenseentryentity");
        if (expenseEntry == null || expenseEntry.size() <= 0) {
            return;
        }
        model.beginInit();
        BigDecimal balanceamount = BigDecimal.ZERO;
        // Approved, balance and can-loan amounts are set from each row's request amounts. The
        // header totals are the sum of the currency amounts; rows of 100 and 250 give 350 for
        // applyamount, approveamount, balanceamount and billcanloanamount.
        for (int i = 0; i < expenseEntry.size(); i++) {
            DynamicObject expnese = expenseEntry.get(i);
            BigDecimal entryApplyAmount = expnese.getBigDecimal("expenseamount");
            BigDecimal entryApplyCurrAmount = expnese.getBigDecimal("currexpenseamount");
            //重置核准金额、余额、可借款金额
            model.setValue("expeapproveamount", entryApplyAmount, i);
            model.setValue("expeapprovecurramount", entryApplyCurrAmount, i);
            model.setValue("orgiexpebalanceamount", entryApplyAmount, i);
            model.setValue("expebalanceamount", entryApplyCurrAmount, i);
            model.setValue("canloanamount", entryApplyAmount, i);
            model.setValue("canloancurramount", entryApplyCurrAmount, i);
            balanceamount = balanceamount.add(entryApplyCurrAmount);
        }
        //申请总金额
        model.setValue("applyamount", balanceamount);
        model.setValue("approveamount", balanceamount);
        model.setValue("balanceamount", balanceamount);
        model.setValue("billcanloanamount", balanceamount);
        //合同日常申请单
        if (model.getProperty("cancontractamount") != null) {
            model.setValue("cancontractamount", balanceamount);
        }
        model.endInit();
        view.updateView("expenseentryentity");
    }

    /**
     * 日常、预申 复制后对金额数据的操作
     */
    private static void dailyReimAfterCopyData(IDataModel model, IFormView view, String entityId) {
        // setExpenseAmount must run first because setReceiveAmount reads the approveamount it
        // writes.
        model.beginInit();
        setExpenseAmount(model, entityId);
        setReceiveAmount(model);
        model.endInit();

        //重新加载表单（日常/预申） 费用明细分录
        view.updateView("expenseentryentity");
        //重新加载表单（日常/预申） 账户分录
        view.updateView("accountentry");
        // 重新加载单据,刷新净额
        view.updateView("approveamount");

        //单据类型为通用日常报销单时，设置付款总金额标签、来源
        if (StringUtils.equals("er_dailyreimbursebill", entityId)) {

            // Only the exact general daily reimbursement entity sets payamount, the payment label
            // and the origin. Its payamount is the sum of the approved currency amounts.
            model.setValue("payamount", AmountUtils
                    .getEntryAmount(model, "expenseentryentity",
                            "expeapprovecurramount"));
            //设置付款总金额
            WriteOffMoneyUtils.showPayAmount(model,
                    isPCView(view) ? (Label) view.getControl("totalencashamountlabel")
                            : (Label) view.getControl("label_account_amount"));
            //判断是从PC端还是移动端操作
            if (view instanceof IMobileView) {
                //移动端
                model.setValue("origin", 2);
            } else {
                model.setValue("origin", 1);
            }
        }
    }


    /**
     * 差旅申请、差旅报销复制后对金额数据的操作
     */
    private static void tripReimAfterCopyData(IDataModel model, IFormView view) {
        // The international trip request skips receive amounts. The other trip bills derive them
        // from the approved total set just before.
        model.beginInit();
        setTripAmount(model, view);
        if (!ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())) {
            setReceiveAmount(model);
        }
        model.endInit();

        //重新加载表单（差旅相关） 行程分录、账户分录
        view.updateView("tripentry");
        view.updateView("encashamount");
        view.updateView("accountentry");

        // On mobile, the "next" control is hidden once there is at least one trip row.
        if (isMobView(view)) {
            // 行程分录有数据时隐藏"next"控件
            int entryRowCount = model.getEntryRowCount("tripentry");
            if (entryRowCount > 0) {
                view.setVisible(false, "next");
            }
        }

    }

    /**
     * 重新计算还款日期
     *
     * @param model
     */
    private static void refreshRepaymentDate(IDataModel model) {
        // The repayment date computation comes from the service helper, not from setRePayDate.
        // This is the only path used for daily loan bills.
        Date date = CoreBaseBillServiceHelper.computeRepaymentDate(model);
        model.setValue("repaymentdate", date);
    }

    /**
     * 日常借款单/日常报销单/预申 复制时，重新计算并设置核准金额
     *
     * @param model
     */
    private static void setExpenseAmount(IDataModel model, String entityId) {
        DynamicObjectCollection expenseEntry = model
                .getEntryEntity("expenseentryentity");
        // Each row's approved amounts are copied from its request amounts. Balance amounts are
        // reset only for bills that are neither daily nor public reimbursement, that is loan and
        // prepay bills.
        if (expenseEntry != null && !expenseEntry.isEmpty()) {
            for (int i = 0; i < expenseEntry.size(); i++) {
                DynamicObject expnese = expenseEntry.get(i);
                //核准金额=申请金额
                model.setValue("expeapproveamount", expnese.get("expenseamount"), i);
                //不含税单价
                setPrice(model, i, expnese);
                model.setValue("expeapprovecurramount",
                        expnese.get("currexpenseamount"), i);

                if (!ErEntityTypeUtils.isDailyReimburseBill(entityId) && !ErEntityTypeUtils
                        .isPublicReimburseBill(entityId)) {

                    model.setValue("orgiexpebalanceamount",
                            expnese.get("expenseamount"), i);
                    model.setValue("expebalanceamount",
                            expnese.get("currexpenseamount"), i);
                }
            }

        }

        //核准总金额
        model.setValue("approveamount",
                AmountUtils.getEntryAmount(model, "expenseentryentity",
                        "expeapprovecurramount"));
    }

    private static void setPrice(IDataModel model, int rowIndex, DynamicObject expnese){
        // Runs only on bills with a "price" field. When the formula type is "1" the deductible tax
        // is subtracted, otherwise the approved tax; 113 approved minus 13 tax gives a price of
        // 100.
        if(model.getProperty("price") != null){
            String formulaType = ErStdConfig.getApproveTaxFormulaType();
            BigDecimal price = BigDecimal.ZERO;
            BigDecimal expeapproveAmount = expnese.getBigDecimal("expeapproveamount");
            if(StringUtils.equals(formulaType, "1")){
                BigDecimal deductibleTax = expnese.getBigDecimal("deductibletax");
                price = expeapproveAmount.subtract(deductibleTax);
            } else{
                BigDecimal approveTax = expnese.getBigDecimal("approvetax");
                price = expeapproveAmount.subtract(approveTax);
            }
            model.setValue("price", price, rowIndex);

            IDataEntityProperty curPriceProp = model.getProperty("curprice");
            if(price != null & curPriceProp != null){
                BigDecimal exchangeRate = expnese.getBigDecimal("exchangerate");
                //汇率为零时按1处理
                exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) != 0 ? exchangeRate : BigDecimal.ONE;
                BigDecimal curPrice = BigDecimal.ZERO;
                //根据汇率类型计算本币
                String quoteType = StringUtils.isEmpty("expquotetype")|| model.getProperty("expquotetype")==null?"0":
                        ObjectUtils.defaultIfNull((String) model.getValue("expquotetype",rowIndex), "0");
                // Quote type "1" divides by the rate and any other value multiplies. Both round
                // half-up to the header currency precision: a price of 100 at rate 7 with
                // precision 2 gives 700.00, or 14.29 when dividing.
                if(StringUtils.equals("1", quoteType)){
                    curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, "currency"), RoundingMode.HALF_UP);
                } else{
                    curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, "currency"), RoundingMode.HALF_UP);
                }
                model.setValue("curprice", curPrice, rowIndex);
            }

        }
    }

    /**
     * 应收金额、实际付款金额=审批金额
     *
     * @param model
     */
    private static void setReceiveAmount(IDataModel model) {
        DynamicObjectCollection accountEntry = model
                .getEntryEntity("accountentry");

        BigDecimal notpayamount = BigDecimal.ZERO; //实际付款金额
        // With no account rows the method returns at once, so notpayamount keeps its copied value.
        if (accountEntry == null || accountEntry.size() <= 0) {
            return;
        }
        // Only a single account row gets receive amounts from the header. With two or more rows,
        // each row keeps its copied receive amount.
        if (accountEntry.size() == 1) {
            //只有一行账户时，应收金额=核准金额
            BigDecimal approveAmount = (BigDecimal) model.getValue("approveamount");
            //表头币种净额
            model.setValue("receiveamount", approveAmount,
                    0);
            //异常汇率为零的处理
            BigDecimal exchangeRate = (BigDecimal) model.getValue("accexchangerate", 0);
            // A missing rate, or one whose absolute value is below 1e-8, is treated as 1 so the
            // original amount stays finite.
            exchangeRate = (exchangeRate != null &&
                    exchangeRate.abs().compareTo(BigDecimal.valueOf(1e-8)) >= 0) ? exchangeRate : BigDecimal.ONE;
            //根据汇率、币种精度计算原币金额
            DynamicObject currency = (DynamicObject) model.getValue("accountcurrency", 0);
            // Precision comes from the row's account currency and falls back to the header
            // currency when the row has none.
            int amtprecision = currency == null
                    ? ((DynamicObject) model.getValue("currency")).getInt("amtprecision") :
                    currency.getInt("amtprecision");
            String accQuoteType = (model.getProperty("accquotetype") == null) ? "0" : ObjectUtils.defaultIfNull(
                    (String) model.getValue("accquotetype", 0), "0");
            BigDecimal approveAmountOri = AmountUtils
                    .getOriAmount(approveAmount, exchangeRate, amtprecision, accQuoteType);
            model.setValue("orireceiveamount", approveAmountOri,
                    0);
        }
        // Each row's actual payment amounts are set from its receive amounts, and the header
        // notpayamount is their sum; rows of 300 and 200 give 500.
        for (int i = 0; i < accountEntry.size(); i++) {
            DynamicObject account = accountEntry.get(i);
            //原币实际付款金额
            model.setValue("oriaccnotpayamount", account
                    .get("orireceiveamount"), i);
            //实际付款金额
            model.setValue("accnotpayamount", account
                    .get("receiveamount"), i);
            BigDecimal accnotpayamount = (BigDecimal) account
                    .get("accnotpayamount"); //实际付款金额
            notpayamount = notpayamount.add(accnotpayamount);
        }
        model.setValue("notpayamount", notpayamount);
    }

    /**
     * 差旅报销/差旅申请，复制时重置行程金额、预估金额、付款总金额
     *
     * @param model
     */
    private static void setTripAmount(IDataModel model, IFormView view) {
        DynamicObjectCollection tripEntry = model.getDataEntity(true)
                .getDynamicObjectCollection("tripentry");
        //设置行程分录的金额字段
        if (tripEntry != null && tripEntry.size() > 0) {
            for (int i = 0; i < tripEntry.size(); i++) {
                DynamicObject trip = tripEntry.get(i);

                // Approved row amounts depend on the bill type. Classic reimbursement sums both
                // original and local detail amounts. Trip requests copy the row's own amounts.
                // Card-grid reimbursement sums only the local detail amounts.
                if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                    //设置差旅报销核准金额
                    DynamicObjectCollection entrys = trip
                            .getDynamicObjectCollection("entryentity");
                    model.setValue("tripapporiamount", AmountChangeUtil
                            .sumAmountBy(entrys, "orientryappamount"), i);
                    model.setValue("tripappamount", AmountChangeUtil
                            .sumAmountBy(entrys,"entryappamount"), i);
                } else if (ErEntityTypeUtils.isTripReqBill(view.getEntityId()) || ErEntityTypeUtils
                        .isTripReqBillInter(view.getEntityId())) {
                    //设置差旅申请核准金额
                    model.setValue("tripaccappamount", trip.get("tripamount"), i);
                    model.setValue("triporiaccappamount", trip.get("triporiamount"), i);
                }
                else if(ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())){
                    //设置差旅报销（新）核准金额
                    model.setValue("tripappamount", AmountChangeUtil
                            .sumAmountBy(trip.getDynamicObjectCollection("entryentity"),
                                    "entryappamount"), i);
                }
            }
        }
        //差旅申请单设置核准金额、付款总金额，差旅报销单设置核准总金额、付款总金额
        BigDecimal encashAmount = BigDecimal.ZERO;
        // Trip requests take approveamount from the rows, and the payment total equals it only
        // when "isloan" is true; otherwise it is zero.
        if (!ErEntityTypeUtils.isTripReimburseBill(view.getEntityId()) && !ErEntityTypeUtils
            .isCardGridTripReimburseBill(view.getEntityId())) {
            if (ErEntityTypeUtils.isTripReqBill(view.getEntityId()) || ErEntityTypeUtils
                    .isTripReqBillInter(view.getEntityId())) {
                //重新计算核准金额
                model.setValue("approveamount",
                        AmountUtils.getEntryAmount(model, "tripentry", "tripaccappamount"));
                //付款总金额
                if (Boolean.TRUE.equals(model.getValue("isloan"))) {
                    encashAmount = (BigDecimal) model.getValue("approveamount");
                }
            }
        } else {
            //核准总金额
            model.setValue("approveamount",
                    AmountUtils.getEntryAmount(model, "tripentry", "tripappamount"));
            BigDecimal settleAmount = (BigDecimal) model
                    .getValue("monthsettleamount");   //月结金额
            BigDecimal approveAmount = (BigDecimal) model
                    .getValue("approveamount");  //核准金额
            settleAmount = (settleAmount == null) ? BigDecimal.ZERO : settleAmount;
            approveAmount = (approveAmount == null) ? BigDecimal.ZERO : approveAmount;
            encashAmount = approveAmount.subtract(settleAmount);
            //设置付款金额标签
            BigDecimal amount = encashAmount;
            Label encashamountlabel = null;
            if (isPCView(view)) {
                encashamountlabel = (Label) view.getControl("totalencashamountlabel");
            } else {
                encashamountlabel = (Label) view.getControl("label_account_amount");
            }
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            String amountStr = AmountFormatsUtil
                    .formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currency,
                            amount);
            encashamountlabel.setText(amountStr);
        }

        //付款总金额
        model.setValue("encashamount", encashAmount);
    }

    /**
     * 复制单据后执行的相关操作
     */
    public static void afterCopyBill(IDataModel model, IFormView view) {
        //账户分录处理
        processAccountEntryafterCopyBill(model, view);
        //删除相关分录
        for (String entry : needDeleteEntry) {
            if (model.getProperty(entry) != null) {
                model.deleteEntryData(entry);
            }
        }
        //对公费用报销单、日常报销单处理分摊规则
        if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId())){
            final String entityProp;

            // Share bills keep their expense rows in the waiting entry, so the rule sequence
            // numbers index that entry instead of the normal one.
            if (ErEntityTypeUtils.isShareBill(view.getEntityId())){
                entityProp = "expenseentryentity_wait";
            } else{
                entityProp = "expenseentryentity";
            }
            final DynamicObjectCollection rules = model.getEntryEntity("expenseentryentity_rule");
            final DynamicObjectCollection expenses = model.getEntryEntity(entityProp);

            Object shareMethod = model.getValue("sharemethod");
            Object shareRule = model.getValue("sharerule");
            //按金额或按费用项目规则分摊时维护规则与费用分录的关联关系
            if((StringUtils.equals("amount", String.valueOf(shareMethod)) || StringUtils.equals("expenseitemrule", String.valueOf(shareRule)))
                && rules.size() > 0 && expenses.size() > 0){
                ORM orm = ORM.create();
                // One id is reserved per rule row. Each rule can consume at most one new id, so
                // the reservation always covers every expense row that lacks one.
                long[] ids = orm.genLongIds(view.getEntityId(), rules.size());
                int i = 0;
                Long entryId;
                for(DynamicObject r : rules){
                    // The sequence is 1-based; a value of 0 or beyond the expense count leaves the
                    // rule unlinked. For example, seq 2 links to expenses.get(1), and if that
                    // row's id is 0 it receives the next reserved id.
                    int seq = r.getInt("sharewaitseq_comrule");
                    //规则行与费用分录行关联关系
                    if(seq > 0 && seq <= expenses.size()){
                        entryId = (Long)expenses.get(seq - 1).getPkValue();
                        if(Objects.equals(entryId, 0L)){
                            entryId = ids[i];
                            i++;
                            //为尚无id的费用分录行分配id
                            expenses.get(seq - 1).set("id", entryId);
                        }
                        // Rules that point to the same expense row share its id. The first one
                        // assigns the id, and later ones find it non-zero and reuse it.
                        r.set("sharewaitid_comrule", entryId);
                    }
                }
            }

            //设置申请金额
            for (DynamicObject r : rules){
                r.set("shareappamount_comrule", r.getBigDecimal("shareamount_comrule"));
            }
        }
        //设置单据来源（PC/移动端）
        setOriginValue(view);
    }

    /**
     * 按收款人类型带出默认收款信息
     */
    private static void setAccountInfoByPayer(IDataModel model, IFormView view, String payertype, String payername, int index) {
        // When the payer field on the row is empty, the method returns before clearLimitInfo runs.
        DynamicObject payer = (DynamicObject) model.getValue(payername, index);
        if (null == payer) {
            return;
        }
        if (payertype.equals(PayerTypeEnum.PAYER.getType())) {
            // For the payee type, the default enabled record for the payer's number is read. With
            // no such record, the row's payee, account, account name, bank and account currency
            // are cleared and a tip is shown.
            DynamicObject payerObj = QueryServiceHelper.queryOne(payertype,
                    "payer,payeraccount,payeraccountname,payerbank,currency",
                    new QFilter[]{new QFilter("payer.number", "=", payer.get("payer.number")),
                            new QFilter("isdefault", "=", '1'),
                            new QFilter("enable", "=", '1')});
            if (payerObj == null) {
                model.setValue("payer", null, index);
                model.setValue("payeraccount", null, index);
                model.setValue("payeraccountname", null, index);
                model.setValue("payerbank", null, index);
                model.setValue("accountcurrency", null, index);
                String format = String.format(
                        ResManager.loadKDString("%s未设置默认收款信息，请手动添加。", "DataCopyUtils_19", "fi-er-business", new Object[0]),
                        model.getValue("payername", index));
                view.showTipNotification(format);
            } else {
                model.setValue("payer", payerObj.get("payer"), index);
                model.setValue("payeraccount", payerObj.get("payeraccount"), index);
                //刷新各类型收款账号
                refreshPayerAcount(model, index, payerObj.get("payeraccount"));
                model.setValue("payeraccountname", payerObj.get("payeraccountname"), index);
                model.setValue("payerbank", payerObj.get("payerbank"), index);
                String isgetaccountcurrency = "0";
                if (model.getValue("company") != null) {
                    isgetaccountcurrency = SystemParamterUtil
                            .isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
                }
                // The account currency is copied, and its rate recomputed, only when the company
                // parameter is "1"; otherwise the row keeps its copied currency.
                if ("1".equals(isgetaccountcurrency)) {
                    model.setValue("accountcurrency", payerObj.get("currency"),
                            index);
                    accountCurrencyChange(index, (DynamicObject) model.getValue("accountcurrency", index), model);
                }
            }
        }
        // Supplier, customer and settlement org payers are filled by the public reimbursement
        // helper. A tip is shown when it finds no default account.
        if (payertype.equals(PayerTypeEnum.SUPPLIER.getType()) || payertype
                .equals(PayerTypeEnum.CUSTOMER.getType()) || payertype.equals(PayerTypeEnum.CASORG.getType())) {
            AccountInfo accountInfo = PublicReimbursePayerAcctUtils
                    .getPayerDefaultInfo(payertype, (Long) payer.getPkValue());
            PublicReimbursePayerAcctUtils.fillBankInfo(model, accountInfo, index);
            if (accountInfo == null) {
                String format = String.format(
                        ResManager.loadKDString("%s未设置默认收款信息，请手动添加。", "DataCopyUtils_19", "fi-er-business", new Object[0]),
                        model.getValue("payername", index));
                view.showTipNotification(format);
            }
        }

        // Payee limit information is cleared after any refill, for every payer type including
        // types that matched neither branch.
        PayeeServiceHelper.clearLimitInfo(model);
    }

    public static void accountCurrencyChange(int rowIndex, DynamicObject accountCurrency, IDataModel model) {
        // 刷新汇率
        Map<String, Object> exchangerateMap = refreshExchangeRate("accexchangerate",
                accountCurrency, model);
        // A missing rate or quote type becomes 1 and "0". The quote type is stored only on bills
        // that define "accquotetype".
        BigDecimal accexchangerate = ObjectUtils.defaultIfNull(
                (BigDecimal) exchangerateMap.get("exchangeRate"), BigDecimal.ONE);
        String quoteType = ObjectUtils
                .defaultIfNull((String) exchangerateMap.get("quoteType"), "0");
        if (accexchangerate == null && accountCurrency != null) {
            logger.info(String.format("币种id:%s 未设置汇率", accountCurrency.getPkValue()));
            accexchangerate = BigDecimal.ONE;
        }
        if (model.getProperty("accquotetype") != null) {
            model.setValue("accquotetype", quoteType, rowIndex);
        }
        model.setValue("accexchangerate", accexchangerate, rowIndex);
    }

    //刷新汇率
    protected static Map<String, Object> refreshExchangeRate(String exchangeRateProp, DynamicObject entryCurrency,
            IDataModel model) {
        // Returns an empty map when the row currency, header currency or company is missing, so
        // callers fall back to rate 1 and quote type "0".
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        Map<String, Object> exchangeMap = new HashMap<String, Object>();
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            // Rate source type 3 with the model as context is the same lookup updateAccountEntry
            // uses for account rows.
            return CommonServiceHelper
                    .getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model, model.getValue("bizdate"),3);
        }
        return exchangeMap;
    }

    public static void refreshPayerAcount(IDataModel model, int rowIndex, Object propValue) {
        // Both account type fields are written from the helper's map, so a key the map lacks
        // writes null to that field.
        Map<String, String> map = PayeeServiceHelper.getAllTypePayerAccount((String) propValue);
        model.setValue("payeraccount01", map.get("payeraccount01"), rowIndex);
        model.setValue("payeraccount02", map.get("payeraccount02"), rowIndex);
    }

    public static void refreshOffset(IDataModel model, IFormView view ){
        DynamicObject company = (DynamicObject) model.getValue("company");
        if(company == null){
            return;
        }
        // Both switches must be on for item-driven offsets: the company parameter and the
        // taxpayer's own deductibility. Otherwise every row's offset is forced to false.
        boolean expenseOffset = SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());
        //判断纳税人是否可抵扣进项税
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
        // Bills with an expense entry are handled there only. The trip entry is processed only
        // when the bill has no expense entry property at all.
        if(model.getProperty("expenseentryentity") != null) {
            // 费用明细
            DynamicObjectCollection expEntry = model
                    .getEntryEntity("expenseentryentity");
            for (int rowIndex = 0; rowIndex < expEntry.size(); rowIndex++) {
                //费用项目
                Object expenseItem = model.getValue("expenseitem", rowIndex);

                if (model.getProperty("offset") != null && model.getProperty("expenseitem") != null) {
                    //参数启用且纳税人可抵扣时，取费用项目上的可抵扣进项税
                    if (expenseOffset && isOrgOffset) {
                        // With both switches on, a row without an item keeps its copied offset
                        // value, since nothing is written for it.
                        if (expenseItem != null) {
                            Object isoffset = ((DynamicObject) expenseItem).get("offset");
                            model.setValue("offset", isoffset, rowIndex);
                        }
                    } else {
                        model.setValue("offset", false, rowIndex);
                    }
                }
            }
        } else if(model.getProperty("tripentry") != null){
            // 行程信息
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
                DynamicObjectCollection entryEntity = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
                for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
                    //费用项目
                    Object expenseItem = model.getValue("expenseitem", rowIndex, parentIndex);
                    if (model.getProperty("offset") != null && model.getProperty("expenseitem") != null) {
                        //参数启用且纳税人可抵扣时，取费用项目上的可抵扣进项税
                        if (expenseOffset && isOrgOffset) {
                            if (expenseItem != null) {
                                // Trip detail rows read the item's "isoffset" property, while
                                // expense rows above read "offset".
                                Object isoffset = ((DynamicObject) expenseItem).get("isoffset");
                                model.setValue("offset", isoffset, rowIndex, parentIndex);
                            }
                        } else {
                            model.setValue("offset", false, rowIndex, parentIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据申请人选择范围参数判断是否需要将申请人重置为当前登录人
     *
     * @return
     */
    public static boolean checkIsChangeApplier(IDataModel model) {
        // The parameter value decides the result. Null or "1" returns true, "4" returns false, and
        // any other unhandled value returns true.
        boolean changeApplier = true;//默认需要改变申请人字段
        Object applierSelectRange = ErCommonUtils
                .getEMParameter(ErCommonUtils.getPk(model.getValue("company")),
                        "applierselectrange");
        if (applierSelectRange != null && !StringUtils.equals("1", applierSelectRange.toString())) {
            // For "2" and "3" the applier's user entry rows are compared pairwise with the current
            // user's, skipping pairs where either department is missing. The first match returns
            // false; no match leaves the default true.
            if (StringUtils.equals("2", applierSelectRange.toString()) || StringUtils
                    .equals("3", applierSelectRange.toString())) {
                //获取原始单据申请人
                DynamicObject applier = (DynamicObject) model.getValue("applier");
                //获取当前登录人
                DynamicObject currentUser = BusinessDataServiceHelper
                        .loadSingleFromCache(CommonServiceHelper.getCurrentUserID(),
                                MetadataServiceHelper.getDataEntityType("bos_user"));

                if (applier != null && currentUser != null) {
                    DynamicObjectCollection applierEntrys = applier.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection currentEntrys = currentUser.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : applierEntrys) {
                        Long commonID = null;
                        //获取当前申请人的部门
                        DynamicObject dept = entry.getDynamicObject("dpt");
                        for (DynamicObject currententry : currentEntrys) {
                            //获取当前登录人的部门
                            DynamicObject currentUserDept = currententry.getDynamicObject("dpt");
                            if (dept == null || currentUserDept == null) {
                                continue;
                            }
                            Long deptID = (Long) dept.getPkValue();
                            //比较申请人所在公司与当前登录人所在公司是否相同
                            if (StringUtils
                                    .equals("3", applierSelectRange.toString())) {
                                // With value "3" the two departments are compared by the company
                                // each maps to. An applier and a current user in different
                                // departments of company 100 still match and keep the applier.
                                commonID = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
                                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) currentUserDept.getPkValue());
                                if (commonID != null && companyId != null && commonID.equals(companyId)) {
                                    return false;
                                }
                            } else {
                                // With value "2" only an identical department id counts as a
                                // match.
                                if (currentUserDept.getPkValue() != null && deptID != null && deptID
                                        .equals(currentUserDept.getPkValue())) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            } else if (StringUtils.equals("4", applierSelectRange.toString())) {
                changeApplier = false;
            }

        } else {
            //参数为空或为1时，申请人需要改变
            changeApplier = true;
        }
        return changeApplier;
    }

    /**
     * 复制单据后-账户分录处理
     *
     * @param model
     * @param view
     */
    public static void processAccountEntryafterCopyBill(IDataModel model, IFormView view) {
        if (model.getProperty("accountentry") != null) {
            //复制单据时账户信息处理参数
            Integer numCopyAccountEntry = ErStdConfig.getNumCopyAccountEntry();
            if (numCopyAccountEntry == 0) {
                model.deleteEntryData("accountentry");
            } else {
                if (numCopyAccountEntry == 2) {
                    for (int index = 0; index < model.getEntryRowCount("accountentry"); index++) {
                        String payertype = (String) model.getValue("payertype", index);
                        // Each payer type maps to the row field that holds its payer. Unlisted
                        // types are left unchanged.
                        switch (payertype) {
                            case "bd_supplier":
                                setAccountInfoByPayer(model, view, "bd_supplier", "supplier", index);
                                break;
                            case "bd_customer":
                                setAccountInfoByPayer(model, view, "bd_customer", "customer", index);
                                break;
                            case "bos_org":
                                setAccountInfoByPayer(model, view, "bos_org", "casorg", index);
                                break;
                            case "er_payeer":
                                setAccountInfoByPayer(model, view, "er_payeer", "payer", index);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Every kept row starts with zero receive amounts. setReceiveAmount later fills
                // them again for a single account row, but not when there are several.
                for (int index = 0; index < model.getEntryRowCount("accountentry"); index++) {
                    model.setValue("orireceiveamount", 0, index);
                    model.setValue("receiveamount", 0, index);
                }
            }
        }
    }

}
